/*
 * Lazily creates one shared instance that checks whether a customer portal can be reached. It
 * looks up the CustomerPortal row by ID through DataAccessUtil and reads its IS_ENABLED flag.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/** Help desk checks of the customer-portal edition. */
public class SCPDeskUtil {

	private static SCPDeskUtil scpDeskUtil = null;

	/**
	 * Synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized SCPDeskUtil getInstance() {
		if (scpDeskUtil == null) {
			scpDeskUtil = new SCPDeskUtil();
		}
		return scpDeskUtil;
	}

	/** The customer portal exists and is enabled (CustomerPortal.IS_ENABLED). */
	public boolean isCXPortalAccessible(Long portalId) throws Exception {
		// A null ID answers false without running a query.
		if (portalId == null) {
			return false;
		}
		Row row = DataAccessUtil.getInstance().get("CustomerPortal", new Criteria(Column.getColumn("CustomerPortal", "ID"), portalId, Criteria.EQUAL)).getRow("CustomerPortal");
		// The row is null when no portal has this ID, and Boolean.TRUE.equals gives false for a
		// null or false flag.
		return row != null && Boolean.TRUE.equals(row.get("IS_ENABLED"));
	}
}
