/*
 * Serves the MSP Ajax endpoint. doPost reads the "action" request parameter and runs it through
 * one long if/else chain. Each branch may check the HTTP method, the user's roles or their account
 * and site permissions, then calls a utility singleton and writes plain text, JSON or XML to the
 * response. The logger-level actions share the static packageAndLevelInHashMap under a lock on
 * that map: enableLoggerLevel records each change and resetLoggerLevel replays and clears them.
 * Unmatched actions fall through to the parent servlet's doGet or doPost, checkReferSite
 * post-processes the parent's refer-site JSON, and any exception that escapes a branch is printed
 * and swallowed.
 */
package com.adventnet.mspdesk.servlet;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.mspdesk.util.TopUpPlanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.MSPAssetAttachmentUtil;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.servlet.AJaxServlet;
import com.adventnet.servicedesk.setup.action.MSPDefaultConfigAction;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPWOTemplateUtil;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.BillingTimerUtil;
import com.calvodex.servicedesk.contract.util.MSPContractUtil;
import com.calvodex.servicedesk.filter.LogFilter;
import com.calvodex.servicedesk.project.config.MSPProjectConfigUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.utils.MSPServiceTemplateUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.WorklogAdditionalCostItemUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends AJaxServlet. The helpers called here without a qualifier (getAccountRequesters,
 * renderSites, printUnauthorizedAccess, getMatchingUsers and others) are not declared in this
 * class, so they come from the parent; the final else and the healthmeter action hand whole
 * requests back to it.
 */
public class MSPAjaxServlet extends AJaxServlet {

	/**
	 * Class-wide logger for request tracing. Three logger-level branches declare a local variable
	 * also named logger, which shadows this field inside those branches only.
	 */
	private static Logger logger = Logger.getLogger(MSPAjaxServlet.class.getName());
	/**
	 * Logger name to level-name pairs recorded by each successful enableLoggerLevel request;
	 * resetLoggerLevel walks them to undo the changes and then empties the map. It is static, so
	 * every request thread shares it, and all reads and writes lock on the map itself.
	 */
	private static HashMap<String, String> packageAndLevelInHashMap = new HashMap<>();
	
	/**
	 * Marker value compared with the requestFrom parameter in searchUser; a match selects the
	 * four-argument getMatchingUsers call that also receives requestFrom.
	 */
	public static final String MSPPO = "MSPPO";

