// Stand-in for the product's encryption API (com.adventnet.passtrix.ed.PMPAPI): AES-GCM with the server's key,
// <server>/conf/pmp_key.key (made by initializePMPED when missing); the database parameters are
// <server>/conf/database_params.conf.
package com.adventnet.passtrix.ed;

import com.calvodex.pki.util.PMPSPUtil;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds one PMPED keyed by the Base64 AES key in conf/pmp_key.key, writing a new 256-bit key when
 * the file is missing; getInstance loads it on first call whatever its argument. Each encryption
 * prefixes a fresh random 12-byte nonce to the GCM output. The database_params.conf update
 * rewrites that file through Properties, so its comments are dropped.
 */
public class PMPAPI {

    private static PMPAPI instance;
    private final PMPED pmped;

    private PMPAPI(byte[] key) {
        pmped = new PMPED(key);
    }

    private static Path keyFile() {
        return Paths.get(System.getProperty("server.home", PMPSPUtil.home), "conf", "pmp_key.key");
    }

    /** Reads the server's key, making one when the server has none. */
    public static synchronized void initializePMPED() throws Exception {
        Path file = keyFile();
        if (!Files.exists(file)) {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            Files.createDirectories(file.getParent());
            Files.writeString(file, Base64.getEncoder().encodeToString(generator.generateKey().getEncoded()));
        }
        instance = new PMPAPI(Base64.getDecoder().decode(Files.readString(file).trim()));
    }

    /** Its caller asks with initialize true. */
    public static synchronized PMPAPI getInstance(boolean initialize) throws Exception {
        if (instance == null) {
            initializePMPED();
        }
        return instance;
    }

    public PMPED getPMPEDDefault() {
        return pmped;
    }

    /** Sets the key in the server's conf/database_params.conf. */
    public static void updatekeyindatabaseparams(String key, String value) throws Exception {
        Path file = Paths.get(System.getProperty("server.home", PMPSPUtil.home), "conf", "database_params.conf");
        Properties params = new Properties();
        if (Files.exists(file)) {
            try (Reader r = new FileReader(file.toFile())) {
                params.load(r);
            }
        }
        params.setProperty(key, value);
        try (Writer w = new FileWriter(file.toFile())) {
            params.store(w, null);
        }
    }

    public static class PMPED {

        private final SecretKeySpec key;

        PMPED(byte[] key) {
            this.key = new SecretKeySpec(key, "AES");
        }

        /** Base64 of the 12-byte nonce followed by the AES-GCM cipher text. */
        public String encryptDatabasePassword(String password) throws Exception {
            byte[] nonce = new byte[12];
            new SecureRandom().nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(nonce.length + sealed.length).put(nonce).put(sealed).array());
        }
    }
}
