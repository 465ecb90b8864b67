// Stand-in for the help desk platform's XSSEncoder: only the members this code calls.
package com.calvodex.servicedesk.security;

public class XSSEncoder {
    private static XSSEncoder instance = null;

    public static synchronized XSSEncoder getInstance() {
        if (instance == null) {
            instance = new XSSEncoder();
        }
        return instance;
    }

    public String encodeHTML(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
