/*
 * Answers GET requests for an AJAX endpoint by reading the action parameter and choosing a branch.
 * The first split is on whether the raw query string carries a non-blank search value: with one,
 * local auth domain and domain searches run and a few other actions go to doPost or the parent
 * servlet; without one, a long chain of account, template, rule, survey, cache and CSRF actions
 * runs. Most branches write their own JSON or text response, close the writer and return, while
 * the rest set value and reach the shared write at the end of the try block. Many branches check
 * the caller's rights first and answer through printUnauthorizedAccess instead of doing the work.
 * Every exception inside the try block is caught and only its stack trace is printed.
 */
package com.adventnet.mspdesk.servlet;
import com.adventnet.mspdesk.cache.MSPCacheRepositoryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.kbase.util.MSPSolutionPermissionUtil;
import com.adventnet.servicedesk.kbase.util.MSPTopicUtil;
import com.adventnet.servicedesk.servlet.AJaxServlet;
import com.adventnet.servicedesk.servlet.util.AjaxUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPWOTemplateUtil;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.project_template.util.MSPProjectTemplateUtil;
import com.calvodex.servicedesk.purchase.repository.MSPPurchaseRequestRepository;
import com.calvodex.servicedesk.survey.util.MSPSurveyUtil;
import com.calvodex.servicedesk.utils.CSRFDetectionUtil;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.UserGroupBean;
import com.calvodex.servicedesk.utils.UserGroupUtil;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Dispatches MSP AJAX GET actions: local auth domain search, domain search, account and
 * template data, survey criteria, user groups, cache drops and CSRF table reloads.
 */
public class MSPAjaxServlet extends AJaxServlet 
{
    /**
     * Static, so one logger instance is shared by all requests this servlet handles.
     */
    private static Logger logger = Logger.getLogger(MSPAjaxServlet.class.getName()); 
    
