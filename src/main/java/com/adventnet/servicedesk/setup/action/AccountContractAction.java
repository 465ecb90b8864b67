/*
 * Serves a Struts action that lists, shows, adds, edits, renews, terminates and print-previews
 * account contracts, and shows a contract's top-up page. It picks the path from the "mode" request
 * parameter or from a submitted add button. Each request first resolves the account id from the
 * session, a contractId parameter, the form or a renewed contract. It then loads the contract
 * together with its tax, expiry-notification, bill cycle, default-contract, escalation and
 * bill-rule rows in one joined query. Saves run inside one user transaction: addOrUpdateContract
 * writes the contract and its child rows, then attachments, taxes and the technicians to notify
 * are saved before commit. setAccountContractInfoInform copies a stored contract back into the
 * form and request for the JSP pages, and the details and print views add computed allowance and
 * status figures.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.task.AccountContractNotificationTask;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.mspdesk.util.TopUpPlanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.MSPAttachmentUtil;
import com.adventnet.servicedesk.setup.form.AccountContractForm;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.CommonUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
 * Action class which handles adding, editing, viewing, renewing and terminating account contracts
 *
 */

public class AccountContractAction extends Action
{
    private static Logger logger = Logger.getLogger("com.adventnet.mspdesk.billing.AccountContractAction");
    /**
     * Static flag that execute checks after addOrUpdateContract to choose the overlap failure
     * path. execute resets it to false before any save, and no other line here sets it. Because it
     * is static, one value is shared by every request this class handles.
     */
    private static boolean contractOverlap = false;
    /**
     * Values of the "mode" request parameter that execute dispatches on. A missing or unknown mode
     * falls through to the add/edit handling and then to the plain form display.
     */
    private static final String TERMINATE_CONTRACT_MODE = "terminateContract";
    private static final String RENEW_MODE = "renew";
    private static final String TOP_UP_PAGE_MODE = "topUpPage";
    private static final String VIEW_CONTRACT_DETAILS_MODE = "viewContractDetails";
    private static final String ADD_NEW_MODE = "addNew";
    private static final String PRINT_PREVIEW_MODE = "printPreview";
    private static final String LISTVIEW_MODE = "listView";

    /**
     * Resolves the account, puts tax types and date formats into the request, then handles the
     * request in one of three ways: a mode branch that returns early, the add/edit save when the
     * add button was submitted, or the default form or details display. Every path returns a named
     * forward from the mapping, and "AuthError" is returned for non-POST requests on the write
     * paths.
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws Exception
    {
        // Sets the admin tab label from the user's resource bundle before any branch, so every
        // forward can read it.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        String accountId = (String) request.getSession().getAttribute("persistentAccountId");

        String viewCont = request.getParameter("contractId");
        if (viewCont != null)
        {
        	// A contractId parameter takes precedence over the session account. The account is
        	// looked up from that contract, so the rest of execute works on the contract's own
        	// account.
        	accountId = Long.toString(MSPBillingUtil.getInstance().getAccountIdFromContId(new Long(viewCont)));
        }
        AccountContractForm f = (AccountContractForm) form;

        // Under an SCP license, a session account of "0" means no account is fixed, so a
        // persistentAccountId request parameter is used instead when one is sent.
        if (("0".equals(accountId)) && ServiceDeskUtil.isSCPLicense() ) 
        {
            if(request.getParameter("persistentAccountId") != null){
                accountId=request.getParameter("persistentAccountId");
            }
        }

        /* Populate the tax types and date formats into the request */
        sdUtil = ServiceDeskUtil.getInstance();
        // Puts the tax id and name strings into the request before any mode is handled, so every
        // page that shows a tax picker has them. new Long(accountId) throws NumberFormatException
        // if no account id was resolved or it is not numeric.
        setTaxtypesInRequest(request);
        Long accid = new Long(accountId);
        request.setAttribute("defaultDateFormats", MSPDeskUtil.getInstance().getDefaultDateFormatsList());

        String addButton = f.getAddButton();
        // An account id of 0 under SLA SCP falls back to the account on the form. If that is also
        // 0 and this is a new-contract submission (add button set, empty item id), the id is
        // resolved from the typed account name through AccountUtil. This resolution runs only for
        // POST requests.
        if (accid.longValue() == 0)
        {
            if(ServiceDeskUtil.getInstance().IS_SLA_SCP){
                accid = f.getAccountId();

                if ((accid.longValue() == 0) && (addButton != null) && ("".equals(f.getItemID())))
                {
                    if (!"POST".equalsIgnoreCase(request.getMethod()))
                    {
                        return mapping.findForward("AuthError");
                    }
                    String accountName = f.getAccountName();
                    if (accountName != null)
                    {
                        accid = AccountUtil.getInstance().getOrCreateAccount(accountName);

                    }
                }
            }
        }

        /**
         * Condition for dealing with the contract renew scenario
		 */
        if ((accid.equals(new Long(0))) && ("true".equals(request.getParameter("contRenew"))) && (request.getParameter("renewedContractId") != null))
        {
            // A renewal submitted without an account takes its account from the contract being
            // renewed, named by renewedContractId.
            String parentContId = request.getParameter("renewedContractId");
            accid = MSPBillingUtil.getInstance().getAccountIdFromContId(new Long(parentContId));
        }

        // activeCntId stays 0 throughout execute. It is the contract id used when no contractId
        // parameter is given, and the id whose CLOSEDDATE is read on the inactive-contract display
        // path.
        Long activeCntId = 0l;

        // Under an SCP license, the form shows the resolved account by id and name, so a failure
        // page redisplays the right account.
        if (accid != 0L && ServiceDeskUtil.isSCPLicense())
        {
            f.setAccountId(accid);
            f.setAccountName(AccountUtil.getInstance().getAccountName(accid));
        }

        Long contIdViewing = null;
        // Cleared on each request so a value left by an earlier request cannot send this save down
        // the overlap failure path.
        contractOverlap = false;
        if (viewCont != null)
        {
			// clicking on service item of that particular contract id
			contIdViewing = new Long(viewCont);
        }
        else
        {
            // Without a contractId parameter, contIdViewing takes activeCntId, which is 0. The
            // contract load below then finds no contract with id 0.
            contIdViewing = activeCntId;
        }

        /**
         * Condition for dealing with the contract edit scenario of all contract exclusively expired contract
         * We modify only the CONTRACTNAME attribute.
         */
        Boolean expiredContractEdit = false;
        // When the submitted item is an existing contract whose CLOSEDDATE has already passed, its
        // name is set on a freshly loaded DO. The expiredContractEdit flag then tells
        // addOrUpdateContract to keep the stored start date, service plan and round-off settings.
        DataObject operContDO = null;
        Row operContRow = null;
        if ( (f.getItemID() != null) && (!"".equals(f.getItemID())) && (isExpiredContract(new Long(f.getItemID()))) )
        {
            operContDO = getContractDO(new Long(f.getItemID()));
            operContRow = operContDO.getRow("AccountContract");
            operContRow.set("CONTRACTNAME", f.getContractName());
            operContDO.updateRow(operContRow);
            expiredContractEdit = true;
        }

        // Loads the contract once with all of its joined child rows. The mode branches and the
        // default display reuse this DO instead of querying again.
        DataObject contractDo = getContractDO(contIdViewing);
        // Fetches the account's default-contract mapping. When a mapping exists, the name of that
        // contract is shown on the form as the account default.
        DataObject defaultContractDO = MSPBillingUtil.getInstance().getDefaultContDO(accid);
        
        if (!defaultContractDO.isEmpty())
        {
            String defaultContractName = MSPBillingUtil.getInstance().getContractNameFromContractId((Long)defaultContractDO.getFirstValue("AccountToDefaultContract", "CONTRACTID"));
            f.setAccountDefaultContract(defaultContractName);
        }

        // mode is compared against the constants in order. Each matching branch fills the request
        // and returns its own forward, so the save code below runs only when mode is absent or
        // unknown.
        String mode = request.getParameter("mode");
        Long userID = sdUtil.getLoggedInUserID(request);
        if (mode != null){
            // The details view fills the form and adds the service plan and computed figures to
            // the request. It also records the contract in the user's recent items list.
            if (VIEW_CONTRACT_DETAILS_MODE.equals(mode)) {
                updateRequestForContractDetailsView(request, contIdViewing, f, contractDo, defaultContractDO);
                sdUtil.updateRecentItemsList(contIdViewing, "AccountContract", userID);
                return mapping.findForward("viewContractDetails");
            } else if (ADD_NEW_MODE.equals(mode)) {
                Hashtable hash1 = MSPBillingUtil.getInstance().getServicePlanNames();
                Hashtable hash2 = MSPBillingUtil.getInstance().getServicePlanTypes();
                ServiceDeskUtil.getAsArrayList(hash1, request, "servicePlanList");
                ServiceDeskUtil.getAsArrayList(hash2, request, "servicePlanType");
                request.setAttribute("BILL_RULE_DETAILS_JSON", CriteriaBasedBillingUtil.getBillRuleAndCostJSONObject());
                f.setBillRuleMap(CriteriaBasedBillingUtil.getInstance().initBillRuleMap(false));
                f.setCurrency(getDefaultCurrency());
                f.setRoundOffValue(getGlobalRoundOffValue());
                return mapping.findForward("accountContractPage");
            } else if (TERMINATE_CONTRACT_MODE.equals(mode)) {
                // Termination changes stored data, so it is refused for non-POST requests, as the
                // other write paths here are.
                if (!"POST".equalsIgnoreCase(request.getMethod()))
                {
                    return mapping.findForward("AuthError");
                }
                // After termination the contract is read again by id, so the details view shows
                // the new CLOSEDDATE and not the stale DO loaded earlier.
                terminateContract(request, contractDo);
                Long contractId = (Long) contractDo.getFirstValue("AccountContract", "CONTRACTID");
                contractDo = getContractDO(contractId);
                updateRequestForContractDetailsView(request, contractId, f, contractDo, defaultContractDO);
                return mapping.findForward(VIEW_CONTRACT_DETAILS_MODE);
            } else if (RENEW_MODE.equals(mode)) {
                // Renew fills the form from the existing contract with mode "renew". The start
                // date becomes the old expiry plus 1 ms and the item id is not set, so the later
                // submit goes through the add path as a new contract.
                setAccountContractInfoInform(contractDo, (AccountContractForm) form, request);

                Hashtable hash1 = MSPBillingUtil.getInstance().getServicePlanNames();
                Hashtable hash2 = MSPBillingUtil.getInstance().getServicePlanTypes();

                ServiceDeskUtil.getAsArrayList(hash1, request, "servicePlanList");
                ServiceDeskUtil.getAsArrayList(hash2, request, "servicePlanType");

                return mapping.findForward("accountContractPage");
            } else if (PRINT_PREVIEW_MODE.equals(mode)) {
                updateRequestForContractDetailsView(request, contIdViewing, f, contractDo, defaultContractDO);
                return mapping.findForward("printPreviewPage");
            } else if (TOP_UP_PAGE_MODE.equals(mode)) {
                // The top-up page reads contractId from the parameter again. For a rechargeable
                // plan, "Charge Per Hour" shows units as "Hours" and "Charge Per Incident" as
                // "Requests". Any other plan type leaves UNITS_TO_SHOW null.
                Long contractId = new Long(request.getParameter("contractId"));
                ServicePlanDetails spDet = MSPBillingUtil.getInstance().getServicePlanForContract(contractId);
                if (MSPBillingUtil.getInstance().isRechargeableServicePlan(spDet.getServicePlanId())){
                    request.setAttribute("TOPUP_PLANS", TopUpPlanUtil.getInstance().getTopUpPlans(spDet.getServicePlanId()));
                    String unitsToShow = null;
                    if ("Charge Per Hour".equals(spDet.getPlanType())){
                        unitsToShow = "Hours";
                    } else if ("Charge Per Incident".equals(spDet.getPlanType())){
                        unitsToShow = "Requests";
                    }
                    request.setAttribute("UNITS_TO_SHOW", unitsToShow);
                } else{
                    request.setAttribute("NON_RECHARGEABLE", true);
                }
                return mapping.findForward("topUpPage");
            } else if (LISTVIEW_MODE.equals(mode)) {
                // The list view needs only the plan lists, the default currency and the round-off
                // value on the form. The contracts themselves are not loaded in this branch.
                Hashtable hash1 = MSPBillingUtil.getInstance().getServicePlanNames();
                Hashtable hash2 = MSPBillingUtil.getInstance().getServicePlanTypes();

                ServiceDeskUtil.getAsArrayList(hash1, request, "servicePlanList");
                ServiceDeskUtil.getAsArrayList(hash2, request, "servicePlanType");

                f.setCurrency(getDefaultCurrency());
                f.setRoundOffValue(getGlobalRoundOffValue());
                return mapping.findForward("viewContractListPage");
            }
        }