	/**
	 * Dispatches on the action parameter. Each branch sets its own content type and writes its own
	 * body, and most return or close the writer when done. Anything thrown inside the try is
	 * printed and swallowed by the catch at the end, so a failing branch leaves whatever was
	 * already written, often an empty body with status 200.
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response){
		logger.log(Level.INFO,"MSPAjaxServlet's doPost called ... ");
		// Runs before the action is read, so every branch, including those handed to the parent
		// servlet, executes after it.
		setMSPAjaxThreadLocal(request);
		try{
			String action  = request.getParameter("action");
			// getQueryString returns only the URL query part, so "search" here and the later
			// getFromParam lookups see parameters sent in the URL and not those in a form-encoded
			// POST body.
			String param = request.getQueryString();
			String search = getFromParam(param, "search");
			String value = null;
			logger.log(Level.INFO,"action {0}", new Object[]{action});
			// Without allAccounts=true (Boolean.valueOf of a missing value is false), the account
			// list is written as-is.
			if("getAccounts".equals(action)){
				JSONArray jsonArray = AccountUtil.getInstance().getAccountsAsJSON();
				if((Boolean.valueOf(request.getParameter("allAccounts")))){
					ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
					// JSONArray has no insert-at-front, so a new array is built with the
					// pseudo-entry first. Example: [A, B] becomes [{key:0, text:<localized
					// all-accounts label>}, A, B].
					JSONArray jarray = new JSONArray();
					JSONObject allAccJson = new JSONObject();
					allAccJson.put("key", 0l);
					allAccJson.put("text", bnd.getString("sdp.msp.common.allAccounts"));
					jarray.put(allAccJson);
					for (int i = 0; i < jsonArray.length(); i++) {
						jarray.put(jsonArray.get(i));
					}
					jsonArray = jarray;
				}
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				out.print(jsonArray.toString());
				out.close();
			}
			else if("isMSPAccountNamePresent".equals(action)){
				String accName = request.getParameter("accName");
				// Removes the MSP organization's own id from the account map before the
				// comparison, so a name equal to the MSP organization's name does not count as
				// present.
				Map accountsMap = AccountUtil.getInstance().getAllAccounts(); 
				Long MSPAccId = AccountUtil.getInstance().getMSPOrganization();
				accountsMap.remove(MSPAccId);
				// Names are compared with HashSet.contains, so the match is exact and
				// case-sensitive. The body is the bare literal true or false, which is also valid
				// JSON.
				Set<String> accNames = new HashSet<String>(accountsMap.values());
				boolean isPresent = false;
				if(accNames.contains(accName)){
					isPresent = true;
				}
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				out.print(Boolean.toString(isPresent));
				out.close();
			}
			else if("getLoggerLevel".equals(action)){
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				JSONObject returnValue = new JSONObject();
				PrintWriter out = response.getWriter();
				String packageName = request.getParameter("packageName");
				Level level=null;
				// ServiceDeskLogger is read through MSPDeskUtil rather than java.util.logging;
				// GLOBAL maps to the empty name, which is the root logger.
				if ("ServiceDeskLogger".equalsIgnoreCase(packageName)) {
                    level=MSPDeskUtil.getInstance().getServiceDeskLoggerLevel();	
				}
				else{
					if ("GLOBAL".equalsIgnoreCase(packageName)) {
						packageName = "";
					}
					Logger logger = Logger.getLogger(packageName);
					level = logger.getLevel();
				}
				// java.util.logging returns null for a logger without a level of its own, and that
				// case is reported as INFO.
				if(level==null){
				    returnValue.put("level","INFO");	
				}
				else{
					returnValue.put("level",level);
				}
				returnValue.put("statusmessage","success");
				out.print(returnValue.toString());
				out.close();
			}
			else if("resetLoggerLevel".equals(action)){
			    ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				JSONObject returnValue = new JSONObject();
				PrintWriter out = response.getWriter();
				// A non-POST request gets status 400 and a localized error text instead of JSON.
				if(!"post".equalsIgnoreCase(request.getMethod())){
					response.setStatus(400);
					out.print(bnd.getString("sdp.common.operation.autherror"));
					return;
				}
				// The root logger goes back to INFO first. Each logger recorded in the map then
				// gets a null level so it inherits from its parent again.
				Logger logger=Logger.getLogger("");
				logger.setLevel(Level.INFO);
				// The map walk, the service desk logger reset and the clear all happen under one
				// lock, so a concurrent enableLoggerLevel cannot add an entry that is then cleared
				// without being reset.
				synchronized(packageAndLevelInHashMap){
				Iterator<Map.Entry<String, String>> iterator = packageAndLevelInHashMap.entrySet().iterator();
				while(iterator.hasNext()){
					Map.Entry<String, String> packageAndLevel = iterator.next();
					logger=Logger.getLogger(packageAndLevel.getKey());//$NON-NLS-1$
					logger.setLevel(null);
				}
				MSPDeskUtil.getInstance().resetServiceDeskLoggerLevel();
				packageAndLevelInHashMap.clear();
				}
				// Only the current user's per-user level in LogFilter is reset, and the response
				// always reports INFO.
				Long userid=ServiceDeskUtil.getInstance().getUserId();
				LogFilter.resetUserLevel(userid);
				returnValue.put("level","INFO");
				returnValue.put("statusmessage","success");
				out.print(returnValue.toString());
				out.close();
			}
			else if("enableLoggerLevel".equals(action)){
				 ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
				 response.setContentType("text/plain");
				 response.setCharacterEncoding("UTF-8");
				 PrintWriter out = response.getWriter();
				 // Besides POST, this action requires the SDAdmin role; the role failure goes to
				 // printUnauthorizedAccess instead of a 400.
				 if(!"post".equalsIgnoreCase(request.getMethod())){
					 response.setStatus(400);
					 out.print(bnd.getString("sdp.common.operation.autherror"));
					 return;
				 }
				 if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
					 printUnauthorizedAccess(request, response);
					 return;
				 }
				 String loggerName = request.getParameter("loggerName");
				 String level=request.getParameter("loggerLevel");
				 // Three targets: ServiceDeskLogger goes through MSPDeskUtil; GLOBAL first resets
				 // the service desk logger level and then sets the root level by name through the
				 // logging MXBean; any other name gets Level.parse(level). An unknown level name
				 // makes Level.parse throw into the outer catch, and nothing is printed.
				 if("ServiceDeskLogger".equalsIgnoreCase(loggerName)){
				 MSPDeskUtil.getInstance().setServiceDeskLoggerLevel(level);
				 }
				 else{
				 if ("GLOBAL".equalsIgnoreCase(loggerName)) {
					 MSPDeskUtil.getInstance().resetServiceDeskLoggerLevel();// to reset all the package name on resetting the global level
					 LogManager.getLoggingMXBean().setLoggerLevel("", level);
				 }
				 else{
					 Logger logger = Logger.getLogger(loggerName);
					 logger.setLevel(Level.parse(level));
				 }
				 }
				 // With userLevel=true the level becomes a per-user LogFilter level for the
				 // logged-in user, plus an optional global filter level from gLevel. Otherwise the
				 // user's own level is cleared, and only a GLOBAL change also moves the LogFilter
				 // global level.
				 boolean userLevel = Boolean.parseBoolean(request.getParameter("userLevel"));
				 if (userLevel) {
					 Long userid = ServiceDeskUtil.getInstance().getUserId();
					 if (userid != null) {
						 LogFilter.setUserLevel(Level.parse(level), userid);
						 String gLevel = request.getParameter("gLevel");
						 if (gLevel != null) {
							 LogFilter.setGlobalLevel(Level.parse(gLevel));
						 }
					 }
				 } 
				 else {
					 Long userid = ServiceDeskUtil.getInstance().getUserId();
					 LogFilter.resetUserLevel(userid);
					 if ("GLOBAL".equalsIgnoreCase(loggerName)&&level!=null) {
						 LogFilter.setGlobalLevel(Level.parse(level));
					 }
				 }
				 // Every successful change is recorded, including ServiceDeskLogger and GLOBAL, so
				 // resetLoggerLevel later revisits each of these names.
				 synchronized(packageAndLevelInHashMap){
					 packageAndLevelInHashMap.put(loggerName, level);
				 }
				 out.print("Logger level is changed successfully for \""+loggerName+"\" and logger level is "+"\""+level+"\"");
			}
			else if("runThroughBillRules".equals(action)){
				// Long.valueOf throws on a missing or non-numeric woId or contId, which ends the
				// request in the outer catch with an empty body.
				Long workorderId = Long.valueOf( request.getParameter("woId") );
				Long contractId = Long.valueOf( request.getParameter("contId") );
				Long woAccId = MSPDeskUtil.getInstance().getWOAccountId(workorderId);
				Long contractAccId = MSPBillingUtil.getInstance().getAccountForContract(contractId);
				
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
	            PrintWriter out = response.getWriter();
				// Both conditions must hold: the user may access the work order, and the work
				// order's account equals the contract's account. A work order with no account
				// fails the check.
				if (WorkOrderUtil.getInstance().checkUserAccessPersmission( workorderId ) && woAccId!=null && woAccId.equals(contractAccId)) {
	                Long worklogId = null;
	                Long currentWLTechId = null;
	                Long worklogTypeId = null;
	                JSONObject spBillRuleDetailsJSONObject = null;
	                if(request.getParameter("worklogId") != null){
	                	worklogId = new Long( request.getParameter("worklogId") );
	                }
	                if(request.getParameter("currentWLTechId") != null){
	                	currentWLTechId = new Long( request.getParameter("currentWLTechId") );
	                }
	                
	                String worklogTypeIdstr =  request.getParameter("currentWorkLogTypeId");
	                // The client can send the literal text "null" for an unset type, so it is
	                // treated the same as an absent parameter.
	                if( worklogTypeIdstr!=null && !"null".equals(worklogTypeIdstr) ){
	                	worklogTypeId = new Long( worklogTypeIdstr );
	                }
	                String workLogAddlFields = request.getParameter("worklogAddlFields");
	                JSONObject worklogAddlJSON = null;
	                // worklogAddlFields must be a JSON object string; malformed text throws
	                // JSONException into the outer catch after the JSON content type has already
	                // been set.
	                if(workLogAddlFields!=null){
	                	worklogAddlJSON = new JSONObject(workLogAddlFields);
	                }
	                
	                spBillRuleDetailsJSONObject = CriteriaBasedBillingUtil.getInstance().applyRulesAndGetSPBillRuleDetailsJSONForWLTech(workorderId, worklogId, currentWLTechId, worklogTypeId, worklogAddlJSON, contractId);
	                spBillRuleDetailsJSONObject.write(out);
				}
				else {
					logger.log(Level.SEVERE,"User with ID {0} tried to access data of unauthorized account",new Object[]{ServiceDeskUtil.getInstance().getUserId()});
					out.println("Error --- Restricted from accessing data of unauthorized account");
				}
				out.close();
			}
			else if("get_associated_account_categories".equals(action)){
				Long[] accountId = null;
				boolean unauthorizedAccount = false;
				// A missing accountId or "0" leaves accountId null, and that null array is passed
				// to getCategoryDO. Otherwise the value is a comma list such as "3,0,7". Id 0
				// skips the permission check and is stored as 0, and the first unauthorized id
				// stops the loop and produces the error text below.
				if(request.getParameter("accountId") != null && !request.getParameter("accountId").equals("0")){
					String[] accIds = request.getParameter("accountId").split(",");
					accountId = new Long[accIds.length];
					Long accountIDLong = null;
					for(int i=0; i<accIds.length; i++){
						accountIDLong = Long.parseLong(accIds[i]);
						if(accountIDLong != 0 && !AccountUtil.getInstance().isLoggedInUserPermittedForAccount( accIds[i] )){
							unauthorizedAccount = true;
							logger.log(Level.SEVERE,"User with ID {0} tried to access data of unauthorized account",new Object[]{ServiceDeskUtil.getInstance().getUserId(),accIds[i]});
							break;
						}
						
						accountId[i] = accountIDLong;
					}
				}
				if(unauthorizedAccount){
					response.setContentType("text/plain");
					response.setCharacterEncoding("UTF-8");
		            PrintWriter out = response.getWriter();
		            out.println("Error --- Restricted from accessing data of unauthorized account");
		            out.close();
		            return;
				}
					// An empty or null DataObject writes nothing, so the client receives an empty
					// 200 response rather than empty XML.
					DataObject dObj = MSPDeskUtil.getInstance().getCategoryDO(accountId,true,true);		
					if(dObj != null && !dObj.isEmpty()){
						response.setContentType("text/xml");			
						response.setCharacterEncoding("UTF-8");
						Do2XmlConverter.transform(dObj, response.getOutputStream(),"data",true,null,true,"UTF-8");			
					}				
					return;				
			}
			else if("add_template_to_accounts".equals(action)){
				if (!"POST".equals(request.getMethod())) {
					printUnauthorizedHTTPAccess(request, response);
					return;
				}
				// Requires POST and the IncidentRequestConfig role.
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")) {
					printUnauthorizedAccess(request, response);
					return;
				}
				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
	            PrintWriter out = response.getWriter();
				String[] accountIds = request.getParameterValues("accountIds");
				String mode =request.getParameter("mode");
				String module = request.getParameter("module");
				String mappingTable = null;
				String templateColumn = null;
				String accountColumn = null;
				// The mapping table and its column names are set only when module is
				// incident_template; for any other module they stay null when passed to
				// addItemsToAccounts.
				if ("incident_template".equals(module)){
					mappingTable = "ReqtempAccountMapping";
					templateColumn = "TEMPLATEID";
					accountColumn = "ACCOUNTID";
				}	
				MSPDeskUtil mspUtil =MSPDeskUtil.getInstance();
				// Only popup mode does any work. After each template is mapped to every given
				// account, setNullValues runs once for each template id. Any other mode writes no
				// body.
				if("popup".equals(mode)){
					String[] templates  = request.getParameterValues("templateId");
					mspUtil.addItemsToAccounts(mappingTable, Column.getColumn(mappingTable,templateColumn), Column.getColumn(mappingTable,accountColumn), templates, accountIds, true);
					for(int i=0;i<templates.length;i++){
						mspUtil.setNullValues(new Long(templates[i]));
					}
					out.println("Popup Success");
				}
			}
			else if("add_accmanagers_to_account".equals(action)){
				if (!"POST".equalsIgnoreCase(request.getMethod())) {
					printUnauthorizedHTTPAccess(request, response);
					return;
				}
				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
	            PrintWriter out = response.getWriter();
	            String[] userIds = request.getParameterValues("userIds");
	            String[] permissions = request.getParameterValues("permissions");
	            MSPUserAdminUtil mspUserAdminUtil = MSPUserAdminUtil.getInstance();
	            for(int i=0; i< userIds.length; i++){
	            	Long accId = AccountUtil.getInstance().getRequesterAccount(Long.valueOf(userIds[i]));
	            	if(accId != null){
						// Because && binds tighter than ||, this reads as SDAdmin OR
						// (SDAccountAdmin AND authorized for the account). An SDAdmin passes for
						// any account, while an account admin passes only for accounts they are
						// authorized for. Users who fail the check, or whose requester account is
						// null, are skipped silently, and "Success" is printed regardless.
						if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
								|| ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin")
								&& AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString()) ) {
							mspUserAdminUtil.addAsAccManager(new Long(userIds[i]), new Vector<String>(Arrays.asList(permissions)));
		            	}
	            	}
	            }
	            out.println("Success");
	            out.close();
			}
			else if("add_poc_to_account".equals(action)){
				if (!"POST".equalsIgnoreCase(request.getMethod())) {
					printUnauthorizedHTTPAccess(request, response);
					return;
				}
				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
	            PrintWriter out = response.getWriter();
	            // The inner catch turns any failure, including a non-numeric userId, into
	            // "Failed", so this branch always writes one of Success or Failed.
	            try{
		            Long userId = new Long(request.getParameter("userId"));
		            Long accId = AccountUtil.getInstance().getRequesterAccount(userId);
		            if(accId != null){
							// Same precedence as above: SDAdmin alone is enough; SDAccountAdmin
							// also needs authorization for the user's account.
							if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
									|| ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin")
									&& AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString()) ) {
			            	MSPUserAdminUtil.getInstance().addAsPointOfContact(userId);
			            	out.print("Success");
				            
			            }
			            else{
			            	out.print("Failed");
			            }
		            }
		            else{
		            	out.print("Failed");
		            }
	            }
	            catch(Exception e){
	            	e.printStackTrace();
	            	out.print("Failed");
	            }
				out.close();
			}
			else if("remove_poc_for_account".equals(action)){
				if (!"POST".equalsIgnoreCase(request.getMethod())) {
					printUnauthorizedHTTPAccess(request, response);
					return;
				}
				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				try{
					Long userId = new Long(request.getParameter("userId"));
					Long accId = AccountUtil.getInstance().getRequesterAccount(userId);
					if(accId != null){
						if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
								|| ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin")
								&& AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString()) ) {
							// The point of contact is first converted back to an account manager
							// and only then removed from the point-of-contact records.
							MSPUserAdminUtil.getInstance().convertPointOfContactToAccMgr(userId);
							MSPUserAdminUtil.getInstance().removePOCFromDB(new Long[] { userId });
							out.print("Success");
						} else {
							out.print("Failed");
						}
					}
					else{
						out.print("Failed");
					}
				}
				catch(Exception e){
					e.printStackTrace();
					out.print("Failed");
				}
				out.close();
			}
			else if("is_poc_present_for_account".equals(action)){
				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				try{
					Long accId = new Long(request.getParameter("accId"));
					// An accId of 0 means the account is resolved from siteId instead. Requesters
					// are always refused here, as is anyone not authorized for the resolved
					// account.
					if(accId == 0){
						Long siteId = new Long(request.getParameter("siteId"));
						accId = AccountUtil.getInstance().getAccountForSite(siteId);
					}
					if (ServiceDeskUtil.getInstance().isLoggedInUserRequester()
							|| !AccountUtil.getInstance()
									.isUserAuthorizedForAccount(accId.toString())) {
						printUnauthorizedAccess(request, response);
						return;
					}
					
						// The body is the point-of-contact user id, the text "false" when the
						// account has none, or "Failed" if parsing or a lookup throws.
						Long pocId = AccountUtil.getInstance().getPointOfContactForAccount(accId);
						if (pocId != null) {
							out.print(pocId.toString());
						} else {
							out.print("false");
						}
				}
				catch(Exception e){
					e.printStackTrace();
					out.print("Failed");
				}
				out.close();
			}
			else if("delete_accmanager".equals(action)){
				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
	            PrintWriter out = response.getWriter();
	            Long userId = new Long(request.getParameter("userId"));
	            Long accountId = AccountUtil.getInstance().getRequesterAccount(userId);
	            if(accountId != null){
						// Same SDAdmin-or-authorized-account-admin rule as the other account
						// manager actions. When the check fails or the user has no requester
						// account, the body stays empty.
						if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
								|| ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin")
								&& AccountUtil.getInstance().isUserAuthorizedForAccount(accountId.toString()) ) {
							MSPUserAdminUtil.getInstance().removeAccManagerRole(userId);
	            	// After the role is removed, the remaining account managers are counted:
	            	// "Success" means at least one is left, and "RemoveAccManagersList" means none
	            	// are.
	            	ArrayList accMgrsList = MSPDeskUtil.getInstance().getUsersWithRole("SDAccountManager",accountId);
	            	if(accMgrsList!= null && !accMgrsList.isEmpty()){
	            		out.print("Success");
	            	}
	            	else{
	            		out.print("RemoveAccManagersList");
	            	}
            	}
            }
            out.close();
			}
			else if("get_account_for_site".equals(action)){

				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				String site_id = request.getParameter("siteId");
				if(!ServiceDeskUtil.getInstance().isUserPermittedForSite( site_id, null )){
					printUnauthorizedAccess(request, response);
					return;
				}
				// The site must be permitted first. PrintWriter.print(Object) writes "null" if the
				// site has no account.
				out.print(AccountUtil.getInstance().getAccountForSite(new Long(site_id)));
				out.close();
			}	
			else if("get_service_template_approvers".equals(action)){
				String templateId = request.getParameter("templateId");
				String accountId = request.getParameter("accountId");
				// Long.parseLong runs before the permission checks, so a missing accountId throws
				// into the outer catch.
				Long accID = Long.parseLong(accountId);
				
				if( ServiceDeskUtil.getInstance().isLoggedInUserRequester() || !ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(Long.parseLong(templateId)) 
						|| !AccountUtil.getInstance().isLoggedInUserPermittedForAccount( accountId )){
					printUnauthorizedAccess(request, response);
					return;
				}
				
				Long mspAccountId = AccountUtil.getInstance().getMSPOrganization();
				Long[] accArray;
				// Approvers come from the request's account plus the MSP organization. Example:
				// account 5 with MSP organization 1 queries {5, 1}, and account 1 itself queries
				// only {1}.
				if(!accID.equals(mspAccountId)){
					accArray = new Long[]{accID , mspAccountId};
				}
				else {
					accArray = new Long[]{accID};
				}
				
				Map apprData = MSPServiceTemplateUtil.getInstance().getAccountApprovers(accArray);
				String apprName = "";
				List approverList  = new ArrayList();
				JSONObject apprObject = new JSONObject();
				Iterator iter = apprData.keySet().iterator();
				while(iter.hasNext()){
					String apprId = (String)iter.next();
					Map valMap = (Map)apprData.get(apprId);

					String userName = "";
					String usermail ="";
					userName = (String)valMap.get("NAME");
					usermail= (String)valMap.get("EMAIL");

					// Name and e-mail are joined with no separator when the e-mail is non-blank;
					// otherwise the name alone is used.
					apprName = (usermail !=null && !"".equals(usermail.trim())) ? (userName +usermail) : userName;
					JSONObject tempJSON = new JSONObject();
					tempJSON.put("apprId",apprId);
					tempJSON.put("apprName",apprName);
					approverList.add(tempJSON);
				}

				apprObject.put("apprList",approverList);


				List<String> apprList = new ArrayList<String>(5);
				Long serviceID = Long.parseLong(templateId);

				ArrayList defaultTemplates = MSPServiceCatalogUtil.getInstance().getTemplatesWithDefaultWorkflow();
				// For templates that use the default workflow, the account id is replaced by the
				// text "null" before the stage-1 approver lookup, so the lookup is not tied to the
				// account.
				if(defaultTemplates != null && defaultTemplates.contains(serviceID)){
					accountId = "null";
				}

				apprList = MSPServiceTemplateUtil.getInstance().getApproversForService(serviceID, 1L, accountId);

				String stageOneAppr = "";
				if(apprList != null){
					ListIterator litr = apprList.listIterator();
					while(litr.hasNext()){
						String temp = (String)litr.next();
						// stageOneAppr starts as the same "" literal, so the reference comparison
						// is true only before the first append. Example: approvers [7, 9] give "7"
						// and then "7,9", because ',' + temp is string concatenation.
						if(stageOneAppr == ""){
							stageOneAppr = temp;
						}
						else {
							stageOneAppr += ( ',' + temp );
						}
					}
				}
				if(!"".equals(stageOneAppr) && stageOneAppr != null){
					apprObject.put("stageOneAppr",stageOneAppr);
				}

				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				apprObject.write(out);
				out.close();
			}
			else if("getJobSheets".equals(action)){
				// Any non-null fromListView value, even an empty one, selects the option-tag
				// format.
				String fromListView = request.getParameter("fromListView");// Check whether the request is from listview
				Table table = new Table("JobSheet");
				SelectQuery sq1 = new SelectQueryImpl(table);
				// Only enabled job sheets are read, sorted by name ascending.
				Criteria crit = new Criteria(Column.getColumn("JobSheet", "ISENABLED"),Boolean.TRUE,Criteria.EQUAL);
				sq1.addSelectColumn(Column.getColumn("JobSheet", "JOBSHEETID"));
				sq1.addSelectColumn(Column.getColumn("JobSheet", "JOBSHEET_NAME"));
				sq1.addSelectColumn(Column.getColumn("JobSheet", "ISDEFAULT"));
				SortColumn sc = new SortColumn(Column.getColumn("JobSheet", "JOBSHEET_NAME"), true);
				sq1.addSortColumn(sc);
				sq1.setCriteria(crit);
				DataObject jobSheetObject = ResourcesUtil.getInstance().get(sq1);
				Iterator it = jobSheetObject.getRows("JobSheet");
				StringBuffer finalList = new StringBuffer();
				String jobSheetList = "";
				while (it.hasNext()) {
					Row row = (Row)it.next();
					if(row!=null){
						String jobSheetName = (String)row.get("JOBSHEET_NAME");
						Long jobSheetId = (Long)row.get("JOBSHEETID");
						boolean isDefault = (Boolean)row.get("ISDEFAULT");
						// List view gets option tags, and the default sheet is pre-selected.
						// Otherwise the output is links that call inserJobSheet with the id. Names
						// are HTML-encoded in both forms, and the numeric ids go in as they are.
						if(fromListView!=null){
							if( isDefault ){
								jobSheetList =	 "<option value='"+jobSheetId+"' selected >" +
				                				 XSSEncoder.getInstance().encodeHTML(jobSheetName)+ "</option>";
							}
							else{
								jobSheetList =	 "<option value='"+jobSheetId+"'>" +
				                				 XSSEncoder.getInstance().encodeHTML(jobSheetName)+ "</option>";
			                }
						}
						else{
							jobSheetList =	 "<a href='javascript:void(0);' class='a07' onclick='inserJobSheet(\""+jobSheetId+"\")'>" +
			                				 XSSEncoder.getInstance().encodeHTML(jobSheetName)+"</a>";
						}
					}
					// The fragments are concatenated with no wrapper element, so the body is a run
					// of option or anchor tags sent as text/plain.
					finalList.append(jobSheetList);
				}
				response.setCharacterEncoding("UTF-8");
	            response.setContentType("text/plain");
	            PrintWriter out = response.getWriter();
	            out.print(finalList);
	            out.close();
			}
			else if("get_service_categories_for_account".equals(action)){
				String[] rolesPermittedToGetServiceCategories = {"CreateRequests","ModifyRequests","HelpdeskConfig"};
				// Holding any one of the three listed roles is enough to pass.
				if(! ServiceDeskUtil.getInstance().isUserContainsRole( rolesPermittedToGetServiceCategories, ServiceDeskUtil.getInstance().getUserId(), false )){
					printUnauthorizedAccess(request, response);
					return;
				}
				
				String accountId = request.getParameter("accountId");
				// A missing, empty or "null" account id ends the request with an empty body.
				if("".equals(accountId) || "null".equals(accountId) || accountId == null){
					return;
				}
				Long accountIDL = new Long(accountId);
				// Account 0 skips the per-account permission check.
				if(accountIDL != 0 && !AccountUtil.getInstance().isLoggedInUserPermittedForAccount( accountId )){
					printUnauthorizedAccess(request, response);
					return;
				}
				
				Map sdpServiceMap = MSPServiceCatalogUtil.getInstance().getSDPServiceMap();
				Map serviceCategoriesMap = MSPServiceCatalogUtil.getInstance().getServiceCategoriesForAccount( accountIDL, sdpServiceMap );
				
				// getSortedHash orders the categories before the JSON is built by hand. With no
				// categories, the last character is '[' and is not trimmed, giving {"services":
				// []}.
				Map serviceCatMap = ServiceDeskUtil.getInstance().getSortedHash(serviceCategoriesMap);
				
				Long serviceId = null;
				String serviceName = null;
				Iterator serviceIter = serviceCatMap.entrySet().iterator();
				StringBuffer output = new StringBuffer("{\"services\": [");
				while( serviceIter.hasNext() ){
					Map.Entry<Long, String> entry = (Map.Entry<Long, String>) serviceIter.next();
					serviceId = entry.getKey();
					serviceName = entry.getValue();
					// Names are inserted between quotes as they are, with no JSON escaping of
					// their content.
					output.append("{\"serviceId\":\""+serviceId+"\", \"serviceName\":\""+serviceName+"\"},");
				}
				if(output.charAt(output.length()-1) == ','){ output = output.deleteCharAt(output.length()-1); }
				output.append("]}");
				response.setContentType("text/x-json");
	            response.setCharacterEncoding("UTF-8");
	            PrintWriter out = response.getWriter();
	            out.print(output.toString());
	            out.close();
	            
			}
			else if("get_sites_for_template".equals(action)){
				Long templateId=null;
				Map sites = null;
				LinkedHashMap sortedSites = null;
				String mappingTable = null;
				String templateColumn = null;
				String accountColumn = null;
				Long linkWorkOrderId=null;
				Long userId = new Long((String)request.getParameter("userId"));
				// The userId parameter must equal the logged-in user's id; otherwise the else at
				// the end of this branch logs the mismatch and prints "Unauthorized Operation!".
				if(ServiceDeskUtil.getInstance().getLoggedInUserID(request).equals(userId)){
				try
				{
					// "-1", "null" or a missing value mean no linked work order. A non-numeric
					// value is printed by the local catch and also treated as absent.
					if( ! ( "-1".equals( request.getParameter("linkWorkOrderId")) || request.getParameter("linkWorkOrderId") == null || "null".equals( request.getParameter("linkWorkOrderId")) ) ){
						linkWorkOrderId=Long.parseLong(request.getParameter("linkWorkOrderId"));
					}
				}
				catch(Exception e){e.printStackTrace();}
				if(request.getParameter("templateId")!=null){
					templateId=new Long(request.getParameter("templateId"));
				}
				StringBuffer output = new StringBuffer("{\"sites\": [");
				// With a linked work order, the sites come from that work order's account, after
				// checking access to the work order. Otherwise the sites come from the accounts
				// the template is mapped to.
				if( linkWorkOrderId != null ){
					if( ! MSPWorkOrderUtil.getInstance().checkUserAccessPersmission( linkWorkOrderId ) ){
						printUnauthorizedAccess(request, response);
						return;
					}
					
					long accountId = MSPDeskUtil.getInstance().getWOAccountId(linkWorkOrderId);
					sites =  AccountUtil.getInstance().getSitesForAccount(Long.valueOf(accountId), userId, true);
					sortedSites = ServiceDeskUtil.getInstance().getSortedHash(sites);
					Set set = sortedSites.keySet();
					Iterator itr = set.iterator();
					while(itr.hasNext()){
						Long siteId = (Long)itr.next();
						String siteName = (String)sortedSites.get(siteId);
						// The regex replacement "\\\\\"" inserts a literal backslash before each
						// double quote, so the name A"B becomes A\"B inside the hand-built JSON
						// string.
						siteName = siteName.replaceAll("\"", "\\\\\"");
						String siteID = siteId.toString();
						output.append("{ \"siteid\":\""+siteID+"\", \"sitename\":\""+siteName+"\"},");
					}
				}
				else{
					String module = request.getParameter("module");
					if( ! MSPWOTemplateUtil.getInstance().isTemplateAvailableForUser( null, templateId, module ) ){
						printUnauthorizedAccess(request, response);
						return;
					}
					boolean isServiceTemplate = false;
					// Picks the template-to-account mapping table: CHANGE templates use
					// ChangeTempAccMapping, service catalog templates use ServiceTempAccMapping,
					// and all others use ReqtempAccountMapping. All three use TEMPLATEID and
					// ACCOUNTID.
					if(module!=null && !"null".equals(module) &&  "CHANGE".equalsIgnoreCase(module)){
						mappingTable = "ChangeTempAccMapping";
						templateColumn = "TEMPLATEID";
						accountColumn = "ACCOUNTID";
					}
					else {
						isServiceTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
						if(isServiceTemplate){
							mappingTable = "ServiceTempAccMapping";
							templateColumn = "TEMPLATEID";
							accountColumn = "ACCOUNTID";
						}
						else{
							mappingTable = "ReqtempAccountMapping";
							templateColumn = "TEMPLATEID";
							accountColumn = "ACCOUNTID";
						}
					}
					SelectQuery sq = new SelectQueryImpl(Table.getTable(mappingTable));
					sq.addSelectColumn(Column.getColumn(mappingTable, "*"));
					Criteria cri = new Criteria(Column.getColumn(mappingTable, templateColumn), templateId, QueryConstants.EQUAL);
					sq.setCriteria(cri);
					DataObject doWO = DataAccessUtil.getInstance().get(sq);
					Iterator iter = doWO.getRows(mappingTable);
					Row tempRow = null;
					Long accountId = null;
					// A template with no mapping rows applies to every account, so sites of all
					// accounts are listed. An admin-tab request by a HelpdeskConfig holder passes
					// null instead of userId to getSitesForAllAccounts.
					if(!iter.hasNext()){
						if(request.getParameter("fromAdminTab")!=null && request.getParameter("fromAdminTab").equals("true") && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")){
							sites =  AccountUtil.getInstance().getSitesForAllAccounts(null, true);
						}
						else{
							sites =  AccountUtil.getInstance().getSitesForAllAccounts(userId, true);
						}
						sortedSites = ServiceDeskUtil.getInstance().getSortedHash(sites);
						Set set = sortedSites.keySet();
						Iterator itr = set.iterator();
						while(itr.hasNext()){
							Long siteId = (Long)itr.next();
							String siteName = (String)sortedSites.get(siteId);
							siteName = siteName.replaceAll("\"", "\\\\\"");
							String siteID = siteId.toString();
							output.append("{ \"siteid\":\""+siteID+"\", \"sitename\":\""+siteName+"\"},");
						}
					}else {
						while(iter.hasNext()){
						tempRow = (Row)iter.next();
						accountId = (Long)tempRow.get(accountColumn);
						// Service template rows with a null account are skipped. Each remaining
						// mapped account adds its own sites, using the same admin-tab rule for the
						// user argument.
						if(isServiceTemplate && accountId == null){
							continue;
						}
						
						
						if(request.getParameter("fromAdminTab")!=null && request.getParameter("fromAdminTab").equals("true") && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")){
							sites =  AccountUtil.getInstance().getSitesForAccount(accountId, null, true);
						}
						else{
							sites =  AccountUtil.getInstance().getSitesForAccount(accountId, userId, true);
						}
					
					sortedSites = ServiceDeskUtil.getInstance().getSortedHash(sites);
					Set set = sortedSites.keySet();
					Iterator itr = set.iterator();
					while(itr.hasNext()){
						Long siteId = (Long)itr.next();
						String siteName = (String)sortedSites.get(siteId);
						siteName = siteName.replaceAll("\"", "\\\\\"");
						String siteID = siteId.toString();
						output.append("{ \"siteid\":\""+siteID+"\", \"sitename\":\""+siteName+"\"},");
					}
					
					}
					}
			
				}
				// Drops the trailing comma left by the last appended site before the array is
				// closed; an empty list stays as {"sites": []}.
				String outputStr = output.charAt(output.length()-1) == ',' ? output.substring(0,(output.length()-1)) : output.toString();
		        output = new StringBuffer(outputStr);
				output.append("]}");
		        response.setContentType("text/x-json");
	            response.setCharacterEncoding("UTF-8");
	            PrintWriter out = response.getWriter();
	            out.print(output.toString());
	            out.close();
				}
				else
				{
					logger.log(Level.SEVERE, "AUTHENTICATION ERROR: This userId is NOT the LoggedInUser!");
					PrintWriter out = response.getWriter();
					out.print("Unauthorized Operation!");
					out.close();
				}
			}
			else if("get_associated_account_assets".equals(action)){
				Long accountId = null;
				 // Uses accountId when present; otherwise persistentAccountId is parsed, and a
				 // parse failure is ignored, leaving accountId null.
				 if(request.getParameter("accountId")!=null){
	                	accountId = new Long(request.getParameter("accountId"));
	                }else{
	                	try{
	                		accountId = new Long(request.getParameter("persistentAccountId"));
	                	}catch(Exception e){}
	                }
				// A null accountId does not go through the authorization check and is passed on to
				// getSitesForAccount.
				if(accountId != null && !AccountUtil.getInstance().isUserAuthorizedForAccount( accountId.toString() )){
					printUnauthorizedAccess(request, response);
					return;
				}
				Object[] siteId =AccountUtil.getInstance().getSitesForAccount(accountId).keySet().toArray();
				// Without workstationId, resource id 0 is passed to getSiteAssetList.
				Long resourceId = 0l;
				if(request.getParameter("workstationId")!=null){
                	resourceId = new Long(request.getParameter("workstationId"));
                }
				DataObject dObj = AssetUtil.getInstance().getSiteAssetList(siteId,resourceId);
				if(dObj != null && !dObj.isEmpty()){
					response.setContentType("text/xml");			
					response.setCharacterEncoding("UTF-8");
					Do2XmlConverter.transform(dObj, response.getOutputStream(),"data",true);			
				}				
				return;				
			}
			else if("get_associated_account_depts".equals(action)){
				String accountId = null;
				if(request.getParameter("persistentAccountId")!=null){
	               	accountId = request.getParameter("persistentAccountId");
	            }	
				if(accountId==null){
					// String concatenation turns a missing request attribute into the text "null",
					// and the next check maps that text, like a real null, to "0".
					accountId=request.getAttribute("persistentAccountId")+"";
				}
				if(accountId==null || "null".equals(accountId)){
					accountId="0";
				}
				String restrictUser = request.getParameter("restrictUser");
				Long userID =ServiceDeskUtil.getInstance().getUserId();
				Long lAccountId = new Long(accountId);
				// For a real account with a siteId, the site must be permitted and lAccountId
				// becomes that site's account. The authorization check below still uses the
				// accountId string from the request.
				if( ! "0".equals(accountId) && request.getParameter("siteId")!=null){
					String siteId = request.getParameter("siteId");
					if(!ServiceDeskUtil.getInstance().isUserPermittedForSite( siteId, null )){
						printUnauthorizedAccess(request, response);
						return;
					}
					lAccountId = AccountUtil.getInstance().getAccountForSite(new Long(siteId));
				}
				if(0l!=lAccountId && !AccountUtil.getInstance().isUserAuthorizedForAccount( accountId )){
					printUnauthorizedAccess(request, response);
					return;
				}
				
				// Account 0 without a site forces restrictUser to true, so only the logged-in
				// user's sites are used.
				if( 0l == lAccountId && request.getParameter("siteId") == null){
					restrictUser = "true";
				}
				Map sites = null;
				// A missing restrictUser also restricts to the user's sites; only an explicit
				// value other than "true" lists all sites of the account.
				if(restrictUser==null || "true".equals(restrictUser)){
					sites =  AccountUtil.getInstance().getSitesForAccount(lAccountId, userID);
				}
				else{
					sites =  AccountUtil.getInstance().getSitesForAccount(lAccountId);
				}
				Map deptsMap = new TreeMap();
				DataObject dObj = AssetUtil.getInstance().getSiteDeptList(sites.keySet().toArray());
				if(dObj != null && !dObj.isEmpty()){
					// With appendSiteName=true, each department name gets its site's name
					// appended, for example "Sales" becomes "Sales, North". This changes only the
					// DataObject being rendered; nothing in this branch writes it back.
					if("true".equals(request.getParameter("appendSiteName"))){
						Iterator it = dObj.getRows("DepartmentDefinition");
						String deptName = "";
						while(it.hasNext()){
							Row row = (Row)it.next();
							deptName = (String)row.get("DEPTNAME");
							deptName += (", "+ServiceDeskUtil.getInstance().getSiteName((Long)row.get("SITEID")));
							row.set("DEPTNAME", deptName);
							dObj.updateRow(row);
						}
					}
					response.setContentType("text/xml");			
					response.setCharacterEncoding("UTF-8");
					Do2XmlConverter.transform(dObj, response.getOutputStream(),"data",true);			
				}
				
				return;		
			}
			else if("get_associated_account_requesters".equals(action)){
				getAccountRequesters(request, response);
				return;
			}
			else if("get_associated_dept_users".equals(action)){
				// new Long of a missing deptId throws NumberFormatException, so dept_id is never
				// null after this line. Ids of 0 or less fall back to listing account requesters.
				Long dept_id = new Long((String)request.getParameter("deptId"));
				if(dept_id != null && dept_id > 0l)
				{
				Long site_id = AssetUtil.getInstance().getSiteIdForDepartment(dept_id);
				// The department's site must be permitted for the user before its users are listed
				// for the logged-in user.
				if(!ServiceDeskUtil.getInstance().isUserPermittedForSite( site_id+"", null )){
					printUnauthorizedAccess(request, response);
					return;
				}
				DataObject dObj = AssetUtil.getInstance().getUsersList(ServiceDeskUtil.getInstance().getLoggedInUserID(request), null, dept_id);
				response.setContentType("text/xml");			
				response.setCharacterEncoding("UTF-8");
				if(!dObj.isEmpty())
				{
					Do2XmlConverter.transform(dObj, response.getOutputStream(),"data",true);	
				}
				return;
			  }
			  else
			  {	
				getAccountRequesters(request, response);
				return;
			  }
			}
			else if("assign_notrules_for_accounts".equals(action)){
				// Requires POST, a non-requester user, and authorization for every listed account.
				// The first unauthorized account ends the request.
				if (!"POST".equals(request.getMethod())) {
					printUnauthorizedHTTPAccess(request, response);
					return;
				}
				if (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
					printUnauthorizedAccess(request, response);
					return;
				}
				response.setContentType("text/x-json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				String task = null;
				String notificationName = request.getParameter("notificationName");
				String[] accountIds = request.getParameterValues("accountIds");
				if(accountIds != null){
					for(int i=0; i<accountIds.length; i++){
					if(! AccountUtil.getInstance().isUserAuthorizedForAccount( accountIds[i] )){
						printUnauthorizedAccess(request, response);
						return;
					}
					}
				}
				String isGlobalChecked = request.getParameter("global");
				// Only global=false with no accounts dissociates; everything else associates.
				// Example: global=false with accountIds=[3] still gives "associate".
				if("false".equalsIgnoreCase(isGlobalChecked) && accountIds == null){
					task = "dissociate";
				}
				else{
					task = "associate";
				}
				MSPDeskUtil.getInstance().updateNotificationStatus(new String[]{notificationName},accountIds, task);
				out.println("Success");
			}
			else if("bulk_assign_notrules_for_accounts".equals(action)){
				if (!"POST".equals(request.getMethod())) {
					printUnauthorizedHTTPAccess(request, response);
					return;
				}
				if (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
					printUnauthorizedAccess(request, response);
					return;
				}
				response.setContentType("text/x-json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				String task = "";
				String[] notificationNames = request.getParameterValues("notificationNames");
				
				// Incoming names are display values; reversing NOTIFYHASH maps each one back to
				// its key. A name not in the map yields a null entry in notNames.
				HashMap<String, String> notifyHash = MSPDefaultConfigAction.NOTIFYHASH;
				TreeMap<String, String> revNotifyHash = (TreeMap<String, String>) ServiceDeskUtil.getInstance().reverseMap(notifyHash);
				String[] notNames = new String[notificationNames.length];
				for(int i=0;i<notificationNames.length;i++){
					notNames[i] =  revNotifyHash.get(notificationNames[i]);
				}
				Object accountIds[] = null;
				// From the accounts tab the submitted ids are CI ids and are converted to account
				// ids; otherwise the raw strings are used as account ids.
				if(request.getParameter("fromAccTab")!=null){
					List accIdList = AccountUtil.getInstance().getAccsforciids(request.getParameterValues("accountIds"));
					accountIds = accIdList.toArray();
				}
				else{
				  accountIds = (Object[])request.getParameterValues("accountIds");
				}
				if(accountIds != null){
					for(int i=0; i<accountIds.length; i++){
					if(!  AccountUtil.getInstance().isUserAuthorizedForAccount( accountIds[i].toString() )){
						printUnauthorizedAccess(request, response);
						return;
					}
					}
				}
				String isGlobalChecked = request.getParameter("global");
				// task stays "" unless global=true or accounts were sent, and that empty task is
				// still passed to updateNotificationStatus.
				if("true".equalsIgnoreCase(isGlobalChecked) || accountIds != null){
					task = "globalassociate";
				}
				MSPDeskUtil.getInstance().updateNotificationStatus(notNames,accountIds, task);
				out.println("Success");
			}
			else if("saveTaxType".equals(action)){
				response.setContentType("text/plain");
				PrintWriter res = response.getWriter();
				if ("POST".equals(request.getMethod())) {
					if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
						try
						{
							String taxName = request.getParameter("taxName"); 
							String taxRate = request.getParameter("taxRate");
							// The rate is parsed before the transaction begins; a non-numeric rate
							// reaches the generic catch and prints "failure".
							Double tRate = new Double(taxRate);
							ResourcesUtil.getInstance().getUserTransaction().begin();
							// Save and commit happen inside a user transaction. A
							// DataAccessException is rolled back and reported as "duplicate", any
							// other exception as "failure", and success prints "success#" followed
							// by the new tax id.
							long taxId = MSPBillingUtil.getInstance().saveTaxType(taxName,tRate);
							ResourcesUtil.getInstance().getUserTransaction().commit();
							res.print("success#"+taxId);
						}catch(DataAccessException dae)
						{
							ServiceDeskUtil.rollback("DataAccessException while saving the tax type. Hence transaction rollback is called");
							res.print("duplicate");
						}catch(Exception e)
						{
							ServiceDeskUtil.rollback("Exception while saving the tax type. Hence transaction rollback is called.");
							res.print("failure");
						}
					} else {
						ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
						logger.log(Level.SEVERE,"Unauthorized access of saveTaxType action by {0}",ServiceDeskUtil.getInstance().getUserId());
						res.print( bnd.getString("sdp.api.operation.failure.permission") );
					}
				}
				else{
					ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
					logger.log(Level.SEVERE,"Unauthorized HTTP access of saveTaxType");
					res.print( bnd.getString("sdp.common.header.autherror") );
				}
				res.close();
			}
			else if("getHours".equals(action)){
				response.setContentType("text/plain");
				PrintWriter res = response.getWriter();
			    Long reqId = new Long((String)request.getParameter("reqId"));
			   // Access to the request is checked before any timing value is parsed.
			   if(!WorkOrderUtil.getInstance().checkUserAccessPersmission(reqId))
				{
				   printUnauthorizedAccess(request, response);
			  		return;
				}
				try
				{
				logger.log(Level.INFO,"Inside MSPAjaxServlet getHours...");
				Long startTime = new Long((String)request.getParameter("startTime"));
				Long execTime = new Long((String)request.getParameter("execTime"));
				Long reqChargeId = new Long((String)request.getParameter("reqCostId"));
				// The four hour buckets are joined with '#' in the fixed order operational,
				// non-operational, weekend, holiday. Only DataAccessException is handled here; a
				// bad number goes to the outer catch with an empty body.
				HashMap hours = BillingTimerUtil.getInstance().getHours(reqId,startTime,execTime,reqChargeId);
				String hour = hours.get("operHours")+"#"+hours.get("nonOperHours")+"#"+hours.get("weekendHours")+"#"+hours.get("holidayHours");
			    res.print(hour);
				}
				catch (DataAccessException dae) {
					logger.log(Level.INFO,"Data Access Error..."+ dae);
					res.print("failure");
				}
			}
			else if("get_enabled_notifications".equals(action)){
				if (!"POST".equals(request.getMethod())) {
					printUnauthorizedHTTPAccess(request, response);
					return;
				}
				response.setContentType("text/x-json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				StringBuffer notBuff = new StringBuffer("{\"notification\": [");
				String accountId = request.getParameter("accountId");
				// new Long throws on a missing accountId. Hashtable keys come in no fixed order,
				// so the notification order in the output is unspecified.
				Hashtable enabledNotifyHash  = MSPDeskUtil.getInstance().getEnabledNotifications(new Long(accountId)); 
				Enumeration en = enabledNotifyHash.keys();
				while( en.hasMoreElements() ){
					String notificationName = (String)en.nextElement();
					boolean isEnabled = (Boolean)enabledNotifyHash.get(notificationName);
					notBuff = notBuff.append("{ \"notifyname\":\""+notificationName+"\", \"check\":\""+isEnabled+"\"},");
				}
				String outputStr = notBuff.charAt(notBuff.length()-1) == ',' ? notBuff.substring(0, notBuff.length()-1) : notBuff.toString();
				notBuff = new StringBuffer(outputStr);
				notBuff.append("]}");
				// Every '&' in the finished JSON text, names included, is replaced by "&amp;".
				out.print(notBuff.toString().replaceAll("&", "&amp;"));
				out.close();
			}
			else if("check_login_notification".equals(action)){
				
				response.setContentType("text/x-json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				// The account check runs only when accountId is present; when it is missing, new
				// Long(null) then throws into the outer catch.
				if(request.getParameter("accountId")!=null && !AccountUtil.getInstance().isUserAuthorizedForAccount( request.getParameter("accountId") )){
					printUnauthorizedAccess(request, response);
					return;
				}
				
				out.println( MSPDeskUtil.getInstance().isNotificationEnabled("RequesterLogin_E-Mail", new Long(request.getParameter("accountId"))) );
				
			}
			else if("get_mailingListEmail".equals(action)){
				
				response.setContentType("text/html");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				Object mailingListEmail = DBUtilities.getInstance().getResultObject("GlobalConfig",new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MailingListEmail", QueryConstants.EQUAL), "PARAMVALUE");
				if(mailingListEmail != null) 
				{
					// The stored address is HTML-encoded before output; when none is stored, an
					// empty line is written.
					out.println(XSSEncoder.getInstance().encodeHTML(mailingListEmail.toString()));
				}
				else
				{
					out.println("");
				}
			}
			else if("save_mailingListEmail".equals(action) ){
				if (!"POST".equalsIgnoreCase(request.getMethod())) {
					printUnauthorizedHTTPAccess(request, response);
					return;
				}
				if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
					printUnauthorizedAccess(request, response);
					return;
				}
				
				response.setContentType("text/json");
				PrintWriter out = response.getWriter();
				String mailingListEmail = request.getParameter("mailingListEmail");
                mailingListEmail = mailingListEmail.replaceAll("%20",""); 
                mailingListEmail = mailingListEmail.replaceAll(" ",""); 
                
                
				/* Global Config criteria for the stored mailing list e-mail address */
			
