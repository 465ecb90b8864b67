/*
 * Builds request-template queries for MSP: the base template query gets left joins to the
 * per-account template mapping and service-template mapping tables, a new sort order, and a filter
 * limited to templates visible to a resolved set of accounts. That set comes from
 * getCriteriaAccountsList, which relies on getThreadLocalAccountID, the user's roles and request
 * data held in MSPThreadLocal. Under key "15" that map holds the servlet request, whose parameters
 * and attributes select special cases such as business rules, reordering, custom menus and PM
 * tasks. getUserCriteriaForTemplates separately restricts templates for requester users.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MSPRequestTemplateQueryUtil extends RequestTemplateQueryUtil {

	private static Logger logger = Logger.getLogger(MSPRequestTemplateQueryUtil.class.getName());
	private static MSPRequestTemplateQueryUtil mspRequestTemplateQueryUtil = null;

	/**
	 * Lazily creates one shared instance; synchronized so concurrent first calls cannot build two.
	 */
	public static synchronized MSPRequestTemplateQueryUtil getInstance() {
		if (mspRequestTemplateQueryUtil == null) {
			mspRequestTemplateQueryUtil = new MSPRequestTemplateQueryUtil();
		}
		return mspRequestTemplateQueryUtil;
	}

	@Override
	public SelectQuery getAllTemplatesDOSQL(Boolean selectAll) throws Exception {
		SelectQuery sql = super.getAllTemplatesDOSQL(selectAll);

		// These callers get the unfiltered base query, without the account joins or the
		// re-sorting.
		if (isFromRequestCustomMenu() || isFromReorder() || ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			return sql;
		}

		sql.addJoin(new Join("RequestTemplate_List", "ReqtempAccountMapping", new String[] { "TEMPLATEID" }, new String[] { "TEMPLATEID" }, Join.LEFT_JOIN));
		sql.addJoin(new Join("RequestTemplate_List", "ServiceTempAccMapping", new String[] { "TEMPLATEID" }, new String[] { "TEMPLATEID" }, Join.LEFT_JOIN));

		sql.addSelectColumn(Column.getColumn("ReqtempAccountMapping", "*"));
		sql.addSelectColumn(Column.getColumn("ServiceTempAccMapping", "*"));
		// All inherited sort columns are cleared so the ordering below fully replaces the base
		// ordering.
		List list = sql.getSortColumns();
		int size = list.size();
		for (int i = 0; i < size; i++) {
			sql.removeSortColumn((SortColumn) list.get(i));
		}
		if (ServiceCatalogUtil.getInstance().isReorderEnabled()) {
			sql.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinitionSort", "SORTINDEX"), true));
			sql.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "SORTINDEX"), true));
		} else {
			sql.addSortColumn(new SortColumn(Column.getColumn("ServiceDefinition", "NAME"), true));
			sql.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), true));
			sql.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), true));
		}

		Criteria sdpCriteria = sql.getCriteria();
		// A non-catalog template with no account mapping is treated as shared by every account.
		Criteria allAccountsTemplateCrit = new Criteria(Column.getColumn("ReqtempAccountMapping", "ACCOUNTID"), null, Criteria.EQUAL);
		allAccountsTemplateCrit = allAccountsTemplateCrit.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), false, Criteria.EQUAL));
		Set accountList = getCriteriaAccountsList();
		Criteria crit = null;
		Criteria accountSpecificTemplatesCrit = null;
		// Example: account set {"4"} matches templates mapped to 4 in either mapping table, plus
		// the shared non-catalog ones; a null set leaves only the shared ones.
		if (accountList != null) {
			accountSpecificTemplatesCrit = new Criteria(Column.getColumn("ReqtempAccountMapping", "ACCOUNTID"), accountList.toArray(), Criteria.IN);
			Criteria serviceTemplateCrit = new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), accountList.toArray(), Criteria.IN);
			accountSpecificTemplatesCrit = accountSpecificTemplatesCrit.or(serviceTemplateCrit);
			crit = accountSpecificTemplatesCrit.or(allAccountsTemplateCrit);
		} else {
			crit = allAccountsTemplateCrit;
		}
		if (sdpCriteria != null) {
			crit = sdpCriteria.and(crit);
		}
		// Because this OR is applied after the AND with the base criteria, templates associated to
		// all accounts match even when they fail the base criteria.
		crit = addAllAccountsTemplatesToCriteria(crit);
		sql.setCriteria(crit);
		logger.log(Level.FINE, "The sql is:" + RelationalAPI.getInstance().getSelectSQL(sql));
		return sql;
	}

	private Criteria addAllAccountsTemplatesToCriteria(Criteria crit) throws Exception {
		ArrayList defaultTemplateIds = MSPServiceCatalogUtil.getInstance().getTemplatesAssocToAllAccounts();
		if (!defaultTemplateIds.isEmpty()) {
			Criteria allAccountsCrit = new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"), defaultTemplateIds.toArray(), Criteria.IN);
			crit = crit.or(allAccountsCrit);
		}
		return crit;
	}

	/**
	 * Returns null for an SCP licence and for the all-accounts case inside a business rule. For a
	 * specific account it returns that single ID. Otherwise it returns the user's accounts, or
	 * every account when a HelpdeskConfig user asks for the helpdesk-role view, a PM task or the
	 * catalog template list page.
	 */
	private Set getCriteriaAccountsList() throws Exception {
		if (ServiceDeskUtil.isSCPLicense()) {
			return null;
		}
		String accountId = getThreadLocalAccountID();
		Set accountList = null;
		DataObject templatesDO = null;
		// "0" means no specific account; any other value is a numeric account ID.
		if ((new Long(accountId.toString())).longValue() != 0) { //specific account
			accountList = new HashSet();
			accountList.add(accountId);
		} else if (!isFromBR()) {
			Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
			accountList = AccountUtil.getInstance().getUserAccounts_ReadOnly(userId);
			if (userId != null && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
				HashMap resources = MSPThreadLocal.get();
				if (resources != null && resources.size() > 0) {
					if( (resources.containsKey("forHelpDeskRole") && "true".equals(resources.get("forHelpDeskRole")))
							|| isFromPMTask()) {
						accountList = AccountUtil.getInstance().getAllAccounts_ReadOnly().keySet();
						return accountList;
					} else if(resources.containsKey("10") && ((String)resources.get("10")).contains("SCatalogTemplateListView_jsp")) {
						accountList = AccountUtil.getInstance().getAllAccounts_ReadOnly().keySet();
						return accountList;
					}
				}
			}
		}
		return accountList;
	}

	/**
	 * The account is resolved in this order: SCP licence gives "0", then the thread-local account,
	 * then a requester's own account, then "0". Within a business rule a "0" is replaced by the
	 * account of the siteID parameter. Any exception yields "0".
	 */
	protected String getThreadLocalAccountID() {
		if (ServiceDeskUtil.isSCPLicense()) {
			return "0";
		}
		String accountId;
		try {
			accountId = MSPThreadLocal.getAccountId() != null ? MSPThreadLocal.getAccountId().toString() : null;
			if (accountId == null) {
				if (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
					accountId = AccountUtil.getInstance().getRequesterAccount(ServiceDeskUtil.getInstance().getUserId()).toString();
				} else {
					accountId = "0";
				}
			}
			if (isFromBR() && "0".equals(accountId)) {
				HttpServletRequest request = (HttpServletRequest) MSPThreadLocal.get().get("15");
				String siteId = request.getParameter("siteID");
				// A missing siteID makes parseLong throw, which the catch turns into "0"; the text
				// "null" keeps "0" without an exception.
				if (!"null".equals(siteId)) {
					accountId = AccountUtil.getInstance().getAccountForSite(Long.parseLong(siteId)).toString();
				}
			}
		} catch (Exception ex) {
			logger.log(Level.FINE, "Error in getting account ID from threadlocal, returning All accounts");
			accountId = "0";
		}
		return accountId;
	}

	protected boolean isFromRequestCustomMenu() throws Exception {
		HttpServletRequest request = (HttpServletRequest) MSPThreadLocal.get().get("15");
		if (request == null) {
			return false;
		}
		// Boolean.valueOf is true only for "true" in any letter case; a missing parameter gives
		// false.
		return Boolean.valueOf(request.getParameter("fromRequestCustomMenu"));
	}

	protected boolean isFromPMTask() throws Exception {
		HttpServletRequest request = (HttpServletRequest) MSPThreadLocal.get().get("15");
		if (request == null) {
			return false;
		}
		return Boolean.valueOf(request.getParameter("fromPMTask"));
	}

	public static final boolean isFromBR() {
		return isFromModule("fromBR");
	}

	public static final boolean isFromReorder() {
		return isFromModule("fromReorder");
	}

	private static final boolean isFromModule(String module) {
		boolean from = false;
		Map map = MSPThreadLocal.get();
		if (map != null) {
			HttpServletRequest req = (HttpServletRequest) map.get("15");
			if (req != null) {
				// Reads a request attribute, not a parameter, and only the exact string "true"
				// counts.
				String fromModule = (String) req.getAttribute(module);
				from = "true".equals(fromModule);
			}
		}
		logger.log(Level.FINE, "The value of " + module + " is:" + from);
		return from;
	}
	
	@Override
	public Criteria getUserCriteriaForTemplates(Long userId) {
		Criteria userCriteria = null;
		try {
			userCriteria = super.getUserCriteriaForTemplates(userId);
			//user will be passed from callers 
			String userType = ServiceDeskUtil.getInstance().getUserType(userId);
			// Requesters see only templates flagged to show to requesters, and the global SSP
			// setting can also hide the template named "Default Request".
			if(userType.equals("Requester")) {
				userCriteria = userCriteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "SHOWTOREQUESTER"),Boolean.TRUE,Criteria.EQUAL));
	    	    String isDefaultTemplateDisabled = (String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("SSP","DISABLE_DEFAULT_REQUEST_TEMPLATE"); 
	    	    if(isDefaultTemplateDisabled.equals("true")) {
	    	    	userCriteria = userCriteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"),"Default Request",Criteria.NOT_EQUAL));
	    	    }
			}
		}catch(Exception ex) {
			// On any exception the criteria built so far is returned, which may be only the base
			// criteria or null.
			ex.printStackTrace();
		}
   		
   		return userCriteria;
	}
}
