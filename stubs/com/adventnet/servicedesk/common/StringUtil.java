// Stand-in for the help desk platform's StringUtil: only the members this code calls.
package com.adventnet.servicedesk.common;

import java.util.regex.Pattern;

public class StringUtil {
    private static final Pattern ACTIVE_ELEMENTS = Pattern.compile("(?is)<(script|style|iframe|object|embed)\\b.*?(</\\1\\s*>|$)");
    private static final Pattern EVENT_ATTRIBUTES = Pattern.compile("(?i)\\s+on[a-z]+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]+)");
    private static final Pattern SCRIPT_URLS = Pattern.compile("(?i)(href|src)\\s*=\\s*([\"']?)\\s*javascript:[^\"'\\s>]*\\2");
    private static StringUtil instance = null;

    public static synchronized StringUtil getInstance() {
        if (instance == null) {
            instance = new StringUtil();
        }
        return instance;
    }

    /** The text with the characters HTML gives meaning to (&, <, >, ", ') written as entities. */
    public String replaceVulnarableChar(String text) {
        return (text == null) ? null : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** The HTML without script-bearing elements, event-handler attributes and javascript: links. */
    public String getCleanHTML(String html) {
        if (html == null) {
            return null;
        }
        String clean = ACTIVE_ELEMENTS.matcher(html).replaceAll("");
        clean = EVENT_ATTRIBUTES.matcher(clean).replaceAll("");
        return SCRIPT_URLS.matcher(clean).replaceAll("");
    }

    // ---- members of 009_com ----

    /** The values joined by commas. */
    public Object makeString(java.util.Vector values) {
        return makeSeparatedString(values, ",");
    }

    /** The values joined by the separator ("" for none). */
    public String makeSeparatedString(java.util.Vector values, String separator) {
        StringBuilder text = new StringBuilder();
        for (Object value : values) {
            text.append((text.length() == 0) ? "" : separator).append(value);
        }
        return text.toString();
    }

    /** The parts of the text between the separators, empty ones left out (none for null). */
    public java.util.Vector makeVector(String text, String separator) {
        java.util.Vector parts = new java.util.Vector();
        for (String part : (text == null) ? new String[0] : text.split(Pattern.quote(separator))) {
            if (!part.trim().isEmpty()) {
                parts.add(part.trim());
            }
        }
        return parts;
    }
}
