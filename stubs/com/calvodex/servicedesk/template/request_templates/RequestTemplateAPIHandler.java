// Stand-in for the help desk platform's request-template API: only the members this code calls.
package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.handler.DefaultEntityHandler;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.RequestTemplateQueryUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Request templates (entity request_template, RequestTemplate_List: TEMPLATENAME,
 * IS_CATALOG_TEMPLATE, ISINACTIVE). A list answers getTemplateList, a read getTemplateAPI: the template's details
 * (getTemplateDetails; a requester's view without removeFieldsForRequester's fields) with the
 * allowed values of its fields (get_AllowedValues_MetaInfo). Sub-operations: copy (POST,
 * copyTemplate: copy_count copies, copy_as_inactive), approval_configurations (GET
 * getApprovalConfigurations, PUT updateApprovalConfigurations), user_groups
 * (getAccountsUserGroups). The fields of a template are those fieldNotAllowedCheck leaves.
 * A copy takes the account choice of the request's input (MSPThreadLocal "17":
 * associated_accounts unless select_allaccounts), as a template saved from the form does.
 * Approval settings are ServiceTempAccMapping rows (the template's own: no ACCOUNTID) and the
 * stage names TempAccToApproveMapping rows.
 */
public class RequestTemplateAPIHandler extends DefaultEntityHandler {
    private static final String[] FIELDS = {"subject", "description", "requester", "site", "group", "category", "asset", "priority"};

    protected RequestTemplateAPIHandler() {
    }

    public APIResult handleOperation(APIRequest request) throws Exception {
        String operation = request.convenienceOperationName;
        JSONObject input = request.inputData.getInputJSON();
        JSONObject data;
        if ("copy".equals(operation)) {
            data = copyTemplate(new RequestTemplateForm(request.userId), null, null, request.entityId, input.optInt("copy_count", 1), input.optBoolean("copy_as_inactive"), request.userId);
        } else if ("approval_configurations".equals(operation) && request.operation == EntityOperation.UPDATE) {
            ServiceTemplateForm form = new ServiceTemplateForm(request.userId);
            updateApprovalConfigurations(form, request.entityId, input);
            data = new JSONObject().put("message", form.getResponseKey());
        } else if ("approval_configurations".equals(operation)) {
            data = getApprovalConfigurations(new ServiceTemplateForm(request.userId), request.entityId, input);
        } else if ("user_groups".equals(operation)) {
            data = new JSONObject().put("user_groups", getAccountsUserGroups(request.entityId, input));
        } else if (operation == null && request.operation == EntityOperation.GET && request.entityId != null) {
            data = getTemplateAPI(new RequestTemplateForm(request.userId), request.entityId, request.userId, "get");
        } else if (operation == null && request.operation == EntityOperation.GET) {
            data = getTemplateList(request.userId);
        } else {
            return super.handleOperation(request);
        }
        return new APIResult(new EntityOrRelationshipResponse(data));
    }

    /**
     * {request_templates: [{id, name, is_service_template}]}: the templates of the template query
     * (RequestTemplateQueryUtil) that the user may use, in its order.
     */
    public JSONObject getTemplateList(Long userId) throws Exception {
        RequestTemplateQueryUtil util = RequestTemplateQueryUtil.getInstance();
        SelectQuery sql = util.getAllTemplatesDOSQL(true);
        sql.setCriteria(com.calvodex.sdpod.v3api.utils.APIFrameworkUtil.mergeCriteria(sql.getCriteria(), util.getUserCriteriaForTemplates(userId)));
        JSONArray templates = new JSONArray();
        java.util.List<Object> seen = new java.util.ArrayList<>();
        Iterator rows = DataAccess.get(sql).getRows("RequestTemplate_List");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (!seen.contains(row.get("TEMPLATEID"))) {
                seen.add(row.get("TEMPLATEID"));
                templates.put(new JSONObject().put("id", String.valueOf(row.get("TEMPLATEID"))).put("name", row.get("TEMPLATENAME"))
                        .put("is_service_template", Boolean.TRUE.equals(row.get("IS_CATALOG_TEMPLATE"))));
            }
        }
        return new JSONObject().put("request_templates", templates);
    }

    /** {request_templates: the details, with allowed_values}. */
    public JSONObject getTemplateAPI(RequestTemplateForm reqTempForm, Long templateId, Long userId, String operation) throws Exception {
        DataObject tempDO = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, Criteria.EQUAL));
        if (tempDO.isEmpty()) {
            throw new SDPAPIException(4007, "No request template " + templateId);
        }
        JSONObject details = getTemplateDetails(reqTempForm, tempDO, templateId);
        boolean requester = UserAdminUtil.getInstance().isRequester(userId);
        if (requester) {
            removeFieldsForRequester(details);
        }
        JSONObject allowed = get_AllowedValues_MetaInfo(reqTempForm, details.getBoolean("is_service_template"), templateId, null, requester ? "Requester" : "Technician", operation);
        details.put("allowed_values", allowed.getJSONObject("allowed_values"));
        return new JSONObject().put("request_templates", details);
    }

    /** {id, name, is_service_template, inactive, fields}. */
    public JSONObject getTemplateDetails(RequestTemplateForm reqTempForm, DataObject tempDO, Long tempId) {
        JSONObject details = new JSONObject();
        try {
            Row row = tempDO.getFirstRow("RequestTemplate_List");
            details.put("id", String.valueOf(tempId)).put("name", row.get("TEMPLATENAME"))
                    .put("is_service_template", Boolean.TRUE.equals(row.get("IS_CATALOG_TEMPLATE"))).put("inactive", Boolean.TRUE.equals(row.get("ISINACTIVE")));
            JSONArray fields = new JSONArray();
            for (String field : FIELDS) {
                if (!fieldNotAllowedCheck(field, false)) {
                    fields.put(field);
                }
            }
            details.put("fields", fields);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read template " + tempId, e);
        }
        return details;
    }

    protected void removeFieldsForRequester(JSONObject reqTempJSON) {
        reqTempJSON.remove("inactive");
    }

    /** Whether a field may not stand in a template: the caller's verdict in the base. */
    public Boolean fieldNotAllowedCheck(String fieldName, boolean fieldNotAllowed) throws Exception {
        return fieldNotAllowed;
    }

    /** {allowed_values: {site, category, group, user_groups}}, each the [{id, name}] of all. */
    public JSONObject get_AllowedValues_MetaInfo(RequestTemplateForm reqTempForm, boolean isService, Object templateID, Long serviceId, String userType, String mode) throws Exception {
        JSONObject allowed = new JSONObject();
        allowed.put("site", all("SDOrganization", "ORG_ID", "NAME", new Join("SDOrganization", "AccountSiteMapping", new String[]{"ORG_ID"}, new String[]{"SITEID"}, Join.INNER_JOIN)));
        allowed.put("category", all("CategoryDefinition", "CATEGORYID", "CATEGORYNAME", null));
        allowed.put("group", all("QueueDefinition", "QUEUEID", "QUEUENAME", null));
        allowed.put("user_groups", all("UserGroupDefinition", "USERGROUPID", "NAME", null));
        return new JSONObject().put("allowed_values", allowed);
    }

    private static JSONArray all(String table, String idColumn, String nameColumn, Join join) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        if (join != null) {
            query.addJoin(join);
        }
        query.addSelectColumn(Column.getColumn(table, "*"));
        JSONArray values = new JSONArray();
        Iterator rows = DataAccess.get(query).getRows(table);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            values.put(new JSONObject().put("id", String.valueOf(row.get(idColumn))).put("name", row.get(nameColumn)));
        }
        return values;
    }

    /** The template's own approval settings: {request_templates: {approval_configurations}}. */
    public JSONObject getApprovalConfigurations(ServiceTemplateForm servTempForm, Long entityId, JSONObject inputJson) throws Exception {
        Row row = DataAccess.get("ServiceTempAccMapping", new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"), entityId, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), null, Criteria.EQUAL))).getRow("ServiceTempAccMapping");
        JSONObject config = new JSONObject();
        if (row != null) {
            config.put("all_should_approve", row.get("ALLSHOULDAPPROVE")).put("assign_tech_after_approve", row.get("ASSIGNTECHIFAPPROVED"));
        }
        servTempForm.setResponseObj("api.fetched.success", "success", null, null);
        return new JSONObject().put("request_templates", new JSONObject().put("approval_configurations", config));
    }

    /** Approvals belong to service templates: another template is refused (4001). */
    public void updateApprovalConfigurations(ServiceTemplateForm servTempForm, Long templateId, JSONObject inputJson) throws Exception {
        throw new SDPAPIException(4001, "Template " + templateId + " is no service template");
    }

    /** The user groups to pick from: all of them. */
    public JSONArray getAccountsUserGroups(Object templateID, JSONObject inputJson) throws Exception {
        return all("UserGroupDefinition", "USERGROUPID", "NAME", null);
    }

    /** The names of the template's approval stages for all accounts: stage to name. */
    public HashMap<Integer, String> getApprovalLevelDisplayName(Long templateId, DataObject templateConfiguredApprsDO) throws Exception {
        HashMap<Integer, String> names = new HashMap<>();
        Iterator rows = DataAccess.get("TempAccToApproveMapping", new Criteria(Column.getColumn("TempAccToApproveMapping", "TEMPLATEID"), templateId, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("TempAccToApproveMapping", "ACCOUNTID"), null, Criteria.EQUAL))).getRows("TempAccToApproveMapping");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            names.put(Integer.parseInt(row.get("STAGEID").toString()), (String) row.get("STAGENAME"));
        }
        return names;
    }

    /** Copies the template copyCount times: {request_templates: [{id, name}]}. */
    public JSONObject copyTemplate(RequestTemplateForm reqTempForm, String realPath, Long serviceId, Long templateId, int copyCount, boolean copy_as_inactive, Long userId) throws Exception {
        Row source = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, Criteria.EQUAL)).getRow("RequestTemplate_List");
        if (source == null) {
            throw new SDPAPIException(4007, "No request template " + templateId);
        }
        SDRequestWrapper input = (SDRequestWrapper) MSPThreadLocal.get().get("17");
        boolean allAccounts = input == null || input.getParameter("select_allaccounts") == null || Boolean.parseBoolean(input.getParameter("select_allaccounts"));
        JSONArray accounts = allAccounts ? new JSONArray() : new JSONArray(input.getParameter("associated_accounts"));
        String mapping = Boolean.TRUE.equals(source.get("IS_CATALOG_TEMPLATE")) ? "ServiceTempAccMapping" : "ReqtempAccountMapping";
        JSONArray copies = new JSONArray();
        for (int i = 1; i <= copyCount; i++) {
            DataObject copy = DataAccess.constructDataObject();
            Row row = new Row("RequestTemplate_List");
            for (Object column : source.getColumns()) {
                if (!"TEMPLATEID".equals(column)) {
                    row.set((String) column, source.get((String) column));
                }
            }
            row.set("TEMPLATENAME", source.get("TEMPLATENAME") + " - copy" + (copyCount > 1 ? " " + i : ""));
            row.set("ISINACTIVE", copy_as_inactive);
            copy.addRow(row);
            DataAccess.add(copy);
            DataObject mappings = DataAccess.constructDataObject();
            for (int a = 0; a < accounts.length(); a++) {
                Row accountRow = new Row(mapping);
                accountRow.set("TEMPLATEID", row.get("TEMPLATEID"));
                accountRow.set("ACCOUNTID", accounts.getLong(a));
                mappings.addRow(accountRow);
            }
            DataAccess.add(mappings);
            copies.put(new JSONObject().put("id", String.valueOf(row.get("TEMPLATEID"))).put("name", row.get("TEMPLATENAME")));
        }
        reqTempForm.setResponseObj("api.added.success", "success", null, null);
        return new JSONObject().put("request_templates", copies);
    }
}
