package com.adventnet.mspdesk.workorder.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Marks a request billable (operation "REQBILL") or non-billable ("REQNONBILL"), with a comment;
 * allWorklogs "on" applies the change to the request's existing worklogs too.
 */
public class MarkRequestForBillingForm extends ActionForm {

	private String workOrderID;
	private String allWorklogs;
	private String desc;
	private String operation;

	public String getWorkOrderID() {
		return workOrderID;
	}

	public void setWorkOrderID(String workOrderID) {
		this.workOrderID = workOrderID;
	}

	public String getAllWorklogs() {
		return allWorklogs;
	}

	public void setAllWorklogs(String allWorklogs) {
		this.allWorklogs = allWorklogs;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}
}
