// Stand-in for the help desk platform's V3 API response of an entity call: only the members this code calls.
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.message.MessageType;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What a V3 call answered: its data (the entity, list or sub-operation result, by key), its
 * final status and, for a failure, the status code, message and field.
 */
public class EntityOrRelationshipResponse {
    private JSONObject data;
    private MessageType finalStatus;
    private int statusCode;
    private String message;
    private String field;
    private String key;
    private String dataKey;
    private final JSONArray messages = new JSONArray();

    public EntityOrRelationshipResponse(JSONObject data) {
        this.data = data;
        this.finalStatus = MessageType.SUCCESS;
        this.statusCode = 2000;
        this.message = null;
        this.field = null;
    }

    public EntityOrRelationshipResponse(SDPAPIException failure) {
        this.data = null;
        this.finalStatus = MessageType.FAILED;
        this.statusCode = failure.getStatusCode();
        this.message = failure.getMessage();
        this.field = failure.getField();
    }

    /** The answer of one entity (data key: the entity's name) or list (key: its plural name) of a handler. */
    public EntityOrRelationshipResponse(JSONObject data, String dataKey) {
        this(data);
        this.dataKey = dataKey;
    }

    /** The answer of a sub-operation whose data goes under the key (setData). */
    public EntityOrRelationshipResponse(String key) {
        this(new JSONObject());
        this.key = key;
    }

    public void setData(JSONObject[] values) {
        data.put(key, new JSONArray(values));
    }

    /** One value (a JSONObject) under the key. */
    public void setData(Object value) {
        data.put(key, value);
    }

    /** The messages of the operation: a failure among them makes the answer a failure. */
    public void addMessages(com.calvodex.sdpod.v3api.message.EntityMessages messages) {
        for (int i = 0; i < messages.getMessages().length(); i++) {
            this.messages.put(messages.getMessages().get(i));
        }
        Exception failure = messages.getFailure();
        if (failure != null) {
            SDPAPIException e = (failure instanceof SDPAPIException) ? (SDPAPIException) failure : new SDPAPIException(4000, String.valueOf(failure.getMessage()));
            this.data = null;
            this.finalStatus = MessageType.FAILED;
            this.statusCode = e.getStatusCode();
            this.message = e.getMessage();
            this.field = e.getField();
        }
    }

    /** The data: the entity's JSON for a call on one entity, the entities (JSONObject[]) for a list, else all of it. */
    public Object getData() {
        if (data == null || dataKey == null || !data.has(dataKey)) {
            return data;
        }
        Object keyed = data.get(dataKey);
        if (keyed instanceof JSONArray) {
            JSONObject[] beans = new JSONObject[((JSONArray) keyed).length()];
            for (int i = 0; i < beans.length; i++) {
                beans[i] = ((JSONArray) keyed).getJSONObject(i);
            }
            return beans;
        }
        return keyed;
    }

    /** The messages of the call: one, with its status code, message and field (none for a success). */
    public java.util.List<com.calvodex.sdpod.v3api.message.EntityMessages> getMessages() {
        java.util.List<com.calvodex.sdpod.v3api.message.EntityMessages> messages = new java.util.ArrayList<>();
        JSONObject status = getResultJSON(EntityOperation.GET).getJSONObject("response_status");
        messages.add(new com.calvodex.sdpod.v3api.message.EntityMessages(status.optJSONArray("messages") == null ? new JSONArray() : status.getJSONArray("messages")));
        return messages;
    }

    public MessageType getFinalStatus() {
        return finalStatus;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The answer as the V3 API sends it: the data and a response_status. */
    public JSONObject getResultJSON(EntityOperation operation) {
        JSONObject result = (data == null) ? new JSONObject() : new JSONObject(data.toString());
        JSONObject status = new JSONObject();
        if (finalStatus == MessageType.SUCCESS) {
            status.put("status_code", 2000).put("status", "success");
            if (!messages.isEmpty()) {
                status.put("messages", new JSONArray(messages.toString()));
            }
        } else {
            JSONObject msg = new JSONObject().put("status_code", statusCode).put("message", message);
            if (field != null) {
                msg.put("field", field);
            }
            status.put("status_code", 4000).put("status", "failed").put("messages", new JSONArray().put(msg));
        }
        result.put("response_status", status);
        return result;
    }
}
