package com.calvodex.servicedesk.sdpapi.v3.util;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import org.json.JSONObject;

/** Checks of the account inputs of V3 calls (projects, changes, reports). */
public class MSPProjectAndChangeAPIValidationUtil {

	private static MSPProjectAndChangeAPIValidationUtil instance = null;

	public static synchronized MSPProjectAndChangeAPIValidationUtil getInstance() {
		if (instance == null) {
			instance = new MSPProjectAndChangeAPIValidationUtil();
		}
		return instance;
	}

	/** The account of {id} or {name} that the user of the call may use; 4001 when there is none. */
	public Long validateAndGetAccountID(JSONObject accountJSON) throws Exception {
		Long accountId = AccountAPIUtil.getInstance().validateAndGetAccountIdForAPI(accountJSON, null, APIContext.getLoggedInUserId());
		if (accountId == null) {
			throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg", "account", 4001, "account");
		}
		return accountId;
	}
}
