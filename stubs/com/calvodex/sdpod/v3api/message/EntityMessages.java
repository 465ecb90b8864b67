// Stand-in for the help desk platform's V3 API EntityMessages: only the members this code calls.
package com.calvodex.sdpod.v3api.message;

import org.json.JSONArray;
import org.json.JSONObject;

/** The messages of a V3 call's answer. */
public class EntityMessages {
    private final JSONArray messages;

    public EntityMessages(JSONArray messages) {
        this.messages = messages;
    }

    /** {messages: [{status_code, message[, field]}]}. */
    public JSONObject getMessagesJSON(Object locale, boolean forClient) {
        return new JSONObject().put("messages", new JSONArray(messages.toString()));
    }
}
