// Stand-in for the help desk platform's V3 API SDPAPIException: only the members this code calls.
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.text.MessageFormat;

/**
 * A failed V3 call: a status code (4000 and up), a message (the text of a resource-bundle key
 * when one is given, with its argument) and the field or operation it concerns.
 */
public class SDPAPIException extends Exception {
    private final int statusCode;
    private final String messageKey;
    private final String field;

    public SDPAPIException(int statusCode) {
        this(statusCode, null);
    }

    public SDPAPIException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
        this.messageKey = null;
        this.field = null;
    }

    public SDPAPIException(String messageKey, int statusCode) {
        this(messageKey, null, statusCode, null);
    }

    public SDPAPIException(String messageKey, int statusCode, String field) {
        this(messageKey, null, statusCode, field);
    }

    public SDPAPIException(String messageKey, Object argument, int statusCode, String field) {
        super(text(messageKey, argument));
        this.statusCode = statusCode;
        this.messageKey = messageKey;
        this.field = field;
    }

    private static String text(String key, Object argument) {
        try {
            String pattern = ResourcesUtil.getInstance().getResourceBundle().getString(key);
            return (argument == null) ? pattern : MessageFormat.format(pattern, argument);
        } catch (Exception e) {
            return key;
        }
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public String getField() {
        return field;
    }
}
