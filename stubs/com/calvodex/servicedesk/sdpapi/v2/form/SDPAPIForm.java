// Stand-in for the help desk platform's form of the servlet API: only the members this code calls.
package com.calvodex.servicedesk.sdpapi.v2.form;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The form of an API call: its operation (add, update, ...), the id it works on, and the input of each entity it carries. */
public class SDPAPIForm {
    private String operationName;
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
}
