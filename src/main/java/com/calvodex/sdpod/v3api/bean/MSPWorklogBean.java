/*
 * Worklog bean with accessors for the billable flag and the billing contract reference.
 */
package com.calvodex.sdpod.v3api.bean;

import java.util.logging.Logger;

public class MSPWorklogBean extends WorklogBean {

	private static Logger logger = Logger.getLogger(MSPWorklogBean.class.getName());

	/**
	 * Returns null rather than false when is_billable is absent, so callers can tell an unset flag
	 * from an explicit false.
	 */
	public Boolean isBillable() {
		Boolean returnVal = null;
		if (has("is_billable")) {
			returnVal = getBoolean("is_billable");
		}
		return returnVal;
	}

	public void setIsBillalble(Boolean value) {
		put("is_billable", value);
	}

	/** The contract the worklog is billed under (accountcontract), or null. */
	public Long getContractID() {
		return getRefId("accountcontract");
	}

}
