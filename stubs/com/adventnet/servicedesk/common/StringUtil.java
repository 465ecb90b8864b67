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
}