				Criteria mailingListCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MailingListEmail", QueryConstants.EQUAL);
				
				/* Global Config criteria for the stored latest build number */
				
				Criteria latestVersionCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BuildNumber", QueryConstants.EQUAL).and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),"LATEST_BUILD_NO",QueryConstants.EQUAL));
				
				try
				{
			    // An empty address unsubscribes: it removes the stored address, the
			    // LatestVersionCheck schedule and the stored latest build number, in that order.
			    if(mailingListEmail.trim().equals("")){
			    
			    /* If the mailing list email string is empty it will delete the mailing list e-mail and the schedule related to the Latest version check */
				
				    DataAccessUtil.getInstance().delete(mailingListCriteria);	
					CalendarScheduler.deleteSchedule("LatestVersionCheck");
					DataAccessUtil.getInstance().delete(latestVersionCriteria);	
					out.print("{status :'unsubscribe'}");
					return;
				}	
				
				/* Checking whether outgoing server is configured or not */
				
				Object outgoingMailServer = DBUtilities.getInstance().getResultObject("OutgoingMailServer",null , "HOSTNAME");	
				// Subscribing requires a configured outgoing mail server. Without one, the reply
				// is "nooutgoing" and nothing is saved.
				if(outgoingMailServer == null)
				{
					logger.log(Level.INFO,"Outgoing mail server not configured");
					out.print("{status : 'nooutgoing'}");
					return;
				}	
				
				/* Checking whether the user changes his mailing list e-mail address or not */
				
				Object oldMailingAddress = DBUtilities.getInstance().getResultObject("GlobalConfig",mailingListCriteria, "PARAMVALUE");	
				
				/* If there is no mailing list e-mail address available already, add new row in 'GlobalConfig' table */
				
				if(oldMailingAddress == null)
				{
					// The first subscription stores the address, a Schedule row and a Calendar row
					// in one DataObject. The Calendar row takes SCHEDULE_ID from the Schedule row
					// in the same DataObject, and the start date comes from today's date in a
					// calendar built with the request locale.
					DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
					Row globalConfig = new Row("GlobalConfig");
					globalConfig.set("CATEGORY","MailingListEmail");
					globalConfig.set("PARAMETER","EmailAddress");
					globalConfig.set("PARAMVALUE",mailingListEmail);
					globalConfig.set("DESCRIPTION","A mail is sent to this e-mail address when a new version of SDP-MSP is released");
					dObject.addRow(globalConfig);
					Row scheduleRow = new Row("Schedule");
				    scheduleRow.set("SCHEDULE_NAME","LatestVersionCheck");
			        dObject.addRow(scheduleRow);
			        GregorianCalendar cal = new GregorianCalendar(request.getLocale());
					Row calendarRow   =  new Row("Calendar");
		            calendarRow.set("SCHEDULE_ID",scheduleRow.get("SCHEDULE_ID"));
		            calendarRow.set("REPEAT_FREQUENCY","Daily");
		            calendarRow.set("TIME_OF_DAY",7200);
		            calendarRow.set("DATE_OF_MONTH",cal.get(Calendar.DATE));
		            calendarRow.set("MONTH_OF_YEAR",cal.get(Calendar.MONTH));
		            calendarRow.set("YEAR_OF_DECADE",cal.get(Calendar.YEAR));
					dObject.addRow(calendarRow);
					logger.log(Level.INFO,"Going to add schedule period : {0} ",dObject);
					ResourcesUtil.getInstance().add(dObject);
					
					 Row taskInputRow = new Row("Task_Input");
					 DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
					 spTaskInput.addRow( taskInputRow );


			   
				    // After the schedule rows are added, the LatestVersionCheck task is registered
				    // against that schedule with an empty Task_Input row.
				    ResourcesUtil.getInstance().getTaskEngine().scheduleTask("LatestVersionCheck",
						"LatestVersionCheck",
						spTaskInput, 
						1, 
						500, 
						0, 
						"Asset");


					logger.log(Level.INFO,"Task Input added: {0}",spTaskInput);
					out.print("{status :'success'}");
				} 
				
				/* if the mail id provided in the page is different than old one, then updates the old one with the new one in 'GlobalConfig' table */
				
				else if(!mailingListEmail.equals(oldMailingAddress))
				{
					// A changed address only updates PARAMVALUE; the existing schedule is kept.
					UpdateQueryImpl query = new UpdateQueryImpl("GlobalConfig");
                    query.setCriteria(mailingListCriteria);
                    query.setUpdateColumn("PARAMVALUE",mailingListEmail);
                    ResourcesUtil.getInstance().update(query);
                    out.print("{status :'success'}");
				}
				else
				{
					 // Re-submitting the same address triggers an immediate version check instead
					 // of a save.
					 URL latestVersionURL =null;
					 Integer latestVersionInWebsite = null;
					 try 
					 {
					 	// The URL comes from the bundle for the server's default locale, not the
					 	// request locale.
					 	ResourceBundle bnd=ResourceBundle.getBundle("resources/ApplicationResources",Locale.getDefault());
						// Appending the current time makes every request URL distinct, so a cache
						// keyed on the URL cannot return an earlier reply.
						latestVersionURL = new URL(bnd.getString("sdp.msp.mailingList.latestVersion.url")+"?t="+System.currentTimeMillis());
						URLConnection connection = latestVersionURL.openConnection();
						try (BufferedReader urlIn = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
							// Only the first line of the reply is read and parsed as an integer.
							// Any connection, read or parse failure, including an empty reply,
							// ends with status 'failure'.
							latestVersionInWebsite = Integer.parseInt(urlIn.readLine().trim());
						}
					 }
					 catch (Exception e) 
					 {
						logger.log(Level.INFO,"Unable to connect to URL {0}",latestVersionURL);
						logger.log(Level.SEVERE,"Exception is: {0}",e);
						out.print("{status :'failure'}");
					 	return;
					 }	
					 logger.log(Level.INFO,"latestVersionInWebsite:: "+ latestVersionInWebsite);
					 if(latestVersionInWebsite != null)
					 {	
					 	SelectQuery query= new SelectQueryImpl(Table.getTable("GlobalConfig"));
						query.setCriteria(latestVersionCriteria);
						query.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
						DataObject latestVersionObj = DataAccessUtil.getInstance().get(query);
						// The LATEST_BUILD_NO row is updated when it exists and created otherwise.
						// Replies throughout this branch are text such as {status :'success'} with
						// unquoted keys, not strict JSON.
						if(latestVersionObj.containsTable("GlobalConfig"))
						{
							Row globalConfigRow = latestVersionObj.getRow("GlobalConfig");
							globalConfigRow.set("PARAMVALUE",latestVersionInWebsite);
							latestVersionObj.updateRow(globalConfigRow);
							ResourcesUtil.getInstance().update(latestVersionObj);
						}
						else
						{
							DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
							Row globalConfig = new Row("GlobalConfig");
							globalConfig.set("CATEGORY","BuildNumber");
							globalConfig.set("PARAMETER","LATEST_BUILD_NO");
							globalConfig.set("PARAMVALUE",latestVersionInWebsite);
							dObject.addRow(globalConfig);
							ResourcesUtil.getInstance().add(dObject);
						}
					}
					out.print("{status :'success'}");
				}
			  }
			  catch(Exception e)
			  {
				e.printStackTrace();
				out.print("{status :'failure'}");
			  }	
			}
			else if("get_sites_for_account".equals(action)){
				
				// The three site actions differ only in the two flags passed to renderSites:
				// (false, true) here, (true, true) for the titled variant and (true, false) for
				// the multi-account variant.
				renderSites( request, response, false, true ); // No I18N
				return;
			}
			else if("get_sites_for_account_with_title".equals(action)){

				renderSites( request, response, true, true ); // No I18N
				return;
			}
			else if("get_sites_for_accounts".equals(action)){
				
				renderSites( request, response, true, false ); // No I18N
				return;
			}
			else if("get_software_compliance_types".equals(action)){
				getSWComplianceTypes(request, response);
				return;
			}
			
			else if("searchMailId".equals(action)){
				logger.log(Level.FINE," Action : searchMailId ");
				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
				String to = request.getParameter("to");

				// A non-empty to parameter wins over ccAddress. If both are missing, search is
				// null, and the lastIndexOf call below throws into the outer catch.
				if(to != null && !to.equals("")){
					search = to;
				}else{
					String ccAddress = request.getParameter("ccAddress");
					search = ccAddress;
				}
				logger.log(Level.FINE," Search for {0} ",search );
				int index = search.lastIndexOf(",");
		        if(index == -1){
		        	index = search.lastIndexOf(";");
		        }
		        if(index!=(-1) && index != search.length()){
		        	search = search.substring(index+1, search.length());
		        }
				value = super.getMatchingMailId( search );
				// The empty-result marker is replaced by a list that holds the typed text,
				// HTML-encoded; otherwise the first list tag gets the reqList id.
				if(value != null && value.equals("<ul><li></li></ul>")){
					value ="<ul id='reqList'><li>"+XSSEncoder.getInstance().encodeHTML(search)+"</li></ul>";
				}else if(value != null)
				{
					value = value.replaceFirst("<ul>","<ul id='reqList'>");
				}

				String secondaryEmail = getMatchingSecondaryEmailId( search, request );
				// To merge matching secondary e-mails, every "</ul>" is removed from the primary
				// list and the secondary items are appended with a closing tag. Example: "<ul
				// id='reqList'><li>a</li></ul>" plus "<li>b</li>" gives "<ul
				// id='reqList'><li>a</li><li>b</li></ul>".
				if(value != null && secondaryEmail != null && !secondaryEmail.equals("<li></li>")){
					secondaryEmail =  secondaryEmail+"</ul>";
					value = value.replace("</ul>", "").trim();
					value = value.concat(secondaryEmail);
				}

				logger.log(Level.FINE," Search Result :: {0}", value);
			    PrintWriter out = response.getWriter();
			    out.print(value);
			    out.close();
			}
			else if("checkUser".equals(action)){
				boolean valueFlag=false;
				String WoID = request.getParameter("WoID");
				Long userID=null;
				String accountId= request.getParameter("accountId"); //will be there when searched for site.
				// With no usable account but a siteId, the site's account is used; the +""
				// conversion turns a site with no account into the text "null".
				if(  ( accountId == null || "null".equals(accountId) || "0".equals(accountId) ) && request.getParameter("siteId")!=null){
					accountId = AccountUtil.getInstance().getAccountForSite(new Long(request.getParameter("siteId")))+"";
				}
				// Only a still-null account falls back to persistentAccountId read from the URL
				// query string.
				if(accountId==null){
					accountId = getFromParam(param, "persistentAccountId");
				}
				boolean unauthorizedAccount = false;
				if(AccountUtil.getInstance().isLoggedInUserPermittedForAccount( accountId )){
					userID = MSPDeskUtil.getInstance().getUserID(search, new Long(accountId));
				}
				else{
					unauthorizedAccount = true;
					logger.log(Level.SEVERE,"User with ID {0} tried to access data of unauthorized account",ServiceDeskUtil.getInstance().getUserId());
					
				}
				// When the name search found no user for this work order, two fallbacks are tried:
				// the work order's own requester, used only if it equals the userId parameter and
				// the mode is not ChangeAccount unless the retain setting allows it; otherwise the
				// userId parameter, if that user is an MSP requester. The candidate is accepted
				// only if that user's name equals the search text exactly.
				if(!unauthorizedAccount && WoID!=null && !"".equals(WoID) && !"undefined".equals(WoID)){
					
					if (userID==null){
						try{
						  String userIDfromWO = DBUtilities.getInstance().getSingleValueForField("WorkOrder","WORKORDERID", WoID, "REQUESTERID");
						  String userIdParam = request.getParameter("userId");
						  Long userIdToGetNameFor = null;  //It is assumed that, rule can be applied only if userIDfromWO and userIdParam are same.
						  if (userIDfromWO.equals(userIdParam) && (!"ChangeAccount".equals(request.getParameter("mode")) || MSPDeskUtil.getInstance().retainCrossAccountRequesterOnAccountChange())){
							  userIdToGetNameFor = Long.valueOf(userIDfromWO);
						  }
						  else if(userIdParam != null && !"-1".equals(userIdParam)){
							  Long userId = Long.valueOf(userIdParam); 
							  if(MSPDeskUtil.getInstance().isMSPRequester(userId)){
								  logger.log(Level.FINE,"Getting MSP Requester's user name");
								  userIdToGetNameFor = userId;
							  }
						  }
						  if(userIdToGetNameFor != null){
							  String reqstrName = ServiceDeskUtil.getInstance().getUserName(userIdToGetNameFor);
							  if(reqstrName!=null && reqstrName.equals(search)) {
								  logger.log(Level.FINE,"Getting Requester validated from Work Order ID or Requester ID");
								  userID=userIdToGetNameFor.longValue();
							  }
						  }
						}catch (Exception e)
						{
							logger.log(Level.SEVERE,"Exception in checking user"+e);
						}
					}
				}
				else if(unauthorizedAccount){
					logger.log(Level.FINE,"Error -- The user does not have the permissions for this account.");
					value = "Error -- The user does not have the permissions for this account.";
					valueFlag=true;
				}
				logger.log(Level.INFO,"The workorderid ::::"+WoID+"the userId is ::::"+userID);
				// The permission error message replaces the normal lookup; otherwise
				// getValueForCheckUser builds the reply from the search text and the resolved user
				// id, which may be null.
				if(!valueFlag){
					value = getValueForCheckUser(search,userID,request);
				}
				
				PrintWriter out = response.getWriter();
				out.print(value);
				out.close();
			}
			else if("searchUser".equals(action) && (ServiceDeskUtil.getInstance().isTechnician() || ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))){
				logger.log(Level.FINE," Action : searchUser ");
				String requestFrom = request.getParameter("requestFrom");
				String siteBasedSearch = request.getParameter("siteBased");
				// Without a search value, the last reqName value is used; a missing reqName then
				// throws into the outer catch.
				if(search== null || search.equals("")){
					String[] reqName = request.getParameterValues("reqName");
					search = reqName[reqName.length-1];
				}
				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				// MSPPO and Change searches pass requestFrom to getMatchingUsers. Purchase-order
				// or site-based searches use getAllMatchingUsers with the request. All others use
				// the plain two-flag variant.
				if(MSPPO.equals(requestFrom) || ("Change".equals(requestFrom))){
				value = getMatchingUsers(search, false, false ,requestFrom);
				}
				else{
					if((requestFrom != null && "purchaseOrder".equals(requestFrom)) || (siteBasedSearch != null && "true".equals(siteBasedSearch)) ){
						value = getAllMatchingUsers( search, request ); 
					}
					else{
						value = getMatchingUsers(search, false, false);
					}
				}
				// An empty result list is replaced by one entry that holds the HTML-encoded search
				// text.
				if(value != null && value.equals("<ul><li></li></ul>"))
				{
					value ="<ul><li>"+ XSSEncoder.getInstance().encodeHTML(search) +"</li></ul>";
				}
				out.print(value);
				out.close();
			}
			else if("getUserDetails".equals(action))
			{
				// mappedId and reqId are read from the URL query string, like search.
				String mappedId=getFromParam(param, "mappedId");
				String reqId=getFromParam(param, "reqId");
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				value =getUserDetails(search,mappedId,reqId,false);
				PrintWriter out = response.getWriter();
				out.print(value);
				out.close();
			}
			else if("get_changemanagers_for_site".equals(action))
			{
				getChangeManagers(request, response);
			}
			
			else if("get_technicians_for_account".equals(action))
			{
				getTechnicians(request, response);
			}
			else if("get_associated_site_depts".equals(action))
			{
				renderSiteDepts(request, response);
			}
			else if("get_unlicensed_sw_installations".equals(action) || "search_user_or_workstation".equals(action))
			{
				getUnlicensedSWInstallations(request, response);
			}
			else if("get_associated_site_users".equals(action)){
				getSiteUsers(request, response);
			}
			else if("get_installed_ws".equals(action)){
				getInstalledWorkstations(request, response);
			}
			else if("get_associated_techs_and_requesters".equals(action))
			{ // nothing is returned for this action
				
			}
			else if("get_associated_account_domains".equals(action))
			{
				String accountId = request.getParameter("accountId");
				// The client may send the text "undefined", which is treated like a missing
				// accountId.
				if(accountId==null || "undefined".equals(accountId)){
					accountId = request.getParameter("persistentAccountId");
				}
				// Unlike most branches here, an unauthorized account gets a plain-text error
				// message rather than printUnauthorizedAccess.
				if(! AccountUtil.getInstance().isUserAuthorizedForAccount( accountId )){
				response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                out.println("Error -- The user does not have the permissions for this account.");
                out.close();
                return;
				}
				DataObject dObj = MSPAssetUtil.getInstance().getSortedDomainDO(new Long(accountId));
				if(dObj != null && !dObj.isEmpty()){
					response.setContentType("text/xml");			
					response.setCharacterEncoding("UTF-8");
					Do2XmlConverter.transform(dObj, response.getOutputStream(),"data",true);			
				}				
				return;				
			}
			else if("get_associated_account_ldap".equals(action)){
				String accountId = request.getParameter("accountId");
				if(accountId == null){
					accountId = request.getParameter("persistentAccountId");
				}
				// With neither accountId nor persistentAccountId, nothing is written.
				if(accountId!=null){
					if(! AccountUtil.getInstance().isUserAuthorizedForAccount( accountId )){
						printUnauthorizedAccess(request, response);
						return;
					}
					
		    		TreeMap ldapMap = MSPAssetUtil.getInstance().getDomainsForLDAP(new Long(accountId));
		    		// Domain names are the TreeMap keys, so they come out sorted; '&' is then
		    		// replaced by "&amp;" in the whole JSON text.
		    		ArrayList ldapList =  new ArrayList(ldapMap.keySet());
		    		int size = ldapList.size();
		    		StringBuffer output = new StringBuffer("{\"ldapdomains\": [");
		    		for (int i = 0; i<  size ; i++) {
		    			String domainName  = (String) ldapList.get(i);
		    			output = output.append("{\"domainname\":\""+domainName+"\"},");
		    		}
		    		if(output.charAt(output.length()-1) == ','){ output = output.deleteCharAt(output.length()-1); }
		    		output.append("]}");
		    		response.setContentType("text/x-json");
		    		response.setCharacterEncoding("UTF-8");
		    		PrintWriter out = response.getWriter();
		    		out.print(output.toString().replaceAll("&", "&amp;"));
		    		out.close();
		    	}
				return;				
			}
		    else if("check_last_or_defaultsite".equals(action)){
		    	String[] siteIds = request.getParameterValues("checkbox");
		    	// Every submitted site must be permitted; a missing checkbox parameter throws into
		    	// the outer catch.
		    	for ( int i = 0; i < siteIds.length; i++ ){
					String siteID = siteIds[i];
					if(!ServiceDeskUtil.getInstance().isUserPermittedForSite( siteID + "", null )){
						printUnauthorizedAccess(request, response);
						return;
					}
				}
		    	// Status is 200 when chkDefaultSiteforaccount returns false for the submitted
		    	// sites, and -1 otherwise.
		    	int status = -1;
		    	Boolean defSite = MSPDeskUtil.getInstance().chkDefaultSiteforaccount(siteIds);
		    	if(!defSite){
		    		status = 200;
		    	}
		    	sendResponseAsXML(response,status);
		    }
		    else if("check_account_all_sites".equals(action)){
		    	String[] siteIds = request.getParameterValues("checkbox");
		    	for ( int i = 0; i < siteIds.length; i++ ){
					String siteID = siteIds[i];
					if(!ServiceDeskUtil.getInstance().isUserPermittedForSite( siteID + "", null )){
						printUnauthorizedAccess(request, response);
						return;
					}
				}
		    	// The account comes from the session. Account 0 is replaced by the account that
		    	// the submitted sites map to.
		    	Long accId = new Long(request.getSession().getAttribute("persistentAccountId").toString());
		    	Criteria crit = new Criteria(Column.getColumn("AccountSiteMapping","SITEID"), siteIds, QueryConstants.IN);
		    	if(accId==0){
		    		accId = (Long)DBUtilities.getInstance().getResultObject("AccountSiteMapping", crit, "ACCOUNTID");
		    	}
		    	crit = new Criteria(Column.getColumn("AccountSiteMapping","ACCOUNTID"), accId, QueryConstants.EQUAL);
		    	int allAccSites = DBUtilities.getInstance().getResultVector("AccountSiteMapping", crit, "SITEID").size();
		    	int status = -1;
		    	// Only the counts are compared. Example: three submitted sites against an account
		    	// that has three sites gives 200; two of three gives -1.
		    	if(siteIds.length == allAccSites){
		    		status = 200;
		    	}
		    	sendResponseAsXML(response,status);
		    }
		    else if("get_account_usergroups".equals(action)){
		    	getUserGroups(request, response);	
		    }
		    else if("copy_sslas".equals(action)){
		    	logger.log(Level.INFO,"copy_sslas called....");
		    	copySSLAs(request, response);	
		    }
		    else if("get_notification_details".equals(action)){
		    	getNotificationDetails(request, response);	
		    }
		    else if("get_account_parent_contract".equals(action)){
		    	// Requires ViewContract and authorization for the account; any failure ends in a
		    	// redirect to the relative path jsp/AuthError.jsp.
		    	if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract")){
			    	String accountId = request.getParameter("accountId");
			    	if(accountId == null){
						accountId = request.getParameter("persistentAccountId");
					}
			    	if(AccountUtil.getInstance().isUserAuthorizedForAccount( accountId )){
			    		String contractIDStr = request.getParameter("contractID");
			    		Long contractID;
			    		// An empty contractID means no contract; a missing one makes new
			    		// Long(null) throw into the outer catch.
			    		if("".equals(contractIDStr)){
			    			contractID = null;
			    		}
			    		else{
			    			contractID = new Long(contractIDStr);
			    		}
			    		DataObject dObj = MSPContractUtil.getInstance().getParentContractForAcc(new Long(accountId),contractID);
			    		if(dObj != null && !dObj.isEmpty()){
			    			response.setContentType("text/xml");			
			    			response.setCharacterEncoding("UTF-8");
			    			Do2XmlConverter.transform(dObj, response.getOutputStream(),"data",true);			
			    		}				
			    		return;				
			    	}	
		    	}
		    	response.sendRedirect("jsp/AuthError.jsp");
	    		return;
		    }
		    else if("get_account_groups".equals(action)){
		    	handleAccountSupportGroups(request, response);
		    }
		    else if("get_requester_project_roles_for_account".equals(action)){
		    	
		    	String accountId =request.getParameter("accountId");
				if(accountId != null)
				{
			    	LinkedHashMap projectRolesMap = new LinkedHashMap();
 		    		// The MSP organization's own id selects the role lookup without the request;
 		    		// any other account uses the request-aware overload. A missing accountId
 		    		// writes nothing.
 		    		if(accountId.equals(AccountUtil.getInstance().getMSPOrganization().toString())){
					    projectRolesMap.putAll(MSPProjectConfigUtil.getInstance().getProjectRoles(Boolean.FALSE));
					}
					else
					{
						projectRolesMap.putAll(MSPProjectConfigUtil.getInstance().getProjectRoles(Boolean.FALSE,request));
					}
					JSONObject projectRolesJSONObject = new JSONObject( projectRolesMap );
					response.setContentType("text/x-json");
				    response.setCharacterEncoding("UTF-8");
				    PrintWriter out = response.getWriter();
				    projectRolesJSONObject.write(out);
				    out.close();
		    	}
		    }
		    else if("loadOusofaccount".equals(action))
		    {			
			   response.setContentType("text/html");
			   response.setCharacterEncoding("UTF-8");
			   String domainName = request.getParameter("domainName");
			   String accId = request.getParameter("persistentAccountId");
			   if(accId==null){
				   // Without the parameter, the account comes from the session, which throws into
				   // the outer catch if that attribute is unset.
				   accId = request.getSession().getAttribute("persistentAccountId").toString();
			   }
			   if(!AccountUtil.getInstance().isUserAuthorizedForAccount( accId )){
				   printUnauthorizedAccess(request, response);
			   		return;
				}
			   DataObject domInfo = AssetUtil.getInstance().getDomainInfo(domainName);
			   // The domain must have a DomainInfo row; its DOMAINID selects which organizational
			   // units shared by other accounts are returned.
			   Row row = domInfo.getRow("DomainInfo");
 			   Long domId =(Long)row.get("DOMAINID");
			   value = AccountUtil.getInstance().getSharedOusForAllOtherAccount(accId,domId);
			   PrintWriter out = response.getWriter();
			   out.print(value);
			   out.close();
		    }
		    else if("worklogAdditionalCostItem".equals(action)){
				logger.log(Level.INFO," Action : worklogAdditionalCostItem ");
				response.setContentType("text/xml");
				response.setCharacterEncoding("UTF-8");
				String itemToSearchParamName = request.getParameter("itemToSearchParamName");
				logger.log(Level.INFO,"itemToSearchParamName:: " + itemToSearchParamName);
				// The name of the parameter that holds the search text is itself supplied by the
				// client in itemToSearchParamName.
				String itemToSearchValue = request.getParameter(itemToSearchParamName);
				String costUnitStr = request.getParameter("costUnitStr");
				logger.log(Level.INFO,"itemToSearchValue:: "+itemToSearchValue);
				value = WorklogAdditionalCostItemUtil.getInstance().getMatchingWorklogAdnlCostItems(itemToSearchValue,costUnitStr);
				logger.log(Level.INFO," Search Result :: {0}", value);
			    PrintWriter out = response.getWriter();
			    out.print(value);
			    out.close();
			}
		    else if("billRuleNameCheck".equals(action)){
		    	if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
		    		 printUnauthorizedAccess(request, response);
		    		 return;
		    	}
		    	
		    	String billRuleName = request.getParameter("billRuleName");
		    	String billRuleIdStr = request.getParameter("billRuleId");
		    	Long billRuleId = null;
		    	// billRuleId is optional: without it null is passed, and with it the name check is
		    	// made against that rule id.
		    	if(billRuleIdStr!=null){
		    		billRuleId = new Long(billRuleIdStr);
		    	}
		    	boolean billRuleNameAvaiability = CriteriaBasedBillingUtil.getInstance().checkBillRuleNameAvailabilityToAddOrUpdate( billRuleName, billRuleId );
		    	logger.log(Level.INFO,"billRuleNameAvaiability:: "+billRuleNameAvaiability+"; billRuleName: "+billRuleName+"; billRuleIdStr: "+billRuleIdStr);
				response.setContentType("text/plain");
			    response.setCharacterEncoding("UTF-8");
			    PrintWriter out = response.getWriter();
			    out.println(billRuleNameAvaiability+"");
			    out.close();
		    }
		    else if("unblockRequester".equals(action)){
		    	JSONObject returnValue = new JSONObject();
			     try {
			    	  String reqIds = request.getParameter("userIds");
					  // Every requester is checked first, both account authorization and site
					  // permission, and the first failure ends the request before anything is
					  // unblocked.
					  String[] reqIdsStr = (String[]) reqIds.split(",");
					  for(int i=0;i<reqIdsStr.length;i++){
				  	    String userID = reqIdsStr[i];
					    Long userAccID=AccountUtil.getInstance().getRequesterAccount(new Long(userID));
					    Long site_id = ServiceDeskUtil.getInstance().getRequesterSite(new Long(userID));
						if(! AccountUtil.getInstance().isUserAuthorizedForAccount( userAccID+"" )){
							printUnauthorizedAccess(request, response);
							return;
						}
						else if(!ServiceDeskUtil.getInstance().isUserPermittedForSite( site_id+"", null )){
							printUnauthorizedAccess(request, response);
							return;
						}
						
					  }
					  
					  MSPCMDBUtil.getInstance().unBlockRequesterList(reqIdsStr);
					  returnValue.put("statusmessage","success");
					  returnValue.put("description","Requesters unblocked successfully!");
				  } catch(Exception e) {
					  returnValue.put("statusmessage","Failed");
					  returnValue.put("description","Error occurred while unblocking Requesters!");
					  e.printStackTrace();
				  }
			      response.setContentType("application/json");
			      response.setCharacterEncoding("UTF-8");
				  PrintWriter out = response.getWriter();
				  out.print(returnValue.toString());
				  out.close();
		    }
		    else if("saveAccFieldsForRequest".equals(action) ){
		    	if (!"POST".equals(request.getMethod())) {
					printUnauthorizedHTTPAccess(request, response);
					return;
				}
		    	JSONObject returnValue = new JSONObject();
		    	MSPCMDBUtil cmdbUtil = MSPCMDBUtil.getInstance();
		        // The Account CI type and its attribute map are read outside the inner try, so a
		        // failure here goes to the outer catch rather than the JSON error reply.
		        String ciTypeId = cmdbUtil.getCITypeId(cmdbUtil.getEditedCIType("Account")).toString();
		        HashMap attributeMap = (HashMap)MSPCMDBUtil.getInstance().getAttributeMap(new Long(ciTypeId));
		        if(attributeMap != null && !attributeMap.isEmpty()){
		        	attributeMap = AccountUtil.getInstance().getValueKeyMap(attributeMap);
		        }
		        try {
		        	 String[] fields = (String[]) request.getParameterValues("fieldsSelected");
		             String[] accfields = new String[fields.length];
		             for(int i=0; i<fields.length; i++){
		        	 String field = fields[i];
		        	 // Each selected field that is a key in the value-key map is replaced by its
		        	 // mapped value; other fields pass through unchanged.
		        	 if(attributeMap != null){
		        		 if(attributeMap.containsKey(field)){
		        			 field = (String)attributeMap.get(field);
		 		      	 }
		 				}
		        	 accfields[i] = field; 
		             }
		 			 AccountUtil.getInstance().saveAccFieldsForRequest(accfields);
			      	 returnValue.put("statusmessage","success");
					 returnValue.put("description","Account Details saved successfully!");
				    } 
				    catch(Exception e) {
				    	e.printStackTrace();
				    	returnValue.put("statusmessage","Failed");
				    	returnValue.put("description","Error occurred while saving Account Details!");
						e.printStackTrace();
				    }
				    response.setContentType("application/json");
				    response.setCharacterEncoding("UTF-8");
					PrintWriter out = response.getWriter();
					out.print(returnValue.toString());
					out.close();
		    }
			else if("getSPBillingPeriod".equals(action)){
				
				JSONObject returnValue = new JSONObject();
					
				if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
					String servicePlanIdStr = null;
					try{
						servicePlanIdStr = request.getParameter("servicePlanId");
						// A missing or non-numeric servicePlanId is caught locally and reported
						// through ERRORMSG; on success ERRORMSG is the empty string.
						Long servicePlanId = Long.parseLong( servicePlanIdStr );
						String billingPeriod = MSPBillingUtil.getInstance().getServicePlan( servicePlanId ).getTimePeriod();
						returnValue.put("ERRORMSG","");
						returnValue.put("BILLING_PERIOD",billingPeriod);
					}
					catch (Exception e) {
							logger.log(Level.SEVERE,"Error while trying to get Bill Cycle for service plan ID"+servicePlanIdStr,e);
							returnValue.put("ERRORMSG","Error while trying to get Bill Cycle");
					}
				}
				else{
					ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
					logger.log(Level.SEVERE,"Unauthorized access of getSPBillingPeriod action by {0}",ServiceDeskUtil.getInstance().getUserId());
					returnValue.put("ERRORMSG", bnd.getString("sdp.api.operation.failure.permission"));
				}
					
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
	            PrintWriter out = response.getWriter();
	            out.print(returnValue.toString());
	            out.close();	
			}
		    else if("mapServicePlans".equals(action)){
		    	if (!"POST".equals(request.getMethod())) {
					printUnauthorizedHTTPAccess(request, response);
					return;
				}
		    	JSONObject returnValue = new JSONObject();
		    	String topUpPlanIdStr = request.getParameter("topUpPlanId");
		    	String[] servicePlanIdStr = request.getParameterValues("servicePlanId");
		    	// These three top-up actions only enforce POST and pass the raw id strings to
		    	// TopUpPlanUtil, whose returned JSON is written as the reply.
		    	returnValue = TopUpPlanUtil.getInstance().mapServicePlans(topUpPlanIdStr,servicePlanIdStr);
			    response.setContentType("application/json");
			    response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				returnValue.write(out);
				out.close();
		    }
		    else if("deleteServicePlanTopUpPlanMapping".equals(action)){
		    	if (!"POST".equals(request.getMethod())) {
					printUnauthorizedHTTPAccess(request, response);
					return;
				}
		    	JSONObject returnValue = new JSONObject();
		    	String servicePlanIdStr = request.getParameter("servicePlanId");
		    	String topUpPlanIdStr = request.getParameter("topUpPlanId");
		    	returnValue = TopUpPlanUtil.getInstance().deleteMapping(topUpPlanIdStr,servicePlanIdStr);
			    response.setContentType("application/json");
			    response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				returnValue.write(out);
				out.close();
		    }
		    else if("performTopUpAction".equals(action)){
		    	if (!"POST".equals(request.getMethod())) {
					printUnauthorizedHTTPAccess(request, response);
					return;
				}
		    	JSONObject returnValue = new JSONObject();
		    	String contractIdStr = request.getParameter("contractId");
		    	String topUpPlanIdStr = request.getParameter("topUpPlanId");
		    	returnValue = TopUpPlanUtil.getInstance().performTopUpAction(contractIdStr, topUpPlanIdStr);
			    response.setContentType("application/json");
			    response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				returnValue.write(out);
				out.close();
		    }
		    else if("getServicePlanDetails".equals(action)){
		    	JSONObject detailsJson = new JSONObject();
		    	String servicePlanIdStr = request.getParameter("servicePlanId");
		    	if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
		    		try{
		    			Long servicePlanId = Long.parseLong( servicePlanIdStr );
		    			detailsJson = MSPBillingUtil.getInstance().getServicePlanDetailsAsJson(servicePlanId);
		    		}
		    		catch(Exception e){
		    			logger.log(Level.SEVERE,"Exception while getting Service Plan Details",e);
		    			detailsJson.put("ERRORMSG","Exception while getting Service Plan Details. Check system log for more details");
		    		}
		    	}
		    	else{
		    		// The resource key itself, not localized text, is sent as ERRORMSG when the
		    		// user lacks SDAdmin.
		    		detailsJson.put("ERRORMSG", "sdp.api.operation.failure.permission");
		    	}
		    	response.setContentType("application/json");
			    response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				detailsJson.write(out);
				out.close();
		    }
		    else if("getContractServicePlanDetails".equals(action)){
		    	JSONObject detailsJson = new JSONObject();
		    	String contractIdStr = request.getParameter("contractId");
		    	if(MSPDeskUtil.getInstance().hasPermissionToAssociateContract( )){
		    		try{
		    			Long contractId = Long.parseLong( contractIdStr );
		    			Long servicePlanId = MSPBillingUtil.getInstance().getServicePlanIdFromContId(contractId);
		    			// The plan is resolved from the contract, and updateContractDetailsInJson
		    			// then adds contract data to the plan's details.
		    			detailsJson = MSPBillingUtil.getInstance().getServicePlanDetailsAsJson(servicePlanId);
		    			detailsJson = updateContractDetailsInJson(detailsJson, contractId);
		    		}
		    		catch(Exception e){
		    			logger.log(Level.SEVERE,"Exception while getting Service Plan Details",e);
		    			detailsJson.put("ERRORMSG","Exception while getting Service Plan Details. Check system log for more details");
		    		}
		    	}
		    	else{
		    		detailsJson.put("ERRORMSG", "sdp.api.operation.failure.permission");
		    	}
		    	response.setContentType("application/json");
			    response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				detailsJson.write(out);
				out.close();
		    }
		    else if("showPromptForDropAdditionalItems".equals(action)){
		    	ServicePlanDetails spDetails1 = null;
		    	ServicePlanDetails spDetails2 = null;
		    	JSONObject detailsJson = new JSONObject();
		    	// Both ids are parsed before the permission check; a missing one throws into the
		    	// outer catch.
		    	Long prevContractId = Long.parseLong( request.getParameter("prevContractId") );
           	   	Long selectedContractId = Long.parseLong( request.getParameter("selectedContractId") );
	           	if(MSPDeskUtil.getInstance().hasPermissionToAssociateContract( )){
		    		try{
		    			spDetails1 =  MSPBillingUtil.getInstance().getServicePlan(MSPBillingUtil.getInstance().getServicePlanIdFromContId(prevContractId));
		    			spDetails2 =  MSPBillingUtil.getInstance().getServicePlan(MSPBillingUtil.getInstance().getServicePlanIdFromContId(selectedContractId));
		    			// SHOW_PROMPT is true only when the previous contract's plan allows
		    			// technician additional charges and the selected one does not. Example:
		    			// allowed then not allowed gives true; not allowed then allowed gives
		    			// false.
		    			if(spDetails1.getAdditionalOption("allowTechAddCharges") && !spDetails2.getAdditionalOption("allowTechAddCharges")){
		    			   	detailsJson.put("SHOW_PROMPT", true);
		    			}
		    			else{
			    	      	detailsJson.put("SHOW_PROMPT", false);
		    			}
		    		}
		    		catch(Exception e){
		    			logger.log(Level.SEVERE,"Exception while getting Service Plan Details",e);
		    			detailsJson.put("ERRORMSG","Exception while getting Service Plan Details. Check system log for more details");
		    		}
		    	}
		    	else{
		    		detailsJson.put("ERRORMSG", "sdp.api.operation.failure.permission");
		    	}
		    	response.setContentType("application/json");
			    response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				detailsJson.write(out);
				out.close();
		    }
		    else if("saveAdvisoryStatus".equals(action)){
		    	if(!"POST".equals(request.getMethod())){
		    		response.sendRedirect("/jsp/AuthError.jsp");
		    		return;
		    	}
		    	JSONObject returnValue  = new JSONObject();
		    	try{
		    	Long advisoryID = Long.valueOf(request.getParameter("advID"));
		    	Long accId = AccountUtil.getInstance().getAccountIdForAdvisoryId(advisoryID);
		    	if(!AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString()))
		    	{
		    		printUnauthorizedAccess(request, response);
		    		return;
		    	}
		    	// isEnabled is the current state, so its negation is saved. Example:
		    	// isEnabled=true stores false and reports the advisory as disabled.
		    	Boolean isEnabled = Boolean.valueOf(request.getParameter("isEnabled"));
		    	AccountUtil.getInstance().saveAdvisoryStatus(advisoryID,!isEnabled);
		    	String description = isEnabled ? "Account Advisory disabled successfully!" :"Account Advisory enabled successfully!";
		    	returnValue.put("statusmessage","success");
		    	returnValue.put("description",description);
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    		returnValue.put("statusmessage","Failed");
		    		returnValue.put("description","Error occurred while saving Account Advisory Details!");
		    		e.printStackTrace();
		    	}
		    	response.setContentType("application/json");
		    	response.setCharacterEncoding("UTF-8");
		    	PrintWriter out = response.getWriter();
		    	out.print(returnValue.toString());
		    	out.close();
		    }
		    else if("saveServicesStatus".equals(action)){
		    	ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		    	if(!"POST".equals(request.getMethod())){
		    		response.sendRedirect("/jsp/AuthError.jsp");
		    		return;
		    	}
		    	JSONObject returnValue  = new JSONObject();
		    	try{
		    	Long accID = Long.valueOf(request.getParameter("accID"));
		    	if(!AccountUtil.getInstance().isUserAuthorizedForAccount(accID.toString()))
		    	{
		    		printUnauthorizedAccess(request, response);
		    		return;
		    	}
		    	Boolean isEnabled = Boolean.valueOf(request.getParameter("isEnabled"));
		    	// The same inversion as saveAdvisoryStatus, with localized success and error
		    	// messages.
		    	AccountUtil.getInstance().saveServicesStatus(accID,!isEnabled);
		    	String description = isEnabled ? "sdp.msp.dc.services.disabled.success.message" :"sdp.msp.dc.services.enabled.success.message";
		    	returnValue.put("statusmessage","success");
		    	returnValue.put("description",bnd.getString(description));
		    	}
		    	catch(Exception e)
		    	{
		    		e.printStackTrace();
		    		returnValue.put("statusmessage","Failed");
		    		returnValue.put("description",bnd.getString("sdp.msp.dc.services.error.message"));
		    		e.printStackTrace();
		    	}
		    	response.setContentType("application/json");
		    	response.setCharacterEncoding("UTF-8");
		    	PrintWriter out = response.getWriter();
		    	out.print(returnValue.toString());
		    	out.close();
		    }
		    else if ("changeAttachmentDisplayStatus".equals(action)) {
				if (!"POST".equals(request.getMethod())) {
					printUnauthorizedHTTPAccess(request, response);
					return;
				}
				if (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
					printUnauthorizedAccess(request, response);
					return;
				}
				String returnValue = "Failure";
				try {
					Long attId = Long.valueOf(request.getParameter("attID"));
					Long accId = MSPAssetAttachmentUtil.getInstance().getAccountIdForAttachmentId(attId);
					
					if (!AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString())) {
						printUnauthorizedAccess(request, response);
						return;
					}
					// The single attachment id goes in the third argument; the two set arguments
					// are null.
					MSPAssetAttachmentUtil.getInstance().changeDisplayStatus(null, null,
							attId);
					returnValue = "Success";
				} catch (Exception e) {
					e.printStackTrace();
				}
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				out.print(returnValue);
				out.close();
			}
		    else if ("changeAllAttachmentsDisplayStatus".equals(action)) {
				if (!"POST".equals(request.getMethod())) {
					printUnauthorizedHTTPAccess(request, response);
					return;
				}
				String returnValue = "Failure";
				try {
					Long accId = Long.valueOf(request.getParameter("accId"));
					if (ServiceDeskUtil.getInstance().isLoggedInUserRequester() || !AccountUtil.getInstance()
									.isUserAuthorizedForAccount(accId.toString())) {
						printUnauthorizedAccess(request, response);
						return;
					}
					
					// Enabling or disabling all of an account's attachments runs in one user
					// transaction, which the catch rolls back.
					ResourcesUtil.getInstance().getUserTransaction().begin();
					String type = request.getParameter("type");
					Hashtable accAttachmnets = AccountUtil.getInstance().getAttachments(
							accId);
					// "Enable" passes the attachment ids as the first set and any other type as
					// the second. A missing type throws inside the try and is rolled back.
					if (type.equals("Enable")) {
						MSPAssetAttachmentUtil.getInstance().changeDisplayStatus(
								accAttachmnets.keySet(), null, null);
					} else {
						MSPAssetAttachmentUtil.getInstance().changeDisplayStatus(null,
								accAttachmnets.keySet(), null);
					}
					ResourcesUtil.getInstance().getUserTransaction().commit();
					returnValue = "Success";
				} catch (Exception e) {
					e.printStackTrace();
					ResourcesUtil.getInstance().getUserTransaction().rollback();
				}
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				out.print(returnValue);
				out.close();
			}
		    else if(("get_refer_site_ids").equals(action)){
		    	String setting = GlobalConfigUtil.getInstance().getGlobalConfigValue("DefaultSiteSettings", "SiteSettings");
		    	HashMap referAccountsDefaultSiteSettings = new HashMap();
		    	
		    	// A missing, "0" or empty persistentAccountId becomes -1, and the authorization
		    	// check then runs against "-1".
		    	Long accountId = (request.getParameter("persistentAccountId") != null 
		    						&& !request.getParameter("persistentAccountId").equals("0")
		    						&& !request.getParameter("persistentAccountId").equals("")) ? 
		    								Long.valueOf(request.getParameter("persistentAccountId")) : 
			    								Long.valueOf("-1");
		    	
		    	if(!AccountUtil.getInstance().isUserAuthorizedForAccount( accountId+"" )){
					printUnauthorizedAccess(request, response);
					return;
				}

		    	// Refer settings are loaded only when the global setting is
		    	// referAccountsDefaultSite and a real account was given; otherwise the reply is
		    	// {}.
		    	if(setting != null && setting.equals("referAccountsDefaultSite") && accountId != -1){
		    		referAccountsDefaultSiteSettings = AccountUtil.getInstance().getReferAccountsDefaultSiteSettings(accountId);
		    	}
		    	JSONObject outputJSON = new JSONObject(referAccountsDefaultSiteSettings);
		    	response.setContentType("text/x-json");
	            response.setCharacterEncoding("UTF-8");
	            PrintWriter pOut = response.getWriter();
	            pOut.print( outputJSON.toString() );
	            pOut.close();
		    	return;
		    }
		    else if(action != null && action.trim().equalsIgnoreCase("healthmeter")) {
		    	super.doGet(request, response);	
		    }
		    else if(("get_techs_for_Sites").equals(action)){
		    	getTechsForSites(request, response);
		    	
		    }
			else{
				// Any other action goes to the parent servlet, to doGet for GET requests and to
				// doPost otherwise.
				if( request.getMethod().equalsIgnoreCase( "GET" ) ){ //No I18N
					super.doGet(request, response);
					return;
				}
				super.doPost(request, response);
			}
		}
		catch(Exception e){
			e.printStackTrace();
			return;
		}
	}

	/**
	 * Takes the parent's refer-site JSON and rewrites SITEREFERID: -1 becomes the text "null" and
	 * any other id stays a Long, so 5 stays 5. A null object is returned unchanged, and a
	 * non-numeric SITEREFERID makes new Long throw out of this method.
	 */
	@Override
	public JSONObject checkReferSite(HttpServletRequest request) throws Exception {
		JSONObject object = super.checkReferSite(request);
		
		if(object != null){
			Long siteId = new Long(object.get("SITEREFERID").toString());
			object.put("SITEREFERID", siteId == -1 ? "null" : siteId);
		}
		
		return object;
	}

}
