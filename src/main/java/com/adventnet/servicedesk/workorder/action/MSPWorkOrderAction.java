/*
 * Wraps the parent WorkOrderAction's Struts execute with account, site and print handling. Before
 * delegating, it adjusts the account held in the MSPThreadLocal map's "1" entry and the form's
 * account fields, and may link a requester to a department. After the parent returns, it puts site
 * lists, contract and shared details into the request. For the job sheet print mode, it builds a
 * merged HTML print preview instead of using the parent's forward. The woMode request parameter
 * picks every branch, and state passes between the steps through the form, the thread-local map,
 * request attributes and one session attribute.
 */
package com.adventnet.servicedesk.workorder.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.notification.MSPNotificationStringParser;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.form.WorkOrderForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MSPWorkOrderAction extends WorkOrderAction {

    private static Logger logger = Logger.getLogger(MSPWorkOrderAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        logger.log(Level.INFO, "Inside MSPWorkOrderAction");
        WorkOrderForm fo = (WorkOrderForm) form;
        // Values tested below are editWO, updateWO, newWO, addWO, quickReq, TemplatePreview,
        // viewWO, mergeAsThdReq, jobSheetPrintWO, splitThdReq, and null, which has its own
        // branches.
        String woMode = request.getParameter("woMode");
        Long woAccountId = null;
        String woIdStr = request.getParameter("woID");
        Long woId = null;
        boolean isWorkOrderUpdate = false;
        // A non-numeric woID leaves woId null, and the exception is only printed. When woID is
        // absent, the string falls back to the form's work order id, but woId itself stays null.
        if (woIdStr != null) {
            try {
                woId = new Long(woIdStr);
                woAccountId = MSPDeskUtil.getInstance().getWOAccountId(woId);
            } catch (Exception ex) {
            	ex.printStackTrace();
            }
        } else {
            woIdStr = fo.getWorkOrderID();
        }
        Long oldWoAccountId = woAccountId;
        if (oldWoAccountId == null && woIdStr != null && woIdStr.matches("\\d+")) {
            oldWoAccountId = Long.parseLong(woIdStr);
        }
        
        // Only editWO acts inside this block, which needs either the SCP license check to pass or
        // an account found for the work order.
        if (ServiceDeskUtil.isSCPLicense() || woAccountId != null) {
            if ("editWO".equals(woMode)) { //NO I18N
                // Entry "1" of the thread-local map holds an account id as a string. When it is
                // "0", the form is filled from the work order's own account.
                HashMap map = MSPThreadLocal.get();
                String thdAccountId = (String) map.get("1");
                if ("0".equals(thdAccountId)) { //NO I18N
                    fo.setAccountID(woAccountId);
                    fo.setAccountName(AccountUtil.getInstance().getAccountName(woAccountId));
                }
                // Requesters are refused here with a localized failure message. For other users,
                // "1" is reset to "0" and woAccountId is cleared. The later editWO site list then
                // comes from the template path or from the account-0 lookup in
                // setSitesListInRequest.
                if (Boolean.parseBoolean(request.getParameter("changeAccount"))) { //NO I18N
                    logger.log(Level.FINE, "changeAccount request parameter is present");
                    String userType = HdServiceDeskUtil.getInstance().getUserTypeFromCache();
                    if ("Requester".equals(userType)) {
                        logger.log(Level.SEVERE, "changeAccount in request parameter is not permitted for Requester login");
                        HdServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.common.operation.autherror"), false);
                        return mapping.findForward("woListView");
                    }
                    map.put("1", "0"); //NO I18N
                    MSPThreadLocal.set(map);
                    woAccountId = null;
                    request.setAttribute("changeAccount", true);
                } else if ("0".equals(thdAccountId) && woAccountId != null) { //NO I18N
                    map.put("1", woAccountId + ""); //NO I18N
                    MSPThreadLocal.set(map);
                }
            }
        }
        // A requester with no UserDepartment row gets a department derived from the form's site.
        // The department row and the CMDB relationships are inserted together, and the CI tables'
        // site ids are updated. Nothing happens when siteId is null.
        if ("updateWO".equalsIgnoreCase(woMode)) {
            isWorkOrderUpdate = true;
            String userID = fo.getReqID();
            String siteId = fo.getSiteID();
            String deptId = null;
            try {
                if (siteId != null) {
                    // An absent UserDepartment row for this USERID is the only case that triggers
                    // the insert. Existing department links are left unchanged.
                    DataObject dob = DBUtilities.getInstance().getFieldValue("UserDepartment", "USERID", userID); //NO I18N
                    if (dob.getRow("UserDepartment") == null) { //NO I18N
                        deptId = MSPWorkOrderUtil.getInstance().getDepartmentId(siteId);
                        DataObject userDataObject = ResourcesUtil.getInstance().constructDataObject();
                        Row row = new Row("UserDepartment"); //NO I18N
                        row.set("DEPTID", new Long(deptId)); //NO I18N
                        // Long.parseLong throws on a non-numeric userID or deptId. That exception
                        // is caught below, so the update still goes on to the parent.
                        row.set("USERID", Long.parseLong(userID)); //NO I18N
                        userDataObject.addRow(row);

                        Long userCIId = CMDBUtil.getInstance().getCIIDForUser(Long.parseLong(userID));
                        // The relationship rows are added to the same DataObject as the department
                        // row, so the single add call below inserts them all.
                        userDataObject = CMDBUtil.getInstance().addUserDeptRelationships(userDataObject, new Long(deptId), userCIId);

                        logger.log(Level.FINE, "The DataObject to insert UserDepartment" + userDataObject);
                        ResourcesUtil.getInstance().add(userDataObject);

                        Object[] userIDobj = {userID};
                        // The single id is wrapped in an array because the CI update takes an
                        // array of user ids.
                        MSPCMDBUtil.getInstance().updateCITablesSiteIdForUserDeptChange(userIDobj, deptId);
                    }
                }
            } catch (Exception e) {
                // Failures are only logged. Delegation to the parent's update still happens
                // afterwards.
                logger.log(Level.SEVERE, "Exception occured in associating department to Requester" + e);
            }
        } else if ((request.getParameter("searchText") != null) && (!("".equals(request.getParameter("searchText"))))) { //NO I18N
            Long reqId = null;
            Long arcRequestId = null;
            try {
                reqId = new Long(request.getParameter("searchText")); //NO I18N
                // When the id resolves to an archived parent request, arcRequestId is non-null and
                // the account lookup below is skipped.
                arcRequestId = SDArchiveWOUtil.getInstance().getParentArchivedRequest(reqId);
            } catch (Exception e) {
                logger.log(Level.INFO, "Search Text obtained is a non mumeric string");
            }
            HashMap map = MSPThreadLocal.get();
            if (arcRequestId == null && reqId != null) {
                Long accountId = MSPDeskUtil.getInstance().getWOAccountId(reqId);
                if (accountId == null) {
                    // Handles the case where the searched id is the CHILD_WOID of a conversation
                    SelectQuery sq = new SelectQueryImpl(Table.getTable("Conversation")); //NO I18N
                    sq.addJoin(new Join("Conversation", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN)); //NO I18N
                    sq.addJoin(new Join("WorkOrder", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN)); //NO I18N
                    sq.addSelectColumn(Column.getColumn("Conversation", "*")); //NO I18N
                    sq.addSelectColumn(Column.getColumn("WorkOrder", "*")); //NO I18N
                    sq.addSelectColumn(Column.getColumn("AccountSiteMapping", "*")); //NO I18N
                    Criteria c = new Criteria(Column.getColumn("Conversation", "CHILD_WOID"), reqId, Criteria.EQUAL);
                    sq.setCriteria(c);
                    DataObject dobj = DataAccessUtil.getInstance().get(sq);
                    if (!dobj.isEmpty()) {
                        accountId = (Long) dobj.getRow("AccountSiteMapping").get("ACCOUNTID");
                    }
                }
                if (accountId != null) {
                    // The account is also stored in the session as WF_ACCOUNTID, in the same
                    // string form.
                    map.put("1", accountId.toString());   //Account ID
                    request.getSession().setAttribute("WF_ACCOUNTID",accountId.toString());
                }
            }
        } else {
            // All other modes, including those handled later, reach this branch. The contract flag
            // is set here, and a new SCP request may be pre-filled with the requester's own
            // account.
            setShowContractDetailsInRequest(request);
            if (ServiceDeskUtil.isSCPLicense() && "newWO".equals(woMode)) {
                setAccountForRequester(fo);
            }
        }
        // Resolves the account by id first, then by name. An id that maps to a name only updates
        // the name. Otherwise a non-blank typed name is looked up or created, and its id is
        // written to the form. A null id with a blank name only logs a warning, while id 0 with a
        // blank name logs nothing.
        if (ServiceDeskUtil.isSCPLicense() && ("addWO".equalsIgnoreCase(woMode) || "quickReq".equalsIgnoreCase(woMode) || Boolean.parseBoolean(request.getParameter("changeAccount")))) { //NO I18N
            Long accountId = fo.getAccountID();
            String accountName = null;
            if (accountId != null && accountId.longValue() != 0) {
                accountName = AccountUtil.getInstance().getAccountName(accountId);
                if (accountName != null) {
                    fo.setAccountName(accountName);
                }
            }
            logger.log(Level.FINE, "Checking for Account ID {0}", accountId);
            if (accountName == null) {
                accountName = fo.getAccountName();
                logger.log(Level.FINE, "Checking for Account Name {0}", accountName);
                if (accountName != null && !("".equals(accountName))) {
                    accountId = AccountUtil.getInstance().getOrCreateAccount(accountName);
                    fo.setAccountID(accountId);
                } else if (accountId == null) {
                    logger.log(Level.WARNING, "No Account name or Account ID present in Work Order form");
                }
            }
        }

        // The parent does the core work-order handling. Everything below only adds request data or
        // replaces the forward it returns.
        ActionForward af = super.execute(mapping, form, request, response);
        // When the userType parameter is absent it defaults to Technician, so only an explicit
        // Requester gets the single-site list.
        if ("TemplatePreview".equals(woMode)) { //NO I18N
            String uType = request.getParameter("userType");
            Long currentactualTechId = ServiceDeskUtil.getInstance().getUserId();
            uType = uType == null ? "Technician" : uType;
            if ("Requester".equals(uType)) {
                logger.log(Level.INFO, "womodesetting" + woMode);
                setSitesListForRequester(request, ServiceDeskUtil.getInstance().getUserId());
            }
        }
        // Sales rep users get a blank requester and account 0 after the parent has run. The
        // account name is set to the localized select-account prompt so that a choice has to be
        // made.
        if (ServiceDeskUtil.isSCPLicense() && "newWO".equals(woMode) && ServiceDeskUtil.getInstance().isSalesRepSDUserType()) { //NO I18N
            fo.setReqName("");
            fo.setReqID("0");
            fo.setAccountID(0l);
            fo.setAccountName(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requesterImportWiz.selectAccount"));// No I18N
        }
        if (woMode == null && UserAdminUtil.getInstance().isRequester(ServiceDeskUtil.getInstance().getUserId())) {
            setSitesListForRequester(request, ServiceDeskUtil.getInstance().getUserId());
        }
        // Picks the site list by mode. viewWO and mergeAsThdReq use the work order's account. A
        // null mode for an SDAccountManager also exposes the user's own site as siteId. editWO
        // exposes the work order's TEMPLATEID and uses the template-limited list only when
        // changing account on a templated request.
        if ("viewWO".equals(woMode) || "mergeAsThdReq".equals(woMode)) {
            setSitesListInRequest(request, woAccountId, woId);
        } else if (woMode == null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
            setSitesListInRequest(request, woAccountId, woId);
            Long acmSiteId = ServiceDeskUtil.getInstance().getRequesterSite(ServiceDeskUtil.getInstance().getUserId());
            request.setAttribute("siteId", acmSiteId);
        } else if ("editWO".equals(woMode)) {
            Long tempId = (Long) DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, Criteria.EQUAL), "TEMPLATEID");
            request.setAttribute("reqTemplate", tempId);
            if (tempId != null && Boolean.parseBoolean(request.getParameter("changeAccount"))) {
                setSitesListForTemplate(request, ServiceDeskUtil.getInstance().getUserId(), woId, tempId);
            } else {
                setSitesListInRequest(request, woAccountId, woId);
            }
        }
        // Runs for every mode, including those whose forward is replaced below.
        MSPWorkOrderUtil.getInstance().setSharedDetailsInRequest(request, woId, woMode);
        if ((woMode != null) && (woMode.equals("jobSheetPrintWO"))) { //NO I18N
            String descr = ""; //NO I18N
            String descrTemp = ""; //NO I18N
            String notClosedReq = ""; //  NO I18N 
            String jobSheetId = request.getParameter("jId");
            // A jId that is missing, empty or the literal text "null" selects the default job
            // sheet description.
            if ((jobSheetId == null) || (jobSheetId.equals("null")) || (jobSheetId.equals(""))) {
                descrTemp = JobSheetUtil.getInstance().getDefaultJobSheetDescription();
            } else {
                descrTemp = JobSheetUtil.getInstance().getJobSheetDescription(Long.parseLong(jobSheetId));
            }
            // The ids come from woId when it is set, or else from the comma-separated woIDJS
            // parameter. For example, "12,15" gives two pages.
            String[] woIds = new String[1];
            if (woId == null) {
                String woIdStrJS = request.getParameter("woIDJS");
                woIds = woIdStrJS.split(",");
            } else {
                woIds[0] = woId + "";
            }
            // Each work order is loaded and checked against its site, account, queue and owner.
            // The first unauthorized id redirects to the error page and returns null, so no
            // preview is produced for any of them.
            for (int i = 0; i < woIds.length; i++) {
                woId = new Long(woIds[i]);
                DataObject dobj = DataAccessUtil.getInstance().get(NotificationFactory.getInstance().getSelectQuery("Request", woId));
                Row woAccRow = dobj.getRow("WorkOrderAccountMapping"); // NO I18N
                Long siteID = (Long) dobj.getValue("WorkOrder", "SITEID", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, Criteria.EQUAL)); // NO I18N
                Long accountID = MSPDeskUtil.getInstance().getWOAccountId(woId);
                Long contractId = MSPBillingUtil.getInstance().getContractId(woId);
                Long queueID = (Long) dobj.getValue("QueueDefinition", "QUEUEID", (Criteria) null); // NO I18N
                Long techID = (Long) dobj.getValue("WorkOrderStates", "OWNERID", (Criteria) null); // NO I18N
                Long statusID = (Long) dobj.getValue("WorkOrderStates", "STATUSID", (Criteria) null); // NO I18N
                Boolean isUserPermitted = JobSheetUtil.getInstance().isUserPermittedForJobSheetPrintWO(siteID, accountID, queueID, techID);
                if (!isUserPermitted) { // Check Auth
                    response.sendRedirect("/jsp/AuthError.jsp"); // NO I18N
                    return null;
                }
                // A pending request without the jobsheet allow_anystatus setting gets no page. Its
                // id is appended with a trailing space, for example "15 ", and shown through
                // notClosedReq.
                if (HdServiceDeskUtil.getInstance().getIsPending(statusID) && !(ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("jobsheet", "allow_anystatus"))) { // NO I18N
                    notClosedReq += woId + " ";// No I18N
                } else {
                    // Every page after the first is appended behind a page-break paragraph. Each
                    // substitution call below then receives the whole accumulated text, not only
                    // the new page.
                    if (!descr.isEmpty()) {
                        descr = descr + "<p style='page-break-before: always;'>" + descrTemp; // Insert Page Break
                    } else {
                        descr = descrTemp;
                    }
                    // Placeholders are filled in a fixed order: request, account and its address,
                    // service plan, users, organization and its address, sub-account under SCP,
                    // time entries, notes, and requester signature.
                    descr = NotificationStringParser.getInstance().getNotificationString(dobj, descr, false, null, "Request"); //  NO I18N
                    DataObject accountDO = null;
                    if (accountID != null) {
                        accountDO = AccountUtil.getInstance().getAccountDetails(accountID);
                        descr = NotificationStringParser.getInstance().getNotificationString(accountDO, descr, false, null, "Account"); // NO I18N
                        descr = MSPNotificationStringParser.getInstance().getMspOrgAddress(descr, "AccountAddress", accountID);
                    } else {
                        descr = NotificationStringParser.getInstance().getNotificationString(dobj, descr, false, null, "Account"); // NO I18N
                        descr = MSPNotificationStringParser.getInstance().getMspOrgAddress(descr, "AccountAddress", accountID);
                    }
                    // The plan query is built from the contract id. When it returns no rows, the
                    // request's own DataObject is passed to the substitution instead.
                    DataObject planDO = DataAccessUtil.getInstance().get(JobSheetUtil.getInstance().getServicePlanSQL(contractId));
                    if (!(planDO.isEmpty())) {
                        descr = NotificationStringParser.getInstance().getNotificationString(planDO, descr); // No I18N
                    } else {
                        descr = NotificationStringParser.getInstance().getNotificationString(dobj, descr); // No I18N
                    }
                    Long requesterID = (Long) dobj.getValue("WorkOrder", "REQUESTERID", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, Criteria.EQUAL)); // NO I18N
                    SelectQueryImpl usersql = JobSheetUtil.getInstance().getUserSQLForJobSheet(woId);
                    DataObject usersDO = DataAccessUtil.getInstance().get(usersql);
                    descr = NotificationStringParser.getInstance().getNotificationString(usersDO, descr, false, null, "Users"); // No I18N
                    // accountID is reused here for the organization: the available organization
                    // under SCP, or else the MSP organization. This does not affect the next work
                    // order, because each iteration reloads accountID from its own id.
                    if (ServiceDeskUtil.isSCPLicense()) {
                        accountID = ServiceDeskUtil.getInstance().getAvailableOrganization();
                        accountDO = ServiceDeskUtil.getInstance().getOrganizationDO(accountID);
                    } else {
                        accountID = AccountUtil.getInstance().getMSPOrganization();
                        accountDO = AccountUtil.getInstance().getAccountDetails(accountID);
                    }
                    descr = NotificationStringParser.getInstance().getNotificationString(accountDO, descr, false, null, "MSPOrg"); // NO I18N
                    descr = MSPNotificationStringParser.getInstance().getMspOrgAddress(descr, "OrgAddress", accountID);
                    if (ServiceDeskUtil.isSCPLicense()) {
                        // The sub-account comes from the request's WorkOrderAccountMapping row.
                        // When it is null, the address call still runs with null and the request
                        // DataObject fills the SubAccount fields.
                        Long subAccID = (Long) woAccRow.get("SUBACCOUNTID");
                        if (subAccID != null) {
                            DataObject subAccDO = AccountUtil.getInstance().getAccountDetails(subAccID);
                            descr = MSPNotificationStringParser.getInstance().getMspOrgAddress(descr, "SubAccountAddress", subAccID);
                            descr = MSPNotificationStringParser.getInstance().getNotificationString(subAccDO, descr, false, null, "SubAccount");
                        } else {
                            descr = MSPNotificationStringParser.getInstance().getMspOrgAddress(descr, "SubAccountAddress", subAccID);
                            descr = MSPNotificationStringParser.getInstance().getNotificationString(dobj, descr, false, null, "SubAccount");
                        }
                    }
                    DataObject workLogDO = JobSheetUtil.getInstance().getWorkOrderChargesDO(woId);
                    descr = MSPNotificationStringParser.getInstance().replaceTimeEntry(descr, workLogDO, request);
                    TreeMap notesMap = MSPWorkOrderUtil.getInstance().getWONotes(woId, false);
                    descr = MSPNotificationStringParser.getInstance().replaceNotes(descr, notesMap);
                    // With signoff disabled, an empty table is passed, so replaceRequesterSign
                    // receives no signoff details.
                    Hashtable woHash = new Hashtable();
                    if (ServiceDeskUtil.getInstance().isSignoffEnabled()) {  // NO I18N
                        WorkOrderUtil.getInstance().getSignoffDetails(woHash, woId, false);	// No I18N
                    }
                    descr = MSPNotificationStringParser.getInstance().replaceRequesterSign(descr, woHash);
                }
            }
            // Cleaning runs once, on the joined HTML of all pages, after the loop.
            descr = StringUtil.getInstance().getCleanHTML(descr);
            request.setAttribute("notClosedReq", notClosedReq); //  NO I18N
            request.setAttribute("PrintPreview", descr);//NO I18N
            return mapping.findForward("printPreviewPage");//NO I18N
        } else if ((woMode != null) && (woMode.equals("splitThdReq"))) { //NO I18N
            // Only a viewReq forward is rewritten. For example, path P with woId 12 becomes
            // "P?workOrderID=12".
            if ("viewReq".equals(af.getName())) { //NO I18N
                String newPath = af.getPath() + "?workOrderID=" + woId;
                af = new ActionForward(newPath); //NO I18N
            }

        }

        return af;

    }

    /**
     * Builds a one-entry site list for the given requester and does nothing when sites are
     * disabled. A site that is present and not -1 is mapped to its name, and the list stays empty
     * if the name is not found. Otherwise key 0 gets the localized organization-default label in
     * the user's own locale. The result is exposed as siteArrayList with default 0.
     */
    private void setSitesListForRequester(HttpServletRequest request, Long userId) throws Exception {
        if (!HdServiceDeskUtil.getInstance().isSiteEnabled()) {
            return;
        }

        Long site = HdServiceDeskUtil.getInstance().getRequesterSite(userId);
        Map sites = new Hashtable(1);
        if (site != null && !site.equals(new Long(-1))) {
            String siteName = (String) HdServiceDeskUtil.getInstance().getAllSite().get(site);
            if (siteName != null) {
                sites.put(site, siteName);
            }
        } else {
            //The requester does not have any site
            ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
            sites.put(new Long(0), bundle.getString("sdp.admin.org.technician.organizationdefault"));
        }
        HdServiceDeskUtil.getAsArrayListWithDefault(sites, request, "siteArrayList", 0L);
    }

    /**
     * Builds a site list from the work order's account, or from the account-0 lookup with the
     * extra true flag when the account is null. The work order's current site is added by name
     * when it is missing, so it stays selectable.
     */
    private void setSitesListInRequest(HttpServletRequest request, Long woAccountId, Long woId) throws Exception {
        if (!HdServiceDeskUtil.getInstance().isSiteEnabled()) {
            return;
        }

        Map sitesList = null;
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if (woAccountId == null) {
            sitesList = AccountUtil.getInstance().getSitesForAccount(Long.valueOf(0), userId, true);
        } else {
            sitesList = AccountUtil.getInstance().getSitesForAccount(woAccountId, userId);
        }
        Long woSiteID = (Long) MSPWorkOrderUtil.getInstance().getWorkorderSiteId(woId);
        if (woSiteID != null && !(sitesList.containsKey(woSiteID))) {
            String siteName = ServiceDeskUtil.getInstance().getSiteName(woSiteID);
            sitesList.put(woSiteID, siteName);
        }
        HdServiceDeskUtil.getAsArrayListWithDefault(sitesList, request, "siteArrayList", 0L);
    }

    /**
     * The attribute is set only when the global setting is true and is otherwise left absent.
     */
    private void setShowContractDetailsInRequest(HttpServletRequest request) throws Exception {
        boolean showContractDetails = MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("AccountContractDetails", "SHOW_CONTRACT_DETAILS_IN_REQUEST"); // NO I18N
        if (showContractDetails) {
            request.setAttribute("showContractDetails", "true"); // NO I18N
        }
    }

    /**
     * Builds a site list from the accounts that both the template and the user share. For example,
     * template accounts {1,2,3} and user accounts {2,3,4} give {2,3}. A null template list uses
     * all of the user's accounts. An empty intersection leaves the map empty apart from the work
     * order's own site.
     */
    private void setSitesListForTemplate(HttpServletRequest request, Long userId, Long woId, Long tempId) throws Exception {
        if (!HdServiceDeskUtil.getInstance().isSiteEnabled()) {
            return;
        }

        Map sitesList = new HashMap();
        ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts(userId);
        ArrayList<Long> templateAccounts = MSPDeskUtil.getInstance().getAccountsForTemplate(tempId);
        if (null != templateAccounts) {
            // retainAll changes the list returned by getAccountsForTemplate in place.
            templateAccounts.retainAll(userAccounts);
        } else {
            templateAccounts = userAccounts;
        }
        if (templateAccounts != null) {
            int listSize = templateAccounts.size();
            if (listSize > 0) {
                Long[] templateAccountsArray = templateAccounts.toArray(new Long[listSize]);
                sitesList = (Map) AccountUtil.getInstance().getSitesForAccounts(templateAccountsArray, userId, true);
            }
        }
        Long woSiteID = (Long) MSPWorkOrderUtil.getInstance().getWorkorderSiteId(woId);
        if (woSiteID != null && !(sitesList.containsKey(woSiteID))) {
            String siteName = ServiceDeskUtil.getInstance().getSiteName(woSiteID);
            sitesList.put(woSiteID, siteName);
        }
        HdServiceDeskUtil.getAsArrayListWithDefault(sitesList, request, "siteArrayList", 0L);
    }

    /**
     * Applies only to requesters who are not sales reps. Their account id and name are copied to
     * the form, or the id is set to 0 when they have no account.
     */
    private void setAccountForRequester(WorkOrderForm form) throws Exception {
        Long currentUserId = ServiceDeskUtil.getInstance().getUserId();
        if (UserAdminUtil.getInstance().isRequester(currentUserId) && !ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
            Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(currentUserId);
            if (requesterAccount != null) {
                form.setAccountID(requesterAccount);
                form.setAccountName(AccountUtil.getInstance().getAccountName(requesterAccount));
            } else {
                form.setAccountID(0l);
            }
        }
    }
}
