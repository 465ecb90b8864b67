// Stand-in for the help desk platform's form of the servlet API: only the members this code calls.
package com.calvodex.servicedesk.sdpapi.v2.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The form of an API call: its operation (add, update, ...), the id it works on, and the input of each entity it carries. */
public class SDPAPIForm {
    private String operationName;
    private String entity;
    private org.json.JSONObject apiInputData;
    private org.json.JSONArray entityInputArray;
    private com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor moduleExecutor;
    private org.json.JSONObject outputJson = new org.json.JSONObject();
    private Long entityID;
    private final List<Map> entityInputMaps = new ArrayList<>();

    public String getOperationName() {
        return operationName;
    }

    public void setOperationName(String operationName) {
        this.operationName = operationName;
    }

    public Long getEntityID() {
        return entityID;
    }

    public void setEntityID(Long entityID) {
        this.entityID = entityID;
    }

    /** The input of the index-th entity of the call (field to value). */
    public Map getEntityInputMap(int index) {
        return entityInputMaps.get(index);
    }

    public void addEntityInputMap(Map inputMap) {
        entityInputMaps.add(inputMap);
    }

    /** The module of the call (request_templates, ...). */
    public String getEntity() {
        return entity;
    }

    public void setEntity(String entity) {
        this.entity = entity;
    }

    /** The call's input: {module: {fields}}. */
    public org.json.JSONObject getAPIInputData() {
        return apiInputData;
    }

    public void setAPIInputData(org.json.JSONObject apiInputData) {
        this.apiInputData = apiInputData;
    }

    public org.json.JSONArray getEntityInputArray() {
        return entityInputArray;
    }

    public void setEntityInputArray(org.json.JSONArray entityInputArray) {
        this.entityInputArray = entityInputArray;
    }

    public com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor getModuleExecutor() {
        return moduleExecutor;
    }

    public void setModuleExecutor(com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor moduleExecutor) {
        this.moduleExecutor = moduleExecutor;
    }

    /** The call's answer. */
    public org.json.JSONObject getOutputJson() {
        return outputJson;
    }

    public void setOutputJson(org.json.JSONObject outputJson) {
        this.outputJson = outputJson;
    }
}
