// Stand-in for the help desk platform's HtmlParser: only the members this code calls.
package com.calvodex.servicedesk.utils;

/** HTML as plain text: tags dropped, line breaks kept, the common entities decoded. */
public class HtmlParser {
    private static HtmlParser instance = null;

    public static synchronized HtmlParser getInstance() {
        if (instance == null) {
            instance = new HtmlParser();
        }
        return instance;
    }

    public String getPlainTextFromHtml(String html) {
        if (html == null) {
            return null;
        }
        return html.replaceAll("(?i)<br\\s*/?>|</p>", "\n").replaceAll("<[^>]*>", "")
                .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&").trim();
    }
}
