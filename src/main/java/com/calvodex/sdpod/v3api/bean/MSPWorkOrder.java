package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;

import org.json.JSONObject;

/**
 * The V3 bean of a request in the MSP: its account, site, category and the rest as ids of its
 * reference fields, its billing contract (accountcontract) and billing flags. An update is a
 * change of account when the call is the request's change_account action.
 */
public class MSPWorkOrder extends WorkOrder {

	public Long getWorkOrderID() {
		return getId();
	}

	public Long getAccountID() {
		return getRefId("account");
	}

	public void setAccountID(Long accountId) {
		setRefId("account", accountId);
	}

	public Long getSiteID() {
		return getRefId("site");
	}

	public void setSiteID(Long siteId) {
		setRefId("site", siteId);
	}

	public Long getCategoryID() {
		return getRefId("category");
	}

	public void setCategoryID(Long categoryId) {
		setRefId("category", categoryId);
	}

	public void setSubCategoryID(Long subCategoryId) {
		setRefId("subcategory", subCategoryId);
	}

	public void setItemID(Long itemId) {
		setRefId("item", itemId);
	}

	public void setServiceCategoryID(Long serviceCategoryId) {
		setRefId("service_category", serviceCategoryId);
	}

	public Long getAccountcontractID() {
		return getRefId("accountcontract");
	}

	public void setAccountcontractID(Long contractId) {
		setRefId("accountcontract", contractId);
	}

	public Boolean getIsBillableRequest() {
		return (has("is_billable") && !isNull("is_billable")) ? getBoolean("is_billable") : null;
	}

	public void setIsBillableRequest(Boolean isBillable) {
		put("is_billable", (isBillable == null) ? JSONObject.NULL : isBillable);
	}

	public void setIsRequestContractApplicable(boolean applicable) {
		put("is_request_contract_applicable", applicable);
	}

	/** The mail address a request from mail was sent to (email_to), or null. */
	public Object getEmailTO() {
		return (has("email_to") && !isNull("email_to")) ? get("email_to") : null;
	}

	/** Whether the request counts as struck off its contract (is_contract_consumed). */
	public void setStrikeRequest(boolean strike) {
		put("is_contract_consumed", strike);
	}

	/** The request's closure details (closure_info), a new object when it has none. */
	public JSONObject getClosureInfo() {
		JSONObject closure = optJSONObject("closure_info");
		return (closure == null) ? new JSONObject() : closure;
	}

	public boolean isChangeAccountAction() {
		APIRequest request = APIContext.getAPIRequest();
		return request != null && "change_account".equals(request.convenienceOperationName);
	}
}