        /**
         * The next part after this checks for the add/edit from AccountContractForm page
         */

        if (addButton != null)
        {

            // Add/edit submission. Writes are refused for GET and other non-POST methods before
            // any transaction starts.
            if (!"POST".equalsIgnoreCase(request.getMethod()))
            {
                return mapping.findForward("AuthError");
            }
            try
            {
                // Collects the audit text built during the save. It is written to the system log
                // only after the commit succeeds.
                StringBuilder elStr = new StringBuilder();

                // Every write until commit runs inside this transaction, including the contract,
                // attachments, taxes and technicians. Each catch below rolls it back before
                // redisplaying the form.
                ResourcesUtil.getInstance().getUserTransaction().begin();

                String renewal = request.getParameter("contRenew");
                boolean isRenewal = false;
                if ("true".equals(renewal))
                {
                    isRenewal = true;
                }

                // A renewal, or an empty item id, always creates a new contract row, even when the
                // form was filled from an existing contract. Only a non-empty item id without
                // renewal updates that contract.
                if ((isRenewal) || ("".equals(f.getItemID())))
                {
                    contractDo = addOrUpdateContract(f, accid, elStr, true, false, request);
                }
                else
                {
                    contractDo = addOrUpdateContract(f, accid, elStr, false, expiredContractEdit, request);
                }

                // On overlap the transaction is rolled back and the form is shown again with the
                // plan lists and default currency, keeping the values the user submitted.
                if (contractOverlap)
                {
                    ServiceDeskUtil.rollback("Exception occured while adding/updating account contract");
                    ServiceDeskUtil.addFailureMessage(request,
                            ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.contract.failure.overlap"),
                            false);
                    Hashtable hash1 = MSPBillingUtil.getInstance().getServicePlanNames();
                    Hashtable hash2 = MSPBillingUtil.getInstance().getServicePlanTypes();

                    ServiceDeskUtil.getAsArrayList(hash1, request, "servicePlanList");
                    ServiceDeskUtil.getAsArrayList(hash2, request, "servicePlanType");

                    f.setCurrency(getDefaultCurrency());
                    return mapping.findForward("accountContractPage");
                }
                else
                {
                    contIdViewing = (Long) contractDo.getRow("AccountContract").get("CONTRACTID");
                }
                // Builds the submitted attachment ids with their visibility flags. For a renewal
                // whose parent contract has attachments, the map is passed through
                // getNewAttachmentIdsForRenew, so the parent's files are saved under the new
                // contract id.
                HashMap<Long, Boolean> attachmentsMap = getAttachmentsList(request);
                if ((isRenewal) && (request.getParameter("renewedContractId") != null) && ("true".equals(request.getParameter("contRenew"))))
                {
                    Long parentContract = Long.valueOf(request.getParameter("renewedContractId"));
                    if (MSPBillingUtil.getInstance().contractHasAttachment(parentContract, true))
                    {
                        attachmentsMap = MSPBillingUtil.getInstance().getNewAttachmentIdsForRenew(parentContract, attachmentsMap);
                    }
                }
                MSPAttachmentUtil.getInstance().saveAttachments("accountcontracts", contIdViewing, null, attachmentsMap, null);

                // ContractTax rows are synchronised only for a taxable service plan. For other
                // plans any existing tax rows are left as they are.
                if (MSPBillingUtil.getInstance().isTaxableServicePlan(f.getServicePlanId()))
                {
                    saveContractTax(f, contIdViewing, elStr, contractDo);
                }

                saveTechniciansToBeNotified(f, contIdViewing);

                // Committed only after attachments, taxes and technicians are saved, so the audit
                // text in elStr is complete when it is logged.
                ResourcesUtil.getInstance().getUserTransaction().commit();
                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString(
                        "sdp.msp.admin.contract.updatecontract.success"));
                ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Account Contract", elStr.toString(), "", 2, 1);
                sdUtil.updateRecentItemsList(contIdViewing, "AccountContract", userID);
            }
            catch (DataAccessException e)
            {
                // A DataAccessException rolls back the whole save, then the form is rebuilt
                // differently for a new contract and for an existing one.
                ServiceDeskUtil.rollback("Exception occured while adding/updating account contract");

                logger.log(Level.SEVERE, "DataAccessException occured while adding/updating account contract", e);
                // For a failed new contract, the plan lists are reloaded, the bill-rule cost
                // fields on the form are cleared and the bill-rule map is rebuilt. The other typed
                // values stay on the form.
                if (f.getItemID().equals(""))
                {
                    Hashtable hash1 = MSPBillingUtil.getInstance().getServicePlanNames();
                    Hashtable hash2 = MSPBillingUtil.getInstance().getServicePlanTypes();

                    ServiceDeskUtil.getAsArrayList(hash1, request, "servicePlanList");
                    ServiceDeskUtil.getAsArrayList(hash2, request, "servicePlanType");
                    setFormValueNull(f);
                    f.setBillRuleMap(CriteriaBasedBillingUtil.getInstance().initBillRuleMap(false));
                    request.setAttribute("BILL_RULE_DETAILS_JSON", CriteriaBasedBillingUtil.getBillRuleAndCostJSONObject());
                }

                if (!f.getItemID().equals(""))
                {
                    // For a failed edit, the form is reloaded from the stored contract, so the
                    // user's unsaved changes are replaced by the stored values. The expired flag
                    // is set again so the page keeps its limited editing.
                    setAccountContractInfoInform(getContractDO(new Long(f.getItemID())), (AccountContractForm) form, request);

                    ServicePlanDetails servicePlanDetails = MSPBillingUtil.getInstance().getServicePlanForContract(new Long(f.getItemID()));
                    f.setServicePlanName(servicePlanDetails.getServicePlanName());
                    if (isExpiredContract(new Long(f.getItemID())))
                    {
                        request.setAttribute("isExpiredCont", true);
                    }

                }

                // Maps the message of the thrown DataAccessException to a user message. "Duplicate
                // Contract Name" comes from addOrUpdateContract, and the product-overlap message
                // is checked only under an SCP license.
                if ("Duplicate Contract Name".equals(e.getMessage()))
                {
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString(
                            "sdp.msp.admin.contract.duplicateContractName"), false);
                }
                else if (ServiceDeskUtil.isSCPLicense() && "Overlapping Contract for Same Product".equals(e.getMessage()))
                {
                    //add failure message for plan overlap
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString(
                            "scp.contract.product.overlap.error"), false);
                }
                else
                {
                    ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString(
                            "sdp.msp.admin.contract.updatecontract.failure.defaulterror"), false);
                }

                return mapping.findForward("accountContractPage");
            }
            catch (Exception e)
            {
                // Any other failure rolls back, logs and returns to the form with a generic error,
                // without reloading plan lists or stored values.
                ServiceDeskUtil.rollback("Exception occured while adding/updating account contract");

                logger.log(Level.SEVERE, "Exception occured while adding/updating account contract", e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString(
                        "sdp.msp.admin.contract.updatecontract.failure.defaulterror"), false);
                return mapping.findForward(FORM_FORWARD);
            }
        }

        // Default display. It is reached when no mode matched and either no add button was sent or
        // the save succeeded.
        if (isExpiredContract(contIdViewing))
        {
        	request.setAttribute("isExpiredCont", true );	
        }
        // ISACTIVECONTRACT decides the page: an inactive contract that has not expired gets the
        // plan pickers and bill-rule map for editing, while an active one is only flagged for the
        // JSP.
        boolean current = (Boolean) contractDo.getRow("AccountContract").get("ISACTIVECONTRACT");
        setAccountContractInfoInform(contractDo, (AccountContractForm) form, request);
        if (!current)
        {
            f.setActiveContractId(activeCntId);
            // Reads the CLOSEDDATE of contract activeCntId, using 0 when no value is found.
            Long stDate = (Long) DBUtilities.getInstance().getResultObject("AccountContract", new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), activeCntId, Criteria.EQUAL), "CLOSEDDATE");
            if (stDate == null)
            {
                stDate = 0L;
            }

            // Plan pickers are prepared only for a contract that is neither active nor expired,
            // because addOrUpdateContract does not change the service plan of active or expired
            // contracts.
            if (!isExpiredContract(contIdViewing))
            {
                Hashtable hash1 = MSPBillingUtil.getInstance().getServicePlanNames();
                Hashtable hash2 = MSPBillingUtil.getInstance().getServicePlanTypes();
                ServiceDeskUtil.getAsArrayList(hash1, request, "servicePlanList");
                ServiceDeskUtil.getAsArrayList(hash2, request, "servicePlanType");
                f.setBillRuleMap(CriteriaBasedBillingUtil.getInstance().initBillRuleMap(true));
                request.setAttribute("BILL_RULE_DETAILS_JSON", CriteriaBasedBillingUtil.getBillRuleAndCostJSONObject());
            }
        }
        else{
            request.setAttribute("isActiveContract", true);
        }

        ServicePlanDetails servicePlanDetails = MSPBillingUtil.getInstance().getServicePlanForContract(contIdViewing);
        f.setServicePlanName(servicePlanDetails.getServicePlanName());
        // After a successful save, the contract is read again by its saved id and the details view
        // is shown. Without a save, the editable form page is returned.
        if (addButton != null)
        {
            contractDo = getContractDO(contIdViewing);
            updateRequestForContractDetailsView(request, contIdViewing, f, contractDo, defaultContractDO);
            return mapping.findForward("viewContractDetails");
        }
        else
        {
            return mapping.findForward("accountContractPage");
        }
    }

    /**
     * Closes an active contract immediately by setting CLOSEDDATE to now, then runs the contract
     * notification task. Success and failure are reported as request messages rather than thrown.
     */
    private void terminateContract(HttpServletRequest request, DataObject contractDo) throws Exception{
        try {
            Long userID = ServiceDeskUtil.getInstance().getLoggedInUserID(request);
            Row row = contractDo.getRow("AccountContract");
            if (row != null)
            {
                // Only an active contract is terminated. Any other contract gets a failure message
                // and no change.
                Boolean isActive = (Boolean) row.get("ISACTIVECONTRACT");

                Long contractId = (Long) row.get("CONTRACTID");
                if (isActive)
                {
                    try {
                        ResourcesUtil.getInstance().getUserTransaction().begin();
                        // setAccountContractInfoInform shows the closed date when it differs from
                        // the expiry, so this early CLOSEDDATE is what marks the contract as
                        // terminated on later views.
                        row.set("CLOSEDDATE", System.currentTimeMillis());
                        contractDo.updateRow(row);
                        ResourcesUtil.getInstance().update(contractDo);
                        // The notification task runs inside the same transaction as the update. If
                        // it throws, the new closed date is rolled back together with it.
                        AccountContractNotificationTask task = new AccountContractNotificationTask();
                        task.executeTask(null, contractId);
                        ResourcesUtil.getInstance().getUserTransaction().commit();
                        ServiceDeskUtil.addSuccessMessage(request,
                                ResourcesUtil.getInstance().getResourceBundle(request).getString("msp.contract.terminate.success.message"));
                        ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Account Contract", "User : " + userID + " Terminating Contract, Contract Id : " + contractId, "", 2, 2);
                    } catch (Exception e) {
                        ServiceDeskUtil.rollback("Exception occured Terminating contract");
                        logger.log(Level.SEVERE, "Exception while terminating Contract", e);
                        ServiceDeskUtil.addFailureMessage(request,
                                ResourcesUtil.getInstance().getResourceBundle(request).getString("msp.contract.terminate.failure.defaulterror"), false);
                    }
                } else {
                    ServiceDeskUtil.addFailureMessage(
                            request,ResourcesUtil.getInstance().getResourceBundle(request).getString("msp.terminate.inactive.contract.error"),
                            false);
                }
            }
        } catch (Exception e) {
            // Catches failures outside the transaction, such as reading the user id or the
            // contract row, and reports the same generic termination error.
            logger.log(Level.SEVERE, " Exception while terminating Contract", e);
            ServiceDeskUtil.addFailureMessage(request,
                    ResourcesUtil.getInstance().getResourceBundle(request).getString("msp.contract.terminate.failure.defaulterror"), false);
        }
    }

    /**
	 * Checks if contract is expired or not
	 * @param contractId - id of the contract to check for
	 * @return - a boolean telling whether the contract is expired or not. True - expired | False - active
	 * @throws Exception - a common exception since its a method which is going to be widely used
	 */
    private boolean isExpiredContract(Long contractId) throws Exception
    {
        // Loads the full contract DO, then filters its AccountContract row by CLOSEDDATE earlier
        // than now in memory. The result is true for contracts terminated early as well as those
        // past expiry, because both have a past closed date. A contract id with no row gives
        // false.
        DataObject dob = getContractDO(contractId);
        Criteria crit = new Criteria(Column.getColumn("AccountContract", "CLOSEDDATE"), System.currentTimeMillis(), Criteria.LESS_THAN);
        Object contId = dob.getValue("AccountContract", "CONTRACTID", crit);
        if (contId != null)
        {
            return true;
        }
        return false;
    }

    /**
     *
     * @param f -
     *            Form object that is returned
     * @param accountId -
     *            id of the account to add the contract to
     * @param elStr -
     *            StringBuilder object of the logs to be displayed
     * @param addContract -
     *            boolean value showing the current operation is added or update
     * @param expiredEdit -
     *            boolean value showing that the contract is expired and only the name of the contract is to be changed
     * @param req -
     *            HttpServletRequest
     * @return contractDO
     * @throws Exception
     */
    private DataObject addOrUpdateContract(AccountContractForm f, Long accountId, StringBuilder elStr, boolean addContract, boolean expiredEdit, HttpServletRequest req)
            throws Exception
    {
        // Builds or loads the contract row, validates the name and overlap, and fills its fields
        // from the form. It then sets activation and default-contract rows, adds the notification
        // and history rows, and saves everything with one add or update call. Failures are thrown
        // to execute, which rolls back the surrounding transaction.
        Row operContRow = null;
        DataObject operContDO = null;
        DataObject oldDO = null;
        boolean isActiveEdit = false; // checks if the contract is currently active and editing
        // The start date comes from the form first. When an active or expired contract is edited,
        // it is replaced by the stored STARTDATE, so those contracts keep their original start.
        Long startLong = MSPBillingUtil.getInstance().getContractStartLong(f.getStartDate());
        if (addContract)
        {
            // A new row gets its account and creation time here. Its CONTRACTID is generated later
            // by fillGeneratedValues, once the row is in the DO.
            operContRow = new Row("AccountContract");
            operContRow.set("ACCOUNTID", accountId);
            operContRow.set("CREATEDDATE", System.currentTimeMillis());
            operContDO = ResourcesUtil.getInstance().constructDataObject();
            elStr.append("Account Contract Information is added").append("\n");
        }
        else
        {
            // Editing requires a numeric item id. isActiveEdit records that the contract is
            // currently active, which freezes its plan, start date and round-off settings and
            // leaves ISACTIVECONTRACT untouched.
            Long contId = new Long(f.getItemID());
            operContDO = getContractDO(contId);
            oldDO = (DataObject) operContDO.clone();
            operContRow = operContDO.getRow("AccountContract");
            isActiveEdit = (Boolean) operContRow.get("ISACTIVECONTRACT");
            if (isActiveEdit || expiredEdit)
            {
                startLong = (Long) operContRow.get("STARTDATE");
            }
            elStr.append("Updating Account Contract Information for Contractid ").append(contId).append("\n");
        }

        // An account id of 0 is resolved from the edited contract. For a new contract the item id
        // is empty, so new Long("") would throw NumberFormatException here.
        if (accountId == 0)
        {
            accountId = MSPBillingUtil.getInstance().getAccountIdFromContId(new Long(f.getItemID()));
        }

        /* Sets the expiry time to the last millisecond of the expiry day */
        String expiryDate = f.getExpiryDate();
        // Moves the expiry to the last millisecond of the chosen day. Day D is parsed at midnight,
        // set to 23:59:59, formatted and converted back to milliseconds, and 999 ms is added, so
        // the next day begins 1 ms after the stored expiry.
        GregorianCalendar cal = new GregorianCalendar(Locale.US);
        cal.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(expiryDate));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        expiryDate = format.format(cal.getTime());
        Long expiryLong = new Long(DateTime.dateInLong(expiryDate, "yyyy-MM-dd HH:mm:ss")) + 999;
        String contractName = f.getContractName();
        // Fetches contracts of this account matching the name for the new period. On edit, the
        // contract being edited is removed from that in-memory result so it does not count as its
        // own duplicate. Any remaining row aborts the save with a DataAccessException whose
        // message execute matches.
        DataObject duplicateContractDO = MSPBillingUtil.getInstance().getContractDOContainsContractName(accountId, contractName, startLong, expiryLong);

        if(!addContract && duplicateContractDO!=null )
        {
            Criteria duplicateContractCrit = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), Long.valueOf(f.getItemID()), Criteria.EQUAL);
            duplicateContractDO.deleteRows("AccountContract", duplicateContractCrit);
        }

        if (duplicateContractDO != null && !duplicateContractDO.isEmpty())
        {
            throw new DataAccessException("Duplicate Contract Name");
        }

        if (ServiceDeskUtil.isSCPLicense()){
            // Overlap hook run only under an SCP license, before any field is written. In this
            // class checkProductOverLap returns without doing anything.
            checkProductOverLap(f, startLong, expiryLong, addContract);
        }

        operContRow.set("EXPIRYDATE", expiryLong);
        operContRow.set("CONTRACTNAME", f.getContractName());
        operContRow.set("CONTRACTNO", f.getContractNo());
        // A blank or whitespace-only pay-before value clears PAYBEFORE to null instead of storing
        // an empty string.
        if ((f.getPayBeforeDays() != null) && (!"".equals(f.getPayBeforeDays().trim())))
        {
            operContRow.set("PAYBEFORE", f.getPayBeforeDays());
        }
        else
        {
            operContRow.set("PAYBEFORE", null);
        }
        operContRow.set("REPORTDATEFORMAT", f.getDateFormat());
        operContRow.set("DESCRIPTION", f.getDescription());

        /* Get Billing date from Service Plan */
        Long servicePlanId = new Long(f.getServicePlanId().longValue());
        // The billing date depends on the plan's time period. Weekly plans store the parsed next
        // billing date in milliseconds, ContractLength plans store 0, and other plans store the
        // form's billing date value.
        ServicePlanDetails spDetails = MSPBillingUtil.getInstance().getServicePlan(servicePlanId);
        if("Weekly".equals(spDetails.getTimePeriod())){
            long nextBillingDate = DateTime.dateInLong(f.getNextBillingDate(), "yyyy-MM-dd");
            operContRow.set("BILLINGDATE", nextBillingDate);
        }
        else if("ContractLength".equals(spDetails.getTimePeriod())){
            operContRow.set("BILLINGDATE", 0l);  /* Length of the contract cannot have an explicit billing date */
        }
        else{
            operContRow.set("BILLINGDATE", f.getBillingDate());
        }
        // When plan costs are overridden, a "Fixed Charge" plan stores Long.MAX_VALUE as its
        // allowance, and other plans store the form allowance or 0. The base charge defaults to
        // 0.00. The bill-rule rows are written into operContDO by MSPBillingUtil.
        operContRow.set("OVERRIDESPCOST", f.getOverrideSPCost());
        if(f.getOverrideSPCost()){
            if (!"Fixed Charge".equals(spDetails.getPlanType())){
                if(f.getAllowance() != null){
                    operContRow.set("ALLOWANCE", f.getAllowance());
                }
                else{
                    operContRow.set("ALLOWANCE", 0l);
                }
            }
            else{
                operContRow.set("ALLOWANCE", Long.MAX_VALUE);
            }
            if (f.getBaseCharge() != null){
                operContRow.set("BASECHARGE", f.getBaseCharge());
            }
            else{
                operContRow.set("BASECHARGE", 0.00);
            }
            MSPBillingUtil.getInstance().setFormValuesInSPToBillruleRow(f, operContDO, "AccountContract", operContRow.get("CONTRACTID"),
                    spDetails.getPlanType(), spDetails.getDiffrentialPricing(), spDetails.getBillingMode(), spDetails.getBlockRequest(), addContract);
        }
        // BILLSENT and ISNOTIFIED are reset to false on every save, edits included, so billing and
        // usage notices are decided again after any change.
        operContRow.set("BILLINGEMAILID", f.getBillingEmail());
        operContRow.set("CURRENCY", f.getCurrency());
        operContRow.set("BILLSENT", false);
        operContRow.set("USAGENOTIFYLIMIT", f.getUsageLimit());
        operContRow.set("USAGENOTIFYEMAIL", f.getUsageNotifyEmail());
        operContRow.set("ISNOTIFIED", false);
        operContRow.set("DISCOUNTRATE", f.getDiscountRate());
        operContRow.set("BILLINGREPORTTYPE", f.getBillingReportType());

        // These fields are written only for new contracts, renewals and edits of contracts not yet
        // started. BILLUNCLOSED is set only for "Charge Per Hour" plans, with null stored as
        // false. ROUNDOFF_TS holds the round-off value when the plan allows rounding and the
        // checkbox is on, and null otherwise.
        if((!isActiveEdit) && (!expiredEdit)){
            operContRow.set("SERVICEPLANID", f.getServicePlanId());
            operContRow.set("STARTDATE", startLong);
            if (spDetails.getPlanType().equals("Charge Per Hour")) {
                if (f.getBillUnclosed() == null) {
                    operContRow.set("BILLUNCLOSED", false);
                } else {
                    operContRow.set("BILLUNCLOSED", f.getBillUnclosed());
                }
            }
            if (MSPBillingUtil.getInstance().canRoundOff(MSPBillingUtil.getInstance().getServicePlan(servicePlanId)))
            {
                if (f.getRoundOffTimeSpent() != null && f.getRoundOffTimeSpent())
                {
                    operContRow.set("ROUNDOFF_TS", f.getRoundOffValue());
                }
                else
                {
                    operContRow.set("ROUNDOFF_TS", null);
                }
            }
        }
        /* Closed date defaults to the expiry date */
        Long time = System.currentTimeMillis();
        // CLOSEDDATE equals the expiry unless a contract is terminated, and each save sets it to
        // the new expiry.
        operContRow.set("CLOSEDDATE", expiryLong);
        if (addContract)
        {
            // The new row is added before fillGeneratedValues so that CONTRACTID is generated and
            // can be copied into the child rows below. An edited row is already in the DO.
            operContDO.addRow(operContRow);
        }
        DataAccess.fillGeneratedValues(operContDO);
        Object contId = operContDO.getRow("AccountContract").get("CONTRACTID");
        String isDefault = f.getDefaultContract();
        Row operRow = null;
        DataObject defContDo = MSPBillingUtil.getInstance().getDefaultContDO(accountId);
        // The default-contract mapping is touched only under an MSP license and only for a
        // contract that has already started. With no mapping, this contract becomes the default in
        // operContDO. With an existing mapping, it is moved to this contract only when the form
        // checkbox is "on".
        if (ServiceDeskUtil.isMSPLicense() && startLong<=System.currentTimeMillis())
        {
            if(defContDo.isEmpty())
            {
                operRow = new Row("AccountToDefaultContract");
                operRow.set("ACCOUNTID",accountId);
                operRow.set("CONTRACTID",contId);
                operContDO.addRow(operRow);   
            }
            else
            {
            	if("on".equals(isDefault))
                {
                    operRow = defContDo.getRow("AccountToDefaultContract");
                    operRow.set("CONTRACTID",contId);
                    defContDo.updateRow(operRow);                    
                }
            }
        }
        // A contract is activated when now lies within [start, expiry] and it was not already
        // active. For example, a start earlier today and an expiry next month activate it and add
        // one BillCycle row for the account.
        if ((time >= startLong) && (time <= expiryLong) && (!isActiveEdit))
        {
            operContRow.set("ISACTIVECONTRACT", true);
            /* Account Bill cycle generation */
            DataObject dob = ResourcesUtil.getInstance().constructDataObject();
            Row billCycleRow = MSPBillingUtil.getInstance().addBillCycleRow(contId, accountId);
            dob.addRow(billCycleRow);
            operContDO.merge(dob);

            // An expired contract whose new dates make it current again gets ISNOTIFIED cleared
            // and CONSUMEDDURINGTOPUP set to -1. Any other newly activated contract triggers
            // checkLastAccountWorkorder for the account instead.
            if (expiredEdit)
            {
                operContRow.set("ISNOTIFIED", false);
                operContRow.set("CONSUMEDDURINGTOPUP", -1L);
            }
            else
            {
                MSPBillingUtil.getInstance().checkLastAccountWorkorder(accountId);
            }
        }
        DataObject resultCont = null;

        if(ServiceDeskUtil.isSCPLicense()){
            // SCP hook given the fully built DO and the add flag before saving. In this class
            // handleAddOrUpdateContractForSCP returns without doing anything.
            this.handleAddOrUpdateContractForSCP(f, operContDO, addContract);
        }

        /* Calling the preExpDate postExpDate update */
        DataObject historyDo = ResourcesUtil.getInstance().constructDataObject();
        // Adding creates the two notification rows and a CREATE history entry, then inserts
        // everything with one add. Editing updates the row and notification rows, records an
        // UPDATE history entry with a diff, appends changes to the audit text and saves with one
        // update. The audit step reads original values, so it runs before the DO is sent to
        // update.
        if(addContract){
            setExpDetailsInDO(expiryLong, f, addContract, operContDO);
            MSPBillingUtil.getInstance().addEntityHistory("AccountContract", contId, historyDo, "CREATE");
            operContDO.merge(historyDo);
            resultCont = ResourcesUtil.getInstance().add(operContDO);
        }
        else
        {
            operContDO.updateRow(operContRow);
            setExpDetailsInDO(expiryLong, f, addContract, operContDO);
            MSPBillingUtil.getInstance().addEntityHistory("AccountContract", contId, historyDo, "UPDATE");
            MSPBillingUtil.getInstance().addEntityHistoryDiff("AccountContract", operContDO, historyDo);
            addDetailsToErrorLog(operContDO, elStr);
            operContDO.merge(historyDo);
            resultCont = ResourcesUtil.getInstance().update(operContDO);
        }
        // An existing default mapping is saved separately from the contract. Its row changed above
        // only when the checkbox was "on". A newly created mapping row was already inserted as
        // part of operContDO.
        if(!defContDo.isEmpty())
        {
            ResourcesUtil.getInstance().update(defContDo);
        }                    
        return resultCont;
    }

    /**
	 * Sets the pre and post expiry notification rows in the contract DO
	 * @throws Exception 
	 */
    private void setExpDetailsInDO(Long expiryLong, AccountContractForm f, boolean addContract, DataObject operContDO) throws Exception{

        // A new contract gets a pre-expiry and a post-expiry row keyed by the generated
        // CONTRACTID. An edit finds the existing rows by NOTIFICATIONTYPE in the DO loaded by
        // getContractDO, so both rows must be present there.
        Row preNotifyRow = null;
        Row postNotifyRow = null;

        if (addContract) {
            Object contId = operContDO.getRow("AccountContract").get("CONTRACTID");
            preNotifyRow = new Row("AccContExpNotification");
            postNotifyRow = new Row("AccContExpNotification");
            preNotifyRow.set("CONTRACTID", contId);
            postNotifyRow.set("CONTRACTID", contId);
            preNotifyRow.set("NOTIFICATIONTYPE", "Acc_Cont_Pre_Notify");
            postNotifyRow.set("NOTIFICATIONTYPE", "Acc_Cont_Post_Notify");
        }
        else{
            preNotifyRow = operContDO.getRow("AccContExpNotification", new Criteria(Column.getColumn("AccContExpNotification", "NOTIFICATIONTYPE"), "Acc_Cont_Pre_Notify", Criteria.EQUAL));
            postNotifyRow = operContDO.getRow("AccContExpNotification", new Criteria(Column.getColumn("AccContExpNotification", "NOTIFICATIONTYPE"), "Acc_Cont_Post_Notify", Criteria.EQUAL));
        }

        /* Pre Expiry Notification Row */
        Long beforeDaysLong = new Long(f.getPreExpiryDays().longValue() * 24 * 60 * 60 * 1000);
        // Days become milliseconds before the offset is applied. For 3 pre-expiry days the offset
        // is 3*24*60*60*1000 = 259200000, so NOTIFYDATE is the expiry minus that amount. The post
        // row adds its own offset to the expiry in the same way.
        Long preExpDate = expiryLong - beforeDaysLong;
        preNotifyRow.set("EMAILADDRESS", f.getPreExpiryEmail());
        preNotifyRow.set("ISNOTIFIED", false);
        preNotifyRow.set("NOTIFYDATE", preExpDate);

        /* Post Expiry Notification Row */
        Long afterDaysLong = new Long(f.getPostExpiryDays().longValue() * 24 * 60 * 60 * 1000);
        Long postExpDate = expiryLong + afterDaysLong;
        postNotifyRow.set("EMAILADDRESS", f.getPostExpiryEmail());
        postNotifyRow.set("ISNOTIFIED", false);
        postNotifyRow.set("NOTIFYDATE", postExpDate);

        // ISNOTIFIED is reset on both rows, so a changed expiry or day count sends the notices
        // again. New rows are added and existing rows updated in the caller's DO, which is saved
        // later.
        if (addContract) {
            operContDO.addRow(preNotifyRow);
            operContDO.addRow(postNotifyRow);
        } else {
            operContDO.updateRow(preNotifyRow);
            operContDO.updateRow(postNotifyRow);
        }
    }

    /**
	 * Function saves the techs who are to be notified during expiry, usage.. etc of the contract selected
	 * @param f - Form object that is returned
	 * @param contractId - id of the contract the techs are to be set against
	 * @throws Exception
	 */
    private void saveTechniciansToBeNotified(AccountContractForm f, Long contractId) throws Exception {

        /* Takes in the technicians list to be notified of as vector */
        Vector expiryTechVector = StringUtil.getInstance().makeVector(f.getBillingMailTechniciansList(), ", ");
        // Each technicians field is split on ", " into user id strings, giving one vector each for
        // billing mail, usage, pre-expiry and post-expiry. An empty vector adds no users for that
        // list.
        Vector usageTechVector = StringUtil.getInstance().makeVector(f.getUsageNotifyTechniciansList(), ", ");
        Vector preExpiryTechVector = StringUtil.getInstance().makeVector(f.getPreExpiryTechniciansList(), ", ");
        Vector postExpiryTechVector = StringUtil.getInstance().makeVector(f.getPostExpiryTechniciansList(), ", ");

        Criteria criteria = new Criteria(Column.getColumn("AccountContractToEscalate", "CONTRACTID"), contractId, Criteria.EQUAL);

        /* Select query on AccountContractToEscalate table to check whether id's are already present or not */
        Table tb = Table.getTable("AccountContractToEscalate");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        sqImpl.addSelectColumn(Column.getColumn("AccountContractToEscalate", "*"));
        sqImpl.setCriteria(criteria);
        DataObject dob = DataAccessUtil.getInstance().get(sqImpl);
        // When the contract already has an escalation mapping, its four ids are kept. All
        // EscalateToN user rows for those ids are deleted directly in the database, then the
        // submitted users are added again and the DO is updated, so the lists are replaced and not
        // merged.
        if (!dob.isEmpty()) {
            Long expiryEscalateToID = (Long) dob.getRow("AccountContractToEscalate").get("EXPIRYESCALATEID");
            Long usageEscalateToID = (Long) dob.getRow("AccountContractToEscalate").get("USAGEESCALATEID");
            Long preExpiryEscalateToID = (Long) dob.getRow("AccountContractToEscalate").get("PREEXPIRYESCALATEID");
            Long postExpiryEscalateToID = (Long) dob.getRow("AccountContractToEscalate").get("POSTEXPIRYESCALATEID");

            /* All the existing technician rows are deleted */
            Criteria crit = new Criteria(new Column("EscalateToN", "ESCALATETOID"), expiryEscalateToID, Criteria.EQUAL);
            crit = crit.or(new Criteria(new Column("EscalateToN", "ESCALATETOID"), usageEscalateToID, Criteria.EQUAL));
            crit = crit.or(new Criteria(new Column("EscalateToN", "ESCALATETOID"), preExpiryEscalateToID, Criteria.EQUAL));
            crit = crit.or(new Criteria(new Column("EscalateToN", "ESCALATETOID"), postExpiryEscalateToID, Criteria.EQUAL));
            ResourcesUtil.getInstance().delete(crit);

            /* Add the technician */
            addEscalateRow(usageTechVector, "USAGEESCALATEID", dob, usageEscalateToID);
            addEscalateRow(expiryTechVector, "EXPIRYESCALATEID", dob, expiryEscalateToID);
            addEscalateRow(preExpiryTechVector, "PREEXPIRYESCALATEID", dob, preExpiryEscalateToID);
            addEscalateRow(postExpiryTechVector, "POSTEXPIRYESCALATEID", dob, postExpiryEscalateToID);
            ResourcesUtil.getInstance().update(dob);
        } else {
            // Without a mapping, a new mapping row is built, and each of the four lists gets its
            // own EscalateToMediator id before its user rows are added. Everything is then
            // inserted with one add.
            dob = ResourcesUtil.getInstance().constructDataObject();
            Row row = new Row("AccountContractToEscalate");
            row.set("CONTRACTID", contractId);
            dob.addRow(row);

            addContractToEscalate(usageTechVector, "USAGEESCALATEID", dob);
            addContractToEscalate(expiryTechVector, "EXPIRYESCALATEID", dob);
            addContractToEscalate(preExpiryTechVector, "PREEXPIRYESCALATEID", dob);
            addContractToEscalate(postExpiryTechVector, "POSTEXPIRYESCALATEID", dob);
            ResourcesUtil.getInstance().add(dob);
        }
    }

    /**
     * Function to add the contract to an escalate row for any of the fields during expiry, usage...etc
     *
     * @param techVector :
     *            Vector containing the technicians ids of the users to be saved against
     * @param columnName :
     *           Column we would be using to add the row
     * @param dob :
     *            DataObject handling the AccountContractToEscalate table
     * @throws Exception
     */
    private void addContractToEscalate(Vector techVector, String columnName, DataObject dob) throws Exception {
        // The mediator row is placed in a separate DO first so fillGeneratedValues can assign its
        // ESCALATETOID before the user rows and the mapping column refer to it. The same row is
        // then added to dob, so it is inserted together with the mapping.
        Row row = dob.getRow("AccountContractToEscalate");
        Row escMediatorRow = new Row("EscalateToMediator");
        DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
        newDO.addRow(escMediatorRow);
        DataAccess.fillGeneratedValues(newDO);
        Long escalateToId = (Long) newDO.getRow("EscalateToMediator").get("ESCALATETOID");
        addEscalateRow(techVector, columnName, dob, escalateToId);
        row.set(columnName, escalateToId);
        dob.addRow(escMediatorRow);
        dob.updateRow(row);
    }

    /**
	 * Function to add the contract to an escalate row for any of the fields during expiry, usage...etc
	 * @param techVector :  Vector containing the technicians ids of the users to be saved against
	 * @param columnName : Column we would be using to add the row
	 * @param dob : DataObject handling the AccountContractToEscalate table
	 * @throws Exception
	 */
    private void addEscalateRow(Vector techVector, String columnName, DataObject dob, Long escalateToID) throws Exception {
        // Adds one EscalateToN row per user id to dob, each pointing at escalateToID. Each element
        // must be a numeric string, otherwise new Long throws NumberFormatException.
        for (int i = 0; i < techVector.size(); i++) {
            Row escalateToNRow = new Row("EscalateToN");
            escalateToNRow.set("ESCALATETOID", escalateToID);
            escalateToNRow.set("USERID", new Long((String) techVector.get(i)));
            dob.addRow(escalateToNRow);
        }
    }

    /**
	 * Method to save the contractTax
	 * @param f - Form object
	 * @param contractId - id of the contract
	 * @throws Exception
	 */
    private void saveContractTax(AccountContractForm f, Long contractId, StringBuilder elStr, DataObject contractDo) throws Exception {
        // Synchronises ContractTax with the form by set difference. With stored taxes {3, 5} and
        // form "3#----#7#----#", tax 5 is deleted and tax 7 is added, while 3 is left untouched.
        // The removed and added tax names are appended to the audit text.
        Criteria criteria = new Criteria(Column.getColumn("ContractTax", "CONTRACTID"), contractId, Criteria.EQUAL);
        Table tb = Table.getTable("ContractTax");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        sqImpl.addSelectColumn(Column.getColumn("ContractTax", "*"));
        sqImpl.setCriteria(criteria);
        DataObject getDataObject = DataAccessUtil.getInstance().get(sqImpl);
        /* Take the existing tax or remove or Add */
        Set existingTax = new HashSet();
        Iterator oldTaxList = getDataObject.getRows("ContractTax");
        while (oldTaxList.hasNext()) {
            Row r_tax = (Row) oldTaxList.next();
            existingTax.add((Long) r_tax.get("TAXID"));
        }
        // String.split drops trailing empty strings, so the separator that follows each id does
        // not produce an extra element. Empty entries are skipped.
        String[] taxIds = f.getTaxTypes().split("#----#");
        Set newTax = new HashSet();
        for (int i = 0; i < taxIds.length; i++) {
            if ((taxIds[0] != null) && (!taxIds[i].equals(""))) {
                newTax.add(new Long(taxIds[i]));
            }
        }

        Set oldTaxes = new HashSet();
        oldTaxes.addAll(existingTax);
        // existingTax becomes the set to remove, while oldTaxes keeps the original stored set so
        // the additions can be computed afterwards.
        existingTax.removeAll(newTax);
        if (!existingTax.isEmpty()) {
            Vector taxNames = DBUtilities.getInstance().getResultVector("TaxType", new Criteria(Column.getColumn("TaxType", "TAXID"), existingTax.toArray(), Criteria.IN), "TAXNAME");
            elStr.append("Removed taxes are ").append(taxNames.toString().replace("[", "").replace("]", "")).append("\n");
            Criteria crit = new Criteria(new Column("ContractTax", "TAXID"), existingTax.toArray(), Criteria.IN);
            crit = crit.and(new Criteria(new Column("ContractTax", "CONTRACTID"), contractId, Criteria.EQUAL));
            ResourcesUtil.getInstance().delete(crit);
            // The removed rows are also deleted from the caller's contractDo, so that DO matches
            // the database after this method.
            contractDo.deleteRows("ContractTax", new Criteria(new Column("ContractTax", "TAXID"), existingTax.toArray(), Criteria.IN));
        }
        // Leaves only the tax ids that were not stored before.
        newTax.removeAll(oldTaxes);
        /* ----- Add New Tax id */
        DataObject saveTax = ResourcesUtil.getInstance().constructDataObject();
        // New rows go into both the caller's contractDo and a separate DO. add is called on that
        // DO even when it holds no rows.
        if (!newTax.isEmpty()) {
            Vector taxNames = DBUtilities.getInstance().getResultVector("TaxType", new Criteria(Column.getColumn("TaxType", "TAXID"), newTax.toArray(), Criteria.IN), "TAXNAME");
            elStr.append("New Taxes are").append(taxNames.toString().replace("]", "").replace("[", "")).append("\n");
            Iterator addTax = newTax.iterator();
            while (addTax.hasNext()) {
                Row addTaxes = new Row("ContractTax");
                addTaxes.set("CONTRACTID", contractId);
                addTaxes.set("TAXID", addTax.next());
                contractDo.addRow(addTaxes);
                saveTax.addRow(addTaxes);
            }
        }
        logger.log(Level.INFO, "Inside saveAccount Contract().. Account Contract added ...");
        ResourcesUtil.getInstance().add(saveTax);
    }

    /**
	 * Function which populates the DO in Contract Details View and AccountContractForm page
	 * @param contractId - id of the contract
	 * @return SelectQueryImpl for contract details
	 */
    protected SelectQueryImpl getContractSQL(Long contractId)
    {
        // Joins each child table to AccountContract with LEFT joins on CONTRACTID, so a contract
        // is returned even without taxes, notifications, bill cycles, a default mapping,
        // escalations or bill rules. The method is protected so subclasses can reuse or extend the
        // query.
        Criteria criteria = new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, Criteria.EQUAL);

        /*Select query that returns all the details available in the tables mapped*/
        Table tb = Table.getTable("AccountContract");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);

        Join join = new Join("AccountContract", "ContractTax", new String[] { "CONTRACTID" }, new String[] { "CONTRACTID" }, Join.LEFT_JOIN);
        Join join1 = new Join("AccountContract", "AccContExpNotification", new String[] { "CONTRACTID" }, new String[] { "CONTRACTID" }, Join.LEFT_JOIN);
        Join join2 = new Join("AccountContract", "BillCycle", new String[] { "CONTRACTID" }, new String[] { "CONTRACTID" }, Join.LEFT_JOIN);
        Join join3 = new Join("AccountContract", "AccountToDefaultContract", new String[] { "CONTRACTID" }, new String[] { "CONTRACTID" }, Join.LEFT_JOIN);
        Join join4 = new Join("AccountContract","AccountContractToEscalate",new String[]{"CONTRACTID"},new String[]{"CONTRACTID"},Join.LEFT_JOIN);
        Join join5 = new Join("AccountContract","ServicePlanToBillRule",new String[]{"CONTRACTID"},new String[]{"CONTRACTID"},Join.LEFT_JOIN);

        sqImpl.addJoin(join);
        sqImpl.addJoin(join1);
        sqImpl.addJoin(join2);
        sqImpl.addJoin(join3);
        sqImpl.addJoin(join4);
        sqImpl.addJoin(join5);
        sqImpl.addSelectColumn(Column.getColumn("AccountContract", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ContractTax", "*"));
        sqImpl.addSelectColumn(Column.getColumn("AccContExpNotification", "*"));
        sqImpl.addSelectColumn(Column.getColumn("BillCycle", "*"));
        sqImpl.addSelectColumn(Column.getColumn("AccountToDefaultContract", "*"));
        sqImpl.addSelectColumn(Column.getColumn("AccountContractToEscalate", "*"));
        sqImpl.addSelectColumn(Column.getColumn("ServicePlanToBillRule", "*"));
        sqImpl.setCriteria(criteria);
        return sqImpl;
    }

    /**
	 * Function which populates the DO in Contract Details View and AccountContractForm page
	 * @param contractId - id of the contract
	 * @return DataObject containing the contract details
	 * @throws Exception
	 */
    private DataObject getContractDO(Long contractId) throws Exception{
        // Runs the joined contract query for one contract id. Every branch that shows or edits a
        // contract reads its data from the returned DO.
        SelectQueryImpl sqImpl = getContractSQL(contractId);
        return DataAccessUtil.getInstance().get(sqImpl);
    }

    /**
     * Function saves the details into the form to export them into jsps
     *
     * @param contractDo - DataObject containing the details of the required contract
     * @param f - Form object of AccountContractForm
     * @throws Exception
     */
    protected void setAccountContractInfoInform(DataObject contractDo, AccountContractForm f, HttpServletRequest req) throws Exception
    {
        // Does nothing unless the DO holds an AccountContract row, and reads only the first row.
        // Renew mode sets the start to the old expiry plus 1 ms and keeps the item id unset, so
        // the submit creates a new contract. Other modes copy the id, dates and billing fields
        // into the form for editing.
        if (!contractDo.isEmpty() && contractDo.containsTable("AccountContract"))
        {
        	/* Returns only the first row in the AccountContract table */
            Row r_contract = contractDo.getFirstRow("AccountContract");
            Long contractId = (Long) r_contract.get("CONTRACTID");
            f.setServicePlanId((Long) r_contract.get("SERVICEPLANID"));

            Long startLong = (Long) r_contract.get("STARTDATE");
            Long expiryLong = (Long) r_contract.get("EXPIRYDATE");
            f.setAccountName(AccountUtil.getInstance().getAccountName((Long) r_contract.get("ACCOUNTID")));
            Long servicePlanId = (Long) r_contract.get("SERVICEPLANID");
            ServicePlanDetails spDet = MSPBillingUtil.getInstance().getServicePlan(servicePlanId);
            boolean isRenew = false;
            if ("renew".equals(req.getParameter("mode")))
            {
                isRenew = true;
            }
            if (isRenew)
            {
                // The stored expiry is 23:59:59.999 of its day, so adding 1 ms gives midnight of
                // the next day as the renewed contract's start.
                startLong = expiryLong + 1;
                f.setRenewedContractId(contractId);
            }
            else
            {
                f.setItemID(contractId.toString());
                f.setExpiryDate(DateTime.longdateToString(expiryLong, "yyyy-MM-dd"));
                f.setContractNo((String) r_contract.get("CONTRACTNO"));
                // Weekly plans hold a real date in BILLINGDATE and show it as yyyy-MM-dd. Other
                // plans keep the raw number on the form.
                if("Weekly".equals(MSPBillingUtil.getInstance().getServicePlan(servicePlanId).getTimePeriod())){
                    Long nextBillingDate = (Long) r_contract.get("BILLINGDATE");
                    f.setNextBillingDate(DateTime.longdateToString(nextBillingDate, "yyyy-MM-dd"));
                }
                else{
                    f.setBillingDate((Long) r_contract.get("BILLINGDATE"));
                }
                // The default-contract mapping is joined by CONTRACTID, so its table appears in
                // the DO only when this contract is the account default. The checkbox is then set
                // to "on".
                if(contractDo.containsTable("AccountToDefaultContract"))
                {
                    f.setDefaultContract("on");
                }
            }
            f.setStartDate(DateTime.longdateToString(startLong, "yyyy-MM-dd"));
            f.setContractName((String) r_contract.get("CONTRACTNAME"));
            f.setDateFormat((String) r_contract.get("REPORTDATEFORMAT"));
            if (r_contract.get("PAYBEFORE") != null)
            {
                f.setPayBeforeDays(String.valueOf(r_contract.get("PAYBEFORE")));
            }
            f.setOverrideSPCost((Boolean)r_contract.get("OVERRIDESPCOST"));

            // Overridden costs are shown only when OVERRIDESPCOST is set. The default bill-rule
            // row is the one with a null BILLRULEID. Differential pricing fills four hourly costs,
            // "Charge Per Hour" fills the hourly fixed cost and other plans the per-request cost.
            // Billing mode 1 also puts the plan's bill-rule JSON into the request.
            if(f.getOverrideSPCost()){
                if (r_contract.get("BASECHARGE") != null){
                    f.setBaseCharge((Double)r_contract.get("BASECHARGE"));
                }
                if (!"Fixed Charge".equals(spDet.getPlanType())){
                    if (r_contract.get("ALLOWANCE") != null){
                        f.setAllowance((Long) r_contract.get("ALLOWANCE"));
                    }
                    Row defaultBRRow =  contractDo.getRow("ServicePlanToBillRule" , new Criteria(Column.getColumn("ServicePlanToBillRule", "BILLRULEID"), null, Criteria.EQUAL));
                    if(spDet.getDiffrentialPricing()){
                        f.setOperationalHourCost((Double)defaultBRRow.get("OPHOURCOST"));
                        f.setNonOperationalHourCost((Double)defaultBRRow.get("NONOPHOURCOST"));
                        f.setWeekendHourCost((Double)defaultBRRow.get("WEEKENDHOURCOST"));
                        f.setHolidayHourCost((Double)defaultBRRow.get("HOLIDAYHOURCOST"));
                    }
                    else if ("Charge Per Hour".equals(spDet.getPlanType())) {
                        f.setFixedCost((Double)defaultBRRow.get("FIXEDCOSTPERHOUR"));
                    }
                    else{
                        f.setFixedCost((Double)defaultBRRow.get("FIXEDCOSTPERREQ"));
                    }
                    if (spDet.getBillingMode() == 1) {
                        req.setAttribute("SP_BILL_RULE_DETAILS_JSON",CriteriaBasedBillingUtil.getSPBillRuleAndCostJSONObject("AccountContract", contractId));
                    }
                }
            }
            f.setBillRuleMap(CriteriaBasedBillingUtil.getInstance().initBillRuleMap(true));
            req.setAttribute("BILL_RULE_DETAILS_JSON", CriteriaBasedBillingUtil.getBillRuleAndCostJSONObject());
            f.setDescription((String) r_contract.get("DESCRIPTION"));
            // BILLINGDATE is also set after the edit branch, so the numeric billing date reaches
            // the form in renew mode too.
            f.setBillingDate((Long) r_contract.get("BILLINGDATE"));
            f.setBillingEmail((String) r_contract.get("BILLINGEMAILID"));
            f.setCurrency((String) r_contract.get("CURRENCY"));
            f.setDiscountRate((Double) r_contract.get("DISCOUNTRATE"));
            f.setUsageLimit((Integer) r_contract.get("USAGENOTIFYLIMIT"));
            f.setUsageNotifyEmail((String) r_contract.get("USAGENOTIFYEMAIL"));
            f.setBillUnclosed((Boolean)r_contract.get("BILLUNCLOSED"));
            f.setBillingReportType((String) r_contract.get("BILLINGREPORTTYPE"));
            // The round-off checkbox is derived from whether ROUNDOFF_TS is stored. A null value
            // means rounding is off.
            f.setRoundOffValue((Long)r_contract.get("ROUNDOFF_TS"));
            if (r_contract.get("ROUNDOFF_TS") != null) {
                f.setRoundOffTimeSpent(true);
            } else {
                f.setRoundOffTimeSpent(false);        	
            }
            req.setAttribute("serviceplanid", r_contract.get("SERVICEPLANID"));
            /* Sets the prenotify details */
            if (contractDo.containsTable("AccContExpNotification"))
            {
            	/* Iterates through the two notification types to get the details */
                Iterator it = contractDo.getRows("AccContExpNotification");
                // Day counts are rebuilt from the stored dates. A pre-expiry NOTIFYDATE 259200000
                // ms before the expiry gives (expiry - notify) / 86400000 = 3 days, and the
                // post-expiry count uses notify minus expiry.
                while (it.hasNext())
                {
                    Row row = (Row) it.next();

                    String notifyType = row.get("NOTIFICATIONTYPE").toString();
                    if ("Acc_Cont_Pre_Notify".equals(notifyType))
                    {
                        Long preNotifyDate = (Long) row.get("NOTIFYDATE");
                        Long preExpDaysLong = expiryLong - preNotifyDate;
                        f.setPreExpiryDays(new Long(preExpDaysLong / (24 * 60 * 60 * 1000)));
                        f.setPreExpiryEmail((String) row.get("EMAILADDRESS"));
                    }
                    else if ("Acc_Cont_Post_Notify".equals(notifyType))
                    {
                        Long postNotifyDate = (Long) row.get("NOTIFYDATE");
                        Long postExpDaysLong = postNotifyDate - expiryLong;
                        f.setPostExpiryDays(new Long(postExpDaysLong / (24 * 60 * 60 * 1000)));
                        f.setPostExpiryEmail((String) row.get("EMAILADDRESS"));
                    }
                }
            }

            // The stored tax ids are joined with "#----#", each followed by the separator, which
            // is the same format saveContractTax splits when the form is submitted.
            if (contractDo.containsTable("ContractTax"))
            {
                Iterator optionList = contractDo.getRows("ContractTax");
                String selectedTaxIds = "";
                while (optionList.hasNext())
                {
                    String separator = "#----#";
                    Row r_tax = (Row) optionList.next();

                    Long taxIds = (Long) r_tax.get("TAXID");
                    selectedTaxIds += taxIds.toString() + separator;
                }
                f.setSelectedTax(selectedTaxIds);
            }
            else
            {
                f.setSelectedTax("");
            }
            JSONObject techsJson = new JSONObject();
            /* Setting values in technician options */
            if (contractDo.containsTable("AccountContractToEscalate"))
            {
                // Reads the four escalation ids and loads all of their user rows in one query,
                // then filters them per id. Each JSON list holds the users followed by the
                // addresses from the matching email field. Without a mapping, only the email
                // addresses are listed.
                Long expiryEscalateId = (Long) contractDo.getRow("AccountContractToEscalate").get("EXPIRYESCALATEID");
                Long usageEscalateId = (Long) contractDo.getRow("AccountContractToEscalate").get("USAGEESCALATEID");
                Long preExpiryEscalateId = (Long) contractDo.getRow("AccountContractToEscalate").get("PREEXPIRYESCALATEID");
                Long postExpiryEscalateId = (Long) contractDo.getRow("AccountContractToEscalate").get("POSTEXPIRYESCALATEID");

                ArrayList escalateIds = new ArrayList();
                escalateIds.add(expiryEscalateId);
                escalateIds.add(usageEscalateId);
                escalateIds.add(preExpiryEscalateId);
                escalateIds.add(postExpiryEscalateId);
                DataObject escalationDo = getEscalationDO(escalateIds);
                Iterator expiryUsersList = escalationDo.getRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), expiryEscalateId, Criteria.EQUAL));
                Iterator usageUsersList = escalationDo.getRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), usageEscalateId, Criteria.EQUAL));
                Iterator preExpiryUsersList = escalationDo.getRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), preExpiryEscalateId, Criteria.EQUAL));
                Iterator postExpiryUsersList = escalationDo.getRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), postExpiryEscalateId, Criteria.EQUAL));
                techsJson.put("preExpiry", constructNotifyUsersJson(f.getPreExpiryEmail(), preExpiryUsersList));
                techsJson.put("postExpiry", constructNotifyUsersJson(f.getPostExpiryEmail(), postExpiryUsersList));
                techsJson.put("usageNotify", constructNotifyUsersJson(f.getUsageNotifyEmail(), usageUsersList));
                techsJson.put("billingMail", constructNotifyUsersJson(f.getBillingEmail(), expiryUsersList));
            }
            else
            {
                techsJson.put("preExpiry", constructNotifyUsersJson(f.getPreExpiryEmail()));
                techsJson.put("postExpiry", constructNotifyUsersJson(f.getPostExpiryEmail()));
                techsJson.put("usageNotify", constructNotifyUsersJson(f.getUsageNotifyEmail()));
                techsJson.put("billingMail", constructNotifyUsersJson(f.getBillingEmail()));

            }
            req.setAttribute("techniciansSelect2Data", techsJson);
            // A CLOSEDDATE that differs from the expiry means the contract was terminated early,
            // so the closed date is shown, except when renewing.
            Long closedDate = (Long) r_contract.get("CLOSEDDATE");
            f.setClosedDate(DateTime.longdateToString((Long) r_contract.get("CLOSEDDATE"), "yyyy-MM-dd"));

            if (!isRenew && (!closedDate.equals(expiryLong)))
            {
                req.setAttribute("showClosedDate", true);
            }
        }
    }

    /**
	 * Escalation Data object is taken
	 * @param - the escalate row id
	 * @return - the escalation data object
	 * @throws Exception
	 */
    private DataObject getEscalationDO(ArrayList escalateIds) throws Exception
    {
        // Fetches every EscalateToN row whose ESCALATETOID is in the given list, so a caller can
        // filter the rows per id in memory.
        Criteria criteria = new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateIds.toArray(), Criteria.IN);
        Table tb = Table.getTable("EscalateToN");
        SelectQueryImpl sqImpl = new SelectQueryImpl(tb);
        sqImpl.addSelectColumn(Column.getColumn("EscalateToN", "*"));
        sqImpl.setCriteria(criteria);
        return DataAccessUtil.getInstance().get(sqImpl);
    }

    /**
	 * FUncton to get Future contract
	 * @param accountId - id of the account we want to fetch the details for
	 * @return
	 * @throws Exception
	 */
    private DataObject getFutureContractDO(Long accountId) throws Exception
    {
        // Returns the account's contracts whose STARTDATE is strictly after the current time, with
        // all AccountContract columns.
        Long time = System.currentTimeMillis();
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("AccountContract"));
        Criteria crit = new Criteria(Column.getColumn("AccountContract", "ACCOUNTID"), accountId, Criteria.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("AccountContract", "STARTDATE"), time, Criteria.GREATER_THAN));
        sq.setCriteria(crit);
        sq.addSelectColumn(Column.getColumn("AccountContract", "*"));
        return DataAccessUtil.getInstance().get(sq);
    }

    /**
	 * List defined to hold the values in the Account Contract Check error Log
	 */
    private static List nonConsiderColumns = Arrays.asList(new String[] { "BILLSENT", "ISNOTIFIED", "ISACTIVECONTRACT", "CLOSEDDATE", "ACCOUNTID", "CONTRACTID", "ROUNDOFFVALUE", "REPORTDATEFORMAT"});

    /**
     * This function adds the details into the error log. We compare the edited details alone under modified fields. We do not provide details for deleted fields.
     * @param editContDO : DO consisting of the changes
     * @param elStr : StringBuilder object that is exported into jsp
     * @throws Exception
     */
    private void addDetailsToErrorLog(DataObject editContDO, StringBuilder elStr) throws Exception
    {
        // Appends one audit line per changed AccountContract column, comparing each original value
        // with the current one and writing null as "NIL". The columns listed in
        // nonConsiderColumns, such as the flags, closed date and ids, are skipped. STARTDATE and
        // EXPIRYDATE are printed as yyyy-MM-dd rather than raw milliseconds.
        Row contRow = editContDO.getRow("AccountContract");
        Long exDBDate = (Long) contRow.getOriginalValue("EXPIRYDATE");
        Long exDODate = (Long) contRow.get("EXPIRYDATE");
        List columnNames = contRow.getColumns();
        int size = columnNames.size();
        for (int i = 0; i < size; i++)
        {
            String colName = columnNames.get(i).toString();
            if (!nonConsiderColumns.contains(colName))
            {
                Object dbValue = contRow.getOriginalValue(colName);
                Object doValue = contRow.get(colName);
                if (dbValue == null)
                {
                    dbValue = "NIL";
                }
                if (doValue == null)
                {
                    doValue = "NIL";
                }
                if (!doValue.equals(dbValue))
                {
                    if (("STARTDATE".equals(colName)) || ("EXPIRYDATE".equals(colName)))
                    {
                        elStr.append(columnNames.get(i) + " is changed from ").append(DateTime.longdateToString((Long) dbValue, "yyyy-MM-dd")).append(" to ").append(
                                DateTime.longdateToString((Long) doValue, "yyyy-MM-dd")).append("\n");
                    }
                    else
                    {
                        elStr.append(columnNames.get(i) + " is changed from ").append(dbValue).append(" to ").append(doValue).append("\n");
                    }
                }
            }
        }
        // The notification rows are compared against both the old and the new expiry, so their
        // dates can be logged as day offsets.
        Row preExpRow = editContDO.getRow("AccContExpNotification",new Criteria(Column.getColumn("AccContExpNotification", "NOTIFICATIONTYPE"), "Acc_Cont_Pre_Notify", Criteria.EQUAL));
        Row postExpRow = editContDO.getRow("AccContExpNotification",new Criteria(Column.getColumn("AccContExpNotification", "NOTIFICATIONTYPE"), "Acc_Cont_Post_Notify", Criteria.EQUAL));
        errorLogforExp(preExpRow, exDBDate, exDODate, elStr);
        errorLogforExp(postExpRow, exDBDate, exDODate, elStr);
    }

    /**
	 * IIt add to the error Log for pre exp and post exp notification details
	 * @param expRow - notifRow with the nofication details
	 * @param expDBDate - expiry date in DB
	 * @param expDODate - expiry date in DO
	 * @param elStr - StringBuilder used to pass to error Log
	 */
	private void errorLogforExp(Row expRow, Long expDBDate, Long expDODate, StringBuilder elStr)
    {
        // Logs changed columns of one notification row, prefixed with its type. NOTIFYDATE is
        // compared as a day offset from each expiry, so moving the expiry without changing the day
        // count logs nothing.
        List colNames = expRow.getColumns();
        int size = colNames.size();
        for (int i = 0; i < size; i++)
        {
            String colName = colNames.get(i).toString();
            Object dbValue = expRow.getOriginalValue(colName);
            Object doValue = expRow.get(colName);
            if(!doValue.equals(dbValue))
            {
                boolean diff = true;
                String notifType = (String)expRow.get("NOTIFICATIONTYPE");
                if ("NOTIFYDATE".equals(colName))
                {
                    if ("Acc_Cont_Pre_Notify".equals(notifType))
                    {
                        // With an old expiry E and notify date E minus 3 days, then a new expiry E
                        // plus 10 days and notify date E plus 7 days, both offsets are 3. No line
                        // is written for that change.
                        dbValue = (expDBDate - (Long) dbValue) / (24 * 60 * 60 * 1000);
                        doValue = (expDODate - (Long) doValue) / (24 * 60 * 60 * 1000);
                    }
                    else
                    {
                        dbValue = ((Long) dbValue - expDBDate) / (24 * 60 * 60 * 1000);
                        doValue = ((Long) doValue - expDODate) / (24 * 60 * 60 * 1000);
                    }
                    if (doValue.equals(dbValue))
                    {
                        diff = false;
                    }
                }
                if (diff)
                {
                    colName = notifType + "_" + colName;
                    elStr.append(colName + " is changed from ").append(dbValue).append(" to ").append(doValue).append("\n");
                }
            }
        }
    }

    /**
	 * To get the default currecy of the DB, we fetch this from the DefaultConfigValue table
	 * @return the default currency symbol
	 * @throws Exception
	 */
    private String getDefaultCurrency() throws Exception
    {
        // Reads the DefaultConfigValue rows from the cache under "DEFAULT_CONFIG". On a miss, it
        // loads them from the database and caches them with that table as their dependency, then
        // returns the first CURRENCY value.
        DataObject defConfig = (DataObject) CacheUtil.getFromCache("DEFAULT_CONFIG");
        if (defConfig == null || defConfig.isEmpty())
        {
            defConfig = DataAccessUtil.getInstance().get("DefaultConfigValue", (Criteria) null);
            if (defConfig != null && !defConfig.isEmpty())
            {
                List l = new ArrayList();
                l.add("DefaultConfigValue");
                CacheUtil.addToCache("DEFAULT_CONFIG", defConfig, l);
            }
        }
        return (String) defConfig.getFirstValue("DefaultConfigValue","CURRENCY");
    }

    /**
     * Builds two parallel strings, sorted by tax name, each entry followed by "#----#". A tax
     * named VAT at rate 5.0 adds its id to one string and "VAT (5.0%)" to the other, and the JSP
     * pairs them by position.
     */
    private void setTaxtypesInRequest(HttpServletRequest req) throws Exception{
        String separator = "#----#";
        StringBuilder availableTaxIds = new StringBuilder();
        StringBuilder availableTaxNames = new StringBuilder();
        SelectQuery query = new SelectQueryImpl(new Table("TaxType"));
        query.addSelectColumn(Column.getColumn("TaxType", "TAXID"));
        query.addSelectColumn(Column.getColumn("TaxType", "TAXNAME"));
        query.addSelectColumn(Column.getColumn("TaxType", "TAXRATE"));
        query.addSortColumn(new SortColumn(Column.getColumn("TaxType", "TAXNAME"), true));
        DataObject dataObject = ResourcesUtil.getInstance().get(query);
        Iterator tax = dataObject.getRows("TaxType");
        Row taxRow = null;
        while (tax.hasNext()) {
            taxRow = (Row) tax.next();
            Long taxId = (Long) taxRow.get("TAXID");
            String taxName = (String) taxRow.get("TAXNAME");
            Double taxRate = (Double) taxRow.get("TAXRATE");
            String val = taxName + " (" + taxRate + "%)";
            availableTaxIds.append(taxId).append(separator);
            availableTaxNames.append(val).append(separator);
        }
        req.setAttribute("availableTaxIds", availableTaxIds);
        req.setAttribute("availableTaxNames", availableTaxNames);
    }

    /**
     * Reads the WorkLog RoundOffInterval global setting as a Long. A missing or non-numeric value
     * throws, which is logged as a warning, and 0 is returned instead.
     */
    private Long getGlobalRoundOffValue() throws Exception
    {
        try {
            Long globalRoundOffValue = Long.valueOf((String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("WorkLog", "RoundOffInterval"));
            if (globalRoundOffValue != null) return globalRoundOffValue;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Exception while trying to load round off value from GlobalConfig:", e);
        }
        return 0L;
    }

    /**
     * Builds the picker JSON from email addresses only, with no users.
     */
    private JSONArray constructNotifyUsersJson(String mails) throws Exception
    {
        return constructNotifyUsersJson(mails, null);
    }

    /**
     * Lists users first, each with its id and user name, then each address from the ", "-separated
     * mails string, using the address as both id and name. Null or empty mails add nothing.
     */
    private JSONArray constructNotifyUsersJson(String mails, Iterator users) throws Exception
    {
        JSONArray result = new JSONArray();
        if (users != null) {
            while (users.hasNext()) {
                JSONObject obj = new JSONObject();
                Row r_users = (Row) users.next();
                Long userId = (Long) r_users.get("USERID");
                obj.put("id", userId);
                obj.put("name", ServiceDeskUtil.getInstance().getUserName(userId));
                result.put(obj);
            }
        }
        if (mails != null && !"".equals(mails)) {
            String[] mailsArr = mails.split(", ");
            for (String mail : mailsArr) {
                JSONObject obj = new JSONObject();
                obj.put("id", mail);
                obj.put("name", mail);
                result.put(obj);
            }
        }
        return result;
    }

    /**
     * Does nothing in this class. It is public and non-final, so a subclass may override it to add
     * its own rows to the contract DO before it is saved.
     */
    public void handleAddOrUpdateContractForSCP(AccountContractForm f, DataObject dob, boolean addContract) throws Exception{
        return;
    }

    /**
     * Does nothing in this class, so no overlap error is raised. A subclass may override it to
     * throw the "Overlapping Contract for Same Product" DataAccessException that execute
     * recognises.
     */
    public void checkProductOverLap(AccountContractForm f, Long startLong, Long endLong, boolean addContract) throws Exception
    {
        return;
    }

    /**
     * Function to populate the values in props required for details view
     *
     * @param contractDO : DO reffering to the changes
     * @param spDet : ServicePlanDetails object
     * @return HashMap with props required for details view
     * @throws Exception
     */
    protected HashMap getDetailsViewProps(DataObject contractDO, ServicePlanDetails spDet) throws Exception
    {
        // Collects the figures the details and print pages show: the total, consumed and remaining
        // allowance as display strings, the consumed percentage, the status and its translated
        // label, the active, default, renewable and usage-blocked flags, and the billing report
        // module id.
        HashMap detailsViewProps = new HashMap();
        logger.log(Level.FINE, "getting details with the contract DO: {0}", contractDO);
        /* Fetching card related details */
        Long contractId = (Long) contractDO.getFirstValue("AccountContract", "CONTRACTID");

        Long totalAllowance = MSPBillingUtil.getInstance().getAllowance(contractId);
        String totalAllowanceStr = MSPBillingUtil.getInstance().getAllowanceValue(contractId, totalAllowance);
        detailsViewProps.put("totalAllowance", totalAllowanceStr);

        Long consumedAllowance = MSPBillingUtil.getInstance().getConsumedUnits(contractId);
        String consumedAllowanceStr = MSPBillingUtil.getInstance().getAllowanceValue(contractId, consumedAllowance);
        detailsViewProps.put("consumedAllowance", consumedAllowanceStr);

        Long remainingAllowance = MSPBillingUtil.getInstance().getRemainingAllowance(contractId);
        String remainingAllowanceStr = MSPBillingUtil.getInstance().getAllowanceValue(contractId, remainingAllowance);
        detailsViewProps.put("remainingAllowance", remainingAllowanceStr);

        // Consumption is derived from total minus remaining, not from the consumed units. A total
        // of 40 with 10 remaining gives (40 - 10) / 40 * 100 = 75. A total of 0 gives 0 instead of
        // dividing by zero.
        Double allowanceConsumedPercentage = (totalAllowance.doubleValue() == 0) ? 0d : (((totalAllowance.doubleValue() - remainingAllowance.doubleValue()) / (totalAllowance.doubleValue())) * 100);
        CommonUtil commonUtil = CommonUtil.getInstance();
        detailsViewProps.put("allowanceConsumedPercentage", commonUtil.getDoubleAsString(allowanceConsumedPercentage));

        String contractStatus = MSPBillingUtil.getInstance().getContractStatus(contractDO);
        String contractStatusI18N = MSPBillingUtil.getInstance().getContractStatusI18n(contractStatus);
        detailsViewProps.put("contractStatus", contractStatus);
        detailsViewProps.put("contractStatusI18N", contractStatusI18N);
        // Only the status "ACTIVE" counts as active. Usage is reported as blocked only for an
        // active contract.
        boolean isActiveContract = "ACTIVE".equals(contractStatus);
        detailsViewProps.put("isActiveContract", isActiveContract);
        if (!ServiceDeskUtil.isSCPLicense()){
            // The default flag is set only outside an SCP license, and it depends only on whether
            // the DO holds a default-contract mapping row.
            detailsViewProps.put("isDefaultContract", contractDO.containsTable("AccountToDefaultContract"));
        }
        // Every contract is offered for renewal, whatever its status.
        detailsViewProps.put("isRenewableContract", true);
        detailsViewProps.put("isUsageBlocked", isActiveContract && MSPBillingUtil.getInstance().isFurtherUsageBlockedForCurrentBillCycle(contractId));
        // Looks up the module id of the billing reports module by name, so the page can link to
        // it.
        detailsViewProps.put("billingReportModuleID", (Long) DBUtilities.getInstance().getResultObject("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"),"sdp.reports.customReport.billingreports",Criteria.EQUAL), "MODULE_ID"));
        return detailsViewProps;
    }

    /**
     * Function to update the request for the details view of a contract
     *
     * @param request : HttpServletRequest from the contract form action
     * @param contractId : id of the contract we are viewing
     * @param contractDO : contract data object
     * @throws Exception
     */
    private void updateRequestForContractDetailsView(HttpServletRequest request, Long contractId, AccountContractForm form, DataObject contractDO, DataObject defaultContractDO) throws Exception{
    	// Fills the form from the contract, then adds the contract's service plan and the computed
    	// details properties to the request. Both the details view and the print preview use this
    	// same data.
    	setAccountContractInfoInform(contractDO, form, request);
        ServicePlanDetails spDet = MSPBillingUtil.getInstance().getServicePlanForContract(contractId);
        request.setAttribute("servicePlanDetails", spDet);
        HashMap detailsViewProps = getDetailsViewProps(contractDO, spDet);
        request.setAttribute("detailsViewProps", detailsViewProps);
    }

    /**
	 * To obtain the attachment Its and their visibility as a map
	 * @param req
	 * @return HashMap from attachment id to the visibility boolean
	 */
    private HashMap<Long, Boolean> getAttachmentsList(HttpServletRequest req) throws Exception
    {
        // Pairs the i-th attId with the i-th visibility_status, so visibility_status must hold at
        // least as many values as attId. No attId values give an empty map.
        String[] attIDs = req.getParameterValues("attId");
        String[] visibility_status = req.getParameterValues("visibility_status");
        HashMap attachmentsList = new HashMap();
        if (attIDs != null)
        {
            for (int i = 0; i < attIDs.length; i++)
            {
                attachmentsList.put(Long.valueOf(attIDs[i]), Boolean.valueOf(visibility_status[i]));
            }
        }
        return attachmentsList;
    }

    /**
     * Instance field set at the start of each execute and used for the logged-in user and the
     * recent items list.
     */
    private ServiceDeskUtil sdUtil = null;
    /**
     * Forward names. FORM_FORWARD is the page returned on a generic save failure.
     */
    private static final String DETAILS_FORWARD = "viewContractDetails";
    private static final String FORM_FORWARD = "accountContractPage";
    private static final String LIST_VIEW_FORWARD = "viewContractListPage";
    private static final String TOP_UP_FORWARD = "topUpPage";
    private static final String PRINT_PREVIEW_FORWARD = "printPreviewPage";

    /**
     * Function which sets the form values to null in case of exception
     * @param f - the AccountContractForm
     */
    private void setFormValueNull(AccountContractForm f) 
    {
        // Clears only the bill rule and the four bill-rule hourly costs, so a failed new-contract
        // save redisplays without them while the other typed values stay on the form.
        f.setBillRule(null);
        f.setOperationalHourCostBR(null);
        f.setNonOperationalHourCostBR(null);
        f.setWeekendHourCostBR(null);
        f.setHolidayHourCostBR(null);
    }
}
