// Stand-in for the help desk platform's PKIXPathUtil: only the members this code calls.
package com.calvodex.servicedesk.ssl.util.common;

import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

public class PKIXPathUtil {
    public enum ErrorCode { UNKNOWN_ERROR }

    private static PKIXPathUtil instance = null;

    public static synchronized PKIXPathUtil getInstance() {
        if (instance == null) {
            instance = new PKIXPathUtil();
        }
        return instance;
    }

    /** Whether the exception, or one of its causes, is a TLS handshake or certificate error. */
    public boolean detectSSLHandshakeErrorFIPS(ErrorCode errorCode, boolean isFIPS, Exception exception) {
        for (Throwable t = exception; t != null; t = t.getCause()) {
            if (t instanceof SSLException || t instanceof CertificateException) {
                return true;
            }
        }
        return false;
    }
}
