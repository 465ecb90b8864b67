// Stand-in for the help desk platform's V3 API InputData: only the members this code calls.
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;

import org.json.JSONObject;

/** The input of a V3 call: input_data as given, its list_info, and the bean of the entity being changed. */
public class InputData {
    private final JSONObject inputJSON;
    public ListInfo listInfoObj;
    private EntityBeanObject currentBean;
    private Long currentEntityID;

    public InputData(JSONObject inputJSON) {
        this.inputJSON = (inputJSON == null) ? new JSONObject() : inputJSON;
        this.listInfoObj = new ListInfo(this.inputJSON.optJSONObject("list_info"));
    }

    public JSONObject getInputJSON() {
        return inputJSON;
    }

    public JSONObject getListInfoJSON() {
        return listInfoObj.getListInfo();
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
}
