// Stand-in for the help desk platform's per-request transient state of a work order: only the members this code calls.
package com.calvodex.servicedesk.workorder.util;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.WorkOrder;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What one request call carries besides its input: whether it comes from a mail (transient
 * value is_from_mail) or is an internal scheduled direct delete
 * (is_internal_schedule_direct_delete), the stored request before an update, and the tables a
 * list joins by WORKORDERID.
 */
public class WorkOrderTransientObject {
    private final APIRequest request;
    private final Set<String> joinTables = new LinkedHashSet<>();

    public WorkOrderTransientObject(APIRequest request) {
        this.request = request;
    }

    public boolean getIsFromMail() {
        return Boolean.TRUE.equals(request.getTransientValue("is_from_mail"));
    }

    public boolean getIsInternalScheduleDirectDelete() {
        return Boolean.TRUE.equals(request.getTransientValue("is_internal_schedule_direct_delete"));
    }

    public WorkOrder getOldWOBean() {
        return (WorkOrder) request.authInfo.oldBean;
    }

    public void addJoinTables(String table) {
        joinTables.add(table);
    }

    public Set<String> getJoinTables() {
        return joinTables;
    }
}
