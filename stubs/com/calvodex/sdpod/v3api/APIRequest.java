// Stand-in for the help desk platform's V3 API APIRequest: only the members this code calls.
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * One V3 call: the entity, the id (null for a list or an add), the operation and its
 * sub-operation (convenienceOperationName), the user it runs as, the input, and after the call
 * its response (er) and result. Transient values are handed from the caller to the handlers.
 */
public class APIRequest {
    public Entity entity;
    public Long entityId;
    public EntityOperation operation;
    public String convenienceOperationName;
    public Long userId;
    public boolean isInternalReq;
    public InputData inputData;
    public AuthInfo authInfo = new AuthInfo();
    public NavigationInfo navigationInfo = new NavigationInfo(null, null);
    public EntityOrRelationshipResponse er;
    public APIResult result;
    private final Map<String, Object> transientValues = new HashMap<>();

    public APIRequest(Entity entity, Long entityId, EntityOperation operation, String convenienceOperationName, org.json.JSONObject inputJSON, Long userId) {
        this.entity = entity;
        this.entityId = entityId;
        this.operation = operation;
        this.convenienceOperationName = convenienceOperationName;
        this.inputData = new InputData(inputJSON);
        this.userId = userId;
    }

    public Object getTransientValue(String key) {
        return transientValues.get(key);
    }

    public void setTransientValue(String key, Object value) {
        transientValues.put(key, value);
    }

    /** Takes the values of a map (the transient object a caller hands in). */
    public void setTransientValues(Object values) {
        if (values instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) values).entrySet()) {
                transientValues.put(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
    }
}
