// Stand-in for the framework's handler of encrypted data (com.zoho.framework.utils.crypto.EncryptionHandler).
package com.zoho.framework.utils.crypto;

/** Re-encrypts the product's encrypted data when the crypt tag changes. */
public interface EncryptionHandler {

    void handleData(String oldCryptTag, String newCryptTag) throws Exception;
}
