package com.calvodex.jenkins.kmp.buildsteps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.jenkins.kmp.KMPHostTestBase;

import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 2 and 3: Create CSR (build step and post-build step) and Create Certificate, with their files downloaded. */
class KMPCreateTest extends KMPHostTestBase {

    @TempDir
    Path dir;

    private static KeyStore keystore(Path file, String type) throws Exception {
        KeyStore ks = KeyStore.getInstance(type);
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        return ks;
    }

    @Test
    void createCSRAndPostBuildCreateCSR() throws Exception {
        build("buildsteps.createCSR.KMPCreateCSR", subjectForm("*.csr example", dir,
                ",'enable_download_CSR':true,'enable_download_PRIVATEKEY':true,'enable_download_STORE':true"),
                "postbuildsteps.createCSR.KMPPostBuildCreateCSR", subjectForm("post.example.com", dir,
                ",'enable_download_CSR':true,'csrfile_name':'post.csr'"));
        assertTrue(console.endsWith("Finished: SUCCESS\n"), console);
        try (PEMParser p = new PEMParser(new FileReader(dir.resolve("_.csr_example.csr").toFile()))) {
            PKCS10CertificationRequest csr = (PKCS10CertificationRequest) p.readObject();
            assertEquals("CN=*.csr example,OU=IT,O=Example,L=Chennai,ST=TN,C=IN,E=pki@example.com", csr.getSubject().toString());
        }
        assertTrue(Files.readString(dir.resolve("_.csr_example.key")).startsWith("-----BEGIN RSA PRIVATE KEY-----"));
        assertTrue(keystore(dir.resolve("_.csr_example.keystore"), "JKS").isKeyEntry("*.csr example"));
        assertTrue(Files.readString(dir.resolve("post.csr")).startsWith("-----BEGIN CERTIFICATE REQUEST-----"));
    }

    @Test
    void createCertificate() throws Exception {
        build("buildsteps.createcertificate.KMPCreateCertificate", subjectForm("www.example.com", dir,
                ",'enable_download_CERT':true,'certfile_type':'DER','enable_download_STORE':true,'storefile_type':'JKS'"));
        X509Certificate cert;
        try (FileInputStream in = new FileInputStream(dir.resolve("www.example.com.der").toFile())) {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        assertEquals("EMAILADDRESS=pki@example.com, C=IN, ST=TN, L=Chennai, O=Example, OU=IT, CN=www.example.com", cert.getSubjectX500Principal().toString());
        assertEquals(2, cert.getSubjectAlternativeNames().size());
        // the keystore file holds the keystore of the asked type, not the certificate file again
        assertEquals(cert, keystore(dir.resolve("www.example.com.keystore"), "JKS").getCertificate("www.example.com"));
    }

    @Test
    void failedCreationDownloadsNothing() throws Exception {
        build("buildsteps.createCSR.KMPCreateCSR", subjectForm("bad.example.com", dir, ",'enable_download_CSR':true").replace("'RSA'", "'XYZ'"));
        assertTrue(console.contains("isSuccess=false"), console);
        assertEquals(0, dir.toFile().list().length);
    }
}
