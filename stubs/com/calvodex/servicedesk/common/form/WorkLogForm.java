// Stand-in for the help desk platform's WorkLogForm: only the members this code calls.
package com.calvodex.servicedesk.common.form;

import org.json.JSONObject;

/**
 * A worklog as the worklog pages edit it: the entity it belongs to (request, task, problem,
 * change and its id), the technician, the time (milliseconds: time spent, start and end; or
 * hours and minutes typed), the charges and the additional fields (udf_fields, JSON).
 */
public class WorkLogForm {
    private String associatedEntity;
    private Long associatedEntityID;
    private Long chargeid;
    private boolean inContract;
    private Long technicianid;
    private String description;
    private Long worklogtypeid;
    private Long timespent;
    private Long hours;
    private Long minutes;
    private Long ts_starttime;
    private Long ts_endtime;
    private Long createdtime;
    private Double other_charge = 0.0;
    private Double total_charge = 0.0;
    private String udfFields;

    public String getAssociatedEntity() {
        return associatedEntity;
    }

    public void setAssociatedEntity(String associatedEntity) {
        this.associatedEntity = associatedEntity;
    }

    public Long getAssociatedEntityID() {
        return associatedEntityID;
    }

    public void setAssociatedEntityID(String associatedEntityID) {
        this.associatedEntityID = (associatedEntityID == null || associatedEntityID.isEmpty()) ? null : Long.valueOf(associatedEntityID);
    }

    /** The request of a request's worklog, else null. */
    public Long getRequestid() {
        return "request".equals(associatedEntity) ? associatedEntityID : null;
    }

    public Long getChargeid() {
        return chargeid;
    }

    public void setChargeid(Long chargeid) {
        this.chargeid = chargeid;
    }

    /** Whether the worklog is billed under a contract. */
    public boolean getInContract() {
        return inContract;
    }

    public void setInContract(boolean inContract) {
        this.inContract = inContract;
    }

    public Long getTechnicianid() {
        return technicianid;
    }

    public void setTechnicianid(Long technicianid) {
        this.technicianid = technicianid;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getWorklogtypeid() {
        return worklogtypeid;
    }

    public void setWorklogtypeid(Long worklogtypeid) {
        this.worklogtypeid = worklogtypeid;
    }

    public Long getTimespent() {
        return timespent;
    }

    public void setTimespent(Long timespent) {
        this.timespent = timespent;
    }

    /** Hours typed for the time spent. */
    public Long getHours() {
        return hours;
    }

    public void setHours(Long hours) {
        this.hours = hours;
    }

    public Long getMinutes() {
        return minutes;
    }

    public void setMinutes(Long minutes) {
        this.minutes = minutes;
    }

    public Long getTs_starttime() {
        return ts_starttime;
    }

    public void setTs_starttime(Long ts_starttime) {
        this.ts_starttime = ts_starttime;
    }

    public Long getTs_endtime() {
        return ts_endtime;
    }

    public void setTs_endtime(Long ts_endtime) {
        this.ts_endtime = ts_endtime;
    }

    public Long getCreatedtime() {
        return createdtime;
    }

    public void setCreatedtime(Long createdtime) {
        this.createdtime = createdtime;
    }

    public Double getOther_charge() {
        return other_charge;
    }

    public void setOther_charge(Double other_charge) {
        this.other_charge = other_charge;
    }

    public Double getTotal_charge() {
        return total_charge;
    }

    public void setTotal_charge(Double total_charge) {
        this.total_charge = total_charge;
    }

    public String getUDFFields() {
        return udfFields;
    }

    public void setUDFFields(String udfFields) {
        this.udfFields = udfFields;
    }

    /** The additional fields as JSON (empty when none are given). */
    public JSONObject getUDFFieldsAsJson() {
        return (udfFields == null || udfFields.isEmpty()) ? new JSONObject() : new JSONObject(udfFields);
    }
}
