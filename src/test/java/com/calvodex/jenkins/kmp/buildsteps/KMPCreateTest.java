package com.calvodex.jenkins.kmp.buildsteps;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.jenkins.kmp.KMPHostTestBase;

import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAKey;
import java.security.interfaces.ECKey;
import java.util.Map;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.jcajce.provider.asymmetric.ec.BCECPrivateKey;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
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

    private Object read(String file) throws Exception {
        try (PEMParser p = new PEMParser(new FileReader(dir.resolve(file).toFile()))) {
            return p.readObject();
        }
    }

    /** The form with another algorithm, key length and signature algorithm than RSA 2048 SHA256. */
    private String keyForm(String cName, String alg, String len, String sigalg, String extra) {
        return subjectForm(cName, dir, extra).replace("'RSA','len':'2048','sigalg':'SHA256'", "'" + alg + "','len':'" + len + "','sigalg':'" + sigalg + "'");
    }

    @Test
    void createCSRAndPostBuildCreateCSR() throws Exception {
        build("buildsteps.createCSR.KMPCreateCSR", subjectForm("*.csr example", dir,
                ",'enable_download_CSR':true,'enable_download_PRIVATEKEY':true,'enable_download_STORE':true"),
                "postbuildsteps.createCSR.KMPPostBuildCreateCSR", keyForm("post.example.com", "EC", "256", "SHA512",
                ",'enable_download_CSR':true,'csrfile_name':'post.csr','enable_download_PRIVATEKEY':true"),
                // offered choices the JDK's provider refuses: the curve secp128r1, SHA1 with a 2048-bit DSA key
                "buildsteps.createCSR.KMPCreateCSR", keyForm("ec128", "EC", "128", "SHA256", ",'enable_download_CSR':true"),
                "buildsteps.createCSR.KMPCreateCSR", keyForm("dsa", "DSA", "2048", "SHA1", ",'enable_download_CSR':true"));
        assertTrue(console.endsWith("Finished: SUCCESS\n"), console);
        PKCS10CertificationRequest csr = (PKCS10CertificationRequest) read("_.csr_example.csr");
        assertEquals("CN=*.csr example,OU=IT,O=Example,L=Chennai,ST=TN,C=IN,E=pki@example.com", csr.getSubject().toString());
        assertTrue(Files.readString(dir.resolve("_.csr_example.key")).startsWith("-----BEGIN RSA PRIVATE KEY-----"));
        assertTrue(keystore(dir.resolve("_.csr_example.keystore"), "JKS").isKeyEntry("*.csr example"));
        BouncyCastleProvider bc = new BouncyCastleProvider();
        for (Map.Entry<String, String> chosen : Map.of("post", "SHA512WITHECDSA 256", "ec128", "SHA256WITHECDSA 128", "dsa", "SHA1WITHDSA 2048").entrySet()) {
            csr = (PKCS10CertificationRequest) read(chosen.getKey() + ".csr");
            assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(bc).build(csr.getSubjectPublicKeyInfo())));
            PublicKey key = new JcaPKCS10CertificationRequest(csr).setProvider(bc).getPublicKey();
            assertEquals(chosen.getValue(), new DefaultAlgorithmNameFinder().getAlgorithmName(csr.getSignatureAlgorithm()) + " "
                    + (key instanceof ECKey ? ((ECKey) key).getParams().getCurve().getField().getFieldSize() : ((DSAKey) key).getParams().getP().bitLength()));
        }
        // the EC private key file (PKCS#8, naming its curve) holds the key of the CSR: its public point is the CSR's
        BCECPrivateKey ec = (BCECPrivateKey) new JcaPEMKeyConverter().setProvider(bc).getPrivateKey((PrivateKeyInfo) read("post.example.com.key"));
        csr = (PKCS10CertificationRequest) read("post.csr");
        assertArrayEquals(csr.getSubjectPublicKeyInfo().getPublicKeyData().getBytes(), ec.getParameters().getG().multiply(ec.getD()).getEncoded(false));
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
