package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

/** User groups: a super user group (UserGroupDefinition.ISSUPERGROUP) spans accounts. */
public class MSPUserGroupUtil {

	private static MSPUserGroupUtil mspUserGroupUtil = null;

	public static synchronized MSPUserGroupUtil getInstance() {
		if (mspUserGroupUtil == null) {
			mspUserGroupUtil = new MSPUserGroupUtil();
		}
		return mspUserGroupUtil;
	}

	public boolean isSuperUserGroup(Long userGroupId) throws Exception {
		Row row = DataAccess.get("UserGroupDefinition", new Criteria(Column.getColumn("UserGroupDefinition", "USERGROUPID"), userGroupId, Criteria.EQUAL)).getRow("UserGroupDefinition");
		return row != null && Boolean.TRUE.equals(row.get("ISSUPERGROUP"));
	}

	/** Whether the user group of the id, else of the name, is a super user group. */
	public boolean isSuperUserGroup(Long userGroupId, String userGroupName) throws Exception {
		if (userGroupId != null) {
			return isSuperUserGroup(userGroupId);
		}
		Row row = DataAccess.get("UserGroupDefinition", new Criteria(Column.getColumn("UserGroupDefinition", "NAME"), userGroupName, Criteria.EQUAL)).getRow("UserGroupDefinition");
		return row != null && Boolean.TRUE.equals(row.get("ISSUPERGROUP"));
	}
}
