// Stand-in for the help desk platform's V3 bean of a maintenance request: only the members this code calls.
package com.calvodex.sdpod.v3api.bean;

/** A scheduled maintenance request: its requester and site as ids. */
public class RequestMaintenance extends EntityBeanObject {

    public Long getRequesterID() {
        return getRefId("requester");
    }

    public Long getSiteID() {
        return getRefId("site");
    }
}
