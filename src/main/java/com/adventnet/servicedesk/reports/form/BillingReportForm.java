/*
 * Holds the values of one bill on the billing form as plain fields behind getters and setters.
 * Nothing is checked or converted except the paid flag, whose setter turns a null Boolean into
 * false. Text fields, dates included, keep whatever text is given. billPaid and billAmount are
 * primitives, so an unset form reads false and 0.0.
 */
package com.adventnet.servicedesk.reports.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * A bill of an account contract as the billing tab edits it: the bill (viewBillId), whether and
 * when it was paid (yyyy-MM-dd), the save button (updateButton), and what is shown of it.
 */
public class BillingReportForm extends ActionForm {

	private String updateButton;
	/**
	 * A primitive, so it reads false until set. setBillPaid also folds a null from the form into
	 * false.
	 */
	private boolean billPaid;
	/**
	 * Kept as text: nothing here checks the yyyy-MM-dd shape, or that billPaid is true when a date
	 * is given.
	 */
	private String billPaidDate;
	/**
	 * Null until a bill is chosen, and getViewBillId returns it as is, so callers must check for
	 * null.
	 */
	private Long viewBillId;
	private String accountName;
	private String contractName;
	private String contractNumber;
	private String servicePlanName;
	private String billDate;
	/**
	 * A primitive double: an unset amount reads 0.0, so a missing amount and a zero amount look
	 * the same.
	 */
	private double billAmount;
	private String lastUpdatedBy;
	private String billFile;
	private String billName;

	public Object getUpdateButton() {
		return updateButton;
	}

	public void setUpdateButton(String updateButton) {
		this.updateButton = updateButton;
	}

	public boolean getBillPaid() {
		return billPaid;
	}

	/**
	 * Boolean.TRUE.equals avoids unboxing a null, so setBillPaid(null) stores false instead of
	 * throwing a NullPointerException; only Boolean.TRUE stores true.
	 */
	public void setBillPaid(Boolean billPaid) {
		this.billPaid = Boolean.TRUE.equals(billPaid);
	}

	public String getBillPaidDate() {
		return billPaidDate;
	}

	public void setBillPaidDate(String billPaidDate) {
		this.billPaidDate = billPaidDate;
	}

	public Long getViewBillId() {
		return viewBillId;
	}

	public void setViewBillId(Long viewBillId) {
		this.viewBillId = viewBillId;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getContractName() {
		return contractName;
	}

	public void setContractName(String contractName) {
		this.contractName = contractName;
	}

	public String getContractNumber() {
		return contractNumber;
	}

	public void setContractNumber(String contractNumber) {
		this.contractNumber = contractNumber;
	}

	public String getServicePlanName() {
		return servicePlanName;
	}

	public void setServicePlanName(String servicePlanName) {
		this.servicePlanName = servicePlanName;
	}

	public String getBillDate() {
		return billDate;
	}

	public void setBillDate(String billDate) {
		this.billDate = billDate;
	}

	public double getBillAmount() {
		return billAmount;
	}

	public void setBillAmount(double billAmount) {
		this.billAmount = billAmount;
	}

	public String getLastUpdatedBy() {
		return lastUpdatedBy;
	}

	public void setLastUpdatedBy(String lastUpdatedBy) {
		this.lastUpdatedBy = lastUpdatedBy;
	}

	public String getBillFile() {
		return billFile;
	}

	public void setBillFile(String billFile) {
		this.billFile = billFile;
	}

	public String getBillName() {
		return billName;
	}

	public void setBillName(String billName) {
		this.billName = billName;
	}
}
