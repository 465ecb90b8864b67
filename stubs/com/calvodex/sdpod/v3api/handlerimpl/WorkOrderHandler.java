// Stand-in for the help desk platform's V3 handler of requests: only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests. A list joins the tables the request util names (addDefaultJoinsForNewQuery) and
 * leaves out trashed requests (getCriteriaForTrashEntities); a search on a field of a referred
 * entity ("account.name") is a filter of the list view on that entity's table, which
 * getModifiedCriteria turns into a criteria of the list (the base allows none: 4001), joined
 * under the alias the filter names ("account_AccountDefinition"). After a write the request util
 * hears of it (invokeStatusChangeRelatedOperation); a change of a child entity nested under a
 * request is written to RequestHistory (getHistoryDiffValuesForChildOperation,
 * getColumnNameForHistoryDiff) where the child keeps history (isHistoryNeededForMSPChilds).
 * Sub-operations: "details" answers the request util's details of the request; "change_account"
 * (PUT) is an update that may move the request to another account; "reply" (POST, input
 * "reply": {to, cc}) mails the requester (else "to") the request's REQREPLY template, the one
 * the notification-template API lists for the request (transient module, notifyType, woID),
 * filled by the string parser, through the notification factory (module "request"). The metadata
 * for a business rule ("for" ..._business_rule.*) lists the child fields of each referred field
 * that includeChildFields allows, and the metadata "for" life_cycle the life-cycle options.
 */
public class WorkOrderHandler extends DefaultEntityHandler {

    public WorkOrderHandler(Entity entity) {
        super(entity);
    }

    // ---- lists ----

