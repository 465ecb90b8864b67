/*
 * Adds account-aware behaviour to the asset API handler. A convenience action replaces the set of
 * accounts that an MSP-organization asset is shared with. The assets offered to requests and
 * request maintenance are narrowed by requester site, account and sharing, and the metadata marks
 * the account field optional. Both allowed-value overrides derive user, site, account and
 * department ids through getIdsForAssetAllowedValues. getSelectQueryForAllowedValues adds the
 * ResourceOwner join that getBaseCriteriaForAllowedValues later filters on. When the user field is
 * listed for an asset that isMSPAssetAssociatedToNonMSPUser accepts, processCriteria strips
 * account-mapping conditions from the inherited criteria.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAssetHandler extends AssetHandler {

    protected static final Logger LOGGER = Logger.getLogger(MSPAssetHandler.class.getName());

    public MSPAssetHandler(Entity entity) {
        super(entity);
    }

    /* Handles sharing an asset to accounts; other operations go to the asset handler. */
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {

        // Outcomes of this action are reported as messages inside the result; exceptions are
        // caught below and turned into failures instead of propagating.
        if ("_share_asset_to_accounts".equals(apiRequest.convenienceOperationName)) {

            EntityMessages em = new EntityMessages();
            EntityOrRelationshipResponse er = new EntityOrRelationshipResponse(apiRequest.entity.getName());

            try {

                Long assetId = apiRequest.entityId;
                Long assetAccountId = MSPAssetUtil.getInstance().getResourceAccount(assetId);
                // Only an asset whose account equals the MSP organization may be shared; any other
                // asset gets failure 4001 on id.
                if (!AccountUtil.getInstance().getMSPOrganization().equals(assetAccountId)) {
                    em.addFailure(4001, "id");
                } else {
                    // A missing account_ids key makes getJSONArray throw, and the outer catch
                    // records that as a failure.
                    JSONArray accIds = apiRequest.inputData.getInputJSON().getJSONArray("account_ids");
                    if (!accIds.isEmpty()) {

                        // Matches every existing sharing row of this asset, so the delete below
                        // replaces the whole set instead of merging into it.
                        Criteria criteria = new Criteria(Column.getColumn("ShareAssetsToAccountMapping", "RESOURCEID"), assetId,
                                QueryConstants.EQUAL);

                        DataObject dob = DataAccessUtil.getInstance().constructDataObject();
                        Iterator<?> ite = accIds.iterator();
                        Row r = null;
                        Long accId = null;
                        // Each element is parsed from its string form, so numbers and numeric
                        // strings both work; for example [12, "15"] builds two rows pairing the
                        // asset with accounts 12 and 15. A non-numeric element throws before the
                        // transaction begins, so the stored mappings stay untouched.
                        while (ite.hasNext()) {
                            r = new Row("ShareAssetsToAccountMapping");
                            accId = Long.valueOf(ite.next().toString());
                            r.set("RESOURCEID", assetId);
                            r.set("ACCOUNTID", accId);
                            dob.addRow(r);
                        }
                        // The old mappings go only once the new ones are read, and together with their add
                        ResourcesUtil.getInstance().getUserTransaction().begin();
                        // If the delete or the add fails, the rollback restores the old mappings
                        // and the rethrown exception becomes a failure message in the outer catch.
                        try {
                            DataAccessUtil.getInstance().delete(criteria);
                            DataAccessUtil.getInstance().add(dob);
                            ResourcesUtil.getInstance().getUserTransaction().commit();
                        } catch (Exception e) {
                            ResourcesUtil.getInstance().getUserTransaction().rollback();
                            throw e;
                        }
                    } else {
                        // An empty list is refused with 4012 on account rather than clearing every
                        // share.
                        em.addFailure(4012, "account");
                    }
                }
                er.addMessages(em);
            } catch (Exception e) {
                // The response still returns normally after the failure is logged.
                em.addFailure(e);
                er.addMessages(em);
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
            }

            return new APIResult(er);
        } else {
            return super.handleOperation(apiRequest);
        }

    }

    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {

        // Keeps the criteria as received, before the inherited narrowing, because the share branch
        // below is built on this unnarrowed base.
        Criteria baseCri = toReturn;
        toReturn = super.getBaseCriteriaForAllowedValues(toReturn, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
        // Only requests and request maintenance get the site, account and sharing rules; other
        // referring entities keep the inherited criteria.
        if ("request".equals(referringEntity.getName()) || "request_maintenance".equals(referringEntity.getName()) ) {

            HashMap<String, Long> idsMap = getIdsForAssetAllowedValues(referringEntity, apiRequest);

            Long userId = idsMap.get("userId");
            Long accountID = idsMap.get("accountID");
            // The config value is unboxed here, so it must come back as a non-null Boolean.
            boolean defaultConfigVal = (boolean) HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
            // The site restriction applies only to a plain requester: the SHOWWSOFREQINSS default
            // is off, the user is neither an MSP user nor a technician, View_All_Sites is off, and
            // the user lacks the SDAccountManager role.
            if (userId != null && !defaultConfigVal //If the requester is from real account.
            		&& !AccountUtil.getInstance().isMSPUser(userId)
            		&& !ServiceDeskUtil.getInstance().isTechnicianCheck(userId)
                    && !ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Requester_WOAssetView", "View_All_Sites")
                    && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager", userId)){ //Restrict to requester site unless View_All_Sites is enabled

                toReturn = APIFrameworkUtil.mergeCriteria(toReturn,
                        new Criteria(Column.getColumn("Resources", "SITEID"), ServiceDeskUtil.getInstance().getRequesterSite(userId), QueryConstants.EQUAL));//requester site asset association criteria - site specific
            }

            // An account of 0 counts as no account, so neither the account filter nor sharing is
            // added.
            if (accountID != null && accountID.longValue() != 0l) {//If account is valid

                toReturn = APIFrameworkUtil.mergeCriteria(toReturn,
                        new Criteria(Column.getColumn("ResourceAccountMapping", "ACCOUNTID"), accountID, QueryConstants.EQUAL));

                // For a non-MSP account, assets shared to it become an alternative to the
                // account's own assets instead of being excluded by the account filter above.
                if (!AccountUtil.getInstance().isMSPOrganization(accountID)) {

                    Criteria shareAssetCriteria = MSPDeskUtil.getInstance().getShareAssetCriteria(accountID, "Resources");

                    if (userId != null) {

                        // Filtering on ResourceOwner relies on the left join that
                        // getSelectQueryForAllowedValues adds under the same account and user
                        // conditions.
                        Criteria userCrit = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, QueryConstants.EQUAL);
                        Long deptId = idsMap.get("deptId");
                        if (deptId != null) {
                            userCrit = userCrit.or(new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptId, QueryConstants.EQUAL));
                        }
                        // Merged with false, the flag that processCriteria passes when rebuilding
                        // an or node, so assets owned by the user or their department join the
                        // shared ones that way.
                        shareAssetCriteria = APIFrameworkUtil.mergeCriteria(shareAssetCriteria, userCrit, false);
                    }

                    shareAssetCriteria = APIFrameworkUtil.mergeCriteria(shareAssetCriteria, baseCri);

                    // A null result means no earlier restriction, so the share criteria stands
                    // alone; otherwise it is ORed in, widening the account-scoped set.
                    toReturn = toReturn == null ? shareAssetCriteria : toReturn.or(shareAssetCriteria);
                }
            }
        }

        return toReturn;
    }

    @Override
    protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
        SelectQuery sql = super.getSelectQueryForAllowedValues(referringEntity, referringField, referringEntityId, params, apiRequest);
        if ("request".equals(referringEntity.getName()) || "request_maintenance".equals(referringEntity.getName())) {
            // A query that already holds ResourceOwner is left as is, and the left join keeps
            // assets that have no owner row.
            if (!sql.getTableList().contains(Table.getTable("ResourceOwner"))) {//Add join with resource owner table.
                HashMap<String, Long> idsMap = getIdsForAssetAllowedValues(referringEntity, apiRequest);
                Long accountID = idsMap.get("accountID");
                if (!AccountUtil.getInstance().isMSPOrganization(accountID)) {
                    Long userId = idsMap.get("userId");
                    if (userId != null) {
                        sql.addJoin(new Join("Resources", "ResourceOwner", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.LEFT_JOIN));
                    }
                }
            }
        }

        return sql;
    }

    /**
     * Resolves user, site, account and department ids for request-type entities; later sources
     * mostly fill only the gaps. Other entities get an empty map, so every get on it returns null.
     */
    private HashMap<String, Long> getIdsForAssetAllowedValues(Entity referringEntity, APIRequest apiRequest) throws Exception {

        HashMap<String, Long> idsMap = new HashMap<>();
        if ("request".equals(referringEntity.getName()) || "request_maintenance".equals(referringEntity.getName())) {

            Long userId = null;
            Long siteId = null;
            // The thread's account is the starting value, and a site id from the search criteria
            // is read only while that account is null or 0.
            Long accountID = AccountThreadLocal.getAccountId();
            if (apiRequest.inputData.listInfoObj != null) {//check for search criteria
                JSONObject listInfo = apiRequest.inputData.listInfoObj.getListInfo();
                if (listInfo.has("search_criteria")) {
                    JSONArray searchCriteria = new JSONArray();
                    // A single criteria object is wrapped in an array so one loop handles both
                    // shapes.
                    if (listInfo.get("search_criteria") instanceof JSONArray) {
                        searchCriteria = (JSONArray) listInfo.get("search_criteria");
                    } else if (listInfo.get("search_criteria") instanceof JSONObject) {
                        searchCriteria.put((JSONObject) listInfo.get("search_criteria"));
                    }
                    for (int i = 0; i < searchCriteria.length(); i++) {
                        JSONObject crit = searchCriteria.getJSONObject(i);
                        // When several entries name the same field, the last one read wins.
                        // optLong yields 0 rather than null for a missing value, and that 0 then
                        // blocks the later sources.
                        if ("site.id".equals(crit.get("field")) && (accountID == null || accountID.longValue() == 0l)) { //extract site id from search criteria
                            try {
                                siteId = crit.optLong("value");
                            } catch (NumberFormatException nfe) {//incase value is not string longval
                                LOGGER.log(Level.INFO, "Exception while trying to convert string to lonf serch criteria account id {0}", nfe.getMessage());
                                break;
                            }
                        } else if ("user.id".equals(crit.get("field"))) {//extract user id from search criteria
                            try {
                                userId = crit.optLong("value");
                            } catch (NumberFormatException nfe) {//incase value is not string longval
                                LOGGER.log(Level.INFO, "Exception while trying to convert string to lonf serch criteria account id {0}", nfe.getMessage());
                                break;
                            }
                        }
                    }
                }
            }

            // The input JSON is keyed by the referring entity's name, for example request, and
            // each value from it fills only an id that is still unset.
            JSONObject inputJSON = apiRequest.inputData.getInputJSON().optJSONObject(referringEntity.getName());

            if (inputJSON != null && userId == null && inputJSON.has("requester") && inputJSON.getJSONObject("requester").has("id")) {//extract user id from input json
                userId = inputJSON.getJSONObject("requester").optLong("id");
            }

            if (inputJSON != null && siteId == null && inputJSON.has("site")) {//extract site id from input json
                siteId = inputJSON.getJSONObject("site").optLong("id");
            }

            if (inputJSON != null && accountID == null && inputJSON.has("account")) {//extract account id from input json
                accountID = inputJSON.getJSONObject("account").optLong("id");
            }

            if ("request".equals(referringEntity.getName())) {

                // For a request, the current work order's site and account override earlier
                // values, while its requester is used only when no user was found yet.
                MSPWorkOrder woBean = (MSPWorkOrder) apiRequest.inputData.getCurrentBeanObject();
                if (woBean != null) {

                    if (woBean.has("site")) {//extract site id from current bean object
                        siteId = woBean.getJSONObject("site").optLong("id");
                    }
                    if (woBean.has("account")) {//extract account id from direct association of the entity
                        accountID = woBean.getJSONObject("account").optLong("id");
                    }
                    if (userId == null) {//extract user id from current bean object if it is not present in input json
                        userId = woBean.getRequesterID();
                    }

                }
            }

            // On update the old bean fills any remaining gaps; the request_maintenance bean
            // supplies no account.
            if (apiRequest.operation.equals(EntityOperation.UPDATE)) {//during update, fall back to the values of the old bean

                if ("request".equals(referringEntity.getName())) {
                    MSPWorkOrder oldBean = (MSPWorkOrder) apiRequest.authInfo.oldBean;
                    if (userId == null) {
                        userId = oldBean.getRequesterID();
                    }
                    if (siteId == null) {
                        siteId = oldBean.getSiteID();
                    }
                    if (accountID == null) {
                        accountID = oldBean.getAccountID();
                    }
                }
                if ("request_maintenance".equals(referringEntity.getName())) {
                    RequestMaintenance oldBean = (RequestMaintenance) apiRequest.authInfo.oldBean;
                    if (userId == null) {
                        userId = oldBean.getRequesterID();
                    }
                    if (siteId == null) {
                        siteId = oldBean.getSiteID();
                    }
                }

            }

            // With only a user known, the user's site is looked up, and the next step turns that
            // site into its account. For example, user 7 at site 3 owned by account 5 gives
            // accountID 5.
            if (siteId == null && accountID == null && userId != null) {
                siteId = ServiceDeskUtil.getInstance().getUserSite(userId);
            }
            if (siteId != null && (accountID == null || accountID.longValue() == 0l)) {//account null check
                accountID = AccountUtil.getInstance().getAccountForSite(siteId);
            }

            // Every key is put even when its value is null, but deptId is put only when a user is
            // known.
            idsMap.put("accountID", accountID);//account id in this case can be null
            idsMap.put("siteId", siteId);
            idsMap.put("userId", userId);
            if (userId != null) {
                Long deptId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
                idsMap.put("deptId", deptId);
            }
        }

        return idsMap;
    }

    /**
     * Make account field not mandatory.
     */
    @Override
    protected JSONObject getMetaDataFor(APIRequest apiRequest) throws Exception {

        JSONObject metaDataObj = super.getMetaDataFor(apiRequest);

        // Each level is checked for absence and for JSON null, so metadata without metainfo,
        // fields or an account entry is returned unchanged.
        if ( metaDataObj != null && metaDataObj != JSONObject.NULL &&  
            metaDataObj.has("metainfo") && !metaDataObj.isNull("metainfo")) {


            JSONObject metaObj = metaDataObj.getJSONObject("metainfo");
            if ( metaObj != null && metaObj != JSONObject.NULL && 
                    metaObj.has("fields") && !metaObj.isNull("fields")) {

                JSONObject fieldsObj = metaObj.getJSONObject("fields");
                if ( fieldsObj != null && fieldsObj != JSONObject.NULL && 
                    fieldsObj.has("account") && !fieldsObj.isNull("account")) {

                    metaDataObj.getJSONObject("metainfo").getJSONObject("fields").getJSONObject("account").put("mandatory", false);

                }
            }

        }
        return metaDataObj;
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {

        Criteria returnCri = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringEntityId, referringField, referEntJSON, currentValueInDB, apiRequest);

        // Only the user field's choices change; the current bean is preferred, and the navigation
        // parent bean is the fallback.
        if ("user".equals(referringField.getName()) && apiRequest != null) {

            JSONObject inputData = null;
            if (apiRequest.inputData != null && apiRequest.inputData.getCurrentBeanObject() != null && apiRequest.inputData.getCurrentBeanObject() != JSONObject.NULL) {
                inputData = apiRequest.inputData.getCurrentBeanObject();
            } else if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentBean() != null && apiRequest.navigationInfo.getParentBean() != JSONObject.NULL) {
                inputData = apiRequest.navigationInfo.getParentBean();
            }

            // The update flag tells isMSPAssetAssociatedToNonMSPUser which operation is running;
            // when it returns true, the inherited criteria lose their account-mapping conditions.
            if (inputData != null && MSPAssetUtil.getInstance().isMSPAssetAssociatedToNonMSPUser(inputData, apiRequest.operation == EntityOperation.UPDATE)) {
                return processCriteria(returnCri);
            }
        }

        return returnCri;
    }
   

    /**
     * Rebuilds a criteria tree bottom-up. TechnicianAccountMapping and RequesterAccountMapping
     * ACCOUNTID leaves are dropped. An AaaUser USER_ID leaf compared with a derived column is
     * replaced by its subquery's criteria, processed the same way. A null return means nothing is
     * left.
     */
    private Criteria processCriteria(Criteria cri) throws Exception {

        if (cri != null) {

            if (cri.getOperator() != null) {

                String operator = cri.getOperator().trim();
                Criteria left_criteria = cri.getLeftCriteria();
                Criteria right_criteria = cri.getRightCriteria();
                left_criteria = processCriteria(left_criteria);
                right_criteria = processCriteria(right_criteria);

                // A node that loses one side collapses to the other, so A and
                // TechnicianAccountMapping.ACCOUNTID = x becomes just A; a node that loses both
                // sides is removed.
                if (left_criteria == null && right_criteria == null) {
                    return null;
                } else if (left_criteria == null) {
                    return right_criteria;
                } else if (right_criteria == null) {
                    return left_criteria;
                }

                // Any operator other than or, compared without regard to case, is rebuilt as an
                // and merge.
                if (operator.equalsIgnoreCase("or")) {
                    
                    cri = APIFrameworkUtil.mergeCriteria(left_criteria, right_criteria, false);

                } else {

                    cri = APIFrameworkUtil.mergeCriteria(left_criteria, right_criteria, true);
                }

            } else {

                if (cri.getColumn() != null && cri.getValue() != null) {

                    Object value = cri.getValue();

                    if (cri.getColumn().getTableAlias().equals("AaaUser") && cri.getColumn().getColumnAlias().equals("USER_ID")) {

                        if (value instanceof DerivedColumn) {

                            DerivedColumn derivedColumn = (DerivedColumn) value;
                            SelectQuery selectQuery = (SelectQuery) (derivedColumn.getSubQuery());
                            // USER_ID leaves with plain values are not touched and fall through to
                            // be returned as they are.
                            return processCriteria(selectQuery.getCriteria());
                        }

                    } else if (cri.getColumn().getTableAlias().equals("TechnicianAccountMapping")
                            && cri.getColumn().getColumnAlias().equals("ACCOUNTID")) {

                        return null;
                    } else if (cri.getColumn().getTableAlias().equals("RequesterAccountMapping")
                            && cri.getColumn().getColumnAlias().equals("ACCOUNTID")) {

                        return null;
                    }
                }
            }
        }
        return cri;
    }
}
