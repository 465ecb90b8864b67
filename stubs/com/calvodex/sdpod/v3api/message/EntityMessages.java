// Stand-in for the help desk platform's V3 API EntityMessages: only the members this code calls.
package com.calvodex.sdpod.v3api.message;

import org.json.JSONArray;
import org.json.JSONObject;

/** The messages of a V3 call's answer; a failure added makes the answer that carries them a failure. */
public class EntityMessages {
    private final JSONArray messages;
    private Exception failure;

    public EntityMessages() {
        this(new JSONArray());
    }

    public EntityMessages(JSONArray messages) {
        this.messages = messages;
    }

    /** {messages: [{status_code, message[, field]}]}. */
    public JSONObject getMessagesJSON(Object locale, boolean forClient) {
        return new JSONObject().put("messages", new JSONArray(messages.toString()));
    }

    public void addFailure(Exception failure) {
        if (this.failure == null) {
            this.failure = failure;
        }
    }

    /** A message of the kind with its status code and details ({type, status_code, ...details}). */
    public void addMessageObject(MessageType type, int statusCode, JSONObject details) {
        JSONObject message = new JSONObject(details.toString()).put("type", type.name().toLowerCase()).put("status_code", statusCode);
        messages.put(message);
    }

    /** A failure of the status code on the field. */
    public void addFailure(int statusCode, String field) {
        addFailure(new com.calvodex.sdpod.v3api.SDPAPIException("sdp.api.invalid.fields", statusCode, field));
    }

    /** A message of a resource key: a failure, or a message the answer carries. */
    public void addLocalizedMesasge(MessageType type, String key) {
        if (type == MessageType.FAILED) {
            addFailure(new com.calvodex.sdpod.v3api.SDPAPIException(key, 4000));
        } else {
            messages.put(new JSONObject().put("type", type.name().toLowerCase()).put("message", com.calvodex.servicedesk.v3api.utils.SDPAPIUtil.getI18NString(key)));
        }
    }

    /** The messages added (not the failure). */
    public JSONArray getMessages() {
        return messages;
    }

    /** The first failure added, or null. */
    public Exception getFailure() {
        return failure;
    }
}
