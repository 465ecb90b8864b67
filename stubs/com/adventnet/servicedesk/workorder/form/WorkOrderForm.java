// Stand-in for the help desk platform's Struts form of a request: only the members this code calls.
package com.adventnet.servicedesk.workorder.form;

import org.apache.struts.action.ActionForm;

/** The request form: the request, its requester, site and account, as the page posts them. */
public class WorkOrderForm extends ActionForm {
    private String workOrderID;
    private String reqID;
    private String reqName;
    private String siteID;
    private Long accountID;
    private String accountName;

    public String getWorkOrderID() {
        return workOrderID;
    }

    public void setWorkOrderID(String workOrderID) {
        this.workOrderID = workOrderID;
    }

    public String getReqID() {
        return reqID;
    }

    public void setReqID(String reqID) {
        this.reqID = reqID;
    }

    public String getReqName() {
        return reqName;
    }

    public void setReqName(String reqName) {
        this.reqName = reqName;
    }

    public String getSiteID() {
        return siteID;
    }

    public void setSiteID(String siteID) {
        this.siteID = siteID;
    }

    public Long getAccountID() {
        return accountID;
    }

    public void setAccountID(Long accountID) {
        this.accountID = accountID;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
