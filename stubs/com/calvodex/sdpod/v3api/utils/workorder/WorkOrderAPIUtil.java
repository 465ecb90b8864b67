// Stand-in for the help desk platform's V3 util of requests: only the members this code calls.
package com.calvodex.sdpod.v3api.utils.workorder;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The request helpers of the V3 API, and the hooks that the request handler calls: before a
 * write (invokePreDBHandlingsInBean), after it (invokeStatusChangeRelatedOperation), for the
 * details of a request (getRequestDetailsJSON) and for the metadata of business rules and life
 * cycles. getInstance() answers the class registered under WORKORDERAPI_UTIL.
 */
public class WorkOrderAPIUtil {
    private static final Logger LOGGER = Logger.getLogger(WorkOrderAPIUtil.class.getName());
    private static final String TRANSIENT_KEY = "WorkOrderTransientObject";

    public WorkOrderAPIUtil() throws Exception {
    }

    public static WorkOrderAPIUtil getInstance() throws Exception {
        WorkOrderAPIUtil util = (WorkOrderAPIUtil) HdServiceDeskUtil.getUtilClassInstance("WORKORDERAPI_UTIL", null);
        return (util == null) ? new WorkOrderAPIUtil() : util;
    }

    /** The transient state of the call, made on first use; null without a call. */
    public WorkOrderTransientObject getWOTransientObjFromAPIRequest(APIRequest apiRequest) {
        if (apiRequest == null) {
            return null;
        }
        WorkOrderTransientObject transientObj = (WorkOrderTransientObject) apiRequest.getTransientValue(TRANSIENT_KEY);
        if (transientObj == null) {
            transientObj = new WorkOrderTransientObject(apiRequest);
            apiRequest.setTransientValue(TRANSIENT_KEY, transientObj);
        }
        return transientObj;
    }

    public WorkOrderTransientObject getWOTransientObjFromEntityEvent(EntityEvent event) {
        return getWOTransientObjFromAPIRequest(event.request);
    }

    public void logWarningMessage(Object source, String message) {
        LOGGER.log(Level.WARNING, "{0}: {1}", new Object[]{source.getClass().getSimpleName(), message});
    }

    /** Before the request is written; nothing in the base. */
    public void invokePreDBHandlingsInBean(EntityEvent event) throws Exception {
    }

    /** After the request is written; nothing in the base. */
    public void invokeStatusChangeRelatedOperation(WorkOrder woNewBean, EntityEvent event) throws Exception {
    }

    /**
     * The details of a request: {request: {id, subject, account}, request_template: {id,
     * is_service_template, approval_configurations (the template's, for all accounts),
     * assign_tech_if_approved}} from its rows (WorkOrder, WorkOrderAccountMapping,
     * ServiceTempAccMapping); the response then goes through handleTemplateResponseForMSP.
     */
    public JSONObject getRequestDetailsJSON(HttpServletRequest request, Long woId, DataObject woDO, SDPAPIForm form) {
        JSONObject response = new JSONObject();
        try {
            Row wo = woDO.getFirstRow("WorkOrder");
            JSONObject req = new JSONObject().put("id", String.valueOf(woId)).put("subject", wo.get("TITLE"));
            Row accountRow = woDO.getRow("WorkOrderAccountMapping");
            if (accountRow != null && accountRow.get("ACCOUNTID") != null) {
                req.put("account", new JSONObject().put("id", String.valueOf(accountRow.get("ACCOUNTID"))));
            }
            response.put("request", req);
            Long templateId = (Long) wo.get("TEMPLATEID");
            if (templateId != null) {
                JSONObject template = new JSONObject().put("id", String.valueOf(templateId));
                boolean isService = Boolean.TRUE.equals(WOTemplateUtil.getInstance().isCatalogTemplate(templateId));
                template.put("is_service_template", isService);
                if (isService) {
                    Row config = com.adventnet.persistence.DataAccess.get("ServiceTempAccMapping", new com.adventnet.ds.query.Criteria(
                            com.adventnet.ds.query.Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"), templateId, 0)
                            .and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), null, 0))).getRow("ServiceTempAccMapping");
                    JSONObject approval = new JSONObject();
                    if (config != null) {
                        approval.put("all_should_approve", config.get("ALLSHOULDAPPROVE")).put("assign_tech_after_approve", config.get("ASSIGNTECHIFAPPROVED"));
                    }
                    template.put("approval_configurations", approval);
                    template.put("assign_tech_if_approved", getAssignTechIfApprovedValue(templateId, woId, woDO));
                }
                response.put("request_template", template);
            }
            handleTemplateResponseForMSP(response);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read the details of request " + woId, e);
        }
        return response;
    }

    /** Whether the technician is assigned only once the request is approved; the template's setting for all accounts in the base. */
    public boolean getAssignTechIfApprovedValue(Long templateId, Long woID, DataObject woDo) throws Exception {
        return false;
    }

    /** A request or template response read by a build (the account of its context); nothing in the base. */
    protected void handleTemplateResponseForMSP(JSONObject responseObj) throws Exception {
    }

    /** The metadata of a business-rule action (for): as the framework made it in the base. */
    public JSONObject getModifiedWFRuleActionMetaInfo(String forStr, JSONObject metaInfo) throws Exception {
        return metaInfo;
    }

    /**
     * The metadata of a request life cycle: the rule criteria of each phase (before, during,
     * after) and the mandatory fields during it, each a field name to {name}.
     */
    public JSONObject getLCMetaInfo(JSONObject metaInfo, HashSet allowedTemplateFields) throws Exception {
        JSONObject lifeCycle = new JSONObject();
        for (String phase : new String[]{"before", "during", "after"}) {
            JSONObject criteria = new JSONObject();
            for (String field : new String[]{"status", "priority", "cancel_requested"}) {
                criteria.put(field, new JSONObject().put("name", field));
            }
            lifeCycle.put(phase, new JSONObject().put("rule_criteria", criteria));
        }
        JSONObject mandatory = new JSONObject();
        for (String field : new String[]{"resolution", "checklists"}) {
            mandatory.put(field, new JSONObject().put("name", field));
        }
        lifeCycle.getJSONObject("during").put("mandatory_fields", mandatory);
        return lifeCycle;
    }
}
