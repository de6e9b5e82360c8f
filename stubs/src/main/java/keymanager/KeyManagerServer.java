// Stand-in for the key-manager server that the Jenkins plug-in (017) calls: serves on localhost the REST API below,
// checks the token it was started with, and makes real key pairs (RSA and DSA by the JDK, EC on the curve secp<LEN>r1
// by BouncyCastle's provider), CSRs and self-signed certificates (signed by BouncyCastle's provider), keystores and
// files; holds what it made in memory while it runs.
//
// The API, as 017's KMPConnector and KMPApiResponseUtil call it: <kmpUrl>/api/pki/restapi/<endpoint>, the token in the
// header AUTHTOKEN (else 401), the fields in the Details of {"operation":{"Details":{...}}}, sent as the query parameter
// INPUT_DATA of a GET or as the body of a POST. "status" is {"result":{"status":"Success"|"Failed","message":...}}; an
// unknown endpoint or item gives 404 and an error 500, each with a Failed status. Endpoint: Details read -> reply.
//   pingKMPServerFromJenkins: none -> status
//   createCSRByJenkins, createCertificateByJenkins: CNAME ORGUNIT ORG LOCATION STATE COUNTRY Email, ALT_NAMES (DNS names,
//       comma separated), ALG (RSA|DSA|EC) LEN SIGALG (SHA1|SHA256|SHA384|SHA512), VALIDITY VALIDITY_TYPE
//       (days|hours|minutes), StoreType, PASSWORD -> status and "details":[{"CSR_ID":id}] or [{"SSL_RESOURCEID":id}]
//   isResourceAvailable: action, CSR_ID (action "CSR ...") or SSL_ID -> status with the message Available,
//       Unavailable, KeyStore_Unavailable or KeystoreUnavailable
//   getCertificateFromJenkins (SSL_ID), getCSRFileFromJenkins (CSR_ID): fileType CSR|CER|CRT|DER|P7B|KEY|PRIVATEKEY|
//       PEM|JKS|PKCS|KEYSTORE -> the file (a private key in PEM as RSA or DSA PRIVATE KEY, an EC one as PKCS#8
//       PRIVATE KEY), or for an Accept of JSON {"result":the text of CER CRT PEM KEY, others in Base64}
//   getCSRContentFromJenkins: CSR_ID -> {"GeneratedList":[{"GEN_CERTIFICATE":the CSR in PEM}]}
//   getCertificatePasswordFromJenkins: SSL_ID -> status and "details":{"Passphrase":the password}
//   getKeyStorePasswordForJenkins: SSL_ID -> {"result":the password}
//   getCertificateIdAndNameListFromJenkins: withPrivateKey -> {"details":[{CertID, Common Name, serialNumber,
//       ExpiryDate, isKeyStoreAvailable}]}
//   getCSRIdAndNameListFromJenkins: none -> {"details":[{CSR_ID, DOMAIN_NAME, KEYSTORE_TYPE}]}
package keymanager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.openssl.jcajce.JcaPKCS8Generator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class KeyManagerServer {

    private static final String API = "/api/pki/restapi/";
    private static final Provider BC = new BouncyCastleProvider();

    private final HttpServer server;
    private final String token;
    private final Map<Long, Item> certificates = new TreeMap<>();
    private final Map<Long, Item> csrs = new TreeMap<>();
    private long nextId = 1;

    /** A key pair with its self-signed certificate, and for a CSR the request made from the same fields. */
    private static final class Item {
        long id;
        String commonName;
        KeyPair keys;
        X509Certificate cert;
        PKCS10CertificationRequest csr;
        String storeType;
        String password;
    }

    public KeyManagerServer(int port, String token) throws IOException {
        this.token = token;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(API, this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** java keymanager.KeyManagerServer PORT TOKEN */
    public static void main(String[] args) throws IOException {
        KeyManagerServer s = new KeyManagerServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("Key-manager server stand-in on http://localhost:" + s.getPort());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            if (!token.equals(ex.getRequestHeaders().getFirst("AUTHTOKEN"))) {
                reply(ex, 401, status("Failed", "Authentication Failure"));
                return;
            }
            String endpoint = ex.getRequestURI().getPath().substring(API.length());
            JSONObject d = details(ex);
            String accept = ex.getRequestHeaders().getFirst("Accept");
            boolean json = accept == null || accept.contains("json");
            switch (endpoint) {
                case "pingKMPServerFromJenkins":
                    reply(ex, 200, status("Success", "Key-manager server reachable"));
                    break;
                case "createCSRByJenkins":
                case "createCertificateByJenkins":
                    reply(ex, 200, create(d, endpoint.startsWith("createCSR")));
                    break;
                case "isResourceAvailable":
                    reply(ex, 200, status("Success", availability(d)));
                    break;
                case "getCertificateFromJenkins":
                case "getCSRFileFromJenkins":
                    Item item = endpoint.startsWith("getCSR") ? csrs.get(d.optLong("CSR_ID")) : certificates.get(d.optLong("SSL_ID"));
                    if (item == null) {
                        reply(ex, 404, status("Failed", "No such item"));
                    } else if (!json) {
                        send(ex, 200, "application/octet-stream", file(item, d.getString("fileType")));
                    } else {
                        byte[] b = file(item, d.getString("fileType"));
                        String type = d.getString("fileType").toUpperCase();
                        String content = type.matches("CER|CRT|PEM|KEY") ? new String(b, StandardCharsets.US_ASCII) : Base64.getEncoder().encodeToString(b);
                        reply(ex, 200, new JSONObject().put("result", content));
                    }
                    break;
                case "getCSRContentFromJenkins":
                    Item csr = csrs.get(d.optLong("CSR_ID"));
                    JSONArray list = new JSONArray();
                    if (csr != null) {
                        list.put(new JSONObject().put("GEN_CERTIFICATE", pem(csr.csr)));
                    }
                    reply(ex, 200, new JSONObject().put("GeneratedList", list));
                    break;
                case "getCertificatePasswordFromJenkins":
                    reply(ex, 200, status("Success", "Passphrase").put("details",
                            new JSONObject().put("Passphrase", certificates.get(d.optLong("SSL_ID")).password)));
                    break;
                case "getKeyStorePasswordForJenkins":
                    reply(ex, 200, new JSONObject().put("result", certificates.get(d.optLong("SSL_ID")).password));
                    break;
                case "getCertificateIdAndNameListFromJenkins":
                    reply(ex, 200, new JSONObject().put("details", certificateList(d.optBoolean("withPrivateKey"))));
                    break;
                case "getCSRIdAndNameListFromJenkins":
                    JSONArray all = new JSONArray();
                    for (Item i : csrs.values()) {
                        all.put(new JSONObject().put("CSR_ID", i.id).put("DOMAIN_NAME", i.commonName).put("KEYSTORE_TYPE", i.storeType));
                    }
                    reply(ex, 200, new JSONObject().put("details", all));
                    break;
                default:
                    reply(ex, 404, status("Failed", "Unknown endpoint " + endpoint));
            }
        } catch (Exception e) {
            reply(ex, 500, status("Failed", e.toString()));
        }
    }

    /** Details of {"operation":{"Details":{...}}}, from the query parameter INPUT_DATA of a GET or the body of a POST. */
    private static JSONObject details(HttpExchange ex) throws IOException {
        String input = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        if (query != null && query.startsWith("INPUT_DATA=")) {
            input = URLDecoder.decode(query.substring("INPUT_DATA=".length()), StandardCharsets.UTF_8);
        }
        return input.isBlank() ? new JSONObject() : new JSONObject(input).getJSONObject("operation").getJSONObject("Details");
    }

    private String availability(JSONObject d) {
        String action = d.optString("action");
        Item item = action.startsWith("CSR") ? csrs.get(d.optLong("CSR_ID")) : certificates.get(d.optLong("SSL_ID"));
        if (item == null) {
            return "Unavailable";
        }
        if (item.keys == null && action.equals("Certificate Password Retrieval")) {
            return "KeyStore_Unavailable";
        }
        return item.keys == null && action.equals("Keystore Passowrd") ? "KeystoreUnavailable" : "Available";
    }

    private JSONArray certificateList(boolean withPrivateKey) {
        JSONArray arr = new JSONArray();
        for (Item i : certificates.values()) {
            if (!withPrivateKey || i.keys != null) {
                arr.put(new JSONObject().put("CertID", i.id).put("Common Name", i.commonName)
                        .put("serialNumber", i.cert.getSerialNumber().toString(16)).put("ExpiryDate", i.cert.getNotAfter().toString())
                        .put("isKeyStoreAvailable", String.valueOf(i.keys != null)));
            }
        }
        return arr;
    }

    /** Makes the key pair, the self-signed certificate and (for a CSR) the request from the submitted fields. */
    private JSONObject create(JSONObject d, boolean isCSR) {
        try {
            Item item = new Item();
            String alg = d.optString("ALG", "RSA").toUpperCase();
            // EC keys from BouncyCastle, which has every curve offered (secp128r1 too); RSA and DSA from the JDK, whose
            // DSA parameters are ready made
            boolean ec = "EC".equals(alg);
            KeyPairGenerator gen = ec ? KeyPairGenerator.getInstance(alg, BC) : KeyPairGenerator.getInstance(alg);
            if (ec) {
                gen.initialize(new ECGenParameterSpec("secp" + d.optInt("LEN", 256) + "r1"));
            } else {
                gen.initialize(d.optInt("LEN", 2048));
            }
            item.keys = gen.generateKeyPair();
            item.commonName = d.getString("CNAME");
            item.storeType = d.optString("StoreType", "JKS");
            item.password = d.optString("PASSWORD");
            X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE);
            String[][] rdns = {{"CNAME", "CN"}, {"ORGUNIT", "OU"}, {"ORG", "O"}, {"LOCATION", "L"}, {"STATE", "ST"}, {"COUNTRY", "C"}, {"Email", "E"}};
            for (String[] rdn : rdns) {
                if (!d.optString(rdn[0]).isBlank()) {
                    name.addRDN(BCStyle.INSTANCE.attrNameToOID(rdn[1]), d.getString(rdn[0]));
                }
            }
            X500Name subject = name.build();
            List<GeneralName> sans = new ArrayList<>();
            for (String san : d.optString("ALT_NAMES").split(",")) {
                if (!san.isBlank()) {
                    sans.add(new GeneralName(GeneralName.dNSName, san.trim()));
                }
            }
            ContentSigner signer = new JcaContentSignerBuilder(d.optString("SIGALG", "SHA256") + "with" + (ec ? "ECDSA" : alg))
                    .setProvider(BC).build(item.keys.getPrivate());
            Duration validity = Duration.of(d.optLong("VALIDITY", 365), ChronoUnit.valueOf(d.optString("VALIDITY_TYPE", "days").toUpperCase()));
            if (validity.isNegative() || validity.isZero()) {
                throw new IllegalArgumentException("Validity must be positive");
            }
            Date now = new Date();
            JcaX509v3CertificateBuilder cb = new JcaX509v3CertificateBuilder(subject, new BigInteger(64, new SecureRandom()), now,
                    new Date(now.getTime() + validity.toMillis()), subject, item.keys.getPublic());
            GeneralNames san = new GeneralNames(sans.toArray(new GeneralName[0]));
            if (!sans.isEmpty()) {
                cb.addExtension(Extension.subjectAlternativeName, false, san);
            }
            item.cert = new JcaX509CertificateConverter().getCertificate(cb.build(signer));
            JSONObject detail = new JSONObject();
            if (isCSR) {
                JcaPKCS10CertificationRequestBuilder rb = new JcaPKCS10CertificationRequestBuilder(subject, item.keys.getPublic());
                if (!sans.isEmpty()) {
                    rb.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                            new Extensions(new Extension(Extension.subjectAlternativeName, false, san.getEncoded())));
                }
                item.csr = rb.build(signer);
                item.id = nextId++;
                csrs.put(item.id, item);
                detail.put("CSR_ID", item.id);
            } else {
                item.id = nextId++;
                certificates.put(item.id, item);
                detail.put("SSL_RESOURCEID", item.id);
            }
            return status("Success", (isCSR ? "CSR" : "Certificate") + " created for " + item.commonName)
                    .put("details", new JSONArray().put(detail));
        } catch (Exception e) {
            return status("Failed", e.getMessage());
        }
    }

    /** The item as a file of the asked type. */
    private static byte[] file(Item item, String fileType) throws Exception {
        switch (fileType.toUpperCase()) {
            case "CSR":
                return pem(item.csr).getBytes(StandardCharsets.US_ASCII);
            case "CER":
            case "CRT":
                return pem(item.cert).getBytes(StandardCharsets.US_ASCII);
            case "DER":
                return item.cert.getEncoded();
            case "P7B":
                CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
                gen.addCertificates(new JcaCertStore(List.of(item.cert)));
                return gen.generate(new CMSAbsentContent()).getEncoded();
            case "KEY":
            case "PRIVATEKEY":
                return pem(item.keys.getPrivate()).getBytes(StandardCharsets.US_ASCII);
            case "PEM":
                return (pem(item.cert) + pem(item.keys.getPrivate())).getBytes(StandardCharsets.US_ASCII);
            case "JKS":
                return keystore(item, "JKS");
            case "PKCS":
                return keystore(item, "PKCS12");
            case "KEYSTORE":
                return keystore(item, item.storeType);
            default:
                throw new IllegalArgumentException("Unknown file type " + fileType);
        }
    }

    private static byte[] keystore(Item item, String type) throws Exception {
        KeyStore ks = KeyStore.getInstance(type);
        ks.load(null, null);
        ks.setKeyEntry(item.commonName, item.keys.getPrivate(), item.password.toCharArray(), new Certificate[] {item.cert});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ks.store(out, item.password.toCharArray());
        return out.toByteArray();
    }

    private static String pem(Object o) throws IOException {
        StringWriter s = new StringWriter();
        try (JcaPEMWriter w = new JcaPEMWriter(s)) {
            // an EC key as PKCS#8 "PRIVATE KEY", whose algorithm names the curve
            w.writeObject(o instanceof ECPrivateKey ? new JcaPKCS8Generator((PrivateKey) o, null) : o);
        }
        return s.toString();
    }

    private static JSONObject status(String status, String message) {
        return new JSONObject().put("result", new JSONObject().put("status", status).put("message", message));
    }

    private static void reply(HttpExchange ex, int code, JSONObject body) throws IOException {
        send(ex, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
