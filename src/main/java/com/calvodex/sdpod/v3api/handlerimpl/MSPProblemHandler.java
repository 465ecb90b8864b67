/*
 * Adds MSP-specific rules to the problem handler. Authorization first defers to the inherited
 * check and then also refuses the associated_change operation to users who fail the technician
 * check. For the site field, the inherited allowed-value criteria are narrowed to the accounts
 * linked to the template in the request body, looked up under the PROBLEM module. History diff
 * rows are withheld when the billing-field permission check fails. Every override calls the
 * superclass first and then narrows or filters its result.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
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

public class MSPProblemHandler extends ProblemHandler {
    Logger logger = Logger.getLogger(MSPProblemHandler.class.getName());

    public MSPProblemHandler(Entity moduleEntity) {
        super(moduleEntity);
    }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray userRoles, EntityBeanObject data, APIRequest apiRequest) throws Exception {
        // A refusal from the parent ends the check at once, so the rule below can only take access
        // away, never grant it.
        if(!super.isAuthorized(authInfo, userRoles, data, apiRequest)) {
            return false;
        }
        // Only users who fail the technician check and ask for associated_change are refused; the
        // name is compared ignoring case, so ASSOCIATED_CHANGE is refused too. Technicians and
        // other operations keep the parent's answer.
        if(!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && "associated_change".equalsIgnoreCase(authInfo.operationName)) {
            return false;
        }

        return true;
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,
            Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest)
            throws Exception {
        // Extra narrowing happens only for the field named site; other fields return the parent's
        // criteria as they are.
        Criteria returnCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        if ("site".equals(referringField.getName())) {
            JSONObject inputJSON = apiRequest.inputData.getInputJSON();
            if (inputJSON != null) {
                // A missing or non-object template gives null here, which leaves the inherited
                // site criteria unchanged.
                JSONObject filterTemplateJSON = inputJSON.optJSONObject("template");
                if (filterTemplateJSON != null) {
                    Field siteAccountField = EntityFields.getFieldByName(Entity.getByName("site"), "account");
                    // getLong throws if the template has no usable id. Accounts come from the
                    // template under the PROBLEM module.
                    List<Long> templateAccounts = MSPProjectTemplateUtil.getInstance().getAccountsForTemplate(filterTemplateJSON.getLong("id"), "PROBLEM");
                    // An empty list adds nothing. For accounts [3, 7], a criteria on the site's
                    // account field built from both ids is merged in.
                    if (templateAccounts.size() > 0) {
                        returnCrit = APIFrameworkUtil.mergeCriteria(returnCrit, getCriteriaForField(siteAccountField, templateAccounts.toArray(), 8));
                    }
                }
            }
            // Logged for every site lookup, whether or not a template filter was added.
            logger.log(Level.FINE, "Problem Site Criteria : {0}", returnCrit);
        }
        return returnCrit;
    }

    @Override
    protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName,
                                             Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        // The parent transformation runs before the permission test, so its exceptions surface
        // even for rows that end up withheld.
        Object transformedObj = super.transformHistoryDiffRow(rowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
        // Null is returned in place of the transformed value when the billing-field permission
        // check fails for this operation and field.
        if(!MSPWorklogUtil.getInstance().hasBillingFieldsPermissionForHistoryView(operationName, fieldOrColumnName)) {
            return null;
        } else {
            return transformedObj;
        }
    }
}
