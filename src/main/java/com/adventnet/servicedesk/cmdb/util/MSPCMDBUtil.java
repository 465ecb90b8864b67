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
				Row row = (Row) rows.next();
				row.set("SITEID", dept.get("SITEID"));
				ci.updateRow(row);
			}
			DataAccess.update(ci);
		}
	}

	/** The account of the CI: the account of its site (CI.SITEID), or null. */
	public Long getCIAccountId(Long ciId) throws Exception {
		Row ci = DataAccess.get("CI", new Criteria(Column.getColumn("CI", "CIID"), ciId, Criteria.EQUAL)).getRow("CI");
		return (ci == null || ci.get("SITEID") == null) ? null : com.adventnet.mspdesk.util.AccountUtil.getInstance().getAccountForSite((Long) ci.get("SITEID"));
	}

	/** CI id to name of the CIs in a site of the accounts (AccountSiteMapping). */
	public java.util.Map getAssetCIsForAccounts(Long[] accountIds) throws Exception {
		com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("CI"));
		query.addJoin(new com.adventnet.ds.query.Join("CI", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, com.adventnet.ds.query.Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("CI", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, Criteria.IN));
		return toNames(DataAccess.get(query));
	}

	/** CI id to name of the CIs of a site (null: of no site). */
	public java.util.Map getAllCIs(Long siteId) throws Exception {
		return toNames(DataAccess.get("CI", new Criteria(Column.getColumn("CI", "SITEID"), siteId, Criteria.EQUAL)));
	}

	private static java.util.Map toNames(DataObject cis) throws Exception {
		java.util.Map names = new java.util.LinkedHashMap();
		Iterator rows = cis.getRows("CI");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			names.put(row.get("CIID"), row.get("CINAME"));
		}
		return names;
	}

	/** The requesters (ids as text) are blocked no more (BlockedRequester). */
	public void unBlockRequesterList(String[] userIds) throws Exception {
		Long[] ids = new Long[userIds.length];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = Long.valueOf(userIds[i].trim());
		}
		DataAccess.delete(new Criteria(Column.getColumn("BlockedRequester", "USERID"), ids, Criteria.IN));
	}
}
