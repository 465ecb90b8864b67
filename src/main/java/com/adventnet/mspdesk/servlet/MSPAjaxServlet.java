/*
 * Answers the browser's AJAX calls for the MSP side of the help desk. It reads the "action"
 * request parameter, runs the matching branch of a long if-else chain in doPost or doGet, and
 * writes JSON, XML, HTML fragments or plain text to the response. Both entry points first put the
 * request into MSPCustomThreadLocal. The overridden query hooks that the superclass calls later,
 * such as constructSQL, getModifiedQueryForUserSearch and getReportingTOSQL, then read the current
 * account id from request parameters or the session. doGet handles a set of GET actions itself and
 * sends getUserDetails, checkUser and unknown actions to doPost; doPost passes what it does not
 * know back to the superclass. Logger level changes are remembered in a static map shared by all
 * requests, so they can be undone later.
 */
package com.adventnet.mspdesk.servlet;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.calvodex.mdh.MSPCacheRepositoryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.mspdesk.util.TopUpPlanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.MSPAssetAttachmentUtil;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.kbase.util.MSPSolutionPermissionUtil;
import com.adventnet.servicedesk.kbase.util.MSPTopicUtil;
import com.adventnet.servicedesk.servlet.AJaxServlet;
import com.adventnet.servicedesk.servlet.util.AjaxUtil;
import com.adventnet.servicedesk.setup.action.MSPDefaultConfigAction;
import com.adventnet.servicedesk.setup.action.MSPNotificationConfigurationAction;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPWOTemplateUtil;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.BillingTimerUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.servicedesk.contract.util.MSPContractUtil;
import com.calvodex.servicedesk.filter.LogFilter;
import com.calvodex.servicedesk.project_template.util.MSPProjectTemplateUtil;
import com.calvodex.servicedesk.purchase.repository.MSPPurchaseRequestRepository;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.setup.action.ServiceSLAAction;
import com.calvodex.servicedesk.setup.util.MSPCSSUtil;
import com.calvodex.servicedesk.survey.util.MSPSurveyUtil;
import com.calvodex.servicedesk.utils.CSRFDetectionUtil;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.utils.MSPServiceTemplateUtil;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.utils.UserGroupBean;
import com.calvodex.servicedesk.utils.UserGroupUtil;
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
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.commons.collections.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ajax servlet handling the MSP specific actions.
 */
public class MSPAjaxServlet extends AJaxServlet {
    private static Logger logger = Logger.getLogger(MSPAjaxServlet.class.getName());
    /**
     * The map is static, so every request thread shares it; each read or write happens inside a
     * synchronized block on the map itself. enableLoggerLevel adds an entry keyed by logger name,
     * so setting the same logger twice keeps only the latest level. resetLoggerLevel walks the
     * keys to give those loggers a null level again and then empties the map.
     */
    private static HashMap<String, String> packageAndLevelInHashMap = new HashMap<String, String>();// loggers whose level was changed, with that level
    /**
     * Compared with the requestFrom parameter in the searchUser branch, where it selects the
     * four-argument getMatchingUsers call that passes the source on. getModifiedQueryForUserSearch
     * checks the same text as a literal module name to add its purchase-order account filter.
     */
    public static final String MSPPO = "MSPPO";

