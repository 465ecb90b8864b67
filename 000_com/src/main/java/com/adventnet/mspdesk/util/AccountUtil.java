package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The customer accounts (AccountDefinition, with their login addresses LOGINURL and LOGINWEBURL)
 * and their sites (AccountSiteMapping, site names in SDOrganization). The accounts of a portal
 * are those of its PortalAccounts rows; with no portal on the thread, all accounts. The MSP
 * organization is the account marked IS_MSP_ORG. Account lists are ordered by name.
 */
public class AccountUtil {

	private static Logger logger = Logger.getLogger(AccountUtil.class.getName());
	private static AccountUtil accountUtil = null;

	public static synchronized AccountUtil getInstance() {
		if (accountUtil == null) {
			accountUtil = new AccountUtil();
		}
		return accountUtil;
	}

	/** The accounts of the thread's portal (all accounts without one): id to name. */
	public HashMap<Long, String> getAllAccounts() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		Long helpdesk = MDHThreadLocal.getHelpdesk();
		if (helpdesk != null) {
			query.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("PortalAccounts", "HELPDESKID"), helpdesk, Criteria.EQUAL));
		}
		return toNameMap(DataAccessUtil.getInstance().get(query), "AccountDefinition", "ORG_ID", "ORG_NAME");
	}

	public Map<Long, String> getAllAccounts_ReadOnly() throws Exception {
		return Collections.unmodifiableMap(getAllAccounts());
	}

	public String getAccountName(Long accountId) throws Exception {
		Row row = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, Criteria.EQUAL)).getRow("AccountDefinition");
		return (row == null) ? null : (String) row.get("ORG_NAME");
	}

	public Long getAccountForSite(Long siteId) throws Exception {
		Row row = DataAccessUtil.getInstance().get("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteId, Criteria.EQUAL)).getRow("AccountSiteMapping");
		return (row == null) ? null : (Long) row.get("ACCOUNTID");
	}

	public Long getMSPOrganization() throws Exception {
		Row row = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "IS_MSP_ORG"), Boolean.TRUE, Criteria.EQUAL)).getRow("AccountDefinition");
		return (row == null) ? null : (Long) row.get("ORG_ID");
	}

	/** The account of the name, compared ignoring case, or null. */
	public Long getMSPAccountIdLowerCase(String accountName) throws Exception {
		Row row = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), accountName, Criteria.EQUAL, false)).getRow("AccountDefinition");
		return (row == null) ? null : (Long) row.get("ORG_ID");
	}

	/** The account's default site: its first site (lowest id), or null when it has none. */
	public Long getDefaultSiteForAccount(Long accountId) throws Exception {
		Long siteId = null;
		Iterator rows = DataAccessUtil.getInstance().get("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, Criteria.EQUAL)).getRows("AccountSiteMapping");
		while (rows.hasNext()) {
			Long id = (Long) ((Row) rows.next()).get("SITEID");
			siteId = (siteId == null || id < siteId) ? id : siteId;
		}
		return siteId;
	}

	/** The account of a requester (RequesterAccountMapping), or null. */
	public Long getRequesterAccount(Long userId) throws Exception {
		Row row = DataAccessUtil.getInstance().get("RequesterAccountMapping", new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), userId, Criteria.EQUAL)).getRow("RequesterAccountMapping");
		return (row == null) ? null : (Long) row.get("ACCOUNTID");
	}

	/** The account whose login web address (host, or host:port) this is, or null. */
	public Long getAccountForLoginWebUrl(String webUrl) throws Exception {
		Row row = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "LOGINWEBURL"), webUrl, Criteria.EQUAL)).getRow("AccountDefinition");
		return (row == null) ? null : (Long) row.get("ORG_ID");
	}

	/** The account whose login path (the first segment of the address, as in /acme) this is, or null. */
	public Long getAccountForLoginUrl(String loginUrl) throws Exception {
		Row row = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "LOGINURL"), loginUrl, Criteria.EQUAL)).getRow("AccountDefinition");
		return (row == null) ? null : (Long) row.get("ORG_ID");
	}

	/** The accounts whose sales representative (PortalAccounts.SALESREP_ID) is the user: id to name. */
	public Map<Long, String> getSalesRepAccounts(Long userId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		query.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("PortalAccounts", "SALESREP_ID"), userId, Criteria.EQUAL));
		return toNameMap(DataAccessUtil.getInstance().get(query), "AccountDefinition", "ORG_ID", "ORG_NAME");
	}

	/** Adds the account to the thread's portal (PortalAccounts) unless it is there. */
	public void copyAccToPortals(Long accountId) throws Exception {
		Long helpdesk = MDHThreadLocal.getHelpdesk();
		Criteria criteria = new Criteria(Column.getColumn("PortalAccounts", "ACCOUNTID"), accountId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("PortalAccounts", "HELPDESKID"), helpdesk, Criteria.EQUAL));
		if (DataAccessUtil.getInstance().get("PortalAccounts", criteria).isEmpty()) {
			DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("PortalAccounts");
			row.set("ACCOUNTID", accountId);
			row.set("HELPDESKID", helpdesk);
			dObj.addRow(row);
			ResourcesUtil.getInstance().add(dObj);
		}
	}

	/**
	 * The sites of the accounts (null, or an account 0: all accounts of the portal), site id to
	 * name ("Account, Site" with appendAccountName), named like searchText, at most maxCount.
	 */
	public Map getSiteAccountList(Long[] accountIds, boolean activeOnly, Integer maxCount, String searchText, boolean appendAccountName) throws Exception {
		Map<Long, String> accounts = getAllAccounts();
		List<Long> wanted = (accountIds == null || Arrays.asList(accountIds).contains(0L)) ? new ArrayList<Long>(accounts.keySet()) : Arrays.asList(accountIds);
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
		query.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), wanted.toArray(new Long[0]), Criteria.IN));
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		Map<Long, String> names = toNameMap(dObj, "SDOrganization", "ORG_ID", "NAME");
		Map<Long, String> sites = new LinkedHashMap<Long, String>();
		Iterator rows = dObj.getRows("AccountSiteMapping");
		List<Object[]> found = new ArrayList<Object[]>();
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Long siteId = (Long) row.get("SITEID");
			String accountName = getAccountName((Long) row.get("ACCOUNTID"));
			String name = appendAccountName ? accountName + ", " + names.get(siteId) : names.get(siteId);
			if (searchText == null || name.toLowerCase(Locale.ROOT).contains(searchText.toLowerCase(Locale.ROOT))) {
				found.add(new Object[]{siteId, name});
			}
		}
		found.sort((a, b) -> ((String) a[1]).compareToIgnoreCase((String) b[1]));
		for (Object[] site : found) {
			if (maxCount != null && sites.size() >= maxCount) {
				break;
			}
			sites.put((Long) site[0], (String) site[1]);
		}
		return sites;
	}

	/** The sites of getSiteAccountList as [{id, text}]. */
	public JSONArray getSiteJSONForAccount(Long[] accountIds, boolean activeOnly, Integer maxCount, String searchText, boolean appendAccountName) throws Exception {
		JSONArray sites = new JSONArray();
		Map<Long, String> list = getSiteAccountList(accountIds, activeOnly, maxCount, searchText, appendAccountName);
		for (Map.Entry<Long, String> site : list.entrySet()) {
			sites.put(new JSONObject().put("id", site.getKey()).put("text", site.getValue()));
		}
		return sites;
	}

	/**
	 * One page of the portal's accounts named like searchTerm, as [{id, text}]; with
	 * restrictAccess, a signed-in requester sees only their own account.
	 */
	public JSONArray getAccountsAsJSON(String searchTerm, int perPage, int pagesToSkip, boolean restrictAccess) throws Exception {
		Map<Long, String> accounts = getAllAccounts();
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		Long ownAccount = (restrictAccess && userId != null && ServiceDeskUtil.getInstance().isLoggedInUserRequester()) ? getRequesterAccount(userId) : null;
		List<Map.Entry<Long, String>> matched = new ArrayList<Map.Entry<Long, String>>();
		for (Map.Entry<Long, String> account : accounts.entrySet()) {
			if ((searchTerm == null || account.getValue().toLowerCase(Locale.ROOT).contains(searchTerm)) && (ownAccount == null || ownAccount.equals(account.getKey()))) {
				matched.add(account);
			}
		}
		JSONArray page = new JSONArray();
		for (int i = pagesToSkip * perPage; i < matched.size() && i < (pagesToSkip + 1) * perPage; i++) {
			page.put(new JSONObject().put("id", matched.get(i).getKey()).put("text", matched.get(i).getValue()));
		}
		return page;
	}

	/** Id to name of the rows of a table, ordered by name. */
	private static LinkedHashMap<Long, String> toNameMap(DataObject dObj, String table, String idColumn, String nameColumn) throws Exception {
		List<Row> rows = new ArrayList<Row>();
		Iterator it = dObj.getRows(table);
		while (it.hasNext()) {
			rows.add((Row) it.next());
		}
		rows.sort((a, b) -> String.valueOf(a.get(nameColumn)).compareToIgnoreCase(String.valueOf(b.get(nameColumn))));
		LinkedHashMap<Long, String> map = new LinkedHashMap<Long, String>();
		for (Row row : rows) {
			map.put((Long) row.get(idColumn), (String) row.get(nameColumn));
		}
		return map;
	}
}
