package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * MSP helpers over the support groups (QueueDefinition), each in a site (SITEID) of an account
 * (AccountSiteMapping); technicians by role; the mapping rows of a template; and the login
 * branding of an account (AccountDefinition LOGINURL, LOGIN_LOGO, HEAD_LOGO) that
 * LoginCookiesValveBase puts into the cookies cli, limg, himg and oname. Also the account of a
 * request (WorkOrderAccountMapping), a purchase order (its site's), a problem or change
 * (<Module>AccountMapping); the accounts of a request template (ServiceTempAccMapping for a
 * service template, else ReqtempAccountMapping); the categories of an account; assets shared
 * with an account (ShareAssetsToAccountMapping); the MSP modules (MSPModules), requester
 * policies and GlobalConfig flags.
 */
public class MSPDeskUtil {

	private static MSPDeskUtil mspDeskUtil = null;

	public static synchronized MSPDeskUtil getInstance() {
		if (mspDeskUtil == null) {
			mspDeskUtil = new MSPDeskUtil();
		}
		return mspDeskUtil;
	}

	/**
	 * The support groups of the accounts (null: all groups), group id to name, ordered by name:
	 * at most maxCount, named like searchText, none of the sites in restrictSiteIds (comma list).
	 */
	public Map<Long, String> getQueueListForAccounts(Long[] accountIds, Integer maxCount, String searchText, String selectedElementIds, String restrictSiteIds) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		query.addJoin(new Join("QueueDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
		Criteria criteria = (accountIds == null) ? null : new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, Criteria.IN);
		if (restrictSiteIds != null && !restrictSiteIds.trim().isEmpty()) {
			List<Long> sites = new ArrayList<Long>();
			for (String site : restrictSiteIds.split(",")) {
				sites.add(Long.valueOf(site.trim()));
			}
			Criteria siteCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), sites, Criteria.NOT_IN)
					.or(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, Criteria.EQUAL));
			criteria = (criteria == null) ? siteCriteria : criteria.and(siteCriteria);
		}
		query.setCriteria(criteria);
		return toGroups(query, maxCount, searchText);
	}

	/**
	 * The support groups of an account (0: all) in a site: siteId above 0 that site, 0 every site
	 * of the account, below 0 (no site of the user's own) none.
	 */
	public Map getSupportGroupList(Long accountId, Long siteId, Integer maxCount, String searchText) throws Exception {
		if (siteId < 0) {
			return new LinkedHashMap<Long, String>();
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		query.addJoin(new Join("QueueDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
		Criteria criteria = (accountId == 0L) ? null : new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, Criteria.EQUAL);
		if (siteId > 0L) {
			Criteria site = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, Criteria.EQUAL);
			criteria = (criteria == null) ? site : criteria.and(site);
		}
		query.setCriteria(criteria);
		return toGroups(query, maxCount, searchText);
	}

	/** The users who hold the role: user id to name. */
	public Map getTechsWithRole(String role) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), role, Criteria.EQUAL));
		Map techs = new LinkedHashMap();
		Iterator rows = DataAccessUtil.getInstance().get(query).getRows("AaaUser");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			techs.put(row.get("USER_ID"), row.get("FIRST_NAME"));
		}
		return techs;
	}

	/** The technicians of the account (TechnicianAccountMapping) who hold the role: user id to name. */
	public Map getTechsWithImpliedRole(String role, Long accountId) throws Exception {
		DataObject accountTechs = DataAccessUtil.getInstance().get("TechnicianAccountMapping",
				new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), accountId, Criteria.EQUAL));
		Map roleHolders = getTechsWithRole(role);
		Map techs = new LinkedHashMap();
		Iterator rows = accountTechs.getRows("TechnicianAccountMapping");
		while (rows.hasNext()) {
			Object techId = ((Row) rows.next()).get("TECHNICIANID");
			if (roleHolders.containsKey(techId)) {
				techs.put(techId, roleHolders.get(techId));
			}
		}
		return techs;
	}

	/**
	 * Replaces the mapping rows of a parent on update: the stored rows of the table whose mapCol
	 * holds parentId are deleted, and one row per value (mapCol parentId, valueCol the value) is
	 * added to the DataObject, to be written with it; an empty value (none given, "[]") adds no row.
	 */
	public void setUpdateTempRow(DataObject dobj, String table, Column mapCol, Column valueCol, String parentId, String[] values) throws Exception {
		DataAccessUtil.getInstance().delete(new Criteria(mapCol, parentId, Criteria.EQUAL));
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null || values[i].trim().isEmpty() || "[]".equals(values[i].trim())) {
				continue;
			}
			Row row = new Row(table);
			row.set(mapCol.getColumnName(), parentId);
			row.set(valueCol.getColumnName(), values[i]);
			dobj.addRow(row);
		}
	}

	/**
	 * The login branding of an account: the cookies ACC_ID_C (cli, the account id), LOG_IMG_C
	 * (limg, its login logo), HEAD_IMG_C (himg, its header logo) and Login_URI_C (oname, its login
	 * path), and the values ACC_ID, LOG_IMG and HEAD_IMG; what the account lacks is empty.
	 */
	public Hashtable getLoginCookies(Long accountId) throws Exception {
		Row account = DataAccessUtil.getInstance().get("AccountDefinition",
				new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, Criteria.EQUAL)).getRow("AccountDefinition");
		String loginImage = (account == null || account.get("LOGIN_LOGO") == null) ? "" : (String) account.get("LOGIN_LOGO");
		String headerImage = (account == null || account.get("HEAD_LOGO") == null) ? "" : (String) account.get("HEAD_LOGO");
		String loginUrl = (account == null || account.get("LOGINURL") == null) ? "" : (String) account.get("LOGINURL");
		Hashtable loginHash = new Hashtable();
		loginHash.put("ACC_ID_C", new Cookie("cli", accountId.toString()));
		loginHash.put("LOG_IMG_C", new Cookie("limg", loginImage));
		loginHash.put("HEAD_IMG_C", new Cookie("himg", headerImage));
		loginHash.put("Login_URI_C", new Cookie("oname", loginUrl));
		loginHash.put("ACC_ID", accountId);
		loginHash.put("LOG_IMG", loginImage);
		loginHash.put("HEAD_IMG", headerImage);
		return loginHash;
	}

	/** A request to an account's login path (/acme/...) tells the page that path (request attribute ACCOUNT_URI). */
	public void handleForAccountURI(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String[] path = request.getServletPath().split("/");
		if (path.length > 1 && AccountUtil.getInstance().getAccountForLoginUrl(path[1]) != null) {
			request.setAttribute("ACCOUNT_URI", path[1]);
		}
	}

	/** Account cookies are set unless the user's own account (given) no longer exists. */
	public boolean canSetAccountCookies(Long userAccount) throws Exception {
		return userAccount == null || !DataAccessUtil.getInstance().get("AccountDefinition",
				new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), userAccount, Criteria.EQUAL)).isEmpty();
	}

	/** The account information icon shows for technicians. */
	public Object isAccInfoIconEnabledForUser(Long userId) throws Exception {
		return Boolean.valueOf(ServiceDeskUtil.getInstance().isTechnicianCheck(userId));
	}

	private static Map<Long, String> toGroups(SelectQuery query, Integer maxCount, String searchText) throws Exception {
		List<Row> groups = new ArrayList<Row>();
		Iterator rows = DataAccessUtil.getInstance().get(query).getRows("QueueDefinition");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			if (searchText == null || ((String) row.get("QUEUENAME")).toLowerCase(Locale.ROOT).contains(searchText.toLowerCase(Locale.ROOT))) {
				groups.add(row);
			}
		}
		groups.sort((a, b) -> ((String) a.get("QUEUENAME")).compareToIgnoreCase((String) b.get("QUEUENAME")));
		Map<Long, String> map = new LinkedHashMap<Long, String>();
		for (Row row : groups) {
			if (maxCount != null && map.size() >= maxCount) {
				break;
			}
			map.put((Long) row.get("QUEUEID"), (String) row.get("QUEUENAME"));
		}
		return map;
	}


	private static Logger logger = Logger.getLogger(MSPDeskUtil.class.getName());

	private static Row firstRow(String table, String column, Object value) throws Exception {
		return DataAccess.get(table, new Criteria(Column.getColumn(table, column), value, Criteria.EQUAL)).getRow(table);
	}

	/** The account of the request, or null. */
	public Long getWOAccountId(Long woId) throws Exception {
		Row row = firstRow("WorkOrderAccountMapping", "WORKORDERID", woId);
		return (row == null) ? null : (Long) row.get("ACCOUNTID");
	}

	/** The account of a purchase order: the account of its site. */
	public Long getPOAccountId(Long poId) throws Exception {
		Row row = firstRow("PurchaseOrder", "PURCHASEORDERID", poId);
		return (row == null || row.get("SITEID") == null) ? null : AccountUtil.getInstance().getAccountForSite((Long) row.get("SITEID"));
	}

	/** The account of a record of a module (problem, change): <Module>AccountMapping.ACCOUNTID by <MODULE>ID. */
	public Long getEntityAccountID(String module, Long moduleId) throws Exception {
		String name = module.substring(0, 1).toUpperCase() + module.substring(1).toLowerCase();
		Row row = firstRow(name + "AccountMapping", module.toUpperCase() + "ID", moduleId);
		return (row == null) ? null : (Long) row.get("ACCOUNTID");
	}

	/** The accounts of a template (a new list; null as an entry for a mapping of no account), or null when it has none. */
	public ArrayList<Long> getAccountsForTemplate(Long templateId) throws Exception {
		String table = Boolean.TRUE.equals(ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId)) ? "ServiceTempAccMapping" : "ReqtempAccountMapping";
		ArrayList<Long> accounts = new ArrayList<Long>();
		Iterator rows = DataAccess.get(table, new Criteria(Column.getColumn(table, "TEMPLATEID"), templateId, Criteria.EQUAL)).getRows(table);
		while (rows.hasNext()) {
			Long accountId = (Long) ((Row) rows.next()).get("ACCOUNTID");
			if (!accounts.contains(accountId)) {
				accounts.add(accountId);
			}
		}
		return accounts.isEmpty() ? null : accounts;
	}

	/** Category id to name: the account's categories, with the common ones (mapped to no account) when includeCommon. */
	public Map getCategoryHash(Long accountId, boolean includeCommon, boolean includeDeleted) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
		query.addJoin(new Join("CategoryDefinition", "CategoryAccountMapping", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("CategoryDefinition", "*"));
		Criteria criteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), accountId, Criteria.EQUAL);
		if (includeCommon) {
			criteria = criteria.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null, Criteria.EQUAL));
		}
		if (!includeDeleted) {
			criteria = criteria.and(new Criteria(Column.getColumn("CategoryDefinition", "ISDELETED"), Boolean.TRUE, Criteria.NOT_EQUAL)
					.or(new Criteria(Column.getColumn("CategoryDefinition", "ISDELETED"), null, Criteria.EQUAL)));
		}
		query.setCriteria(criteria);
		Map<Long, String> categories = new LinkedHashMap<Long, String>();
		Iterator rows = DataAccess.get(query).getRows("CategoryDefinition");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			categories.put((Long) row.get("CATEGORYID"), (String) row.get("CATEGORYNAME"));
		}
		return categories;
	}

	/** The additional fields of users (ColumnAliases of UserAdditionalFields) of a module's templates: [1] aliases, [3] columns; null when none. */
	public Vector getCustomModuleFieldsForTemplate(String module) throws Exception {
		Vector fields = ServiceDeskUtil.getInstance().getUserDefinedFields(module + "AdditionalFields");
		return fields.isEmpty() ? null : fields;
	}

	/** The assets shared with the account: table Resources by RESOURCEID, or table CI by the CIID of the shared resources. */
	public Criteria getShareAssetCriteria(Long accountId, String table) throws Exception {
		return getShareAssetCriteria(accountId, table, Criteria.IN);
	}

	/** The assets shared with the account, with the comparator given (IN, or NOT IN for those not shared). */
	public Criteria getShareAssetCriteria(Long accountId, String table, int comparator) throws Exception {
		SelectQuery shared = new SelectQueryImpl(Table.getTable("ShareAssetsToAccountMapping"));
		shared.setCriteria(new Criteria(Column.getColumn("ShareAssetsToAccountMapping", "ACCOUNTID"), accountId, Criteria.EQUAL));
		if ("CI".equals(table)) {
			shared.addJoin(new Join("ShareAssetsToAccountMapping", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
			shared.addSelectColumn(Column.getColumn("Resources", "CIID"));
			return new Criteria(Column.getColumn("CI", "CIID"), new DerivedColumn("CIID", shared), comparator);
		}
		shared.addSelectColumn(Column.getColumn("ShareAssetsToAccountMapping", "RESOURCEID"));
		return new Criteria(Column.getColumn(table, "RESOURCEID"), new DerivedColumn("RESOURCEID", shared), comparator);
	}

	/** The user of the name, within the site (the site of the user's department) and the account (the requester's) when they are given; null for none. */
	public Long getUserIdForUserNameSite(Object domain, String userName, Long siteId, Long accountId) throws Exception {
		Iterator rows = DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, Criteria.EQUAL, false)).getRows("AaaUser");
		while (rows.hasNext()) {
			Long userId = (Long) ((Row) rows.next()).get("USER_ID");
			if ((siteId == null || siteId.equals(ServiceDeskUtil.getInstance().getUserSite(userId)))
					&& (accountId == null || accountId.equals(AccountUtil.getInstance().getRequesterAccount(userId)))) {
				return userId;
			}
		}
		return null;
	}

	/** Whether the account has an outgoing mail server of its own that is enabled (OutgoingMailServer, OutgoingEWSServer or GraphMailServer mapped to it). */
	public boolean isAccountBasedOugoingConfigured(Long accountId) throws Exception {
		String[][] servers = {{"OutgoingMailServer", "SERVERID", "OutgoingMailAccountMapping", "SERVERID"}, {"OutgoingEWSServer", "ID", "OutgoingEWSAccountMapping", "EWS_SERVER_ID"},
				{"GraphMailServer", "ID", "GraphMailServerAccountMapping", "GRAPH_MAIL_SERVER_ID"}};
		for (String[] server : servers) {
			SelectQuery query = new SelectQueryImpl(Table.getTable(server[0]));
			query.addJoin(new Join(server[0], server[2], new String[]{server[1]}, new String[]{server[3]}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(server[0], "*"));
			query.setCriteria(new Criteria(Column.getColumn(server[2], "ACCOUNTID"), accountId, Criteria.EQUAL)
					.and(new Criteria(Column.getColumn(server[0], "ISENABLED"), Boolean.TRUE, Criteria.EQUAL)));
			if (!DataAccess.get(query).isEmpty()) {
				return true;
			}
		}
		return false;
	}

	/** The accounts with an enabled outgoing mail server of their own, by its kind: javamail, ews, graph (each a list, maybe empty). */
	public java.util.HashMap<String, ArrayList<Long>> getOutgoingMailCoinfiguredAccounts() throws Exception {
		String[][] servers = {{"javamail", "OutgoingMailServer", "SERVERID", "OutgoingMailAccountMapping", "SERVERID"}, {"ews", "OutgoingEWSServer", "ID", "OutgoingEWSAccountMapping", "EWS_SERVER_ID"},
				{"graph", "GraphMailServer", "ID", "GraphMailServerAccountMapping", "GRAPH_MAIL_SERVER_ID"}};
		java.util.HashMap<String, ArrayList<Long>> accounts = new java.util.HashMap<String, ArrayList<Long>>();
		for (String[] server : servers) {
			SelectQuery query = new SelectQueryImpl(Table.getTable(server[3]));
			query.addJoin(new Join(server[3], server[1], new String[]{server[4]}, new String[]{server[2]}, Join.INNER_JOIN));
			query.addSelectColumn(Column.getColumn(server[3], "*"));
			query.setCriteria(new Criteria(Column.getColumn(server[1], "ISENABLED"), Boolean.TRUE, Criteria.EQUAL));
			ArrayList<Long> ids = new ArrayList<Long>();
			Iterator rows = DataAccess.get(query).getRows(server[3]);
			while (rows.hasNext()) {
				ids.add((Long) ((Row) rows.next()).get("ACCOUNTID"));
			}
			accounts.put(server[0], ids);
		}
		return accounts;
	}

	/** Whether the signed-in user may see the billing contract of a request (role ViewContract). */
	public boolean hasPermissionToViewAssociatedBillingContract() throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract");
	}

	/** The id of an MSP module (MSPModules) by its name. */
	public Long getMSPModuleId(String moduleName) throws Exception {
		Row row = firstRow("MSPModules", "MODULENAME", moduleName);
		return (row == null) ? null : (Long) row.get("MODULEID");
	}

	/** Whether a record of the module is for all accounts: a solution whose user groups (SolutionUGMapping) are of no account. */
	public Object isAssociatedToAllAcc(Long id, Long moduleId) throws Exception {
		Row module = firstRow("MSPModules", "MODULEID", moduleId);
		if (module == null || !"Solution".equals(module.get("MODULENAME"))) {
			throw new IllegalArgumentException("No account association of module " + moduleId);
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("SolutionUGMapping"));
		query.addJoin(new Join("SolutionUGMapping", "UserGroupsAccMapping", new String[]{"USERGROUPID"}, new String[]{"USERGROUPID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SolutionUGMapping", "SOLUTIONID"), id, Criteria.EQUAL));
		return DataAccess.get(query).isEmpty();
	}

	/** A requester of the MSP organization. */
	public boolean isMSPRequester(Long userId) throws Exception {
		Long accountId = AccountUtil.getInstance().getRequesterAccount(userId);
		return accountId != null && AccountUtil.getInstance().isMSPOrganization(accountId);
	}

	/** Whether a request may have a requester of another account (GlobalConfig Requester, ALLOW_ACROSS_ACCOUNTS). */
	public boolean allowRequesterAcrossAccount() throws Exception {
		return getGlobalconfigBooleanValue("Requester", "ALLOW_ACROSS_ACCOUNTS");
	}

	public boolean getGlobalconfigBooleanValue(String category, String parameter) throws Exception {
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category));
	}

	/** The date formats a contract's bill may use (AccountContract.REPORTDATEFORMAT): each format with today in it, as [format, example] pairs. */
	public Object getDefaultDateFormatsList() throws Exception {
		ArrayList formats = new ArrayList();
		for (String format : new String[]{"dd/MM/yyyy", "MM/dd/yyyy", "yyyy-MM-dd", "dd MMM yyyy", "MMM dd, yyyy"}) {
			formats.add(new Object[]{format, new java.text.SimpleDateFormat(format).format(new java.util.Date())});
		}
		return formats;
	}

	/** Whether a general task needs an account (GlobalConfig GeneralTasks/ACCOUNT_MANDATORY). */
	public boolean getGeneralTaskAccountMandatory() throws Exception {
		return getGlobalconfigBooleanValue("GeneralTasks", "ACCOUNT_MANDATORY");
	}

	/** The users to notify of an escalation (EscalateToN of the ESCALATETOID, shared by all help desks). */
	public Vector getNotifyUsersForAllHelpDesk(Long escalateToId) throws Exception {
		Vector users = new Vector();
		Iterator rows = DataAccess.get("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, Criteria.EQUAL)).getRows("EscalateToN");
		while (rows.hasNext()) {
			users.add(((Row) rows.next()).get("USERID"));
		}
		return users;
	}

	/** The site of {id} or {name} (a site of some account); 4001 when there is none. */
	public Long validateAndGetSiteID(JSONObject siteJSON) throws Exception {
		Criteria criteria = siteJSON.has("id") ? new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteJSON.getLong("id"), Criteria.EQUAL)
				: new Criteria(Column.getColumn("SDOrganization", "NAME"), siteJSON.optString("name"), Criteria.EQUAL, false);
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		query.addJoin(new Join("SDOrganization", "AccountSiteMapping", new String[]{"ORG_ID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.setCriteria(criteria);
		Row row = DataAccess.get(query).getRow("SDOrganization");
		if (row == null) {
			throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg", "site", 4001, "site");
		}
		return (Long) row.get("ORG_ID");
	}

	/** Whether the signed-in user may set a worklog billable or not: an SDAdmin, or a holder of the role ModifyIsBillable. */
	public boolean canModifyIsBillableWorkLogField() throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("ModifyIsBillable");
	}

	/** Whether the signed-in user may choose the contract of a request's worklog: an SDAdmin, or a holder of the role AssociateContract. */
	public boolean hasPermissionToAssociateContract() throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("AssociateContract");
	}

	/** The time rounded to whole blocks (up, or down); no block leaves it as it is. */
	public Long roundOff(Long time, Long block, boolean up) {
		if (time == null || block == null || block <= 0) {
			return time;
		}
		long blocks = time / block + ((up && time % block != 0) ? 1 : 0);
		return blocks * block;
	}

	/** The site of the request (WorkOrder.SITEID), or null. */
	public Long getSiteForWorkOrder(Long woId) throws Exception {
		Row row = firstRow("WorkOrder", "WORKORDERID", woId);
		return (row == null) ? null : (Long) row.get("SITEID");
	}

	/**
	 * Whether V3 lists and reads of account-shared records are limited to the caller's accounts:
	 * for every API user who cannot see all accounts (the flag, list or single read, scopes the
	 * same way here).
	 */
	public boolean isAccountScopingNeededForV3API(boolean forList) throws Exception {
		return !canUserViewAllAccountsInAPIContext();
	}

	/** Whether the user of the V3 call sees every account (com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil). */
	public boolean canUserViewAllAccountsInAPIContext() {
		try {
			return com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil.getInstance().canUserViewAll(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
		} catch (Exception e) {
			return false;
		}
	}

	/** The account of a software licence agreement: the account of its site (LicenseAgreement.SITEID), or null. */
	public Long getAgreementAccount(Long agreementId) throws Exception {
		Row row = DataAccess.get("LicenseAgreement", new Criteria(Column.getColumn("LicenseAgreement", "AGREEMENTID"), agreementId, Criteria.EQUAL)).getRow("LicenseAgreement");
		return (row == null || row.get("SITEID") == null) ? null : AccountUtil.getInstance().getAccountForSite((Long) row.get("SITEID"));
	}

	/** Category id to name of the categories of any of the accounts (getCategoryHash of each). */
	public Map getCategoryHash(Long[] accountIds, boolean includeCommon, boolean includeDeleted) throws Exception {
		Map categories = new LinkedHashMap();
		for (Long accountId : accountIds) {
			categories.putAll(getCategoryHash(accountId, includeCommon, includeDeleted));
		}
		if (accountIds.length == 0 && includeCommon) {
			categories.putAll(getCategoryHash((Long) null, true, includeDeleted));
		}
		return categories;
	}

	/** A GlobalConfig flag ("true"/"false"); the default when it is not set. */
	public boolean getGlobalconfigBooleanValue(String category, String parameter, boolean defaultValue) throws Exception {
		String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
		return (value == null) ? defaultValue : Boolean.parseBoolean(value);
	}

	/** The rows (SDOrganization, SiteDefinition) of those of the sites that are not deleted (AccountSiteMapping.ISDELETED). */
	public DataObject getNotDeletedSites(Long[] siteIds) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		query.addJoin(new Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
		query.addJoin(new Join("SDOrganization", "AccountSiteMapping", new String[]{"ORG_ID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteIds, Criteria.IN)
				.and(new Criteria(Column.getColumn("AccountSiteMapping", "ISDELETED"), Boolean.TRUE, Criteria.NOT_EQUAL)
						.or(new Criteria(Column.getColumn("AccountSiteMapping", "ISDELETED"), null, Criteria.EQUAL))));
		return DataAccess.get(query);
	}

	/** The technicians of any of the accounts who hold the role: user id to {NAME, EMAILID}. */
	public java.util.HashMap getTechDetailsWithEmailForRole(String role, Long[] accountIds) throws Exception {
		java.util.HashMap technicians = new java.util.HashMap();
		for (Long accountId : accountIds) {
			Map holders = getTechsWithImpliedRole(role, accountId);
			for (Object userId : holders.keySet()) {
				java.util.HashMap details = new java.util.HashMap();
				details.put("NAME", holders.get(userId));
				details.put("EMAILID", ServiceDeskUtil.getInstance().getUserEMailID((Long) userId));
				technicians.put(userId, details);
			}
		}
		return technicians;
	}

	/**
	 * The sites whose settings refer to the site (SiteConfigSettings REFER_TO_SITE_ID) refer to the
	 * new site instead; -1: to none, the default settings. oldSiteConfSettingDO holds the site's
	 * own settings, which go with it.
	 */
	public void handleUserSiteMappingForReferSite(Long siteId, DataObject oldSiteConfSettingDO, Long newReferSiteId) throws Exception {
		DataObject referring = DataAccess.get("SiteConfigSettings", new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), siteId, Criteria.EQUAL));
		Iterator rows = referring.getRows("SiteConfigSettings");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			boolean toDefault = Long.valueOf(-1L).equals(newReferSiteId);
			row.set("REFER_TO_SITE_ID", toDefault ? null : newReferSiteId);
			row.set("SETTINGDETAIL", toDefault ? "default" : "refer");
			referring.updateRow(row);
		}
		DataAccess.update(referring);
	}

	/** The active technicians of the site (UserSiteMapping): id to name. */
	public Map getTechniciansForSite(Long siteId) throws Exception {
		return getTechniciansForSites(Arrays.asList(siteId), true);
	}

	/** The technicians of the sites (UserSiteMapping), each once (only those active, SDUser.STATUS, if asked): id to name, by name. */
	public Map getTechniciansForSites(List<Long> siteIds, boolean isActiveOnly) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser", "UserSiteMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUser", "PortalTechnicians", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		Criteria criteria = new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteIds.toArray(), Criteria.IN);
		if (isActiveOnly) {
			query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
			criteria = criteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", Criteria.EQUAL));
		}
		query.setCriteria(criteria);
		List<Row> rows = new ArrayList<Row>();
		Iterator it = DataAccess.get(query).getRows("AaaUser");
		while (it.hasNext()) {
			rows.add((Row) it.next());
		}
		rows.sort((a, b) -> String.valueOf(a.get("FIRST_NAME")).compareToIgnoreCase(String.valueOf(b.get("FIRST_NAME"))));
		Map<Long, String> techs = new LinkedHashMap<Long, String>();
		for (Row row : rows) {
			techs.put((Long) row.get("USER_ID"), (String) row.get("FIRST_NAME"));
		}
		return techs;
	}

	/**
	 * Turns the notifications (internal names) on for the accounts (NotificationAccountMapping;
	 * no accounts: all of them): "globalassociate" and "associate" only turn them on,
	 * "bulkassociate" also turns the accounts' other notifications off, "dissociate" turns them
	 * off; no task changes nothing.
	 */
	public void updateNotificationStatus(String[] notificationNames, Object[] accountIds, String task) throws Exception {
		if (task == null) {
			return;
		}
		Object[] accounts = (accountIds == null || accountIds.length == 0) ? AccountUtil.getInstance().getAllAccounts().keySet().toArray() : accountIds;
		List<Long> ids = new ArrayList<Long>();
		for (Object account : accounts) {
			ids.add(Long.valueOf(account.toString()));
		}
		Criteria ofAccounts = new Criteria(Column.getColumn("NotificationAccountMapping", "ACCOUNTID"), ids.toArray(), Criteria.IN);
		DataAccess.delete("bulkassociate".equals(task) ? ofAccounts
				: ofAccounts.and(new Criteria(Column.getColumn("NotificationAccountMapping", "NOTIFYNAME"), notificationNames, Criteria.IN)));
		DataObject mappings = DataAccess.constructDataObject();
		for (Long account : "dissociate".equals(task) ? new ArrayList<Long>() : ids) {
			for (String name : notificationNames) {
				Row row = new Row("NotificationAccountMapping");
				row.set("NOTIFYNAME", name);
				row.set("ACCOUNTID", account);
				mappings.addRow(row);
			}
		}
		DataAccess.add(mappings);
	}

	/**
	 * Whether the signed-in user may change the item of the module ("WindowsDomain": a domain,
	 * SharedDomainAccMapping; "Ldap": an LDAP configuration, LDAPAccountMapping): a new item (no
	 * id), an item of no account, or one shared with one of the user's accounts.
	 */
	public boolean isUserAuthorised(String id, String module) throws Exception {
		if (id == null || id.trim().isEmpty()) {
			return true;
		}
		String table = "Ldap".equals(module) ? "LDAPAccountMapping" : "SharedDomainAccMapping";
		String idColumn = "Ldap".equals(module) ? "LDAPID" : "DOMAINID";
		Iterator rows = DataAccess.get(table, new Criteria(Column.getColumn(table, idColumn), Long.valueOf(id), Criteria.EQUAL)).getRows(table);
		if (!rows.hasNext()) {
			return true;
		}
		List userAccounts = AccountUtil.getInstance().getUserAccounts();
		while (rows.hasNext()) {
			if (userAccounts.contains(((Row) rows.next()).get("ACCOUNTID"))) {
				return true;
			}
		}
		return false;
	}

	/** Replaces the accounts of an item: the table's rows of itemId are deleted, one row per account added. A null or empty itemId (the form's id field left empty) is the item the platform's action has just added in this request (its id the request attribute named as the item column). */
	public void updateItemAccounts(String table, Column itemCol, Column accCol, String itemId, String[] accIds) throws Exception {
		if ((itemId == null || itemId.trim().isEmpty()) && com.adventnet.servicedesk.utils.MSPThreadLocal.get() != null) {
			itemId = String.valueOf(((HttpServletRequest) com.adventnet.servicedesk.utils.MSPThreadLocal.get().get("15")).getAttribute(itemCol.getColumnName()));
		}
		DataAccess.delete(new Criteria(itemCol, Long.valueOf(itemId), Criteria.EQUAL));
		DataObject dobj = DataAccess.constructDataObject();
		for (String accId : accIds) {
			Row row = new Row(table);
			row.set(itemCol.getColumnName(), Long.valueOf(itemId));
			row.set(accCol.getColumnName(), Long.valueOf(accId));
			dobj.addRow(row);
		}
		DataAccess.add(dobj);
	}

	/** Department id to name of the departments in a site of the accounts (null: every department). */
	public Map getDepartmentsForAccounts(Long[] accountIds) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		query.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		query.setCriteria((accountIds == null) ? null : new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, Criteria.IN));
		Map<Long, String> departments = new LinkedHashMap<Long, String>();
		Iterator rows = DataAccess.get(query).getRows("DepartmentDefinition");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			departments.put((Long) row.get("DEPTID"), (String) row.get("DEPTNAME"));
		}
		return departments;
	}

	/** Support group id to name of the accounts (null: all groups). */
	public Map getQueueListForAccounts(Long[] accountIds) throws Exception {
		return getQueueListForAccounts(accountIds, null, null, null, null);
	}

	/** Subcategory id to name: the subcategories of the account's categories (getCategoryHash). */
	public Map getSubCategoryHash(Long accountId, boolean includeCommon) throws Exception {
		return getChildren("SubCategoryDefinition", "SUBCATEGORYID", "CATEGORYID", getCategoryHash(accountId, includeCommon, false).keySet());
	}

	/** Subcategory id to name of any of the accounts. */
	public Map getSubCategoryHash(Long[] accountIds, boolean includeCommon) throws Exception {
		return getChildren("SubCategoryDefinition", "SUBCATEGORYID", "CATEGORYID", getCategoryHash(accountIds, includeCommon, false).keySet());
	}

	/** Item id to name: the items of the account's subcategories. */
	public Map getItem(Long accountId) throws Exception {
		return getChildren("ItemDefinition", "ITEMID", "SUBCATEGORYID", getSubCategoryHash(accountId, true).keySet());
	}

	/** Item id to name of any of the accounts. */
	public Map getItem(Long[] accountIds) throws Exception {
		return getChildren("ItemDefinition", "ITEMID", "SUBCATEGORYID", getSubCategoryHash(accountIds, true).keySet());
	}

	/** id to NAME of the table's rows (not deleted) under one of the parents. */
	private Map getChildren(String table, String idColumn, String parentColumn, java.util.Set parents) throws Exception {
		Map<Long, String> children = new LinkedHashMap<Long, String>();
		if (parents.isEmpty()) {
			return children;
		}
		Criteria criteria = new Criteria(Column.getColumn(table, parentColumn), parents.toArray(), Criteria.IN)
				.and(new Criteria(Column.getColumn(table, "ISDELETED"), Boolean.TRUE, Criteria.NOT_EQUAL));
		Iterator rows = DataAccess.get(table, criteria).getRows(table);
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			children.put((Long) row.get(idColumn), (String) row.get("NAME"));
		}
		return children;
	}

	/** The billing marks a rule can set on a request: the history operation to its label. */
	public Map getHashForMarkRequestAs() throws Exception {
		Map<String, String> marks = new LinkedHashMap<String, String>();
		marks.put("REQBILL", "Billed");
		marks.put("REQNONBILL", "Not Billed");
		return marks;
	}

	/** The change templates (ChangeTemplate, NAME its name) of any of the accounts (ChangeTempAccMapping), with those of all accounts when includeAll. */
	public DataObject getChgTemplateAccountDO(Long[] accountIds, boolean includeAll) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ChangeTemplate"));
		query.addJoin(new Join("ChangeTemplate", "ChangeTempAccMapping", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("ChangeTemplate", "*"));
		Criteria criteria = new Criteria(Column.getColumn("ChangeTempAccMapping", "ACCOUNTID"), accountIds, Criteria.IN);
		if (includeAll) {
			criteria = criteria.or(new Criteria(Column.getColumn("ChangeTemplate", "ALL_ACCOUNTS"), Boolean.TRUE, Criteria.EQUAL));
		}
		query.setCriteria(criteria);
		return DataAccess.get(query);
	}

	/** The departments (DepartmentDefinition rows, not deleted) of the sites of the accounts. */
	public DataObject getDepartmentsForAccountsDO(Long[] accountIds) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
		query.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, Criteria.IN)
				.and(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.TRUE, Criteria.NOT_EQUAL)
						.or(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), null, Criteria.EQUAL))));
		return DataAccess.get(query);
	}

	public List getDepartmentIDsForAccounts(Long[] accountIds) throws Exception {
		List<Object> ids = new ArrayList<Object>();
		Iterator rows = getDepartmentsForAccountsDO(accountIds).getRows("DepartmentDefinition");
		while (rows.hasNext()) {
			ids.add(((Row) rows.next()).get("DEPTID"));
		}
		return ids;
	}

	/** The categories (CategoryDefinition rows) not deleted of the account, with the common ones when includeCommon. */
	public DataObject getEnabledCategories(Long accountId, boolean includeCommon) throws Exception {
		Map categories = getCategoryHash(accountId, includeCommon, false);
		return DataAccess.get("CategoryDefinition", new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), categories.keySet().toArray(), Criteria.IN));
	}

	/** Whether a worklog may carry a contract of its own: GlobalConfig (AssociateContract, WorklogLevelContract) on. */
	public boolean canChangeContractAtWorklogLevel() throws Exception {
		return getGlobalconfigBooleanValue("AssociateContract", "WorklogLevelContract");
	}

	/** The logger of the help desk's own classes (com.adventnet.servicedesk), whose level the log page sets. */
	private static final java.util.logging.Logger SERVICEDESK_LOGGER = java.util.logging.Logger.getLogger("com.adventnet.servicedesk");

	/** The level set on the help desk's logger, or null when it takes the global one. */
	public java.util.logging.Level getServiceDeskLoggerLevel() {
		return SERVICEDESK_LOGGER.getLevel();
	}

	public void setServiceDeskLoggerLevel(String level) {
		SERVICEDESK_LOGGER.setLevel(java.util.logging.Level.parse(level));
	}

	/** The help desk's logger takes the global level again. */
	public void resetServiceDeskLoggerLevel() {
		SERVICEDESK_LOGGER.setLevel(null);
	}

	/** A key holder for a new row of the table, to put in the rows that refer to it before it is written. */
	public static com.adventnet.persistence.internal.UniqueValueHolder getUVHForColumn(String tableName, String columnName) {
		return new com.adventnet.persistence.internal.UniqueValueHolder(tableName, columnName);
	}

	/** The categories (CategoryDefinition rows) of the accounts, with the common ones when includeCommon (no accounts: all), the deleted ones left out when activeOnly. */
	public DataObject getCategoryDO(Long[] accountIds, boolean includeCommon, boolean activeOnly) throws Exception {
		Criteria criteria = null;
		if (accountIds != null) {
			criteria = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), getCategoryHash(accountIds, includeCommon, !activeOnly).keySet().toArray(), Criteria.IN);
		} else if (activeOnly) {
			criteria = new Criteria(Column.getColumn("CategoryDefinition", "ISDELETED"), Boolean.TRUE, Criteria.NOT_EQUAL);
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
		query.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
		query.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"));
		query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("CategoryDefinition", "CATEGORYNAME"), true));
		query.setCriteria(criteria);
		return DataAccess.get(query);
	}

	/**
	 * Maps each item to the accounts (one row each in the table), its earlier accounts removed first
	 * when replace: once all ids are read, in one transaction with the add.
	 */
	public void addItemsToAccounts(String table, Column itemCol, Column accCol, String[] itemIds, String[] accIds, boolean replace) throws Exception {
		DataObject mappings = DataAccess.constructDataObject();
		for (String itemId : itemIds) {
			for (String accId : (accIds == null) ? new String[0] : accIds) {
				Row row = new Row(table);
				row.set(itemCol.getColumnName(), Long.valueOf(itemId));
				row.set(accCol.getColumnName(), Long.valueOf(accId));
				mappings.addRow(row);
			}
		}
		DataAccess.getTransactionManager().begin();
		try {
			for (String itemId : replace ? itemIds : new String[0]) {
				DataAccess.delete(new Criteria(itemCol, Long.valueOf(itemId), Criteria.EQUAL));
			}
			DataAccess.add(mappings);
			DataAccess.getTransactionManager().commit();
		} catch (Exception e) {
			DataAccess.getTransactionManager().rollback();
			throw e;
		}
	}

	/** Clears the template's defaults that belong to an account (site, support group, technician), once its accounts change. */
	public void setNullValues(Long templateId) throws Exception {
		com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("RequestTemplate_List");
		query.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, Criteria.EQUAL));
		query.setUpdateColumn("SITEID", null);
		query.setUpdateColumn("QUEUEID", null);
		query.setUpdateColumn("OWNERID", null);
		DataAccess.update(query);
	}

	/** The requesters of the account (RequesterAccountMapping) who hold the role. */
	public ArrayList getUsersWithRole(String role, Long accountId) throws Exception {
		ArrayList<Long> users = new ArrayList<Long>();
		Iterator rows = DataAccess.get("RequesterAccountMapping", new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accountId, Criteria.EQUAL)).getRows("RequesterAccountMapping");
		while (rows.hasNext()) {
			Long userId = (Long) ((Row) rows.next()).get("USERID");
			if (ServiceDeskUtil.getInstance().isUserContainsRole(role, userId)) {
				users.add(userId);
			}
		}
		return users;
	}

	/** The MSP notifications (shown names) of the account, each on or off (NotificationAccountMapping). */
	public Hashtable<String, Boolean> getEnabledNotifications(Long accountId) throws Exception {
		Hashtable<String, Boolean> notifications = new Hashtable<String, Boolean>();
		for (Map.Entry<String, String> notification : com.adventnet.servicedesk.setup.action.MSPDefaultConfigAction.NOTIFYHASH.entrySet()) {
			notifications.put(notification.getValue(), isNotificationEnabled(notification.getKey(), accountId));
		}
		return notifications;
	}

	/** Whether the notification (its internal name) is on for the account. */
	public boolean isNotificationEnabled(String notificationName, Long accountId) throws Exception {
		return !DataAccess.get("NotificationAccountMapping", new Criteria(Column.getColumn("NotificationAccountMapping", "NOTIFYNAME"), notificationName, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("NotificationAccountMapping", "ACCOUNTID"), accountId, Criteria.EQUAL))).isEmpty();
	}

	/** The user of the name (AaaUser.FIRST_NAME, ignoring case) who is a requester of the account (null: of any), the first by id; or null. */
	public Long getUserID(String userName, Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("AaaUser", "USER_ID"), true));
		Criteria criteria = new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userName, Criteria.EQUAL, false);
		if (accountId != null) {
			query.addJoin(new Join("AaaUser", "RequesterAccountMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
			criteria = criteria.and(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accountId, Criteria.EQUAL));
		}
		query.setCriteria(criteria);
		Row row = DataAccess.get(query).getRow("AaaUser");
		return (row == null) ? null : (Long) row.get("USER_ID");
	}

	/** Whether one of the sites is the default site of its account. */
	public Boolean chkDefaultSiteforaccount(String[] siteIds) throws Exception {
		for (String siteId : siteIds) {
			Long accountId = AccountUtil.getInstance().getAccountForSite(Long.valueOf(siteId));
			if (accountId != null && Long.valueOf(siteId).equals(AccountUtil.getInstance().getDefaultSiteForAccount(accountId))) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/** The mail domains whose requesters are not put in an account by their domain (RequesterAssociationExcludedDomains). */
	public ArrayList<String> getRequesterAssociationExcludedDomains() throws Exception {
		ArrayList<String> domains = new ArrayList<String>();
		Iterator rows = DataAccess.get("RequesterAssociationExcludedDomains", (Criteria) null).getRows("RequesterAssociationExcludedDomains");
		while (rows.hasNext()) {
			domains.add((String) ((Row) rows.next()).get("DOMAINNAME"));
		}
		return domains;
	}

	/** The map ordered by its values. */
	public Map sortMapByValue(Map map) {
		List<Map.Entry> entries = new ArrayList<Map.Entry>(map.entrySet());
		entries.sort((a, b) -> ((Comparable) a.getValue()).compareTo(b.getValue()));
		Map sorted = new LinkedHashMap();
		for (Map.Entry entry : entries) {
			sorted.put(entry.getKey(), entry.getValue());
		}
		return sorted;
	}

	/** Whether the site is one of a site of the signed-in user's accounts. */
	public boolean isUserAllowedForSite(Long siteId) throws Exception {
		Long accountId = AccountUtil.getInstance().getAccountForSite(siteId);
		return accountId != null && AccountUtil.getInstance().getUserAccounts().contains(accountId);
	}

	/** The allowed values by account of the template's fields, for the account of the request (accountId, else persistentAccountId). */
	public JSONObject getRuleFieldJSON(String module, String templateId, JSONObject fieldJSON, HttpServletRequest request) throws Exception {
		String accountId = request.getParameter("accountId");
		return getRuleFieldJSON((accountId != null) ? accountId : request.getParameter("persistentAccountId"), module, templateId, fieldJSON, request);
	}

	/**
	 * The allowed values of the template's fields that depend on the account: of each field
	 * (field name to column, or column to field name) whose column is SITEID (the sites),
	 * QUEUEID (the support groups), CATEGORYID (the categories) or OWNERID (the technicians):
	 * id to name, under the field's key. The account is the one the request's rules are read for
	 * (MSPCustomThreadLocal "ruleAccountID": a requester's own, else the one given or that of the
	 * rule's site), else the one given; no account (null, "null", 0): the signed-in user's accounts.
	 */
	public JSONObject getRuleFieldJSON(String accountId, String module, String templateId, JSONObject fieldJSON, HttpServletRequest request) throws Exception {
		Object ruleAccount = com.adventnet.mspdesk.servlet.MSPCustomThreadLocal.get("ruleAccountID");
		accountId = (ruleAccount != null) ? ruleAccount.toString() : accountId;
		Long[] accounts = (accountId == null || !accountId.matches("\\d+") || Long.parseLong(accountId) == 0L)
				? (Long[]) AccountUtil.getInstance().getUserAccounts().toArray(new Long[0]) : new Long[]{Long.valueOf(accountId)};
		JSONObject allowed = new JSONObject();
		for (String key : fieldJSON.keySet()) {
			String column = key.matches("[A-Z_]+") ? key : String.valueOf(fieldJSON.get(key));
			Map values = null;
			if ("SITEID".equals(column)) {
				values = AccountUtil.getInstance().getSitesForAccounts(accounts, null, false);
			} else if ("QUEUEID".equals(column)) {
				values = getQueueListForAccounts(accounts);
			} else if ("CATEGORYID".equals(column)) {
				values = getCategoryHash(accounts, true, false);
			} else if ("OWNERID".equals(column)) {
				values = AccountUtil.getInstance().getAccountTechs(accounts, ServiceDeskUtil.getInstance().getUserId());
			}
			if (values != null) {
				allowed.put(key, new JSONObject(values));
			}
		}
		return allowed;
	}

	/** {templates: [{id, name}]} of the change templates of the account and those of all accounts. */
	public JSONObject getChgAccountTemplates(Long accountId, boolean includeAll) throws Exception {
		return getChgAccountTemplates(new Long[]{accountId}, includeAll);
	}

	public JSONObject getChgAccountTemplates(Long[] accountIds, boolean includeAll) throws Exception {
		org.json.JSONArray templates = new org.json.JSONArray();
		java.util.Set<Object> seen = new java.util.HashSet<Object>();
		Iterator rows = getChgTemplateAccountDO(accountIds, includeAll).getRows("ChangeTemplate");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			if (seen.add(row.get("TEMPLATEID"))) {
				templates.put(new JSONObject().put("id", row.get("TEMPLATEID")).put("name", row.get("NAME")));
			}
		}
		return new JSONObject().put("templates", templates);
	}

	/** The category, subcategory and item choices (id to name) of the accounts with the common ones (none: the common ones only). */
	public JSONObject getCSIModel(Long[] accountIds, boolean includeCommon) throws Exception {
		Long[] accounts = (accountIds == null) ? new Long[0] : accountIds;
		Map subcategories = getSubCategoryHash(accounts, includeCommon);
		return new JSONObject().put("categories", new JSONObject(getCategoryHash(accounts, includeCommon, false)))
				.put("subcategories", new JSONObject(subcategories))
				.put("items", new JSONObject(getChildren("ItemDefinition", "ITEMID", "SUBCATEGORYID", subcategories.keySet())));
	}

	/** The AD domains (DomainInfo) of the account, its own (DomainAccountMapping) and those shared with it (SharedDomainAccMapping), by name; account 0: all. */
	public SelectQueryImpl getSqlToGetAllAdDomains(Long accountId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable("DomainInfo"));
		query.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINID"));
		query.addSelectColumn(Column.getColumn("DomainInfo", "DOMAINNAME"));
		query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("DomainInfo", "DOMAINNAME"), true));
		if (accountId != null && accountId != 0L) {
			query.addJoin(new Join("DomainInfo", "DomainAccountMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DomainInfo", "SharedDomainAccMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN));
			query.setCriteria(getAdLoginDomainsCriteria(accountId, false));
		}
		return query;
	}

	/**
	 * The AD domains of the account (its own or shared with it: DomainAccountMapping,
	 * SharedDomainAccMapping); account 0 with showDomain: of the accounts without a login path;
	 * else every domain.
	 */
	public Criteria getAdLoginDomainsCriteria(Long accountId, boolean showDomain) throws Exception {
		Object accounts;
		if (accountId != null && accountId != 0L) {
			accounts = new Long[]{accountId};
		} else if (showDomain) {
			accounts = AccountUtil.getInstance().getAccountsWithoutLoginUrl().toArray();
		} else {
			return new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), null, Criteria.NOT_EQUAL);
		}
		return new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), accounts, Criteria.IN)
				.or(new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), accounts, Criteria.IN));
	}

	/** A GlobalConfig value (category, parameter), or null. */
	public String getGlobalconfigStringValue(String category, String parameter) throws Exception {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
	}

	/** Deletes the user's password-reset links (PasswordResetLink). */
	public void deleteLink(Long userId) throws Exception {
		DataAccess.delete(new Criteria(Column.getColumn("PasswordResetLink", "USERID"), userId, Criteria.EQUAL));
	}

	/**
	 * Sends a one-time password for signing in to the user of the login name: when OTP login is on
	 * (the edition's FeatureConfigurator.IS_OTP_LOGIN_ENABLED and GlobalConfig OTPBasedLogin,
	 * isOTPLoginEnabled) and the user has a mail address, a six-digit code valid for
	 * GlobalConfig OTPBasedLogin/ExpirationMinutes (default 10) is kept (LoginOTP, replacing the
	 * user's earlier one) and mailed: {status: success, message}; else {status: failure, message}.
	 */
	public JSONObject generateAndSendOTP(String loginName, com.adventnet.servicedesk.utils.SDResourceBundle bundle) throws Exception {
		JSONObject result = new JSONObject().put("status", "failure");
		if (!com.calvodex.servicedesk.utils.FeatureConfigurator.IS_OTP_LOGIN_ENABLED || !getGlobalconfigBooleanValue("OTPBasedLogin", "isOTPLoginEnabled")) {
			return result.put("message", bundle.getString("sdp.msp.otp.disabled"));
		}
		Long userId = ServiceDeskUtil.getInstance().getUserIdForLoginName(loginName);
		String mail = (userId == null) ? null : ServiceDeskUtil.getInstance().getUserEMailID(userId);
		if (mail == null || mail.trim().isEmpty()) {
			return result.put("message", bundle.getString("sdp.msp.otp.nomail"));
		}
		String otp = String.format("%06d", new java.security.SecureRandom().nextInt(1000000));
		String minutes = getGlobalconfigStringValue("OTPBasedLogin", "ExpirationMinutes");
		DataAccess.delete(new Criteria(Column.getColumn("LoginOTP", "USERID"), userId, Criteria.EQUAL));
		DataObject dataObject = DataAccess.constructDataObject();
		Row row = new Row("LoginOTP");
		row.set("USERID", userId);
		row.set("OTP", otp);
		row.set("EXPIRYTIME", System.currentTimeMillis() + 60000L * ((minutes == null) ? 10 : Integer.parseInt(minutes)));
		dataObject.addRow(row);
		DataAccess.add(dataObject);
		try {
			com.adventnet.servicedesk.notification.util.NotificationFactory.getInstance().sendMailNotification(mail, bundle.getString("sdp.msp.otp.mail.subject"),
					bundle.getString("sdp.msp.otp.mail.desc", new Object[]{ServiceDeskUtil.getInstance().getUserName(userId), otp}));
		} catch (Exception e) {
			// Not mailed (as to a blocked address): no code is kept, and the answer is that of a user without a mail address.
			logger.log(java.util.logging.Level.INFO, "One-time password not mailed to " + loginName, e);
			DataAccess.delete(new Criteria(Column.getColumn("LoginOTP", "USERID"), userId, Criteria.EQUAL));
			return result.put("message", bundle.getString("sdp.msp.otp.nomail"));
		}
		return result.put("status", "success").put("message", bundle.getString("sdp.msp.otp.sent"));
	}
}
