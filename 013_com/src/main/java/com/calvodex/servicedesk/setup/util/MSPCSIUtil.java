/*
 * Narrows service-category queries to the accounts an MSP user may see, as a single shared
 * instance. getModifiedQueryForCSI left-joins CategoryAccountMapping and then picks one of three
 * account filters: explicit associated_accounts from the API input, the thread-local account if
 * the user belongs to it, or else unmapped categories plus, unless the request's "for" parameter
 * asks for associated_to_all or businessrule, the user's own accounts. getCacheKey reads the same
 * three inputs in the same order, so a cached result is never shared across inputs that would
 * change the filter.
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

import org.json.JSONObject;

public class MSPCSIUtil extends CSIUtil {

    private static MSPCSIUtil mspCSIUtil = null;
    private static final Logger LOGGER = Logger.getLogger(MSPCSIUtil.class.getName());

    /**
     * Holder class whose static field is built on the first getInstance call; the JVM runs class
     * initialization once, so every caller gets the same instance.
     */
    private static class ObjectHolder {
        public static MSPCSIUtil mspCSIUtil = new MSPCSIUtil();
    }

    public static MSPCSIUtil getInstance() {
        return ObjectHolder.mspCSIUtil;
    }

    protected SelectQueryImpl getModifiedQueryForCSI(SelectQueryImpl sql) throws Exception {
        Criteria cri = sql.getCriteria();
        Criteria mspCriteria = null;
        Long accountId = AccountThreadLocal.getAccountId();
        Object accounts = null;
        // A LEFT join keeps categories with no mapping row; their ACCOUNTID comes back null, which
        // is what the null-equality criteria below match.
        sql.addJoin(new Join("CategoryDefinition", "CategoryAccountMapping", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, Join.LEFT_JOIN));
        ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts();
        JSONObject inputData = getAPIRequestInputData();
        if (inputData != null && inputData.has("csi_model")) {
            inputData = inputData.getJSONObject("csi_model");
            if (inputData.has("associated_accounts")) {
                accounts = inputData.get("associated_accounts"); // Sample value : "1,2,3,4,5"
            }

        }
        if (accounts != null) {
            // The comma string is split into String ids, so "1,2" becomes an IN over "1" and "2";
            // the result keeps those listed accounts that are also among the user's accounts, or
            // categories with no account.
            mspCriteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), ((String) accounts).split(","), Criteria.IN);

            mspCriteria = mspCriteria.and(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), userAccounts.toArray(), Criteria.IN));
            mspCriteria = mspCriteria.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null, Criteria.EQUAL));
        } else if (accountId != null && !Long.valueOf(0L).equals(accountId) && userAccounts.contains(accountId)) {
            mspCriteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), accountId, Criteria.EQUAL);
            mspCriteria = mspCriteria.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null, Criteria.EQUAL));
        } else {
            mspCriteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null, Criteria.EQUAL);
            // The SDRequestWrapper is read from the MSP thread-local map under key "17"; when
            // absent, forParam stays null and the user's accounts are added.
            SDRequestWrapper request = (SDRequestWrapper) MSPThreadLocal.get().get("17");
            String forParam = null;
            if (request != null) {
                forParam = request.getParameter("for");
            }
            // For associated_to_all or businessrule only categories mapped to no account remain.
            if (!(forParam != null && ("associated_to_all".equals(forParam) || "businessrule".equals(forParam)))) {
                mspCriteria = mspCriteria.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), userAccounts.toArray(), Criteria.IN));
            }
        }
        // ANDed onto the caller's criteria so the account filter narrows the existing query
        // instead of replacing it.
        sql.setCriteria(cri.and(mspCriteria));
        return sql;
    }

    protected List getModifiedTableNameForCSI(List tableNames) throws Exception {
        // Lists the table joined in getModifiedQueryForCSI alongside the caller's tables and
        // returns the same list.
        tableNames.add("CategoryAccountMapping");
        return tableNames;
    }

    /**
     * Both the query filter and the cache key read csi_model.associated_accounts through this
     * method, so they see the same input.
     */
    protected JSONObject getAPIRequestInputData() {
        APIRequest apiRequest = APIContext.getAPIRequest();
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        return inputData;
    }

    /**
     * The key must separate inputs that change the query. A request with associated_accounts adds
     * those accounts and the user id. Account 5 gives key + "_5". With no account, "for"=businessrule and user
     * 7, the key is key + "_0_ASSOC_TO_ALL_7".
     */
    @Override
    protected String getCacheKey() throws Exception {
        String key = super.getCacheKey();
        Long accountId = AccountThreadLocal.getAccountId();
        JSONObject inputData = getAPIRequestInputData();
        if (inputData != null && inputData.has("csi_model")) {
            inputData = inputData.getJSONObject("csi_model");
            if (inputData.has("associated_accounts")) {
                return key + "_" + inputData.get("associated_accounts") + "_" + ServiceDeskUtil.getInstance().getUserId();
            }
        }
        if (accountId == null) {
            accountId = 0L; //No account in thread local is keyed as account 0
        }
        key = key + "_" + accountId;
        // This condition is the reverse of the query's middle branch: whenever the filter depends
        // on the user's accounts and the "for" parameter, both go into the key.
        if (accountId == 0L || !AccountUtil.getInstance().getUserAccounts().contains(accountId)) {
            SDRequestWrapper request = (SDRequestWrapper) MSPThreadLocal.get().get("17");
            if(request != null) {
                String forParam = request.getParameter("for");
                if (forParam != null && ("associated_to_all".equals(forParam) || "businessrule".equals(forParam))) {
                    key += "_ASSOC_TO_ALL";
                }
            }
            // Without an account the user belongs to, the result depends on the user's own accounts, so the user id is
            // part of the key.
            key += "_" + ServiceDeskUtil.getInstance().getUserId();
        }
        return key;
    }

    protected JSONObject getModifiedCategoryObj(JSONObject categoryobj) throws Exception{
        // Returns the same object after adding the thread-local account id under "accountId".
        return categoryobj.put("accountId", AccountThreadLocal.getAccountId());
    }

    /**
     * With a real account the restriction always applies. With none (null or 0) it applies unless
     * the user holds the SDAdmin role or is the system user; for example account 0 and an SDAdmin
     * user give false.
     */
    public boolean applyAccountRestrictionForCSIAllowedValues(Long userId, Long accountId) throws Exception
    {
        if (accountId == null || accountId.equals(0L)) {
            return (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) && !ServiceDeskUtil.getInstance().getSystemUser().equals(userId));
        }
        return true;
    }
}