	@Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) 
    {
		logger.log(Level.INFO, "This is inside MSPAjaxServlet doGet .....");
		
		// Runs before the try block, so an exception thrown here is not caught by the handler
		// below and propagates to the servlet container.
		setMSPAjaxThreadLocal(request);
		
        try
        {
            String action = request.getParameter("action");
            // A missing action becomes the empty string, so the equals checks below never see
            // null; an empty action matches no named branch and ends in super.doGet or doPost
            // depending on the search split.
            action = action == null ? "" : action.trim();
            
            String param = request.getQueryString();
            // The search term is pulled from the raw query string with getFromParam, not from
            // getParameter, and its presence alone decides which group of actions is tried.
            String search = getFromParam(param, "search");
            String value = null;
            PrintWriter out = null;
            // A search made only of spaces counts as absent, so search=" " sends the request to
            // the second group.
            if(search != null && !search.trim().equals("")){
            	if ("searchLocalAuthDomain".equals(action)) 
                {
                    logger.log(Level.FINE,"MSPAjaxServlet >> searchLocalAuthDomain");
                    response.setContentType("text/xml");
                	response.setCharacterEncoding("UTF-8");
                    String accountId = null;
                    // A logged-in user's account comes from the session attribute; otherwise it is
                    // read from a cookie named "cli".
                    if(ServiceDeskUtil.getInstance().getUserId()!= null)
					{
                    	HttpSession session = request.getSession();
                    	accountId = (String)session.getAttribute("persistentAccountId");
					}
					else
					{
						Cookie[] cookies = request.getCookies();
						Cookie logCookie = null;
						
						if (cookies != null) {
							// The loop does not break on a match, so if several cookies are named
							// "cli" the last one wins.
							for (int i = 0; i < cookies.length; i++) {
								if (cookies[i].getName().equals("cli")) {
									 logCookie = cookies[i];
								}
							}
						}
						
						if (logCookie != null) {
							accountId =  logCookie.getValue();
						}
					}
					
					boolean showFilteredList = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("LoginInfo", "ShowFilteredDomainList");
					
					logger.log(Level.FINE, "Show filtered list of domains: {0}", new Object[]{showFilteredList});
					
					if(showFilteredList)
					{
						// showDomain is true only when the SHOWDOMAIN setting equals
						// "Non_Reference_Accounts" exactly.
						boolean showDomain=GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOWDOMAIN","LOGINPAGE").equals("Non_Reference_Accounts");
						// Three cases: no account with showDomain limits the search to accounts
						// without a login URL, no account otherwise searches without an account
						// filter, and a known account searches only that account.
						if(accountId == null){
							if(showDomain){
								value = AjaxUtil.getInstance().searchLocalAuthDomain(search, (AccountUtil.getInstance().getAccountsWithoutLoginUrl()).toArray());
							}
							else{
								value = AjaxUtil.getInstance().searchLocalAuthDomain(search);
							}
						}
					    else{
						    value = AjaxUtil.getInstance().searchLocalAuthDomain(search, new String[] {accountId});
						}
					}
					else
					{
						// The unfiltered path ignores the search text and lists every domain for
						// one account; 0 is used when no account id is known or it does not parse,
						// so a cookie value of "abc" gives 0.
						Long accId = 0L;
						
						try
						{
							if(accountId != null)
							{
								accId = Long.parseLong(accountId);
							}
						}
						catch(NumberFormatException e)
						{
							// The parse failure is only logged at FINE, and accId keeps its
							// default of 0.
							logger.log(Level.FINE, "Could not convert account ID to Long while fetching Local Auth Domains", e);
						}
						
						value = getAllLocalAuthDomainsForAccount(accId);
					}
                    
                } 
				else if ("searchDomain".equals(action)) 
				{
					
					logger.log(Level.FINE,"AjaxServlet >> Domain Search");
                	response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");

					// Defaults to 0 when the parameter is absent; a non-numeric value throws
					// NumberFormatException, which the outer catch swallows without writing a
					// response body.
					Long accId = 0L;
					
					if(request.getParameter("persistentAccountId") != null) 
					{
						accId = new Long(request.getParameter("persistentAccountId"));
					}

                    value = searchDomainMSP(search, accId);

				}
				else if("getUserDetails".equals(action) || "checkUser".equals(action))
				{
					// These two actions are served by doPost even when they arrive as GET.
					this.doPost(request, response);
				}
				else
				{
					// Any other action sent with a search term is handled by the parent servlet.
					super.doGet(request, response);
				}
			}
			else 
			{
				// Without a search term no domain lookup runs; value is written as it stands and
				// the method returns.
				if ("searchLocalAuthDomain".equals(action)) 
				{
					out = response.getWriter();
					out.print(value);
					out.close();
					return;
				}
				else if("get_delivery_string".equals(action)){
        			String siteId = request.getParameter("site");
					String templateId = request.getParameter("template");
					ServiceDeskUtil.getInstance().getUserId();
					// All three checks must pass: the caller is a technician, the template is
					// available to the caller, and the caller is allowed on the site. A missing or
					// non-numeric id makes Long.parseLong throw, which ends in the outer catch.
					if (!ServiceDeskUtil.getInstance().isTechnician() || !ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(Long.parseLong(templateId))  || ! MSPDeskUtil.getInstance().isUserAllowedForSite(Long.valueOf(Long.parseLong(siteId)))) {
						printUnauthorizedAccess(request, response);
						return;
					}

					String deliveryString = MSPWorkOrderUtil.getInstance().getDeliveryTime(new Long(templateId), new Long(siteId));
					response.setContentType("text/plain");
					response.setCharacterEncoding("UTF-8");
					out = response.getWriter();
					out.print(deliveryString);
	               	out.close();
				}
				else if("get_fieldJSON_for_rule".equals(action)){
					String templateId =  request.getParameter("templateId");
					if (!ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(Long.parseLong(templateId))) {
						printUnauthorizedAccess(request, response);
						return;
					} 
					String module = request.getParameter("module");
					// getJSONObject throws if the returned object has no FIELDOBJECT key, and that
					// exception is swallowed by the outer catch.
					JSONObject fieldObject = WOTemplateUtil.getInstance().getFieldJSON(module, new Long(templateId), request);
					JSONObject fieldJSON = fieldObject.getJSONObject("FIELDOBJECT");
					JSONObject newFieldJSON = MSPDeskUtil.getInstance().getRuleFieldJSON(module, templateId, fieldJSON, request);
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					out = response.getWriter();
					newFieldJSON.write(out);
					out.close();
					return;
				}
				else if("get_chgtplt_for_account".equals(action)){
					
					// An account id of 0 stands for all of the user's accounts, which are passed
					// as a Long array; any other id is first checked against the technician's
					// account restriction.
					Long accountID = Long.parseLong(request.getParameter("persistentAccountId"));
					JSONObject chgTpltJSON = null;
					if(accountID.equals(0L)){
						logger.info("AccountUtil.getUserAccounts()="+AccountUtil.getInstance().getUserAccounts());
						chgTpltJSON = MSPDeskUtil.getInstance().getChgAccountTemplates((Long[])AccountUtil.getInstance().getUserAccounts().toArray(new Long[0]),true);
					}
					else{
						if (AccountUtil.getInstance().isTechRestrictedForAccount(accountID, ServiceDeskUtil.getInstance().getUserId())) {
							printUnauthorizedAccess(request,response);
							return;
						}
						chgTpltJSON = MSPDeskUtil.getInstance().getChgAccountTemplates(accountID,true);
						
					}
					
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					out = response.getWriter();
					chgTpltJSON.write(out);
					out.close();
					return;
				
				}
				else if("get_chgdefault_users".equals(action)){
					
					String siteId = request.getParameter("siteId");
					String userList = request.getParameter("defaultUserList");
					String techOnly = request.getParameter("techOnly");
					
					String newUserList="";
					// The site's technicians are keyed by user id, and the caller must be one of
					// them to get any result.
					Map techMap= MSPDeskUtil.getInstance().getTechniciansForSite(Long.parseLong(siteId));
					if (!techMap.containsKey(ServiceDeskUtil.getInstance().getUserId())) {
						printUnauthorizedAccess(request, response);
						return;
					} 
					// A missing list, the literal "null" or an empty string all give an empty
					// response body.
					if(userList != null && !"null".equals(userList) && !"".equals(userList))
					{
						// With techOnly "technician", ids that are site technicians are kept; with
						// "user", ids whose requester account matches the site's account are kept,
						// as are technician-type users who work on the site; any other techOnly
						// value keeps none. Example: userList "5,7,9", techOnly "technician", site
						// technicians {5,9} gives "5,9".
						String[] userArr = userList.split(",");
						int length = userArr.length;
						
						for(int i=0;i < length;i++)
						{
							Long userId = Long.parseLong(userArr[i]);
							if ("technician".equals(techOnly)) 
							{
								Set techSet = techMap.keySet();
								if(techSet.contains(userId))
								{
									// The list is joined by hand: the first kept id goes in
									// without a comma and each later one is prefixed with one.
									if("".equals(newUserList))
									{
										newUserList=userArr[i];
									}
									else
									{
										newUserList=newUserList+","+userArr[i];
									}
								}
							}
							else if("user".equals(techOnly))
							{

								Long reqAccId = AccountUtil.getInstance().getRequesterAccount(userId);
								Long siteAccId = AccountUtil.getInstance().getAccountForSite(Long.parseLong(siteId));
								if(reqAccId.equals(siteAccId))
								{
									if("".equals(newUserList))
									{
										newUserList=userArr[i]; 
									}
									else
									{
										newUserList=newUserList+","+userArr[i];
									}
								}
								else if("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId)))
								{
									Set techSet = techMap.keySet();
									if(techSet.contains(userId))
									{
										if("".equals(newUserList))
										{
											newUserList=userArr[i];
										}
										else
										{
											newUserList=newUserList+","+userArr[i];
										}
									}
								}
							}
						}
					}

					response.setContentType("text/plain");
					response.setCharacterEncoding("UTF-8");
					out = response.getWriter();
					out.print(newUserList);
	               	out.close();
					return;
				}
				else if("get_template_associated_rules".equals(action)){
					
					JSONObject ruleObject = new JSONObject();
					Long entityId = null;
					String module = request.getParameter("moduleName");

					// entityId is parsed only for INCIDENT or SERVICE modules and only when the
					// parameter is not null, "null", empty or "undefined"; otherwise null goes to
					// the availability check.
					if(("INCIDENT".equalsIgnoreCase(module) || "SERVICE".equalsIgnoreCase(module)) && request.getParameter("entityId") != null && !"null".equals(request.getParameter("entityId")) && !"".equals(request.getParameter("entityId")) && !"undefined".equals(request.getParameter("entityId")))
					{
						entityId = Long.valueOf(request.getParameter("entityId"));
					}

					Long templateId = Long.valueOf(request.getParameter("templateId"));
					if(!MSPWOTemplateUtil.getInstance().isTemplateAvailableForUser(entityId, templateId, module)){
						// An unavailable template gets a JSON body with an Error key rather than
						// printUnauthorizedAccess, and it is still written with the JSON content
						// type.
						ruleObject.put("Error","Unauthorised Access");
					}else{
						String accountId = request.getParameter("ruleAccount");
						String siteId = request.getParameter("ruleSite");
						String templateIdStr = request.getParameter("templateId");
						String userType = request.getParameter("sdUserType");
						String operation= request.getParameter("operationType");

						Long userId = ServiceDeskUtil.getInstance().getUserId();
						
						// The rule account is chosen in order: a requester's own account when it
						// is non-null and non-zero, then the ruleAccount parameter when it holds a
						// real value, then the account of ruleSite. The result is stored under
						// "ruleAccountID" on the thread before getTemplateRules and
						// getRuleFieldJSON run.
						if("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))){
							Long reqAcc = AccountUtil.getInstance().getRequesterAccount(userId);
							if(reqAcc != null && reqAcc != 0){
								MSPCustomThreadLocal.set("ruleAccountID",reqAcc.toString());
							}
						}else if("null".equals(accountId) || accountId == null || "".equals(accountId) || "undefined".equals(accountId)){
							if(!"null".equals(siteId) && siteId != null && !"".equals(siteId) && !"undefined".equals(siteId)){
								Long accId = AccountUtil.getInstance().getAccountForSite(new Long(siteId));
								MSPCustomThreadLocal.set("ruleAccountID",accId.toString());
							}
						}else{
							MSPCustomThreadLocal.set("ruleAccountID", accountId);
						}
						// The request itself is also stored on the thread under the key "15"
						// before the rule lookups below run.
						MSPCustomThreadLocal.set("15", request);

						ruleObject = WOTemplateUtil.getInstance().getTemplateRules(Long.parseLong(templateIdStr), module,userType,operation);

						logger.log(Level.INFO,"Fix for Issue - ##10124## applied in MSPAjaxServlet..");
						JSONObject fieldObject = WOTemplateUtil.getInstance().getFieldJSON(module, new Long(templateIdStr), request);
						// This action reads REVFIELDOBJECT, whereas get_fieldJSON_for_rule reads
						// FIELDOBJECT from the same call.
						JSONObject fieldJSON = fieldObject.getJSONObject("REVFIELDOBJECT");
						// The raw ruleAccount parameter is passed here, so it can be null or
						// "undefined" even when a different account was stored on the thread
						// above.
						JSONObject newFieldJSON = MSPDeskUtil.getInstance().getRuleFieldJSON(accountId, module, templateIdStr, fieldJSON, request);
						// The account-based field values are added to the rules object under
						// AllowedAccountBasedValuesAll before it is written.
						ruleObject.put("AllowedAccountBasedValuesAll",newFieldJSON);
					}
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					out = response.getWriter();
					ruleObject.write(out);
					out.close();
					return;
				}
				else if (action !=null && "get_account_details_json".equals(action.trim())) { //to get the sites, support groups and user groups of an account
					// Only technicians may read account details.
					if(!ServiceDeskUtil.getInstance().isTechnician()){
						printUnauthorizedAccess(request, response);
						return;
					 }
					String accIDStr = request.getParameter("accountId"); 
					//get the global group boolean also here
					boolean isGlobal = Boolean.parseBoolean(request.getParameter("isGlobal"));
					JSONObject accountData = new JSONObject();
					
					// accountId is a comma list; an empty first element, as from accountId="",
					// leaves accountId null and forces isGlobal to true. A missing parameter
					// throws on split and ends in the outer catch.
					String[] accIdStrArr = accIDStr.split(",");
					Long[] accountId = null;
					if(!accIdStrArr[0].isEmpty()){
						accountId = new Long[accIdStrArr.length];
						for(int i=0; i<accIdStrArr.length; i++){
							accountId[i] = Long.valueOf(accIdStrArr[i]);
							// Each id is parsed before it is checked, so a non-numeric entry
							// throws before any permission check. The first account the user is
							// not permitted for stops the loop and returns an unauthorized
							// response.
							if(!AccountUtil.getInstance().isLoggedInUserPermittedForAccount(accIdStrArr[i])) {
									printUnauthorizedAccess(request, response);
									return;
							}
						}
					}
					else{
						isGlobal = true;
					}
					
					JSONArray siteJSONArray = new JSONArray();
					// Sites are listed only for exactly one account; "3,4" or a global request
					// gets an empty site array.
					if(accountId != null && accountId.length == 1) {
						siteJSONArray = AccountUtil.getInstance().getSiteJSONForAccount(accountId, true);
					}
					JSONObject siteObj = new JSONObject();
					accountData.put("site", siteJSONArray);
					
					// The CSI model, support groups and user groups are fetched even when
					// accountId is null, with isGlobal passed only to the support group lookup.
					JSONObject csiModel = MSPDeskUtil.getInstance().getCSIModel(accountId,true);
					accountData.put("csimodel", csiModel);

					JSONArray groupJSONArray = AccountUtil.getInstance().getSupportGroupForAccount(accountId, isGlobal);
					JSONObject groupObj = new JSONObject();
					accountData.put("support_groups", groupJSONArray);
					
					JSONArray usergroupJSONArray = AccountUtil.getInstance().getUserGroupsForAccount(accountId);
					JSONObject ugroupObj = new JSONObject();
					accountData.put("user_groups", usergroupJSONArray);

					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					out = response.getWriter();
					accountData.write(out);
					out.close();
					return;
				} 
				else if (action !=null && "get_projtemp_acc_json".equals(action.trim())) {
					Long projTempId = Long.parseLong(request.getParameter("projTempId"));
					// The project template's account data is written with its own write method
					// under a JSON content type.
					org2.json.JSONObject projAccJSON = MSPProjectTemplateUtil.getInstance().getProjectTemplateAccountJSON(projTempId);

					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					out = response.getWriter();
					projAccJSON.write(out);
					out.close();
					return;
				}
				else if(action !=null && "getVendorCurrency".equals(action.trim())){

					response.setCharacterEncoding("UTF-8");
					// Falls back to the default currency when the vendor has none, then reaches
					// the shared write at the end with no content type set.
					value = new CurrencyUtil().getVendorCurrencySymbol(Long.valueOf(request.getParameter("vendorId")));
					if(value == null){ 
						value = ServiceDeskUtil.getInstance().getDefaultCurrency();
					}

				}
				else if ("dropCache".equals(action)) {
					if(!ServiceDeskUtil.getInstance().isTechnician()){
						printUnauthorizedAccess(request, response);
						return;
					}
					String tableNames = request.getParameter("tableNames");
					// The comma list is copied into a mutable list for dropCache; the dropped
					// names are written with List.toString, giving text such as "[A, B]". The cast
					// throws ClassCastException if the cache repository is another implementation,
					// and the outer catch absorbs it.
					String[] tableNamesArr = tableNames.split(",");
					List tableNamesList = new ArrayList<>(Arrays.asList(tableNamesArr));
					MSPCacheRepositoryImpl impl = (MSPCacheRepositoryImpl) CacheManager.getCacheRepository();
					List droppedCacheList = impl.dropCache(tableNamesList);
					response.setContentType("text/plain");
					response.setCharacterEncoding("UTF-8");
					out = response.getWriter();
					out.write(droppedCacheList.toString());
					out.close();
					return ;
				}
				else if ("get_surveycrit_values".equals(action)) {
					// accsList must be present, and entries are parsed without trimming, so "1, 2"
					// fails on " 2".
					String accString = request.getParameter("accsList");
					String[] accArr = accString.split(",");
					int accLength = accArr.length;
					Long[] accArray = new Long[accLength];
					for(int i=0; i < accLength; i++) {
						accArray[i] = Long.parseLong(accArr[i]);
					}
					JSONArray critArray = com.calvodex.servicedesk.survey.util.MSPSurveyUtil.getInstance().getMSPCriteriaValues(accArray);
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					out = response.getWriter();
					out.write(critArray.toString());
					out.close();
					return;
				}
				else if ("get_survey_usergroups".equals(action)) {
					JSONObject outputJSON = new JSONObject();
					JSONArray userGroupArray = new JSONArray();
					String accountIdStr = request.getParameter("accsList");
					String selectedUGs = request.getParameter("availableGrps"); //No I18N
					String[] selectedUG = new String[0];
					if(selectedUGs != null && !"".equals(selectedUGs)) {
						// Selected groups use "#----#" as their separator, and each entry is
						// trimmed before it is parsed.
						selectedUG = selectedUGs.split("#----#");
					}
					Long[] selectedGroups = new Long[selectedUG.length];
					for(int i=0; i < selectedUG.length; i++) {
						selectedGroups[i] = new Long(selectedUG[i].trim());
					}
					// The cast through Object compiles whatever getInstance is declared to return,
					// but it throws at run time if the instance is not an MSPUserGroupUtil.
					MSPUserGroupUtil ugUtil = (MSPUserGroupUtil) (Object) UserGroupUtil.getInstance();
					// Starts as an empty TreeMap, so a missing or empty accsList yields an empty
					// usergroups array.
					Map ugMap = new TreeMap<>();
					if(accountIdStr != null && !"".equals(accountIdStr)) {
						// "Global" passes a null account array; otherwise each comma entry is
						// checked for permission and trimmed before it is parsed.
						if("Global".equals(accountIdStr)) //No I18N
						{
							ugMap = ugUtil.getUsergroupsForAccounts(null, selectedGroups);
						} 
						else
						{
							String[] accountIdStrArr = accountIdStr.split(",");
							Long[] accountIds = new Long[accountIdStrArr.length];
							for(int i=0; i < accountIdStrArr.length; i++) {
								if(!AccountUtil.getInstance().isLoggedInUserPermittedForAccount(accountIdStrArr[i].trim())) {
									printUnauthorizedAccess(request, response);
									return;
								}
								accountIds[i] = new Long(accountIdStrArr[i].trim());
							}
							ugMap = ugUtil.getUsergroupsForAccounts(accountIds, selectedGroups);
						}
					}
					Set keySet = ugMap.keySet();
					Iterator iterator = keySet.iterator();
					while(iterator.hasNext()) {
						// Keys are cast to String; each entry's name is the group name joined to
						// its account name, such as "Group A, Account B".
						String ugId = (String)iterator.next();
						UserGroupBean ugbean = (UserGroupBean) ugMap.get(ugId);
						String ugName = ugbean.getUserGroupName();
						ugName = ugName + ", " +ugbean.getAccountName();
						JSONObject tempJson = new JSONObject();
						tempJson.put("userGroupID", ugId);
						tempJson.put("userGroupName", ugName);
						userGroupArray.put(tempJson);
					}
					outputJSON.put("usergroups", userGroupArray);
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					out = response.getWriter();
					out.write(outputJSON.toString());
					out.close();
					return;
				}
				else if ("get_survey_filter_queues".equals(action)) {
					String accString = request.getParameter("accList");
					JSONArray queueArray = new JSONArray();
					// When accList is absent, "null" or empty, null is passed to get the filter
					// queues.
					if(accString != null && !"null".equals(accString) && !"".equals(accString)) {
						String[] accArr = accString.split(",");
						int accLength = accArr.length;
						Long[] accArray = new Long[accLength];
						for(int i=0; i < accLength; i++) {
							accArray[i] = Long.parseLong(accArr[i]);
						}
						queueArray = com.calvodex.servicedesk.survey.util.MSPSurveyUtil.getInstance().getSurveyFilterQueues(accArray);
					} else {
						queueArray = com.calvodex.servicedesk.survey.util.MSPSurveyUtil.getInstance().getSurveyFilterQueues(null);
					}
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					out = response.getWriter();
					out.write(queueArray.toString());
					out.close();
					return;
				}
				else if ("get_survey_filter_techs".equals(action)) {
					if(!ServiceDeskUtil.getInstance().isTechnician()){
						printUnauthorizedAccess(request, response);
						return;
					}
					String accString = request.getParameter("accList");
					JSONArray techArray = new JSONArray();
					// Without accounts the response is an empty array; otherwise each technician
					// becomes an id/name object in the order the map iterates.
					if(accString != null && !"null".equals(accString) && !"".equals(accString)) {
						String[] accArr = accString.split(",");
						int accLength = accArr.length;
						Long[] accArray = new Long[accLength];
						for(int i=0; i < accLength; i++) {
							accArray[i] = Long.parseLong(accArr[i]);
						}
						Map<Long, String> techMap = (Map)AccountUtil.getInstance().getAccountTechs(accArray,ServiceDeskUtil.getInstance().getUserId());
						for(Iterator iter = techMap.keySet().iterator(); iter.hasNext();)
						{
							Long techID = (Long) iter.next();
							String techName = (String) techMap.get(techID);
							JSONObject techObj = new JSONObject();
							techObj.put("id", techID);
							techObj.put("name", techName);
							techArray.put(techObj);
						}
					}
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					out = response.getWriter();
					out.write(techArray.toString());
					out.close();
					return;

				}

                else if ("get_topicgroup_account".equals(action)) { //To fetch the topic groups for an account ID
                    Long account  = Long.valueOf(request.getParameter("persistentAccountId"));
                    // The account id is turned back into a string for the check, so 12 becomes
                    // "12"; a missing or non-numeric parameter throws in Long.valueOf first.
                    if (!AccountUtil.getInstance().isUserAuthorizedForAccount(account + "")) {
						printUnauthorizedAccess(request, response);
						return;
					}
                    JSONObject output = MSPTopicUtil.getInstance().getTopicGroupsDetailsWithAccountAsJSONObj(account);
                    response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					out = response.getWriter();
					out.print(output.toString());
	               	out.close();
					return;
                }
				else if (action !=null && (action.trim().equals("deleteSwInstallation") || action.trim().equals("usertimezoneoffset") || action.trim().equals("getSMSConfigJSON") || action.trim().equals("getMickeyListExportInfo") || action.trim().equals("exportMickeyList") || action.trim().equals("getFOSDetails"))) {
	                super.doGet(request, response);
	            }
				else if (action!=null && action.trim().equals("getSimilarRequestVendorsAndItems")) {
					Long account  = Long.valueOf(request.getParameter("account"));
					if (!AccountUtil.getInstance().isUserAuthorizedForAccount(account + "")) {
						printUnauthorizedAccess(request, response);
						return;
					}
					JSONObject output = com.calvodex.servicedesk.purchase.repository.MSPPurchaseRequestRepository.getInstance().getSimilarRequestVendorsAndItems(account);
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					out = response.getWriter();
					out.print(output.toString());
	               	out.close();
				}
				else if ("getTechniciansForSolOwner".equals(action)) {
                    String accountID  = request.getParameter("accIDs");
                    // The permission check gets each entry untrimmed, while the parse trims it.
                    String[] accountIds = accountID.split(",");
                    Long[] accountId = new Long[accountIds.length];
                    for(int i=0;i<accountIds.length;i++){
						if (!AccountUtil.getInstance().isUserAuthorizedForAccount(accountIds[i]))
						{
							printUnauthorizedAccess(request,response);
							return;
						}
                        accountId[i] = new Long(accountIds[i].trim());
                    }
                    LinkedHashMap<Long, HashMap> solEditTechnicianMap = MSPSolutionPermissionUtil.getInstance().getTechniciansWithSolutionEditPermissionForAccounts(accountId);
                    // The array holds the map's values in the LinkedHashMap's insertion order.
                    JSONArray map = new JSONArray(solEditTechnicianMap.values());
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    out = response.getWriter();
                    out.print(map.toString());
                    out.close();
                    return;
                }
				else if ("reloadCSRFTables".equals(action)){
					response.setContentType("text/plain");
					response.setCharacterEncoding("UTF-8");
					// The tables are reloaded first, then "success" reaches the shared write at
					// the end.
					CSRFDetectionUtil.loadTables();
					value = "success";
				}
				else
					this.doPost(request, response);
			}
            // Shared write for branches that set value instead of writing and returning
            // themselves, such as getVendorCurrency and reloadCSRFTables.
            out = response.getWriter();
            out.print(value);
            out.close();
        }
        catch(Exception e)
        {
            // The exception is only printed; no error response is written here, so the client gets
            // whatever was already sent.
            e.printStackTrace();
        }
    }

}
