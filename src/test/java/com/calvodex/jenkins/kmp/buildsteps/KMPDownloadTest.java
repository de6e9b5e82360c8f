package com.calvodex.jenkins.kmp.buildsteps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.jenkins.kmp.KMPHostTestBase;

import hudson.util.ListBoxModel;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import jenkins.JenkinsHost;

import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 4: Download Certificate and Download CSR of items the server holds, picked from the forms' lists. */
class KMPDownloadTest extends KMPHostTestBase {

    @TempDir
    Path dir;

    private static ListBoxModel list(String className, String method, Map<String, String> query) throws Exception {
        return (ListBoxModel) JenkinsHost.form(PKG + className, method, query);
    }

    @Test
    void downloadCertificateAndCSR() throws Exception {
        build("buildsteps.createcertificate.KMPCreateCertificate", subjectForm("held.example.com", dir, ""),
                "buildsteps.createCSR.KMPCreateCSR", subjectForm("held-csr.example.com", dir, ""));
        String sslId = list("buildsteps.getcertificate.KMPGetCertificate", "fillSslIdItems", Map.of()).get(0).value;
        assertTrue(list("buildsteps.getcertificate.KMPGetCertificate", "fillCertTypeItems", Map.of("sslId", sslId)).toString().contains("PKCS"));
        String csrId = list("buildsteps.getCSR.KMPGetCSR", "fillCsrIdItems", Map.of()).get(0).value;
        ListBoxModel exportTypes = list("buildsteps.getCSR.KMPGetCSR", "fillExportTypeItems", Map.of("csrId", csrId));
        assertEquals("[CSR = CSR, Private Key = PrivateKey, KeyStore = Keystore]", exportTypes.toString());

        build("buildsteps.getcertificate.KMPGetCertificate", "{'sslId':'" + sslId + "','certType':'P7B','path':'" + dir + "','fileName':''}",
                "buildsteps.getCSR.KMPGetCSR", "{'csrId':'" + csrId + "','exportType':'PrivateKey','path':'" + dir + "','fileName':'my key.pem'}");
        assertEquals(1, new CMSSignedData(Files.readAllBytes(dir.resolve("held.example.com.p7b"))).getCertificates().getMatches(null).size());
        assertTrue(Files.readString(dir.resolve("my_key.pem")).startsWith("-----BEGIN RSA PRIVATE KEY-----"));
    }

    @Test
    void certificateAndCsrTheServerDoesNotHoldAreNotDownloaded() throws Exception {
        build("buildsteps.getcertificate.KMPGetCertificate", "{'sslId':'999','certType':'CER','path':'" + dir + "'}",
                "buildsteps.getCSR.KMPGetCSR", "{'csrId':'999','exportType':'CSR','path':'" + dir + "','fileName':'none.csr'}");
        assertTrue(console.contains("Failed.Reason:Failed to fetch certificate null(null) as the certificate does not exist"), console);
        assertTrue(console.contains("Failed.Reason:Failed to fetch CSR null as the CSR  does not exist"), console);
        assertEquals(0, dir.toFile().list().length);
    }
}
