package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.SDPAPIException;

/** Checks the ids of an account operation: each must be an account (a sub-account for the entity subaccount). */
public class AccountValidationUtil {
	private static AccountValidationUtil instance = null;

	public static synchronized AccountValidationUtil getInstance() {
		if (instance == null) {
			instance = new AccountValidationUtil();
		}
		return instance;
	}

	/** Throws 4007 (field id) for an id that is no account; no ids, nothing to check. */
	public void validateAccountIds(String entityName, Long[] ids) throws Exception {
		String table = "subaccount".equals(entityName) ? "SubAccountDefinition" : "AccountDefinition";
		for (Long id : (ids == null) ? new Long[0] : ids) {
			if (id == null || DataAccess.get(table, new Criteria(Column.getColumn(table, "ORG_ID"), id, Criteria.EQUAL)).isEmpty()) {
				throw new SDPAPIException("No " + entityName + " with id " + id, 4007, "id");
			}
		}
	}
}
