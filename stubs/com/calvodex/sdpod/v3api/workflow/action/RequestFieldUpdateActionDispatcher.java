// Stand-in for the help desk platform's workflow action "update request field": only the members this code calls.
package com.calvodex.sdpod.v3api.workflow.action;

import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Updates fields of the workflow's request: each field of the action, preprocessed by
 * validateAndPreProcessJSONForField, goes into one update of the request (an internal V3 call).
 * A field the request already holds is changed only when the action overrides; a reference
 * given by name that names nothing is refused (left out of the update).
 */
public class RequestFieldUpdateActionDispatcher {
    private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(RequestFieldUpdateActionDispatcher.class.getName());
    protected final WorkFlowExecutionIO workFlowExecutionIO;
    protected final ActionDetail fieldUpdateActionDetail;

    public RequestFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, ActionDetail actionDetail) {
        this.workFlowExecutionIO = workFlowExecutionIO;
        this.fieldUpdateActionDetail = actionDetail;
    }

    /** An action given by a script: {"fields": {name: value}, "override": true|false}. */
    public RequestFieldUpdateActionDispatcher(WorkFlowExecutionIO workFlowExecutionIO, String module, JSONObject inputJSONFromScript) throws JSONException {
        this(workFlowExecutionIO, new ActionDetail(inputJSONFromScript.getJSONObject("fields"), inputJSONFromScript.optBoolean("override")));
    }

    /** Runs the action: the request's update with the fields (the answer of the V3 call). */
    public JSONObject dispatch() throws Exception {
        Entity entity = workFlowExecutionIO.getEntity();
        Long id = workFlowExecutionIO.getEntityId();
        EntityBeanObject existing = DefaultEntityHandler.read(entity, id);
        EntityBeanObject existingClone = EntityBeanObject.getNewBeanObject(entity, new JSONObject(existing.toString()));
        EntityBeanObject finalJSON = EntityBeanObject.getNewBeanObject(entity, new JSONObject());
        EntityDOHolder holder = new EntityDOHolder(entity, null, existingClone);
        for (String name : fieldUpdateActionDetail.fields.keySet()) {
            EntityBeanObject update = EntityBeanObject.getNewBeanObject(entity, new JSONObject().put(name, fieldUpdateActionDetail.fields.get(name)));
            update = validateAndPreProcessJSONForField(holder, entity, entity.getField(name), update, finalJSON, existingClone);
            for (String key : update.keySet()) {
                finalJSON.put(key, update.get(key));
            }
        }
        return SDPAPIUtil.invokeAPICall(entity.getName(), id, EntityOperation.UPDATE, finalJSON, null, true, null).er.getResultJSON(EntityOperation.UPDATE);
    }

    /**
     * The field's update: dropped when the request holds a value and the action does not override;
     * a reference still given without an id gets the id of the referred row of its name, and is
     * dropped (refused, logged) when there is none.
     */
    protected EntityBeanObject validateAndPreProcessJSONForField(EntityDOHolder entityDOHolder, Entity entityOfUpdateField, Field field, EntityBeanObject updateJSONForField,
            EntityBeanObject finalEntityJSONToUpdate, EntityBeanObject existingEntityBeanObjectClone) throws Exception {
        if (field != null && !fieldUpdateActionDetail.isOverride && existingEntityBeanObjectClone.has(field.getName()) && !existingEntityBeanObjectClone.isNull(field.getName())) {
            updateJSONForField.remove(field.getName());
        }
        JSONObject ref = (field == null || field.getRefEntity() == null) ? null : updateJSONForField.optJSONObject(field.getName());
        if (ref != null && (!ref.has("id") || ref.isNull("id"))) {
            try {
                ref.put("id", String.valueOf(APIFrameworkUtil.checkAllowedValueAndGetId(entityOfUpdateField, field, workFlowExecutionIO.getEntityId(), ref, null)));
            } catch (SDPAPIException e) {
                LOGGER.warning("Field update of " + field.getName() + " left out: " + ref + " gives no " + field.getRefEntity().getName());
                updateJSONForField.remove(field.getName());
            }
        }
        return updateJSONForField;
    }
}
