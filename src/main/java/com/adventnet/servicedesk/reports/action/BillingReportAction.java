/*
 * Serves the billing page as a Struts action, which shows either the bill list or the timesheet
 * views depending on a per-user preference and on whether the BillingContract module is enabled.
 * In bill-list mode one request can do one of three things: save a bill's paid status, load one
 * bill into the form through the v3 API for editing, or regenerate a bill. Regenerating rewrites
 * the BillHistory row from cached BillValues and exports the designer report as an HTML file,
 * which it attaches and can email. Every bill-list render then publishes the billing sub-report
 * ids and clears the user's report properties. Timesheet mode resolves a view name for the page
 * instead.
 */
package com.adventnet.servicedesk.reports.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.billing.datasource.BillValues;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.mspdesk.util.AccountBillNotification;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.reports.form.BillingReportForm;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class BillingReportAction extends Action {

    private static java.util.logging.Logger logger = java.util.logging.Logger.getLogger(BillingReportAction.class.getName());

    /**
     * Returns "AuthError" only from the licence check; every other path, including a failed bill
     * change, forwards to "billingreportlist".
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {

        // handleUserPersonalization never returns null, so the equals call below cannot throw on
        // it.
        String personalize = handleUserPersonalization(request);
        SDResourceBundle bnd = new SDResourceBundle(request);
        request.setAttribute("tabName", bnd.getString("sdp.msp.header.billing"));
        if (personalize.equals("bill_list")) {
            if (ServiceDeskUtil.getInstance().isSCPLicense() && !ServiceDeskUtil.getInstance().isModuleEnabled("BillingContract")) {
                return mapping.findForward("AuthError");
            }
            BillingReportForm f = (BillingReportForm) form;
            // These branches are checked in order, so a submitted update button wins over any mode
            // parameter sent with it.
            if (f.getUpdateButton() != null) {
                updateBillValues(f);
                ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.msp.bill.savesuccess"));
            } else if ("edit".equals(request.getParameter("mode"))) {
                setBillingReportDetails(f, request);
            } else if ("changeBill".equals(request.getParameter("mode"))) {
                try {
                    // Only ServiceDeskException becomes a failure message here; any other
                    // exception from changeAsMainBill propagates out of execute.
                    changeAsMainBill(request);
                    ServiceDeskUtil.addSuccessMessage(request, bnd.getString("sdp.msp.bill.main.done.success"));
                } catch (ServiceDeskException e) {
                    e.printStackTrace();
                    ServiceDeskUtil.addFailureMessage(request,bnd.getString("sdp.msp.changebill.exception"),true);
                }

            }
            // Default Lists
            Long rep = (Long) DBUtilities.getInstance().getResultObject("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), "sdp.reports.customReport.billingreports", Criteria.EQUAL), "MODULE_ID");
            // The map keys are the sub-report ids of the module whose MODULE_NAME matches the
            // billing reports key; only the keys are exposed to the page.
            HashMap hm = ReportUtil.getInstance().getSummarySubReports(rep);
            Set repIds = hm.keySet();
            request.setAttribute("sub_reports", repIds.toArray());
            request.setAttribute("mod_ID", rep);
            // This runs after changeAsMainBill, which reads its cache key from these same user
            // report properties, so the key is still available during the change and gone
            // afterwards.
            ReportUtil.getInstance().clearUserProperties(ServiceDeskUtil.getInstance().getLoggedInUserID(request));
        } else {
            String viewType = null ;
            try {
                TreeMap views = MSPBillingUtil.getInstance().getAllTimeEntryViews();
                request.setAttribute("defaultViews", views);
                viewType = request.getParameter("viewName");
                logger.log(Level.INFO, "viewName is : {0} ", viewType);
                // The view name comes first from the request parameter, then from the
                // TIMESHEETS_VIEWNAME preference when a user id is set, and falls back to
                // "Billable Timesheets".
                if (viewType == null) {
                    if (ServiceDeskUtil.getInstance().getUserId() != null) {
                        viewType = ServiceDeskUtil.getInstance().getUserPreference(request, "TIMESHEETS_VIEWNAME");
                    }
                    if (viewType == null) {
                        viewType = "Billable Timesheets";
                    }
                }
                request.setAttribute("viewName", viewType);
            } catch (Exception e) {
                // A failure is only logged, so the page is still forwarded, possibly without the
                // defaultViews or viewName attributes.
                logger.log(Level.SEVERE, "Exception while getting the timesheet views :  " + e);
            }
        }
        return mapping.findForward("billingreportlist");
    }

    /**
     * The precedence is request parameter, then stored preference, then "bill_list", and a
     * disabled BillingContract module overrides all of them with "timesheet". The preference is
     * written only when the result differs: for example, with no parameter and a stored
     * "timesheet" nothing is saved, while passing "bill_list" then stores it.
     */
    private String handleUserPersonalization(HttpServletRequest request) throws Exception {
        String personalize = request.getParameter("personalize");
        String userPreference = ServiceDeskUtil.getInstance().getUserPreference(request, "Billing_Preference");
        if (personalize == null) {
            personalize = userPreference;
        }
        if (personalize == null) {
            personalize = "bill_list";
        }
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("BillingContract")) {
            personalize = "timesheet";
        }
        if (!personalize.equals(userPreference)) {
            ServiceDeskUtil.getInstance().setUserPreference(request, "Billing_Preference", personalize);
        }
        request.setAttribute("userPref", personalize);
        return personalize;
    }

    /**
     * The date is parsed as yyyy-MM-dd even when the bill is unpaid, but BILLPAIDDATE is stored
     * only for a paid bill and is nulled otherwise. The current user is recorded as
     * BILLUPDATETECH. updateIsPaid then propagates the same flag through MSPBillingUtil.
     */
    private void updateBillValues(BillingReportForm f) throws Exception {
        boolean billPaid = f.getBillPaid();
        String billPaidDate = f.getBillPaidDate();
        Long billPaidTime = new Long(DateTime.dateInLong(billPaidDate, "yyyy-MM-dd"));
        Long billId = f.getViewBillId();

        UpdateQueryImpl uql = new UpdateQueryImpl("BillHistory");
        uql.setCriteria(new Criteria(Column.getColumn("BillHistory", "BILLID"), billId, Criteria.EQUAL));
        uql.setUpdateColumn("BILLPAID", billPaid);
        uql.setUpdateColumn("BILLPAIDDATE", (billPaid) ? billPaidTime : null);
        uql.setUpdateColumn("BILLUPDATETECH", ServiceDeskUtil.getInstance().getUserId());

        ResourcesUtil.getInstance().update(uql);

        MSPBillingUtil.getInstance().updateIsPaid(billId, billPaid);
    }

    private void setBillingReportDetails(BillingReportForm f, HttpServletRequest req) throws Exception {
        // new Long throws NumberFormatException when billId is missing or not numeric.
        Long billId = new Long(req.getParameter("billId"));
        JSONObject billDetailsJson = null;
        APIRequest apiRequest = null;
    	apiRequest = SDPAPIUtil.invokeAPICall("billhistory", billId, EntityOperation.GET, null, null, null, null, true, false,
                false, MDHThreadLocal.getUserId(), true, null, true, true);
        // When the API call does not succeed, billDetailsJson stays null and the form is left
        // unchanged.
        if (apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
            JSONObject status = (JSONObject) apiRequest.er.getResultJSON(EntityOperation.GET);
            billDetailsJson = (JSONObject) status.opt("billhistory");
        }

        if (billDetailsJson != null) {
            JSONObject accountcontractObject = (JSONObject) billDetailsJson.get("accountcontract");
            JSONObject attachementObject = (JSONObject) billDetailsJson.get("attachments");
            JSONObject billDateObject = (JSONObject) billDetailsJson.get("billdate");
            JSONObject accountObject = (JSONObject) billDetailsJson.get("account");
            // The bill date arrives as a string of epoch milliseconds and is formatted for the
            // current user, with "N/A" as the fallback text.
            String billDate=ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), Long.parseLong((String)billDateObject.get("value")), "N/A");

            f.setAccountName((String) accountObject.get("name"));
            f.setContractName((String) accountcontractObject.get("name"));
            f.setContractNumber((String) accountcontractObject.get("contractnumber"));
            // The service plan is looked up from the contract id, which is also sent as a string
            // in the JSON.
            f.setServicePlanName(MSPBillingUtil.getInstance().getServicePlanForContract(Long.parseLong((String)accountcontractObject.get("id"))).getServicePlanName());

            f.setBillDate(billDate);
            f.setBillAmount(Double.parseDouble((String)billDetailsJson.get("billamount")));
            f.setBillPaid((Boolean)billDetailsJson.get("billpaid"));
            // Without an updating technician, the localized "none" label is shown and no techId
            // attribute is set.
            if(!billDetailsJson.isNull("billupdatetech")){
                JSONObject updateTechObject = (JSONObject) billDetailsJson.get("billupdatetech");
                f.setLastUpdatedBy((String)updateTechObject.get("name"));
                req.setAttribute("techId", (String)updateTechObject.get("id"));
            }
            else{
                f.setLastUpdatedBy(ResourcesUtil.getInstance().getResourceBundle(req).getString("sdp.admin.requesterDef.none"));
            }

            f.setBillFile((String)attachementObject.get("content_url"));
            f.setBillName((String)attachementObject.get("name"));

            // When no paid date is present, the form keeps whatever billPaidDate it already had.
            if(!billDetailsJson.isNull("billpaiddate")){
                JSONObject billPaidObject=(JSONObject) billDetailsJson.get("billpaiddate");
                f.setBillPaidDate(DateTime.longdateToString(Long.parseLong((String)billPaidObject.get("value")), "yyyy-MM-dd"));
             }
        }
    }

    /**
     * The BillHistory row supplies the account, contract and billing period for
     * updateBillingStatus. The amounts, however, come from BillValues cached per user and
     * contract, so a report must have been generated earlier in this user's session.
     */
    private void changeAsMainBill(HttpServletRequest request) throws Exception {
        Long billId = new Long(request.getParameter("billId"));
        DataObject dob = DataAccessUtil.getInstance().get("BillHistory", new Criteria(new Column("BillHistory", "BILLID"), billId, Criteria.EQUAL));
        Row billRow = dob.getRow("BillHistory");
        Long accId = (Long) billRow.get("ACCOUNTID");
        Long contractId = (Long) billRow.get("CONTRACTID");
        Long billStartDate = (Long) billRow.get("BILLSTARTDATE");
        Long billEndDate = (Long) billRow.get("BILLENDDATE");
        MSPBillingUtil.getInstance().updateBillingStatus(billStartDate, billEndDate, contractId, accId, billId);
        String accName = AccountUtil.getInstance().getAccountName(accId);

        StringBuilder bill = new StringBuilder("..");
        // The path is relative to the working directory: ../tempbillreports/ followed by
        // "<account>_<current millis>.html".
        bill.append(File.separator).append("tempbillreports").append(File.separator);
        String pathAtt = bill.toString();
        File copyBillFile = new File(pathAtt);
        // Only the directory is created here; the report file itself is written by
        // writeStreamToFile below.
        copyBillFile.mkdirs();
        bill.append(toFileNamePart(accName)).append("_").append(System.currentTimeMillis()).append(".html");      // NO I18n
        pathAtt = bill.toString();
        copyBillFile = new File(pathAtt);
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // The key is stored under "<userId>_cacheKey_<contractId>". When no BillValues are found,
        // the thrown ServiceDeskException is shown by execute as a change-bill failure.
        String cacheKey = (String) ReportUtil.getInstance().getUserReportProperties(userId + "_cacheKey_" + contractId);
        BillValues bv = (BillValues) MSPCacheUtil.getFromCache(cacheKey);
        if(bv == null) {
            throw new ServiceDeskException("Wrong try");
        }
        double billAmt = Double.parseDouble(bv.getNetAmount());
        double closingBalance = Double.parseDouble(bv.getClosingBalance());
        // The cached entry is replaced with null once its net amount and closing balance have been
        // read.
        MSPCacheUtil.addToCache(cacheKey, null, null);
        // The cast assumes the designer's HTML export returns a ByteArrayOutputStream.
        ByteArrayOutputStream byteArrayOutputStream = ((ByteArrayOutputStream) ReportUtil.getInstance().getDesignerObject(userId, request).export("HTML"));
        ReportUtil.getInstance().writeStreamToFile(byteArrayOutputStream, pathAtt);
        MSPBillingUtil.getInstance().handleBillInvoiceAttachment(billId, pathAtt);
        // The cast truncates toward zero, so 120.75 becomes 120 and -3.9 becomes -3.
        long closebal=(long)closingBalance;

        // The regenerated bill starts out unpaid, with the cached amount and no file, paid date or
        // updating technician. These changes reach the database only through the update of the
        // whole DataObject.
        MSPBillingUtil.getInstance().updateIsPaid(billId, false);
        billRow.set("BILLPAID", false);
        billRow.set("BILLAMOUNT", billAmt); 
        billRow.set("BILLFILE", "");
        billRow.set("BILLPAIDDATE", null);
        billRow.set("BILLUPDATETECH", null);
        billRow.set("CLOSINGBALANCE", closebal);
        dob.updateRow(billRow);
        ResourcesUtil.getInstance().update(dob);
        // Mail is sent only when sendMail equals "true", ignoring case, and it uses the HTML file
        // just written.
        if ("true".equalsIgnoreCase(request.getParameter("sendMail"))) {
            AccountBillNotification.getInstance().sendContractReport(pathAtt, contractId, accId);
        }

    }

    /**
     * Slashes and backslashes become underscores, so "A/B" yields "A_B". A null name stays null,
     * and StringBuilder.append then writes the text "null" into the file name.
     */
    private static String toFileNamePart(String name) {
        if (name == null) {
            return null;
        }
        return name.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
    }
    //for copying files

    public void copyFile(File src, File desc) throws Exception {
        InputStream inStream = null;
        OutputStream outStream = null;

        try {
            inStream = new FileInputStream(src);
            outStream = new FileOutputStream(desc);
            // Copies in 1024-byte chunks until read returns -1 at end of file. The destination is
            // created or overwritten by FileOutputStream.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
            // The streams may be closed twice, which has no effect on file streams. The nested
            // finally still closes the output stream even if closing the input throws.
            inStream.close();
            outStream.close();
        } catch (IOException e) {
            // The IOException is printed and then rethrown to the caller.
            e.printStackTrace();
            throw e;
        } finally {
            try {
                if (inStream != null) {
                    inStream.close();
                }
            } finally {
                if (outStream != null) {
                    outStream.close();
                }
            }
        }

    }
}
