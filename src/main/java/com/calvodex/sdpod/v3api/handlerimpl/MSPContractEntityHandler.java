/*
 * Adds account scoping to the contract API handler, with each override running the inherited logic
 * first. Authorization fails for a non-superadmin when any addressed contract belongs to an
 * account outside the user's accounts. List queries are scoped through ContractAccountMapping, and
 * the parent_contract choices get the same account scope.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.servicedesk.contract.util.MSPContractUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contract Handler
 */
public class MSPContractEntityHandler extends ContractEntityHandler{

    public MSPContractEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {

        // A denial from the inherited check is final; the account rule can only deny further.
        if (!super.isAuthorized(info, definedRoles, eob, apiRequest)) {
            return false;
        } else{

            /* Superadmins are not checked against accounts. */
            if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)){
                /**
                 * Allow access only to those contract record which belongs to auth user accounts for non-superadmins
                 */
                ArrayList<Long> conIds = new ArrayList<>();
                // Bulk operations check every listed id in addition to the single target below.
                if(apiRequest.isBulkOperation()){

                    Long [] ids = apiRequest.inputData.getEntityIDs();
                    if ( ids != null) {
                        conIds.addAll(Arrays.asList(ids));
                    }
                }

                // The bean's id takes precedence over the request's entity id; in bulk mode the
                // same id may be checked twice, which only repeats a lookup.
                Long conId = eob != null && eob.getId() != null ? eob.getId() : apiRequest.entityId;
                if(conId != null) {
                    conIds.add(conId);
                }

                // With no ids to check, authorization passes here.
                if (!conIds.isEmpty()) {
                    Set userAccs = AccountUtil.getInstance().getUserAccounts_ReadOnly(apiRequest.userId);
                    for (Long id : conIds) {
                        Long accId = MSPContractUtil.getInstance().getContractAccountID(id);
                        // A single contract whose account is outside the user's read-only account
                        // set denies the whole request.
                        if (!userAccs.contains(accId)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
    }

    @Override
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {

        super.applyScopingRulesForSelectQuery(query, apiRequest);
        // Passes the contract table and its key, plus the mapping table, its key and its account
        // column, to the shared account scoping helper for this request.
        AccountAPIUtil.getInstance().applyAccountScopeForAPI(apiRequest, query, "MaintenanceContract", "CONTRACTID", "ContractAccountMapping", "CONTRACTID", "ACCOUNTID");
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {

        Criteria criteria = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest);

        // Only parent_contract choices are scoped; the current criteria is both passed to the
        // helper and merged with what the helper returns.
        if ("parent_contract".equals(referringField.getName())) {
            criteria = APIFrameworkUtil.mergeCriteria(criteria, AccountAPIUtil.getInstance().getAccountScopeCriteriaForAPI(apiRequest, "ContractAccountMapping", "ACCOUNTID", criteria));
        }

        return criteria;
    }

}