    /**
     * Main dispatcher. Each branch is picked by an exact, case-sensitive comparison of the action
     * parameter, and the first match wins. Any exception that escapes a branch lands in the catch
     * at the end, which only prints the stack trace, so the client gets whatever was already
     * written, often an empty body.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        logger.log(Level.INFO, "MSPAjaxServlet's doPost called ... ");
        // Must run before any branch. Helpers called from here read the request back through
        // MSPCustomThreadLocal to find the account in scope, and without this call they would see
        // a request from an earlier call on the same pooled thread, or none at all.
        setMSPAjaxThreadLocal(request);

        try {

            String action = request.getParameter("action");
            // The raw query string is kept because search and a few other values are taken from it
            // with the inherited getFromParam, not with getParameter. A value sent only in a POST
            // body therefore does not reach them.
            String param = request.getQueryString();
            String search = getFromParam(param, "search");
            String value = null;

            logger.log(Level.INFO, "action {0}", new Object[]{action});
            // The bundle follows the request's locale and supplies every localized label and error
            // message that the branches below write.
            ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            // Returns all accounts as JSON. With allAccounts=true a synthetic entry with key 0 and
            // the localized all-accounts label is put first, so for accounts A and B the reply is
            // [{key:0,...}, A, B]. Boolean.valueOf on a missing parameter gives false, so the
            // default list has no such entry.
            if ("getAccounts".equals(action)) {
                JSONArray jsonArray = AccountUtil.getInstance().getAccountsAsJSON();
                if (Boolean.valueOf(request.getParameter("allAccounts"))) {
                    JSONArray jarray = new JSONArray();
                    JSONObject allAccJson = new JSONObject();
                    allAccJson.put("key", 0L);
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
            } else if ("isMSPAccountNamePresent".equals(action)) {
                // The MSP organization is removed from the map before names are compared, so only
                // customer accounts count. The test is an exact, case-sensitive match against the
                // set of names, and the reply is the bare text true or false.
                String accName = request.getParameter("accName");
                Map accountsMap = AccountUtil.getInstance().getAllAccounts(false);
                Long MSPAccId = AccountUtil.getInstance().getMSPOrganization();
                accountsMap.remove(MSPAccId);
                Set<String> accNames = new HashSet<String>(accountsMap.values());

                boolean isPresent = false;
                if (accNames.contains(accName)) {
                    isPresent = true;
                }

                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(Boolean.toString(isPresent));
                out.close();
            } else if ("getLoggerLevel".equals(action)) {
                // Reads the level of one logger. "ServiceDeskLogger" is answered by MSPDeskUtil.
                // "GLOBAL" is mapped to the empty name, which java.util.logging uses for the root
                // logger. A logger with no level of its own inherits one and returns null, which
                // is reported as INFO.
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                JSONObject returnValue = new JSONObject();
                PrintWriter out = response.getWriter();
                String packageName = request.getParameter("packageName");
                Level level = null;
                if ("ServiceDeskLogger".equalsIgnoreCase(packageName)) {
                    level = com.adventnet.mspdesk.util.MSPDeskUtil.getInstance().getServiceDeskLoggerLevel();
                } else {
                    if ("GLOBAL".equalsIgnoreCase(packageName)) {
                        packageName = "";
                    }
                    // This local variable hides the static logger field inside this block only.
                    Logger logger = Logger.getLogger(packageName);
                    level = logger.getLevel();
                }
                if (level == null) {
                    returnValue.put("level", "INFO");
                } else {
                    returnValue.put("level", level);
                }

                returnValue.put("statusmessage", "success");
                out.print(returnValue.toString());
                out.close();
            } else if ("resetLoggerLevel".equals(action)) {
                // Undoes every level change. The root logger goes back to INFO, each logger
                // recorded in the shared map gets a null level so it inherits again, the service
                // desk logger is reset and the map is emptied. All of this happens while holding
                // the map's lock, so a concurrent enableLoggerLevel cannot add an entry halfway
                // through. Only POST is accepted.
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                JSONObject returnValue = new JSONObject();
                PrintWriter out = response.getWriter();

                if (!"post".equalsIgnoreCase(request.getMethod())) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    out.print(bnd.getString("sdp.common.operation.autherror"));
                    return;
                }

                Logger logger = Logger.getLogger("");
                logger.setLevel(Level.INFO);
                synchronized (packageAndLevelInHashMap) {
                Iterator<Map.Entry<String, String>> iterator = packageAndLevelInHashMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> packageAndLevel = iterator.next();
                    logger = Logger.getLogger(packageAndLevel.getKey());
                    logger.setLevel(null);
                }
                MSPDeskUtil.getInstance().resetServiceDeskLoggerLevel();
                packageAndLevelInHashMap.clear();
                }
                // Any per-user level that LogFilter holds for the calling user is cleared as well.
                // This happens outside the lock because it does not touch the map.
                Long userid = ServiceDeskUtil.getInstance().getUserId();
                LogFilter.resetUserLevel(userid);
                returnValue.put("level", "INFO");
                returnValue.put("statusmessage", "success");
                out.print(returnValue.toString());
                out.close();
            } else if ("enableLoggerLevel".equals(action)) {
                // Sets a logger level; the caller needs POST and the SDAdmin role. Level.parse
                // accepts names such as FINE as well as numeric values and throws for unknown
                // text. The exception ends in the outer catch, and the client receives no
                // confirmation line.
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();

                if (!"post".equalsIgnoreCase(request.getMethod())) {
                    response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    out.print(bnd.getString("sdp.common.operation.autherror"));
                    return;
                }
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    printUnauthorizedAccess(request, response);
                    return;
                }
                String loggerName = request.getParameter("loggerName");
                String level = request.getParameter("loggerLevel");
                // There are three kinds of target. The service desk logger has its own setter.
                // GLOBAL first resets the service desk logger and then sets the root level through
                // the logging MXBean. Any other name is set directly on that logger.
                if ("ServiceDeskLogger".equalsIgnoreCase(loggerName)) {
                    com.adventnet.mspdesk.util.MSPDeskUtil.getInstance().setServiceDeskLoggerLevel(level);
                } else if ("GLOBAL".equalsIgnoreCase(loggerName)) {
                    com.adventnet.mspdesk.util.MSPDeskUtil.getInstance().resetServiceDeskLoggerLevel();
                    LogManager.getLoggingMXBean().setLoggerLevel("", level);
                } else {
                    Logger logger = Logger.getLogger(loggerName);
                    logger.setLevel(Level.parse(level));
                }

                // With userLevel=true the level applies, through LogFilter, only to log records of
                // the calling user, and an optional gLevel also sets the filter's global level.
                // Otherwise the caller's user level is cleared, and for GLOBAL alone the filter's
                // global level follows the new level.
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
                } else {
                    Long userid = ServiceDeskUtil.getInstance().getUserId();
                    LogFilter.resetUserLevel(userid);
                    if ("GLOBAL".equalsIgnoreCase(loggerName) && level != null) {
                        LogFilter.setGlobalLevel(Level.parse(level));
                    }
                }
                // Recording the name lets resetLoggerLevel clear it later. The level text is
                // stored as received.
                synchronized (packageAndLevelInHashMap) {
                    packageAndLevelInHashMap.put(loggerName, level);
                }
                out.print("Logger level is changed successfully for \"" + loggerName + "\" and logger level is \"" + level + "\"");
            } else if ("get_associated_account_categories".equals(action)) {
                // accountId is a comma list such as "5,0,7". Each id is parsed with
                // Long.parseLong, so a non-number ends in the outer catch. Id 0 is stored without
                // a permission check. Any other id the user may not access stops the loop and
                // produces the error text. A missing parameter or a plain "0" leaves the array
                // null, and getCategoryDO receives it as is.
                Long[] accountId = null;
                boolean unauthorizedAccount = false;
                if (request.getParameter("accountId") != null && !request.getParameter("accountId").equals("0")) {
                    String[] accIds = request.getParameter("accountId").split(",");
                    accountId = new Long[accIds.length];
                    Long accountIDLong = null;
                    for (int i = 0; i < accIds.length; i++) {
                        accountIDLong = Long.parseLong(accIds[i]);
                        if (accountIDLong != 0 && !AccountUtil.getInstance().isLoggedInUserPermittedForAccount(accIds[i])) {
                            unauthorizedAccount = true;
                            logger.log(Level.SEVERE, "User with ID {0} tried to access data of unauthorized account", new Object[]{ServiceDeskUtil.getInstance().getUserId(), accIds[i]});
                            break;
                        }
                        accountId[i] = accountIDLong;
                    }
                }
                if (!unauthorizedAccount) {
                    DataObject dObj = MSPDeskUtil.getInstance().getCategoryDO(accountId, true, true);

                    // An empty or null DataObject writes nothing, so the client gets an empty body
                    // rather than an empty XML document.
                    if (dObj != null && !dObj.isEmpty()) {
                        response.setContentType("text/xml");
                        response.setCharacterEncoding("UTF-8");
                        Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true, null, true, "UTF-8");
                    }
                } else {
                    response.setContentType("text/plain");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    out.println("Error --- Restricted from accessing data of unauthorized account");
                    out.close();
                }
            } else if ("add_template_to_accounts".equals(action)) {
                // Maps request templates to accounts. Only POST with the IncidentRequestConfig
                // role gets through. Only the module "incident_template" together with the mode
                // "popup" leads to work; for any other module the table and column names stay
                // null.
                if (!"POST".equals(request.getMethod())) {
                    printUnauthorizedHTTPAccess(request, response);
                } else if (ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig")) {
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();

                    String accountIds[] = request.getParameterValues("accountIds");
                    String mode = request.getParameter("mode");
                    String module = request.getParameter("module");
                    String mappingTable = null;
                    String templateColumn = null;
                    String accountColumn = null;
                    if ("incident_template".equals(module)) {
                        mappingTable = "ReqtempAccountMapping";
                        templateColumn = "TEMPLATEID";
                        accountColumn = "ACCOUNTID";
                    }
                    MSPDeskUtil mspUtil = MSPDeskUtil.getInstance();

                    if ("popup".equals(mode)) {
                        String templates[] = request.getParameterValues("templateId");
                        // The trailing true is passed through to addItemsToAccounts. Each
                        // templateId is then parsed to a Long and given to setNullValues one at a
                        // time. A missing templateId array throws at templates.length.
                        mspUtil.addItemsToAccounts(mappingTable, Column.getColumn(mappingTable, templateColumn), Column.getColumn(mappingTable, accountColumn), templates, accountIds, true);
                        for (int i = 0; i < templates.length; i++) {
                            mspUtil.setNullValues(new Long(templates[i]));
                        }
                        out.println("Popup Success");

                    }
                } else {
                    printUnauthorizedAccess(request, response);
                }

            } else if ("add_accmanagers_to_account".equals(action)) {
                // Adds account-manager permissions to each listed user. Java binds && tighter than
                // ||, so the test reads: the user has a requester account, and the caller is
                // SDAdmin or is an SDAccountAdmin authorized for that account. Users that fail are
                // skipped without notice, and the reply is still Success.
                if (!"POST".equalsIgnoreCase(request.getMethod())) {
                    printUnauthorizedHTTPAccess(request, response);
                } else {
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    String userIds[] = request.getParameterValues("userIds");
                    String permissions[] = request.getParameterValues("permissions");

                    MSPUserAdminUtil mspUserAdminUtil = MSPUserAdminUtil.getInstance();
                    for (int i = 0; i < userIds.length; i++) {

                        Long accId = AccountUtil.getInstance().getRequesterAccount(Long.valueOf(userIds[i]));
                        if (accId != null && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") && AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString()))) {
                            // The same permissions array is copied into a new Vector for each
                            // user, so every user who passes gets the same list of permission
                            // names.
                            mspUserAdminUtil.addAsAccManager(new Long(userIds[i]), new Vector<String>(Arrays.asList(permissions)));
                        }
                    }
                    out.println("Success");
                    out.close();
                }

            } else if ("add_poc_to_account".equals(action)) {
                // Makes one user the account's point of contact, using the same role and account
                // test as the account-manager branch. Any exception, such as a non-numeric userId,
                // is caught here and answered with Failed instead of reaching the outer catch.
                if (!"POST".equalsIgnoreCase(request.getMethod())) {
                    printUnauthorizedHTTPAccess(request, response);
                } else {
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();

                    try {
                        Long userId = new Long(request.getParameter("userId"));
                        Long accId = AccountUtil.getInstance().getRequesterAccount(userId);
                        if (accId != null && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") && AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString()))) {
                            MSPUserAdminUtil.getInstance().addAsPointOfContact(userId);
                            out.print("Success");
                        } else {
                            out.print("Failed");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        out.print("Failed");
                    }
                    out.close();
                }

            } else if ("remove_poc_for_account".equals(action)) {
                // Removes the point-of-contact role. The user is first turned back into an account
                // manager and only then is the POC record deleted, so the user keeps
                // account-manager rights afterwards.
                if (!"POST".equalsIgnoreCase(request.getMethod())) {
                    printUnauthorizedHTTPAccess(request, response);
                } else {
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();

                    try {
                        Long userId = new Long(request.getParameter("userId"));
                        Long accId = AccountUtil.getInstance().getRequesterAccount(userId);
                        if (accId != null && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") && AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString()))) {
                            MSPUserAdminUtil.getInstance().convertPointOfContactToAccMgr(userId);
                            MSPUserAdminUtil.getInstance().removePOCFromDB(new Long[]{userId});
                            out.print("Success");
                        } else {
                            out.print("Failed");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        out.print("Failed");
                    }
                    out.close();
                }

            } else if ("is_poc_present_for_account".equals(action)) {
                // accId 0 means the caller knows only the site, so the account is looked up from
                // siteId. Requesters and users not authorized for the account are refused. The
                // reply is the POC user id, or false when the account has none.
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                try {
                    Long accId = new Long(request.getParameter("accId"));
                    if (accId == 0) {
                        Long siteId = new Long(request.getParameter("siteId"));
                        accId = AccountUtil.getInstance().getAccountForSite(siteId);
                    }
                    if (ServiceDeskUtil.getInstance().isLoggedInUserRequester() || !AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString())) {
                        printUnauthorizedAccess(request, response);
                        return;
                    }
                    Long pocId = AccountUtil.getInstance().getPointOfContactForAccount(accId);
                    if (pocId != null) {
                        out.print(pocId.toString());
                    } else {
                        out.print("false");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    out.print("Failed");
                }
                out.close();
            } else if ("delete_accmanager".equals(action)) {
                // After removing the role, the branch checks whether the account still has any
                // SDAccountManager. It answers Success when some remain and RemoveAccManagersList
                // when none do. When the role test fails, the writer is closed with nothing
                // printed.
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                Long userId = new Long(request.getParameter("userId"));
                Long accountId = AccountUtil.getInstance().getRequesterAccount(userId);
                if (accountId != null && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") && AccountUtil.getInstance().isUserAuthorizedForAccount(accountId.toString()))) {
                    MSPUserAdminUtil.getInstance().removeAccManagerRole(userId);
                    ArrayList accMgrsList = MSPDeskUtil.getInstance().getUsersWithRole("SDAccountManager", accountId);
                    if (accMgrsList != null && !accMgrsList.isEmpty()) {
                        out.print("Success");
                    } else {
                        out.print("RemoveAccManagersList");
                    }
                }
                out.close();
            } else if ("get_account_for_site".equals(action)) {
                // Prints the account id of one site. A missing siteId throws NumberFormatException
                // from new Long and ends in the outer catch.
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(AccountUtil.getInstance().getAccountForSite(new Long(request.getParameter("siteId"))));
                out.close();
            } else if ("get_service_template_approvers".equals(action)) {
                // Lists the approvers for a service template in a given account. The caller must
                // not be a requester, the template must be available to them and the account must
                // be permitted. Any failed test falls through to the unauthorized reply after the
                // block.
                String templateId = request.getParameter("templateId");
                String accountId = request.getParameter("accountId");
                Long accID = Long.parseLong(accountId);
                if (!ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
                    if (ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(Long.parseLong(templateId)) && AccountUtil.getInstance().isLoggedInUserPermittedForAccount(accountId)) {
                        Long mspAccountId = AccountUtil.getInstance().getMSPOrganization();
                        Long[] accArray;
                        // Approvers are read for the account and also for the MSP organization,
                        // unless the account is the organization itself. Account 7 with
                        // organization 1 queries [7, 1].
                        if (!accID.equals(mspAccountId)) {
                            accArray = new Long[]{accID, mspAccountId};
                        } else {
                            accArray = new Long[]{accID};
                        }
                        Map apprData = MSPServiceTemplateUtil.getInstance().getAccountApprovers(accArray);
                        String apprId = "";
                        String apprName = "";
                        List approverList = new ArrayList();
                        JSONObject apprObject = new JSONObject();
                        // Each entry's map holds NAME and EMAIL. The email is appended right after
                        // the name when it is not blank, and each id and name pair becomes an
                        // apprId/apprName object in apprList.
                        Iterator iter = apprData.keySet().iterator();
                        while (iter.hasNext()) {
                            apprId = (String) iter.next();
                            Map valMap = (Map) apprData.get(apprId);
                            String userName = "";
                            String usermail = "";
                            userName = (String) valMap.get("NAME");
                            usermail = (String) valMap.get("EMAIL");
                            apprName = (usermail != null && !"".equals(usermail.trim())) ? userName + usermail : userName;
                            JSONObject tempJSON = new JSONObject();
                            tempJSON.put("apprId", apprId);
                            tempJSON.put("apprName", apprName);
                            approverList.add(tempJSON);
                        }
                        apprObject.put("apprList", approverList);

                        List<String> apprList = new ArrayList<>(5);

                        Long serviceID = Long.parseLong(templateId);
                        // Templates with the default workflow take their approvers from the global level
                        ArrayList defaultTemplates = MSPServiceCatalogUtil.getInstance().getTemplatesWithDefaultWorkflow();
                        if (defaultTemplates != null && defaultTemplates.contains(serviceID)) {
                            accountId = "null";  // Setting Account Id as null to get templates from Global Level 
                        }
                        // Fetches the stage 1 approvers; new Long(1) is the stage number. The loop
                        // joins them with commas, so ["3","9"] gives "3,9". The first pass sees
                        // the literal "" the variable was set to, so the identity comparison holds
                        // only then.
                        apprList = MSPServiceTemplateUtil.getInstance().getApproversForService(serviceID, new Long(1), accountId);
                        String stageOneAppr = "";
                        if (apprList != null) {
                            ListIterator litr = apprList.listIterator();
                            while (litr.hasNext()) {
                                String temp = (String) litr.next();
                                if (stageOneAppr == "") {
                                    stageOneAppr = temp;
                                } else {
                                    stageOneAppr = stageOneAppr + ',' + temp;
                                }
                            }
                        }
                        // stageOneAppr is added only when at least one approver was found, so the
                        // client sees a missing key instead of an empty string.
                        if (!"".equals(stageOneAppr) && stageOneAppr != null) {
                            apprObject.put("stageOneAppr", stageOneAppr);
                        }
                        response.setContentType("application/json");
                        response.setCharacterEncoding("UTF-8");
                        PrintWriter out = response.getWriter();
                        apprObject.write(out);
                        out.close();
                        return;
                    }
                }
                printUnauthorizedAccess(request, response);
                return;
            } else if ("getJobSheets".equals(action)) {
                // Lists enabled job sheets sorted by name. With fromListView set, each sheet
                // becomes an <option>, and the default one is marked selected. Otherwise each
                // becomes a link that calls inserJobSheet with its id. Names are HTML-encoded, and
                // the fragments are concatenated without separators.
                String fromListView = request.getParameter("fromListView");
                Long jobSheetId = null;
                String jobSheetName = null;
                Boolean isDefault = false;
                StringBuffer finalList = new StringBuffer();
                String jobSheetList = "";
                Table table = new Table("JobSheet");
                SelectQuery sq1 = new SelectQueryImpl(table);
                Criteria crit = new Criteria(Column.getColumn("JobSheet", "ISENABLED"), true, Criteria.EQUAL);
                sq1.addSelectColumn(Column.getColumn("JobSheet", "JOBSHEETID"));
                sq1.addSelectColumn(Column.getColumn("JobSheet", "JOBSHEET_NAME"));
                sq1.addSelectColumn(Column.getColumn("JobSheet", "ISDEFAULT"));
                SortColumn sc = new SortColumn(Column.getColumn("JobSheet", "JOBSHEET_NAME"), true);
                sq1.addSortColumn(sc);
                sq1.setCriteria(crit);
                DataObject jobSheetObject = ResourcesUtil.getInstance().get(sq1);

                Iterator it = jobSheetObject.getRows("JobSheet");
                while (it.hasNext()) {
                    Row row = (Row) it.next();
                    if (row != null) {
                        jobSheetName = (String) row.get("JOBSHEET_NAME");
                        jobSheetId = (Long) row.get("JOBSHEETID");
                        isDefault = (Boolean) row.get("ISDEFAULT");
                        if (fromListView != null) {
                            if (isDefault) {
                                jobSheetList = "<option value='" + jobSheetId + "' selected >" + XSSEncoder.getInstance().encodeHTML(jobSheetName) + "</option>";
                            } else {
                                jobSheetList = "<option value='" + jobSheetId + "'>" + XSSEncoder.getInstance().encodeHTML(jobSheetName) + "</option>";

                            }
                        } else {
                            jobSheetList = "<a href='javascript:void(0);' class='a07' onclick='inserJobSheet(\"" + jobSheetId + "\")'>" + XSSEncoder.getInstance().encodeHTML(jobSheetName) + "</a>";
                        }
                    }
                    finalList.append(jobSheetList);
                }

                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                out.print(finalList);
                out.close();
            } else if ("get_service_categories_for_account".equals(action)) {
                // The caller needs any one of the three request roles. A missing, empty or "null"
                // accountId returns an empty reply. Account 0 skips the per-account permission
                // test.
                String[] rolesPermittedToGetServiceCategories = new String[]{"CreateRequests", "ModifyRequests", "HelpdeskConfig"};
                if (!ServiceDeskUtil.getInstance().isUserContainsRole(rolesPermittedToGetServiceCategories, ServiceDeskUtil.getInstance().getUserId(), false)) {
                    printUnauthorizedAccess(request, response);
                    return;
                }
                String accountId = request.getParameter("accountId");
                Long accountIDL = null;
                if ("".equals(accountId) || "null".equals(accountId) || accountId == null) {
                    return;
                }
                accountIDL = new Long(accountId);
                if (accountIDL != 0 && !AccountUtil.getInstance().isLoggedInUserPermittedForAccount(accountId)) {
                    printUnauthorizedAccess(request, response);
                    return;
                }

                Map sdpServiceMap = MSPServiceCatalogUtil.getInstance().getSDPServiceMap();
                // The service map from getSDPServiceMap is passed to
                // getServiceCategoriesForAccount, and getSortedHash orders the result before
                // output.
                Map serviceCategoriesMap = MSPServiceCatalogUtil.getInstance().getServiceCategoriesForAccount(accountIDL, sdpServiceMap);
                Map serviceCatMap = ServiceDeskUtil.getInstance().getSortedHash(serviceCategoriesMap);
                Long serviceId = null;
                String serviceName = null;
                Iterator serviceIter = serviceCatMap.entrySet().iterator();
                // The JSON is built by hand. Each entry ends with a comma, and the last comma is
                // removed only when the map had entries, so an empty map gives {"services": []}.
                // Names are inserted without escaping.
                StringBuffer output = new StringBuffer("{\"services\": [");
                while (serviceIter.hasNext()) {
                    Map.Entry<Long, String> entry = (Map.Entry) serviceIter.next();
                    serviceId = entry.getKey();
                    serviceName = entry.getValue();
                    output.append("{\"serviceId\":\"" + serviceId + "\", \"serviceName\":\"" + serviceName + "\"},");
                }
                if (!serviceCatMap.isEmpty()) output = output.deleteCharAt(output.length() - 1);
                output.append("]}");
                response.setContentType("text/x-json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(output.toString());
                out.close();
            } else if ("get_sites_for_template".equals(action)) {
                // Returns the sites a template may be used in. userId must equal the logged-in
                // user, so a caller cannot ask on behalf of someone else.
                Long templateId = null;
                Map sites = new HashMap();
                LinkedHashMap sortedSites = null;
                String mappingTable = null;
                String templateColumn = null;
                String accountColumn = null;
                Long linkWorkOrderId = null;
                Long userId = new Long(request.getParameter("userId"));
                if (!ServiceDeskUtil.getInstance().getLoggedInUserID(request).equals(userId)) {
                    logger.log(Level.SEVERE, "AUTHENTICATION ERROR: This userId is NOT the LoggedInUser!");
                    printUnauthorizedAccess(request, response);
                    return;
                } else {
                    try {
                        // A linkWorkOrderId of -1, "null" or missing means there is no linked
                        // request. A value that does not parse is only logged and also leaves it
                        // null.
                        if (!"-1".equals(request.getParameter("linkWorkOrderId")) && request.getParameter("linkWorkOrderId") != null && !"null".equals(request.getParameter("linkWorkOrderId"))) {
                            linkWorkOrderId = Long.parseLong(request.getParameter("linkWorkOrderId"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (request.getParameter("templateId") != null) {
                        templateId = new Long(request.getParameter("templateId"));
                    }
                    // With a linked request, the sites come from that request's account, or
                    // account 0 when it has none, after checking that the user may see the
                    // request. The template mappings are not consulted on this path.
                    if (linkWorkOrderId != null) {
                        if (!MSPWorkOrderUtil.getInstance().checkUserAccessPersmission(linkWorkOrderId)) {
                            printUnauthorizedAccess(request, response);
                            return;
                        }
                        Long accountId = MSPDeskUtil.getInstance().getWOAccountId(linkWorkOrderId);
                        accountId = (accountId != null) ? accountId : new Long(0);
                        sites = AccountUtil.getInstance().getSitesForAccount(accountId, userId, true);
                        this.setSitesAsResponse(response, sites);
                        return;
                    }

                    String module = request.getParameter("module");
                    // Only templates available to the user
                    if (!MSPWOTemplateUtil.getInstance().isTemplateAvailableForUser(null, templateId, module)) {
                        printUnauthorizedAccess(request, response);
                        return;
                    }
                    // The mapping table depends on the kind of template: ChangeTempAccMapping for
                    // CHANGE, ServiceTempAccMapping for service-catalog templates and
                    // ReqtempAccountMapping for other request templates. All three use TEMPLATEID
                    // and ACCOUNTID.
                    boolean isServiceTemplate = false;
                    if (module != null && !"null".equals(module) && "CHANGE".equalsIgnoreCase(module)) {
                        mappingTable = "ChangeTempAccMapping";
                        templateColumn = "TEMPLATEID";
                        accountColumn = "ACCOUNTID";
                    } else {
                        //for service templates
                        isServiceTemplate = ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
                        if (isServiceTemplate) {
                            mappingTable = "ServiceTempAccMapping";
                            templateColumn = "TEMPLATEID";
                            accountColumn = "ACCOUNTID";
                        } else {
                            mappingTable = "ReqtempAccountMapping";
                            templateColumn = "TEMPLATEID";
                            accountColumn = "ACCOUNTID";
                        }
                    }

                    // Selects the template's account mappings that have a non-null account.
                    // AccountDefinition is left-joined only so the rows can be sorted by account
                    // name.
                    SelectQuery sq = new SelectQueryImpl(Table.getTable(mappingTable));
                    sq.addSelectColumn(Column.getColumn(mappingTable, "*"));

                    Criteria cri = new Criteria(Column.getColumn(mappingTable, templateColumn), templateId, Criteria.EQUAL);
                    cri = cri.and(new Criteria(Column.getColumn(mappingTable, accountColumn), null, Criteria.NOT_EQUAL));

                    sq.setCriteria(cri);
                    sq.addJoin(new Join(mappingTable, "AccountDefinition", new String[]{accountColumn}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));

                    SortColumn sortOnName = new SortColumn(Column.getColumn("AccountDefinition", "ORG_NAME"), true);
                    sq.addSortColumn(sortOnName);

                    DataObject doWO = DataAccessUtil.getInstance().get(sq);
                    Iterator iter = doWO.getRows(mappingTable);

                    Row tempRow = null;
                    Long accountId = null;

                    // No mapping rows means the template is not tied to any account, so sites of
                    // all accounts are returned. From the admin tab with HelpdeskConfig the user
                    // filter is dropped by passing a null user; otherwise only sites the user can
                    // reach are listed.
                    if (!iter.hasNext()) {
                        if (request.getParameter("fromAdminTab") != null && request.getParameter("fromAdminTab").equals("true") && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
                            sites = AccountUtil.getInstance().getSitesForAllAccounts(null, true);
                        } else {
                            sites = AccountUtil.getInstance().getSitesForAllAccounts(userId, true);
                        }
                        this.setSitesAsResponse(response, sites);
                        return;
                    } else {
                        // Sites of every mapped account are merged with putAll, so a site reached
                        // through two accounts keeps one entry keyed by its id. The same admin-tab
                        // rule chooses between a null and a real user filter.
                        while (iter.hasNext()) {
                            tempRow = (Row) iter.next();
                            accountId = (Long) tempRow.get(accountColumn);
                            if (isServiceTemplate && accountId == null) {
                                continue;
                            }
                            if (request.getParameter("fromAdminTab") != null && request.getParameter("fromAdminTab").equals("true") && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
                                sites.putAll(AccountUtil.getInstance().getSitesForAccount(accountId, null, true));
                            } else {
                                sites.putAll(AccountUtil.getInstance().getSitesForAccount(accountId, userId, true));
                            }
                        }

                        this.setSitesAsResponse(response, sites);
                        return;
                    }
                }
            } else if ("get_associated_account_assets".equals(action)) {
                // accountId comes from accountId or else from persistentAccountId. A missing or
                // bad persistentAccountId is ignored and leaves the id null; the permission test
                // is then skipped and null goes to getSitesForAccount.
                Long accountId = null;

                if (request.getParameter("accountId") != null) {
                    accountId = new Long(request.getParameter("accountId"));
                } else {
                    try {
                        accountId = new Long(request.getParameter("persistentAccountId"));
                    } catch (Exception e) {
                    }
                }
                if (accountId != null && !AccountUtil.getInstance().isUserAuthorizedForAccount(accountId.toString())) {
                    printUnauthorizedAccess(request, response);
                    return;
                }

                Object[] siteId = AccountUtil.getInstance().getSitesForAccount(accountId).keySet().toArray();
                // workstationId defaults to 0 when the parameter is absent.
                Long resourceId = 0l;
                DataObject dObj = null;

                if (request.getParameter("workstationId") != null) {
                    resourceId = new Long(request.getParameter("workstationId"));
                }

                dObj = AssetUtil.getInstance().getSiteAssetList(siteId, resourceId);

                if (dObj != null && !dObj.isEmpty()) {
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true);
                }
            } else if ("get_associated_account_depts".equals(action)) {
                // Returns the departments of an account's sites. The account comes from
                // persistentAccountId, else from a request attribute. Concatenating with "" turns
                // a missing attribute into the text "null", which then becomes "0".
                String accountId = null;
                DataObject dObj = null;
                Long lAccountId = null;
                TreeMap deptMap = null;
                if (request.getParameter("persistentAccountId") != null) {
                    accountId = request.getParameter("persistentAccountId");
                }
                if (accountId == null) {
                    accountId = request.getAttribute("persistentAccountId") + "";
                }
                if (accountId == null || "null".equals(accountId)) {
                    accountId = "0";
                }
                lAccountId = new Long(accountId);
                // A siteId is used only when an account is already known, and the site's own
                // account then replaces the parsed one.
                if (!"0".equals(accountId) && request.getParameter("siteId") != null) {
                    Long siteId = new Long(request.getParameter("siteId"));

                    lAccountId = AccountUtil.getInstance().getAccountForSite(siteId);
                }
                Map sites = null;
                // restrictUser=true limits the sites to those the calling user may see.
                if ("true".equals(request.getParameter("restrictUser"))) {
                    sites = AccountUtil.getInstance().getSitesForAccount(lAccountId, ServiceDeskUtil.getInstance().getUserId());
                } else {
                    sites = AccountUtil.getInstance().getSitesForAccount(lAccountId);
                }

                deptMap = new TreeMap();
                dObj = AssetUtil.getInstance().getSiteDeptList(sites.keySet().toArray());
                if (dObj != null && !dObj.isEmpty()) {
                    // With appendSiteName=true each department name gets its site name after a
                    // comma, so "Finance" at site "Main Office" is sent as "Finance, Main Office".
                    // The rows are changed in the DataObject that is serialized; this branch makes
                    // no persistence call.
                    if ("true".equals(request.getParameter("appendSiteName"))) {
                        Iterator it = dObj.getRows("DepartmentDefinition");
                        Row row = null;
                        String deptName = "";
                        while (it.hasNext()) {
                            row = (Row) it.next();
                            deptName = (String) row.get("DEPTNAME");
                            deptName += ", " + ServiceDeskUtil.getInstance().getSiteName((Long) row.get("SITEID"));
                            row.set("DEPTNAME", deptName);
                            dObj.updateRow(row);
                        }
                    }
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true);
                }
            } else if ("get_associated_account_requesters".equals(action)) {
                getAccountRequesters(request, response);
            } else if ("get_associated_dept_users".equals(action)) {
                // A missing deptId throws from new Long(null) and ends in the outer catch. A
                // positive id lists that department's users as seen by the caller; zero or a
                // negative id returns the account's requesters instead.
                Long dept_id = new Long(request.getParameter("deptId"));
                if (dept_id != null && dept_id > 0) {
                    DataObject dObj = null;
                    dObj = AssetUtil.getInstance().getUsersList(ServiceDeskUtil.getInstance().getLoggedInUserID(request), null, dept_id);
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    if (!dObj.isEmpty()) {
                        Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true);
                    }
                } else {
                    getAccountRequesters(request, response);
                }
            } else if ("assign_notrules_for_accounts".equals(action)) {
                // Turns one notification rule on or off for accounts. POST only, no requesters,
                // and every listed account must be authorized; one unauthorized account refuses
                // the whole call.
                if (!"POST".equals(request.getMethod())) {
                    printUnauthorizedHTTPAccess(request, response);
                } else if (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
                    printUnauthorizedAccess(request, response);
                } else {
                    response.setContentType("text/x-json");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();

                    String task = null;
                    String notificationName = request.getParameter("notificationName");
                    String accountIds[] = request.getParameterValues("accountIds");
                    if (accountIds != null) {
                        for (int i = 0; i < accountIds.length; i++) {
                            if (!AccountUtil.getInstance().isUserAuthorizedForAccount(accountIds[i])) {
                                printUnauthorizedAccess(request, response);
                                return;
                            }
                        }
                    }

                    String isGlobalChecked = request.getParameter("global");

                    // global=false with no accounts means the rule is being taken away from all of
                    // them, so the task is dissociate. Every other combination associates.
                    if ("false".equalsIgnoreCase(isGlobalChecked) && accountIds == null) {
                        task = "dissociate";
                    } else {
                        task = "associate";
                    }
                    MSPDeskUtil.getInstance().updateNotificationStatus(new String[]{notificationName}, accountIds, task);

                    out.println("Success");
                }

            } else if ("bulk_assign_notrules_for_accounts".equals(action)) {
                // Bulk form of the branch above. Names from the client are display names, so the
                // NOTIFYHASH map is reversed to turn them back into internal keys. A name not in
                // the map becomes null in notNames.
                if (!"POST".equals(request.getMethod())) {
                    printUnauthorizedHTTPAccess(request, response);
                } else if (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
                    printUnauthorizedAccess(request, response);
                } else {
                    response.setContentType("text/x-json");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();

                    String task = "";
                    String notificationNames[] = request.getParameterValues("notificationNames");
                    HashMap<String, String> notifyHash = (HashMap<String, String>) MSPDefaultConfigAction.NOTIFYHASH;
                    TreeMap<String, String> revNotifyHash = (TreeMap<String, String>) ServiceDeskUtil.getInstance().reverseMap(notifyHash);
                    String notNames[] = new String[notificationNames.length];
                    for (int i = 0; i < notificationNames.length; i++) {
                        notNames[i] = revNotifyHash.get(notificationNames[i]);
                    }
                    Object accountIds[] = null;
                    // From the accounts tab, the submitted ids are first translated through
                    // getAccsforciids; otherwise they are used as sent. Each resulting id must be
                    // authorized.
                    if (request.getParameter("fromAccTab") != null) {
                        List accIdList = AccountUtil.getInstance().getAccsforciids(request.getParameterValues("accountIds"));
                        accountIds = accIdList.toArray();
                    } else {
                        accountIds = request.getParameterValues("accountIds");
                    }
                    if (accountIds != null) {
                        for (int i = 0; i < accountIds.length; i++) {
                            if (!AccountUtil.getInstance().isUserAuthorizedForAccount(accountIds[i].toString())) {
                                printUnauthorizedAccess(request, response);
                                return;
                            }
                        }
                    }

                    String isGlobalChecked = request.getParameter("global");

                    // The task is globalassociate when global=true or when any account was given.
                    // Otherwise it stays the empty string, and updateNotificationStatus receives
                    // that.
                    if ("true".equalsIgnoreCase(isGlobalChecked) || accountIds != null) {

                        task = "globalassociate";
                    }
                    MSPDeskUtil.getInstance().updateNotificationStatus(notNames, accountIds, task);

                    out.println("Success");
                }

            } else if ("saveTaxType".equals(action)) {
                // Saves a tax type inside one user transaction. POST and SDAdmin are required, and
                // each failed test gets its own localized error. A rate such as "12.5" becomes
                // 12.5. On success the reply is "success#" followed by the new id, for example
                // success#4.
                response.setContentType("text/plain");
                PrintWriter res = response.getWriter();
                if ("POST".equals(request.getMethod())) {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                        logger.log(Level.SEVERE, "Unauthorized access of saveTaxType action by {0}", ServiceDeskUtil.getInstance().getUserId());
                        res.print(bnd.getString("sdp.api.operation.failure.permission"));
                    } else {
                        try {
                            String taxName = request.getParameter("taxName");
                            String taxRate = request.getParameter("taxRate");
                            Double tRate = new Double(taxRate);
                            ResourcesUtil.getInstance().getUserTransaction().begin();
                            long taxId = MSPBillingUtil.getInstance().saveTaxType(taxName, tRate);
                            ResourcesUtil.getInstance().getUserTransaction().commit();
                            res.print("success#" + taxId);
                        } catch (DataAccessException dae) {
                            // A DataAccessException is reported to the client as duplicate. Any
                            // other exception, including a rate that does not parse, is reported
                            // as failure. Both paths roll back.
                            ServiceDeskUtil.rollback("DataAccessException while saving the tax type. Hence transaction rollback is called");
                            res.print("duplicate");
                        } catch (Exception e) {
                            ServiceDeskUtil.rollback("Exception while saving the tax type. Hence transaction rollback is called.");
                            res.print("failure");
                        }
                    }

                } else {
                    logger.log(Level.SEVERE, "Unauthorized HTTP access of saveTaxType");
                    res.print(bnd.getString("sdp.common.header.autherror"));
                }

                res.close();
            } else if ("getHours".equals(action)) {
                // Splits the time recorded by a request's billing timer into four kinds of hours.
                // The reply joins operating, non-operating, weekend and holiday hours with '#',
                // for example 6#2#0#1. A DataAccessException prints failure.
                response.setContentType("text/plain");
                PrintWriter res = response.getWriter();
                try {
                    logger.log(Level.INFO, "Inside MSPAjaxServlet getHours...");
                    Long reqId = new Long(request.getParameter("reqId"));
                    if (!WorkOrderUtil.getInstance().checkUserAccessPersmission(reqId)) {
                        printUnauthorizedAccess(request, response);
                        return;
                    }
                    if (WorkOrderUtil.getInstance().checkUserAccessPersmission(reqId)) {
                        Long startTime = new Long(request.getParameter("startTime"));
                        Long execTime = new Long(request.getParameter("execTime"));
                        Long reqChargeId = new Long(request.getParameter("reqCostId"));
                        HashMap hours = BillingTimerUtil.getInstance().getHours(reqId, startTime, execTime, reqChargeId);
                        String hour = hours.get("operHours") + "#" + hours.get("nonOperHours") + "#" + hours.get("weekendHours") + "#" + hours.get("holidayHours");
                        res.print(hour);
                        res.close();
                    } else {
                        printUnauthorizedAccess(request, response);
                    }
                } catch (DataAccessException dae) {
                    logger.log(Level.INFO, "Data Access Error..." + dae);
                    res.print("failure");
                }
            } else if ("get_enabled_notifications".equals(action)) {
                // Builds {"notification": [...]} by hand from the account's table of enabled
                // notifications. The trailing comma is cut only when present, so an empty table
                // gives {"notification": []}. Every & is then written as &amp;.
                response.setContentType("text/x-json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();

                StringBuffer notBuff = new StringBuffer("{\"notification\": [");
                String notificationName;
                String accountId = request.getParameter("accountId");
                Hashtable enabledNotifyHash = MSPDeskUtil.getInstance().getEnabledNotifications(new Long(accountId));
                Enumeration en = enabledNotifyHash.keys();
                while (en.hasMoreElements()) {
                    notificationName = (String) en.nextElement();
                    boolean isEnabled = (Boolean) enabledNotifyHash.get(notificationName);
                    notBuff.append("{ \"notifyname\":\"" + notificationName + "\", \"check\":\"" + isEnabled + "\"},");
                }
                String outputStr = notBuff.charAt(notBuff.length() - 1) == ',' ? notBuff.substring(0, notBuff.length() - 1) : notBuff.toString();
                notBuff = new StringBuffer(outputStr);
                notBuff.append("]}");

                out.print((notBuff.toString()).replaceAll("&", "&amp;"));
                out.close();
            } else if ("check_login_notification".equals(action)) {
                // Without an SCP license the setting is kept per account, so accountId is required
                // and parsed. With SCP it is a single global setting.
                response.setContentType("text/x-json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                if (!ServiceDeskUtil.getInstance().isSCPLicense()) {
                    out.println(MSPDeskUtil.getInstance().isNotificationEnabled("RequesterLogin_E-Mail", new Long(request.getParameter("accountId"))));
                } else {
                    out.println(NotificationUtil.getInstance().isNotificationEnabled("RequesterLogin_E-Mail"));
                }
            } else if ("get_mailingListEmail".equals(action)) {

                // Prints the stored mailing-list address, HTML-encoded, or an empty line when none
                // is stored.
                response.setContentType("text/html");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();

                Object mailingListEmail = DBUtilities.getInstance().getResultObject("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MailingListEmail", Criteria.EQUAL), "PARAMVALUE");
                if (mailingListEmail != null) {
                    out.println(XSSEncoder.getInstance().encodeHTML(mailingListEmail.toString()));
                } else {
                    out.println("");
                }
            } else if ("save_mailingListEmail".equals(action)) {
                // Subscribes, changes or removes the address that is mailed about new releases.
                // POST and SDAdmin are required.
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

                mailingListEmail = mailingListEmail.replaceAll("%20", "");
                mailingListEmail = mailingListEmail.replaceAll(" ", "");

                Criteria mailingListCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "MailingListEmail", Criteria.EQUAL);
                Criteria latestVersionCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BuildNumber", Criteria.EQUAL).and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "LATEST_BUILD_NO", Criteria.EQUAL));

                try {
                    // Unsubscribing deletes the address row, the LatestVersionCheck schedule and
                    // the stored latest build number.
                    if (mailingListEmail.trim().equals("")) {
                        DataAccessUtil.getInstance().delete(mailingListCriteria);
                        CalendarScheduler.deleteSchedule("LatestVersionCheck");
                        DataAccessUtil.getInstance().delete(latestVersionCriteria);
                        out.print("{status :\'unsubscribe\'}");
                    } else {
                        Object outgoingMailServer = DBUtilities.getInstance().getResultObject("OutgoingMailServer", null, "HOSTNAME");
                        // Nothing is saved until an outgoing mail server is configured, because
                        // the address could not be mailed; the client is told nooutgoing.
                        if (outgoingMailServer == null) {
                            logger.log(Level.INFO, "Outgoing mail server not configured");
                            out.print("{status : \'nooutgoing\'}");
                        } else {
                            Object oldMailingAddress = DBUtilities.getInstance().getResultObject("GlobalConfig", mailingListCriteria, "PARAMVALUE");

                            // On the first subscription, the address row, a Schedule row and its
                            // Calendar row go into one DataObject and one add call. The Calendar
                            // row takes SCHEDULE_ID from the new Schedule row before insertion, so
                            // both are stored together and linked. The daily schedule starts from
                            // today's date in the request's locale; Calendar.MONTH is zero-based.
                            if (oldMailingAddress == null) {
                                DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
                                Row globalConfig = new Row("GlobalConfig");
                                globalConfig.set("CATEGORY", "MailingListEmail");
                                globalConfig.set("PARAMETER", "EmailAddress");
                                globalConfig.set("PARAMVALUE", mailingListEmail);
                                globalConfig.set("DESCRIPTION", "A mail is sent to this e-mail address when a new version of SDP-MSP is released");
                                dObject.addRow(globalConfig);

                                Row scheduleRow = new Row("Schedule");
                                scheduleRow.set("SCHEDULE_NAME", "LatestVersionCheck");
                                dObject.addRow(scheduleRow);

                                GregorianCalendar cal = new GregorianCalendar(request.getLocale());

                                Row calendarRow = new Row("Calendar");
                                calendarRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
                                calendarRow.set("REPEAT_FREQUENCY", "Daily");
                                calendarRow.set("TIME_OF_DAY", 7200); //2:AM IN THE MORNING
                                calendarRow.set("DATE_OF_MONTH", cal.get(Calendar.DATE));
                                calendarRow.set("MONTH_OF_YEAR", cal.get(Calendar.MONTH));
                                calendarRow.set("YEAR_OF_DECADE", cal.get(Calendar.YEAR));
                                dObject.addRow(calendarRow);
                                logger.log(Level.FINE, "Going to add schedule period : {0} ", dObject);
                                ResourcesUtil.getInstance().add(dObject);

                                // Once the schedule exists, the LatestVersionCheck task is
                                // scheduled under the same name with an empty Task_Input row.
                                Row taskInputRow = new Row("Task_Input");
                                DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                                spTaskInput.addRow(taskInputRow);
                                ResourcesUtil.getInstance().getTaskEngine().scheduleTask("LatestVersionCheck", "LatestVersionCheck", spTaskInput, 1, 500, 0, "Asset");
                                logger.log(Level.INFO, "Task Input added: {0}", spTaskInput);
                                out.print("{status :\'success\'}");
                            } else {
                                // Submitting the same address again checks the latest version
                                // right away. The current time in the t parameter makes each URL
                                // unique. The first line of the reply must be an integer, and any
                                // error ends with failure before anything is stored.
                                if (mailingListEmail.equals(oldMailingAddress)) {
                                    URL latestVersionURL = null;
                                    Integer latestVersionInWebsite = null;
                                    try {
                                        latestVersionURL = new URL(bnd.getString("sdp.msp.mailingList.latestVersion.url") + "?t=" + System.currentTimeMillis());
                                        URLConnection connection = latestVersionURL.openConnection();
                                        try (BufferedReader urlIn = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                                            latestVersionInWebsite = Integer.parseInt(urlIn.readLine().trim());
                                        }
                                    } catch (Exception e) {
                                        logger.log(Level.INFO, "Unable to connect to URL {0}", latestVersionURL);
                                        logger.log(Level.SEVERE, "Exception is: {0}", e);
                                        out.print("{status :\'failure\'}");
                                        return;
                                    }

                                    logger.log(Level.INFO, "latestVersionInWebsite:: " + latestVersionInWebsite);

                                    // The number is stored in GlobalConfig under
                                    // BuildNumber/LATEST_BUILD_NO. The row is updated when it
                                    // exists and added otherwise.
                                    if (latestVersionInWebsite != null) {
                                        SelectQuery query = new SelectQueryImpl(Table.getTable("GlobalConfig"));
                                        query.setCriteria(latestVersionCriteria);
                                        query.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
                                        DataObject latestVersionObj = DataAccessUtil.getInstance().get(query);

                                        if (latestVersionObj.containsTable("GlobalConfig")) {//No I18N
                                            Row globalConfigRow = latestVersionObj.getRow("GlobalConfig");//No I18N
                                            globalConfigRow.set("PARAMVALUE", latestVersionInWebsite);//No I18N
                                            latestVersionObj.updateRow(globalConfigRow);
                                            ResourcesUtil.getInstance().update(latestVersionObj);
                                        } else {
                                            DataObject dObject = ResourcesUtil.getInstance().constructDataObject();//No I18N
                                            Row globalConfig = new Row("GlobalConfig");//No I18N
                                            globalConfig.set("CATEGORY", "BuildNumber");//No I18N
                                            globalConfig.set("PARAMETER", "LATEST_BUILD_NO");//No I18N
                                            globalConfig.set("PARAMVALUE", latestVersionInWebsite);//No I18N
                                            dObject.addRow(globalConfig);
                                            ResourcesUtil.getInstance().add(dObject);
                                        }
                                    }
                                    out.print("{status :\'success\'}");
                                } else {
                                    // A different address simply replaces PARAMVALUE of the
                                    // existing row.
                                    UpdateQueryImpl query = new UpdateQueryImpl("GlobalConfig");
                                    query.setCriteria(mailingListCriteria);
                                    query.setUpdateColumn("PARAMVALUE", mailingListEmail);
                                    ResourcesUtil.getInstance().update(query);
                                    out.print("{status :\'success\'}");
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    out.print("{status :\'failure\'}");
                }
            } else if ("get_sites_for_account".equals(action)) {
                // The three site actions differ only in their flags. get_sites_for_account stores
                // the account in the session without titles. The _with_title form adds titles.
                // get_sites_for_accounts adds titles but never touches the session.
                renderSites(request, response, false, true);
            } else if ("get_sites_for_account_with_title".equals(action)) {
                renderSites(request, response, true, true);
            } else if ("get_sites_for_accounts".equals(action)) {
                renderSites(request, response, true, false);
            } else if ("get_software_compliance_types".equals(action)) {
                getSWComplianceTypes(request, response);
            } else if ("searchMailId".equals(action)) {
                logger.log(Level.FINE, " Action : searchMailId ");
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");

                String to = request.getParameter("to");
                if (to != null && !to.equals("")) {
                    search = to;
                } else {
                    String ccAddress = request.getParameter("ccAddress");
                    search = ccAddress;
                }
                logger.log(Level.FINE, " Search for {0} ", search);
                int index = search.lastIndexOf(",");
                if (index == -1) {
                    index = search.lastIndexOf(";");
                }
                if (index != -1 && index != search.length()) {
                    search = search.substring(index + 1, search.length());
                }
                value = super.getMatchingMailId(search);
                // An empty match list is replaced by one that echoes the typed text, HTML-encoded.
                // Otherwise the list only gains the reqList id.
                if (value != null && value.equals("<ul><li></li></ul>")) {
                    value = "<ul id='reqList'><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
                } else if (value != null) {
                    value = value.replaceFirst("<ul>", "<ul id='reqList'>");
                }

                //Getting result from Secondary user emails
                String secondaryEmail = getMatchingSecondaryEmailId(search, request);
                // Secondary addresses arrive as bare <li> items. Every </ul> is removed from the
                // main list, then the items and a closing </ul> are appended, so both sets share
                // one list.
                if (value != null) {
                    if (secondaryEmail != null && !secondaryEmail.equals("<li></li>")) {
                        secondaryEmail = secondaryEmail + "</ul>";
                        value = value.replace("</ul>", "").trim();
                        value = value.concat(secondaryEmail);
                    }
                }

                logger.log(Level.FINE, " Search Result :: {0}", value);

                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
            } else if ("checkUser".equals(action)) {
                // Tells the client whether the typed name is a known user and whether the caller
                // may see them. Under an SCP license, an accountId of -1 skips the whole account
                // block, and an accountId of 0 skips only the account lookup part.
                boolean valueFlag = false;
                String WoID = request.getParameter("WoID");
                Long userID = null;
                String accountId = request.getParameter("accountId");
                if (!ServiceDeskUtil.isSCPLicense() || !"-1".equals(accountId)) {
                    if (!ServiceDeskUtil.isSCPLicense() || !"0".equals(accountId)) {
                        // A missing or zero account is derived from siteId when one is given. If
                        // it is still null, persistentAccountId from the query string is tried.
                        // When even that is missing, the call goes to the superclass doGet.
                        if (accountId == null || "null".equals(accountId) || "0".equals(accountId)) {
                            if (request.getParameter("siteId") != null) {
                                accountId = AccountUtil.getInstance().getAccountForSite(new Long(request.getParameter("siteId"))) + "";
                            }
                        }
                        if (accountId == null) {
                            accountId = getFromParam(param, "persistentAccountId");
                        }
                        if (accountId == null || "null".equals(accountId)) {
                            super.doGet(request, response);
                            return;
                        }
                    }
                    boolean authorizedAccount = true;
                    Long accountIdL = null;
                    // An account id that is set, and under SCP is not 0, is parsed and checked for
                    // the caller. Without one, technicians pass unless the MSP license is on and
                    // they cannot view all accounts. A non-technician passes only when searching
                    // their own name while having no requester account.
                    if (accountId != null && !"null".equals(accountId) && (!ServiceDeskUtil.isSCPLicense() || !"0".equals(accountId))) {
                        accountIdL = Long.valueOf(accountId);
                        authorizedAccount = AccountUtil.getInstance().isLoggedInUserPermittedForAccount(accountId);
                    } else if (ServiceDeskUtil.getInstance().isTechnician() || ServiceDeskUtil.getInstance().getUserName().equals(search) && AccountUtil.getInstance().getRequesterAccount(ServiceDeskUtil.getInstance().getUserId()) == null) {
                        if (ServiceDeskUtil.getInstance().isTechnician() && ServiceDeskUtil.isMSPLicense() && !MSPAPIAdminUtil.getInstance().canUserViewAll()) {
                            authorizedAccount = false;
                        }
                    } else {
                        authorizedAccount = false;
                    }
                    if (authorizedAccount) {
                        // accountIdL stays null when no account was given, which lets getUserID
                        // search without an account filter.
                        userID = MSPDeskUtil.getInstance().getUserID(search, accountIdL);
                    }
                    // When a request id is given and the name was not found by account, the
                    // requester may still be accepted. Either the userId parameter equals the
                    // request's requester (outside ChangeAccount mode), or it belongs to an MSP
                    // requester. The stored name must also equal the search text exactly.
                    if (authorizedAccount && WoID != null && !"".equals(WoID) && !"undefined".equals(WoID)) {
                        if (userID == null) {
                            try {
                                String userIDfromWO = DBUtilities.getInstance().getSingleValueForField("WorkOrder", "WORKORDERID", WoID, "REQUESTERID");
                                String userIdParam = request.getParameter("userId");
                                Long userIdToGetNameFor = null;
                                if (userIDfromWO.equals(userIdParam) && !"ChangeAccount".equals(request.getParameter("mode"))) {
                                    userIdToGetNameFor = new Long(userIDfromWO);
                                } else if (userIdParam != null && !"-1".equals(userIdParam) && MSPDeskUtil.getInstance().isMSPRequester(new Long(userIdParam))) {
                                    logger.log(Level.FINE, "Getting MSP Requester's user name");
                                    userIdToGetNameFor = new Long(userIdParam);
                                }
                                if (userIdToGetNameFor != null) {
                                    String reqstrName = ServiceDeskUtil.getInstance().getUserName(userIdToGetNameFor);
                                    if (reqstrName != null && reqstrName.equals(search)) {
                                        logger.log(Level.FINE, "Getting Requester validated from Work Order ID or Requester ID");
                                        userID = userIdToGetNameFor.longValue();
                                    }
                                }
                            } catch (Exception e) {
                                logger.log(Level.SEVERE, "Exception in checking user" + e);
                            }
                        }
                    } else if (!authorizedAccount) {
                        // Unauthorized callers get an error text, which sales-rep user types
                        // receive wrapped in a JSON object. valueFlag keeps getValueForCheckUser
                        // from replacing it.
                        logger.log(Level.SEVERE, "User with ID {0} tried to access data of unauthorized account", ServiceDeskUtil.getInstance().getUserId());
                        logger.log(Level.FINE, "Error -- The user does not have the permissions for this account.");
                        value = "Error -- The user does not have the permissions for this account.";
                        if (ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
                            value = "{\"error\":\"Error -- The user does not have the permissions for this account.\"}";
                        }
                        valueFlag = true;
                    }
                }
                logger.log(Level.INFO, "The workorderid ::::" + WoID + "the userId is ::::" + userID);
                if (!valueFlag) {
                    value = getValueForCheckUser(search, userID, request);
                }
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
            } else if ("searchUser".equals(action) && (ServiceDeskUtil.getInstance().isTechnician() || ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager"))) {
                // Technicians and account managers can search requesters
                logger.log(Level.FINE, " Action : searchUser ");
                String requestFrom = request.getParameter("requestFrom");
                String siteBasedSearch = request.getParameter("siteBased");
                // When search is absent from the query string, the last value of reqName is used
                // instead.
                if (search == null || search.equals("")) {
                    String[] reqName = request.getParameterValues("reqName");
                    search = reqName[reqName.length - 1];
                }
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                // MSPPO and Change requests use the four-argument matcher, which passes the source
                // on. Purchase orders and site-based searches use getAllMatchingUsers, and
                // everything else uses the plain matcher. An empty result echoes the encoded
                // search text.
                if (MSPPO.equals(requestFrom) || "Change".equals(requestFrom)) {
                    value = getMatchingUsers(search, false, false, requestFrom);
                } else if ((requestFrom != null && "purchaseOrder".equals(requestFrom)) || (siteBasedSearch != null && "true".equals(siteBasedSearch))) {
                    value = getAllMatchingUsers(search, request);
                } else {
                    value = getMatchingUsers(search, false, false);
                }
                if (value != null && value.equals("<ul><li></li></ul>")) {
                    value = "<ul><li>" + XSSEncoder.getInstance().encodeHTML(search) + "</li></ul>";
                }
                out.print(value);
                out.close();
            } else if ("getUserDetails".equals(action)) {

                // Every input here is read from the raw query string. accountId, when present,
                // must be numeric or Long.valueOf throws.
                String mappedId = getFromParam(param, "mappedId");
                String reqId = getFromParam(param, "reqId");
                String accountId = getFromParam(param, "accountId");
                Long accountIdL = null;
                if (accountId != null) {
                    accountIdL = Long.valueOf(accountId);
                }
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                value = getUserDetails(search, mappedId, reqId, accountIdL, false);
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
            } else if ("get_changemanagers_for_site".equals(action)) {
                getChangeManagers(request, response);
            } else if ("get_technicians_for_account".equals(action)) {
                getTechnicians(request, response);
            } else if ("get_associated_site_depts".equals(action)) {
                renderSiteDepts(request, response);
            } else if ("get_unlicensed_sw_installations".equals(action) || "search_user_or_workstation".equals(action)) {
                getUnlicensedSWInstallations(request, response);
            } else if ("get_associated_site_users".equals(action)) {
                getSiteUsers(request, response);
            } else if ("get_installed_ws".equals(action)) {
                getInstalledWorkstations(request, response);
            } else if ("get_associated_techs_and_requesters".equals(action)) {
                getTechsAndRequesters(request, response);
            } else if ("get_associated_account_domains".equals(action)) {
                // Returns the domains of an account. accountId falls back to persistentAccountId
                // when it is missing or the text "undefined". An unauthorized account gets an
                // error line instead of XML.
                String accountId = request.getParameter("accountId");
                if (accountId == null || "undefined".equals(accountId)) {
                    accountId = request.getParameter("persistentAccountId");
                }

                DataObject dObj = null;
                if (!AccountUtil.getInstance().isUserAuthorizedForAccount(accountId)) {
                    response.setContentType("text/plain");
                    PrintWriter out = response.getWriter();
                    out.println("Error -- The user does not have the permissions for this account.");
                    out.close();
                } else {
                    dObj = MSPAssetUtil.getInstance().getSortedDomainDO(new Long(accountId));
                    if (dObj != null && !dObj.isEmpty()) {
                        response.setContentType("text/xml");
                        response.setCharacterEncoding("UTF-8");
                        Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true);
                    }
                }
            } else if ("get_associated_account_ldap".equals(action)) {
                // Builds {"ldapdomains": [...]} from the keys of the LDAP domain map. The last
                // comma is removed only when the list is non-empty, and & is escaped afterwards.
                String accountId = request.getParameter("accountId");
                if (accountId == null) {
                    accountId = request.getParameter("persistentAccountId");
                }
                if (accountId != null) {
                    TreeMap ldapMap = MSPAssetUtil.getInstance().getDomainsForLDAP(new Long(accountId));

                    ArrayList ldapList = new ArrayList(ldapMap.keySet());
                    int size = ldapList.size();

                    StringBuffer output = new StringBuffer("{\"ldapdomains\": [");
                    for (int i = 0; i < size; i++) {
                        String domainName = (String) ldapList.get(i);
                        output.append("{\"domainname\":\"" + domainName + "\"},");
                    }
                    if (size > 0) output = output.deleteCharAt(output.length() - 1);
                    output.append("]}");
                    response.setContentType("text/x-json");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print((output.toString()).replaceAll("&", "&amp;"));
                    out.close();
                }
            } else if ("check_last_or_defaultsite".equals(action)) {
                // The status is 200 when chkDefaultSiteforaccount returns false for the checked
                // sites and -1 when it returns true. The value is sent in a small XML document.
                String siteIds[] = request.getParameterValues("checkbox");
                int status = -1;
                Boolean defSite = MSPDeskUtil.getInstance().chkDefaultSiteforaccount(siteIds);
                if (defSite == false) {
                    status = HttpServletResponse.SC_OK;
                }
                this.sendResponseAsXML(response, status);
            } else if ("check_account_all_sites".equals(action)) {
                // Tells whether the checked sites are all the sites of the account held in the
                // session. With account 0, the account is taken from the mapping row found for
                // those sites. Status 200 means the counts match: 3 checked sites on an account
                // with 3 sites gives 200, and 2 of 3 gives -1.
                String siteIds[] = request.getParameterValues("checkbox");
                Long accId = new Long(request.getSession().getAttribute("persistentAccountId").toString());
                Criteria crit = new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteIds, Criteria.IN);
                if (accId == 0) {
                    accId = (Long) DBUtilities.getInstance().getResultObject("AccountSiteMapping", crit, "ACCOUNTID");
                }
                crit = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accId, Criteria.EQUAL);
                int allAccSites = DBUtilities.getInstance().getResultVector("AccountSiteMapping", crit, "SITEID").size();
                int status = -1;
                if (siteIds.length == allAccSites) {
                    status = HttpServletResponse.SC_OK;
                }
                this.sendResponseAsXML(response, status);

            } else if ("get_account_usergroups".equals(action)) {
                getUserGroups(request, response);
            } else if ("copy_sslas".equals(action)) {
                logger.log(Level.INFO, "copy_sslas called....");
                copySSLAs(request, response);
            } else if ("get_notification_details".equals(action)) {
                getNotificationDetails(request, response);
            } else if ("get_account_parent_contract".equals(action)) {
                // Needs the ViewContract role and no technician restriction on the account;
                // otherwise the browser is redirected to the error page. A contractID of ""
                // becomes null, while a missing contractID throws from new Long(null).
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract")) {
                    response.sendRedirect("jsp/AuthError.jsp");
                    return;
                }
                String accountId = request.getParameter("accountId");
                if (accountId == null) {
                    accountId = request.getParameter("persistentAccountId");
                }
                if (AccountUtil.getInstance().isTechRestrictedForAccount(Long.valueOf(accountId), ServiceDeskUtil.getInstance().getUserId())) {
                    response.sendRedirect("jsp/AuthError.jsp");
                    return;
                }
                DataObject dObj = null;
                String contractIDStr = request.getParameter("contractID");
                Long contractID = "".equals(contractIDStr) ? null : new Long(contractIDStr);
                dObj = MSPContractUtil.getInstance().getParentContractForAcc(new Long(accountId), contractID);

                if (dObj != null && !dObj.isEmpty()) {
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true);
                }
            } else if ("get_account_groups".equals(action)) {
                handleAccountSupportGroups(request, response);

            } else if ("loadOusofaccount".equals(action)) {
                // Finds the domain by name, takes its first DomainInfo row and asks for the OUs it
                // shares with the other accounts. The account id falls back to the session when
                // the parameter is absent.
                response.setContentType("text/html");
                response.setCharacterEncoding("UTF-8");
                String domainName = request.getParameter("domainName");
                String accId = request.getParameter("persistentAccountId");
                if (accId == null) {
                    accId = request.getSession().getAttribute("persistentAccountId").toString();
                }
                DataObject domInfo = AssetUtil.getInstance().getDomainInfo(domainName);
                Row row = domInfo.getRow("DomainInfo");
                Long domId = (Long) row.get("DOMAINID");
                value = AccountUtil.getInstance().getSharedOusForAllOtherAccount(accId, domId);

                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
            } else if ("worklogAdditionalCostItem".equals(action)) {
                // itemToSearchParamName names another parameter that holds the text to search:
                // with itemToSearchParamName=itemName, the value of itemName is searched.
                logger.log(Level.INFO, " Action : worklogAdditionalCostItem ");
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                String itemToSearchParamName = request.getParameter("itemToSearchParamName");
                logger.log(Level.INFO, "itemToSearchParamName:: " + itemToSearchParamName);

                String itemToSearchValue = request.getParameter(itemToSearchParamName);
                String costUnitStr = request.getParameter("costUnitStr");

                logger.log(Level.INFO, "itemToSearchValue:: " + itemToSearchValue);

                value = WorklogAdditionalCostItemUtil.getInstance().getMatchingWorklogAdnlCostItems(itemToSearchValue, costUnitStr);
                logger.log(Level.INFO, " Search Result :: {0}", value);

                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
            } else if ("billRuleNameCheck".equals(action)) {
                // SDAdmin only. Without billRuleId the name is checked for a new rule; with it,
                // for renaming that rule. The reply is the boolean as text.
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    printUnauthorizedAccess(request, response);
                    return;
                }
                String billRuleName = request.getParameter("billRuleName");
                String billRuleIdStr = request.getParameter("billRuleId");
                Long billRuleId = null;
                if (billRuleIdStr != null) {
                    billRuleId = new Long(billRuleIdStr);
                }
                boolean billRuleNameAvaiability = CriteriaBasedBillingUtil.getInstance().checkBillRuleNameAvailabilityToAddOrUpdate(billRuleName, billRuleId);
                logger.log(Level.INFO, "billRuleNameAvaiability:: " + billRuleNameAvaiability + "; billRuleName: " + billRuleName + "; billRuleIdStr: " + billRuleIdStr);
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.println(billRuleNameAvaiability + "");
                out.close();
            } else if ("unblockRequester".equals(action)) {
                // Unblocks the comma-separated requester ids and reports success or failure as a
                // JSON status and description.
                JSONObject returnValue = new JSONObject();
                try {
                    String reqIds = request.getParameter("userIds");
                    String[] reqIdsStr = reqIds.split(",");
                    MSPCMDBUtil.getInstance().unBlockRequesterList(reqIdsStr);
                    returnValue.put("statusmessage", "success");
                    returnValue.put("description", "Requesters unblocked successfully!");
                } catch (Exception e) {
                    returnValue.put("statusmessage", "Failed");
                    returnValue.put("description", "Error occurred while unblocking Requesters!");
                    e.printStackTrace();
                }
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(returnValue.toString());
                out.close();
            } else if ("saveAccFieldsForRequest".equals(action)) {
                // Stores the comma-separated account fields to be used with requests. The success
                // and failure messages come from the bundle.
                JSONObject returnValue = new JSONObject();
                try {
                    String fieldsSelected = request.getParameter("fieldsSelected");
                    String[] fields = fieldsSelected.split(",");
                    AccountUtil.getInstance().saveAccFieldsForRequest(fields);
                    returnValue.put("statusmessage", "success");
                    returnValue.put("description", bnd.getString("sdp.msp.admin.saveaccount.success"));
                } catch (Exception e) {
                    e.printStackTrace();
                    returnValue.put("statusmessage", "Failed");
                    returnValue.put("description", bnd.getString("sdp.msp.admin.saveaccount.fail"));
                    e.printStackTrace();
                }
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(returnValue.toString());
                out.close();
            } else if ("getServicePlan".equals(action)) {
                // The map's keys are plan names and its values are plan ids. The JSON is written
                // by hand, with the last comma removed only when the map is non-empty.
                Map ServicePlanMap = MSPBillingUtil.getInstance().getServicePlanNames();
                ServicePlanMap = MSPFactory.getMSPDeskUtil().sortMapByValue(ServicePlanMap);
                Iterator iter = ServicePlanMap.keySet().iterator();
                StringBuffer output = new StringBuffer("{\"serviceplan\": [");
                while (iter.hasNext()) {
                    String spName = (String) iter.next();
                    Long spId = (Long) ServicePlanMap.get(spName);
                    output.append("{\"spId\":\"" + spId + "\", \"spName\":\"" + spName + "\"},");
                }
                if (!ServicePlanMap.isEmpty()) {
                    output = output.deleteCharAt(output.length() - 1);
                }
                output.append("]}");
                response.setContentType("text/x-json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(output.toString());
                out.close();
            } else if ("getSPBillingPeriod".equals(action)) {
                // SDAdmin only. ERRORMSG is always present and is empty on success, so the client
                // can test it before reading BILLING_PERIOD.
                JSONObject returnValue = new JSONObject();
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    String servicePlanIdStr = null;
                    try {
                        servicePlanIdStr = request.getParameter("servicePlanId");
                        Long servicePlanId = Long.parseLong(servicePlanIdStr);
                        String billingPeriod = MSPBillingUtil.getInstance().getServicePlan(servicePlanId).getTimePeriod();
                        returnValue.put("ERRORMSG", "");
                        returnValue.put("BILLING_PERIOD", billingPeriod);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Error while trying to get Bill Cycle for service plan ID" + servicePlanIdStr, e);
                        returnValue.put("ERRORMSG", "Error while trying to get Bill Cycle");
                    }
                } else {
                    logger.log(Level.SEVERE, "Unauthorized access of getSPBillingPeriod action by {0}", ServiceDeskUtil.getInstance().getUserId());
                    returnValue.put("ERRORMSG", bnd.getString("sdp.api.operation.failure.permission"));
                }
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(returnValue.toString());
                out.close();
            } else if ("mapServicePlans".equals(action)) {
                // The top-up actions here all need POST and write the JSON that TopUpPlanUtil
                // returns without change.
                if (!"POST".equals(request.getMethod())) {
                    printUnauthorizedHTTPAccess(request, response);
                } else {
                    JSONObject returnValue = new JSONObject();
                    String topUpPlanIdStr = request.getParameter("topUpPlanId");
                    String[] servicePlanIdStr = request.getParameterValues("servicePlanId");
                    returnValue = TopUpPlanUtil.getInstance().mapServicePlans(topUpPlanIdStr, servicePlanIdStr);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    returnValue.write(out);
                    out.close();
                }
            } else if ("deleteServicePlanTopUpPlanMapping".equals(action)) {
                if (!"POST".equals(request.getMethod())) {
                    printUnauthorizedHTTPAccess(request, response);
                } else {
                    JSONObject returnValue = new JSONObject();
                    String servicePlanIdStr = request.getParameter("servicePlanId");
                    String topUpPlanIdStr = request.getParameter("topUpPlanId");
                    returnValue = TopUpPlanUtil.getInstance().deleteMapping(topUpPlanIdStr, servicePlanIdStr);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    returnValue.write(out);
                    out.close();
                }
            } else if ("performTopUpAction".equals(action)) {
                if (!"POST".equals(request.getMethod())) {
                    printUnauthorizedHTTPAccess(request, response);
                } else {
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
            } else if ("getServicePlanDetails".equals(action)) {
                // SDAdmin only. Any failure is logged and returned as ERRORMSG instead of the
                // details.
                JSONObject detailsJson = new JSONObject();
                String servicePlanIdStr = request.getParameter("servicePlanId");
                if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    try {
                        Long servicePlanId = Long.parseLong(servicePlanIdStr);
                        detailsJson = MSPBillingUtil.getInstance().getServicePlanDetailsAsJson(servicePlanId);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while getting Service Plan Details", e);
                        detailsJson.put("ERRORMSG", "Exception while getting Service Plan Details. Check system log for more details");
                    }
                } else {
                    detailsJson.put("ERRORMSG", bnd.getString("sdp.api.operation.failure.permission"));
                }
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                detailsJson.write(out);
                out.close();
            } else if ("getContractServicePlanDetails".equals(action)) {
                // Resolves the contract's service plan, reads that plan's details and adds the
                // contract's round-off flag and block value.
                JSONObject detailsJson = new JSONObject();
                String contractIdStr = request.getParameter("contractId");
                if (MSPDeskUtil.getInstance().hasPermissionToAssociateContract()) {
                    try {
                        Long contractId = Long.parseLong(contractIdStr);
                        Long servicePlanId = MSPBillingUtil.getInstance().getServicePlanIdFromContId(contractId);
                        detailsJson = MSPBillingUtil.getInstance().getServicePlanDetailsAsJson(servicePlanId);
                        detailsJson = updateContractDetailsInJson(detailsJson, contractId);
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while getting Service Plan Details", e);
                        detailsJson.put("ERRORMSG", "Exception while getting Service Plan Details. Check system log for more details");
                    }
                } else {
                    detailsJson.put("ERRORMSG", bnd.getString("sdp.api.operation.failure.permission"));
                }
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                detailsJson.write(out);
                out.close();
            } else if ("showPromptForDropAdditionalItems".equals(action)) {
                // The contract ids are parsed before the permission test, so a bad id ends in the
                // outer catch. SHOW_PROMPT is true only when the old plan let technicians add
                // charges and the new plan does not: allowed to not allowed prompts, and every
                // other pair does not.
                ServicePlanDetails spDetails1 = null, spDetails2 = null;
                JSONObject detailsJson = new JSONObject();
                Long prevContractId = Long.parseLong(request.getParameter("prevContractId"));
                Long selectedContractId = Long.parseLong(request.getParameter("selectedContractId"));
                if (MSPDeskUtil.getInstance().hasPermissionToAssociateContract()) {
                    try {
                        spDetails1 = MSPBillingUtil.getInstance().getServicePlan(MSPBillingUtil.getInstance().getServicePlanIdFromContId(prevContractId));
                        spDetails2 = MSPBillingUtil.getInstance().getServicePlan(MSPBillingUtil.getInstance().getServicePlanIdFromContId(selectedContractId));
                        if (spDetails1.getAdditionalOption("allowTechAddCharges") && !spDetails2.getAdditionalOption("allowTechAddCharges")) {
                            detailsJson.put("SHOW_PROMPT", true);
                        } else {
                            detailsJson.put("SHOW_PROMPT", false);
                        }
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception while getting Service Plan Details", e);
                        detailsJson.put("ERRORMSG", "Exception while getting Service Plan Details. Check system log for more details");
                    }
                } else {
                    detailsJson.put("ERRORMSG", bnd.getString("sdp.api.operation.failure.permission"));
                }
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                detailsJson.write(out);
                out.close();
            } else if ("saveServicesStatus".equals(action)) {
                // isEnabled is the state shown before the click, so the stored value is its
                // negation: isEnabled=true stores false and reports the disabled message. A
                // non-POST call is redirected to the error page.
                if (!"POST".equals(request.getMethod())) {
                    response.sendRedirect("/jsp/AuthError.jsp");
                } else {
                    JSONObject returnValue = new JSONObject();
                    try {
                        Long accID = Long.valueOf(request.getParameter("accID"));
                        if (!AccountUtil.getInstance().isUserAuthorizedForAccount(accID.toString())) {
                            printUnauthorizedAccess(request, response);
                            return;
                        }
                        Boolean isEnabled = Boolean.valueOf(request.getParameter("isEnabled"));
                        AccountUtil.getInstance().saveServicesStatus(accID, !isEnabled);
                        String description = isEnabled ? "sdp.msp.dc.services.disabled.success.message" : "sdp.msp.dc.services.enabled.success.message";
                        returnValue.put("statusmessage", "success");
                        returnValue.put("description", bnd.getString(description));
                    } catch (Exception e) {
                        e.printStackTrace();
                        returnValue.put("statusmessage", "Failed");
                        returnValue.put("description", bnd.getString("sdp.msp.dc.services.error.message"));
                        e.printStackTrace();
                    }
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(returnValue.toString());
                    out.close();
                }
            } else if ("changeAttachmentDisplayStatus".equals(action)) {
                // Toggles the display status of one attachment. For the Account module the caller
                // must be authorized for the attachment's account; other modules are not checked
                // against an account here.
                if (!"POST".equals(request.getMethod())) {
                    printUnauthorizedHTTPAccess(request, response);
                } else if (ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
                    printUnauthorizedAccess(request, response);
                } else {
                    String returnValue = "Failure";
                    try {
                        Long attId = Long.valueOf(request.getParameter("attID"));
                        String module = request.getParameter("module");
                        if ("Account".equals(module)) {
                            Long accId = MSPAssetAttachmentUtil.getInstance().getAccountIdForAttachmentId(attId);
                            if (!AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString())) {
                                printUnauthorizedAccess(request, response);
                                return;
                            }
                        }
                        MSPAssetAttachmentUtil.getInstance().changeDisplayStatus(module, null, null, attId);
                        returnValue = "Success";
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception in MSPAjaxServlet for changeAttachmentDisplayStatus action:", e);
                    }

                    response.setContentType("text/plain");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(returnValue);
                    out.close();
                }
            } else if ("changeAllAttachmentsDisplayStatus".equals(action)) {
                // Changes the display status of many attachments. Account uses the global or the
                // portal attachments of the account, and AccContDetail uses those of entityId. Any
                // other module leaves attIds null, changes nothing and still reports Success.
                if (!"POST".equals(request.getMethod())) {
                    printUnauthorizedHTTPAccess(request, response);
                } else {
                    String returnValue = "Failure";
                    try {
                        String type = request.getParameter("type");
                        String module = request.getParameter("module");
                        Set attIds = null;
                        if (module.equals("Account")) {
                            Long accId = Long.valueOf(request.getParameter("accId"));
                            if (ServiceDeskUtil.getInstance().isLoggedInUserRequester() || !AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString())) {
                                printUnauthorizedAccess(request, response);
                                return;
                            }
                            boolean isGlobal = Boolean.parseBoolean(request.getParameter("isGlobal"));
                            Hashtable accAttachmnets = new Hashtable();
                            if (isGlobal) {
                                accAttachmnets = AccountUtil.getInstance().getGlobalAttachments(accId);
                            } else {
                                accAttachmnets = AccountUtil.getInstance().getPortalAttachments(accId);
                            }
                            attIds = accAttachmnets.keySet();
                        } else if (module.equals("AccContDetail")) {
                            Long entityId = Long.valueOf(request.getParameter("entityId"));
                            Hashtable attachmentDetails = AttachmentUtil.getInstance().getAttachments(module, entityId);
                            attIds = attachmentDetails.keySet();
                        }
                        if (attIds != null) {
                            // Enable puts the ids in the second argument and any other type puts
                            // them in the third, so one call can enable or disable the whole set.
                            if (type.equals("Enable")) {
                                MSPAssetAttachmentUtil.getInstance().changeDisplayStatus(module, attIds, null, null);
                            } else {
                                MSPAssetAttachmentUtil.getInstance().changeDisplayStatus(module, null, attIds, null);
                            }
                        }
                        returnValue = "Success";
                    } catch (Exception e) {
                        logger.log(Level.SEVERE, "Exception in MSPAjaxServlet for changeAllAttachmentsDisplayStatus action:", e);
                    }

                    response.setContentType("text/plain");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(returnValue);
                    out.close();
                }
            } else if ("get_refer_site_ids".equals(action)) {
                // The settings are looked up only when the global site setting is
                // referAccountsDefaultSite and a non-zero account is given. A persistentAccountId
                // of "0", "" or missing becomes -1, and the reply is then an empty JSON object.
                String setting = GlobalConfigUtil.getInstance().getGlobalConfigValue("DefaultSiteSettings", "SiteSettings");
                HashMap referAccountsDefaultSiteSettings = new HashMap();
                Long accountId = request.getParameter("persistentAccountId") != null && !request.getParameter("persistentAccountId").equals("0") && !request.getParameter("persistentAccountId").equals("") ? Long.valueOf(request.getParameter("persistentAccountId")) : Long.valueOf(-1L);
                if (setting != null && setting.equals("referAccountsDefaultSite") && accountId != -1L) {
                    referAccountsDefaultSiteSettings = AccountUtil.getInstance().getReferAccountsDefaultSiteSettings(accountId);
                }
                JSONObject outputJSON = new JSONObject(referAccountsDefaultSiteSettings);
                response.setContentType("text/x-json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter pOut = response.getWriter();
                pOut.print(outputJSON.toString());
                pOut.close();
            } else if (action != null && (action.trim().equalsIgnoreCase("healthmeter") || action.equals("GetHeaderDetails") || "GetRecentItems".equals(action))) {
                // These actions need no MSP-specific handling and are answered by the superclass.
                super.doGet(request, response);
            } else if ("get_techs_for_Sites".equals(action)) {
                getTechsForSites(request, response);
            } else if ((action != null) && ("copy_Accounts_to_Portals".equals(action))) {
                // Copies the accounts to one portal, after translating the submitted ids through
                // getAccsforciids.
                response.setContentType("text/x-json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                List<Long> accIdList = AccountUtil.getInstance().getAccsforciids(request.getParameterValues("accountIds"));
                Long[] accountIds = new Long[accIdList.size()];
                accIdList.toArray(accountIds);
                Long portalID = Long.valueOf(request.getParameter("portalID").toString());
                AccountUtil.getInstance().copyAccToPortals(accountIds, portalID);
                out.println("Success");
                out.close();
            } else if (action != null && "isDuplicateAccountName".equals(action)) {
                // Prints true or false from checkDuplicateAccName. accID is passed so that an
                // account being edited can be told apart from the others.
                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                String accountName = request.getParameter("accountName");
                String accID = request.getParameter("accID");
                boolean isDuplicate = AccountUtil.getInstance().checkDuplicateAccName(accountName, accID);
                out.print(Boolean.toString(isDuplicate));
                out.close();
            } else if (("save_googleanalytics".equals(action))) {
                // Saves the analytics settings; POST and SDAdmin only. items is JSON with
                // is_enabled and script_code, and only the text "true" enables. The single row is
                // updated when it exists and created otherwise, and a system log entry is written.
                // The reply is true only when every step succeeded.
                String respValue = "false";
                if (!"post".equalsIgnoreCase(request.getMethod())) {
                    printUnauthorizedHTTPAccess(request, response);
                } else if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    printUnauthorizedAccess(request, response);
                } else {
                    try {
                        String jsonString = request.getParameter("items");
                        JSONObject json = new JSONObject(jsonString);
                        String isEnabled = json.getString("is_enabled");
                        String script_code = json.getString("script_code");
                        boolean is_ga_enabled = false;
                        if ("true".equals(isEnabled)) {
                            is_ga_enabled = true;
                        }
                        SelectQueryImpl googleAnalyticsQuery = new SelectQueryImpl(new Table("GoogleAnalytics"));
                        googleAnalyticsQuery.addSelectColumn(Column.getColumn("GoogleAnalytics", "*"));
                        DataObject dObject = ResourcesUtil.getInstance().get(googleAnalyticsQuery);
                        Row row = dObject.getRow("GoogleAnalytics");
                        if (row != null) {
                            row.set("ISENABLED", is_ga_enabled);
                            row.set("SCRIPT_CODE", script_code);
                            dObject.updateRow(row);
                            ResourcesUtil.getInstance().update(dObject);
                        } else {
                            row = new Row("GoogleAnalytics");
                            row.set("ISENABLED", is_ga_enabled);
                            row.set("SCRIPT_CODE", script_code);
                            dObject.addRow(row);
                            ResourcesUtil.getInstance().add(dObject);
                        }
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Google Analytics", "Google Analytics settings has been saved", "", 2, 2);
                        respValue = "true";
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    response.setCharacterEncoding("UTF-8");
                    response.setContentType("text/plain");
                    PrintWriter out = response.getWriter();
                    out.print(respValue);
                    out.close();
                }
            } else if ("updateRequesterAssociatonExcludedDomains".equals(action)) {
                // Syncs the stored list of excluded domains with the comma-separated input. Rows
                // already in the database start as delete candidates. Each trimmed, non-empty
                // input domain either keeps its row from deletion or becomes a new row, and
                // repeats in the input are skipped by the lookup in dob. With stored [a.com,
                // b.com] and input "b.com, c.com", a.com is deleted and c.com added.
                String respValue = "failure";
                try {
                    ArrayList<String> excludedDomainInDB = MSPDeskUtil.getInstance().getRequesterAssociationExcludedDomains();
                    String excludedDomains = request.getParameter("excludedDomains");
                    String[] excludedDomainsArr = excludedDomains.split(",");
                    ArrayList<String> domainsToDelete = (ArrayList<String>) excludedDomainInDB.clone();
                    DataObject dob = ResourcesUtil.getInstance().constructDataObject();
                    Row domainRow = null;
                    for (int i = excludedDomainsArr.length - 1; i >= 0; i--) {
                        String domainToExclude = excludedDomainsArr[i].trim();
                        Criteria domainCrit = new Criteria(Column.getColumn("RequesterAssociationExcludedDomains", "DOMAINNAME"), domainToExclude, Criteria.EQUAL);
                        if (!"".equals(domainToExclude) && dob.getRow("RequesterAssociationExcludedDomains", domainCrit) == null) {
                            if (excludedDomainInDB.contains(domainToExclude)) {
                                domainsToDelete.remove(domainToExclude);
                            } else {
                                domainRow = new Row("RequesterAssociationExcludedDomains");
                                domainRow.set("DOMAINNAME", domainToExclude);
                                dob.addRow(domainRow);
                            }
                        }
                    }
                    // Delete the domains no longer in the excluded list
                    if (!domainsToDelete.isEmpty()) {
                        // The delete runs before the add, and each step runs only when it has
                        // something to do.
                        Criteria domainsToDeleteCrit = new Criteria(Column.getColumn("RequesterAssociationExcludedDomains", "DOMAINNAME"), domainsToDelete.toArray(), Criteria.IN);
                        ResourcesUtil.getInstance().delete(domainsToDeleteCrit);
                    }

                    if (!dob.isEmpty()) {
                        ResourcesUtil.getInstance().add(dob);
                    }
                    respValue = "success";
                } catch (Exception e) {
                    logger.log(Level.SEVERE, "Exception while updating RequesterAssociatonExcludedDomains", e);
                }
                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                out.print(respValue);
                out.close();
            } else if (ServiceDeskUtil.getInstance().isMSPLicense() && "saveThemes".equals(action)) {
                // Saves theme colors for an account. This runs under an MSP license only, and only
                // when helpdesk database writes are allowed; otherwise the reply is empty.
                if (MDHSettings.getInstance().canAllowHelpdeskDBOperations()) {
                    response.setCharacterEncoding("UTF-8");
                    JSONObject colors = new JSONObject(request.getParameter("input_data"));
                    String accID = request.getParameter("persistentAccId");
                    value = MSPCSSUtil.getInstance().applyCustomizedCssSettings(colors, accID);
                    PrintWriter out = response.getWriter();
                    out.print(value);
                    out.close();
                }
            } else if (request.getMethod().equalsIgnoreCase("GET")) {
                // Actions not handled above go to the superclass, chosen by HTTP method.
                super.doGet(request, response);
            } else {
                super.doPost(request, response);
            }
        } catch (Exception e) {
            // Catch-all for the whole dispatcher: the trace is printed and no error reply is
            // written.
            e.printStackTrace();
        }
    }

    /**
     * Adds the account of a referred site to the superclass result. When SITEREFERID is not -1,
     * the site's account id and name are put under SITEREFERACCID and SITEREFERACCNAME. A null
     * result is returned unchanged.
     */
    @Override
    public JSONObject checkReferSite(HttpServletRequest request) throws Exception {
        JSONObject object = super.checkReferSite(request);
        if (object != null) {
            Long siteId = new Long(object.get("SITEREFERID").toString());
            if (siteId.longValue() != -1) {
                Long accountId = AccountUtil.getInstance().getAccountForSite(siteId);
                String accountName = AccountUtil.getInstance().getAccountName(accountId);
                object.put("SITEREFERACCID", accountId);
                object.put("SITEREFERACCNAME", accountName);
            }
        }
        return object;
    }

/**
 * Ajax servlet for MSP-specific actions. GET requests are routed per action to
 * their handler; unmatched actions fall back to doPost or the superclass.
 */


	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		// GET dispatcher. With a non-empty search term, only the domain searches, getUserDetails
		// and checkUser are handled here, and every other action goes straight to the superclass.
		// Without a search term the action chain below is used, and unknown actions go to doPost.
		logger.log(Level.INFO, "This is inside MSPAjaxServlet doGet .....");
		// Set before anything else so that the query hooks called during this request see the
		// current request.
		this.setMSPAjaxThreadLocal(request);
		try
		{
			String action=request.getParameter("action");
			// A missing action becomes "", so the string tests below never see null.
			action=action==null?"":action.trim();
			String param = request.getQueryString();
			String search=getFromParam(param,"search");
			String value=null;
			if(search!=null && !search.trim().equals(""))
			{
				if("searchLocalAuthDomain".equals(action))
				{
					logger.log(Level.FINE, "MSPAjaxServlet >> searchLocalAuthDomain");
					response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");
					String accountId = null;
					// A logged-in user's account comes from the session. A caller without a user
					// id, as on the login page, is identified by the "cli" cookie, and the last
					// cookie with that name wins.
					if(ServiceDeskUtil.getInstance().getUserId() != null) {
						HttpSession session = request.getSession();
						accountId = (String) session.getAttribute("persistentAccountId");
					} else {
						Cookie cookies[] = request.getCookies();
						Cookie logCookie = null;
						if(cookies != null) {
							for(int i=0; i<cookies.length; i++) {
								if(cookies[i].getName().equals("cli")) {
									logCookie = cookies[i];
								}
							}
						}
						if(logCookie != null) {
							accountId = logCookie.getValue();
						}
					}
					// With the filtered list on, a known account limits the search to its domains.
					// Without an account, a SHOWDOMAIN value of Non_Reference_Accounts limits it
					// to accounts without a login URL; otherwise all domains are searched.
					boolean showFilteredList = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("LoginInfo", "ShowFilteredDomainList");
					logger.log(Level.FINE, "Show filtered list of domains: {0}", new Object[]{showFilteredList});
					if(showFilteredList) {
						boolean showDomain=GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOWDOMAIN","LOGINPAGE").equals("Non_Reference_Accounts");
						if(accountId == null) {
							if(showDomain) {
								value = AjaxUtil.getInstance().searchLocalAuthDomain(search, AccountUtil.getInstance().getAccountsWithoutLoginUrl().toArray());
							} else {
								value = AjaxUtil.getInstance().searchLocalAuthDomain(search);
							}
						} else {
							value = AjaxUtil.getInstance().searchLocalAuthDomain(search, new String[]{ accountId });
						}
					} else {
						// With the filtered list off, every domain of the account is returned
						// without matching the text. A missing or non-numeric account id becomes
						// 0.
						Long accId = 0L;
						try {
							if(accountId != null) {
								accId = Long.parseLong(accountId);
							}
						} catch(NumberFormatException e) {
							logger.log(Level.FINE, "Could not convert account ID to Long while fetching Local Auth Domains", e);
						}
						value = getAllLocalAuthDomainsForAccount(accId);
					}
				} else if("searchDomain".equals(action)) {
					// Searches domains for a login name, within persistentAccountId, or within
					// account 0 when it is absent.
					logger.log(Level.FINE, "AjaxServlet >> Domain Search");
					response.setContentType("text/xml");
					response.setCharacterEncoding("UTF-8");

					Long accId=0L;
					if(request.getParameter("persistentAccountId")!=null) {
						accId = new Long(request.getParameter("persistentAccountId"));
					}

					value = searchDomainMSP(search, accId);
				} else if("getUserDetails".equals(action) || "checkUser".equals(action)) {
					// doPost handles these two actions. The return skips the printing at the end
					// of this method.
					doPost(request, response);
					return;
				} else {
					super.doGet(request, response);
				}
			}
			else if("searchLocalAuthDomain".equals(action)) {
				// With an empty search string, value is still null here.
				PrintWriter out = response.getWriter();
				out.print(value);
				out.close();
				return;
			}
			else if("get_delivery_string".equals(action)) 
			{
				// Returns the delivery time of a template at a site. The caller must be a
				// technician, the template must be available to them and the site must be allowed.
				String siteId = request.getParameter("site");
				String templateId = request.getParameter("template");
				ServiceDeskUtil.getInstance().getUserId();
				if(ServiceDeskUtil.getInstance().isTechnician() && ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(Long.parseLong(templateId)) && MSPDeskUtil.getInstance().isUserAllowedForSite(Long.valueOf(Long.parseLong(siteId)))){
					String deliveryString = MSPWorkOrderUtil.getInstance().getDeliveryTime(new Long(templateId),new Long(siteId));
					response.setContentType("text/plain");
					response.setCharacterEncoding("UTF-8");
					PrintWriter out = response.getWriter();
					out.print(deliveryString);
					out.close();
				}else{
					printUnauthorizedAccess(request,response);
					return;
				}
			} 
			else if("get_fieldJSON_for_rule".equals(action)) 
			{
				// Template availability is checked first. FIELDOBJECT from the template's field
				// JSON is then reshaped per account by getRuleFieldJSON.
				String templateId = request.getParameter("templateId");
				if (!ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(Long.parseLong(templateId))) {
					printUnauthorizedAccess(request,response);
					return;
				}
				String module = request.getParameter("module");
				JSONObject fieldObject = WOTemplateUtil.getInstance().getFieldJSON(module,new Long(templateId),request);
				JSONObject fieldJSON = fieldObject.getJSONObject("FIELDOBJECT");
				JSONObject newFieldJSON = MSPDeskUtil.getInstance().getRuleFieldJSON(module,templateId,fieldJSON,request);
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				newFieldJSON.write(out);
				out.close();
				return;
			}
			else if("get_chgtplt_for_account".equals(action)) 
			{
				// Account 0 means all of the user's accounts. A specific account is refused when
				// the technician is restricted from it.
				Long accountID = Long.parseLong(request.getParameter("persistentAccountId"));
				JSONObject chgTpltJSON = null;
				if(accountID.equals(0L))
				{
					logger.info("AccountUtil.getUserAccounts()="+AccountUtil.getInstance().getUserAccounts());
					chgTpltJSON = MSPDeskUtil.getInstance().getChgAccountTemplates((Long[]) (AccountUtil.getInstance().getUserAccounts().toArray(new Long[0])),true);
				}
				else
				{
					if(AccountUtil.getInstance().isTechRestrictedForAccount(accountID,ServiceDeskUtil.getInstance().getUserId()))
					{
						printUnauthorizedAccess(request,response);
						return;
					}
					else
					{
						chgTpltJSON = MSPDeskUtil.getInstance().getChgAccountTemplates(accountID,true);
					}
				}
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				chgTpltJSON.write(out);
				out.close();
				return;
			}	
			else if("get_chgdefault_users".equals(action)) 
			{
				// Filters a comma list of user ids for a site. The caller must be one of the
				// site's technicians.
				String siteId = request.getParameter("siteId");
				String userList = request.getParameter("defaultUserList");
				String techOnly = request.getParameter("techOnly");
				String newUserList = "";
				Map techMap = MSPDeskUtil.getInstance().getTechniciansForSite(Long.parseLong(siteId));
				if(!techMap.containsKey(ServiceDeskUtil.getInstance().getUserId())) {
					printUnauthorizedAccess(request,response);
					return;
				}
				if(userList != null && !"null".equals(userList) && !"".equals(userList)){
					String[] userArr = userList.split(",");
					int length = userArr.length;
					for(int i=0;i<length;i++){
						Long userId = Long.parseLong(userArr[i]);
						// techOnly=technician keeps only the site's technicians. techOnly=user
						// keeps requesters whose account is the site's account, and also the
						// site's technicians. Any other techOnly keeps nothing. With the list
						// "11,12,13", site technicians {12} and techOnly=technician, the reply is
						// "12".
						if("technician".equals(techOnly)){
							Set techSet = techMap.keySet();
							if(techSet.contains(userId)){
								if("".equals(newUserList)){
									newUserList = userArr[i];
								}else{
									newUserList = newUserList + "," + userArr[i];
								}
							}
						}
						else if ("user".equals(techOnly)) {
							Long reqAccId = AccountUtil.getInstance().getRequesterAccount(userId);
							Long siteAccId = AccountUtil.getInstance().getAccountForSite(Long.parseLong(siteId));
							if(reqAccId != null && reqAccId.equals(siteAccId)){
								if("".equals(newUserList)){
									newUserList = userArr[i];
								}else{
									newUserList = newUserList + "," + userArr[i];
								}
							}else{
								if("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))){
									Set techSet = techMap.keySet();
									if(techSet.contains(userId)){
										if("".equals(newUserList)){
											newUserList = userArr[i];
										}else{
											newUserList = newUserList + "," + userArr[i];
										}
									}
								}
							}
						}
					}
				}
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				out.print(newUserList);
				out.close();
				return;
			}
			else if("get_template_associated_rules".equals(action)){
				// Returns the field rules of a template. entityId is read only for the INCIDENT
				// and SERVICE modules, and only when it holds a real value.
				Long entityId = null;
				String module = request.getParameter("moduleName");
				if(("INCIDENT".equalsIgnoreCase(module) || "SERVICE".equalsIgnoreCase(module)) && request.getParameter("entityId") != null && !"null".equals(request.getParameter("entityId"))&& !"".equals(request.getParameter("entityId")) && !"undefined".equals(request.getParameter("entityId"))) {
					entityId = Long.valueOf(request.getParameter("entityId"));
				}
				Long templateIdL = Long.valueOf(request.getParameter("templateId"));
				if(!MSPWOTemplateUtil.getInstance().isTemplateAvailableForUser(entityId,templateIdL,module)){
					printUnauthorizedAccess(request,response);
					return;
				}
				String accountId = request.getParameter("ruleAccount");
				String siteId = request.getParameter("ruleSite");
				String templateId = request.getParameter("templateId");
				String userType = request.getParameter("sdUserType");
				String operation = request.getParameter("operationType");
				//for partial rules, the accountId wouldn't be present. So, set it from SiteId.
				Long userId = ServiceDeskUtil.getInstance().getUserId();
				// The account used for the rules goes into the thread local. A requester always
				// gets their own account. Others get ruleAccount, or the account of ruleSite when
				// only a site is known.
				if("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))){
					//for requesters, use their own account.
					Long reqAcc = AccountUtil.getInstance().getRequesterAccount(userId);
					if(reqAcc != null && reqAcc != 0l){
						MSPCustomThreadLocal.set("ruleAccountID",reqAcc.toString());
					}
				}
				else if (!"null".equals(accountId) && accountId != null && !"".equals(accountId) && !"undefined".equals(accountId)) {
					MSPCustomThreadLocal.set("ruleAccountID",accountId);
				} else if(!"null".equals(siteId) && siteId != null  && !"".equals(siteId) && !"undefined".equals(siteId)){
					Long accId = AccountUtil.getInstance().getAccountForSite(new Long(siteId));
					MSPCustomThreadLocal.set("ruleAccountID",accId.toString());
				}

				MSPCustomThreadLocal.set("15",request);
				JSONObject ruleObject = WOTemplateUtil.getInstance().getTemplateRules(Long.parseLong(templateId),module,userType,operation);
				logger.log(Level.INFO, "Fix for Issue - ##10124## applied in MSPAjaxServlet..");
				// Unlike get_fieldJSON_for_rule, this reads REVFIELDOBJECT, and the reshaped
				// result is added to the rules under AllowedAccountBasedValuesAll.
				JSONObject fieldObject = WOTemplateUtil.getInstance().getFieldJSON(module,new Long(templateId),request);
				JSONObject fieldJSON = fieldObject.getJSONObject("REVFIELDOBJECT");
				JSONObject newFieldJSON = MSPDeskUtil.getInstance().getRuleFieldJSON(accountId,module,templateId,fieldJSON,request);
				ruleObject.put("AllowedAccountBasedValuesAll", newFieldJSON);
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				ruleObject.write(out);
				out.close();
				return;
			}
			else if(action!=null && "get_account_details_json".equals(action.trim())) 
			{
				// Technicians only. accountId is a comma list, and each id must be permitted. An
				// empty value splits into one empty string, which turns on isGlobal and leaves the
				// array null.
				if(!ServiceDeskUtil.getInstance().isTechnician()){
					printUnauthorizedAccess(request,response);
					return;
				}
				String accIDStr = request.getParameter("accountId");
				boolean isGlobal = Boolean.parseBoolean(request.getParameter("isGlobal"));
				JSONObject accountData = new JSONObject();
				String[] accIdStrArr = accIDStr.split(",");
				Long[] accountId = null;
				if(!accIdStrArr[0].isEmpty()){
					accountId = new Long[accIdStrArr.length];
					for(int i=0;i<accIdStrArr.length;i++){
						accountId[i] = Long.valueOf(accIdStrArr[i]);
						if(!AccountUtil.getInstance().isLoggedInUserPermittedForAccount(accIdStrArr[i])){
							printUnauthorizedAccess(request,response);
							return;
						}
					}               
				}
				else{
					isGlobal = true;
				}
				JSONArray siteJSONArray = new JSONArray();
				// Sites are sent only for exactly one account. Several accounts, or the global
				// case, get an empty site array.
				if(accountId != null && accountId.length == 1){
					siteJSONArray = AccountUtil.getInstance().getSiteJSONForAccount(accountId,true);
				}
				JSONObject siteJSON = new JSONObject();
				accountData.put("site",siteJSONArray);

				JSONObject csiModel = MSPDeskUtil.getInstance().getCSIModel(accountId,true);
				accountData.put("csimodel",csiModel);

				JSONArray groupJSONArray = AccountUtil.getInstance().getSupportGroupForAccount(accountId,isGlobal);
				JSONObject groupJSON = new JSONObject();
				accountData.put("support_groups",groupJSONArray);

				JSONArray usergroupJSONArray = AccountUtil.getInstance().getUserGroupsForAccount(accountId);
				JSONObject usergroupJSON = new JSONObject();
				accountData.put("user_groups",usergroupJSONArray);

				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				accountData.write(out);
				out.close();
				return;
			}
			else if (action != null && "get_projtemp_acc_json".equals(action.trim())) { // For Project Templates
				Long projTempId = Long.parseLong(request.getParameter("projTempId"));
				JSONObject projAccJSON = MSPProjectTemplateUtil.getInstance().getProjectTemplateAccountJSON(projTempId);

				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				projAccJSON.write(out);
				out.close();
				return;
			}
			else if (action != null && "getVendorCurrency".equals(action.trim())) { 
				// The content type is left unset. The vendor's symbol, or the default currency
				// when the vendor has none, is printed at the end of the method.
				response.setCharacterEncoding("UTF-8");
				value =  new CurrencyUtil().getVendorCurrencySymbol(Long.valueOf(request.getParameter("vendorId")));
				if(value == null) {
					value = ServiceDeskUtil.getInstance().getDefaultCurrency();
				}
			}
		    else if(("dropCache").equals(action)) {
				// SDAdmin only. Drops cached data for the comma-separated tables through the cache
				// repository, which must be the MSP implementation for the cast to work, and
				// prints the list of tables dropped.
				if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
					printUnauthorizedAccess(request,response);
					return;
				}
				String tableNames = request.getParameter("tableNames");
				String[] tableNamesArr = tableNames.split(",");
				List tableNamesList = new ArrayList(Arrays.asList(tableNamesArr));
				MSPCacheRepositoryImpl impl = (MSPCacheRepositoryImpl)CacheManager.getCacheRepository();
				List droppedCacheList = impl.dropCache(tableNamesList);
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out=response.getWriter();
				out.write(droppedCacheList.toString());
				out.close();
				return;
		    }
			else if("get_surveycrit_values".equals(action)) 
			{
				// accsList must be a comma list of numeric ids. Any other text throws and ends in
				// the outer catch.
				String accString = request.getParameter("accsList");
				String[] accArr = accString.split(",");
				int accLength = accArr.length;
				Long[] accArray = new Long[accLength];
				for(int i=0;i<accLength;i++){
					accArray[i] = Long.parseLong(accArr[i]);
				}
				JSONArray critArray = MSPSurveyUtil.getInstance().getMSPCriteriaValues(accArray);
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				out.write(critArray.toString());
				out.close();
				return;
			}
			else if("get_survey_usergroups".equals(action)) // To fetch user groups of the given accounts
			{
				// availableGrps is split on "#----#" into group ids. "Global" asks for groups
				// without an account filter; otherwise each account must be permitted. The labels
				// read "group, account".
				JSONObject outputJSON = new JSONObject();
				JSONArray userGroupArray = new JSONArray();
				String accountIdStr = request.getParameter("accsList");
				String selectedUGs = request.getParameter("availableGrps");
				String[] selectedUG = new String[0];
				if(selectedUGs!=null && !"".equals(selectedUGs)) {
					selectedUG = selectedUGs.split("#----#");
				}
				Long[] selectedGroups = new Long[selectedUG.length];
				for(int i=0;i<selectedUG.length;i++){
					selectedGroups[i] = new Long(selectedUG[i].trim());
				}

				MSPUserGroupUtil ugUtil = (MSPUserGroupUtil) UserGroupUtil.getInstance();
				Map ugMap = new TreeMap();
				if(accountIdStr!=null && !"".equals(accountIdStr)) {
					if("Global".equals(accountIdStr)) {
						ugMap = ugUtil.getUsergroupsForAccounts(null,selectedGroups);
					}
					else
					{
						String accountIdStrArr[] = accountIdStr.split(",");
						Long[] accountIds = new Long[accountIdStrArr.length];
						for(int i=0;i<accountIdStrArr.length;i++)
						{
							if(!AccountUtil.getInstance().isLoggedInUserPermittedForAccount(accountIdStrArr[i].trim())) {
								printUnauthorizedAccess(request, response);
								return;
							}
							accountIds[i] = new Long(accountIdStrArr[i].trim());
						}
						ugMap = ugUtil.getUsergroupsForAccounts(accountIds,selectedGroups);
					}
				}
				Set keySet = ugMap.keySet();
				Iterator iterator = keySet.iterator();
				while(iterator.hasNext()){
					String ugId = (String) iterator.next();
					UserGroupBean ugbean = (UserGroupBean) ugMap.get(ugId);
					String ugName = ugbean.getUserGroupName();
					ugName = ugName + ", " + ugbean.getAccountName();
					JSONObject tempJson = new JSONObject();
					tempJson.put("id", Long.valueOf(ugId));
					tempJson.put("text", ugName);
					userGroupArray.put(tempJson);
				}
				outputJSON.put("usergroups", userGroupArray);
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				out.write(outputJSON.toString());
				out.close();
				return;
			}
			else if("get_survey_filter_queues".equals(action))
			{
				// Without a list, null is passed and the queues are not limited to any account.
				String accString = request.getParameter("accList");
				JSONArray queueArray = new JSONArray();
				if(accString!=null && !"null".equals(accString) && !"".equals(accString)){
					String[] accArr = accString.split(",");
					int accLength = accArr.length;
					Long[] accArray = new Long[accLength];
					for(int i=0;i<accLength;i++){
						accArray[i] = Long.parseLong(accArr[i]);
					}
					queueArray = MSPSurveyUtil.getInstance().getSurveyFilterQueues(accArray);
				}
				else{
					queueArray = MSPSurveyUtil.getInstance().getSurveyFilterQueues(null);
				}
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				out.write(queueArray.toString());
				out.close();
				return;
			}
			else if("get_survey_filter_techs".equals(action))
			{
				// Technicians only. Each technician of the listed accounts, as the caller sees
				// them, becomes an {id, name} object.
				if(!ServiceDeskUtil.getInstance().isTechnician()){
					printUnauthorizedAccess(request,response);
					return;
				}
				String accString = request.getParameter("accList");
				JSONArray techArray = new JSONArray();
				if(accString!=null && !"null".equals(accString) && !"".equals(accString)){
					String[] accArr = accString.split(",");
					int accLength = accArr.length;
					Long[] accArray = new Long[accLength];
					for(int i=0;i<accLength;i++){
						accArray[i] = Long.parseLong(accArr[i]);
					}
					Map techMap = AccountUtil.getInstance().getAccountTechs(accArray,ServiceDeskUtil.getInstance().getUserId());
					Iterator iter = techMap.keySet().iterator();
					while(iter.hasNext()){
						Long techID = (Long) iter.next();
						String techName = (String) techMap.get(techID);
						JSONObject techObj = new JSONObject();
						techObj.put("id",techID);
						techObj.put("name",techName);
						techArray.put(techObj);
					}
				}
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				out.write(techArray.toString());
				out.close();
				return;
			}
			else if("get_topicgroup_account".equals(action))
			{
				// A missing, empty or "null" account gives null, which is passed through to the
				// topic lookup.
				String accIdStr = request.getParameter("persistentAccountId");
				Long account = null;
				if(accIdStr!=null && !accIdStr.equals("null") && !accIdStr.equals("")){
					account = Long.valueOf(accIdStr);
				} 
				JSONObject output = MSPTopicUtil.getInstance().getTopicGroupsDetailsWithAccountAsJSONObj(account);
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				out.print(output.toString());
				out.close();
				return;
			}
			else if(action.trim().equals("exportMickeyList"))
			{
				// A query parameter is refused here with a localized message; otherwise the export
				// goes to the superclass.
				if(request.getParameter("query") != null) {
					ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
					logger.log(Level.SEVERE, "Extra Parameter 'query' passed by {0}", ServiceDeskUtil.getInstance().getUserId());
					response.setContentType("text/plain");
					response.setCharacterEncoding("UTF-8");
					PrintWriter out=response.getWriter();
					out.print(bnd.getString("sdp.api.security.exception.extraparam"));
					out.close();
					return;
				}
				super.doGet(request, response);
			}
			else if(action != null && (action.trim().equals("deleteSwInstallation") || action.trim().equals("usertimezoneoffset")|| action.trim().equals("getSMSConfigJSON") || action.trim().equals("getMickeyListExportInfo") || action.trim().equals("getFOSDetails")) ) {
				super.doGet(request, response);
			}
			else if(action != null && action.trim().equals("getSimilarRequestVendorsAndItems") ) {
				Long account = Long.valueOf(request.getParameter("account"));
				JSONObject output = MSPPurchaseRequestRepository.getInstance().getSimilarRequestVendorsAndItems(account);
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				out.print(output.toString());
				out.close();
			}
			else if("approveReqTechList".equals(action)) {
				// Lists the technicians who hold the SDAdmin role, asking only for their names.
				JSONObject requiredFieldsJson = new JSONObject();
				requiredFieldsJson.put("name", true);
				JSONObject inputJson = new JSONObject();
				inputJson.put("role_name", "SDAdmin");
				inputJson.put("required_fields", requiredFieldsJson);
				JSONArray json = MSPUserAdminUtil.getInstance().getTechniciansWithRole(inputJson);    	
				response.setContentType("text/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				out.print(json);
				out.close();
			}
			else if("getTechniciansForSolOwner".equals(action)){
				// accIDs is a comma list, and spaces around the ids are trimmed before parsing.
				// The values of the returned map become the JSON array.
				String accountID = request.getParameter("accIDs");
				String accountIds[] = accountID.split(",");
				Long accountId[] = new Long[accountIds.length];
				for(int i=0;i<accountIds.length;i++){
					accountId[i] =  new Long(accountIds[i].trim());
				}
				LinkedHashMap<Long, HashMap> solEditTechnicianMap = MSPSolutionPermissionUtil.getInstance().getTechniciansWithSolutionEditPermissionForAccounts(accountId);
				JSONArray map = new JSONArray(solEditTechnicianMap.values());
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				out.print(map.toString());
				out.close();
				return;
			}

			else if(action!=null && action.trim().equals("checkAccountName")){  
				// accountName is read from the raw query string. The reply is an HTML list of
				// matching accounts, or false.
				String accountName = getFromParam(param,"accountName");
				value=checkAccountName(accountName);
				response.setCharacterEncoding("UTF-8"); 
				response.setContentType("text/plain");
				PrintWriter out = response.getWriter(); 
				out.print(value);
				out.close();  				
			} 
			else if ("reloadCSRFTables".equals(action)) {
				// After the tables reload, value is set to success and printed at the end of the
				// method.
				response.setContentType("text/plain"); 
				response.setCharacterEncoding("UTF-8"); 
				CSRFDetectionUtil.loadTables();
				value = "success";
			}
			else if ("checkAccountDomainNames".equals(action)){
				// Prints whatever fetchInvalidDomainNames reports for the comma-separated domain
				// names of the account.
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				String accountId = request.getParameter("accountId");
				String domainNames = request.getParameter("domainNames");
				String[] domainsList = domainNames.split(",");
				value = AccountUtil.getInstance().fetchInvalidDomainNames(new Long(accountId),domainsList);
			}
			else if ("runThroughBillRules".equals(action)){
				// The caller must be allowed to see the request, and the request's account must be
				// the contract's account, so bill rules of one account cannot run with another
				// account's contract.
				Long workorderId = Long.valueOf(request.getParameter("woId"));
				Long contractId = Long.valueOf(request.getParameter("contId"));
				Long woAccId = MSPDeskUtil.getInstance().getWOAccountId(workorderId);
				Long contractAccId = MSPBillingUtil.getInstance().getAccountForContract(contractId);
				if(!(WorkOrderUtil.getInstance().checkUserAccessPersmission(workorderId)) || woAccId==null || !(woAccId.equals(contractAccId))){
					printUnauthorizedAccess(request, response);
					return;
				}
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				Long worklogId = null;
				Long currentWLTechId = null;
				Long worklogTypeId = null;
			
				// worklogId, currentWLTechId and currentWorkLogTypeId are optional, and the type
				// id also treats "null" as absent. worklogAddlFields, when present, must be valid
				// JSON.
				if(request.getParameter("worklogId")!=null){
					worklogId = new Long(request.getParameter("worklogId"));
				}
				if(request.getParameter("currentWLTechId")!=null){
					currentWLTechId = new Long(request.getParameter("currentWLTechId"));
				}
				String worklogTypeIdstr = request.getParameter("currentWorkLogTypeId");
				if(worklogTypeIdstr != null && !"null".equals(worklogTypeIdstr)) {
					worklogTypeId = new Long(worklogTypeIdstr);
				}
				String workLogAddlFields = request.getParameter("worklogAddlFields");
				JSONObject worklogAddlJSON = null;
				if(workLogAddlFields != null){
					worklogAddlJSON = new JSONObject(workLogAddlFields);
				}
				JSONObject spBillRuleDetailsJSONObject = CriteriaBasedBillingUtil.getInstance().applyRulesAndGetSPBillRuleDetailsJSONForWLTech(new Long(request.getParameter("woId")),worklogId,currentWLTechId,worklogTypeId,worklogAddlJSON,new Long(request.getParameter("contId")));
				spBillRuleDetailsJSONObject.write(out);
				out.close();
				return;
			}
			else if("is_mail_otp_login_enabled".equals(action)){
				// True only when the OTP feature flag and the OTPBasedLogin setting are both on
				// and the send mode is all or e-mail. The key is the action name, so the reply
				// reads {"is_mail_otp_login_enabled":true}.
				boolean returnValue = false;
				boolean isOTPLoginEnabled=FeatureConfigurator.IS_OTP_LOGIN_ENABLED && ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("OTPBasedLogin","isOTPLoginEnabled");
				if(isOTPLoginEnabled){
					String modeToSendOTP = GlobalConfigUtil.getInstance().getGlobalConfigValue("ModeToSend", "OTPBasedLogin");
					if("all".equals(modeToSendOTP) || "e-mail".equals(modeToSendOTP)) {
						returnValue = true;
					}
				}
				JSONObject jsonResponse = new JSONObject();
				jsonResponse.put(action, returnValue);
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				out.write(jsonResponse.toString());
				out.close();
				return;
			}
			
			else if(action!=null && "get_acc_json_for_module".equals(action.trim()))  
			{
				// id is optional, and accId is read only when from=account.
				Long id =  null;
				Long accID = null;
				if(request.getParameter("id")!=null)
				{
					id =  Long.parseLong(request.getParameter("id"));
				}
				String module = request.getParameter("module");
				if(request.getParameter("from")!=null && "account".equals(request.getParameter("from")))
				{
					String accIdStr = request.getParameter("accId");
					accID = new Long(accIdStr);
				}
				JSONObject accJSON = AccountUtil.getInstance().getAccJsonForModule(id,module,accID);
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				accJSON.write(out);
				out.close();
				return; 
			}
			else if(action!=null && "getBRSitePersonalization".equals(action))  
			{
				 // Picks the site to show for an account. A site of the account is used as is.
				 // Otherwise its referred site (lookup type 5) is tried, and if that belongs to
				 // the account the original site id is kept and named by its own site name. In
				 // every other case, and for siteId -1, the account's default site is used. With
				 // either parameter missing the reply is {}.
				 String siteIdStr = request.getParameter("siteId");
				 String accountIdStr = request.getParameter("accountId");
				 JSONObject returnJson = new JSONObject();
				 if(siteIdStr!=null && accountIdStr!=null)
				 {
					 boolean siteExists = false;
					 boolean isReferSite = false;
					 Long accountId = Long.valueOf(accountIdStr);
					 Long siteId = Long.valueOf(siteIdStr);
					 Map accSites = AccountUtil.getInstance().getSitesForAccount(accountId);
					 if(!"-1".equals(siteIdStr))
					 {
						 if(accSites.containsKey(siteId))
						 {
							 siteExists = true;
						 }
						 else
						 {
							 Long refSiteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId,5);
							 if(accSites.containsKey(refSiteId))
							 {
								 siteExists = true;
								 isReferSite = true;
							 }
						 }
					 }
					 if(!siteExists)
					 {
						 siteId = AccountUtil.getInstance().getDefaultSiteForAccount(accountId);
					 }
					 returnJson.put("id",siteId);
					 if(isReferSite)
					 {
						 returnJson.put("name",ServiceDeskUtil.getInstance().getSiteName(siteId));
					 }
					 else
					 {
						 returnJson.put("name",accSites.get(siteId));
					 }
				 }
				 response.setContentType("application/json");
				 response.setCharacterEncoding("UTF-8");
				 PrintWriter out = response.getWriter();
				 returnJson.write(out);
				 out.close();
				 return;
			}		
			else
			{
				// Any other action goes to doPost, which ends in the superclass when it does not
				// know the action either.
				doPost(request, response);
				return;
			}

