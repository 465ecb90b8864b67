/*
 * Adds MSP account and billing handling to the v3 request API on top of WorkOrderAPIUtil, as one
 * shared instance that a configured class may replace. Closing a request records its cost criteria
 * and consumed units; request details swap in account-specific approval settings for service
 * templates; workflow and lifecycle metadata are trimmed to fields that apply. Before a request
 * bean is saved, its contract and billable flag are settled from contract validity, billing state
 * and plan type, and template responses can fill in the thread-local account when none is set.
 */
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.listener.EventType;
import com.calvodex.sdpod.v3api.workflow.event.EntityInternalEvent;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handling of v3 API Related to WorkOrder
 *
 */
public class MSPWorkOrderAPIUtil extends WorkOrderAPIUtil
{

    private static Logger logger = Logger.getLogger(MSPWorkOrderAPIUtil.class.getName());

    public MSPWorkOrderAPIUtil() throws Exception
    {
        super();
    }

    private static class ObjectHolder
    {
        public static MSPWorkOrderAPIUtil instance = null;

        static
        {
            try
            {
                // A class configured under WORKORDERAPI_UTIL takes precedence; with none, a plain
                // MSPWorkOrderAPIUtil is built. If either step throws, the error is logged and
                // getInstance returns null.
                instance = (MSPWorkOrderAPIUtil) HdServiceDeskUtil.getUtilClassInstance("WORKORDERAPI_UTIL", null);

                if (instance == null)
                {
                    instance = new MSPWorkOrderAPIUtil();
                }
            }
            catch (Exception e)
            {
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPWorkOrderAPIUtil:", e);
            }
        }
    }

    public static MSPWorkOrderAPIUtil getInstance()
    {
        return ObjectHolder.instance;
    }

    /**
     * Internal workflow events raised by this class; each constant carries the i18n key describing
     * it, and its string form is the constant name, such as "SIGNOFF".
     */
    public enum INTERNAL_OPERATIONS implements EntityInternalEvent
    {
        SIGNOFF("sdp.request.closed.signoff.info");

        private String i18NKeyForOperationDescription = null;

        INTERNAL_OPERATIONS(String i18NKeyForOperationDescription)
        {
            this.i18NKeyForOperationDescription = i18NKeyForOperationDescription;
        }

        @Override
        public String getI18NKeyForOperationDescription()
        {
            return i18NKeyForOperationDescription;
        }

        @Override
        public String getEntityInternalEventAsString()
        {
            return this.toString();
        }
    }

    public void invokeStatusChangeRelatedOperation( WorkOrder woNewBean , EntityEvent event)throws Exception
    {
        Long newStatusID = (Long) woNewBean.getStatusID();
        Long oldStatusID = null;
        // The old bean is read only for UPDATE; for ADD oldStatusID stays null and only the new
        // status matters.
        WorkOrderTransientObject woTransObj = getWOTransientObjFromEntityEvent(event);
        EntityOperation currentOperationType = event.request.operation;
        if(currentOperationType == EntityOperation.UPDATE){
            oldStatusID = woTransObj.getOldWOBean().getStatusID();
        }
        // Fires only when the new status is Closed and the request is either being added or moving
        // from a different status: Open to Closed records billing, Closed to Closed does not. The
        // cost-table row is written before consumed units are added.
        if ((newStatusID != null && (currentOperationType == EntityOperation.ADD || (oldStatusID != null && !oldStatusID.equals(newStatusID))) && HdServiceDeskUtil.getInstance().getStatusID("Closed").equals(newStatusID))) {
            //Store the Configured Consume Criteria Values to a separate table if it is Request Close or Add
            CriteriaBasedBillingUtil.getInstance().addToWorkOrderToCostTable((Long) woNewBean.getId(), HdServiceDeskUtil.getInstance().getUserId());
            MSPBillingUtil.getInstance().addConsumedUnitsForRequest((Long) woNewBean.getId());
        }

    }

