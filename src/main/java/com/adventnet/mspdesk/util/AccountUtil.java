package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The customer accounts (AccountDefinition, with their login addresses LOGINURL and LOGINWEBURL)
 * and their sites (AccountSiteMapping, site names in SDOrganization). The accounts of a portal
 * are those of its PortalAccounts rows; with no portal on the thread, all accounts. The MSP
 * organization is the account marked IS_MSP_ORG. Account lists are ordered by name. A deleted
 * site keeps its AccountSiteMapping row, marked ISDELETED. An account's address and contact are
 * SDOrgPostalAddr and SDOrgContactInfo, its sales rep and CI its PortalAccounts row (the sales
 * rep read as SalesRep, its AaaUser row). A user's accounts: all of them for an SDAdmin, the
 * accounts a technician is mapped to (TechnicianAccountMapping), a requester's own account.
 * Per account: categories (CategoryAccountMapping; an unmapped category is common to all),
 * support groups (QueueDefinition of its sites), user groups (UserGroupsAccMapping). The account
 * of the current thread is MSPThreadLocal "1".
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

	/** The accounts of the ids (comma-separated): id to name; none for no ids. */
	public Map<Long, String> getAccounts(String accountIds) throws Exception {
		List<Long> ids = new ArrayList<Long>();
		for (String id : (accountIds == null) ? new String[0] : accountIds.split(",")) {
			if (!id.trim().isEmpty()) {
				ids.add(Long.valueOf(id.trim()));
			}
		}
		if (ids.isEmpty()) {
			return new LinkedHashMap<Long, String>();
		}
		return toNameMap(DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), ids.toArray(), Criteria.IN)),
				"AccountDefinition", "ORG_ID", "ORG_NAME");
	}

	public Map<Long, String> getAllAccounts_ReadOnly() throws Exception {
		return Collections.unmodifiableMap(getAllAccounts());
	}

	public String getAccountName(Long accountId) throws Exception {
		Row row = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, Criteria.EQUAL)).getRow("AccountDefinition");
		return (row == null) ? null : (String) row.get("ORG_NAME");
	}

	/** The account of a site, or null when the site is deleted or unknown. */
	public Long getAccountForSite(Long siteId) throws Exception {
		Row row = DataAccess.get("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteId, Criteria.EQUAL).and(liveSites(false))).getRow("AccountSiteMapping");
		return (row == null) ? null : (Long) row.get("ACCOUNTID");
	}

	public Long getMSPOrganization() throws Exception {
		Row row = DataAccessUtil.getInstance().get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "IS_MSP_ORG"), Boolean.TRUE, Criteria.EQUAL)).getRow("AccountDefinition");
		return (row == null) ? null : (Long) row.get("ORG_ID");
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
		query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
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
			if ((searchTerm == null || account.getValue().toLowerCase(Locale.ROOT).contains(searchTerm.toLowerCase(Locale.ROOT))) && (ownAccount == null || ownAccount.equals(account.getKey()))) {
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


	private static Row firstRow(String table, String column, Object value) throws Exception {
		return DataAccess.get(table, new Criteria(Column.getColumn(table, column), value, Criteria.EQUAL)).getRow(table);
	}

	/** Account id to name of the user's accounts, by name. */
	public Map<Long, String> getAllAccounts(Long userId) throws Exception {
		Map<Long, String> all = getAllAccounts();
		List<Long> own = getUserAccounts(userId);
		LinkedHashMap<Long, String> accounts = new LinkedHashMap<Long, String>();
		for (Map.Entry<Long, String> entry : all.entrySet()) {
			if (own.contains(entry.getKey())) {
				accounts.put(entry.getKey(), entry.getValue());
			}
		}
		return accounts;
	}

	/** The ids of the user's accounts (a new list each call). */
	public ArrayList getUserAccounts(Long userId) throws Exception {
		ArrayList<Long> accounts = new ArrayList<Long>();
		if (userId == null) {
			return accounts;
		}
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
			accounts.addAll(getAllAccounts().keySet());
		} else if (ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
			Iterator rows = DataAccess.get("TechnicianAccountMapping", new Criteria(Column.getColumn("TechnicianAccountMapping", "TECHNICIANID"), userId, Criteria.EQUAL)).getRows("TechnicianAccountMapping");
			while (rows.hasNext()) {
				accounts.add((Long) ((Row) rows.next()).get("ACCOUNTID"));
			}
		} else if (getRequesterAccount(userId) != null) {
			accounts.add(getRequesterAccount(userId));
		}
		return accounts;
	}

	public ArrayList getUserAccounts() throws Exception {
		return getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
	}

	public Set getUserAccounts_ReadOnly(Long userId) throws Exception {
		return Collections.unmodifiableSet(new LinkedHashSet<Long>(getUserAccounts(userId)));
	}

	/** The account of a name, or null. */
	public Long getMSPAccountId(String accountName) throws Exception {
		Row row = firstRow("AccountDefinition", "ORG_NAME", accountName);
		return (row == null) ? null : (Long) row.get("ORG_ID");
	}

	/** The account whose name, in lower case, is the name given, or null. */
	public Long getMSPAccountIdLowerCase(String accountName) throws Exception {
		Row row = DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), accountName, Criteria.EQUAL, false)).getRow("AccountDefinition");
		return (row == null) ? null : (Long) row.get("ORG_ID");
	}

	/** The account of the name, added (with its SDOrganization row) when there is none. */
	public Long getOrCreateAccount(String accountName) throws Exception {
		Long accountId = getMSPAccountId(accountName);
		if (accountId == null) {
			DataObject dob = DataAccess.constructDataObject();
			Row account = new Row("AccountDefinition");
			account.set("ORG_NAME", accountName);
			dob.addRow(account);
			DataAccess.add(dob);
			accountId = (Long) account.get("ORG_ID");
			DataObject org = DataAccess.constructDataObject();
			Row row = new Row("SDOrganization");
			row.set("ORG_ID", accountId);
			row.set("NAME", accountName);
			org.addRow(row);
			DataAccess.add(org);
		}
		return accountId;
	}

	public boolean isMSPOrganization(Long accountId) throws Exception {
		return accountId != null && accountId.equals(getMSPOrganization());
	}

	/** The account's rows: AccountDefinition, SDOrganization, its address, contact and additional fields. */
	public DataObject getAccountDetails(Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		String[][] joins = {{"AccountDefinition", "SDOrganization", "ORG_ID", "ORG_ID"}, {"AccountDefinition", "SDOrgPostalAddr", "ORG_ID", "ORG_ID"},
				{"SDOrgPostalAddr", "AaaPostalAddress", "POSTALADDR_ID", "POSTALADDR_ID"}, {"AccountDefinition", "SDOrgContactInfo", "ORG_ID", "ORG_ID"},
				{"SDOrgContactInfo", "AaaContactInfo", "CONTACTINFO_ID", "CONTACTINFO_ID"}, {"AccountDefinition", "AccountAdditionalFields", "ORG_ID", "ORG_ID"},
				{"AccountDefinition", "PortalAccounts", "ORG_ID", "ACCOUNTID"}, {"PortalAccounts", "AaaUser", "SALESREP_ID", "USER_ID"}};
		query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		for (String[] join : joins) {
			String alias = join[1].equals("AaaUser") ? "SalesRep" : join[1];
			query.addJoin(new Join(join[0], join[1], new String[]{join[2]}, new String[]{join[3]}, alias, Join.LEFT_JOIN));
			query.addSelectColumn(Column.getColumn(alias, "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, Criteria.EQUAL));
		return DataAccess.get(query);
	}

	/** {name, emailid, fax, weburl, landline, account_manager: {name}} of the account. */
	public JSONObject getAccountDetailsAsJSON(Long accountId) throws Exception {
		DataObject details = getAccountDetails(accountId);
		JSONObject json = new JSONObject();
		Row account = details.getRow("AccountDefinition");
		if (account == null) {
			return json;
		}
		json.put("id", String.valueOf(accountId)).put("name", account.get("ORG_NAME"));
		Row contact = details.getRow("AaaContactInfo");
		json.put("emailid", (contact == null) ? "null" : String.valueOf(contact.get("EMAILID")));
		json.put("fax", (contact == null) ? "null" : String.valueOf(contact.get("FAX")));
		json.put("weburl", (contact == null) ? "null" : String.valueOf(contact.get("WEB_URL")));
		json.put("landline", (contact == null) ? "null" : String.valueOf(contact.get("LANDLINE")));
		Row salesRep = details.getRow("SalesRep");
		if (salesRep != null) {
			json.put("account_manager", new JSONObject().put("id", String.valueOf(salesRep.get("USER_ID"))).put("name", String.valueOf(salesRep.get("FIRST_NAME"))));
		}
		return json;
	}

	/** The account name a DataObject holds: its AccountDefinition row, else the account of its request. */
	public String getAccountNameFromDO(DataObject dataObject) throws Exception {
		if (dataObject.containsTable("AccountDefinition")) {
			return (String) dataObject.getFirstValue("AccountDefinition", "ORG_NAME");
		}
		if (dataObject.containsTable("WorkOrderAccountMapping")) {
			String name = getAccountName((Long) dataObject.getFirstValue("WorkOrderAccountMapping", "ACCOUNTID"));
			return (name == null) ? "" : name;
		}
		return "";
	}

	/** The additional fields of accounts (ColumnAliases of AccountAdditionalFields): [1] aliases, [3] columns, [5] field types, [7] column to its pick-list values (UDF_PickListValues); null when none is configured. */
	public Vector getAccAddFieldForBR() throws Exception {
		Vector fields = ServiceDeskUtil.getInstance().getUserDefinedFields("AccountAdditionalFields");
		if (fields.isEmpty()) {
			return null;
		}
		Map<String, Vector> pickLists = new HashMap<String, Vector>();
		Iterator rows = DataAccess.get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "AccountAdditionalFields", Criteria.EQUAL)).getRows("ColumnAliases");
		while (rows.hasNext()) {
			Row alias = (Row) rows.next();
			Vector values = new Vector();
			Iterator valueRows = DataAccess.get("UDF_PickListValues", new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), alias.get("COLUMNALIASESID"), Criteria.EQUAL)).getRows("UDF_PickListValues");
			while (valueRows.hasNext()) {
				values.add(((Row) valueRows.next()).get("VALUE"));
			}
			pickLists.put((String) alias.get("COLUMNNAME"), values);
		}
		fields.add(null);
		fields.add(fields.get(2));
		fields.add(null);
		fields.add(pickLists);
		return fields;
	}

	/** The account fields configured to be shown (AccountFieldsConfig), in their order. */
	public LinkedHashSet<String> getConfiguredAccFieldsForAPI() throws Exception {
		LinkedHashSet<String> fields = new LinkedHashSet<String>();
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountFieldsConfig"));
		query.addSelectColumn(Column.getColumn("AccountFieldsConfig", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("AccountFieldsConfig", "FIELDORDER"), true));
		Iterator rows = DataAccess.get(query).getRows("AccountFieldsConfig");
		while (rows.hasNext()) {
			fields.add((String) ((Row) rows.next()).get("FIELDNAME"));
		}
		return fields;
	}

	/** Of the account CI field keys given, those configured to be shown. */
	public HashSet getAccountCIConfFields(Set<String> ciFieldKeys) throws Exception {
		HashSet<String> configured = new HashSet<String>(getConfiguredAccFieldsForAPI());
		configured.retainAll(ciFieldKeys);
		return configured;
	}

	/** Country id to name (Country). */
	public Map<Long, String> getAllCountries() throws Exception {
		Map<Long, String> countries = new LinkedHashMap<Long, String>();
		Iterator rows = DataAccess.get("Country", (Criteria) null).getRows("Country");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			countries.put((Long) row.get("COUNTRYID"), (String) row.get("NAME"));
		}
		return countries;
	}

	/** The topic-group mappings of a new account: one TopicGroupAccMapping row for each default topic group (KB_TopicGroup.ISDEFAULT). */
	public DataObject getTopicGroupsAccountMappingDO(Long accountId) throws Exception {
		DataObject mappings = DataAccess.constructDataObject();
		Iterator rows = DataAccess.get("KB_TopicGroup", new Criteria(Column.getColumn("KB_TopicGroup", "ISDEFAULT"), Boolean.TRUE, Criteria.EQUAL)).getRows("KB_TopicGroup");
		while (rows.hasNext()) {
			Row mapping = new Row("TopicGroupAccMapping");
			mapping.set("TOPICGROUPID", ((Row) rows.next()).get("TOPICGROUPID"));
			mapping.set("ACCOUNTID", accountId);
			mappings.addRow(mapping);
		}
		return mappings;
	}

	/** Makes the account the thread's account (MSPThreadLocal "1"). */
	public void setThreadLocalAccount(Long accountId) throws Exception {
		MSPThreadLocal.get().put("1", String.valueOf(accountId));
	}

	public String getRequesterAccountName(Long userId) throws Exception {
		Long accountId = getRequesterAccount(userId);
		return (accountId == null) ? null : getAccountName(accountId);
	}

	public Long getRequesterSubAccount(Long userId) throws Exception {
		Row row = firstRow("RequesterAccountMapping", "USERID", userId);
		return (row == null) ? null : (Long) row.get("SUBACCOUNTID");
	}

	/** The sales rep (account manager) of the account, or null. */
	public Long getSalesRepForAccountId(Long accountId) throws Exception {
		Row row = firstRow("PortalAccounts", "ACCOUNTID", accountId);
		return (row == null) ? null : (Long) row.get("SALESREP_ID");
	}

	private static Criteria liveSites(boolean deleted) {
		Criteria isDeleted = new Criteria(Column.getColumn("AccountSiteMapping", "ISDELETED"), Boolean.TRUE, Criteria.EQUAL);
		return deleted ? isDeleted : new Criteria(Column.getColumn("AccountSiteMapping", "ISDELETED"), Boolean.TRUE, Criteria.NOT_EQUAL)
				.or(new Criteria(Column.getColumn("AccountSiteMapping", "ISDELETED"), null, Criteria.EQUAL));
	}

	/** The account a deleted site belonged to, or null. */
	public Long getAccountForDeletedSite(Long siteId) throws Exception {
		Row row = DataAccess.get("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteId, Criteria.EQUAL).and(liveSites(true))).getRow("AccountSiteMapping");
		return (row == null) ? null : (Long) row.get("ACCOUNTID");
	}

	public Long getDefaultSiteForAccount(Long accountId) throws Exception {
		Row row = firstRow("AccountDefinition", "ORG_ID", accountId);
		return (row == null) ? null : (Long) row.get("DEFAULTSITEID");
	}

	/** The live site of the account with the name (any case), or null. */
	public Long getSiteId(Long accountId, String siteName) throws Exception {
		for (Map.Entry<Long, String> site : sitesOf(new Long[]{accountId}).entrySet()) {
			if (site.getValue() != null && site.getValue().equalsIgnoreCase(siteName)) {
				return site.getKey();
			}
		}
		return null;
	}

	/** Site id to name of the live sites of the accounts (null: of all accounts), by name. */
	private static LinkedHashMap<Long, String> sitesOf(Long[] accountIds) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
		query.addJoin(new Join("AccountSiteMapping", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
		Criteria criteria = liveSites(false);
		if (accountIds != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, Criteria.IN));
		}
		query.setCriteria(criteria);
		LinkedHashMap<Long, String> sites = new LinkedHashMap<Long, String>();
		Iterator rows = DataAccess.get(query).getRows("SDOrganization");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			sites.put((Long) row.get("ORG_ID"), (String) row.get("NAME"));
		}
		return sites;
	}

	public Map getSitesForAccount(Long accountId, Long userId) throws Exception {
		return getSitesForAccount(accountId, userId, false);
	}

	/** Site id to name (a new map each call) of the account; account 0: of the user's accounts. */
	public Map getSitesForAccount(Long accountId, Long userId, boolean withoutDefault) throws Exception {
		if (accountId == null || accountId == 0L) {
			ArrayList<Long> accounts = getUserAccounts(userId);
			return sitesOf(accounts.toArray(new Long[0]));
		}
		return sitesOf(new Long[]{accountId});
	}

	public Map getSitesForAccounts(Long[] accountIds, Long userId, boolean withoutDefault) throws Exception {
		return sitesOf(accountIds);
	}

	/** [{id, name}] of the sites of the accounts. */
	public JSONArray getSiteJSONForAccount(Long[] accountIds, boolean withoutDefault) throws Exception {
		return toJSON(sitesOf(accountIds));
	}

	private static JSONArray toJSON(Map<Long, String> map) {
		JSONArray values = new JSONArray();
		for (Map.Entry<Long, String> entry : map.entrySet()) {
			values.put(new JSONObject().put("id", String.valueOf(entry.getKey())).put("name", entry.getValue()));
		}
		return values;
	}

	/** [{id, name}] of the categories of the accounts and those common to all (null: the common ones only). */
	public JSONArray getCategoriesForAccount(Long[] accountIds) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
		query.addJoin(new Join("CategoryDefinition", "CategoryAccountMapping", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), true));
		Criteria criteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null, Criteria.EQUAL);
		if (accountIds != null) {
			criteria = criteria.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), accountIds, Criteria.IN));
		}
		query.setCriteria(criteria);
		LinkedHashMap<Long, String> categories = new LinkedHashMap<Long, String>();
		Iterator rows = DataAccess.get(query).getRows("CategoryDefinition");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			categories.put((Long) row.get("CATEGORYID"), (String) row.get("CATEGORYNAME"));
		}
		return toJSON(categories);
	}

	/** [{id, name}] of the support groups of the accounts' sites; of all sites when global. */
	public JSONArray getSupportGroupForAccount(Long[] accountIds, boolean isGlobal) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		query.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("QueueDefinition", "QUEUENAME"), true));
		if (!isGlobal) {
			query.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), sitesOf(accountIds).keySet().toArray(), Criteria.IN));
		}
		LinkedHashMap<Long, String> groups = new LinkedHashMap<Long, String>();
		Iterator rows = DataAccess.get(query).getRows("QueueDefinition");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			groups.put((Long) row.get("QUEUEID"), (String) row.get("QUEUENAME"));
		}
		return toJSON(groups);
	}

	/** [{id, name}] of the user groups of the accounts and those of no account (null: those of no account only). */
	public JSONArray getUserGroupsForAccount(Long[] accountIds) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserGroupDefinition"));
		query.addJoin(new Join("UserGroupDefinition", "UserGroupsAccMapping", new String[]{"USERGROUPID"}, new String[]{"USERGROUPID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("UserGroupDefinition", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("UserGroupDefinition", "NAME"), true));
		Criteria criteria = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), null, Criteria.EQUAL);
		if (accountIds != null) {
			criteria = criteria.or(new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accountIds, Criteria.IN));
		}
		query.setCriteria(criteria);
		LinkedHashMap<Long, String> groups = new LinkedHashMap<Long, String>();
		Iterator rows = DataAccess.get(query).getRows("UserGroupDefinition");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			groups.put((Long) row.get("USERGROUPID"), (String) row.get("NAME"));
		}
		return toJSON(groups);
	}

	/** The name of the site's account, or null. */
	public String getAccountNameFromSite(Long siteId) throws Exception {
		Long accountId = getAccountForSite(siteId);
		return (accountId == null) ? null : getAccountName(accountId);
	}

	/** The accounts a record of a module is shared with: <Module>AccountMapping.ACCOUNTID by <MODULE>ID (SolutionAccountMapping, SOLUTIONID). */
	public ArrayList<Long> getAccountsForTemplates(Long id, String module) throws Exception {
		String table = module + "AccountMapping";
		ArrayList<Long> accounts = new ArrayList<Long>();
		Iterator rows = DataAccess.get(table, new Criteria(Column.getColumn(table, module.toUpperCase(Locale.ROOT) + "ID"), id, Criteria.EQUAL)).getRows(table);
		while (rows.hasNext()) {
			accounts.add((Long) ((Row) rows.next()).get("ACCOUNTID"));
		}
		return accounts;
	}

	/** The ids of the inactive accounts (AccountDefinition.INACTIVE). */
	public List<Long> getInActiveAccountList() throws Exception {
		List<Long> accounts = new ArrayList<Long>();
		Iterator rows = DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "INACTIVE"), Boolean.TRUE, Criteria.EQUAL)).getRows("AccountDefinition");
		while (rows.hasNext()) {
			accounts.add((Long) ((Row) rows.next()).get("ORG_ID"));
		}
		return accounts;
	}

	/** The account-active flag of a table that keeps it its own way: AccountDefinition.INACTIVE by ORG_ID, else IS_ACCOUNT_ACTIVE by ACCOUNTID. */
	public void updateAccountActiveFlagManually(String tableName, Long[] accountIds, boolean isActive) throws Exception {
		boolean accounts = "AccountDefinition".equals(tableName);
		com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl(tableName);
		query.setCriteria(new Criteria(Column.getColumn(tableName, accounts ? "ORG_ID" : "ACCOUNTID"), accountIds, Criteria.IN));
		query.setUpdateColumn(accounts ? "INACTIVE" : "IS_ACCOUNT_ACTIVE", accounts != isActive);
		DataAccess.update(query);
	}

	/** A system log entry of an account archive. */
	public void addSysLogForAccountArchive(String message) throws Exception {
		ServiceDeskUtil.getInstance().populateSystemLog("Account", "Archive", message, null, 1, 1);
	}

	/** User group id to name of the user groups of the accounts (UserGroupsAccMapping). */
	public Map getUsergroupsForAccounts(Long[] accountIds) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserGroupDefinition"));
		query.addJoin(new Join("UserGroupDefinition", "UserGroupsAccMapping", new String[]{"USERGROUPID"}, new String[]{"USERGROUPID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("UserGroupDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accountIds, Criteria.IN));
		return toNameMap(DataAccess.get(query), "UserGroupDefinition", "USERGROUPID", "NAME");
	}

	/** The accounts of the account list view: AccountDefinition, by name. */
	public SelectQuery getAccountsListViewSelectQuery() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_NAME"), true));
		return query;
	}

	/** Narrows the query to active accounts (AccountDefinition.INACTIVE not set), when asked. */
	public void appendAccountActiveCriteriaInSQL(boolean activeOnly, SelectQuery query) throws Exception {
		if (activeOnly) {
			Criteria active = new Criteria(Column.getColumn("AccountDefinition", "INACTIVE"), Boolean.TRUE, Criteria.NOT_EQUAL)
					.or(new Criteria(Column.getColumn("AccountDefinition", "INACTIVE"), null, Criteria.EQUAL));
			query.setCriteria((query.getCriteria() == null) ? active : query.getCriteria().and(active));
		}
	}

	/** Whether the account (its id as text) is one of the signed-in user's accounts. */
	public boolean isUserAuthorizedForAccount(String accountId) throws Exception {
		return accountId != null && getUserAccounts().contains(Long.valueOf(accountId));
	}

	/** Whether the user is one of the MSP organization's own users (a requester of its account). */
	public boolean isMSPUser(Long userId) throws Exception {
		return isMSPOrganization(getRequesterAccount(userId));
	}

	/** The OUs (ids, comma-separated) of a shared domain that the account imports (SharedDomainOUMapping of its SharedDomainAccMapping). */
	public String getOusForAccount(String accountId, Long domainId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SharedDomainOUMapping"));
		query.addJoin(new Join("SharedDomainOUMapping", "SharedDomainAccMapping", new String[]{"OUMAPPINGID"}, new String[]{"MAPPINGID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SharedDomainOUMapping", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SharedDomainAccMapping", "DOMAINID"), domainId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), Long.valueOf(accountId), Criteria.EQUAL)));
		List<String> ous = new ArrayList<String>();
		Iterator rows = DataAccess.get(query).getRows("SharedDomainOUMapping");
		while (rows.hasNext()) {
			ous.add(String.valueOf(((Row) rows.next()).get("OUID")));
		}
		return String.join(",", ous);
	}

	/**
	 * Marks the accounts inactive: the account-active flags of the tables of
	 * conf/AccountMappingConfig.json (AccountMappingProps; AccountDefinition.INACTIVE among them)
	 * and the solutions of the accounts (MSPSolutionUtil.handleAccountInactiveForSolutions). An
	 * archive also marks them ISARCHIVED, deactivates their sites and deletes what hangs on them
	 * (MSPSiteUtil), and frees the MSP organization's assets owned in their sites
	 * (MSPAssetUtil.handleMSPAssetsDuringAccountArchive).
	 */
	public void markAccountAsInactive(Long[] accountIds, boolean isArchive) throws Exception {
		AccountMappingProps.markAccountActiveFlagsInAccountMappingTables(accountIds, false);
		com.adventnet.servicedesk.kbase.util.MSPSolutionUtil.getInstance().handleAccountInactiveForSolutions(accountIds);
		if (isArchive) {
			com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("AccountDefinition");
			query.setCriteria(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountIds, Criteria.IN));
			query.setUpdateColumn("ISARCHIVED", true);
			DataAccess.update(query);
			Object[] siteIds = sitesOf(accountIds).keySet().toArray();
			com.adventnet.servicedesk.asset.util.MSPAssetUtil.getInstance().handleMSPAssetsDuringAccountArchive(siteIds);
			com.adventnet.servicedesk.setup.util.MSPSiteUtil.getInstance().deactivateSitesForAccountArchive(siteIds);
			com.adventnet.servicedesk.setup.util.MSPSiteUtil.getInstance().deleteChildEntitiesForAccountArchive(siteIds);
		}
	}

	/** Marks the accounts active again (nor archived any more), with the flags of the tables of AccountMappingProps. */
	public void markAccountAsActive(Long[] accountIds) throws Exception {
		AccountMappingProps.markAccountActiveFlagsInAccountMappingTables(accountIds, true);
		com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("AccountDefinition");
		query.setCriteria(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountIds, Criteria.IN));
		query.setUpdateColumn("ISARCHIVED", false);
		DataAccess.update(query);
	}

	public Map<Long, String> getAllAccounts_ReadOnly(Long userId) throws Exception {
		return Collections.unmodifiableMap(getAllAccounts(userId));
	}

	/** The account managers (the account's sales rep): user id to [name, login name, e-mail]. */
	public Hashtable getAccManagersForAccount(Long accountId) throws Exception {
		Hashtable managers = new Hashtable();
		Long userId = getSalesRepForAccountId(accountId);
		if (userId != null) {
			DataObject user = ServiceDeskUtil.getInstance().getUserFromLRUCache(userId);
			Row login = firstRow("AaaLogin", "USER_ID", userId);
			Row contact = user.getRow("AaaContactInfo");
			ArrayList details = new ArrayList();
			details.add(user.getFirstValue("AaaUser", "FIRST_NAME"));
			details.add((login == null) ? null : login.get("NAME"));
			details.add((contact == null) ? null : contact.get("EMAILID"));
			managers.put(userId, details);
		}
		return managers;
	}

	/** The number of requesters of the account. */
	public Object getRequestersCountForAccount(Long accountId) throws Exception {
		return (long) DataAccess.get("RequesterAccountMapping", new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accountId, Criteria.EQUAL)).size("RequesterAccountMapping");
	}

	/** The technicians mapped to the accounts (TechnicianAccountMapping), once each: technician id to name. */
	public Map<Long, String> getAccountTechs(Long[] accountIds, Long userId) throws Exception {
		Map<Long, String> techs = new LinkedHashMap<Long, String>();
		Iterator rows = DataAccess.get("TechnicianAccountMapping", new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), accountIds, Criteria.IN)).getRows("TechnicianAccountMapping");
		while (rows.hasNext()) {
			Long techId = (Long) ((Row) rows.next()).get("TECHNICIANID");
			techs.put(techId, ServiceDeskUtil.getInstance().getUserName(techId));
		}
		return techs;
	}

	/** The account of the thread (MSPThreadLocal "1"), or null. */
	public Long getThreadLocalAccount() throws Exception {
		return MSPThreadLocal.getAccountId();
	}

	/** Site id to "account name - site name" (the sites of no account keep their name). */
	public Map getSiteHashWithAccountName(Map sites) throws Exception {
		Map named = new LinkedHashMap();
		for (Object entry : sites.entrySet()) {
			Map.Entry site = (Map.Entry) entry;
			Long accountId = (site.getKey() == null) ? null : getAccountForSite(Long.valueOf(site.getKey().toString()));
			named.put(site.getKey(), (accountId == null) ? site.getValue() : getAccountName(accountId) + " - " + site.getValue());
		}
		return named;
	}

	/** Account id to name of the accounts of the sites (AccountSiteMapping). */
	public Map<Long, String> getAccountsForSites(ArrayList siteIds) throws Exception {
		Map<Long, String> accounts = new LinkedHashMap<Long, String>();
		for (Object siteId : siteIds) {
			Long accountId = getAccountForSite(Long.valueOf(siteId.toString()));
			if (accountId != null) {
				accounts.put(accountId, getAccountName(accountId));
			}
		}
		return accounts;
	}

	/** The support groups (QueueDefinition) in a site of one of the accounts. */
	public Criteria getAccountBasedCriteriaForSupportGroups(Long[] accountIds) throws Exception {
		SelectQuery sites = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
		sites.addSelectColumn(Column.getColumn("AccountSiteMapping", "SITEID"));
		sites.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, Criteria.IN));
		return new Criteria(Column.getColumn("QueueDefinition", "SITEID"), new com.adventnet.ds.query.DerivedColumn("SITEID", sites), Criteria.IN);
	}

	/** The name of a site (SDOrganization.NAME), or null. */
	public String getSiteName(Long siteId) throws Exception {
		Row row = firstRow("SDOrganization", "ORG_ID", siteId);
		return (row == null) ? null : (String) row.get("NAME");
	}

	/** Account id to name of the accounts linked to an endpoint-manager customer (DCAssociation). */
	public HashMap<Long, String> getDCMDMAssociatedAccounts() throws Exception {
		HashMap<Long, String> accounts = new HashMap<Long, String>();
		Iterator rows = DataAccess.get("DCAssociation", (Criteria) null).getRows("DCAssociation");
		while (rows.hasNext()) {
			Long accountId = (Long) ((Row) rows.next()).get("ACCOUNTID");
			accounts.put(accountId, getAccountName(accountId));
		}
		return accounts;
	}

	/** The account's support mail address (AccountDefinition.SUPPORT_EMAIL), or null. */
	public String getSupportEmailIdForAccount(Long accountId) throws Exception {
		Row row = firstRow("AccountDefinition", "ORG_ID", accountId);
		return (row == null) ? null : (String) row.get("SUPPORT_EMAIL");
	}

	/** The accounts (AccountDefinition rows). */
	public DataObject getAccountDefinitionDO() throws Exception {
		return DataAccess.get("AccountDefinition", (Criteria) null);
	}

	/** Keeps the sender name of the account's own outgoing mail (AccountDefinition.SENDERNAME; null: none). */
	public void updateSenderName(Long accountId, String senderName) throws Exception {
		com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("AccountDefinition");
		query.setCriteria(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, Criteria.EQUAL));
		query.setUpdateColumn("SENDERNAME", senderName);
		DataAccess.update(query);
	}

	/**
	 * The accounts with and without an outgoing mail server of their own:
	 * {configured: [{id, name, type (javamail, ews, graph)}], nonConfigured: [{id, name}]}.
	 */
	public JSONObject getOutgoingMailSeverAccountConfigJSON() throws Exception {
		HashMap<String, ArrayList<Long>> configured = MSPDeskUtil.getInstance().getOutgoingMailCoinfiguredAccounts();
		JSONArray withServer = new JSONArray();
		JSONArray without = new JSONArray();
		for (Map.Entry<Long, String> account : getAllAccounts().entrySet()) {
			String type = null;
			for (String kind : new String[]{"javamail", "ews", "graph"}) {
				if (configured.get(kind).contains(account.getKey())) {
					type = kind;
				}
			}
			JSONObject entry = new JSONObject().put("id", account.getKey()).put("name", account.getValue());
			if (type == null) {
				without.put(entry);
			} else {
				withServer.put(entry.put("type", type));
			}
		}
		return new JSONObject().put("configured", withServer).put("nonConfigured", without);
	}

	/** The account's default site as stored (AccountDefinition.DEFAULTSITEID). */
	public Long getDefaultSiteForAccountFromDB(Long accountId) throws Exception {
		return getDefaultSiteForAccount(accountId);
	}

	/** Site id to name of the account's live sites. */
	public Map getSitesForAccount(Long accountId) throws Exception {
		return sitesOf(new Long[]{accountId});
	}

	/** The live site with the name of the account with the name, or null. */
	public Long getSiteId(String accountName, String siteName) throws Exception {
		return getSiteId(getMSPAccountId(accountName), siteName);
	}

	/** Technician id to name of the technicians mapped to the account. */
	public Map<Long, String> getAccountTechs(Long accountId, Long userId) throws Exception {
		return getAccountTechs(new Long[]{accountId}, userId);
	}

	/** The signed-in user's accounts as [{key, text}], by name. */
	public JSONArray getAccountsAsJSON() throws Exception {
		JSONArray accounts = new JSONArray();
		for (Map.Entry<Long, String> account : getAllAccounts(ServiceDeskUtil.getInstance().getUserId()).entrySet()) {
			accounts.put(new JSONObject().put("key", account.getKey()).put("text", account.getValue()));
		}
		return accounts;
	}

	/** The accounts of the thread's portal (only the active ones when asked): id to name, a new map each call. */
	public HashMap<Long, String> getAllAccounts(boolean activeOnly) throws Exception {
		HashMap<Long, String> accounts = getAllAccounts();
		if (activeOnly) {
			accounts.keySet().removeAll(getInActiveAccountList());
		}
		return accounts;
	}

	/** The accounts of all portals: id to name, a new map each call. */
	public HashMap<Long, String> getAllPortalAccounts() throws Exception {
		return toNameMap(DataAccess.get("AccountDefinition", (Criteria) null), "AccountDefinition", "ORG_ID", "ORG_NAME");
	}

	/** Whether the account (its id as text) is one of the signed-in user's accounts. */
	public boolean isLoggedInUserPermittedForAccount(String accountId) throws Exception {
		return isUserAuthorizedForAccount(accountId);
	}

	/** Whether the account is not one of the user's accounts. */
	public boolean isTechRestrictedForAccount(Long accountId, Long userId) throws Exception {
		return !getUserAccounts(userId).contains(accountId);
	}

	public boolean isInactiveAccount(Long accountId) throws Exception {
		Row row = (accountId == null) ? null : firstRow("AccountDefinition", "ORG_ID", accountId);
		return row != null && Boolean.TRUE.equals(row.get("INACTIVE"));
	}

	/** The point of contact of the account (AccountPointOfContact), or null. */
	public Long getPointOfContactForAccount(Long accountId) throws Exception {
		Row row = firstRow("AccountPointOfContact", "ACCOUNTID", accountId);
		return (row == null) ? null : (Long) row.get("USERID");
	}

	/** The accounts without a login path (AccountDefinition.LOGINURL); its callers declare no exception, so a failed read is unchecked. */
	public Collection<Long> getAccountsWithoutLoginUrl() {
		List<Long> accounts = new ArrayList<Long>();
		try {
			Iterator rows = DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "LOGINURL"), null, Criteria.EQUAL)
					.or(new Criteria(Column.getColumn("AccountDefinition", "LOGINURL"), "", Criteria.EQUAL))).getRows("AccountDefinition");
			while (rows.hasNext()) {
				accounts.add((Long) ((Row) rows.next()).get("ORG_ID"));
			}
		} catch (com.adventnet.persistence.DataAccessException e) {
			throw new IllegalStateException("Cannot read the accounts without a login path", e);
		}
		return accounts;
	}

	/** The accounts of the CIs (PortalAccounts.CIID). */
	public List<Long> getAccsforciids(String[] ciIds) throws Exception {
		List<Long> accounts = new ArrayList<Long>();
		Long[] ids = new Long[ciIds.length];
		for (int i = 0; i < ciIds.length; i++) {
			ids[i] = Long.valueOf(ciIds[i].trim());
		}
		Iterator rows = DataAccess.get("PortalAccounts", new Criteria(Column.getColumn("PortalAccounts", "CIID"), ids, Criteria.IN)).getRows("PortalAccounts");
		while (rows.hasNext()) {
			Long accountId = (Long) ((Row) rows.next()).get("ACCOUNTID");
			if (!accounts.contains(accountId)) {
				accounts.add(accountId);
			}
		}
		return accounts;
	}

	/** Adds the accounts to the portal (PortalAccounts), those not in it yet. */
	public void copyAccToPortals(Long[] accountIds, Long portalId) throws Exception {
		Long current = MDHThreadLocal.getHelpdesk();
		try {
			MDHThreadLocal.setHelpdeskId(portalId);
			for (Long accountId : accountIds) {
				copyAccToPortals(accountId);
			}
		} finally {
			MDHThreadLocal.setHelpdeskId(current);
		}
	}

	/** Whether another account (not the one of accountId) has the name, ignoring case. */
	public boolean checkDuplicateAccName(String accountName, String accountId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("AccountDefinition", "ORG_NAME"), accountName, Criteria.EQUAL, false);
		if (accountId != null && accountId.matches("\\d+")) {
			criteria = criteria.and(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), Long.valueOf(accountId), Criteria.NOT_EQUAL));
		}
		return !DataAccess.get("AccountDefinition", criteria).isEmpty();
	}

	/**
	 * The sites of the accounts (an account 0: of the user's accounts, of all accounts without a
	 * user), "Account, Site" when appendAccountName; with a configId, the sites that refer to another
	 * site for those settings (SiteConfigSettings "refer") are left out.
	 */
	public Map getSitesForAccounts(Long[] accountIds, Long userId, boolean appendAccountName, int configId) throws Exception {
		Long[] accounts = accountIds;
		if (Arrays.asList(accountIds).contains(0L)) {
			accounts = (userId == null) ? null : (Long[]) getUserAccounts(userId).toArray(new Long[0]);
		}
		Map<Long, String> sites = (accounts != null && accounts.length == 0) ? new LinkedHashMap<Long, String>() : sitesOf(accounts);
		if (configId != 0) {
			sites.keySet().removeAll(ServiceDeskUtil.getInstance().getPureReferedSites(configId).keySet());
		}
		if (!appendAccountName) {
			return sites;
		}
		List<Object[]> named = new ArrayList<Object[]>();
		for (Map.Entry<Long, String> site : sites.entrySet()) {
			named.add(new Object[]{site.getKey(), getAccountNameFromSite(site.getKey()) + ", " + site.getValue()});
		}
		named.sort((a, b) -> ((String) a[1]).compareToIgnoreCase((String) b[1]));
		Map<Long, String> withAccounts = new LinkedHashMap<Long, String>();
		for (Object[] site : named) {
			withAccounts.put((Long) site[0], (String) site[1]);
		}
		return withAccounts;
	}

	/** The sites of the user's accounts (no user: of all accounts). */
	public Map getSitesForAllAccounts(Long userId, boolean withoutDefault) throws Exception {
		return (userId == null) ? sitesOf(null) : getSitesForAccount(0L, userId, withoutDefault);
	}

	/**
	 * For the account's sites that refer to a site of another account for their site settings
	 * (SiteConfigSettings CONFIGID 5, "refer"): that account's id to its default site.
	 */
	public HashMap getReferAccountsDefaultSiteSettings(Long accountId) throws Exception {
		HashMap referred = new HashMap();
		Map refers = ServiceDeskUtil.getInstance().getPureReferedSites(5);
		for (Long siteId : sitesOf(new Long[]{accountId}).keySet()) {
			Object referredSite = refers.get(siteId);
			Long referredAccount = (referredSite == null) ? null : getAccountForSite((Long) referredSite);
			if (referredAccount != null && !referredAccount.equals(accountId)) {
				referred.put(String.valueOf(referredAccount), getDefaultSiteForAccount(referredAccount));
			}
		}
		return referred;
	}

	/** The OUs of the shared domain that the other accounts import (SharedDomainOUMapping), as an ul list of their names. */
	public String getSharedOusForAllOtherAccount(String accountId, Long domainId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SharedDomainOUMapping"));
		query.addJoin(new Join("SharedDomainOUMapping", "SharedDomainAccMapping", new String[]{"OUMAPPINGID"}, new String[]{"MAPPINGID"}, Join.INNER_JOIN));
		query.addJoin(new Join("SharedDomainOUMapping", "ADOrganizationalUnits", new String[]{"OUID"}, new String[]{"OUID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("ADOrganizationalUnits", "*"));
		query.addSortColumn(new SortColumn(Column.getColumn("ADOrganizationalUnits", "OUNAME"), true));
		query.setCriteria(new Criteria(Column.getColumn("SharedDomainAccMapping", "DOMAINID"), domainId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), Long.valueOf(accountId), Criteria.NOT_EQUAL)));
		StringBuilder ous = new StringBuilder("<ul>");
		Iterator rows = DataAccess.get(query).getRows("ADOrganizationalUnits");
		while (rows.hasNext()) {
			ous.append("<li>").append(com.calvodex.servicedesk.security.XSSEncoder.getInstance().encodeHTML((String) ((Row) rows.next()).get("OUNAME"))).append("</li>");
		}
		return ous.append("</ul>").toString();
	}

	/** Of the domain names, those that are not domains of the account (getAccountDomains), comma-separated; "" when all are. */
	public String fetchInvalidDomainNames(Long accountId, String[] domainNames) throws Exception {
		Collection domains = com.adventnet.servicedesk.asset.util.AssetUtil.getInstance().getAccountDomains(accountId).values();
		List<String> invalid = new ArrayList<String>();
		for (String name : domainNames) {
			boolean known = false;
			for (Object domain : domains) {
				known = known || String.valueOf(domain).equalsIgnoreCase(name.trim());
			}
			if (!known && !name.trim().isEmpty()) {
				invalid.add(name.trim());
			}
		}
		return String.join(",", invalid);
	}

	/** Keeps the account fields shown on the request form (AccountFieldsConfig), in the order given. */
	public void saveAccFieldsForRequest(String[] fields) throws Exception {
		DataAccess.delete(new Criteria(Column.getColumn("AccountFieldsConfig", "FIELDNAME"), null, Criteria.NOT_EQUAL));
		DataObject config = DataAccess.constructDataObject();
		for (int i = 0; i < fields.length; i++) {
			if (!fields[i].trim().isEmpty()) {
				Row row = new Row("AccountFieldsConfig");
				row.set("FIELDNAME", fields[i].trim());
				row.set("FIELDORDER", i);
				config.addRow(row);
			}
		}
		DataAccess.add(config);
	}

	/** Switches the account's endpoint-manager services on or off (AccountDefinition.DCSERVICES_ENABLED). */
	public void saveServicesStatus(Long accountId, boolean enabled) throws Exception {
		com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("AccountDefinition");
		query.setCriteria(new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, Criteria.EQUAL));
		query.setUpdateColumn("DCSERVICES_ENABLED", enabled);
		DataAccess.update(query);
	}

	/** The account's attachments (AccountAttachments with SDeskAttachment) of no portal: attachment id to file name. */
	public Hashtable getGlobalAttachments(Long accountId) throws Exception {
		return accountAttachments(accountId, null);
	}

	/** The account's attachments of the thread's portal: attachment id to file name. */
	public Hashtable getPortalAttachments(Long accountId) throws Exception {
		return accountAttachments(accountId, MDHThreadLocal.getHelpdesk());
	}

	private static Hashtable accountAttachments(Long accountId, Long helpdesk) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountAttachments"));
		query.addJoin(new Join("AccountAttachments", "SDeskAttachment", new String[]{"ATTACHMENTID"}, new String[]{"ATTACHMENTID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AccountAttachments", "ACCOUNTID"), accountId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("SDeskAttachment", "HELPDESKID"), helpdesk, Criteria.EQUAL)));
		Hashtable attachments = new Hashtable();
		Iterator rows = DataAccess.get(query).getRows("SDeskAttachment");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			attachments.put(row.get("ATTACHMENTID"), String.valueOf(row.get("FILENAME")));
		}
		return attachments;
	}

	/** The accounts of a record of the module ({accounts: [{id, name}]}); from an account, that account. */
	public JSONObject getAccJsonForModule(Long id, String module, Long accountId) throws Exception {
		List<Long> accounts = (accountId != null) ? Collections.singletonList(accountId) : getAccountsForTemplates(id, module);
		JSONArray list = new JSONArray();
		for (Long account : accounts) {
			list.put(new JSONObject().put("id", account).put("name", getAccountName(account)));
		}
		return new JSONObject().put("accounts", list);
	}

	/**
	 * The address the user of the login name and domain signs in at: their account's web address
	 * (AccountDefinition LOGINWEBURL, with the server's scheme) or the server's address with the
	 * account's login path (LOGINURL); else the server's address.
	 */
	public String getAccountBasedUrl(String loginName, String domain) throws Exception {
		ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
		String serverUrl = sdUtil.getScheme() + "://" + sdUtil.getSDWebUrl();
		Long userId = com.adventnet.servicedesk.setup.util.UserAdminUtil.getInstance().getUserIdForUserDomainNames(loginName, domain, null);
		Row account = (userId == null || getRequesterAccount(userId) == null) ? null : firstRow("AccountDefinition", "ORG_ID", getRequesterAccount(userId));
		if (account != null && account.get("LOGINWEBURL") != null && !account.get("LOGINWEBURL").toString().isEmpty()) {
			return sdUtil.getScheme() + "://" + account.get("LOGINWEBURL");
		}
		if (account != null && account.get("LOGINURL") != null && !account.get("LOGINURL").toString().isEmpty()) {
			return serverUrl + "/" + account.get("LOGINURL");
		}
		return serverUrl;
	}
}
