// Stand-in for the help desk platform's V3 API WorklogBean: only the members this code calls.
package com.calvodex.sdpod.v3api.bean;

/** The bean of a worklog (its fields by name, as EntityBeanObject keeps them). */
public class WorklogBean extends EntityBeanObject {

    /** The id of the worklog's billing status (billing_status), or JSON null when it has none. */
    public Object getBillingStatus() {
        Long status = getRefId("billing_status");
        return (status == null) ? org.json.JSONObject.NULL : status;
    }
}
