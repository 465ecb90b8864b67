// Stand-in for the help desk platform's InlineImageUtil: only the members this code calls.
package com.calvodex.servicedesk.v3api.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inline images of an entity's HTML, each given a token that names the entity: the address of
 * each img src gets entity, id and a token (SHA-256 of entity, id and address) appended.
 */
public class InlineImageUtil {
    private static final Pattern IMG_SRC = Pattern.compile("(<img[^>]*\\ssrc=\")([^\"]*)(\")", Pattern.CASE_INSENSITIVE);
    private static InlineImageUtil instance = null;

    public static synchronized InlineImageUtil getInstance() {
        if (instance == null) {
            instance = new InlineImageUtil();
        }
        return instance;
    }

    public String appendImageToken(String html, String entityName, Long entityId) throws Exception {
        if (html == null) {
            return null;
        }
        Matcher matcher = IMG_SRC.matcher(html);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String src = matcher.group(2);
            String tokened = src + (src.contains("?") ? "&" : "?") + "entity=" + entityName + "&id=" + entityId + "&token=" + token(entityName + ":" + entityId + ":" + src);
            matcher.appendReplacement(out, Matcher.quoteReplacement(matcher.group(1) + tokened + matcher.group(3)));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    private static String token(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.substring(0, 16);
    }
}