    public Criteria getCriteriaForGetList(SelectQuery query, ListInfo listInfo, NavigationInfo navigationInfo, Criteria criteria, Entity entity) throws SDPAPIException {
        try {
            WorkOrderTransientObject transientObj = WorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            addDefaultJoinsForNewQuery(transientObj);
            List<String> joined = new ArrayList<>();
            for (Table table : query.getTableList()) {
                joined.add(table.getTableName());
            }
            for (String table : transientObj.getJoinTables()) {
                if (!joined.contains(table)) {
                    query.addJoin(new Join("WorkOrder", table, new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
                    query.addSelectColumn(Column.getColumn(table, "*"));
                }
            }
        } catch (Exception e) {
            throw new SDPAPIException(4000, e.getMessage());
        }
        return APIFrameworkUtil.mergeCriteria(criteria, getCriteriaForTrashEntities(true));
    }

    /** The tables every request list joins; none more in the base. */
    protected void addDefaultJoinsForNewQuery(WorkOrderTransientObject woTransObj) {
    }

    /** Trashed requests are left out, unless asked for. */
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
        if (!excludeTrashCriteria) {
            return null;
        }
        return new Criteria(Column.getColumn("WorkOrder", "IS_TRASHED"), Boolean.TRUE, Criteria.NOT_EQUAL)
                .or(new Criteria(Column.getColumn("WorkOrder", "IS_TRASHED"), null, Criteria.EQUAL));
    }

    /** The search: entries on the request's own fields as the framework makes them, entries "field.column" of a referred entity through getModifiedCriteria. */
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
        if (input == null || !(input.getListInfo().opt("search_criteria") instanceof JSONArray) || input.getSearchRule() != null) {
            return super.getSearchCriteria(input, query);
        }
        JSONArray entries = input.getListInfo().getJSONArray("search_criteria");
        JSONArray own = new JSONArray();
        Criteria criteria = null;
        JSONArray filterFields = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String[] path = entry.getString("field").split("\\.");
            Field field = entity.getField(path[0]);
            if (path.length < 2 || field == null || field.getRefEntity() == null || "id".equals(path[1])) {
                own.put(entry);
                continue;
            }
            Entity referred = field.getRefEntity();
            Field referredField = referred.getField(path[1]);
            if (referredField == null || referredField.getTableName() == null) {
                throw new SDPAPIException(4001, "Unknown search field " + entry.getString("field"));
            }
            Criteria simple = RuleParser.getRule(new JSONArray().put(new JSONObject(entry.toString()).put("field", path[1])), new EntityRuleValidator(referred, null)).getCriteria();
            SelectQuery customViewSQ = new SelectQueryImpl(Table.getTable(referredField.getTableName()));
            Criteria modified = getModifiedCriteria(query, simple, customViewSQ, filterFields);
            criteria = APIFrameworkUtil.mergeCriteria(criteria, modified);
            for (int f = 0; f < filterFields.length(); f++) {
                Field filtered = entity.getField(filterFields.getString(f));
                String alias = filtered.getName() + "_" + referredField.getTableName();
                if (!query.getTableAliases().contains(alias)) {
                    query.addJoin(new Join(filtered.getTableName(), filtered.getRefEntity().getTableName(), new String[]{filtered.getColumnName()},
                            new String[]{filtered.getRefEntity().getIdColumn()}, alias, Join.LEFT_JOIN));
                }
            }
        }
        JSONObject rest = new JSONObject(input.getListInfo().toString()).put("search_criteria", own);
        return APIFrameworkUtil.mergeCriteria(super.getSearchCriteria(new ListInfo(rest), query), criteria);
    }

    /** A filter of the list view on a table other than WorkOrder: none in the base (4001). */
    public Criteria getModifiedCriteria(SelectQuery listViewSQ, Criteria simpleCriteria, SelectQuery customViewSQ, JSONArray filterFields) throws Exception {
        String table = customViewSQ.getTableNameForTableAlias(simpleCriteria.getColumn().getTableAlias());
        if (!"WorkOrder".equals(table)) {
            throw new SDPAPIException(4001, "No filter on " + table);
        }
        return simpleCriteria;
    }

    // ---- writes ----

    protected void afterDBAddOperations(EntityEvent event, EntityBeanObject newBean) throws Exception {
        WorkOrderAPIUtil.getInstance().invokeStatusChangeRelatedOperation((WorkOrder) newBean, event);
    }

    protected void afterDBUpdateOperations(EntityEvent event, EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception {
        WorkOrderAPIUtil.getInstance().invokeStatusChangeRelatedOperation((WorkOrder) newBean, event);
    }

    /** A child nested under a request was written: its changes go to RequestHistory where the child keeps history. */
    public void afterChildOperation(APIRequest childRequest, EntityBeanObject childBean, DataObject childDO) throws Exception {
        if (!isHistoryNeededForMSPChilds(childRequest.entity)) {
            return;
        }
        DataObject history = DataAccess.constructDataObject();
        for (FieldDiff diff : getHistoryDiffValuesForChildOperation(childRequest.entity, EntityBeanObject.getNewBeanObject(childRequest.entity, childBean), childDO)) {
            Field field = childRequest.entity.getField(diff.getFieldName());
            if (field == null || field.getColumnName() == null) {
                continue;
            }
            Row row = new Row("RequestHistory");
            row.set("WORKORDERID", childRequest.navigationInfo.getParentId());
            row.set("ENTITY", childRequest.entity.getName());
            row.set("COLUMNNAME", getColumnNameForHistoryDiff(field));
            row.set("PREVVALUE", (diff.getOldValue() == null) ? null : String.valueOf(diff.getOldValue()));
            row.set("CURRENTVALUE", String.valueOf(diff.getNewValue()));
            history.addRow(row);
        }
        DataAccess.add(history);
    }

    /** The fields of the child's bean that differ from its stored row (none stored: all). */
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws Exception {
        List<FieldDiff> diffs = new ArrayList<>();
        Row stored = childDO.getRow(entityObj.getTableName());
        for (String key : partialObj.keySet()) {
            Field field = entityObj.getField(key);
            Object oldValue = (stored == null) ? null : ("id".equals(key) ? stored.get(entityObj.getIdColumn()) : (field == null || field.getColumnName() == null) ? null : stored.get(field.getColumnName()));
            Object newValue = partialObj.get(key);
            if (oldValue == null || !String.valueOf(oldValue).equals(String.valueOf(newValue))) {
                diffs.add(new FieldDiff(key, oldValue, newValue));
            }
        }
        return diffs;
    }

    public String getColumnNameForHistoryDiff(Field field) {
        return field.getColumnName();
    }

    /** Whether a child entity's changes go to the request's history: none in the base. */
    protected boolean isHistoryNeededForMSPChilds(Entity childEntity) {
        return false;
    }

    // ---- sub-operations and metadata ----

    protected JSONObject handleConvenienceOperation(APIRequest request) throws Exception {
        if ("change_account".equals(request.convenienceOperationName)) {
            return new JSONObject().put(entity.getName(), updateOne(request, request.entityId));
        }
        if ("reply".equals(request.convenienceOperationName)) {
            return reply(request);
        }
        if (!"details".equals(request.convenienceOperationName)) {
            return super.handleConvenienceOperation(request);
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addJoin(new Join("WorkOrder", "WorkOrderAccountMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        query.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "*"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), request.entityId, Criteria.EQUAL));
        return WorkOrderAPIUtil.getInstance().getRequestDetailsJSON(null, request.entityId, DataAccess.get(query), new SDPAPIForm());
    }

    private JSONObject reply(APIRequest request) throws Exception {
        Map<String, Object> transientValues = new HashMap<>();
        transientValues.put("module", "request");
        transientValues.put("notifyType", "REQREPLY");
        transientValues.put("woID", request.entityId);
        JSONObject listInput = new JSONObject().put("list_info", new JSONObject().put("search_fields", new JSONObject().put("notify_type", "REQREPLY")));
        APIRequest templates = SDPAPIUtil.invokeListAPICall("notification_template", listInput, null, null, null, null, true, true, request.userId, null, transientValues, false);
        JSONArray found = templates.er.getResultJSON(EntityOperation.GET).getJSONArray("notification_templates");
        if (found.isEmpty()) {
            throw new SDPAPIException(4007, "No REQREPLY notification template");
        }
        JSONObject template = found.getJSONObject(0);
        DataObject woDO = DataAccess.get(NotificationFactory.getInstance().getSelectQuery("Request", request.entityId));
        NotificationStringParser parser = NotificationStringParser.getInstance();
        String subject = parser.getNotificationString(woDO, template.optString("subject"), false, request.userId, "REQREPLY");
        String description = parser.getNotificationString(woDO, template.optString("description"), false, request.userId, "REQREPLY");
        JSONObject reply = request.inputData.getInputJSON().optJSONObject("reply");
        String to = (reply != null && reply.has("to")) ? reply.getString("to") : parser.getValue(woDO, "AaaContactInfo.EMAILID");
        String cc = (reply == null) ? null : reply.optString("cc", null);
        String messageId = NotificationFactory.getInstance().sendMailNotification(null, to, subject, description, cc, "text/html", null, request.userId, null, null, null,
                "request", request.entityId, false);
        return new JSONObject().put("notification", new JSONObject().put("message_id", messageId).put("subject", subject).put("description", description));
    }

    public void getMetaData(APIRequest apiRequest, JSONObject toReturn, Entity entity) throws Exception {
        String forStr = apiRequest.inputData.getInputJSON().optString("for", null);
        if (forStr == null) {
            return;
        }
        if ("life_cycle".equals(forStr)) {
            toReturn.put("life_cycle", WorkOrderAPIUtil.getInstance().getLCMetaInfo(toReturn, new HashSet()));
            return;
        }
        JSONObject fields = toReturn.getJSONObject("fields");
        for (Field field : entity.getFields().values()) {
            Entity referred = field.getRefEntity();
            if (referred == null) {
                continue;
            }
            JSONObject children = new JSONObject();
            for (Field child : referred.getFields().values()) {
                if (includeChildFields(field, child, apiRequest.inputData)) {
                    children.put(child.getName(), new JSONObject().put("name", child.getName()));
                }
            }
            fields.getJSONObject(field.getName()).put("fields", children).put("type", "reference").put("display_name", field.getName());
        }
        JSONObject modified = WorkOrderAPIUtil.getInstance().getModifiedWFRuleActionMetaInfo(forStr, toReturn);
        for (String key : modified.keySet()) {
            toReturn.put(key, modified.get(key));
        }
    }

    /** Whether a field of a referred entity is offered in the metadata: its name, in the base. */
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
        return "name".equals(childfield.getName());
    }
}
