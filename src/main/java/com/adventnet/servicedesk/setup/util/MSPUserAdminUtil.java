package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/** MSP user administration: requesters blocked from mails (BlockedRequester) and their addresses. */
public class MSPUserAdminUtil {

	private static MSPUserAdminUtil mspUserAdminUtil = null;

	public static synchronized MSPUserAdminUtil getInstance() {
		if (mspUserAdminUtil == null) {
			mspUserAdminUtil = new MSPUserAdminUtil();
		}
		return mspUserAdminUtil;
	}

	/** The TO and CC address lists (comma-separated) without the addresses of blocked requesters. */
	public HashMap<String, Object> getNonBlockedEmailIdsOnly(HashMap<String, Object> mailAddress) throws Exception {
		List<String> blocked = getBlockedEmailIds();
		HashMap<String, Object> allowed = new HashMap<String, Object>();
		for (String key : new String[]{"TO", "CC"}) {
			if (mailAddress.get(key) != null) {
				StringBuilder kept = new StringBuilder();
				for (String address : mailAddress.get(key).toString().split(",")) {
					if (!address.trim().isEmpty() && !blocked.contains(address.trim().toLowerCase())) {
						kept.append(kept.length() == 0 ? "" : ",").append(address.trim());
					}
				}
				allowed.put(key, kept.toString());
			}
		}
		return allowed;
	}

	private static List<String> getBlockedEmailIds() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("BlockedRequester"));
		query.addJoin(new Join("BlockedRequester", "AaaUserContactInfo", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		List<String> addresses = new ArrayList<String>();
		Iterator rows = DataAccess.get(query).getRows("AaaContactInfo");
		while (rows.hasNext()) {
			Object address = ((Row) rows.next()).get("EMAILID");
			if (address != null) {
				addresses.add(address.toString().toLowerCase());
			}
		}
		return addresses;
	}

	/** Whether the user is a requester (no technician of any portal). */
	public boolean isRequester(Long userId) throws Exception {
		return !ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
	}

	/** Makes the requester an account manager: the role SDAccountManager with the permissions (role names) given. */
	public void addAsAccManager(Long userId, java.util.Vector<String> permissions) throws Exception {
		List<String> roles = new ArrayList<String>(permissions);
		roles.add("SDAccountManager");
		grantRoles(userId, roles);
	}

	/** Takes the role SDAccountManager from the user. */
	public void removeAccManagerRole(Long userId) throws Exception {
		Long roleId = roleId("SDAccountManager", false);
		if (roleId != null) {
			DataAccess.delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), loginAccounts(userId).toArray(), Criteria.IN)
					.and(new Criteria(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), roleId, Criteria.EQUAL)));
		}
	}

	/** Makes the requester the point of contact of their account (AccountPointOfContact, one per account), an account manager too. */
	public void addAsPointOfContact(Long userId) throws Exception {
		Long accountId = com.adventnet.mspdesk.util.AccountUtil.getInstance().getRequesterAccount(userId);
		DataAccess.delete(new Criteria(Column.getColumn("AccountPointOfContact", "ACCOUNTID"), accountId, Criteria.EQUAL));
		com.adventnet.persistence.DataObject poc = DataAccess.constructDataObject();
		Row row = new Row("AccountPointOfContact");
		row.set("ACCOUNTID", accountId);
		row.set("USERID", userId);
		poc.addRow(row);
		DataAccess.add(poc);
		grantRoles(userId, java.util.Collections.singletonList("SDAccountManager"));
	}

	/** The point of contact stays an account manager. */
	public void convertPointOfContactToAccMgr(Long userId) throws Exception {
		grantRoles(userId, java.util.Collections.singletonList("SDAccountManager"));
	}

	/** The users are no point of contact any more. */
	public void removePOCFromDB(Long[] userIds) throws Exception {
		DataAccess.delete(new Criteria(Column.getColumn("AccountPointOfContact", "USERID"), userIds, Criteria.IN));
	}

	/** The technicians holding the role (role_name), by name: [{id, name}] with the required_fields asked (name). */
	public org.json.JSONArray getTechniciansWithRole(org.json.JSONObject input) throws Exception {
		org.json.JSONArray techs = new org.json.JSONArray();
		java.util.Map holders = com.adventnet.mspdesk.util.MSPDeskUtil.getInstance().getTechsWithRole(input.getString("role_name"));
		org.json.JSONObject fields = input.optJSONObject("required_fields");
		for (Object userId : holders.keySet()) {
			org.json.JSONObject tech = new org.json.JSONObject().put("id", userId);
			if (fields != null && fields.optBoolean("name")) {
				tech.put("name", holders.get(userId));
			}
			techs.put(tech);
		}
		return techs;
	}

	/** The login accounts (AaaAccount) of the user. */
	private static List<Object> loginAccounts(Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccount"));
		query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, Criteria.EQUAL));
		List<Object> accounts = new ArrayList<Object>();
		Iterator rows = DataAccess.get(query).getRows("AaaAccount");
		while (rows.hasNext()) {
			accounts.add(((Row) rows.next()).get("ACCOUNT_ID"));
		}
		return accounts;
	}

	/** The role of the name (AaaRole), added when asked and there is none. */
	private static Long roleId(String name, boolean add) throws Exception {
		Row role = DataAccess.get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), name, Criteria.EQUAL)).getRow("AaaRole");
		if (role == null && add) {
			com.adventnet.persistence.DataObject roles = DataAccess.constructDataObject();
			role = new Row("AaaRole");
			role.set("NAME", name);
			roles.addRow(role);
			DataAccess.add(roles);
		}
		return (role == null) ? null : (Long) role.get("ROLE_ID");
	}

	/** Gives the user's login accounts the roles they do not hold yet. */
	private static void grantRoles(Long userId, List<String> roleNames) throws Exception {
		List<String> held = ServiceDeskUtil.getInstance().getRoles(userId);
		com.adventnet.persistence.DataObject grants = DataAccess.constructDataObject();
		for (String name : roleNames) {
			if (!held.contains(name)) {
				Long roleId = roleId(name, true);
				for (Object account : loginAccounts(userId)) {
					Row row = new Row("AaaAuthorizedRole");
					row.set("ACCOUNT_ID", account);
					row.set("ROLE_ID", roleId);
					grants.addRow(row);
				}
			}
		}
		DataAccess.add(grants);
	}
}
