package com.adventnet.servicedesk.cmdb.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;

/** MSP CMDB helpers: the CIs of users follow the site of their department. */
public class MSPCMDBUtil {

	private static MSPCMDBUtil mspCMDBUtil = null;

	public static synchronized MSPCMDBUtil getInstance() {
		if (mspCMDBUtil == null) {
			mspCMDBUtil = new MSPCMDBUtil();
		}
		return mspCMDBUtil;
	}

	/** The CI (SDUser.CIID) of each user gets the site of the department (CI.SITEID). */
	public void updateCITablesSiteIdForUserDeptChange(Object[] userIds, String deptId) throws Exception {
		Row dept = DataAccess.get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), Long.valueOf(deptId), Criteria.EQUAL)).getRow("DepartmentDefinition");
		if (dept == null) {
			return;
		}
		for (Object userId : userIds) {
			Long ciId = CMDBUtil.getInstance().getCIIDForUser(Long.valueOf(userId.toString()));
			DataObject ci = DataAccess.get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, Criteria.EQUAL));
			Iterator rows = ci.getRows("CI");
			while (rows.hasNext()) {
				((Row) rows.next()).set("SITEID", dept.get("SITEID"));
			}
			DataAccess.update(ci);
		}
	}

	/** The account of the CI: the account of its site (CI.SITEID), or null. */
	public Long getCIAccountId(Long ciId) throws Exception {
		Row ci = DataAccess.get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, Criteria.EQUAL)).getRow("CI");
		return (ci == null || ci.get("SITEID") == null) ? null : com.adventnet.mspdesk.util.AccountUtil.getInstance().getAccountForSite((Long) ci.get("SITEID"));
	}
}
