/*
 * Extends the generic Select2 dropdown servlet with MSP-specific modules: group, site, account,
 * supportGroup and customfilter_site; every other module is handed to the parent. process first
 * normalises paging and search text. Each module then either writes a JSON array itself and
 * returns, or fills selectList, which is formatted at the end by Select2Util, wrapped in the JSONP
 * callback when one is given. getUserJSON narrows user lookups to a list of account IDs for
 * certain calling modules when the license is not SCP. While it fetches users, it may clear
 * MSPThreadLocal and then put it back.
 */
package com.adventnet.mspdesk.servlet;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.servlet.Select2Servlet;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.Select2Util;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPSelect2Servlet extends Select2Servlet {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger
			.getLogger(MSPSelect2Servlet.class.getCanonicalName());

	/**
	 * Removes every character except word characters, dots and dollar signs, so "my.cb-1()"
	 * becomes "my.cb1"; null stays null.
	 */
	private static String safeCallback(String callback) {
		return callback == null ? null : callback.replaceAll("[^\\w.$]", "");
	}


	@Override
	protected void process(HttpServletRequest req, JSONObject params, PrintWriter out, SDResourceBundle bundle) throws Exception {
		JSONArray returnJsonArr = null;
		// LinkedHashMap keeps insertion order, so dropdown options appear in the order they are
		// added.
		Map selectList = new LinkedHashMap();
		String module = params.getString("module");
		Boolean isCustomFilter = false;
		String selectedElementIds = "";
		Integer dropdownLength = 100;
		

		// If page is absent it defaults to 1, and zero or negative values become 1; a non-numeric
		// value throws NumberFormatException out of process.
		int page = req.getParameter("page") == null ? 1 : Integer.parseInt(req.getParameter("page"));
		if (page <= 0) {
			page = 1;
		}
		// per_page defaults to 25 and is clamped to the range 20 to 100: 10 becomes 20, and 250
		// becomes 100.
		int perPage = req.getParameter("per_page") == null ? 25 : Integer.parseInt(req.getParameter("per_page"));
		if (perPage <= 20) {
			perPage = 20;
		}
		if (perPage > 100) {
			perPage = 100;
		}
		// Zero-based page offset: page=3 skips 2 pages, and an absent page skips none.
		int pagesToSkip = req.getParameter("page") == null ? 0 : page-1;

		if(params.has("dropdownLength")){
			dropdownLength = params.getInt("dropdownLength");
		}

		String searchText = null;
		if(req.getParameter("searchText")!= null){
			// The one-argument URLDecoder.decode uses the platform default charset; an empty
			// result is then treated as having no search.
			searchText = URLDecoder.decode(req.getParameter("searchText"));
		}
		if(searchText != null && searchText.equals("")){
			searchText = null;
		}
		// Backslashes are doubled before asterisks are escaped, so "a\b*" becomes "a\\b\*"; in the
		// reverse order the backslash added before "*" would be doubled as well.
		if (searchText != null && searchText.contains("\\")) {
			searchText = searchText.replace("\\", "\\\\");
		}
		if (searchText != null && searchText.contains("*")) {
			searchText = searchText.replace("*", "\\*");

		}
		JSONObject defaultDropdownData = null;

		if(params.has("defaultDropdownData")){
			// This result seeds selectList; only the branches that format selectList at the end
			// (supportGroup, customfilter_site and site with forautoaction) keep it, while the
			// other branches write their own output.
			selectList = getSelectListForDefaultDropDown(params,String.valueOf(page),searchText);
		}

		if("group".equals(module)){
				// When selectAllGroups is set and a JSONP callback is present, the parent's group
				// handling is used instead.
				if(params.has("selectAllGroups") && req.getParameter("callback")!=null){
				super.process(req, params, out, bundle);
				return;
			}
			Integer noOfGroupsCount = dropdownLength;
			String restrictSiteIds = "";
			if (params.has("restrictSiteIds")) {
				restrictSiteIds = params.getString("restrictSiteIds");
			}
			Long[] accountIdArr = null;
			// restrictAccountIds lists account IDs to exclude; the read-only account map is copied
			// so keys can be removed, and the remaining IDs form the allowed list: accounts
			// {1,2,3} with "2" give [1,3]. A value such as " 2" with a space fails to parse and
			// throws.
			if (params.has("restrictAccountIds")) {
				String restrictAccountIds = "";
				restrictAccountIds = params.getString("restrictAccountIds");
				if (!restrictAccountIds.isEmpty()) {
					String[] restrictAccountIdArr = restrictAccountIds.split(",");	
					java.util.Map allAccountsReadOnly = com.adventnet.mspdesk.util.AccountUtil.getInstance().getAllAccounts_ReadOnly();
					allAccountsReadOnly = new LinkedHashMap(allAccountsReadOnly);
					Set accountSet = allAccountsReadOnly.keySet();
					for (String restrictAccountId : restrictAccountIdArr) {
						accountSet.remove(new Long(restrictAccountId));
					}
					accountIdArr = (Long[]) accountSet.toArray(new Long[accountSet.size()]);
				} 
			}    
			// The map goes from queue ID to name and is written as [{"id":…,"name":…}] with no
			// callback wrapping, even when a callback was sent; accountIdArr stays null when no
			// restriction was given.
			java.util.Map queueMap = com.adventnet.mspdesk.util.MSPDeskUtil.getInstance().getQueueListForAccounts(accountIdArr,noOfGroupsCount, searchText, selectedElementIds, restrictSiteIds);
			Iterator itr = queueMap.keySet().iterator();
			returnJsonArr = new JSONArray();
			Long queueId = null;
			String queueName = "";
			JSONObject queueJSON = new JSONObject();
			while(itr.hasNext()){
				queueId = (Long)itr.next();
				queueName = (String)queueMap.get(queueId);
				queueJSON = new JSONObject();				
				queueJSON.put("id", queueId);
				queueJSON.put("name", queueName);
				returnJsonArr.put(queueJSON);
			}
			out.println(returnJsonArr.toString());
			return;
		}
		else if("site".equals(module)){
			if(!params.has("forautoaction")) {
				// The request parameter takes precedence over params, and the literal string
				// "null" counts as absent, which leaves accountId at 0.
				String accountIdStr = req.getParameter("WF_ACCOUNTID");
				if(accountIdStr == null && params.has("WF_ACCOUNTID")) {
					accountIdStr = params.getString("WF_ACCOUNTID");
				}
				long accountId = 0L;
				if( accountIdStr != null && !"null".equals(accountIdStr)){
					accountId = Long.parseLong(accountIdStr);
				}
				boolean appendAccountName = false;
				// Account 0 means no specific account: site names get their account name appended,
				// and restrictAccountIds may replace {0} with the accounts that are not excluded.
				if(accountId == 0L) {
					appendAccountName = true;
				}
				Long[] accountIdArr = {accountId};
				if(accountId == 0L) {
					String restrictAccountIds = "";
					if (params.has("restrictAccountIds")) {
						restrictAccountIds = params.getString("restrictAccountIds");
						if (!restrictAccountIds.isEmpty()) {
							String[] restrictAccountIdArr = restrictAccountIds.split(",");	
							java.util.Map allAccounts = com.adventnet.mspdesk.util.AccountUtil.getInstance().getAllAccounts_ReadOnly();
							allAccounts = new HashMap(allAccounts);
							Set accountSet = allAccounts.keySet();
							for (String restrictAccountId : restrictAccountIdArr) {
								accountSet.remove(new Long(restrictAccountId));
							}
							accountIdArr = (Long[]) accountSet.toArray(new Long[accountSet.size()]);
						} 
					}
				}
				logger.log(Level.INFO, "The dropdownLength"+dropdownLength+"With searchText is:"+searchText);
				// If every account was excluded, an empty array is returned without querying
				// sites.
				if(accountIdArr.length > 0) {
					returnJsonArr = AccountUtil.getInstance().getSiteJSONForAccount(accountIdArr, true, dropdownLength, searchText, appendAccountName);
				} else {
					returnJsonArr = new JSONArray();
				}
				if(params.has("forBusinessView") || params.has("showAllSite")) {
					// Puts an "all sites" entry with id -1 and a localised label in front of the
					// site list.
					String dropDownData = "{id : -1, text : \"-- " + ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.reports.globalview.allsites") +" --\"}";
					JSONObject json = new JSONObject(dropDownData);
					returnJsonArr = new JSONArray().put(json).putAll(returnJsonArr);
				}
				if(req.getParameter("callback") != null){
					out.println(safeCallback(req.getParameter("callback"))+"("+returnJsonArr.toString()+")");
				} else {
					out.println(returnJsonArr.toString());
				}
				return;
			}else{
					// Auto-action path: a customtriggerAllAccounts parameter queries with null
					// accounts; otherwise the comma-separated accountsList is parsed, and the last
					// argument is true only when more than one account is given. With neither,
					// selectList keeps only any default entries.
					String accsList = "";
					Long accs[] = null;					
					accsList = req.getParameter("accountsList");

					if(req.getParameter("customtriggerAllAccounts") != null) {
						selectList.putAll(AccountUtil.getInstance().getSiteAccountList(accs, true, dropdownLength, searchText, true));	
					} else if (accsList != null && !"".equals(accsList)) {
						String str[] = accsList.split(",");
						accs = new  Long[str.length];
						for(int i = 0; i < str.length; i++) {
							accs[i] = Long.valueOf(str[i]);
						}

						if(accs.length > 1) {
							selectList.putAll(AccountUtil.getInstance().getSiteAccountList(accs, true, dropdownLength, searchText, true));	
						}else {
							selectList.putAll(AccountUtil.getInstance().getSiteAccountList(accs, true, dropdownLength, searchText, false));
						}
					}					
				}

		}

		else if("account".equals(module)){
			// Account search is lowercased before the paginated query, and access restriction is
			// always requested.
			String searchTerm = searchText == null ? null : searchText.toLowerCase();
			boolean restrictAccess = true;
			returnJsonArr = AccountUtil.getInstance().getAccountsAsJSON(searchTerm, perPage, pagesToSkip, restrictAccess);
			if(defaultDropdownData!=null) {
				JSONArray temp = new JSONArray();
				temp.put(defaultDropdownData);
				temp.put(returnJsonArr);
				returnJsonArr = temp;
			}
			if(req.getParameter("callback") != null){
				out.println(safeCallback(req.getParameter("callback"))+"("+returnJsonArr.toString()+")");
			} else {
				out.println(returnJsonArr.toString());
			}
			return;
		}
		else if("supportGroup".equals(module)) {
			// siteId comes from params, otherwise from the user's DASHBOARD-SITE preference; with
			// no preference, SDAdmins and all-access technicians get "0" and everyone else gets
			// "-2".
			String siteIdString = null;
			if(params.has("siteId"))
				siteIdString = params.getString("siteId");
			else {
				siteIdString = ServiceDeskUtil.getInstance().getUserPreference(WebClientUtil.getAccountId(), "DASHBOARD-SITE");
				siteIdString = (siteIdString == null || "null".equals(siteIdString)) ? (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().getSDAllAccessTechnicians(null).containsKey(ServiceDeskUtil.getInstance().getUserId())) ? "0" :  "-2" : siteIdString;
			}
			Long siteId = null;
			if(siteIdString != null) {
				try {
					// An empty siteId means 0. WF_ACCOUNTID is required, and a missing or
					// non-numeric value (or a bad siteId) is printed and swallowed, so selectList
					// is output without support groups.
					siteId = siteIdString.isEmpty() ? 0L : Long.parseLong(siteIdString.trim());
					Long accountId = Long.parseLong(req.getParameter("WF_ACCOUNTID"));
					selectList.putAll(MSPDeskUtil.getInstance().getSupportGroupList(accountId, siteId, dropdownLength, searchText));
				} catch(Exception ee) { ee.printStackTrace(); }
			}
		}


		else if("customfilter_site".equals(module))
		{
			// A Long copy of the length, because allSitesToSelect takes a Long.
			Long dropdownLength_site=100L;
			if(params.has("dropdownLength")){
				dropdownLength_site = params.getLong("dropdownLength");
			}
			Map siteMap = allSitesToSelect(searchText, params, dropdownLength_site);
			AccountUtil accUtil = AccountUtil.getInstance();
			String allSites = bundle.getString("sdp.common.site.allmysite");
			// The "all my sites" entry, keyed "$(my_site)", is added when there is no search or
			// when its label contains the search text, ignoring case.
			if(searchText == null || allSites.toLowerCase().contains(searchText.toLowerCase())) { //All Sites
				selectList.put("$(my_site)",allSites);
			}
			if(siteMap != null)
			{
				Iterator siteItr = siteMap.keySet().iterator();
				while(siteItr.hasNext())
				{
					Long siteId = (Long)siteItr.next();
					String siteName = (String)siteMap.get(siteId);
					// Each label is prefixed with the site's account name, giving for example
					// "AccountA, Site1".
					siteName = accUtil.getAccountName(accUtil.getAccountForSite(siteId))+", "+siteName;
					selectList.put(siteId,siteName);
				}
			}
			// Custom-filter output uses the three-argument constructJSONData and is never wrapped
			// in a callback.
			isCustomFilter = true;
		}		
		else
		{ 
			super.process(req, params, out, bundle);
			return;
		}
		Boolean isOptionGroup = false;
		if(params.has("isOptionGroup"))
		{
			// isOptionGroup switches to the grouped-options JSON format for the remaining modules.
			isOptionGroup = params.getBoolean("isOptionGroup");
		}
		
		if(isCustomFilter)
		{
			out.println(Select2Util.getInstance().constructJSONData(selectList, false, true));
		}
		else
		{
			if(!isOptionGroup)
			{
				// Adds the sanitised callback name and parentheses only when a callback parameter
				// is present.
				out.println((req.getParameter("callback") == null ? "" : safeCallback(req.getParameter("callback"))+"(")+Select2Util.getInstance().constructJSONData(selectList, false)+(req.getParameter("callback") == null ? "" : ")"));
			}
			else
			{
				out.println((req.getParameter("callback") == null ? "" : safeCallback(req.getParameter("callback"))+"(")+Select2Util.getInstance().constructJSONDataForOptionGroup(selectList)+(req.getParameter("callback") == null ? "" : ")"));
			}
		}
	}
	
	@Override
	protected JSONArray getUserJSON(String[] ids, String searchTerm, int perPage, int pagesToSkip, Long siteId, Long deptId,
			boolean restrictAccess, String siteFilterBehaviour, List<String> searchOptions, boolean excludeTech,
			String entityName, String parentEntityName, Long parentEntityId, boolean addLoggedInTech,
			HttpServletRequest req) throws Exception {

				String fromModule = req.getParameter("fromModule");
				// Restricting users by account applies only without an SCP license and for these
				// fromModule values; in every other case the parent implementation is used.
				if (!ServiceDeskUtil.isSCPLicense() && fromModule != null && !"null".equals(fromModule) && ("forAutoAction".equals(fromModule) || "Survey".equals(fromModule) || "changeTemplate".equals(fromModule) || "Change".equals(fromModule) || "Request".equals(fromModule) || "MSP_Request".equals(fromModule))){
	
					String accsList = req.getParameter("accountsList");
					Long accs[] = null;
					// allAccountName is the request parameter whose value "true" means all
					// accounts; surveys and change templates or changes check their own parameter
					// names.
					String allAccountName = "customtriggerAllAccounts";
					if ("forAutoAction".equals(fromModule)) {
						parentEntityName="Custom_Trigger";
					}
	
					if ("Survey".equals(fromModule)) {
						allAccountName = "surveyAllAccounts";
						parentEntityName="Survey_Criteria";
					} else if ("changeTemplate".equals(fromModule) || "Change".equals(fromModule)) { 
						allAccountName = "templateAllAccounts";
						parentEntityName="Change_Template";
					} else if("MSP_Request".equals(fromModule)) { 
						// For MSP_Request the list is the single WF_ACCOUNTID; if it is absent or
						// "0", accsList is set to null so the call falls through to the parent.
						accsList = req.getParameter("WF_ACCOUNTID");
						if(accsList != null && !"0".equals(accsList)) {
							parentEntityName="MSP_Request";
						} else {
							accsList=null;
						}
					}
					if("Request".equals(fromModule) && "approvers".equals(entityName)) {	//No I18N
						String accountId = req.getParameter("WF_ACCOUNTID");	//No I18N
						String mspAccId = AccountUtil.getInstance().getMSPOrganization().toString();		//No I18N
						// Approvers for a request come from the MSP organization plus the
						// request's account: MSP organization 1 and account 7 give "1,7".
						accsList = (accountId == null) ? mspAccId : mspAccId+","+accountId;	//No I18N
					}
	
					if (accsList != null && !accsList.equals(""))  {
						if("true".equals(req.getParameter(allAccountName))) {
							// With the all-accounts flag set, the parent lookup runs with the
							// possibly changed parentEntityName.
							return super.getUserJSON(ids, searchTerm, perPage, pagesToSkip, siteId, deptId,
							restrictAccess, siteFilterBehaviour, searchOptions, excludeTech, entityName, parentEntityName, parentEntityId, addLoggedInTech, req);
						} else {
							String str[] = accsList.split(",");
							accs = new  Long[str.length];
							for(int i = 0; i < str.length; i++) {
								accs[i] = Long.valueOf(str[i]);
							}
	
							// When the thread-local map has "11" set to TRUE, or the entity is
							// Change_Template, MSPThreadLocal is cleared for the lookup and the
							// saved map is put back after the call returns.
							HashMap resources = MSPThreadLocal.get();
							boolean threadLocalCleared = false; 
							if(Boolean.TRUE.equals(resources.get("11")) || "Change_Template".equals(parentEntityName)){ //No I18N	
									threadLocalCleared = true; 
									MSPThreadLocal.set(null);
							} 
							JSONArray jsonArray = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getAllUserToSelect(ids, searchTerm, perPage, pagesToSkip, siteId, deptId, restrictAccess, siteFilterBehaviour, searchOptions, excludeTech, entityName, parentEntityName, parentEntityId, addLoggedInTech, accs);
							if(threadLocalCleared) {
								MSPThreadLocal.set(resources);
							}
							return jsonArray;
						}
					} else if(accsList != null && accsList.equals("") && !"true".equals(req.getParameter(allAccountName))) {
						// An explicitly empty accountsList without the all-accounts flag means no
						// accounts, so no users are returned.
						return new JSONArray();
					}
	
		}

		// Reached for licenses, modules or account lists that the branches above do not handle.
		return super.getUserJSON(ids, searchTerm, perPage, pagesToSkip, siteId, deptId, restrictAccess, siteFilterBehaviour, searchOptions, excludeTech, entityName, parentEntityName, parentEntityId, addLoggedInTech, req);
		
	}

		
}
