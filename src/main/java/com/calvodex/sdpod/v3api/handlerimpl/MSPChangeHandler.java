/*
 * Adds MSP-specific rules to the change handler. Requests from MSP requesters get a transient flag
 * before the inherited authorization check runs. For the site field, the inherited allowed-value
 * criteria are narrowed to the accounts linked to the template given in the request body. History
 * diff rows are withheld when the billing-field permission check fails. The criteria and history
 * overrides call the superclass first and then refine its result.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;
import com.calvodex.servicedesk.project_template.util.MSPProjectTemplateUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPChangeHandler extends ChangeHandler {

    Logger logger = Logger.getLogger(MSPChangeHandler.class.getName());

    public MSPChangeHandler(Entity moduleEntity) throws Exception {
        super(moduleEntity);
    }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray userRoles, EntityBeanObject data, APIRequest apiRequest) throws Exception {
        // The flag is set before delegating, so it is already on the request when the inherited
        // check runs; for anyone else nothing is set and the answer is exactly the parent's.
        if(MSPDeskUtil.getInstance().isMSPRequester(apiRequest.userId)) {
            apiRequest.setTransientValue("skipAccountValidationForRequester", true);
        }
        return super.isAuthorized(authInfo, userRoles, data, apiRequest);
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,
            Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest)
            throws Exception {
        // Extra narrowing happens only for the field named site; every other field gets the
        // parent's criteria unchanged.
        Criteria returnCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        if ("site".equals(referringField.getName())) {
            JSONObject inputJSON = apiRequest.inputData.getInputJSON();
            if (inputJSON != null) {
                // optJSONObject yields null when template is absent or not an object, so such
                // requests keep the parent's site criteria.
                JSONObject filterTemplateJSON = inputJSON.optJSONObject("template");
                if (filterTemplateJSON != null) {
                    Field siteAccountField = EntityFields.getFieldByName(Entity.getByName("site"), "account");
                    // getLong throws when the template object has no usable id. Accounts are
                    // looked up for this template under the CHANGE module.
                    List<Long> templateAccounts = MSPProjectTemplateUtil.getInstance().getAccountsForTemplate(filterTemplateJSON.getLong("id"), "CHANGE");
                    // An empty account list adds no restriction. For accounts [3, 7], a criteria
                    // on the site's account field built from both ids is merged into the inherited
                    // one.
                    if (templateAccounts.size() > 0) {
                        returnCrit = APIFrameworkUtil.mergeCriteria(returnCrit, getCriteriaForField(siteAccountField, templateAccounts.toArray(), 8));
                    }
                }
            }
            // Logged on every site lookup, including when no template filter was added.
            logger.log(Level.FINE, "Change Site Criteria : {0}", returnCrit);
        }
        return returnCrit;
    }

    @Override
    protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName,
                                             Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        // The parent transformation runs even for rows that are then withheld, so its exceptions
        // still propagate.
        Object transformedObj = super.transformHistoryDiffRow(rowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
        // A failed billing-field permission check for this operation and field gives null instead
        // of the transformed value; otherwise the parent's result passes through unchanged.
        if(!MSPWorklogUtil.getInstance().hasBillingFieldsPermissionForHistoryView(operationName, fieldOrColumnName)) {
            return null;
        } else {
            return transformedObj;
        }
    }

}
