package com.adventnet.servicedesk.setup.form;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The mail server settings of an account: the account (0 or none: the default settings), the kind
 * of mail (outgoing/incoming) and of outgoing server (javamail, ews, graph), the support address
 * (toEmail) and the add and edit buttons.
 */
public class MSPEMailDefForm extends ActionForm {

	private Long accountId;
	private String mailType;
	private String outgoingMailOption;
	private String toEmail;
	private String addEmailSetting;
	private String editEmailSetting;

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}

	public String getMailType() {
		return mailType;
	}

	public void setMailType(String mailType) {
		this.mailType = mailType;
	}

	public String getOutgoingMailOption() {
		return outgoingMailOption;
	}

	public void setOutgoingMailOption(String outgoingMailOption) {
		this.outgoingMailOption = outgoingMailOption;
	}

	public String getToEmail() {
		return toEmail;
	}

	public void setToEmail(String toEmail) {
		this.toEmail = toEmail;
	}

	public Object getAddEmailSetting() {
		return addEmailSetting;
	}

	public void setAddEmailSetting(String addEmailSetting) {
		this.addEmailSetting = addEmailSetting;
	}

	public Object getEditEmailSetting() {
		return editEmailSetting;
	}

	public void setEditEmailSetting(String editEmailSetting) {
		this.editEmailSetting = editEmailSetting;
	}
}
