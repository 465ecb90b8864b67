/*
 * Answers whether a user group is a super group, rewrites which solutions accounts see, and lists
 * user groups by account. The super-group checks read UserGroupDefinition by id, or by name when
 * no id is given. Only a stored Boolean TRUE counts. updateSolutionUGS first deletes every
 * solution mapping of the accounts, then adds one row per account and solution in a single add.
 * getUsergroupsForAccounts runs one left-joined query and builds one bean per group from the rows
 * it fetched.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

/** User groups: a super user group (UserGroupDefinition.ISSUPERGROUP) spans accounts. */
public class MSPUserGroupUtil extends UserGroupUtil {

	private static MSPUserGroupUtil mspUserGroupUtil = null;

	/**
	 * Creates the one shared instance on first use; synchronized so that two first callers cannot
	 * each build one.
	 */
	public static synchronized MSPUserGroupUtil getInstance() {
		if (mspUserGroupUtil == null) {
			mspUserGroupUtil = new MSPUserGroupUtil();
		}
		return mspUserGroupUtil;
	}

	public boolean isSuperUserGroup(Long userGroupId) throws Exception {
		Row row = DataAccess.get("UserGroupDefinition", new Criteria(Column.getColumn("UserGroupDefinition", "USERGROUPID"), userGroupId, Criteria.EQUAL)).getRow("UserGroupDefinition");
		// A missing row, a null flag and any value other than Boolean TRUE all give false.
		return row != null && Boolean.TRUE.equals(row.get("ISSUPERGROUP"));
	}

	/** Whether the user group of the id, else of the name, is a super user group. */
	public boolean isSuperUserGroup(Long userGroupId, String userGroupName) throws Exception {
		// An id wins over the name; the name is consulted only when the id is null.
		if (userGroupId != null) {
			return isSuperUserGroup(userGroupId);
		}
		Row row = DataAccess.get("UserGroupDefinition", new Criteria(Column.getColumn("UserGroupDefinition", "NAME"), userGroupName, Criteria.EQUAL)).getRow("UserGroupDefinition");
		return row != null && Boolean.TRUE.equals(row.get("ISSUPERGROUP"));
	}

	/**
	 * Makes the solutions the ones the accounts see (SolutionAccountMapping): -2 for none, -1 for
	 * every solution.
	 */
	public void updateSolutionUGS(java.util.ArrayList<Long> accountIds, java.util.ArrayList<Long> solutionIds) throws Exception {
		// The old mappings of the accounts go first, so the result replaces what they saw rather
		// than adding to it.
		DataAccess.delete(new Criteria(Column.getColumn("SolutionAccountMapping", "ACCOUNTID"), accountIds.toArray(), Criteria.IN));
		java.util.List<Object> solutions = new java.util.ArrayList<Object>(solutionIds);
		// If -1 is present, every stored solution is used and the other ids given beside it are
		// discarded.
		if (solutionIds.contains(-1L)) {
			solutions.clear();
			java.util.Iterator rows = DataAccess.get("Solution", (Criteria) null).getRows("Solution");
			while (rows.hasNext()) {
				solutions.add(((Row) rows.next()).get("SOLUTIONID"));
			}
		}
		// Passing a Long removes the element -2; an int argument would remove by index instead.
		// Example: [-2] leaves nothing, so the accounts end with no mappings.
		solutions.remove(Long.valueOf(-2L));
		com.adventnet.persistence.DataObject mappings = DataAccess.constructDataObject();
		// Two accounts and three solutions give six rows.
		for (Long accountId : accountIds) {
			for (Object solutionId : solutions) {
				Row row = new Row("SolutionAccountMapping");
				row.set("SOLUTIONID", solutionId);
				row.set("ACCOUNTID", accountId);
				mappings.addRow(row);
			}
		}
		DataAccess.add(mappings);
	}

	/**
	 * The user groups of the accounts (UserGroupsAccMapping; null: all user groups) but the ones
	 * given: group id (as text) to its bean with the group's account (none: no account).
	 */
	public java.util.Map<String, UserGroupBean> getUsergroupsForAccounts(Long[] accountIds, Long[] excludedGroups) throws Exception {
		com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("UserGroupDefinition"));
		// A left join keeps groups that have no account mapping, which only matters when
		// accountIds is null, since the IN criterion otherwise requires a mapping.
		query.addJoin(new com.adventnet.ds.query.Join("UserGroupDefinition", "UserGroupsAccMapping", new String[]{"USERGROUPID"}, new String[]{"USERGROUPID"}, com.adventnet.ds.query.Join.LEFT_JOIN));
		query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("UserGroupDefinition", "NAME"), true));
		// Groups in excludedGroups are dropped whether or not accounts are given.
		Criteria criteria = new Criteria(Column.getColumn("UserGroupDefinition", "USERGROUPID"), excludedGroups, Criteria.NOT_IN);
		if (accountIds != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accountIds, Criteria.IN));
		}
		query.setCriteria(criteria);
		com.adventnet.persistence.DataObject groups = DataAccess.get(query);
		java.util.Map<String, UserGroupBean> beans = new java.util.LinkedHashMap<String, UserGroupBean>();
		java.util.Iterator rows = groups.getRows("UserGroupDefinition");
		while (rows.hasNext()) {
			Row group = (Row) rows.next();
			// The group's account is taken from the first mapping row fetched for it, and only
			// from rows that passed the account filter.
			Row mapping = groups.getRow("UserGroupsAccMapping", new Criteria(Column.getColumn("UserGroupsAccMapping", "USERGROUPID"), group.get("USERGROUPID"), Criteria.EQUAL));
			Object accountId = (mapping == null) ? null : mapping.get("ACCOUNTID");
			String accountName = (accountId == null) ? "" : com.adventnet.mspdesk.util.AccountUtil.getInstance().getAccountName((Long) accountId);
			// putIfAbsent keeps the first bean per group id, so a group fetched more than once
			// keeps its first account. The map keeps the order in which the rows come back.
			beans.putIfAbsent(String.valueOf(group.get("USERGROUPID")), new UserGroupBean((String) group.get("NAME"), accountId, accountName));
		}
		return beans;
	}
}
