// Stand-in for the help desk platform's security SecurityUtil: only the members this code calls.
package com.calvodex.servicedesk.security;

public class SecurityUtil {
    private static SecurityUtil instance = null;

    public static synchronized SecurityUtil getInstance() {
        if (instance == null) {
            instance = new SecurityUtil();
        }
        return instance;
    }

    /** The text without "..", "/" and "\", so that it cannot leave the folder it is put in. */
    public String removeDirectoryTraversalChars(String value) {
        return (value == null) ? null : value.replace("..", "").replace("/", "").replace("\\", "");
    }

    /** Where a masked text keeps its visible part. */
    public enum MASKING_TYPE {
        PREFIX, SUFFIX
    }

    /** The text for a log: its first half kept, the rest as "*" (null stays null). */
    public String getMaskedContent(String content) {
        return getMaskedContent(content, MASKING_TYPE.SUFFIX);
    }

    /** SUFFIX masks the second half of the text, PREFIX the first half. */
    public String getMaskedContent(String content, MASKING_TYPE type) {
        if (content == null) {
            return null;
        }
        int half = content.length() / 2;
        String stars = content.replaceAll(".", "*");
        return (type == MASKING_TYPE.SUFFIX) ? content.substring(0, half) + stars.substring(half) : stars.substring(0, half) + content.substring(half);
    }

    private java.security.KeyPair rsaKeys;

    /** The server's RSA key pair, made on first use and kept for the run. */
    private synchronized java.security.KeyPair rsaKeys() throws Exception {
        if (rsaKeys == null) {
            java.security.KeyPairGenerator generator = java.security.KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            rsaKeys = generator.generateKeyPair();
        }
        return rsaKeys;
    }

    /** The public key (X.509, Base64) with which pages encrypt secrets for decryptDataWithRSA. */
    public String getRSAPublicKey() throws Exception {
        return java.util.Base64.getEncoder().encodeToString(rsaKeys().getPublic().getEncoded());
    }

    /** The text of a value encrypted with the public key (RSA, PKCS#1 padding, Base64). */
    public String decryptDataWithRSA(String encrypted) throws Exception {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(javax.crypto.Cipher.DECRYPT_MODE, rsaKeys().getPrivate());
        return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encrypted)), java.nio.charset.StandardCharsets.UTF_8);
    }
}
