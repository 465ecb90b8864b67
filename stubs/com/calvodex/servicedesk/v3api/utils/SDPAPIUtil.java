// Stand-in for the help desk platform's SDPAPIUtil (internal V3 calls): only the members this code calls.
package com.calvodex.servicedesk.v3api.utils;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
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
        if (navigation instanceof com.calvodex.sdpod.v3api.handler.NavigationInfo) {
            request.navigationInfo = (com.calvodex.sdpod.v3api.handler.NavigationInfo) navigation;
        }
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

    /**
     * A list of the entity with the list_info given; url, where given, is the path the list is asked
     * on ("accounts", or "/solutions/owner": the technicians a solution's owner may be), and the
     * list is answered under its last part.
     */
    public static APIRequest invokeListAPICall(String entityName, JSONObject listInfo, String url, Object fields, boolean isInternal, boolean skipAuthorization) throws Exception {
        APIRequest request = newRequest(entityName, null, EntityOperation.GET, null, new JSONObject().put("list_info", (listInfo == null) ? new JSONObject() : listInfo), null, null);
        request.isInternalReq = isInternal;
        request.requestPolicy.skipAuthorization = skipAuthorization;
        APIServlet.invoke(request);
        String key = (url == null) ? null : url.substring(url.lastIndexOf('/') + 1);
        if (key != null && !key.equals(request.entity.getPluralName()) && isAPICallSuccessfull(request)) {
            JSONObject data = request.er.getResultJSON(EntityOperation.GET);
            data.remove("response_status");
            data.put(key, data.remove(request.entity.getPluralName()));
            request.result = new com.calvodex.sdpod.v3api.APIResult(new com.calvodex.sdpod.v3api.EntityOrRelationshipResponse(data, key));
            request.er = request.result.er;
        }
        return request;
    }

    /** The text of a resource-bundle key (the key itself when it has none). */
    public static String getI18NString(String key) {
        try {
            return com.adventnet.servicedesk.utils.ResourcesUtil.getInstance().getResourceBundle().getString(key);
        } catch (Exception e) {
            return key;
        }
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

    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject inputJSON, Object navigation, Object fields,
            Object transientObj, boolean isInternal, boolean skipAuthorization, boolean skipValidation, Long userId, boolean fromClient, Object parent, boolean checkPermission) throws Exception {
        return invokeAPICall(entityName, entityId, operation, inputJSON, navigation, null, isInternal, userId, skipAuthorization, transientObj);
    }

    public static APIRequest invokeAPICall(String entityName, Long entityId, EntityOperation operation, JSONObject inputJSON, Object navigation, Object fields,
            Object transientObj, boolean isInternal, boolean skipAuthorization, boolean skipValidation, Long userId, boolean fromClient, Object parent, boolean checkPermission,
            boolean triggerEvents) throws Exception {
        return invokeAPICall(entityName, entityId, operation, inputJSON, navigation, null, isInternal, userId, skipAuthorization, transientObj);
    }

    public static APIRequest invokeAddAPI(String entityName, String url, JSONObject inputJSON, Long userId, boolean isInternal, boolean skipAuthorization,
            boolean skipValidation, boolean fromClient, Object transientObj, boolean checkPermission, boolean triggerEvents) throws Exception {
        return invokeAPICall(entityName, null, EntityOperation.ADD, inputJSON, null, null, isInternal, userId, skipAuthorization, transientObj);
    }

    public static APIRequest invokeUpdateAPI(String entityName, Long entityId, Object navigation, JSONObject inputJSON, Long userId, boolean isInternal,
            boolean skipAuthorization, boolean skipValidation, boolean fromClient, Object transientObj, boolean checkPermission, boolean triggerEvents) throws Exception {
        return invokeAPICall(entityName, entityId, EntityOperation.UPDATE, inputJSON, navigation, null, isInternal, userId, skipAuthorization, transientObj);
    }

    /** Updates each entity of the array (its "id" and fields); the answer fails when one update fails, with that update's messages. */
    public static APIRequest invokeBulkUpdateAPI(String entityName, Object navigation, JSONArray inputArray, Long userId, boolean isInternal, boolean skipAuthorization,
            boolean skipValidation, boolean fromClient, Object transientObj, boolean checkPermission, boolean triggerEvents) throws Exception {
        return bulk(entityName, EntityOperation.UPDATE, inputArray, userId, transientObj);
    }

    /**
     * Adds each entity of the array. A url /{parent plural}/{id}/{plural} gives each the parent:
     * {parent entity: {id}} (an option of a udf_field, for example).
     */
    public static APIRequest invokeBulkAddAPI(String entityName, String url, JSONArray inputArray, Long userId, boolean isInternal, boolean skipAuthorization,
            boolean skipValidation, boolean fromClient, Object transientObj, boolean checkPermission, Boolean triggerEvents) throws Exception {
        Matcher parent = Pattern.compile("^/?([a-z_]+)s/(\\d+)/").matcher((url == null) ? "" : url);
        if (parent.find()) {
            for (int i = 0; i < inputArray.length(); i++) {
                inputArray.getJSONObject(i).put(parent.group(1), new JSONObject().put("id", parent.group(2)));
            }
        }
        return bulk(entityName, EntityOperation.ADD, inputArray, userId, transientObj);
    }

    private static APIRequest bulk(String entityName, EntityOperation operation, JSONArray inputArray, Long userId, Object transientObj) throws Exception {
        APIRequest last = null;
        JSONArray statuses = new JSONArray();
        for (int i = 0; i < inputArray.length(); i++) {
            JSONObject input = new JSONObject(inputArray.getJSONObject(i).toString());
            Long id = (operation == EntityOperation.UPDATE) ? Long.valueOf(input.remove("id").toString()) : null;
            APIRequest request = invokeAPICall(entityName, id, operation, input, null, null, true, userId, false, transientObj);
            statuses.put(request.er.getResultJSON(operation).getJSONObject("response_status"));
            if (!isAPICallSuccessfull(request)) {
                return request;
            }
            last = request;
        }
        if (last == null) {
            last = newRequest(entityName, null, operation, null, new JSONObject(), userId, transientObj);
            last.result = new APIResult(new EntityOrRelationshipResponse(new JSONObject()));
            last.er = last.result.er;
        }
        return last;
    }

    /** Runs the sub-operation on the entities of the ids (handed to the handler as the transient value "ids"). */
    public static APIRequest invokeConvenienceOperation(String entityName, Long[] entityIds, Object navigation, EntityOperation operation, JSONObject inputJSON, Long userId,
            boolean isInternal, boolean skipAuthorization, String operationName, Object transientObj, boolean skipValidation, boolean fromClient, Object parent, boolean triggerEvents) throws Exception {
        APIRequest request = newRequest(entityName, null, operation, operationName, wrap(entityName, inputJSON), userId, transientObj);
        request.setTransientValue("ids", entityIds);
        request.isInternalReq = isInternal;
        return APIServlet.invoke(request);
    }

    public static APIRequest invokeConvenienceOperation(String entityName, Long entityId, Object navigation, EntityOperation operation, JSONObject inputJSON, Long userId,
            String operationName, Object transientObj, boolean isInternal, boolean skipAuthorization, boolean skipValidation, boolean fromClient, Object parent, boolean triggerEvents) throws Exception {
        return invokeAPICall(entityName, entityId, operation, inputJSON, navigation, operationName, isInternal, userId, skipAuthorization, transientObj);
    }

    /** The entities of a list call with the list_info, as JSON. */
    public static JSONArray getJSONArrayForEntity(String entityName, JSONObject listInfo, Object transientObj, boolean isInternal, boolean fromClient) throws Exception {
        APIRequest request = invokeListAPICall(entityName, new JSONObject().put("list_info", listInfo), null, null, null, null, isInternal, false, null, null, transientObj, fromClient);
        if (!isAPICallSuccessfull(request)) {
            throw new Exception("List of " + entityName + " failed: " + request.er.getResultJSON(EntityOperation.GET));
        }
        return request.er.getResultJSON(EntityOperation.GET).getJSONArray(request.entity.getPluralName());
    }

    /** Reads one entity (an internal GET of its id). */
    public static APIRequest invokeGetAPI(String entityName, Long entityId, Object navigation, String url, Object fields, boolean isInternal, boolean skipAuthorization,
            boolean fromClient, Object transientObj) throws Exception {
        return invokeAPICall(entityName, entityId, EntityOperation.GET, null, navigation, null, isInternal, null, skipAuthorization, transientObj);
    }

    public static boolean isAPICallSuccessfull(APIRequest request) {
        return request.er.getFinalStatus() == MessageType.SUCCESS;
    }
}