			// Branches that only set value, such as the domain searches, getVendorCurrency and
			// checkAccountDomainNames, rely on this to print it. A null value prints as the text
			// null.
			PrintWriter out=response.getWriter();
			out.print(value);
			out.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

/**
 * Handles AJAX requests for user groups, sites, user details and software compliance types,
 * and adjusts user search queries by account and site.
 */

    
    private void getUserGroups(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // accId is a comma list of account ids, and selectUGs holds group ids joined by "#----#".
        // The first account the technician is restricted from redirects to the error page before
        // anything is written.
        String accountIdStr     = request.getParameter("accId");
        String selectedUGs      = request.getParameter("selectUGs");
        String selectedUG[]   = new String[0];
        if (selectedUGs != null && !"".equals(selectedUGs)) {
            selectedUG = selectedUGs.split("#----#");
        }
       
        String accountIdStrArr[] = accountIdStr.split(",");
        Long accountId[] = new Long[accountIdStrArr.length];        
        Long annUGs[]   = new Long[selectedUG.length];
        for (int i=0; i< accountIdStrArr.length; i++) {
            accountId[i] = new Long(accountIdStrArr[i].trim());
            // for security check user has any technician associated restrictions which prevents him from accessing this account
            if(AccountUtil.getInstance().isTechRestrictedForAccount(accountId[i], ServiceDeskUtil.getInstance().getUserId())) {
                response.sendRedirect("/jsp/AuthError.jsp");
                return;
            }
        }
        for (int i=0; i< selectedUG.length; i++) {
            annUGs[i] = new Long(selectedUG[i].trim());
        }
        
        // The space after "[" matters: when no group is found, the final deleteCharAt removes that
        // space instead of a comma, so the reply is {"options": []}.
        StringBuffer output = new StringBuffer("{\"options\": [ ");
        MSPUserGroupUtil ugUtil = (MSPUserGroupUtil) UserGroupUtil.getInstance();
        Map ugMap = ugUtil.getUsergroupsForAccounts(accountId, annUGs);
        Set keySet = ugMap.keySet();
        Iterator iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String ugId = (String) iterator.next();
            UserGroupBean ugbean = (UserGroupBean) ugMap.get(ugId);
            String ugName = ugbean.getUserGroupName();
            String title = "";
            // Group and account names are HTML-encoded, and the title repeats the group name.
            // Every & is then written as &amp;, including those produced by the encoding.
            output.append("{\"value\":\""+ugId+"\", \"text\":\""+XSSEncoder.getInstance().encodeHTML(ugName) +"\", \"accountId\":\""+ugbean.getAccountId()+"\", \"accountName\":\""+XSSEncoder.getInstance().encodeHTML(ugbean.getAccountName())+"\"");
            title = ",\"title\":\""+ XSSEncoder.getInstance().encodeHTML(ugName) +"\"";           
            output.append(title);
            output.append("},");
        }

