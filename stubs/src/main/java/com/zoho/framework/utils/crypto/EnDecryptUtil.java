// Stand-in for the framework's encryption settings (com.zoho.framework.utils.crypto.EnDecryptUtil): the crypt tag, the algorithms, the data handler.
package com.zoho.framework.utils.crypto;

import java.util.Locale;

public class EnDecryptUtil {

    private static String cryptTag;

    public static void setCryptTag(String tag) {
        cryptTag = tag;
    }

    public static String getCryptTag() {
        return cryptTag;
    }

    /** "des" 0, "aes128" 1, "aes256" 2 (any case); none (null) is "des", as DefaultPreProcessor reads an absent cryptAlgo. */
    public static int getIntValueForAlgorithm(String algorithm) {
        switch (String.valueOf(algorithm).toLowerCase(Locale.ENGLISH)) {
        case "null":
        case "des":
            return 0;
        case "aes128":
            return 1;
        case "aes256":
            return 2;
        default:
            throw new IllegalArgumentException("Unknown crypt algorithm " + algorithm);
        }
    }

    /** The handler of the encrypted data that the system property encryption.handler names (a class); null when none. */
    public static EncryptionHandler getEncryptionHandler() throws ReflectiveOperationException {
        String name = System.getProperty("encryption.handler");
        return name == null ? null : (EncryptionHandler) Class.forName(name).getDeclaredConstructor().newInstance();
    }
}
