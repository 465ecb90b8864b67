// Stand-in for the help desk platform's SDPAPIJSONUtil: only the members this code calls.
package com.calvodex.servicedesk.sdpapi.util;

/** JSON text as the API stores it: quotes and angle brackets kept as HTML entities. */
public class SDPAPIJSONUtil {
    private static SDPAPIJSONUtil instance = null;

    public static synchronized SDPAPIJSONUtil getInstance() {
        if (instance == null) {
            instance = new SDPAPIJSONUtil();
        }
        return instance;
    }

    /** The stored text with its entities turned back into the characters. */
    public String replaceChar(String text) {
        return (text == null) ? null : text.replace("&quot;", "\"").replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