        output = output.deleteCharAt(output.length() - 1);
        output.append("]}");
        
        response.setContentType("text/x-json");
        response.setCharacterEncoding("UTF-8");
        
        PrintWriter out = response.getWriter();
        
        out.print(output.toString().replaceAll("&", "&amp;"));;
        out.close();
    }
    
    
    /**
     * Builds a site dropdown as JSON {"options": [...]}. showTitle adds a title to each site, and
     * setSession allows the account to be stored in the session.
     */
    private void renderSites(HttpServletRequest request, HttpServletResponse response, boolean showTitle, boolean setSession) throws Exception {
        String accountIdStr = request.getParameter("persistentAccountId");
        String optionValue  = request.getParameter("dependentValue");
        String userIdStr    = request.getParameter("userId");
        String includeReferSites    = request.getParameter("includeReferSites");

        // Unless restrictUser=false is sent, userId is replaced with the caller, so by default a
        // client cannot list sites for another user.
        if (request.getParameter("restrictUser") == null || "true".equals(request.getParameter("restrictUser"))) {
            userIdStr = ServiceDeskUtil.getInstance().getUserId().toString();
        }
        boolean setInSession = true;
        if ("false".equals(request.getParameter("setInSession"))) {
            setInSession = false;
        }
        HttpSession session = request.getSession();

        // A missing or "null" account becomes "0", which means all accounts. The session keeps it
        // as text unless the caller or setInSession=false forbids storing it.
        if (accountIdStr == null || "null".equals(accountIdStr))
            accountIdStr = "0";
        if(setSession && setInSession) {
            session.setAttribute("persistentAccountId", accountIdStr);
        }
        
        String dependentDefaultSettings = request.getParameter("defaultSettings");
        String dependentAllSites = request.getParameter("allSites");

        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        
        int configId = 0;
        if (request.getParameter("configId")!=null) {
            configId = Integer.parseInt(request.getParameter("configId"));
        }
        boolean showAllSites = false;
        // Every site is shown to SDAdmin, to HelpdeskConfig users without SDSiteAdmin, and to
        // HelpdeskConfig users when configId is 5 or 6.
        if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") 
		|| (ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin"))
		|| (ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && (configId==5 || configId==6))) {
            showAllSites = true;
        }
        
        boolean addedStaticEntry = false;
        JSONObject object = new JSONObject();
        JSONArray optArr = new JSONArray();
        JSONObject optObj = new JSONObject();
        object.put("options",optArr);
		
        // Static entries go first. The default-setting entry appears for account 0 when all sites
        // are shown and defaultSettings is sent. Its value is "null" when the parameter is "true"
        // and the parameter itself otherwise.
        if ("0".equals(accountIdStr) && showAllSites && dependentDefaultSettings!=null){
             String value = "null";
             if (!dependentDefaultSettings.equalsIgnoreCase("true")) {
                 value = dependentDefaultSettings;
             }
             optObj.put("value", value);
             optObj.put("text", bnd.getString("sdp.common.defaultsetting"));
             addedStaticEntry = true;
             optArr.put(optObj);
		}

        // selectSite=true adds a prompt entry with value -1.
        if (request.getParameter("selectSite")!=null && request.getParameter("selectSite").equalsIgnoreCase("true")) {
             String allAccMsg = "-- " + bnd.getString("sdp.inventory.detailAsset.sitedropdown.selectsitemsg")+" --"; 
             optObj = new JSONObject();
             optObj.put("value", "-1");
             optObj.put("text", allAccMsg);
             addedStaticEntry = true;
             optArr.put(optObj);
        }
        
        // allSites adds an all-sites entry, using the same value rule as defaultSettings.
        if (dependentAllSites != null) {
            String value = "null";
            if (!dependentAllSites.equalsIgnoreCase("true")) {
                value = dependentAllSites;
            }
            optObj = new JSONObject();
            optObj.put("value", value);
            optObj.put("text", bnd.getString("sdp.admin.org.technician.allsite"));
            addedStaticEntry = true;
            optArr.put(optObj);
        }

        // Account names are appended to site names when several accounts are requested or when the
        // account is 0, so sites of different accounts can be told apart.
        boolean appendAccountName = false;
        if (accountIdStr.contains(",")) 
            appendAccountName = true;
        
        String accountIdStrArr[] = accountIdStr.split(",");
        Long accountId[] = new Long[accountIdStrArr.length];
        
            for (int i=0; i< accountIdStrArr.length; i++) {
                accountId[i] = new Long(accountIdStrArr[i].trim());
            }
        Long userId = null;
        // A missing or bad userId leaves null, which means no user filter.
        try {
            userId = new Long(userIdStr);
        } catch (Exception ex) {}
        
        if (accountId[0] == 0) {
            appendAccountName = true;
        }
        
        // includeReferSites=true resets configId to 0 for users who see all sites.
        if (showAllSites && includeReferSites!=null && Boolean.parseBoolean(includeReferSites))  {
            configId = 0;
        }
        Map sitesMap = new HashMap();
        // From the admin tab with HelpdeskConfig, no user filter applies. For specific accounts,
        // ids the caller is not associated with are dropped without error. Account 0 is passed as
        // is.
        if (request.getParameter("fromAdminTab")!=null && request.getParameter("fromAdminTab").equals("true") && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
            sitesMap = AccountUtil.getInstance().getSitesForAccounts(accountId, null, appendAccountName, configId);
            
        } else if(accountId[0] != 0) {
            ArrayList<Long> accountIdList = new ArrayList<Long>();
            ArrayList userAccs = AccountUtil.getInstance().getUserAccounts();
            
            for (int i=0; i< accountIdStrArr.length; i++) {
                boolean isLoggedInUserAssociateWithAccount = false;
                Long accID = new Long(accountIdStrArr[i].trim());
                if(userAccs.contains(accID)) {
                    isLoggedInUserAssociateWithAccount = true;
                }
                if(isLoggedInUserAssociateWithAccount){
                    accountIdList.add(accID);
                }
            }            

            Long accIdArr[] = new Long[accountIdList.size()];
            for (int i=0; i< accountIdList.size(); i++) {
                accIdArr[i] = (Long)accountIdList.get(i);
            }
            
            sitesMap = AccountUtil.getInstance().getSitesForAccounts(accIdArr, userId,appendAccountName, configId);
        } else {
            sitesMap = AccountUtil.getInstance().getSitesForAccounts(accountId, userId,appendAccountName, configId);            
        }

        if(!sitesMap.isEmpty()){
            Set keySet = sitesMap.keySet();
            Iterator iterator = keySet.iterator();
            while (iterator.hasNext()) {
                optObj = new JSONObject();                
                Long siteId = (Long) iterator.next();
                String siteName = (String) sitesMap.get(siteId);
                String title="";
                optObj.put("value", siteId);
                optObj.put("text", siteName);
                if (showTitle) {
                    // The title is the piece after the first ", ", so "Alpha, North" gives
                    // "North". A name without that separator uses the whole name.
                    if(siteName.contains(", ")){
                        optObj.put("title", siteName.split(", ")[1]);
                    } else {
                        optObj.put("title", siteName);
                    }
                }
                // The site whose id equals dependentValue is marked selected.
                if (siteId.toString().equals(optionValue)) {
                    optObj.put("selected", "true");
                }
                optArr.put(optObj);
            }
        }

        response.setContentType("text/x-json");
        response.setCharacterEncoding("UTF-8");

        PrintWriter out = response.getWriter();
        
        // & is escaped after the JSON is serialized.
        out.print(object.toString().replaceAll("&", "&amp;"));        
        out.close();
    }
    
    /**
     * Wraps the superclass details with account fields and hides users from other accounts. When
     * the reply does not parse as JSON, non-sales-rep users get a permission message, and sales
     * reps get a fixed object marking the user as NOT_IN_SITE.
     */
    @Override
	protected String getUserDetails(String user, String mappedId, String userID,Long accountID,boolean fetchAll)throws Exception{
        Long reqAccountId = null;
        String reqAccountName = null;
        String userDetails = super.getUserDetails(user, mappedId, userID, accountID, fetchAll);
        JSONObject userDetailsJSON = null;

        try {
            userDetailsJSON = new JSONObject(userDetails);
        } catch (Exception ex)
        {
            if (!ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
                return "User does not have permission to view.";
            }
            logger.log(Level.FINE,"Unable to parse json, Hence going with no permission");
            userDetails = "{USER_SITEID: \"NOT_IN_SITE\"}";
        }
                
        // A user's own details always carry their own account name. For someone else, a user
        // without an account is hidden from non-technicians and from MSP technicians who cannot
        // view all. A user in an account is shown with the account name when the caller is
        // permitted. Otherwise non-technicians are refused, and technicians get the NOT_IN_SITE
        // object with the account cleared.
        if(  userDetailsJSON != null && userDetailsJSON.has("USER_USERID")) {
            Long accountId = null;
            Long fetchedUserId = userDetailsJSON.optLong("USER_USERID");
            accountId = AccountUtil.getInstance().getRequesterAccount(fetchedUserId);
            reqAccountId = accountId;

            if(!fetchedUserId.equals(ServiceDeskUtil.getInstance().getUserId())){
                if(accountId == null) {
                    if (!ServiceDeskUtil.getInstance().isTechnician()) {
                        return "User does not have permission to view.";
                    } else if( ServiceDeskUtil.getInstance().isMSPLicense() && !MSPAPIAdminUtil.getInstance().canUserViewAll() ) {
                        return "User does not have permission to view.";
					}
                }
                else{
                    if(AccountUtil.getInstance().isLoggedInUserPermittedForAccount(accountId.toString())){
                        reqAccountName = AccountUtil.getInstance().getAccountName(accountId);
                    }
                    else{
                        reqAccountId = null;
                        if(!ServiceDeskUtil.getInstance().isTechnician()){
                            return "User does not have permission to view.";
                        }
                        userDetails = "{USER_SITEID: \"NOT_IN_SITE\"}";
                    }
                }
            }else{
               reqAccountName = AccountUtil.getInstance().getAccountName(reqAccountId);
            }
        }

        // The last character, the closing brace, is removed and three fields are appended in
        // single quotes, so "{a:1}" becomes "{a:1, USER_ACCOUNTID: '5', USER_ACCOUNT_INACTIVE:
        // 'false', USER_ACCOUNTNAME: 'Alpha'}". The result is a JavaScript object literal rather
        // than strict JSON.
        StringBuffer userDetailsSB = new StringBuffer(userDetails);
        userDetailsSB.deleteCharAt(userDetailsSB.length() - 1);
        userDetailsSB.append(", USER_ACCOUNTID: '"+reqAccountId+"'");
        userDetailsSB.append(", USER_ACCOUNT_INACTIVE: '"+ AccountUtil.getInstance().isInactiveAccount(reqAccountId) +"'");
        userDetailsSB.append(", USER_ACCOUNTNAME: '"+WebClientUtil.getEscapedStringForForm(reqAccountName)+"'").append("}");
        return userDetailsSB.toString();
    }
    
    /**
     * An account of -1 means no lookup and gives null. A null account, or any account without an
     * SCP license, uses the superclass lookup. Under SCP, 0 searches all accounts and any other id
     * searches that account only.
     */
    @Override
    protected Long getUserIdToFetchUserDetails(String user,Long accountID) throws Exception {
        Long userId = null;
        if(accountID == null || accountID != -1) {
            if(!ServiceDeskUtil.isSCPLicense() || accountID == null) {
    			return super.getUserIdToFetchUserDetails(user, accountID);
            }
            Long accountIdToGetUserIDFor = null;
			if(accountID != 0) {
				accountIdToGetUserIDFor = accountID;
			}
            userId = MSPDeskUtil.getInstance().getUserID(user, accountIdToGetUserIDFor);
        }
        return userId;
    }
    
    /**
     * Finds the account for the current request from persistentAccountId, then from the session's
     * WF_ACCOUNTID. Anything missing or non-numeric, including no stored request, gives 0, so
     * "abc" yields 0.
     */
    private Long getAccIdFromCustomThreadLocal() throws Exception{
        HttpServletRequest req = (HttpServletRequest)MSPCustomThreadLocal.get("HttpServletRequest");

        String accountId = null;
        if(req != null) {
            accountId = req.getParameter("persistentAccountId");
            if( accountId == null) {
                accountId = (String) req.getSession().getAttribute("WF_ACCOUNTID");
            }
        }

        Long accId=null;
        try
        {
            accId=new Long(accountId);
        }
        catch(Exception ex)
        {
            accId = new Long("0");
        }
        return accId;
    }
    
    /**
     * Narrows a user search to the account of the thread-local request. PortalTechnicians is
     * left-joined so that a null PortalTechnicians.ID marks a user who is not a technician.
     */
    protected SelectQuery getModifiedQueryForUserSearch(SelectQuery sq,Criteria siteCriteria,Long loggedUserID,String module,boolean isForTech) throws Exception{
    	Criteria c1=sq.getCriteria(); 
        
        sq.addJoin(new Join("PortalUsers","PortalTechnicians",new String[]{"ID"},new String[]{"ID"},Join.LEFT_JOIN));
        c1=c1.and(siteCriteria);

        Long accId=getAccIdFromCustomThreadLocal();

        // For MSPPO outside the MSP organization, the search keeps technicians whose sites belong
        // to the account, or non-technicians linked to it. Under SCP the link is the
        // requester-account mapping alone; otherwise a department site in the account also counts.
        // For the MSP organization nothing is added.
        if("MSPPO".equals(module)){
            if(!AccountUtil.getInstance().getMSPOrganization().toString().equals(accId.toString())){
                sq.addJoin(new Join("SDUser","UserSiteMapping",new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN));
                sq.addJoin(new Join("UserSiteMapping","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},Join.LEFT_JOIN));

                Criteria isTechInAccount=new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),accId,Criteria.EQUAL);
                
               
                // This join uses the alias ACCOUNTSITEMAPPING_REQ so the requester's department
                // sites are matched separately from the technician's site mapping.
                sq.addJoin(new Join("DepartmentDefinition","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},"DepartmentDefinition","ACCOUNTSITEMAPPING_REQ",Join.INNER_JOIN));
                Criteria isRequester=new Criteria(Column.getColumn("PortalTechnicians", "ID"),null,Criteria.EQUAL);
                Criteria isRequesterInAccounts=new Criteria(Column.getColumn("ACCOUNTSITEMAPPING_REQ", "ACCOUNTID"),accId,Criteria.EQUAL);
                
                
                sq.addJoin(new Join("SDUser","RequesterAccountMapping",new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN));
                Criteria reqAccCri=new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"),accId,Criteria.EQUAL);
                if(ServiceDeskUtil.isSCPLicense()){
                    isRequesterInAccounts=reqAccCri;
                }else{
                    isRequesterInAccounts=isRequesterInAccounts.or(reqAccCri);
                }
               
                c1=c1.and(isTechInAccount.or(isRequester.and(isRequesterInAccounts)));
            }
        }else if("Change".equals(module)){
            // For Change, the filter is skipped only for SDAdmin with account 0. Account 0 uses
            // all of the caller's accounts, and any other value uses that one account. Technicians
            // of the account are allowed as well.
            if(!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")&&accId==0)){
                sq.addJoin(new Join("DepartmentDefinition","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},Join.INNER_JOIN));

                Criteria accountCriteria=null;
                if(accId==0){
                    ArrayList userAccounts=AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
                    accountCriteria=new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),userAccounts.toArray(),Criteria.IN);
                }else{
                    accountCriteria=new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),accId,Criteria.EQUAL);
                }
                Map techMap=AccountUtil.getInstance().getAccountTechs(accId,ServiceDeskUtil.getInstance().getUserId());
                Criteria crit=new Criteria(Column.getColumn("SDUser", "USERID"),techMap.keySet().toArray(),Criteria.IN);
                accountCriteria=accountCriteria.or(crit);
                
                c1=c1.and(accountCriteria);
            }
        }else{
            // For other modules, the filter is again skipped only for SDAdmin with account 0.
            // Requesters mapped to the account match. Without SCP, users whose department site is
            // one of the account's sites visible to the logged user also match.
            if(!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")&&accId==0)){
                sq.addJoin(new Join("SDUser","RequesterAccountMapping",new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN));
                Criteria reqAccCri=new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"),accId,Criteria.EQUAL);
                if(!ServiceDeskUtil.isSCPLicense()){
                    Map sites=AccountUtil.getInstance().getSitesForAccount(accId,loggedUserID);
                    Criteria accountCriteria=new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),sites.keySet().toArray(),Criteria.IN);
                    reqAccCri=reqAccCri.or(accountCriteria);
                }
                c1=c1.and(reqAccCri);
            }
        }
           
    	sq.setCriteria(c1);
    
    	return sq;
    }
    
    /**
     * Only the All filter changes the query. It restricts on-behalf-of search to the logged user's
     * own account: under SCP through the requester-account mapping only, otherwise also through
     * the account's sites. When the query has no criteria yet, the new criteria replace it instead
     * of being joined to it.
     */
    protected SelectQuery getModifiedQueryForOBOUserSearch(SelectQuery sq,Long loggedUserID,String userSearchFltr) throws Exception{
    	if(userSearchFltr.equalsIgnoreCase("All")){
    		Long reqAccId = AccountUtil.getInstance().getRequesterAccount(loggedUserID);
    		Criteria accountCriteria=null;
    		
    		Criteria c1=sq.getCriteria(); 
                Map sites=AccountUtil.getInstance().getSitesForAccount(reqAccId,loggedUserID);
                accountCriteria=new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),sites.keySet().toArray(),Criteria.IN);

                sq.addJoin(new Join("SDUser","RequesterAccountMapping",new String[]{"USERID"},new String[]{"USERID"},Join.LEFT_JOIN));
                Criteria reqAccCri=new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"),reqAccId,Criteria.EQUAL);
                if(ServiceDeskUtil.isSCPLicense()){
                    accountCriteria = reqAccCri;
                }else {
                    accountCriteria=accountCriteria.or(reqAccCri);
                }

                if(c1!=null){
                        c1=c1.and(accountCriteria);
                }else{
                        c1=accountCriteria;
                }

                sq.setCriteria(c1);
    	}
    	return sq;
    } 	


    /**
     * Builds the compliance-type filter. The All entry with value 0 always comes first and ends
     * with a comma, so the later deleteCharAt always removes a comma, even when the table has no
     * rows. Names are HTML-encoded and & is escaped again; the content type is text/html.
     */
    private void getSWComplianceTypes(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        //Output Response string
        StringBuffer output = new StringBuffer("{\"options\": [");
        output.append("{ \"value\":\"" + 0 +"\", \"text\":\"" + bnd.getString("sdp.inventory.common.filter.all") + "\"},");
        DataObject swComplianceDO = DataAccessUtil.getInstance().get("SWComplianceType", (Criteria)null);
        String text = null;
        String value = null;
        if(swComplianceDO.containsTable("SWComplianceType")) {
            Iterator it = swComplianceDO.getRows("SWComplianceType");
            while(it.hasNext()) {
                Row swComplianceRow = (Row) it.next();
                text = (String) swComplianceRow.get("COMPLIANCETYPE");
                value = ((Long)swComplianceRow.get("SWCOMPLIANCETYPEID")).toString();
                output.append("{ \"value\":\"" + value+"\", \"text\":\"" + XSSEncoder.getInstance().encodeHTML(text) + "\"}"+",");
            }
        }
        output = output.deleteCharAt(output.length() - 1);
        output.append("]}");
        //Output Prepared
        //Set the response type to text/html and write the output
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.print(output.toString().replaceAll("&", "&amp;"));
        out.close();
    }