    @Override
    public JSONObject getRequestDetailsJSON(HttpServletRequest request, Long woId, DataObject woDO,
                                            SDPAPIForm form) {
        // The base response is built first; only service templates that already carry
        // approval_configurations get them replaced with the account-specific version.
        JSONObject responseObj = super.getRequestDetailsJSON(request,woId,woDO,form);
        try {
            if (responseObj.has("request_template")) {
                JSONObject reqTempObj = responseObj.getJSONObject("request_template");
                if (reqTempObj.has("is_service_template") && (Boolean)reqTempObj.getBoolean("is_service_template") && reqTempObj.has("approval_configurations")) {
                    Row tempRow = woDO.getFirstRow("WorkOrder");
                    Long templateId = (Long) tempRow.get("TEMPLATEID");
                    Long accountId = null;
                    Row accountRow = woDO.getFirstRow("WorkOrderAccountMapping");
                    accountId = (Long) accountRow.get("ACCOUNTID");

                    // Templates on the default workflow use the configurations stored under
                    // account 0 instead of the request's account.
                    if(MSPServiceCatalogUtil.getInstance().getTemplatesWithDefaultWorkflow().contains(templateId)){
                        accountId=0L;
                    }

                    JSONObject mspApprovalConfig = MSPServiceCatalogUtil.getInstance().getApprovalConfigurations(templateId, accountId);
                    reqTempObj.put("approval_configurations", mspApprovalConfig);
                    responseObj.put("request_template", reqTempObj);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseObj;
    }

    @Override
    public JSONObject getModifiedWFRuleActionMetaInfo(String forStr, JSONObject metaInfo) throws Exception
    {
        metaInfo = super.getModifiedWFRuleActionMetaInfo(forStr, metaInfo);
        JSONObject metaInfoObj = metaInfo.optJSONObject("fields");
        // Metadata passes through unchanged when there are no fields or forStr is null or empty.
        if ((metaInfoObj != null) && (forStr != null && !forStr.equals(""))) {
            Long userId = APIContext.getLoggedInUserId();
            SDResourceBundle bnd = new SDResourceBundle(userId);
            // Only for incident or service request business-rule field updates, the
            // accountcontract field gets a display name localized for the logged-in user and loses
            // every key but display_name, type and fields.
            if (("incident_request_business_rule.field_update".equals(forStr) || "service_request_business_rule.field_update".equals(forStr)) && metaInfoObj.has("accountcontract") && !(JSONObject.NULL.equals(metaInfoObj.optJSONObject("accountcontract")))) {
                JSONObject contractObj = metaInfoObj.optJSONObject("accountcontract");
                contractObj.put("display_name", bnd.getString("msp.contract.associate.contract"));
                // Keys are collected into an array first, so removing entries does not disturb the
                // loop.
                JSONArray keys = contractObj.names();
                for (int i = 0; i < keys.length(); i++) {
                    if (!"display_name".equals(keys.get(i)) && !"type".equals(keys.get(i)) && !"fields".equals(keys.get(i))) {
                        contractObj.remove(String.valueOf(keys.get(i)));
                    }
                }
            }
            return metaInfo;
        }

        return metaInfo;
    }

    @Override
    public void invokePreDBHandlingsInBean(EntityEvent event) throws Exception
    {
        super.invokePreDBHandlingsInBean(event);
        // All contract and billable handling below runs only under an MSP license; otherwise only
        // the base handling applies.
        if (ServiceDeskUtil.isMSPLicense()) {
            MSPWorkOrder woNewBean = (MSPWorkOrder) event.new_beanobj;
            MSPWorkOrder woOldBean = (MSPWorkOrder) event.old_ro_beanobj;
            MSPBillingUtil mspBillingUtil = MSPBillingUtil.getInstance();
            Long accountId = woNewBean.getAccountID();

            // On ADD the steps run in order because each reads the contract left by the one
            // before: an inactive contract is dropped, the default fills the gap, then billing
            // depends on the final contract.
            if (EventType.ADD.equals(event.getType())) {
                //1. Consider only active contract on request creation
                if (!mspBillingUtil.isValidContract(accountId, woNewBean.getAccountcontractID())) {
                    woNewBean.remove("accountcontract");
                }

                //2. Associate default contract if no contract is set
                if (woNewBean.getAccountcontractID() == null) {
                    mspBillingUtil.addDefaultContractIdToWOBean(woNewBean);
                }

                //3. Mark request as billable if plan type is fixed charge
                if (woNewBean.getAccountcontractID() == null || "Fixed Charge".equals(MSPBillingUtil.getInstance().getPlanType(woNewBean.getAccountcontractID()))) {
                    woNewBean.setIsBillableRequest(true);
                }
            }
            else if (EventType.UPDATE.equals(event.getType())) {
                //1. Remove contract from request bean if it is not applicable for billing
                if (!mspBillingUtil.isWorkOrderApplicableForBilling(woNewBean.getWorkOrderID(), accountId)) {
                    woNewBean.remove("accountcontract");
                }

                //2. Modify contract based on active state
                else if (!mspBillingUtil.isValidContract(accountId, woNewBean.getAccountcontractID())) {
                    Long newContractId = woNewBean.getAccountcontractID();
                    woNewBean.remove("accountcontract");
                    //Keep the old contract if it differs from the new one, else fall back to the default contract
                    if (woOldBean.getAccountcontractID() != null && !(String.valueOf(woOldBean.getAccountcontractID()).equals(String.valueOf(newContractId)))) {
                        woNewBean.setAccountcontractID(woOldBean.getAccountcontractID());
                    }
                    else {
                        mspBillingUtil.addDefaultContractIdToWOBean(woNewBean);
                    }
                }

                //3. Consider old value if request is already consumed billing or when it is confirmed via jobsheet
                if ("Charge Per Incident".equals(MSPBillingUtil.getInstance().getPlanType(woOldBean.getAccountcontractID()))
                        && (MSPBillingUtil.getInstance().isWorkOrderBilled(woNewBean.getWorkOrderID()) || JobSheetUtil.getInstance().isJobSheetConfirmedForRequest(woNewBean.getWorkOrderID()))) {
                    woNewBean.setIsBillableRequest(woOldBean.getIsBillableRequest());
                }

                //4. Mark request as billable if plan type is fixed charge
                if (woNewBean.getAccountcontractID() == null || "Fixed Charge".equals(MSPBillingUtil.getInstance().getPlanType(woNewBean.getAccountcontractID()))) {
                    woNewBean.setIsBillableRequest(true);
                }
            }
        }
    }

    @Override
    public JSONObject getLCMetaInfo(JSONObject metaInfo, HashSet allowedTemplateFields) throws Exception {
        JSONObject lcMetaInfo = super.getLCMetaInfo(metaInfo, allowedTemplateFields);
        // With request cancelling disabled, the cancel_requested criteria are dropped from the
        // before, during and after stages; with checklists disabled, checklists is dropped from
        // the during stage's mandatory fields.
        if (!FeatureConfigurator.IS_CANCEL_REQUEST_ENABLED) {
            lcMetaInfo.getJSONObject("before").getJSONObject("rule_criteria").remove("cancel_requested");
            lcMetaInfo.getJSONObject("during").getJSONObject("rule_criteria").remove("cancel_requested");
            lcMetaInfo.getJSONObject("after").getJSONObject("rule_criteria").remove("cancel_requested");
        }
        if(!FeatureConfigurator.IS_CHECKLIST_ENABLED) {
            lcMetaInfo.getJSONObject("during").getJSONObject("mandatory_fields").remove("checklists");
        }

        return lcMetaInfo;
    }

    //Sets the account in thread local from the request or the template when no account is set
    protected void handleTemplateResponseForMSP(JSONObject responseObj) throws Exception{
        Long accountId = AccountThreadLocal.getAccountId();
        // Taken when an account is already set or the response has no "request". Inside, only the
        // case of no account plus a "template" changes anything, using the first associated
        // account's id.
        if((accountId!=null && !Long.valueOf(0L).equals(accountId)) || !responseObj.has("request")) {
            if((accountId==null || Long.valueOf(0L).equals(accountId)) && responseObj.has("template")){
                Long templateAccount = responseObj.getJSONObject("template").getJSONArray("associated_accounts").getJSONObject(0).getLong("id");
                AccountThreadLocal.setAccountId(templateAccount);
            }
        }
        else if (responseObj.getJSONObject("request").has("account") && !responseObj.getJSONObject("request").isNull("account")) {
            Long requestaccount = responseObj.getJSONObject("request").getJSONObject("account").optLong("id");
            // optLong gives 0 for a missing id, so only a positive id is set; a response with
            // request account id 5 and thread-local 0 sets 5.
            if (requestaccount != null && requestaccount > 0) {
                AccountThreadLocal.setAccountId(requestaccount);
            }
        }

    }

    public boolean getAssignTechIfApprovedValue(Long templateId, Long woID, DataObject woDo) throws Exception {
        // Requester and account come from the first WorkOrder and WorkOrderAccountMapping rows in
        // the data object, then the service-catalog setting decides.
        Long requesterID = (Long) woDo.getFirstValue("WorkOrder", "REQUESTERID");
        Long woAccId = (Long) woDo.getFirstValue("WorkOrderAccountMapping", "ACCOUNTID");
        return MSPServiceCatalogUtil.getInstance().isAssignTechIfApprovedEnabled(templateId, requesterID, woAccId);
    }

    public boolean restrictAccountOnServiceCategoryInRequestAllowedValues(Long userId, Long accountId) throws Exception{
        // No account (null or 0) restricts only users who neither hold SDAdmin nor are the system
        // user; any real account always restricts.
        if (accountId == null || accountId.equals(0L)) {
            return (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId) && !ServiceDeskUtil.getInstance().getSystemUser().equals(userId));
        }
        return true;
    }
}
