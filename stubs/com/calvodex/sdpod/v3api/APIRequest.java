// Stand-in for the help desk platform's V3 API APIRequest: only the members this code calls.
package com.calvodex.sdpod.v3api;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * One V3 call: the entity, the id (null for a list or an add), the operation and its
 * sub-operation (convenienceOperationName), the user it runs as, the input, and after the call
 * its response (er) and result. Transient values are handed from the caller to the handlers.
 * A call made by a handler for a field of its own entity is a SubApiRequest.
 */
public class APIRequest {
    public Entity entity;
    public Long entityId;
    public EntityOperation operation;
    public String convenienceOperationName;
    /** The value that follows the sub-operation in the path (/entity/_operation/value), or null. */
    public String convenienceOperationParam;
    public Long userId;
    public boolean isInternalReq;
    /** The first part of the call's path as the V3 API names it: the plural name of the entity called (requests, worklogs). */
    public String firstTokenInPath;
    public InputData inputData;
    public AuthInfo authInfo = new AuthInfo();
    public RequestPolicy requestPolicy = new RequestPolicy();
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
        this.firstTokenInPath = (entity == null) ? null : entity.getPluralName();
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

    /** An update or delete of the ids listed in the input ("ids"). */
    public boolean isBulkOperation() {
        return entityId == null && inputData.getEntityIDs() != null;
    }

    public boolean isSubRequest() {
        return false;
    }

    public boolean isFromWebClient() {
        return requestPolicy.fromClient;
    }

    /** Whether the user of the call holds the role. */
    public boolean isUserInRole(String role) throws Exception {
        return userId != null && ServiceDeskUtil.getInstance().getRoles(userId).contains(role);
    }

    /** A call that a handler makes for a field (parentField) of the entity of its own call. */
    public static class SubApiRequest extends APIRequest {
        public Field parentField;
        private final APIRequest parentRequest;

        public SubApiRequest(APIRequest parentRequest, Field parentField, Entity entity, Long entityId, EntityOperation operation, org.json.JSONObject inputJSON) {
            super(entity, entityId, operation, null, inputJSON, parentRequest.userId);
            this.parentRequest = parentRequest;
            this.parentField = parentField;
            this.requestPolicy = parentRequest.requestPolicy;
        }

        public APIRequest getParentRequest() {
            return parentRequest;
        }

        public boolean isSubRequest() {
            return true;
        }
    }
}
