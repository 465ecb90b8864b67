/*
 * Holds the values for associating a request with a contract as text fields behind getters and
 * setters, with no checks or parsing. The three switches stay text, so a reader compares them,
 * e.g. "on".equals(getNonBillable()), which reads null as off.
 */
package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * Associates a request with a billing contract: "on" for convertWorklogs (worklogs move to the
 * contract), nonBillable (worklogs become non-billable) and markRequestAsNonBillable.
 */
public class AssociateContractForm extends ActionForm {

	/**
	 * Ids are kept as text and never parsed here, so a non-numeric id passes through unchanged.
	 */
	private String contractId;
	private String woId;
	/**
	 * Null until set; a switch left off in the form may simply stay null.
	 */
	private String convertWorklogs;
	private String nonBillable;
	private String markRequestAsNonBillable;

	public Object getContractId() {
		return contractId;
	}

	public void setContractId(String contractId) {
		this.contractId = contractId;
	}

	public String getWoId() {
		return woId;
	}

	public void setWoId(String woId) {
		this.woId = woId;
	}

	public String getConvertWorklogs() {
		return convertWorklogs;
	}

	public void setConvertWorklogs(String convertWorklogs) {
		this.convertWorklogs = convertWorklogs;
	}

	public String getNonBillable() {
		return nonBillable;
	}

	public void setNonBillable(String nonBillable) {
		this.nonBillable = nonBillable;
	}

	public String getMarkRequestAsNonBillable() {
		return markRequestAsNonBillable;
	}

	public void setMarkRequestAsNonBillable(String markRequestAsNonBillable) {
		this.markRequestAsNonBillable = markRequestAsNonBillable;
	}
}
