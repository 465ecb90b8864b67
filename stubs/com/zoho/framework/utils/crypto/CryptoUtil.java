// Stand-in for the framework's CryptoUtil: only the members this code calls.
package com.zoho.framework.utils.crypto;

/** Encrypts and decrypts conf secrets with the instance set, AES-256 by default. */
public class CryptoUtil {
    private static EnDecryptAES256Impl instance = new EnDecryptAES256Impl();

    public static void setEnDecryptInstance(EnDecryptAES256Impl enDecrypt) {
        instance = enDecrypt;
    }

    public static String encrypt(String plain) throws Exception {
        return (plain == null) ? null : instance.encrypt(plain);
    }

    /** The plain text; a text not encrypted with the instance's key fails unchecked. */
    public static String decrypt(String encrypted) {
        try {
            return (encrypted == null || encrypted.isEmpty()) ? encrypted : instance.decrypt(encrypted);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
