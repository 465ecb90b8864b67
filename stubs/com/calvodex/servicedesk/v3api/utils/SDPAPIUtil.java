// Stand-in for the help desk platform's SDPAPIUtil (internal V3 calls): only the members this code calls.
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Runs a V3 call from inside the program, through the same dispatcher as /api/v3: the input is
 * {entity: inputJSON} (the list_info JSON for a list), the user is the one given or else the
 * thread's, and a transient object (a map) hands values to the handlers.
 */
public class SDPAPIUtil {

    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject inputJSON, Object navigation,
            String subOperation, boolean isInternal, Long userId, boolean skipAuthorization, Object transientObj) throws Exception {
        APIRequest request = newRequest(entityName, entityId, operation, subOperation, wrap(entityName, inputJSON), userId, transientObj);
        request.isInternalReq = isInternal;
        request.requestPolicy.skipAuthorization = skipAuthorization;
        return APIServlet.invoke(request);
    }

    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject inputJSON, Object navigation,
            boolean isInternal, Object transientObj) throws Exception {
        return invokeAPICall(entityName, entityId, operation, inputJSON, navigation, null, isInternal, null, false, transientObj);
    }

    public static APIRequest invokeListAPICall(String entityName, JSONObject listInput, Object navigation, Object fields, Object parent, Object parentId,
            boolean isInternal, boolean skipAuthorization, Object userId, Object listInfo, Object transientObj, boolean fromClient) throws Exception {
        APIRequest request = newRequest(entityName, null, EntityOperation.GET, null, listInput, (userId instanceof Long) ? (Long) userId : null, transientObj);
        request.isInternalReq = isInternal;
        return APIServlet.invoke(request);
    }

    private static APIRequest newRequest(String entityName, Long entityId, EntityOperation operation, String subOperation, JSONObject input, Long userId, Object transientObj) {
        Entity entity = Entity.getByName(entityName);
        if (entity == null) {
            throw new IllegalArgumentException("No V3 entity " + entityName);
        }
        APIRequest request = new APIRequest(entity, entityId, operation, subOperation, input, (userId != null) ? userId : MDHThreadLocal.getUserId());
        request.setTransientValues(transientObj);
        return request;
    }

    private static JSONObject wrap(String entityName, JSONObject inputJSON) {
        return (inputJSON == null) ? new JSONObject() : new JSONObject().put(entityName, inputJSON);
    }
}
