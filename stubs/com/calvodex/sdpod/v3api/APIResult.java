// Stand-in for the help desk platform's V3 API APIResult: only the members this code calls.
package com.calvodex.sdpod.v3api;

/** The result of an entity handler's operation. */
public class APIResult {
    public EntityOrRelationshipResponse er;

    public APIResult(EntityOrRelationshipResponse er) {
        this.er = er;
    }

    public org.json.JSONObject getResultJSON(EntityOperation operation) {
        return er.getResultJSON(operation);
    }
}
