/*
 * Wraps the report API handler with account and site handling for the multi-account setup. For the
 * "execute" and "execute_query" operations, handleOperation reads optional "account" and "site"
 * objects from the request input, validates them to IDs and stores them as per-user report
 * properties before delegating to the parent handler. getReportScopingCriteria takes the parent's
 * scoping criteria and narrows them further by report folders and restricted modules.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.servicedesk.sdpapi.v3.util.MSPProjectAndChangeAPIValidationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPReportAPIUtil extends ReportAPIUtil {

    private static Logger logger = Logger.getLogger(com.calvodex.servicedesk.reports.utils.MSPReportAPIUtil.class.getName());
    static MSPReportAPIUtil mspReportAPIUtil = null;

    /**
     * Lazily creates the shared instance on the first call and returns that same object on later
     * calls.
     */
    public static MSPReportAPIUtil getInstance() {
        if (mspReportAPIUtil == null) {
            mspReportAPIUtil = new MSPReportAPIUtil();
        }
        return mspReportAPIUtil;
    }

    protected MSPReportAPIUtil() {
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String convenienceOperationName = apiRequest.convenienceOperationName;

        // Only the two query-execution operations store placeholder values; every other operation
        // goes straight to the parent handler.
        if ("execute".equals(convenienceOperationName) || "execute_query".equals(convenienceOperationName)) {
            JSONObject inputDataInputJSON = apiRequest.inputData.getInputJSON();

            try {
                Long siteID = null;
                // The two defaults differ: with no "account" object the stored account value is
                // "0", while with no "site" object the stored site value is "null".
                Long accountID = 0L;
                if (inputDataInputJSON != null) {
                    JSONObject accountJSON = inputDataInputJSON.optJSONObject("account");
                    if (accountJSON != null) {
                        accountID = MSPProjectAndChangeAPIValidationUtil.getInstance().validateAndGetAccountID(accountJSON).longValue();
                    }

                    JSONObject siteJSON = inputDataInputJSON.optJSONObject("site");
                    if (siteJSON != null) {
                        siteID = MSPDeskUtil.getInstance().validateAndGetSiteID(siteJSON);
                    }
                }
                logger.log(Level.FINE, "accountID = {0}, siteID = {1}", new Object[]{String.valueOf(accountID), String.valueOf(siteID)});
                // Property keys are the user id plus a suffix, so user 5 gets "5_accountId" and
                // "5_siteId", and each call overwrites that user's previous values.
                ReportUtil.getInstance().setUserReportProperties(apiRequest.userId + "_accountId", String.valueOf(accountID));
                ReportUtil.getInstance().setUserReportProperties(apiRequest.userId + "_siteId", String.valueOf(siteID));
            } catch (Exception ex) {
                logger.log(Level.SEVERE, "Exception while handling Account, Site Placeholders in Query Report V3 API : ", ex);
                // Rethrowing means a failed account or site validation stops the request before
                // the parent handler runs.
                throw ex;
            }
        }
        return super.handleOperation(apiRequest);
    }

    @Override
    public Criteria getReportScopingCriteria(Long userId) throws Exception {
        // The folder restriction is applied to the parent's criteria first, and the
        // restricted-modules criteria are then applied to that result.
        Criteria crit = super.getReportScopingCriteria(userId);
        crit = CustomReportUtil.getInstance().modifyCriteriaforReportFolders(crit);
        crit = CustomReportUtil.getInstance().getRestrictedModulesCriteria(crit);
        return crit;
    }
}
