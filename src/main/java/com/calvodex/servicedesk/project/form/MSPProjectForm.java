package com.calvodex.servicedesk.project.form;

/** Project form with the project's account (form field "AccountId"; null when none). */
public class MSPProjectForm extends ProjectForm {

	private Long accountId;

	public Long getAccountId() {
		return accountId;
	}

	public void setAccountId(Long accountId) {
		this.accountId = accountId;
	}
}
