package com.calvodex.jenkins.kmp.buildwrapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.jenkins.kmp.KMPHostTestBase;

import hudson.util.ListBoxModel;

import java.nio.file.Path;
import java.util.Map;

import jenkins.JenkinsHost;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 5: the three build wrappers put certificate content, CSR content and a keystore password into the environment. */
class KMPBuildWrappersTest extends KMPHostTestBase {

    @TempDir
    Path dir;

    @Test
    void wrappersSetEnvironmentVariables() throws Exception {
        build("buildsteps.createcertificate.KMPCreateCertificate", subjectForm("env.example.com", dir, ""),
                "buildsteps.createCSR.KMPCreateCSR", subjectForm("env-csr.example.com", dir, ""));
        ListBoxModel certs = (ListBoxModel) JenkinsHost.form(PKG + "buildwrapper.getcertcontent.KMPCertContent", "fillSslIdItems", Map.of());
        String sslId = certs.get(0).value;
        String csrId = ((ListBoxModel) JenkinsHost.form(PKG + "buildwrapper.getcsrcontent.KMPCSRContent", "fillCsrIdItems", Map.of())).get(0).value;

        Map<String, String> env = build(
                "buildwrapper.getcertcontent.KMPGetCertificateWrapper", "{'kmpCertContents':[{'sslId':'" + sslId + "','type':'CER','envVar':'CERT'},"
                        + "{'sslId':'" + sslId + "','type':'KEY','envVar':'CERT_KEY'}]}",
                "buildwrapper.getcsrcontent.KMPGetCSRWrapper", "{'kmpCSRContents':{'csrId':'" + csrId + "','envVar':'CSR'}}",
                "buildwrapper.getcertpass.KMPGetCertificatePasswordWrapper", "{'kmpCertPasswords':[{'sslId':'" + sslId + "','envVar':'CERT_PASS'}]}");
        assertTrue(env.get("CERT").matches("-----BEGIN CERTIFICATE-----[A-Za-z0-9+/=]+-----END CERTIFICATE-----"), env.get("CERT"));
        assertTrue(env.get("CERT_KEY").startsWith("-----BEGIN RSA PRIVATE KEY-----MII"), console);
        assertTrue(env.get("CSR").matches("-----BEGIN CERTIFICATE REQUEST-----[A-Za-z0-9+/=]+-----END CERTIFICATE REQUEST-----"), env.get("CSR"));
        assertEquals("changeit", env.get("CERT_PASS"));
        assertEquals("job", env.get("JOB_NAME"));
    }

    @Test
    void wrappersForACertificateNoLongerListedAreSavedAndTheBuildGoesOn() throws Exception {
        Map<String, String> env = build("buildwrapper.getcertcontent.KMPGetCertificateWrapper", "{'kmpCertContents':[{'sslId':'999','type':'PEM','envVar':'CERT'}]}",
                "buildwrapper.getcertpass.KMPGetCertificatePasswordWrapper", "{'kmpCertPasswords':[{'sslId':'999','envVar':'CERT_PASS'}]}");
        assertTrue(console.contains("CERT_PASS set to certificate \tError:Failed to fetch certificate null as the certificate does not exist"), console);
        assertTrue(console.endsWith("Finished: SUCCESS\n") && !env.containsKey("CERT") && !env.containsKey("CERT_PASS"), console);
    }
}
