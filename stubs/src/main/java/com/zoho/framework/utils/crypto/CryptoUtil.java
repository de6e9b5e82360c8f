// Stand-in for the framework's encryption (com.zoho.framework.utils.crypto.CryptoUtil): plain JDK ciphers with a key made from the crypt tag.
package com.zoho.framework.utils.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Algorithm 0 is DES (ECB), 1 AES-128 and 2 AES-256 (CBC, a random IV before the cipher text); the key is the first
 * 8, 16 or 32 bytes of the SHA-256 of the crypt tag EnDecryptUtil holds. Cipher texts are lower-case hex.
 */
public class CryptoUtil {

    private static final int[] KEY_BYTES = {8, 16, 32};

    public static String encrypt(String plainText, int algorithm) {
        try {
            byte[] data = plainText.getBytes(StandardCharsets.UTF_8);
            if (algorithm == 0) {
                return hex(cipher(Cipher.ENCRYPT_MODE, 0, null).doFinal(data));
            }
            byte[] iv = new byte[16];
            new SecureRandom().nextBytes(iv);
            byte[] body = cipher(Cipher.ENCRYPT_MODE, algorithm, iv).doFinal(data);
            byte[] all = Arrays.copyOf(iv, 16 + body.length);
            System.arraycopy(body, 0, all, 16, body.length);
            return hex(all);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt with algorithm " + algorithm, e);
        }
    }

    /** The plain text; the text itself when it is not a cipher text of the algorithm under the current tag. */
    public static String decrypt(String cipherText, int algorithm) {
        try {
            byte[] all = unhex(cipherText);
            byte[] plain = algorithm == 0 ? cipher(Cipher.DECRYPT_MODE, 0, null).doFinal(all)
                    : cipher(Cipher.DECRYPT_MODE, algorithm, Arrays.copyOf(all, 16)).doFinal(all, 16, all.length - 16);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException | ArrayIndexOutOfBoundsException e) {
            return cipherText;
        }
    }

    /** As decrypt(cipherText, algorithm) with the algorithm of the persistence configuration (cryptAlgo; DES when none). */
    public static String decrypt(String cipherText) {
        String algorithm = com.adventnet.persistence.PersistenceInitializer.getConfigurationValue("cryptAlgo");
        return decrypt(cipherText, EnDecryptUtil.getIntValueForAlgorithm(algorithm == null ? "des" : algorithm));
    }

    private static Cipher cipher(int mode, int algorithm, byte[] iv) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(EnDecryptUtil.getCryptTag()).getBytes(StandardCharsets.UTF_8));
        byte[] key = Arrays.copyOf(digest, KEY_BYTES[algorithm]);
        Cipher cipher = Cipher.getInstance(algorithm == 0 ? "DES/ECB/PKCS5Padding" : "AES/CBC/PKCS5Padding");
        if (algorithm == 0) {
            cipher.init(mode, new SecretKeySpec(key, "DES"));
        } else {
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        }
        return cipher;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }

    private static byte[] unhex(String text) {
        if (text.isEmpty() || text.length() % 2 != 0) {
            throw new IllegalArgumentException("not hex");
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
