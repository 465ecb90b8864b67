package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * General MSP helpers: the account of a request (WorkOrderAccountMapping), a purchase order (its
 * site's), a problem or change (<Module>AccountMapping); the accounts of a request template
 * (ServiceTempAccMapping for a service template, else ReqtempAccountMapping); the categories of
 * an account; assets shared with an account (ShareAssetsToAccountMapping); the MSP modules
 * (MSPModules) and requester policies; GlobalConfig flags.
 */
public class MSPDeskUtil {

	private static Logger logger = Logger.getLogger(MSPDeskUtil.class.getName());
	private static MSPDeskUtil mspDeskUtil = null;

	public static synchronized MSPDeskUtil getInstance() {
		if (mspDeskUtil == null) {
			mspDeskUtil = new MSPDeskUtil();
		}
		return mspDeskUtil;
	}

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
		SelectQuery shared = new SelectQueryImpl(Table.getTable("ShareAssetsToAccountMapping"));
		shared.setCriteria(new Criteria(Column.getColumn("ShareAssetsToAccountMapping", "ACCOUNTID"), accountId, Criteria.EQUAL));
		if ("CI".equals(table)) {
			shared.addJoin(new Join("ShareAssetsToAccountMapping", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
			shared.addSelectColumn(Column.getColumn("Resources", "CIID"));
			return new Criteria(Column.getColumn("CI", "CIID"), new DerivedColumn("CIID", shared), Criteria.IN);
		}
		shared.addSelectColumn(Column.getColumn("ShareAssetsToAccountMapping", "RESOURCEID"));
		return new Criteria(Column.getColumn(table, "RESOURCEID"), new DerivedColumn("RESOURCEID", shared), Criteria.IN);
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
}
