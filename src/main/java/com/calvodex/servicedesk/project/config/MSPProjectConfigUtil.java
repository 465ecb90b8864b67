/*
 * Looks up the account a project is mapped to, in ProjectAccMapping, through one lazily created
 * shared instance.
 */
package com.calvodex.servicedesk.project.config;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

/** MSP lookups: the account of a project (ProjectAccMapping.ACCOUNTID). */
public class MSPProjectConfigUtil {

	private static MSPProjectConfigUtil instance = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized MSPProjectConfigUtil getInstance() {
		if (instance == null) {
			instance = new MSPProjectConfigUtil();
		}
		return instance;
	}

	/** The ACCOUNTID of the PROJECTID, or null. */
	public Long getProjectAccountID(Long id) throws Exception {
		// Takes the first mapping row of the project; when no row matches, the method answers
		// null.
		Row row = DataAccess.get("ProjectAccMapping", new Criteria(Column.getColumn("ProjectAccMapping", "PROJECTID"), id, Criteria.EQUAL)).getRow("ProjectAccMapping");
		return (row == null) ? null : (Long) row.get("ACCOUNTID");
	}
}
