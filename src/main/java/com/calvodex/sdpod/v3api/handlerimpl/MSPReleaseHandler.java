/*
 * Adds MSP-specific rules to the release handler. For the site field, the inherited allowed-value
 * criteria are narrowed to the accounts linked to the template given in the request body, looked
 * up under the RELEASE module. History diff rows are withheld when the billing-field permission
 * check fails. Both overrides call the superclass first and refine its result; authorization is
 * left entirely to the parent.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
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

import org.json.JSONObject;

public class MSPReleaseHandler extends ReleaseHandler {

    Logger logger = Logger.getLogger(MSPReleaseHandler.class.getName());

    public MSPReleaseHandler(Entity moduleEntity) throws Exception {
        super(moduleEntity);
    }

    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id,
            Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest)
            throws Exception {
        // Only the field named site is narrowed further; other fields get the parent's criteria
        // unchanged.
        Criteria returnCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntData, currentValueInDB, joins, apiRequest);
        if ("site".equals(referringField.getName())) {
            JSONObject inputJSON = apiRequest.inputData.getInputJSON();
            if (inputJSON != null) {
                // With no template object in the input, optJSONObject gives null and the inherited
                // criteria stand.
                JSONObject filterTemplateJSON = inputJSON.optJSONObject("template");
                if (filterTemplateJSON != null) {
                    Field siteAccountField = EntityFields.getFieldByName(Entity.getByName("site"), "account");
                    // getLong throws if the template has no usable id. Accounts are looked up
                    // under the RELEASE module.
                    List<Long> templateAccounts = MSPProjectTemplateUtil.getInstance().getAccountsForTemplate(filterTemplateJSON.getLong("id"), "RELEASE");
                    // An empty account list leaves the criteria as they were. For accounts [3, 7],
                    // a criteria on the site's account field built from both ids is merged in.
                    if (templateAccounts.size() > 0) {
                        returnCrit = APIFrameworkUtil.mergeCriteria(returnCrit, getCriteriaForField(siteAccountField, templateAccounts.toArray(), 8));
                    }
                }
            }
            logger.log(Level.FINE, "Change Site Criteria : {0}", returnCrit);
        }
        return returnCrit;
    }

    @Override
    protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName,
                                             Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        // The parent runs first, so its exceptions propagate even for rows that are then dropped.
        Object transformedObj = super.transformHistoryDiffRow(rowData, operationName, fieldOrColumnName, previousValue, currentValue, isEncrypted);
        // A failed billing-field permission check for this operation and field gives null;
        // otherwise the parent's value is returned unchanged.
        if(!MSPWorklogUtil.getInstance().hasBillingFieldsPermissionForHistoryView(operationName, fieldOrColumnName)) {
            return null;
        } else {
            return transformedObj;
        }
    }
}
