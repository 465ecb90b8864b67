// Stand-in for the help desk platform's V3 API InputData: only the members this code calls.
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The input of a V3 call: input_data as given, its list_info (null when none is given), the ids of a bulk call ("ids"),
 * and the bean of the entity being changed.
 */
public class InputData {
    private final JSONObject inputJSON;
    public ListInfo listInfoObj;
    private EntityBeanObject currentBean;
    private Long currentEntityID;

    public InputData(JSONObject inputJSON) {
        this.inputJSON = (inputJSON == null) ? new JSONObject() : inputJSON;
        this.listInfoObj = this.inputJSON.has("list_info") ? new ListInfo(this.inputJSON.optJSONObject("list_info")) : null;
    }

    public JSONObject getInputJSON() {
        return inputJSON;
    }

    /** The list_info given, or null. */
    public ListInfo getListInfo() {
        return listInfoObj;
    }

    /** The list_info given, or null. */
    public JSONObject getListInfoJSON() {
        return (listInfoObj == null) ? null : listInfoObj.getListInfo();
    }

    public EntityBeanObject getCurrentBeanObject() {
        return currentBean;
    }

    public Long getCurrentEntityID() {
        return currentEntityID;
    }

    public void setCurrent(EntityBeanObject bean, Long entityId) {
        this.currentBean = bean;
        this.currentEntityID = entityId;
    }

    /** The bean being added or updated: the current bean once the framework made it, else the entity's input. */
    public EntityBeanObject getBeanObjectInInput() {
        return currentBean;
    }

    /** The ids of a bulk call, or null. */
    public Long[] getEntityIDs() {
        JSONArray ids = inputJSON.optJSONArray("ids");
        if (ids == null) {
            return null;
        }
        Long[] entityIds = new Long[ids.length()];
        for (int i = 0; i < ids.length(); i++) {
            entityIds[i] = Long.valueOf(ids.get(i).toString());
        }
        return entityIds;
    }
}
