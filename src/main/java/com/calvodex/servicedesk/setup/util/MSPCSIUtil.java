/*
 * Narrows the category lookup for CSI fields to categories visible to the current user's accounts.
 * getModifiedQueryForCSI left-joins the account mapping table and filters by one of three sources,
 * in order: accounts listed in the API input under csi_model.associated_accounts, the account held
 * in AccountThreadLocal, or a fallback that depends on the request's "for" parameter. getCacheKey
 * builds its key from the same inputs and in the same order, so results filtered differently are
 * cached under different keys. Under an SCP license, getModifiedQueryForCSI returns the query
 * unchanged and applyAccountRestrictionForCSIAllowedValues returns false.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPCSIUtil extends CSIUtil {

    private static MSPCSIUtil mspCSIUtil = null;
    private static final Logger LOGGER = Logger.getLogger(MSPCSIUtil.class.getName());

    /**
     * The holder class creates the instance when getInstance first loads it, so the outer
     * mspCSIUtil field is not used to hand out the instance.
     */
    private static class ObjectHolder {
        public static MSPCSIUtil mspCSIUtil = new MSPCSIUtil();
    }
    
    public static MSPCSIUtil getInstance() {
        return ObjectHolder.mspCSIUtil;
    }

    protected SelectQueryImpl getModifiedQueryForCSI(SelectQueryImpl sql) throws Exception {
        if (ServiceDeskUtil.isSCPLicense()) {
            return sql;
        }
        Criteria cri = sql.getCriteria();
        Criteria mspCriteria = null;
        Long accountId = AccountThreadLocal.getAccountId();
        JSONArray accounts = null;
        // A left join keeps categories that have no mapping row; their ACCOUNTID is null, and each
        // branch below matches null so such categories stay visible.
        sql.addJoin(new Join("CategoryDefinition", "CategoryAccountMapping", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, Join.LEFT_JOIN));
        ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts();
        JSONObject inputData = getAPIRequestInputData();
        // Input from the API request takes precedence over the thread-local account.
        if (inputData != null && inputData.has("csi_model")) {
            inputData = inputData.getJSONObject("csi_model");
            if (inputData.has("associated_accounts")) {
                accounts = inputData.getJSONArray("associated_accounts");
            }
        }
        if (accounts != null) {
            mspCriteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), accounts.toList().toArray(), Criteria.IN);
            // The requested accounts are intersected with the user's own accounts. For example,
            // with associated_accounts [1,2] and user accounts [2,3], only account 2 matches, plus
            // unmapped categories.
            mspCriteria = mspCriteria.and(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), userAccounts.toArray(), Criteria.IN));
            mspCriteria = mspCriteria.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null, Criteria.EQUAL));
        } else if (accountId != null && !Long.valueOf(0).equals(accountId) && userAccounts.contains(accountId)) {
            mspCriteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), accountId, Criteria.EQUAL);
            mspCriteria = mspCriteria.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null, Criteria.EQUAL));
        } else {
            mspCriteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null, Criteria.EQUAL);
            SDRequestWrapper request = (SDRequestWrapper) MSPThreadLocal.get().get("17");
            String forParam = null;
            if(request!=null){
                forParam = request.getParameter("for");
            }
            // When "for" is "associated_to_all" or "businessrule", only unmapped categories are
            // kept; in every other case, including no request, categories of any of the user's
            // accounts are added.
            if (forParam == null || (!"associated_to_all".equals(forParam) && !"businessrule".equals(forParam))) {
                mspCriteria = mspCriteria.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), userAccounts.toArray(), Criteria.IN));
            }
        }
        // The account filter is ANDed onto any existing criteria rather than replacing them.
        sql.setCriteria((cri == null) ? mspCriteria : cri.and(mspCriteria));
        return sql;
    }

    /**
     * Adds the mapping table to the caller's list in place and returns that same list.
     */
    protected List getModifiedTableNameForCSI(List tableNames) throws Exception {
        tableNames.add("CategoryAccountMapping");
        return tableNames;
    }

    protected JSONObject getAPIRequestInputData() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        return apiRequest.inputData.getInputJSON();
    }

    @Override
    protected String getCacheKey() throws Exception {
        String key = super.getCacheKey();
        Long accountId = AccountThreadLocal.getAccountId();
        JSONObject inputData = getAPIRequestInputData();
        if (inputData != null && inputData.has("csi_model")) {
            inputData = inputData.getJSONObject("csi_model");
            if (inputData.has("associated_accounts")) {
                // The raw associated_accounts JSON text goes into the key, so the same accounts
                // listed in a different order produce a separate cache entry.
                return key + "_" + inputData.get("associated_accounts") + "_" + ServiceDeskUtil.getInstance().getUserId();
            }
        }
        if (accountId == null) {
            accountId = 0L;
        }
        key = key + "_" + accountId;
        // This condition mirrors the query's fallback branch, the only case where the "for"
        // parameter changes the result.
        if (accountId == 0 || !AccountUtil.getInstance().getUserAccounts().contains(accountId)) {
            SDRequestWrapper request = (SDRequestWrapper) MSPThreadLocal.get().get("17");
            if(request!=null){
                String forParam = request.getParameter("for");
                if (forParam != null && ("associated_to_all".equals(forParam) || "businessrule".equals(forParam))) {
                    key = key + "_" + "ASSOC_TO_ALL";
                }
            }
        }
        key = key + "_" + ServiceDeskUtil.getInstance().getUserId();
        return key;
    }

    protected JSONObject getModifiedCategoryObj(JSONObject categoryobj) throws Exception {
        // Mutates the given object and returns it, storing the thread-local account id under
        // "accountId".
        categoryobj.put("accountId", AccountThreadLocal.getAccountId());
        return categoryobj;
    }

    /**
     * Returns true when the allowed values must be limited by account: for any non-zero account,
     * or with no account for users who are neither SDAdmin nor the system user.
     */
    public boolean applyAccountRestrictionForCSIAllowedValues(Long userId, Long accountId) throws Exception {
        if (ServiceDeskUtil.isSCPLicense()) {
            return false;
        }
        if (accountId != null && !accountId.equals(0L)) {
            return true;
        }
        return !(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) || ServiceDeskUtil.getInstance().getSystemUser().equals(userId));
    }

}
