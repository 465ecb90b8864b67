// Stand-in for the help desk platform's V3 request bean: only the members this code calls.
package com.calvodex.sdpod.v3api.bean;

/** The bean of a request (entity request): its template, service category, status and requester as ids. */
public class WorkOrder extends EntityBeanObject {

    public Long getTemplateID() {
        return getRefId("template");
    }

    public Long getServiceCategoryID() {
        return getRefId("service_category");
    }

    public Long getStatusID() {
        return getRefId("status");
    }

    public Long getRequesterID() {
        return getRefId("requester");
    }

    /** Whether the requester acknowledged the resolution (requester_ack_resolution). */
    public void setRequester_Ack_Resolution(boolean acknowledged) {
        put("requester_ack_resolution", acknowledged);
    }
}