// AJAX handlers that return technician, site, department, user and software installation data,
// and the query builder that narrows a select query to the requester's or technician's accounts.

        @Override
        public SelectQuery constructSQL(String str) throws Exception {
            // Under SCP the superclass query is kept and only requesters are narrowed: to users of
            // their own account, or to themselves when they have no account.
            if(ServiceDeskUtil.isSCPLicense()){
                SelectQuery sql = super.constructSQL(str);
                if(ServiceDeskUtil.getInstance().isLoggedInUserRequester()){
                    Long requesterID    = ServiceDeskUtil.getInstance().getUserId();
                    Long requesterAccount   = AccountUtil.getInstance().getRequesterAccount(requesterID);
                    Criteria criteria   = sql.getCriteria();
                    Criteria requesterCrit  = null;
                    if(requesterAccount != null){
                        sql.addJoin(new Join("AaaUser","RequesterAccountMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
                        requesterCrit = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), requesterAccount, Criteria.EQUAL);
                    }
                    else{
                        requesterCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), requesterID, Criteria.EQUAL);
                    }
                    criteria = criteria.and(requesterCrit);
                    sql.setCriteria(criteria);
                }
                return sql;
            }
            // Without SCP the query is joined through department and site to AccountSiteMapping
            // and limited to active users in a set of accounts.
            HttpServletRequest req  = (HttpServletRequest)MSPCustomThreadLocal.get("HttpServletRequest");
            SelectQuery sq = super.constructSQL(str);
            Criteria criteria = sq.getCriteria();
            Set accList= new HashSet();
            sq.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.INNER_JOIN));
            sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
            // A requester gets their own account. For anyone else, a solution gives that
            // solution's accounts that the user also belongs to. Otherwise the account comes from
            // the query string, the parameter, WF_ACCOUNTID and persistentAccountId, in that
            // order, with "0" meaning all of the user's accounts.
            if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
                accList.add(AccountUtil.getInstance().getRequesterAccount(ServiceDeskUtil.getInstance().getUserId()));
            }
            else{
                Object orgAccountId = ServiceDeskUtil.getInstance().getAvailableOrganization();
                if(req.getParameter("solId") != null){
                    Long solId = Long.parseLong(req.getParameter("solId"));
                    accList.addAll(AccountUtil.getInstance().getAccountsForTemplates(solId, "Solution"));
                    accList.retainAll(AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()));
                }
                else{
                    String accountId = getFromParam(req.getQueryString(), "persistentAccountId");
                    if(accountId == null){
                        accountId = req.getParameter("persistentAccountId");
                    }
                    if(accountId == null){
                        accountId = (String) req.getSession().getAttribute("WF_ACCOUNTID");
                    }
                    if(accountId == null){
                        accountId = (String) req.getSession().getAttribute("persistentAccountId");
                    }
                    if("0".equals(accountId)){
                        accList.addAll(AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()));
                    }
                    else{
                        accList.add(accountId);
                    }
                }
                // For non-requesters, the organization from getAvailableOrganization is always
                // added, so its users stay searchable.
                accList.add(orgAccountId);
            }
            criteria     = criteria.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accList.toArray(), Criteria.IN));
            criteria     = criteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", Criteria.EQUAL));  
            sq.setCriteria(criteria);
            return sq;
        }

    /**
     * Returns the technicians of the account from getAccountId, as the caller sees them, written
     * as {"techs": [...]}.
     */
    private void getTechnicians(HttpServletRequest request, HttpServletResponse response)  throws Exception {
		Map<Long,String> accountTechniciansMap = MSPFactory.getAccountUtil().getAccountTechs(getAccountId(request), ServiceDeskUtil.getInstance().getUserId()); 
		setTechListAsResponse(response, accountTechniciansMap);
	}

	/**
	 * A positive siteID gives the site's technicians, narrowed to holders of SDChangeManager; the
	 * call is refused when the caller is not one of the site's technicians. Otherwise the list is
	 * empty.
	 */
	private void getChangeManagers(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Map techsMap = new HashMap();
		String strSiteId = request.getParameter("siteID");
		if ( strSiteId != null && !"null".equals(strSiteId) && new Long(strSiteId) > 0) {
		  techsMap = com.adventnet.mspdesk.util.MSPDeskUtil.getInstance().getTechniciansForSite(new Long(strSiteId));
		  if ( !techsMap.containsKey(ServiceDeskUtil.getInstance().getUserId())) {
		    printUnauthorizedAccess(request, response);
		    return;
		  }
		  Map changeMgrMap = com.adventnet.mspdesk.util.MSPDeskUtil.getInstance().getTechsWithRole("SDChangeManager");
		  techsMap.keySet().retainAll(changeMgrMap.keySet());
		}
		setTechListAsResponse(response, techsMap);
      }
     
      /**
       * Each entry becomes {"techId":..., "techName":...}, in the order of the map's keys.
       */
      private void setTechListAsResponse(HttpServletResponse response, Map TechMap) throws Exception {
        Iterator techIter = TechMap.keySet().iterator();
        Long techId = null;
        String techName = null;
        org.json.JSONArray techArr = new org.json.JSONArray();
        while(techIter.hasNext()) {
        	org.json.JSONObject techObj = new org.json.JSONObject();
          techId = (Long) techIter.next();
    	  techObj.put("techId",techId);
    	  techObj.put("techName",(String) TechMap.get(techId));
    	  techArr.put(techObj);
        }
        org.json.JSONObject outputJSON = new org.json.JSONObject();
        outputJSON.put("techs", techArr);
        response.setContentType("text/x-json");
        response.setCharacterEncoding("UTF-8");
        java.io.PrintWriter out = response.getWriter();
        outputJSON.write(out);
        out.close();    	
      }

    /**
     * Reads persistentAccountId, else the session attribute. Concatenation with "" turns a missing
     * attribute into the text "null", which the last check maps to "0". A non-numeric value throws
     * from new Long.
     */
    private Long getAccountId(HttpServletRequest request) throws Exception {
        String accountId = null;
        if(request.getParameter("persistentAccountId") != null) {
                accountId = request.getParameter("persistentAccountId");
        }
        if(accountId == null) {
                accountId = request.getSession().getAttribute("persistentAccountId")+"";
        }
        if(accountId == null) {
                accountId = request.getAttribute("persistentAccountId")+"";
        }
        if(accountId == null || "null".equals(accountId)) {
                accountId="0";
        }
        return new Long(accountId);
    }

	/**
	 * A siteId of 0 or less uses every site of the account, or only the user's sites with
	 * restrictUser=true, and adds the site name, so "IT" at "HQ" becomes "IT, HQ". A positive id
	 * uses that site alone. Without siteId, sites stays null and goes to getSiteDeptList as is.
	 */
	private void renderSiteDepts(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Object [] sites = null;
        boolean allSites = false;
		if(request.getParameter("siteId") != null) {
			Long siteId = new Long(request.getParameter("siteId"));
			if(siteId <= 0) {
                allSites = true;
                String accountId = null;
                if(request.getParameter("persistentAccountId") != null) {
                        accountId = request.getParameter("persistentAccountId");
                }
                if(accountId == null) {
                        accountId = request.getAttribute("persistentAccountId")+"";
                }
                if(accountId == null || "null".equals(accountId)) {
                        accountId = "0";
                }
                Long lAccountId = new Long(accountId);
				if("true".equals(request.getParameter("restrictUser"))){
					sites = AccountUtil.getInstance().getSitesForAccount(lAccountId, ServiceDeskUtil.getInstance().getUserId()).keySet().toArray();
				}
				else{
					sites = AccountUtil.getInstance().getSitesForAccount(lAccountId).keySet().toArray();        
				}
			}
			else {
				sites = new Long [] {siteId};
			}
		}
		DataObject dObj = AssetUtil.getInstance().getSiteDeptList(sites);
		if(dObj != null && !dObj.isEmpty()) {
			Iterator it = dObj.getRows("DepartmentDefinition");
			String deptName = "";
			while(it.hasNext()) {
				Row row = (Row) it.next();
				deptName = (String) row.get("DEPTNAME");
                if(allSites){
                    deptName = deptName+", "+ServiceDeskUtil.getInstance().getSiteName((Long) row.get("SITEID"));
                }
				row.set("DEPTNAME", deptName);
				dObj.updateRow(row);
			}
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			Do2XmlConverter.transform(dObj, response.getOutputStream(),"data",true);
		}
	}
	
	/**
	 * licenseID is required and parsed up front. A positive site is checked for the caller.
	 * Otherwise the account's sites are used after an account check, which account 0 skips.
	 */
	private void getUnlicensedSWInstallations(HttpServletRequest request, HttpServletResponse response) throws Exception {
		DataObject dObj = null;
		Long swId = null;
	    Long siteId = null;
	    Long[] siteIds = null;
	    Long deptId	   = request.getParameter("department") == null ? null: new Long(request.getParameter("department")); 
	    Long licenseID = new Long(request.getParameter("licenseID"));
    	if(request.getParameter("site") != null) {
    		siteId = new Long(request.getParameter("site"));
    		if(siteId > 0 && !MSPDeskUtil.getInstance().isUserAllowedForSite(siteId)) {
    			printUnauthorizedAccess(request, response);
    			return;
    		}
    		siteIds = new Long[] { siteId };
    	}
    	if(siteId == null || siteId <= 0) {
            Long accID = new Long(request.getParameter("persistentAccountId"));
            if(0 != accID && !AccountUtil.getInstance().isUserAuthorizedForAccount(accID + "")) {
            	printUnauthorizedAccess(request, response);
            	return;
            }
            Object [] oSiteIds = AccountUtil.getInstance().getSitesForAccount(accID).keySet().toArray();
            siteIds = new Long[oSiteIds.length];
            System.arraycopy(oSiteIds, 0, siteIds, 0, siteIds.length);
    	}
    	// Server software is refused. For "Per Seat - User" licenses, unlicensed users are listed;
    	// otherwise unlicensed installations are. With compId instead of swId, the software is
    	// found from the component.
    	if(request.getParameter("swId") != null) {
    		if(new SoftwareUtil().isServerSoftware(new Long(request.getParameter("swId")), new Long(request.getParameter("serverSWProduct")))) {
    			PrintWriter out = response.getWriter(); 
    			out.print("Server software not allowed to search!!!");
    			out.close();
    			return;
    		}
    		swId = new Long(request.getParameter("swId")); 
            if(request.getParameter("licenseOption") != null && swId != null) {
			    Long licenseOption = new Long(request.getParameter("licenseOption")); 
			    if("Per Seat - User".equals(new SoftwareUtil().getLicenseOptionName(licenseOption))) {
			    	dObj = new SoftwareUtil().getUnLicensedUsers(swId, deptId, siteIds, licenseID, request.getParameter("searchText"));
			    }
			    else {
			       	dObj = new SoftwareUtil().getUnLicensedInstallations(swId, deptId, siteIds, licenseID, request.getParameter("searchText"));
			    }
            }
            else if(swId != null) {
            	dObj = new SoftwareUtil().getUnLicensedInstallations(swId, deptId, siteIds, licenseID, request.getParameter("searchText"));
	        }
    	}
    	else if(request.getParameter("compId") != null) {
            swId = new SoftwareUtil().getSoftwareId(new Long(request.getParameter("compId")));
            if(swId != null) {
            	dObj = new SoftwareUtil().getUnLicensedInstallations(swId, deptId, siteIds, licenseID, request.getParameter("searchText"));
            }
    	}
		if(dObj != null && !dObj.isEmpty()) {
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			// A result that holds neither users nor resources counts as no data.
			if(!dObj.containsTable("AaaUser") && !dObj.containsTable("Resources")) {
				PrintWriter out = response.getWriter(); 
				out.print("No data found!!!");
				out.close();
				return;
			}
			Do2XmlConverter.transform(dObj, response.getOutputStream(),"data",true);
		}
		else {
			PrintWriter out = response.getWriter(); 
			out.print("No data found!!!");
			out.close();		
		}
    }
	
	/**
	 * Uses the same site and account logic as getUnlicensedSWInstallations, except that account
	 * sites are limited to those the caller may see.
	 */
	private void getSiteUsers(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Long siteId = null;
	    Long[] siteIds = null;
    	if(request.getParameter("siteId") != null && !"".equals(request.getParameter("siteId"))) {
    		siteId = new Long(request.getParameter("siteId"));
    		if(siteId > 0 && !MSPDeskUtil.getInstance().isUserAllowedForSite(siteId)) {
    			printUnauthorizedAccess(request, response);
    			return;
    		}
    		siteIds = new Long[] { siteId };
    	}
    	if(siteId == null || siteId <= 0) {
            Long accID = new Long(request.getParameter("persistentAccountId"));
            if(0 != accID && !AccountUtil.getInstance().isUserAuthorizedForAccount(accID + "")) {
            	printUnauthorizedAccess(request, response);
            	return;
            }
            Object [] oSiteIds = AccountUtil.getInstance().getSitesForAccount(accID, ServiceDeskUtil.getInstance().getUserId()).keySet().toArray();
            siteIds = new Long[oSiteIds.length];
            System.arraycopy(oSiteIds, 0, siteIds, 0, siteIds.length);
    	}
    	DataObject dObj = AssetUtil.getInstance().getSiteUsersList(siteIds);
		if(dObj != null && !dObj.isEmpty()) {
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			Do2XmlConverter.transform(dObj, response.getOutputStream(),"data",true);
		}
    }
	
	/**
	 * Lists the workstations that have the product. A missing productId or siteId throws from new
	 * Long. A siteId of 0 or less uses the account's sites, and a positive id must be allowed.
	 * Output is written only when Resources rows exist.
	 */
	private void getInstalledWorkstations(HttpServletRequest request, HttpServletResponse response) throws Exception {
    	Long productId = new Long(request.getParameter("productId"));
		if(productId != null && productId > 0){
			Long siteId = new Long(request.getParameter("siteId"));
			Long [] siteIds =  { siteId };
	        if(siteId == null || siteId <= 0){
                Long accID = new Long(request.getParameter("persistentAccountId"));
                if(0 != accID && !AccountUtil.getInstance().isUserAuthorizedForAccount(accID + "")) {
                	printUnauthorizedAccess(request, response);
                	return;
                }
                Object [] oSiteIds = AccountUtil.getInstance().getSitesForAccount(accID).keySet().toArray();
				siteIds = new Long [oSiteIds.length];
				System.arraycopy(oSiteIds, 0, siteIds, 0, siteIds.length);
			}
			else if(!MSPDeskUtil.getInstance().isUserAllowedForSite(siteId)) {
				printUnauthorizedAccess(request, response);
				return;
			}
			DataObject dObj = new SoftwareUtil().getInstalledWorkstations(productId, siteIds);
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			if(dObj.containsTable("Resources"))	{
				Do2XmlConverter.transform(dObj, response.getOutputStream(),"data",true);
			}
		}
	}

  /**
   * Returns the technicians and requesters of the sites as one JSON object mapping name to id.
   * setInSession=true also stores the account in the session.
   */
  private void getTechsAndRequesters(HttpServletRequest request, HttpServletResponse response) throws Exception {
    Long accountId = new Long(request.getParameter("persistentAccountId"));
    Long[] sites = null;
    if (0 != accountId && !AccountUtil.getInstance().isUserAuthorizedForAccount(accountId + "")) {
      printUnauthorizedAccess(request, response);
      return;
    }
    if("true".equals(request.getParameter("setInSession"))){
    	request.getSession().setAttribute("persistentAccountId", accountId.toString());
    }
    String strSiteId = request.getParameter("siteId");
    // A positive siteId must be allowed. Otherwise the sites of the account are used, filtered for
    // the given userId, or for the caller with restrictUser=true.
    if ( strSiteId != null && !"null".equals(strSiteId) && new Long(strSiteId) > 0) {
      if (!MSPDeskUtil.getInstance().isUserAllowedForSite(new Long(strSiteId))) {
        printUnauthorizedAccess(request, response);
        return;
      }
      sites = new Long[] {new Long(strSiteId)};
    } else {
      Long userId = null;
      String strUserId = request.getParameter("userId");
      if ( strUserId != null && !strUserId.trim().equals("") && !"null".equals(strUserId) ) {
        userId = new Long(strUserId);
      } else if ("true".equals(request.getParameter("restrictUser"))){
        userId = ServiceDeskUtil.getInstance().getUserId(); 
      }
      Object[] oSites = AccountUtil.getInstance().getSitesForAccount(accountId, userId).keySet().toArray();
      sites = new Long[oSites.length];
      System.arraycopy(oSites, 0, sites, 0, oSites.length);
    }
    Map techsMap = com.adventnet.mspdesk.util.MSPDeskUtil.getInstance().getTechniciansForSites(Arrays.asList(sites), true);
    SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
    query.addJoin(new Join("AaaUser", "UserDepartment", new String[] { "USER_ID" }, new String[] { "USERID" }, Join.INNER_JOIN));
    query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] { "DEPTID" }, new String[] { "DEPTID" }, Join.INNER_JOIN));
    Criteria siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), sites, Criteria.IN);
    // Departments whose ISDELETED is null or false count, so rows with no flag are kept.
    Criteria deptDeleted = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), null, Criteria.EQUAL);
    deptDeleted = deptDeleted.or(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.FALSE, Criteria.EQUAL));
    siteCriteria = siteCriteria.and(deptDeleted);
    query.setCriteria(siteCriteria);
    query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
    query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
    DataObject dObj = DataAccessUtil.getInstance().get(query);
    // The map is keyed by name with an alphabetic comparator. Technicians are put after
    // requesters, so a technician with the same name replaces that requester's id.
    Map usersMap = new java.util.TreeMap(new com.adventnet.servicedesk.common.AlphabeticSortImpl());
    if ( dObj.containsTable("AaaUser")) {
      Iterator requesterIter = dObj.getRows("AaaUser");
      Row userRow = null;
      while ( requesterIter.hasNext() ){
        userRow = (Row) requesterIter.next();
        String name = (String) userRow.get("FIRST_NAME");
        Long userId = (Long) userRow.get("USER_ID");
        usersMap.put(name, userId);
      }
    }
    Iterator techIter = techsMap.keySet().iterator();
    Long techId = null;
    String techName = null;
    while(techIter.hasNext()) {
      techId = (Long) techIter.next();
      techName = (String) techsMap.get(techId);
      usersMap.put(techName, techId);
    }
    org.json.JSONObject usersObj = new org.json.JSONObject(usersMap);
    response.setContentType("text/x-json");
    response.setCharacterEncoding("UTF-8");
    java.io.PrintWriter out = response.getWriter();
    usersObj.write(out);
    out.close();
  }

	
	
	
	/**
	 * Lists the requesters of an account's sites as XML, sorted by first name. Account 0 skips the
	 * permission test.
	 */
	private void getAccountRequesters(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
			String accountId = null;
			//To show requesters for the selected siteId in MSP sites.
			if(request.getParameter("persistentAccountId") != null){
				accountId = request.getParameter("persistentAccountId");
			}
			
			if(accountId == null){
				accountId = request.getAttribute("persistentAccountId")+"";
			}
			
			if(accountId == null || "null".equals(accountId)){
				accountId = "0";
			}
			
			if(!"0".equals(accountId) && !AccountUtil.getInstance().isUserAuthorizedForAccount(accountId)){
				printUnauthorizedAccess(request, response);
				return;
			}
			
			if("true".equals(request.getParameter("setInSession"))){
				request.getSession().setAttribute("persistentAccountId", accountId);
			}
			
			// WF_ACCOUNTID is always stored. getAccIdFromCustomThreadLocal, constructSQL,
			// getReportingTOSQL and getMatchingSecondaryEmailSQL read it on later requests.
			request.getSession().setAttribute("WF_ACCOUNTID",accountId);
			
			Long lAccountId = new Long(accountId);
			
			// A siteId must be allowed, and it then replaces the account with that site's account.
			if(!"0".equals(accountId) && (request.getParameter("siteId")!=null)){
				Long siteId = new Long(request.getParameter("siteId"));
				if(!MSPDeskUtil.getInstance().isUserAllowedForSite(siteId)){
					printUnauthorizedAccess(request, response);
					return;
				}
				lAccountId = AccountUtil.getInstance().getAccountForSite(siteId);
			}
			ArrayList sites = null;
			if("true".equals(request.getParameter("restrictUser"))){	 
				sites = new ArrayList <Long>(AccountUtil.getInstance().getSitesForAccount(lAccountId,ServiceDeskUtil.getInstance().getUserId()).keySet());
			}else{
				sites = new ArrayList<Long>(AccountUtil.getInstance().getSitesForAccount(lAccountId).keySet());
			}
			// showMSPRequesters=true adds the MSP organization's sites.
			if("true".equals(request.getParameter("showMSPRequesters"))){
				sites.addAll(AccountUtil.getInstance().getSitesForAccount(ServiceDeskUtil.getInstance().getAvailableOrganization()).keySet());
			}

		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser","UserDepartment",new String[] {"USER_ID"}, new String[]{"USERID"},Join.INNER_JOIN));
		query.addJoin(new Join("UserDepartment","DepartmentDefinition",new String[] {"DEPTID"}, new String[]{"DEPTID"},Join.INNER_JOIN));

		Criteria cri = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),sites.toArray(), Criteria.IN);

		Criteria tmp = new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"),null,Criteria.EQUAL);
		tmp = tmp.or(new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"),false,Criteria.EQUAL));

		cri = cri.and(tmp);

		// emailMandatory=true adds the contact joins and keeps only users with a non-empty email.
		// activeOnly=true keeps only ACTIVE users.
		if("true".equals(request.getParameter("emailMandatory"))){
			query.addJoin(new Join("AaaUser","AaaUserContactInfo",new String[] {"USER_ID"}, new String[]{"USER_ID"},Join.INNER_JOIN));
			query.addJoin(new Join("AaaUserContactInfo","AaaContactInfo",new String[] {"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"},Join.INNER_JOIN));
			cri = cri.and(new Criteria(Column.getColumn("AaaContactInfo","EMAILID"),"", Criteria.NOT_EQUAL));//1 -> not equal
		}
		if("true".equals(request.getParameter("activeOnly"))){
			query.addJoin(new Join("AaaUser","SDUser",new String[] {"USER_ID"}, new String[]{"USERID"},Join.INNER_JOIN));
			cri = cri.and(new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE", Criteria.EQUAL));
		}

		query.setCriteria(cri);
		query.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		query.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));

		DataObject dObj = DataAccessUtil.getInstance().get(query);
		if(dObj != null && !dObj.isEmpty()){
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			Do2XmlConverter.transform(dObj, response.getOutputStream(), "data",true,null,true,"UTF-8");
		}
	}
	
	/**
	 * Writes <start><status>...</status></start>; the callers pass 200 or -1.
	 */
	private void sendResponseAsXML(HttpServletResponse response,int status) throws Exception{
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<start>");
		out.println("<status>"+status+"</status>");
		out.println("</start>");
		out.close();
	}
	
	/**
	 * Copies a JSON array into a String array, logging each element.
	 */
	private String[] jsonArrayToStringArray(JSONArray jArray) throws Exception {
		String[] sArray = new String[jArray.length()];
		for(int sArrayIdx=0;sArrayIdx<jArray.length();sArrayIdx++){
			logger.log(Level.INFO,"sslaId is::::"+jArray.getString(sArrayIdx));
			sArray[sArrayIdx] = jArray.getString(sArrayIdx);
		}
		return sArray;
	}

	/**
	 * sslaIds is a JSON array of SLA ids. All copies run in one transaction, so a failure in any
	 * copy rolls back every copy and the reply is FAILURE; otherwise it is SUCCESS.
	 */
	private void copySSLAs(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		logger.log(Level.INFO,"copySSLAs called...");
		String sslaIdsStr = request.getParameter("sslaIds");
		logger.log(Level.INFO,"copySSLAs sslaIdsStr:: "+sslaIdsStr);
		JSONArray sslaIdsJsonArray = new JSONArray(sslaIdsStr.toString());
		logger.log(Level.FINE,"copySSLAs sslaIdsJsonArray:::"+sslaIdsJsonArray);
		String[] sslaIdsArray = jsonArrayToStringArray(sslaIdsJsonArray);
		logger.log(Level.FINE,"copySSLAs sslaIdsArray:::::"+sslaIdsArray);
		try
		{
			ResourcesUtil.getInstance().getUserTransaction().begin();

			StringBuffer copiedSSLANamesSB= new StringBuffer();
			for (int i=0;i<sslaIdsJsonArray.length() ;i++ ) {
				Long sslaId = new Long(sslaIdsJsonArray.getString(i));
				SelectQueryImpl sqiSLA =  new ServiceSLAAction().createSLASelectQuery(sslaId);
				DataObject slaDO =ResourcesUtil.getInstance().get(sqiSLA);
				logger.log(Level.FINE,"copySSLAs +++++++++++++++++++++++++SLADO+++++++++++++++++++++++++++"+slaDO);
				boolean copied =copySSLA(slaDO);
				logger.log(Level.FINE,"copied::::::::::::::::::::"+copied+"sslaId:"+sslaId);

			}
			
			
			ResourcesUtil.getInstance().getUserTransaction().commit();

			HashMap<String,String> sslaHM = new HashMap<String,String>();
			sslaHM.put("MESSAGE","SUCCESS");

			JSONObject sslaObj =  new JSONObject(sslaHM);		
			response.setContentType("text/x-json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			sslaObj.write(out);
			out.close();
		}
		catch(Exception dae)
		{
			ServiceDeskUtil.rollback("DataAccessException while Copying Service SLA. Hence rolling back transaction. The exception is: "+dae);
			HashMap<String,String> sslaHM = new HashMap<String,String>();
			sslaHM.put("MESSAGE","FAILURE");

			JSONObject sslaObj =  new JSONObject(sslaHM);		
			response.setContentType("text/x-json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			sslaObj.write(out);
			out.close();
		}
	}

	/**
	 * Finds secondary addresses matching the search pattern for active users whose department site
	 * is in the account. An explicit non-zero account must be authorized. A missing one falls back
	 * to WF_ACCOUNTID, then to persistentAccountId in the session.
	 */
	private SelectQuery getMatchingSecondaryEmailSQL(String search,HttpServletRequest request)throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("RequesterEMailIDs"));
		sq.addSelectColumn(Column.getColumn("RequesterEMailIDs","*"));
		sq.addJoin(new Join("RequesterEMailIDs" ,"SDUser",new String[]{"USERID"},new String[]{"USERID"},Join.INNER_JOIN));
		sq.addJoin(new Join("RequesterEMailIDs" ,"UserDepartment",new String[]{"USERID"},new String[]{"USERID"},Join.INNER_JOIN));
		sq.addJoin(new Join("UserDepartment" ,"DepartmentDefinition",new String[]{"DEPTID"},new String[]{"DEPTID"},Join.INNER_JOIN));
		sq.addJoin(new Join("DepartmentDefinition" ,"AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},Join.INNER_JOIN));
		String accountId = request.getParameter("persistentAccountId");
		if(accountId != null && !"0".equals(accountId) && !AccountUtil.getInstance().isUserAuthorizedForAccount(accountId)) {
			throw new Exception("User not permitted for account " + accountId);
		}
		if(accountId==null){
			accountId = (String)request.getSession().getAttribute("WF_ACCOUNTID");
		}
		
		if(accountId==null){
			accountId = (String)request.getSession().getAttribute("persistentAccountId");
		}
		Criteria criteria = new Criteria(Column.getColumn("RequesterEMailIDs","EMAILID"),search,Criteria.LIKE,false);//starts with
		criteria = criteria.and(new Criteria(Column.getColumn("AccountSiteMapping","ACCOUNTID"),accountId,Criteria.EQUAL));
		criteria = criteria.and(new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE",Criteria.EQUAL));
		
		sq.setCriteria(criteria);
		return sq;
	}
	/**
	 * Appends "*" to make a prefix pattern and reads at most 10 rows: count starts at 1 and the
	 * loop stops once it passes 10. The alphabetic map drops duplicates. Only the text between
	 * <ul> and </ul> is returned, so the caller can append the <li> items to its own list.
	 */
	private String getMatchingSecondaryEmailId(String search,HttpServletRequest request)throws Exception{
		
		TreeMap mailIDMap = new TreeMap(new AlphabeticSortImpl());
		
		String eMailID = null;
		if(search!=null && !search.equals("")){
			search=search+"*";
			SelectQuery sq = getMatchingSecondaryEmailSQL(search,request);
			DataObject emailDO =DataAccessUtil.getInstance().get(sq);
			Iterator iter = emailDO.getRows("RequesterEMailIDs");
			int count=1;
			while(iter.hasNext()){
				Row row =(Row)iter.next();
				String val =(String)row.get("EMAILID");
				if(!mailIDMap.containsValue(val)){
					mailIDMap.put(val,val);
				}
				count = count+1;
				if(count>10) break;
			}
		}
		eMailID = super.getAsString(mailIDMap);
		if(eMailID!=null){
			int startIndex = eMailID.indexOf("<ul>");
			int endIndex = eMailID.indexOf("</ul>");
			eMailID = eMailID.substring(startIndex+4,endIndex);
		}
		return eMailID;
		
	}
	// Service SLA 

	private boolean copySSLA(DataObject slaDOInDB) throws Exception
	{
		// Copies each SLA in the DataObject, with all its children, into one new DataObject that
		// is added at the end, so nothing is stored until the whole copy is built.
		boolean copied=false;
		logger.log(Level.INFO,"copySSLA::::slaDOInDB: "+slaDOInDB);
		DataObject slaDOToDB = ResourcesUtil.getInstance().constructDataObject();
		Row slaRowInDB;
		
		Iterator slaRowItr = slaDOInDB.getRows("SLADefinition");
		
		while(slaRowItr.hasNext()){
			slaRowInDB=(Row)slaRowItr.next();
			logger.log(Level.FINE,"slaRowInDB:::"+slaRowInDB);
			
			// The UniqueValueHolder is set as SLAID on the clone and on every copied child row, so
			// all of them resolve to the same generated id when the DataObject is stored.
			UniqueValueHolder slaUvh = MSPDeskUtil.getUVHForColumn("SLADefinition", "SLAID");
			 
			Row slaRowInDBClone =(Row)(slaRowInDB.clone());
			slaRowInDBClone.set("SLAID", slaUvh);
			
			
			StringBuffer toAppend = new StringBuffer("_");
			
			// A throwaway DataObject gets generated values only to learn the new id for the name,
			// so "Gold" becomes "Gold_105", or "Gold_copy" when that step fails.
			try
			{
				DataObject tempDob  = ResourcesUtil.getInstance().constructDataObject();
				tempDob.addRow(slaRowInDBClone);
				DataAccessUtil.getInstance().fillGeneratedValues(tempDob);
				Long newSlaId = (Long)tempDob.getValue("SLADefinition", "SLAID",(Criteria) null);
				toAppend.append(newSlaId.toString());
				
			}
			catch (Exception e)
			{
				logger.log(Level.FINE,"Exception while getting generated values",e);
				toAppend.append("copy");
			}
			
			slaRowInDBClone.set("SLANAME", slaRowInDB.get("SLANAME")+ toAppend.toString());	
			slaDOToDB.addRow(slaRowInDBClone);
			
			Row slaSQRowInDB;
			
			Iterator slaSQRowItr = slaDOInDB.getRows("SLA_SelectQuery");
			while(slaSQRowItr.hasNext()){
				slaSQRowInDB=(Row)slaSQRowItr.next();
				logger.log(Level.FINE,"slaSQRowInDB:::"+slaSQRowInDB);
				
				// A new Row supplies a fresh generated SLASQID for the clone, so the copy does not
				// reuse the original key.
				Row slaSQRowNew=new Row("SLA_SelectQuery");
				
				Row slaSQRowInDBClone =(Row)(slaSQRowInDB.clone());
				slaSQRowInDBClone.set("SLASQID",slaSQRowNew.get("SLASQID"));
				slaSQRowInDBClone.set("SLAID",slaUvh);
				slaDOToDB.addRow(slaSQRowInDBClone);
			}
				
				Row slaEscToMedQRowInDB;
				Row slaEscRowInDB;
				
				Iterator slaEscToMedRowItr = slaDOInDB.getRows("EscalateToMediator");
				while(slaEscToMedRowItr.hasNext()){
					slaEscToMedQRowInDB=(Row)slaEscToMedRowItr.next();
					logger.log(Level.FINE,"slaEscToMedQRowInDB:::"+slaEscToMedQRowInDB);
					
					// Each escalation target is cloned with a fresh ESCALATETOID. The escalation
					// row and its EscalateToN recipients are cloned and pointed at that new id.
					Row escMediatorRowNew=new Row("EscalateToMediator");
					
					Row slaEscToMedQRowInDBClone =(Row)(slaEscToMedQRowInDB.clone());
					slaEscToMedQRowInDBClone.set("ESCALATETOID",escMediatorRowNew.get("ESCALATETOID"));
					slaDOToDB.addRow(slaEscToMedQRowInDBClone);
					
					slaEscRowInDB=slaDOInDB.getRow("SLAEscalation",new Criteria(Column.getColumn("SLAEscalation", "ESCALATETOID"),slaEscToMedQRowInDB.get("ESCALATETOID") ,Criteria.EQUAL));
					logger.log(Level.FINE,"slaEscRowInDB:::"+slaEscRowInDB);
					
					Row slaEscRowNew =new Row("SLAEscalation");
					
					Row slaEscRowInDBClone =(Row)(slaEscRowInDB.clone());
					slaEscRowInDBClone.set("ESCALATIONID",slaEscRowNew.get("ESCALATIONID"));
					slaEscRowInDBClone.set("ESCALATETOID",escMediatorRowNew.get("ESCALATETOID"));
					slaEscRowInDBClone.set("SLAID",slaUvh);
					
					Row escToNRowInDB;
					Iterator escToNRowItr =  slaDOInDB.getRows("EscalateToN",new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"),slaEscToMedQRowInDB.get("ESCALATETOID") ,Criteria.EQUAL));
					while(escToNRowItr.hasNext()){
						escToNRowInDB=(Row)escToNRowItr.next();
						logger.log(Level.FINE,"escToNQRowInDB:::"+escToNRowInDB);
						
						Row escToNRowNew =new Row("EscalateToN");
						
						Row escToNRowInDBClone =(Row)(escToNRowInDB.clone());
						escToNRowInDBClone.set("ESCALATETONID",escToNRowNew.get("ESCALATETONID"));
						escToNRowInDBClone.set("ESCALATETOID",escMediatorRowNew.get("ESCALATETOID"));
						slaDOToDB.addRow(escToNRowInDBClone);
					}
					
					// An escalation copied with no recipients that is not sent to the ticket owner
					// is stored disabled.
					if(slaDOToDB.getRow("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escMediatorRowNew.get("ESCALATETOID"), Criteria.EQUAL)) == null && !((Boolean)slaEscRowInDBClone.get("ESCTOTICKETOWNER")))
					{
						slaEscRowInDBClone.set("STATUS",false);
					}

					slaDOToDB.addRow(slaEscRowInDBClone);

					
				}

		}
		
		logger.log(Level.INFO,"copySSLA FINAL slaDOToDB---::::::::::::::::"+slaDOToDB);
		ResourcesUtil.getInstance().add(slaDOToDB);
		copied= true;
		return copied;
	}
	
	/**
	 * An accountId of "0" is passed as null. When the details hold NotificationContent, the
	 * subject and content go out as JSON; otherwise the reply is the text Error. Exceptions are
	 * only logged.
	 */
	private void getNotificationDetails(HttpServletRequest request, HttpServletResponse response) {
		String notifyType =request.getParameter("notifyType");
		String accountId = request.getParameter("accountId");
		if("0".equals(accountId)) {
			accountId = null;
		}
		response.setCharacterEncoding("UTF-8");

		try {
			PrintWriter out = response.getWriter();
			DataObject dataObject = new MSPNotificationConfigurationAction().getNotificationDetails(accountId, notifyType);
			if(!dataObject.isEmpty() && dataObject.containsTable("NotificationContent")){
				Row notificationRow = dataObject.getRow("NotificationContent");
				JSONObject jsonObject= new JSONObject();
				jsonObject.put("subject" ,(String)notificationRow.get("SUBJECT"));
				jsonObject.put("content" ,(String)notificationRow.get("CONTENT"));
				response.setContentType("text/x-json");
				jsonObject.write(out);
				out.close();
			}
			else{
				response.setContentType("text/plain");
				out.println("Error");
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error fetching notification details {0}", e);
		}
		
	}


    /**
     * Builds the templates menu as JSON, grouped by service.
     */
    private String getTemplatesForAccount(HttpServletRequest request) throws Exception 
    {
    	String action = request.getParameter("action");
    	String isPMTask = request.getParameter("isPMTask");
		JSONArray serviceArray = new JSONArray();
		JSONObject outPutJSON = new JSONObject();
		final DataObject allServiceDO = ServiceCatalogUtil.getInstance().getTemplatesDO4QC();
		
		// For PM tasks, the list holds templates not under a service, except "Default Service
		// Item". A selectedTemplateId missing from that list is still added with its name, so the
		// current choice stays visible.
		if (Boolean.parseBoolean(isPMTask)) {
			Criteria cr = MSPServiceCatalogUtil.getInstance().getTemplatesCriteria(null, false, true );
			cr = cr.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", Criteria.NOT_EQUAL));
			Iterator entries =allServiceDO.getRows("RequestTemplate_List",cr);
			while (entries.hasNext()) {
				Row row = (Row) entries.next();
				final Long tempId = (Long) row.get("TEMPLATEID");
				final String tempName = (String) row.get("TEMPLATENAME");
				final JSONObject tempJson = new JSONObject();
				tempJson.put("templateId", tempId);
				tempJson.put("templateName",tempName);
				serviceArray.put(tempJson);
			}
			if(request.getParameter("selectedTemplateId")!=null){
				final Long tempId = Long.valueOf(request.getParameter("selectedTemplateId"));
				cr = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"), tempId, Criteria.EQUAL);
				Row templateRow = allServiceDO.getRow("RequestTemplate_List",cr);
				if(templateRow == null){
					final String tempName = MSPWOTemplateUtil.getInstance().getTemplateName(tempId);
					final JSONObject tempJson = new JSONObject();
					tempJson.put("templateId", tempId);
					tempJson.put("templateName",tempName);
					serviceArray.put(tempJson);
				}
			}
			outPutJSON.put("templates", serviceArray);
			return outPutJSON.toString();
		}
		
		
		Criteria serviceCrit = new Criteria(Column.getColumn("ServiceDefinition", "STATUS"), "ACTIVE", Criteria.EQUAL,Boolean.FALSE);
		serviceCrit = serviceCrit.and(Column.getColumn("ServiceDefinition", "ISDELETED"),false, 0);
		Criteria crit = null;
		JSONObject serviceJson;
		final Iterator iter = allServiceDO.getRows("ServiceDefinition", serviceCrit);
		while (iter.hasNext()) {
			final Row row = (Row) iter.next();
			final Long serviceID = (Long) row.get("SERVICEID");
			String serviceName = (String) row.get("NAME");
			// Names over 56 characters are cut at the last space within the first 56 and given
			// "...". A 70-character name whose last such space is at 50 keeps 50 characters; with
			// no space, 56 are kept.
			if(serviceName != null && serviceName.length() > 56){
				int cutIndex = serviceName.substring(0, 56).lastIndexOf(' ');
				if(cutIndex < 0){
					cutIndex = 56;
				}
				serviceName = serviceName.substring(0, cutIndex).concat("...");
			}
			serviceJson = new JSONObject();
			serviceJson.put("serviceName", serviceName);
			serviceJson.put("serviceId", serviceID);
			String displayClass = null;
			
			// The template filter depends on the action: service templates only, incident
			// templates only, or, for CreateRequests users, incident templates plus service
			// templates when the catalog is on. Without that role the method returns {} at once.
			if ("get_service_templates_for_account".equals(action)) {
				crit = MSPServiceCatalogUtil.getInstance().getTemplatesCriteria(serviceID, true, true);
			} 
			else if("get_templates_for_account".equals(action)){
				crit = MSPServiceCatalogUtil.getInstance().getTemplatesCriteria(serviceID, false, true );
			}
			else  if(ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")) 
			{
			    crit = MSPServiceCatalogUtil.getInstance().getTemplatesCriteria(serviceID, false, true );
			    if(ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()){
			    	// display service templates
			    	crit = crit.or(MSPServiceCatalogUtil.getInstance().getTemplatesCriteria(serviceID, true, true) );
			    }
			} else	{
			    return outPutJSON.toString();
			}
			
		    final Iterator it = allServiceDO.getRows("RequestTemplate_List", crit);
		    JSONArray array = new JSONArray();

		    while (it.hasNext()) {
			final JSONObject tempJson = new JSONObject();
			final Row tempRow = (Row) it.next();
			final Long tempID = (Long) tempRow.get("TEMPLATEID");
			final String tempName = (String) tempRow.get("TEMPLATENAME");
			String tempDesc = (String) tempRow.get("COMMENTS");
			
			if ((Boolean)tempRow.get("IS_CATALOG_TEMPLATE")) {
				displayClass = "iconservice";
			} else {
				displayClass = "iconincident2";
			}
			tempJson.put("templateId", tempID);
			tempJson.put("templateName",tempName);
			tempJson.put("displayClass", displayClass);
			tempJson.put("templateDesc", tempDesc);
			array.put(tempJson);
		    }
		    serviceJson.put("templateDetails", array);
		    serviceArray.put(serviceJson);
		}
		
		//get templates not associated to any service
	    if (!"get_service_templates_for_account".equals(action)) {
	    	// Except for the service-template action, one more group with serviceName "null" holds
	    	// the templates not under a service. The default request template comes first unless
	    	// it is disabled, followed by the others whose names are not one of the two defaults.
	    	crit = MSPServiceCatalogUtil.getInstance().getTemplatesCriteria(null, false, true );
		    final Iterator it = allServiceDO.getRows("RequestTemplate_List", crit);
		    serviceJson = new JSONObject();
		    serviceJson.put("serviceName", "null");
		    JSONArray array = new JSONArray();
		  //Default Request Template
		    if(!HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled()){
	    		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
			JSONObject newIncJson = new JSONObject();
			final Long templateId =  WOTemplateUtil.getInstance().getDefaultTemplateID();
			newIncJson.put("templateId",templateId );
			newIncJson.put("templateName", bnd.getString("sdp.header.menu.technician.newissue"));
			newIncJson.put("displayClass", "iconincident1");
			newIncJson.put("templateDesc", "");
			array.put(newIncJson);
		    }
		    while (it.hasNext()) {
			final JSONObject tempJson = new JSONObject();
			final Row tempRow = (Row) it.next();
			final Long tempID = (Long) tempRow.get("TEMPLATEID");
			final Long parentId = (Long) tempRow.get("PARENT_SERVICE");
			final String tempName =  (String) tempRow.get("TEMPLATENAME");
			final String tempDesc = (String) tempRow.get("COMMENTS");
			if(parentId == null && !"Default Service Item".equals(tempName) && !"Default Request".equals(tempName)){
				tempJson.put("templateId", tempID);
				tempJson.put("templateName",tempName);
				tempJson.put("displayClass", "iconincident2");
				tempJson.put("templateDesc", tempDesc);
				array.put(tempJson);
			}
		    }
		    serviceJson.put("templateDetails", array);
		    serviceArray.put(serviceJson);
	    }
	    
	    outPutJSON.put("templates", serviceArray);
		return outPutJSON.toString();
	}
    
    /**
	 * Appends the requester's account name, and site if any, to the user details.
	 */
	@Override
	protected String getModifiedUserDetails(String userDetails, String usrName, String mail, String dept, Long userId) throws Exception{
		// The text before the last </li> is kept and a span with the HTML-encoded account, and
		// site when known, is inserted. A site of -1 means none. Users without an account are
		// returned unchanged.
		final AccountUtil accountUtil = AccountUtil.getInstance();
			
			userDetails = super.getModifiedUserDetails(userDetails, usrName, mail, dept, userId);
			
			String accountName = accountUtil.getRequesterAccountName(userId);
			if(accountName != null){
				accountName = XSSEncoder.getInstance().encodeHTML(accountName);
				final Long userSite = ServiceDeskUtil.getInstance().getRequesterSite(userId);
				String siteName = null;
				if(userSite!=-1)
				{
					siteName = ServiceDeskUtil.getInstance().getSiteName(userSite);
					siteName = XSSEncoder.getInstance().encodeHTML(siteName);
					accountName += ", "+siteName;//To show Account and site.
				}
				userDetails = userDetails.substring(0,userDetails.lastIndexOf("</li>"));
				userDetails += "<span class=\"informal\">"+ accountName +"</span></li>";
			}
		return userDetails;
    }
    
	/**
	 * To associate support groups along with company
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	private void handleAccountSupportGroups(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// accountids holds ids joined by "#----#", or "Global" for all accounts, or "" for none.
		// The reply lists the support groups (queues) that go with them.
		final String accId = request.getParameter("accountids");
		final String tableName = "QueueDefinition";
		final String queueNameColumn = "QUEUENAME";
		final String siteIdColumn = "SITEID";
		final DataObject allQueueDO = QueueUtil.getInstance().getAllQueuesDO(-1L);
		
		JSONArray groupJsonArray;
		JSONObject outputJson = new JSONObject();
		// Sites that refer to another site's queue settings (type 4) are collected once, to be
		// resolved below.
		Set grpReferSiteIds = ServiceDeskUtil.getInstance().getPureReferedSites(4).keySet();
		groupJsonArray = new JSONArray();
		Map<String, Long> assoAccGrps = new TreeMap<String, Long>();
		Iterator it;
		Row grpRow;
		String queName;
		Long queId;
		String accIdsRemove = request.getParameter("accToRemove");
		List<Long> accToRemove = new ArrayList<Long>();
		if(accIdsRemove!=null && !"".equals(accIdsRemove)){
			String[] accIdRemoveArr = accIdsRemove.split("#----#");
	    	for(int i=0;i<accIdRemoveArr.length;i++){
	    		accToRemove.add(Long.parseLong(accIdRemoveArr[i]));
	    	}
		}
		//getting sites of selected accounts
		Criteria cri = null;
		// The sites of the selected accounts, minus those being removed, are used. Each referring
		// site adds the site it refers to, and one that refers to default settings brings in the
		// queues with no SITEID.
		if(!"Global".equals(accId) && !"".equals(accId)){
			String[] accIds = accId.split("#----#");
			List<Long> accIdsLong = new ArrayList<Long>(accIds.length);
			for(int i=0;i<accIds.length;i++){
				accIdsLong.add(Long.parseLong(accIds[i]));
			}
			accIdsLong.removeAll(accToRemove);
			 Map sitesMap = AccountUtil.getInstance().getSitesForAccounts(accIdsLong.toArray(new Long[0]),ServiceDeskUtil.getInstance().getUserId(),false);
			 Set siteIds = new HashSet(sitesMap.keySet());
			 ArrayList referSiteIds = (ArrayList)CollectionUtils.intersection(siteIds, grpReferSiteIds);
			 Boolean siteReferingdefaultSettings = false;
			 if(!referSiteIds.isEmpty()){
					 for(Iterator referSiteIdsItr = referSiteIds.iterator() ; referSiteIdsItr.hasNext() ;){
						 Long referSiteId = (Long) referSiteIdsItr.next();
						 Long referedSiteId = AdminOperationalUtil.getInstance().getReferedSiteID(referSiteId,4);
						 if(referedSiteId != null){
							 if(!siteIds.contains(referedSiteId)){
								 siteIds.add(referedSiteId);
							 }
						 }
						 else{
							 siteReferingdefaultSettings = true;
						 }
					 }
			 }
			 cri = new Criteria(Column.getColumn(tableName, siteIdColumn), siteIds.toArray(), Criteria.IN);
			 if(siteReferingdefaultSettings){
				 cri = cri.or(new Criteria(Column.getColumn(tableName, siteIdColumn), null, Criteria.EQUAL));
			 }
		}
		if(!"".equals(accId)){//"" means no accounts are present
			//excluding the group names already available
			String availableGrps = request.getParameter("availableGrps");
			// Group names already shown on the client are excluded by name.
			if(availableGrps!=null && !"".equals(availableGrps)){
				String[] availGrparr = availableGrps.split(",");
				Criteria crit = new Criteria(Column.getColumn(tableName, queueNameColumn), availGrparr, Criteria.NOT_IN );
				cri = cri==null?crit:cri.and(crit);
			}

			// Rows are sorted by QUEUEID and put in a TreeMap by name, so groups come out
			// alphabetically and a repeated name keeps the id read last.
			allQueueDO.sortRows( tableName,new SortColumn[]{new SortColumn( tableName,"QUEUEID",true)});
		
			Iterator iter = allQueueDO.getRows(tableName, cri);
			while (iter.hasNext()) {
				grpRow = (Row) iter.next();
				queName = (String) grpRow.get(queueNameColumn);
				queId = (Long) grpRow.get("QUEUEID");
				assoAccGrps.put(queName, queId);
			}
		}
		
		//to get dissociating groups
		if(accIdsRemove!=null && !"".equals(accIdsRemove)){
			//getting sites of accounts being removed
			Set dissociateAcSites = new HashSet(AccountUtil.getInstance().getSitesForAccounts(accToRemove.toArray(new Long[0]),ServiceDeskUtil.getInstance().getUserId(),false).keySet());
			 ArrayList referSiteIds = (ArrayList)CollectionUtils.intersection(dissociateAcSites, grpReferSiteIds);
			 Boolean siteReferingdefaultSettings = false;
			 if(!referSiteIds.isEmpty()){
					 for(Iterator referSiteIdsItr = referSiteIds.iterator() ; referSiteIdsItr.hasNext() ;){
						 Long referSiteId = (Long) referSiteIdsItr.next();
						 Long referedSiteId = AdminOperationalUtil.getInstance().getReferedSiteID(referSiteId,4);
						 if(referedSiteId != null){
							 if(!dissociateAcSites.contains(referedSiteId)){
								 dissociateAcSites.add(referedSiteId);
							 }
						 }
						 else{
							 siteReferingdefaultSettings = true;
						 }
					 }
			 }
			 Criteria cri1 = new Criteria(Column.getColumn(tableName, siteIdColumn), dissociateAcSites.toArray(), Criteria.IN);
			 if(siteReferingdefaultSettings){
				 cri1 = cri1.or(new Criteria(Column.getColumn(tableName, siteIdColumn), null, Criteria.EQUAL));
			 }
			Iterator iter = allQueueDO.getRows(tableName, cri1);
			Set dissociatedGroups = new HashSet();
			while (iter.hasNext()) {
				grpRow = (Row) iter.next();
				dissociatedGroups.add(grpRow.get(queueNameColumn));
			}
			//removing available Groups
			dissociatedGroups.removeAll(assoAccGrps.keySet());
			it = dissociatedGroups.iterator();
			JSONObject groupJson; 
			while (it.hasNext()) {
				groupJson = new JSONObject();
				String groupName = (String) it.next();
		   	 	groupJson.put("groupName", XSSEncoder.getInstance().encodeHTML(groupName));
		   	 	groupJsonArray.put(groupJson);
			}
		}
		else{
			// Without removals, the associated groups are returned with their id and encoded name.
			it = assoAccGrps.keySet().iterator();
			JSONObject groupJson; 
			while (it.hasNext()) {
				groupJson = new JSONObject();
				String groupName = (String) it.next();
				groupJson.put("groupId",assoAccGrps.get(groupName));
		   	 	groupJson.put("groupName", XSSEncoder.getInstance().encodeHTML(groupName));
		   	 	groupJsonArray.put(groupJson);
			}
		}
		
		outputJson.put("accountGroups", groupJsonArray);
		
		response.setContentType("text/x-json");
		response.setCharacterEncoding("UTF-8");
		
		final PrintWriter pOut = response.getWriter();
		pOut.print(outputJson.toString());
		pOut.close();
	} 
    
	   /**
	    * A requester uses their own account; anyone else uses persistentAccountId, which must then
	    * be present and numeric. Sites visible to the logged user are allowed. For department
	    * lookups in searchEditors, the MSP organization's sites are added.
	    */
	   protected Criteria getSiteCriteria(Long loggedUserID, HttpServletRequest req, String tableName, String columnName, String module) throws Exception
	   {
		  Long accId = null;
		  if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())){
			  accId = AccountUtil.getInstance().getRequesterAccount(loggedUserID);
		  }
		  else{
			  accId = new Long(req.getParameter("persistentAccountId"));
		  }
		  Map sitesForAccount = AccountUtil.getInstance().getSitesForAccount(accId,loggedUserID);
		  Set sites = sitesForAccount.keySet();
		  Criteria crit = new Criteria( Column.getColumn( tableName, columnName ), sites.toArray(), Criteria.IN );
		  if("DEPARTMENTDEFINITION".equalsIgnoreCase(tableName) && "searchEditors".equals(req.getParameter("action"))){
			  Long mspAccId = AccountUtil.getInstance().getMSPOrganization();
			  Map mspSites = AccountUtil.getInstance().getSitesForAccount(mspAccId);
			  Set mspSitesSet = mspSites.keySet();
			  crit = crit.or(new Criteria( Column.getColumn( tableName, columnName ), mspSitesSet.toArray(), Criteria.IN ));
		  }
		  return crit;
	   }
	   
	   /**
	    * Always reports restricted access, whatever the user.
	    */
	   protected  boolean isRestrictedAccess(Long loggedUserID) throws Exception
	   {
		   return true;
	   }
	   /**
	    * Non-asset builds get JSON. A known user gives USER_PRESENT true plus IN_SITE, which for
	    * technician callers depends on whether the search query finds the name. An unknown user
	    * carries ADD_REQUESTER and, under SCP, ADD_ACCOUNT, for example { "USER_PRESENT": "false",
	    * "ADD_REQUESTER": "true" }. Asset builds get plain true or false.
	    */
	   protected String getValueForCheckUser( String search , Long userID, HttpServletRequest request) throws Exception
	   {
		    String value = null;
		    if(!ServiceDeskUtil.getInstance().isAssetBuild()){
		    	final StringBuffer result = new StringBuffer("{ ");
		    	if( userID != null ){
		    		result.append("\"USER_PRESENT\": \"true\"");
		    		if("Technician".equals(ServiceDeskUtil.getInstance().getUserType())){
		    			final SelectQuery sq = getMatchingUsersSQL( search );
		    			final DataObject reqDO = DataAccessUtil.getInstance().get( sq );
		    			if( reqDO.containsTable("AaaUser") ){
		    				result.append(", \"IN_SITE\": \"true\"");
		    			}
		    			else{
		    				result.append(", \"IN_SITE\": \"false\"");
		    			}
		    		}else{
		    			result.append(", \"IN_SITE\": \"true\"");
		    		}
		    	}
		    	else{
		    		result.append("\"USER_PRESENT\": \"false\"");
		    		result.append(", \"ADD_REQUESTER\": \""+ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester")+"\"" );
		    		if(ServiceDeskUtil.isSCPLicense()){
		    			result.append(", \"ADD_ACCOUNT\": \""+ServiceDeskUtil.getInstance().isUserContainsRole("CreateAccounts")+"\"" );
		    		}
		    	}
		    	result.append(" }");
		    	value =  result.toString();
		    }
		    else{
		    	if( userID != null )
		    		value =  "true";
		    	else
		    		value =  "false";
		    }
		    return value;
	   }
	   
	/**
	 * The stored request is read back under the same key by the query hooks and account helpers.
	 */
	private void setMSPAjaxThreadLocal(HttpServletRequest request)
	  {
		MSPCustomThreadLocal.set("HttpServletRequest", request);
	  }	


	/**
	 * Query for reporting-to candidates. Only active users count, and the name is matched as a
	 * prefix with "*", so "jo" matches names starting with "jo".
	 */
	protected SelectQuery getReportingTOSQL(String searchText, boolean isFortech) throws Exception 
	{			
		Long loggedUserID =ServiceDeskUtil.getInstance().getUserId();
		Criteria c1= new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", QueryConstants.EQUAL);
		if((searchText!=null) && (!searchText.equals("")))
		{
			searchText=searchText.trim()+"*";			
			Criteria c= new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), searchText , QueryConstants.LIKE,false);
			c1=c1.and(c);
		}

		String joinCol1 [] = {"USER_ID"};
		String joinCol2 [] = {"USERID"};
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
		Join j = new Join("AaaUser", "SDUser",joinCol1, joinCol2, Join.INNER_JOIN);			
		sq.addJoin(j);
		String joinCol21[] = {"USER_ID"};
		String joinCol22[] = {"USER_ID"};
		Join j2 = new Join("AaaUser", "AaaUserContactInfo",joinCol21, joinCol22, Join.LEFT_JOIN);
		sq.addJoin(j2);
		String joinCol31[] = {"CONTACTINFO_ID"};
		String joinCol32[] = {"CONTACTINFO_ID"};
		Join j3 = new Join("AaaUserContactInfo", "AaaContactInfo",joinCol31, joinCol32, Join.LEFT_JOIN);
		sq.addJoin(j3);
		String joinCol41[] = {"USERID"};
		String joinCol42[] = {"USERID"};
		Join j4 = new Join("SDUser", "UserDepartment",joinCol41, joinCol42, Join.LEFT_JOIN);
		sq.addJoin(j4);
		String joinCol51[] = {"DEPTID"};
		String joinCol52[] = {"DEPTID"};
		Join j5 = new Join("UserDepartment", "DepartmentDefinition",joinCol51, joinCol52, Join.LEFT_JOIN);
		sq.addJoin(j5);
		
		Criteria siteCriteria = null;
		// Under restricted request access, the user's site criteria apply, and
		// ViewRequestsNotInAnySite also allows users who are in no site.
		if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")){
		  	siteCriteria = ServiceDeskUtil.getInstance().getSiteCriteria(loggedUserID,"DepartmentDefinition","SITEID","SDP_REQUEST");
		  	if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite"))
		  	{
		  		if(siteCriteria != null)
		  		{
		  			siteCriteria =	siteCriteria.or(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),null,QueryConstants.EQUAL));
		  		}
		  		else
		  		{
		  			siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),null,QueryConstants.EQUAL);
		  		}
		  	}
	 		logger.log(Level.FINE, "siteCriteria added "+siteCriteria);
		  }
		//MSP Start : Add account criteria for MSP
		HttpServletRequest req = (HttpServletRequest) MSPCustomThreadLocal.get("HttpServletRequest");
		String accountId = null;
		// isTechReportingTo uses the MSP organization's sites. Otherwise the account comes from
		// persistentAccountId or WF_ACCOUNTID, and values that do not parse become 0.
		boolean isTechReportingTo = Boolean.valueOf(req.getParameter("isTechReportingTo"));
		if(isTechReportingTo)
		{
			accountId = AccountUtil.getInstance().getMSPOrganization().toString();
		}
		else
		{
			accountId = req.getParameter("persistentAccountId");
			if(accountId == null)
				accountId = (String)req.getSession().getAttribute("WF_ACCOUNTID");
		}
		
		Long accId = null;
		try{
			accId = new Long(accountId);
		}catch(Exception ex)
		{
			accId = new Long("0");
		}
		// Only SDAdmin with account 0 skips the account site filter. For everyone else it is ANDed
		// with any site criteria.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || accId != 0)
		{
			Map sites = AccountUtil.getInstance().getSitesForAccount(accId, loggedUserID);
			Criteria accountCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),sites.keySet().toArray(), QueryConstants.IN);

			if(siteCriteria != null)
			{
				siteCriteria = siteCriteria.and(accountCriteria);
			}
			else
			{
				siteCriteria = accountCriteria;
			}
		
		}
		// MSP end
		if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && isTechReportingTo)
		  {
		  	// For technician reporting under restricted access, associated technicians are allowed
		  	// in addition to the site criteria.
		  	ArrayList techList = ServiceDeskUtil.getInstance().getAllAssociatedTechnicians((Long) null,"RequesterList");
		  	Criteria viewCrit = null;
		  	if(techList.size()!=0)
		  	{
		  		viewCrit = new Criteria(Column.getColumn("SDUser", "USERID"), techList.toArray(), QueryConstants.IN);
		  	}
		  	if(siteCriteria!=null)
		  		c1 = c1.and(siteCriteria.or(viewCrit));
		  	else
		  		c1 = c1.and(viewCrit);
		  	  
		  }
		 else if(siteCriteria != null)
		    	c1 = c1.and(siteCriteria);
		sq.setCriteria(c1);		
		sq.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "USER_ID"));
		sq.addSelectColumn(Column.getColumn("AaaUserContactInfo", "CONTACTINFO_ID"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
		sq.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));
		sq.addSelectColumn(Column.getColumn("UserDepartment", "USERID"));
		sq.addSelectColumn(Column.getColumn("UserDepartment", "DEPTID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
		sq.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTNAME"));
		sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));		
		
		logger.log(Level.FINE, "getReportingTOSQL >>> Select query is " + sq);		
		return sq;

	}
	/**
	 * Returns the AD domains, starting with "Not in Domain", then the LDAP ones after a "|", for
	 * example "Not in Domain|corp|dirA". Errors are logged and whatever was built so far is
	 * returned.
	 */
	private String getAllLocalAuthDomainsForAccount(Long accId)
	{
		logger.log(Level.INFO, "Getting all Domains for account ID - {0}", accId);
		String strDomainList=null;
			
		try
		{
			//Getting the Active Directory domains
			SelectQueryImpl sql=MSPDeskUtil.getInstance().getSqlToGetAllAdDomains(accId);     
			DataObject daob = ResourcesUtil.getInstance().get(sql);
			Iterator it = daob.getRows("DomainInfo");

			strDomainList=getLoginDomainsString(it,true);

			//Getting the LDAP domains
			sql=getSqlToGetAllLdapDomains(accId);
			daob = ResourcesUtil.getInstance().get(sql);
			it = daob.getRows("LDAPAdapter");

			String strDomainList1=getLoginDomainsString(it,false);

			if(strDomainList1!=null) {
				strDomainList=strDomainList+"|"+strDomainList1;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Exception while trying to get All Domains for Local Auth for an Account",e);
		}

		logger.log(Level.INFO, "Search Results - {0}", strDomainList);
		return strDomainList;		
	}
	/**
	 * Selects imported LDAP domains sorted by name. The account join is added only for a non-zero
	 * account, which is the same case in which the criteria refer to the mapping table.
	 */
	private SelectQueryImpl getSqlToGetAllLdapDomains(Long accId)throws Exception
	{
		SelectQueryImpl sql=new SelectQueryImpl(new Table("LDAPAdapter"));
		sql.addSelectColumn(new Column("LDAPAdapter", "LDAP_ID"));
		sql.addSelectColumn(new Column("LDAPAdapter", "DOMAINNAME"));
		if(accId.longValue() != 0L)
		{
			Join ldapAccJoin = new Join("LDAPAdapter", "LDAPAccountMapping", new String[]{"LDAP_ID"}, new String[]{"LDAPID"}, Join.INNER_JOIN);
			sql.addJoin(ldapAccJoin);
		}
		Criteria domainCri = getLdapLoginDomainsCriteria(accId);
		sql.addSortColumn(new SortColumn(new Column("LDAPAdapter","DOMAINNAME"),true));
		sql.setCriteria(domainCri);
		logger.log(Level.FINE," Query to fetch LDAP domain names {0} " , RelationalAPI.getInstance().getSelectSQL(sql));
		return sql;
	}
    /**
     * With the filtered list on, finds the domains of logins whose name matches, through AD domain
     * joins when AD authentication is enabled and through LDAP otherwise. With it off, all domains
     * of the account are listed. The result is the names joined by "|", or null.
     */
    private String  searchDomainMSP(String name,Long accId)
    {
    	logger.log(Level.FINE, "Searching Domains for username - {0}", name);
        String strDomainList=null;              
		try
        {
        	
            boolean showFilteredList = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("LoginInfo","ShowFilteredDomainList");
            logger.log(Level.FINE,"Show filtered list of domains: {0}",new Object[]{showFilteredList});
            
            SelectQueryImpl sql ;
            String getRowsOfColumn = null;
            
    		// An exception from the AD check is logged and treated as AD authentication being off.
    		boolean adAuthEnabled = false;
			try{
				adAuthEnabled  = ADAuthenticationUtil.getInstance().isADAuthenticationEnabled();
			}catch(Exception e){
				logger.info(e.getMessage());
			}
            //Flag to restrict the domains to non-reference accounts
            boolean showDomain = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOWDOMAIN","LOGINPAGE").equals("Non_Reference_Accounts") ;
    
            if(showFilteredList)
            {
                sql = new SelectQueryImpl(new Table("AaaLogin"));
				sql.addSelectColumn(new Column("AaaLogin", "*"));
                Join nameJoin = new Join("AaaLogin", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN);
                sql.addJoin(nameJoin);
                Criteria nameCri = new Criteria(new Column("AaaLogin", "NAME"), name, QueryConstants.LIKE, false);
                Criteria domainCri;
                
                if(adAuthEnabled)
                {
                	Join adJoin = new Join("SDUser", "DomainInfo", new String[] {"DOMAIN_ID"}, new String[] {"DOMAINID"}, Join.INNER_JOIN);
                	sql.addJoin(adJoin);
	                    
					// The mapping joins are needed when an account is given or when domains are
					// limited to non-reference accounts, since in both cases the criteria refer to
					// the mapping tables.
					if(accId.longValue() != 0L || showDomain)
					{
						Join domainAccJoin = new Join("DomainInfo", "DomainAccountMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN);
						sql.addJoin(domainAccJoin);
						
						Join sharedDomainAccJoin = new Join("DomainInfo", "SharedDomainAccMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN);
						sql.addJoin(sharedDomainAccJoin);
					}
					domainCri = MSPDeskUtil.getInstance().getAdLoginDomainsCriteria(accId,showDomain);
                }
                else
                {
                    Join ldapJoin = new Join("SDUser", "LDAPAdapter", new String[] {"LDAP_ID"}, new String[] {"LDAP_ID"}, Join.INNER_JOIN);                
                    sql.addJoin(ldapJoin);
                    
                    if(accId.longValue() != 0L || showDomain)
                    {
                        Join ldapAccJoin = new Join("LDAPAdapter", "LDAPAccountMapping", new String[] {"LDAP_ID"}, new String[] {"LDAPID"}, Join.INNER_JOIN);
                        sql.addJoin(ldapAccJoin);
                    }
                    domainCri = getLdapLoginDomainsCriteria(accId,showDomain);
                }
                sql.addSortColumn(new SortColumn(new Column("AaaLogin","DOMAINNAME"),true));
                sql.setCriteria(nameCri.and(domainCri));
                getRowsOfColumn = "AaaLogin";
            }
			else
            {
                if(adAuthEnabled)
                {
                    sql=MSPDeskUtil.getInstance().getSqlToGetAllAdDomains(accId); 
                    getRowsOfColumn = "DomainInfo";
                }
                else
                {
                    sql=getSqlToGetAllLdapDomains(accId);
                    getRowsOfColumn = "LDAPAdapter";
                }
            }
            
            logger.log(Level.FINE," Query to fetch domain name for given loginname {0} " , RelationalAPI.getInstance().getSelectSQL(sql));
			DataObject daob = ResourcesUtil.getInstance().get(sql);
			Iterator it = daob.getRows(getRowsOfColumn);
			strDomainList = getLoginDomainsString(it,false);
        }
		catch(Exception e)
        {
            e.printStackTrace();
        }
        logger.log(Level.INFO, "Search Results - {0}", strDomainList);
        return strDomainList;
    }
    private Criteria getLdapLoginDomainsCriteria(Long accId) {
        return getLdapLoginDomainsCriteria(accId,false);
    }
    
    /**
     * Only imported adapters count. A non-zero account limits the result to that account's
     * mappings; with account 0 and showDomain, it is limited to accounts without a login URL.
     */
    private Criteria getLdapLoginDomainsCriteria(Long accId,boolean showDomain) {
        Criteria domainCri = new Criteria(new Column("LDAPAdapter", "ISIMPORTED"), "true", QueryConstants.EQUAL);
        if(accId.longValue() != 0L)
        {
            domainCri = domainCri.and(new Criteria(new Column("LDAPAccountMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL));
        }
		else if(showDomain)
        {
            domainCri = domainCri.and(new Criteria(new Column("LDAPAccountMapping", "ACCOUNTID"), AccountUtil.getInstance().getAccountsWithoutLoginUrl().toArray(), QueryConstants.IN));
        }
        return domainCri;
    }
    /**
     * Joins DOMAINNAME values with "|", writing "-" as "Not in Domain". With
     * addNotInDomainByDefault the list starts with that entry, so rows "-" and "corp" give "Not in
     * Domain|corp". No rows and no default entry give null.
     */
    private String getLoginDomainsString(Iterator it, boolean addNotInDomainByDefault){
        int intPos = 0;
        Row r;
        StringBuffer strDomainList=null;
        String strData;
        if(addNotInDomainByDefault){
            strDomainList = new StringBuffer("Not in Domain");
            intPos=1;
        }
        while(it.hasNext()){
            r = (Row) it.next();
            strData = null;
            strData=r.get("DOMAINNAME").toString();
            if(strData != null && "-".equals(strData))
                strData="Not in Domain";

            if(intPos==0){
               strDomainList = new StringBuffer(strData); 
            }else{
               strDomainList.append('|');
               strDomainList.append(strData); 
            }
            intPos++;
        }
        if(strDomainList != null){        
            return strDomainList.toString();
        }else{
            return null;
        }
    
    }
    /**
     * Adds an account filter on AccountSiteMapping when the thread-local account is non-zero.
     * Account 0 leaves the criteria unchanged.
     */
    protected  Criteria getModifiedCriteriaForDeptSiteList(Criteria searchCri) throws Exception{
		
		Criteria finalCrit = searchCri;
		Long accId = getAccIdFromCustomThreadLocal();
		if(accId.longValue() != 0L)
		{
			Criteria accCri = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL, false);
			searchCri = searchCri.and(accCri);
			finalCrit = searchCri;
		}
		
		return finalCrit;
	}

	/**
	 * Adds the contract's round-off flag and block value to the JSON and returns the same object.
	 */
	private JSONObject updateContractDetailsInJson(JSONObject detailsJson , Long contractId) throws Exception{
		detailsJson.put("ROUND_OFF_APPLICABLE" , MSPBillingUtil.getInstance().isRoundOffApplicable(contractId));
		detailsJson.put("ROUND_OFF_BLOCK_VALUE" , MSPBillingUtil.getInstance().getRoundOffBlockValue(contractId));
		return detailsJson;
	}
		
	/**
	 * Suggests accounts whose names contain the text, ignoring case, taken from
	 * getAllPortalAccounts but not found in getAllAccounts(false). The reply is an HTML list of
	 * edit links with encoded names, or false when none match or on error.
	 */
	private String checkAccountName(String accountName) throws Exception
	{
		String value="false";
		try
		{
			HashMap portalAccounts = AccountUtil.getInstance().getAllAccounts(false);
			HashMap allAccounts = AccountUtil.getInstance().getAllPortalAccounts();
			Set allAccIter = allAccounts.keySet();
			allAccIter.removeAll(portalAccounts.keySet());
			
			String accountDetails=null;
			Iterator itr = allAccIter.iterator();
			while(itr.hasNext())
			{
				Long accID = (Long) itr.next();
				String accName = (String)allAccounts.get(accID);
				if(accName.toLowerCase().contains(accountName.toLowerCase()))
				{
					if(accountDetails!=null)
					{
						accountDetails+=("<li><a class=\"text-link\" href='AccountDef.do?accountID="+accID+"&fromAccTab=true&mode=accEdit&subMode=suggest'>" +
										 XSSEncoder.getInstance().encodeHTML(accName)+
										 "</a></li>");
					}
					else
					{
						accountDetails=("<ul><li><a class=\"text-link\" href='AccountDef.do?accountID="+accID+"&fromAccTab=true&mode=accEdit&subMode=suggest'> " +
										XSSEncoder.getInstance().encodeHTML(accName)+
										"</a></li>");
					}

				}
			}
			if(accountDetails!=null)
			{
				accountDetails=accountDetails+"</ul>";
				value=accountDetails;
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception while fetching all account Names to suggest : "+e);
			value="false";
		}
		return value;
	}
	/**
	 * A positive siteId gives that site's technicians. Otherwise the method uses the technicians
	 * of the sites, visible to the caller, of the account from getAccountId. The output maps names
	 * to ids, sorted alphabetically.
	 */
	private void getTechsForSites(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		Map techsMap = null;
		String strSiteId = request.getParameter("siteId");
		Long[] sites = null;
		if(strSiteId != null && !"null".equals(strSiteId) && new Long(strSiteId)>0)
		{
			techsMap = MSPDeskUtil.getInstance().getTechniciansForSite(new Long(strSiteId));
		}
		else
		{
			Object[] oSites = AccountUtil.getInstance().getSitesForAccount(getAccountId(request), ServiceDeskUtil.getInstance().getUserId()).keySet().toArray();
			sites = new Long[oSites.length];
			System.arraycopy(oSites, 0, sites, 0, oSites.length);
			techsMap = MSPDeskUtil.getInstance().getTechniciansForSites(Arrays.asList(sites), true);
		}

		TreeMap usersMap = new TreeMap(new AlphabeticSortImpl());
		if(techsMap != null)
		{
			Iterator techIter = techsMap.keySet().iterator();
			Long techId = null;
			String techName = null;
			while(techIter.hasNext())
			{
				techId = (Long) techIter.next();
				techName = (String) techsMap.get(techId);
				usersMap.put(techName, techId);
			}
		}

		JSONObject usersObj = new JSONObject(usersMap);
		response.setContentType("text/x-json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		usersObj.write(out);
		out.close();
	}
	/**
	 * Reply for a call with the wrong HTTP method: logs the event and writes the localized header
	 * error.
	 */
	protected void printUnauthorizedHTTPAccess(HttpServletRequest request, HttpServletResponse response) throws Exception{
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		logger.log(Level.SEVERE, "CSRF alert! Unauthorized HTTP access!");
		response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.print(bnd.getString("sdp.common.header.autherror"));
		out.close();
	}
    /**
     * Reply for a caller lacking a role or account permission: logs the user id and writes the
     * localized permission failure. Callers return right after calling it.
     */
    protected void printUnauthorizedAccess(HttpServletRequest request, HttpServletResponse response) throws Exception {

		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		logger.log(Level.SEVERE, "Unauthorized access by {0}", ServiceDeskUtil.getInstance().getUserId());
		response.setContentType("text/plain");
	    response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.print(bnd.getString("sdp.api.operation.failure.permission"));
		out.close();
	}
	/**
	 * Sorts the sites with getSortedHash and writes {"sites":[{"siteid":"12","sitename":"HQ"}]},
	 * with the ids as strings.
	 */
	private void setSitesAsResponse(HttpServletResponse response, Map sites) throws Exception {
		
		LinkedHashMap sortedSites = ServiceDeskUtil.getInstance().getSortedHash(sites);
		Set set = sortedSites.keySet();
		Iterator itr = set.iterator();
		Long siteId = null;
		String siteName = null;
		JSONArray siteArr = new JSONArray();
		while(itr.hasNext())
		{
			JSONObject siteObject = new JSONObject();
			siteId=(Long)itr.next();
			siteObject.put("siteid",siteId.toString());
			siteObject.put("sitename",(String)sortedSites.get(siteId));
			siteArr.put(siteObject);
		}
		JSONObject outputJSON = new JSONObject();
		outputJSON.put("sites",siteArr);
		response.setContentType("text/x-json");
		response.setCharacterEncoding("UTF-8");
	    PrintWriter out = response.getWriter();
	    outputJSON.write(out);
		out.close();
	}
}
