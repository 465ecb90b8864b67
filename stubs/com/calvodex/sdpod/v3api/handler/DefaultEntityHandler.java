// Stand-in for the help desk platform's V3 API default entity handler: the framework's part of a V3 call.
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.validator.DefaultEntityValidator;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Does an entity's V3 operations over its tables (Entity: main table, other tables keyed by the
 * id, joined tables, fields by column) and calls the hooks in the framework's order:
 * every call: a nested call (/parent/{id}/child) first asks the parent's handler (isAuthorized
 * with the field it goes through), then isAuthorized with the stored bean of a read, update or
 * delete;
 * list: getSearchCriteria (list_info search_fields and search_criteria, getCriteriaForField per
 * field), getCriteriaForGetList, applyEntityScope, the rows of inactive accounts hidden
 * (AccountMappingProps.handleAccountInactiveCriteria), read, filterList, then per bean of the page
 * convertToJSON, transformEntityJSONForGet and the entity's transformer (beans by id);
 * get: read, convertToJSON, transformEntityJSONForGet, transformer; _metadata: getMetaDataFor
 * ({metainfo}, with getMetaData);
 * _allowed_values (field; the entity's input is the current bean): isAuthorized with the field, the referred entity's
 * getBaseCriteriaForAllowedValues, this entity's modifyCriteriaForReferEntityAllowedValues,
 * the referred entity's getSelectQueryForAllowedValues, the search rule, its
 * getFieldsForAllowedValues; add: copyJSONObjectToEntityBeanAPIBased (over the field defaults),
 * the validator (validateAndPreProcess, checkAndFillRefEntityIDs, doIndividualUniqueCheck of
 * unique fields), convertToDO (a new row of another table only when it holds a value; the id
 * in a UniqueValueHolder where the conf says so; the thread's help desk), beforeDBAddOperations,
 * write, afterDBAddOperations; update
 * (one id, or the "ids" of a bulk call): the stored bean (authInfo.oldBean), the merged bean,
 * the validator, the stored rows changed, updateDOForEdit, beforeDBUpdateOperations, write,
 * afterDBUpdateOperations; delete: handleDelete with the stored rows; other sub-operations:
 * handleConvenienceOperation. Answers follow the keys of the V3 API ({entity: bean},
 * {plural: [beans], list_info}); ids are text. A field {"udf": category} holds the category's
 * user-defined fields (ColumnAliases of EntityCategories) as an object {API_NAME: value}.
 */
public class DefaultEntityHandler {

    public APIResult handleOperation(APIRequest request) throws Exception {
        Entity entity = request.entity;
        String subOperation = request.convenienceOperationName;
        request.authInfo.operationName = subOperation;
        request.authInfo.originalEntityOperation = request.operation;
        request.authInfo.originalEntity = entity;
        authorizeParent(request);
        JSONObject data;
        String dataKey = entity.getName();
        if ("_metadata".equals(subOperation)) {
            data = getMetaDataFor(request);
        } else if ("_allowed_values".equals(subOperation)) {
            data = allowedValues(request);
        } else if ("history".equals(subOperation) && entity.getHistoryColumn() != null) {
            authorize(request, (request.entityId == null) ? null : readOrFail(entity, request.entityId));
            data = history(request);
        } else if (subOperation != null) {
            authorize(request, (request.entityId == null) ? null : readOrFail(entity, request.entityId));
            data = handleConvenienceOperation(request);
        } else if (request.operation == EntityOperation.GET && request.entityId == null) {
            request.authInfo.isGetList = true;
            authorize(request, null);
            data = list(request);
            dataKey = entity.getPluralName();
        } else if (request.operation == EntityOperation.GET) {
            EntityBeanObject bean = convertToJSON(request, readRows(entity, request.entityId));
            request.authInfo.oldBean = bean;
            authorize(request, bean);
            transformEntityJSONForGet(request, bean, entity, request.inputData.listInfoObj);
            transform(request, bean, request.inputData.listInfoObj);
            data = new JSONObject().put(entity.getName(), project(bean));
        } else if (request.operation == EntityOperation.ADD) {
            authorize(request, null);
            data = new JSONObject().put(entity.getName(), project(add(request)));
        } else if (request.operation == EntityOperation.UPDATE && request.isBulkOperation()) {
            JSONArray beans = new JSONArray();
            for (Long id : request.inputData.getEntityIDs()) {
                beans.put(project(updateOne(request, id)));
            }
            data = new JSONObject().put(entity.getPluralName(), beans);
            dataKey = entity.getPluralName();
        } else if (request.operation == EntityOperation.UPDATE) {
            data = new JSONObject().put(entity.getName(), project(updateOne(request, request.entityId)));
        } else {
            delete(request);
            data = new JSONObject();
        }
        return new APIResult(new EntityOrRelationshipResponse(data, (subOperation == null) ? dataKey : null));
    }

    // ---- hooks, in the framework's order; a handler or API util overrides them ----

    /** Whether the call may run; every call may, unless a handler says otherwise. */
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        return true;
    }

    /** The search of a list: list_info search_fields (equal; a field stored nowhere is left to the handler) and search_criteria (conditions), or the rule a handler set. */
    protected Criteria getSearchCriteria(ListInfo input, SelectQuery query) throws Exception {
        Criteria criteria = null;
        if (input == null) {
            return null;
        }
        JSONObject searchFields = input.getListInfo().optJSONObject("search_fields");
        if (searchFields != null) {
            for (String name : searchFields.keySet()) {
                if (currentEntity() != null && currentEntity().getField(name) != null && currentEntity().getField(name).getColumnName() == null) {
                    continue;
                }
                Field field = fieldOrFail(name);
                Object value = searchFields.get(name);
                criteria = APIFrameworkUtil.mergeCriteria(criteria, getCriteriaForField(field, (value instanceof JSONArray) ? ((JSONArray) value).toList().toArray() : value,
                        (value instanceof JSONArray) ? Criteria.IN : Criteria.EQUAL));
            }
        }
        return APIFrameworkUtil.mergeCriteria(criteria, searchRuleCriteria(input, currentEntity()));
    }

    /** The condition of a search on one field: its column compared with the value. */
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
        return new Criteria(Column.getColumn(field.getTableName(), field.getColumnName()), RuleParser.columnValue(field, val), comparator);
    }

    public Criteria getCriteriaForGetList(SelectQuery query, ListInfo listInfo, NavigationInfo navigationInfo, Criteria criteria, Entity entity) throws SDPAPIException {
        return criteria;
    }

    /** Narrows every list of the entity; the query's criteria is already set. */
    public void applyEntityScope(SelectQuery query) {
    }

    /** Narrows the list query of the call (its criteria already set): nothing in the base. */
    public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
    }

    /** The query of the rows a collection field of the id is read from, where the handler reads it otherwise than from its column; none in the base. */
    protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
        return null;
    }

    /** The column of the rows of getSelectQueryForCollectionField that holds a collection field's values; none (the field's own column) in the base. */
    public String getReferringColumnName(Field refField) throws Exception {
        return null;
    }

    public Criteria getBaseCriteriaForAllowedValues(Criteria baseCriteria, Entity referringEntity, Field referringField, ArrayList<Join> joins,
            Object thisEntityObj, APIRequest apiRequest, Entity entity) throws Exception {
        return baseCriteria;
    }

    protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId,
            JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        return getBaseCriteriaForAllowedValues(toReturn, referringEntity, referringField, new ArrayList<Join>(), thisEntityJSON, apiRequest, referringField.getRefEntity());
    }

    /** The criteria of the values this (referred) entity may give a field of the referring entity. */
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId,
            Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, (JSONObject) thisEntityData, (ArrayList<Long>) currentValueInDB, apiRequest);
    }

    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField,
            JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        return baseCrit;
    }

    /** The referring entity's say on the values of one of its fields. */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField,
            Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
        return modifyCriteriaForReferEntityAllowedValues(cri, referEnt, referringEntityId, referringField, (JSONObject) referEntData, (ArrayList<Long>) currentValueInDB, apiRequest);
    }

    /** The query of the allowed values: the referred entity's own query. */
    protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception {
        return baseQuery(referringField.getRefEntity());
    }

    /** The fields answered for each allowed value; null for all. */
    protected String[] getFieldsForAllowedValues() {
        return null;
    }

    /** The bean of one entity from its rows; a collection field the handler gives a query for (getSelectQueryForCollectionField) is read from that query's rows. */
    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = beanOf(apiRequest.entity, dobj);
        for (Field field : apiRequest.entity.getFields().values()) {
            SelectQuery query = field.isCollection() ? getSelectQueryForCollectionField(field, bean.getId()) : null;
            if (query != null) {
                String table = query.getSelectColumns().get(0).getTableAlias();
                String column = (getReferringColumnName(field) != null) ? getReferringColumnName(field) : field.getColumnName();
                JSONArray values = new JSONArray();
                List<Object> seen = new ArrayList<>();
                Iterator rows = DataAccess.get(query).getRows(table);
                while (rows.hasNext()) {
                    Object value = ((Row) rows.next()).get(column);
                    if (value != null && !seen.contains(value)) {
                        seen.add(value);
                        values.put((field.getRefEntity() == null) ? value : reference(field.getRefEntity(), (Long) value));
                    }
                }
                bean.put(field.getName(), values);
            }
        }
        return bean;
    }

    /** The rows to add for the current bean (inputData: current bean and id). */
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        Entity entity = apiRequest.entity;
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        Long id = apiRequest.inputData.getCurrentEntityID();
        Object key = id;
        if (entity.isIdInUniqueValueHolder()) {
            key = new UniqueValueHolder(entity.getTableName(), entity.getIdColumn());
            ((UniqueValueHolder) key).setValue(id);
        }
        Map<String, Row> rows = new LinkedHashMap<>();
        rows.put(entity.getTableName(), new Row(entity.getTableName()));
        rows.get(entity.getTableName()).set(entity.getIdColumn(), key);
        if (entity.getPortalColumn() != null) {
            rows.get(entity.getTableName()).set(entity.getPortalColumn(), MDHThreadLocal.getHelpdesk());
        }
        Set<Row> newRows = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map.Entry<String, String> other : entity.getOtherTables().entrySet()) {
            if (holdsFields(entity, other.getKey(), false)) {
                Row row = new Row(other.getKey());
                row.set(other.getValue(), key);
                rows.put(other.getKey(), row);
                newRows.add(row);
            }
        }
        setValues(entity, bean, rows, false);
        setParentColumns(apiRequest, rows);
        DataObject dataObject = DataAccess.constructDataObject();
        addRows(dataObject, rows, newRows);
        addCollectionRows(entity, bean, id, dataObject);
        return dataObject;
    }

    /** The stored rows of an update, already changed to the current bean. */
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dataObject) throws Exception {
    }

    /** Deletes the entity's rows: those of its other tables, then its own. */
    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        List<String> tables = new ArrayList<>(entityDO.getTableNames());
        java.util.Collections.reverse(tables);
        for (String table : tables) {
            Iterator rows = entityDO.getRows(table);
            while (rows.hasNext()) {
                DataAccess.delete((Row) rows.next());
            }
        }
    }

    /** A child entity nested under one of this entity's beans was added or updated (its stored rows before); nothing in the base. */
    public void afterChildOperation(APIRequest childRequest, EntityBeanObject childBean, DataObject childDO) throws Exception {
    }

    /** The beans of a list, before paging; all of them here. */
    protected List<EntityBeanObject> filterList(APIRequest request, List<EntityBeanObject> beans) throws Exception {
        return beans;
    }

    public void transformEntityJSONForGet(APIRequest apiRequest, EntityBeanObject entityJSON, Entity entity, ListInfo listInfo) throws Exception {
    }

    public void getMetaData(APIRequest apiRequest, JSONObject toReturn, Entity entity) throws Exception {
    }

    /** The answer of a metadata call: {metainfo: {name, fields}}. */
    protected JSONObject getMetaDataFor(APIRequest apiRequest) throws Exception {
        return new JSONObject().put("metainfo", metadata(apiRequest));
    }

    protected EntityBeanObject copyJSONObjectToEntityBeanAPIBased(APIRequest apiRequest, JSONObject json) throws Exception {
        return EntityBeanObject.getNewBeanObject((apiRequest == null) ? null : apiRequest.entity, json);
    }

    protected void beforeDBAddOperations(DataObject dataObject, APIRequest request) throws Exception {
    }

    protected void afterDBAddOperations(EntityEvent event, EntityBeanObject newBean) throws Exception {
    }

    protected void beforeDBUpdateOperations(DataObject dataObject, APIRequest request) throws Exception {
    }

    protected void afterDBUpdateOperations(EntityEvent event, EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception {
    }

    protected JSONObject handleConvenienceOperation(APIRequest request) throws Exception {
        throw new SDPAPIException(4005, "Unknown operation " + request.convenienceOperationName + " of " + request.entity.getName());
    }

    /** A diff row of the entity's history as answered: {field, previous_value, current_value}; null leaves the row out. */
    protected Object transformHistoryDiffRow(Row rowData, String operationName, String fieldOrColumnName, Object previousValue, Object currentValue, boolean isEncrypted) throws Exception {
        return new JSONObject().put("field", fieldOrColumnName).put("previous_value", (previousValue == null) ? JSONObject.NULL : previousValue)
                .put("current_value", (currentValue == null) ? JSONObject.NULL : currentValue);
    }

    /** The criteria the history rows of a call must also meet: none in the base. */
    public Criteria getHistoryFilterCriteria(ListInfo input, Long entityId, NavigationInfo navigationInfo) throws Exception {
        return null;
    }

    public List<String> getDefaultIncludedAPIKeys(Boolean isTechnicianLogin) throws Exception {
        return new ArrayList<>();
    }

    public List<String> getDefaultExcludedAPIKeys(Boolean isTechnicianLogin) throws Exception {
        return new ArrayList<>();
    }

    // ---- the framework's work ----

    private void authorize(APIRequest request, EntityBeanObject bean) throws Exception {
        if (!request.requestPolicy.skipAuthorization && !isAuthorized(request.authInfo, null, bean, request)) {
            throw new SDPAPIException(4002, "Not authorized: " + request.operation + " " + request.entity.getName());
        }
    }

    /** A nested call goes through a field of its parent: the parent's handler must allow it. */
    private static void authorizeParent(APIRequest request) throws Exception {
        Entity parent = request.navigationInfo.getParentEntity();
        if (parent == null || request.requestPolicy.skipAuthorization) {
            return;
        }
        EntityBeanObject parentBean = readOrFail(parent, request.navigationInfo.getParentId());
        AuthInfo info = new AuthInfo();
        info.oldBean = parentBean;
        info.referringField = request.authInfo.referringField;
        if (!((DefaultEntityHandler) parent.getHandlerInstance()).isAuthorized(info, null, parentBean, request)) {
            throw new SDPAPIException(4002, "Not authorized: " + request.entity.getName() + " of " + parent.getName() + " " + request.navigationInfo.getParentId());
        }
    }

    /** Runs the entity's transformer on an answered bean. */
    private static void transform(APIRequest request, EntityBeanObject bean, ListInfo listInfo) throws Exception {
        Object transformer = request.entity.getTransformerInstance();
        if (transformer instanceof EntityTransformer) {
            NavigationInfo navigation = (request.navigationInfo.getParentEntity() == null) ? null : request.navigationInfo;
            ((EntityTransformer) transformer).transformEntityJSON(bean, listInfo, new HashMap<>(), navigation);
        }
    }

    private JSONObject metadata(APIRequest request) throws Exception {
        JSONObject fields = new JSONObject();
        for (Field field : request.entity.getFields().values()) {
            JSONObject meta = new JSONObject().put("name", field.getName()).put("editable", true);
            if (field.getDefaultValue() != null) {
                meta.put("default_value", field.getDefaultValue());
            }
            fields.put(field.getName(), meta);
        }
        JSONObject toReturn = new JSONObject().put("name", request.entity.getName()).put("fields", fields);
        getMetaData(request, toReturn, request.entity);
        return toReturn;
    }

    /**
     * The history of the id (without an id, of all): the rows of the entity's history table (conf
     * "history": Table.ID_COLUMN; HISTORYID, OPERATION, COLUMNNAME, PREV_VALUE, CURRENT_VALUE) that
     * the handler's getHistoryFilterCriteria lets through, oldest first, each diff as
     * transformHistoryDiffRow answers it; a row answered null is left out.
     */
    private JSONObject history(APIRequest request) throws Exception {
        Column id = column(request.entity.getHistoryColumn());
        SelectQuery query = new SelectQueryImpl(Table.getTable(id.getTableAlias()));
        query.addSelectColumn(Column.getColumn(id.getTableAlias(), "*"));
        Criteria criteria = (request.entityId == null) ? null : new Criteria(id, request.entityId, Criteria.EQUAL);
        query.setCriteria(APIFrameworkUtil.mergeCriteria(criteria, getHistoryFilterCriteria(request.inputData.listInfoObj, request.entityId, request.navigationInfo)));
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn(id.getTableAlias(), "HISTORYID"), true));
        JSONArray histories = new JSONArray();
        Iterator rows = DataAccess.get(query).getRows(id.getTableAlias());
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Object diff = transformHistoryDiffRow(row, (String) row.get("OPERATION"), (String) row.get("COLUMNNAME"), row.get("PREV_VALUE"), row.get("CURRENT_VALUE"), false);
            if (diff != null) {
                histories.put(new JSONObject().put("id", String.valueOf(row.get("HISTORYID"))).put(request.entity.getName(), String.valueOf(row.get(id.getColumnName())))
                        .put("operation", row.get("OPERATION")).put("diff", diff));
            }
        }
        return new JSONObject().put("history", histories);
    }

    /** The values a field that refers to another entity may take (input_data field_name; the entity's bean under its name). */
    private JSONObject allowedValues(APIRequest request) throws Exception {
        Entity entity = request.entity;
        JSONObject input = request.inputData.getInputJSON();
        Field field = entity.getField(input.optString("field_name"));
        if (field == null || field.getRefEntity() == null) {
            throw new SDPAPIException(4001, "No field referring to an entity: " + input.optString("field_name"));
        }
        request.authInfo.referringField = field;
        ArrayList<Long> currentValueInDB = new ArrayList<>();
        EntityBeanObject stored = null;
        if (request.entityId != null) {
            stored = readOrFail(entity, request.entityId);
            request.authInfo.oldBean = stored;
            Long current = referredId(field, stored.opt(field.getName()), false);
            if (current != null) {
                currentValueInDB.add(current);
            }
        }
        authorize(request, stored);
        Entity referred = field.getRefEntity();
        DefaultEntityHandler referredHandler = (DefaultEntityHandler) referred.getHandlerInstance();
        JSONObject thisEntityJSON = input.optJSONObject(entity.getName());
        if (thisEntityJSON != null) {
            EntityBeanObject current = entity.getNewBeanObject();
            copyInto(thisEntityJSON, current);
            request.inputData.setCurrent(current, request.entityId);
        }
        ArrayList<Join> joins = new ArrayList<>();
        Criteria criteria = referredHandler.getBaseCriteriaForAllowedValues(portalCriteria(referred), entity, field, request.entityId, thisEntityJSON, currentValueInDB, joins, request);
        criteria = modifyCriteriaForReferEntityAllowedValues(criteria, referred, request.entityId, field, thisEntityJSON, currentValueInDB, joins, request);
        SelectQuery query = referredHandler.getSelectQueryForAllowedValues(entity, field, request.entityId, thisEntityJSON, request);
        for (Join join : joins) {
            query.addJoin(join);
        }
        query.setCriteria(APIFrameworkUtil.mergeCriteria(criteria, searchRuleCriteria(request.inputData.listInfoObj, referred)));
        List<EntityBeanObject> beans = referredHandler.toBeans(request, referred, DataAccess.get(query));
        beans.sort((a, b) -> a.getId().compareTo(b.getId()));
        String[] shown = referredHandler.getFieldsForAllowedValues();
        ListInfo listInfo = (request.inputData.listInfoObj == null) ? new ListInfo(null) : request.inputData.listInfoObj;
        JSONArray page = new JSONArray();
        int from = listInfo.getStartIndex() - 1;
        for (int i = from; i < beans.size() && i < from + listInfo.getRowCount(); i++) {
            EntityBeanObject bean = beans.get(i);
            if (shown != null) {
                for (String key : new ArrayList<>(bean.keySet())) {
                    if (!java.util.Arrays.asList(shown).contains(key)) {
                        bean.remove(key);
                    }
                }
            }
            page.put(bean);
        }
        JSONObject info = new JSONObject().put("start_index", listInfo.getStartIndex()).put("row_count", page.length())
                .put("has_more_rows", from + listInfo.getRowCount() < beans.size());
        return new JSONObject().put(referred.getPluralName(), page).put("list_info", info);
    }

    /** The criteria of the search rule a handler set, else of list_info's search_criteria (one entry or a list). */
    private static Criteria searchRuleCriteria(ListInfo listInfo, Entity entity) throws Exception {
        if (listInfo == null) {
            return null;
        }
        if (listInfo.getSearchRule() != null) {
            return listInfo.getSearchRule().getCriteria();
        }
        Object search = listInfo.getListInfo().opt("search_criteria");
        JSONArray entries = (search instanceof JSONArray) ? (JSONArray) search : (search instanceof JSONObject) ? new JSONArray().put(search) : null;
        return (entries == null || entries.isEmpty()) ? null : RuleParser.getRule(entries, new EntityRuleValidator(entity, null)).getCriteria();
    }

    private JSONObject list(APIRequest request) throws Exception {
        Entity entity = request.entity;
        if (request.inputData.listInfoObj == null) {
            request.inputData.listInfoObj = new ListInfo(null);
        }
        ListInfo listInfo = request.inputData.listInfoObj;
        SelectQuery query = baseQuery(entity);
        Criteria criteria = APIFrameworkUtil.mergeCriteria(APIFrameworkUtil.mergeCriteria(portalCriteria(entity), nestedCriteria(request)), getSearchCriteria(listInfo, query));
        query.setCriteria(getCriteriaForGetList(query, listInfo, request.navigationInfo, criteria, entity));
        applyEntityScope(query);
        applyScopingRulesForSelectQuery(query, request);
        // The MSP build hides the rows of inactive accounts (the tables of conf/AccountMappingConfig.json).
        com.adventnet.mspdesk.util.AccountMappingProps.handleAccountInactiveCriteria(query);
        List<EntityBeanObject> beans = toBeans(request, entity, DataAccess.get(query));
        beans.sort((a, b) -> a.getId().compareTo(b.getId()));
        beans = filterList(request, beans);
        JSONArray page = new JSONArray();
        int from = listInfo.getStartIndex() - 1;
        for (int i = from; i < beans.size() && i < from + listInfo.getRowCount(); i++) {
            transformEntityJSONForGet(request, beans.get(i), entity, listInfo);
            transform(request, beans.get(i), listInfo);
            page.put(project(beans.get(i)));
        }
        JSONObject info = new JSONObject().put("start_index", listInfo.getStartIndex()).put("row_count", page.length())
                .put("has_more_rows", from + listInfo.getRowCount() < beans.size());
        return new JSONObject().put(entity.getPluralName(), page).put("list_info", info);
    }

    /** A nested list holds the children of its parent: the columns of the child's "nested" conf. */
    private static Criteria nestedCriteria(APIRequest request) {
        Entity parent = request.navigationInfo.getParentEntity();
        if (parent == null || request.entity.getNestedColumn("id") == null) {
            return null;
        }
        Criteria criteria = new Criteria(column(request.entity.getNestedColumn("id")), request.navigationInfo.getParentId(), Criteria.EQUAL);
        String module = request.entity.getNestedColumn("module");
        return (module == null) ? criteria : criteria.and(new Criteria(column(module), parent.getName(), Criteria.EQUAL));
    }

    private static void setParentColumns(APIRequest request, Map<String, Row> rows) {
        Entity parent = request.navigationInfo.getParentEntity();
        if (parent == null || request.entity.getNestedColumn("id") == null) {
            return;
        }
        Column id = column(request.entity.getNestedColumn("id"));
        rows.get(id.getTableAlias()).set(id.getColumnName(), request.navigationInfo.getParentId());
        String module = request.entity.getNestedColumn("module");
        if (module != null) {
            rows.get(column(module).getTableAlias()).set(column(module).getColumnName(), parent.getName());
        }
    }

    private static Column column(String tableDotColumn) {
        return Column.getColumn(tableDotColumn.substring(0, tableDotColumn.indexOf('.')), tableDotColumn.substring(tableDotColumn.indexOf('.') + 1));
    }

    private EntityBeanObject add(APIRequest request) throws Exception {
        Entity entity = request.entity;
        JSONObject input = request.inputData.getInputJSON().optJSONObject(entity.getName());
        JSONObject merged = new JSONObject();
        for (Field field : entity.getFields().values()) {
            if (field.getDefaultValue() != null && field.getRefEntity() == null) {
                merged.put(field.getName(), field.getDefaultValue());
            }
        }
        copyInto(input, merged);
        EntityBeanObject bean = copyJSONObjectToEntityBeanAPIBased(request, merged);
        bean.setUserGivenFields((input == null) ? new java.util.HashSet<>() : input.keySet());
        request.inputData.setCurrent(bean, null);
        validate(request, null, bean);
        Long id = nextId(entity);
        request.inputData.setCurrent(bean, id);
        DataObject dataObject = convertToDO(request);
        beforeDBAddOperations(dataObject, request);
        DataAccess.add(dataObject);
        EntityBeanObject newBean = convertToJSON(request, readRows(entity, id));
        afterDBAddOperations(new EntityEvent(entity, EntityOperation.ADD, request, newBean, null), newBean);
        listen(new EntityEvent(entity, EntityOperation.ADD, request, newBean, null));
        tellParent(request, newBean, new WritableDataObject());
        return newBean;
    }

    /** Updates one stored bean with the entity's input of the call (its authorization, validation and hooks included). */
    protected EntityBeanObject updateOne(APIRequest request, Long id) throws Exception {
        Entity entity = request.entity;
        DataObject stored = readRows(entity, id);
        DataObject before = (request.navigationInfo.getParentEntity() == null) ? null : readRows(entity, id);
        EntityBeanObject oldBean = convertToJSON(request, stored);
        request.authInfo.oldBean = oldBean;
        authorize(request, oldBean);
        JSONObject input = request.inputData.getInputJSON().optJSONObject(entity.getName());
        JSONObject merged = new JSONObject(oldBean.toString());
        copyInto(input, merged);
        EntityBeanObject bean = copyJSONObjectToEntityBeanAPIBased(request, merged);
        bean.setUserGivenFields((input == null) ? new java.util.HashSet<>() : input.keySet());
        request.inputData.setCurrent(bean, id);
        validate(request, oldBean, bean);
        Map<String, Row> rows = new LinkedHashMap<>();
        rows.put(entity.getTableName(), storedRow(stored, entity.getTableName(), entity.getIdColumn(), id, null));
        Set<Row> newRows = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map.Entry<String, String> other : entity.getOtherTables().entrySet()) {
            if (holdsFields(entity, other.getKey(), false)) {
                rows.put(other.getKey(), storedRow(stored, other.getKey(), other.getValue(), id, newRows));
            }
        }
        setValues(entity, bean, rows, true);
        DataObject dataObject = DataAccess.constructDataObject();
        addRows(dataObject, rows, newRows);
        for (Field field : entity.getFields().values()) {
            if (field.isCollection() && field.getTableName() != null) {
                Iterator storedRows = stored.getRows(field.getTableName());
                while (storedRows.hasNext()) {
                    dataObject.addRow((Row) storedRows.next());
                }
                if (bean.isUserGivenField(field.getName())) {
                    dataObject.deleteRows(field.getTableName(), null);
                }
            }
        }
        addCollectionRows(entity, bean, id, dataObject, true);
        updateDOForEdit(request, dataObject);
        beforeDBUpdateOperations(dataObject, request);
        DataAccess.update(dataObject);
        EntityBeanObject newBean = convertToJSON(request, readRows(entity, id));
        afterDBUpdateOperations(new EntityEvent(entity, EntityOperation.UPDATE, request, newBean, oldBean), newBean, oldBean);
        listen(new EntityEvent(entity, EntityOperation.UPDATE, request, newBean, oldBean));
        tellParent(request, newBean, before);
        return newBean;
    }

    private static void tellParent(APIRequest request, EntityBeanObject newBean, DataObject stored) throws Exception {
        Entity parent = request.navigationInfo.getParentEntity();
        if (parent != null) {
            ((DefaultEntityHandler) parent.getHandlerInstance()).afterChildOperation(request, newBean, stored);
        }
    }

    private void delete(APIRequest request) throws Exception {
        DataObject stored = readRows(request.entity, request.entityId);
        EntityBeanObject oldBean = convertToJSON(request, stored);
        request.authInfo.oldBean = oldBean;
        authorize(request, oldBean);
        request.inputData.setCurrent(oldBean, request.entityId);
        WritableDataObject owned = new WritableDataObject();
        List<String> tables = new ArrayList<>(request.entity.getOtherTables().keySet());
        tables.add(0, request.entity.getTableName());
        for (String table : tables) {
            Iterator rows = stored.getRows(table);
            while (rows.hasNext()) {
                owned.addRow((Row) rows.next());
            }
        }
        handleDelete(owned, request, oldBean);
        listen(new EntityEvent(request.entity, EntityOperation.DELETE, request, null, oldBean));
    }

    /** Tells the entity's listener (conf "listener") of a write: its afterDBEvent. */
    private static void listen(EntityEvent event) throws Exception {
        Object listener = event.getEntity().getListenerInstance();
        if (listener != null) {
            try {
                listener.getClass().getMethod("afterDBEvent", EntityEvent.class).invoke(listener, event);
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
            }
        }
    }

    /** The entity's validator: pre-processing, references, and the unique fields. */
    private static void validate(APIRequest request, EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        Object validator = request.entity.getValidatorInstance();
        if (!(validator instanceof DefaultEntityValidator)) {
            return;
        }
        DefaultEntityValidator entityValidator = (DefaultEntityValidator) validator;
        entityValidator.validateAndPreProcess(oldBean, newBean);
        entityValidator.checkAndFillRefEntityIDs(oldBean, newBean, request);
        Map<String, FieldDiff> diff = (oldBean == null) ? new LinkedHashMap<>() : EntityBeanUtil.getDiff(oldBean, newBean);
        entityValidator.checkUniqueFields(request.operation, diff, newBean);
        entityValidator.doFieldValidation((oldBean == null) ? null : diff, request, newBean);
    }

    private static void copyInto(JSONObject from, JSONObject to) {
        if (from != null) {
            for (String key : from.keySet()) {
                to.put(key, from.get(key));
            }
        }
    }

    /** The stored row of the table; else, where newRows is given, a new one, added to newRows. */
    private static Row storedRow(DataObject stored, String table, String idColumn, Long id, Set<Row> newRows) throws Exception {
        Row row = stored.getRow(table);
        if (row == null) {
            if (newRows == null) {
                throw new SDPAPIException(4007, "No " + table + " " + id);
            }
            row = new Row(table);
            row.set(idColumn, id);
            newRows.add(row);
        }
        return row;
    }

    /** The rows to write: all but a new row that holds no value besides the id; a stored row that changed as an update (which the observers are told of). */
    private static void addRows(DataObject dataObject, Map<String, Row> rows, Set<Row> newRows) throws Exception {
        for (Row row : rows.values()) {
            int values = 0;
            boolean changed = false;
            for (Object column : row.getColumns()) {
                values += (row.get((String) column) == null) ? 0 : 1;
                changed = changed || !java.util.Objects.equals(row.get((String) column), row.getOriginalValue((String) column));
            }
            if (!newRows.contains(row) || values > 1) {
                dataObject.addRow(row);
                if (changed) {
                    dataObject.updateRow(row);
                }
            }
        }
    }

    /** Whether the table holds fields of the entity (collection fields, or the others). */
    private static boolean holdsFields(Entity entity, String table, boolean collection) {
        for (Field field : entity.getFields().values()) {
            if (table.equals(field.getTableName()) && field.isCollection() == collection) {
                return true;
            }
        }
        return false;
    }

    /** Puts the bean's stored fields into the rows (of an add or an update): a reference by its id (referredId), JSON null as null, user-defined fields by their columns. */
    private static void setValues(Entity entity, EntityBeanObject bean, Map<String, Row> rows, boolean update) throws Exception {
        for (Field field : entity.getFields().values()) {
            setUdfValues(field, bean, rows);
            if (field.getTableName() == null || field.isCollection() || !bean.has(field.getName()) || field.getColumnName().equals(entity.getIdColumn())) {
                continue;
            }
            Object value = bean.get(field.getName());
            if (value == JSONObject.NULL) {
                value = null;
            } else if (field.getRefEntity() != null) {
                value = referredId(field, value, update);
            }
            Row row = rows.get(field.getTableName());
            if (row != null) {
                row.set(field.getColumnName(), value);
            }
        }
    }

    private static void addCollectionRows(Entity entity, EntityBeanObject bean, Long id, DataObject dataObject) throws Exception {
        addCollectionRows(entity, bean, id, dataObject, false);
    }

    /** One row per element of each collection field given (on an update, only those the input gave); a table reached by a join gets no id of the entity. */
    private static void addCollectionRows(Entity entity, EntityBeanObject bean, Long id, DataObject dataObject, boolean onlyGiven) throws Exception {
        for (Field field : entity.getFields().values()) {
            if (!field.isCollection() || field.getTableName() == null || !(bean.opt(field.getName()) instanceof JSONArray)
                    || (onlyGiven && !bean.isUserGivenField(field.getName()))) {
                continue;
            }
            JSONArray values = bean.getJSONArray(field.getName());
            String idColumn = entity.getOtherTables().get(field.getTableName());
            for (int i = 0; i < values.length(); i++) {
                Row row = new Row(field.getTableName());
                if (idColumn != null) {
                    row.set(idColumn, id);
                }
                row.set(field.getColumnName(), (field.getRefEntity() != null) ? referredId(field, values.get(i), onlyGiven) : values.get(i));
                dataObject.addRow(row);
            }
        }
    }

    /**
     * The id of a reference of the field: {id}, the id itself, or {name}: the referred row of that
     * name; where none has it, an update is refused (4001, the stored value kept) and an add leaves
     * the field to the handler's hooks (an account's new default_site).
     */
    private static Long referredId(Field field, Object value, boolean update) throws Exception {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (!(value instanceof JSONObject)) {
            return Long.valueOf(value.toString());
        }
        JSONObject ref = (JSONObject) value;
        if (!ref.isNull("id") || !ref.has("name")) {
            return ref.isNull("id") ? null : Long.valueOf(ref.get("id").toString());
        }
        try {
            return APIFrameworkUtil.checkAllowedValueAndGetId(field.getEntity(), field, null, ref, null);
        } catch (SDPAPIException e) {
            if (update) {
                throw e;
            }
            return null;
        }
    }

    /** The next id of the entity, taken from its sequence, so that every row and hook knows it before the write. */
    private static Long nextId(Entity entity) throws Exception {
        Column sequence = column(entity.getIdSequence());
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT nextval(pg_get_serial_sequence('" + RelationalAPI.checkName(sequence.getTableAlias()).toLowerCase()
                     + "', '" + RelationalAPI.checkName(sequence.getColumnName()).toLowerCase() + "'))")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    /** The entity's query: its table, its other tables by id and its joined tables, all columns. */
    protected static SelectQuery baseQuery(Entity entity) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTableName()));
        query.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
        for (Map.Entry<String, String> other : entity.getOtherTables().entrySet()) {
            query.addJoin(new Join(entity.getTableName(), other.getKey(), new String[]{entity.getIdColumn()}, new String[]{other.getValue()}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(other.getKey(), "*"));
        }
        for (Map.Entry<String, String> joined : entity.getJoins().entrySet()) {
            Column by = column(joined.getValue());
            query.addJoin(new Join(by.getTableAlias(), joined.getKey(), new String[]{by.getColumnName()}, new String[]{by.getColumnName()}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(joined.getKey(), "*"));
        }
        return query;
    }

    /** The entity of the call the thread runs (whose list the query reads). */
    private static Entity currentEntity() {
        APIRequest request = com.calvodex.sdpod.v3api.APIContext.getAPIRequest();
        return (request == null) ? null : request.entity;
    }

    private static Field fieldOrFail(String name) throws SDPAPIException {
        Entity entity = currentEntity();
        Field field = (entity == null) ? null : entity.getField(name);
        if (field == null || field.getTableName() == null) {
            throw new SDPAPIException(4001, "Unknown search field " + name);
        }
        return field;
    }

    /** The entity's rows of the thread's help desk, where the entity keeps one. */
    private static Criteria portalCriteria(Entity entity) {
        Long helpdesk = MDHThreadLocal.getHelpdesk();
        if (entity.getPortalColumn() == null || helpdesk == null) {
            return null;
        }
        return new Criteria(Column.getColumn(entity.getTableName(), entity.getPortalColumn()), helpdesk, Criteria.EQUAL);
    }

    /** The bean of the entity's id, or null. */
    public static EntityBeanObject read(Entity entity, Long id) throws Exception {
        DataObject rows = rowsOf(entity, id);
        return rows.containsTable(entity.getTableName()) ? beanOf(entity, rows) : null;
    }

    private static DataObject rowsOf(Entity entity, Long id) throws Exception {
        SelectQuery query = baseQuery(entity);
        query.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), id, Criteria.EQUAL));
        return DataAccess.get(query);
    }

    /** The stored rows of the entity's id; 4007 when there are none. */
    protected static DataObject readRows(Entity entity, Long id) throws Exception {
        DataObject rows = rowsOf(entity, id);
        if (!rows.containsTable(entity.getTableName())) {
            throw new SDPAPIException(4007, "No " + entity.getName() + " with id " + id);
        }
        return rows;
    }

    protected static EntityBeanObject readOrFail(Entity entity, Long id) throws Exception {
        return beanOf(entity, readRows(entity, id));
    }

    /** The beans of the rows read, one per id of the main table, each made by convertToJSON from its own rows. */
    protected List<EntityBeanObject> toBeans(APIRequest request, Entity entity, DataObject dataObject) throws Exception {
        List<EntityBeanObject> beans = new ArrayList<>();
        List<Object> seen = new ArrayList<>();
        Iterator rows = dataObject.getRows(entity.getTableName());
        while (rows.hasNext()) {
            Row main = (Row) rows.next();
            Object id = main.get(entity.getIdColumn());
            if (!seen.contains(id)) {
                seen.add(id);
                DataObject own = rowsOfId(entity, dataObject, main);
                APIRequest beanRequest = (request.entity == entity) ? request : new APIRequest(entity, null, EntityOperation.GET, null, null, request.userId);
                beans.add(convertToJSON(beanRequest, own));
            }
        }
        return beans;
    }

    /** The rows of one id out of the rows of a list. */
    private static DataObject rowsOfId(Entity entity, DataObject all, Row main) throws Exception {
        WritableDataObject own = new WritableDataObject();
        own.addRow(main);
        for (Map.Entry<String, String> other : entity.getOtherTables().entrySet()) {
            Iterator rows = all.getRows(other.getKey(), new Criteria(Column.getColumn(other.getKey(), other.getValue()), main.get(entity.getIdColumn()), Criteria.EQUAL));
            while (rows.hasNext()) {
                own.addRow((Row) rows.next());
            }
        }
        for (Map.Entry<String, String> joined : entity.getJoins().entrySet()) {
            Column by = column(joined.getValue());
            Row base = own.getRow(by.getTableAlias());
            Object value = (base == null) ? null : base.get(by.getColumnName());
            if (value != null) {
                Iterator rows = all.getRows(joined.getKey(), new Criteria(Column.getColumn(joined.getKey(), by.getColumnName()), value, Criteria.EQUAL));
                while (rows.hasNext()) {
                    own.addRow((Row) rows.next());
                }
            }
        }
        return own;
    }

    /** The bean of one id from its rows: each field from the row of its table, a collection from all of them. */
    protected static EntityBeanObject beanOf(Entity entity, DataObject rows) throws Exception {
        Row main = rows.getRow(entity.getTableName());
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
        bean.put("id", String.valueOf(main.get(entity.getIdColumn())));
        for (Field field : entity.getFields().values()) {
            if (field.getUdfCategory() != null) {
                bean.put(field.getName(), udfValues(field, rows));
            }
            if (field.getTableName() == null) {
                continue;
            }
            if (field.isCollection()) {
                JSONArray values = new JSONArray();
                Iterator it = rows.getRows(field.getTableName());
                while (it.hasNext()) {
                    Object value = ((Row) it.next()).get(field.getColumnName());
                    if (value != null) {
                        values.put((field.getRefEntity() == null) ? value : reference(field.getRefEntity(), (Long) value));
                    }
                }
                bean.put(field.getName(), values);
                continue;
            }
            Row row = rows.getRow(field.getTableName());
            Object value = (row == null) ? null : row.get(field.getColumnName());
            bean.put(field.getName(), (value == null) ? JSONObject.NULL : (field.getRefEntity() == null) ? value : reference(field.getRefEntity(), (Long) value));
        }
        return bean;
    }

    /** The user-defined fields of a category (by its name): their ColumnAliases rows. */
    private static List<Row> udfColumns(String category) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
        query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
        query.addJoin(new Join("ColumnAliases", "EntityCategories", new String[]{"CATEGORY_ID"}, new String[]{"CATEGORY_ID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("EntityCategories", "NAME"), category, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), null, Criteria.NOT_EQUAL)));
        List<Row> rows = new ArrayList<>();
        Iterator it = DataAccess.get(query).getRows("ColumnAliases");
        while (it.hasNext()) {
            rows.add((Row) it.next());
        }
        return rows;
    }

    /** For a field {"udf": category} given as an object: each user-defined field it names into its column. */
    private static void setUdfValues(Field field, EntityBeanObject bean, Map<String, Row> rows) throws Exception {
        if (field.getUdfCategory() == null || bean.optJSONObject(field.getName()) == null) {
            return;
        }
        JSONObject udfs = bean.getJSONObject(field.getName());
        for (Row alias : udfColumns(field.getUdfCategory())) {
            Row row = rows.get(alias.getString("TABLENAME"));
            if (row != null && udfs.has(alias.getString("API_NAME"))) {
                row.set(alias.getString("COLUMNNAME"), udfs.isNull(alias.getString("API_NAME")) ? null : udfs.get(alias.getString("API_NAME")).toString());
            }
        }
    }

    /** For a field {"udf": category}: the object of the category's user-defined fields found in the rows. */
    private static JSONObject udfValues(Field field, DataObject rows) throws Exception {
        JSONObject udfs = new JSONObject();
        for (Row alias : udfColumns(field.getUdfCategory())) {
            Row row = rows.getRow(alias.getString("TABLENAME"));
            if (row != null) {
                Object value = row.get(alias.getString("COLUMNNAME"));
                udfs.put(alias.getString("API_NAME"), (value == null) ? JSONObject.NULL : value);
            }
        }
        return udfs;
    }

    /** A reference to another entity: {id, name}. */
    private static JSONObject reference(Entity entity, Long id) throws Exception {
        JSONObject ref = new JSONObject().put("id", String.valueOf(id));
        Field name = entity.getField("name");
        if (name != null && name.getTableName() != null && name.getTableName().equals(entity.getTableName())) {
            Row row = DataAccess.get(entity.getTableName(), new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), id, Criteria.EQUAL)).getRow(entity.getTableName());
            if (row != null) {
                ref.put("name", row.get(name.getColumnName()));
            }
        }
        return ref;
    }

    /** The bean as answered: the default included keys (all, when none are named) less the excluded ones. */
    private EntityBeanObject project(EntityBeanObject bean) throws Exception {
        Boolean technicianLogin = ServiceDeskUtil.getInstance().getUserId() != null && !ServiceDeskUtil.getInstance().isLoggedInUserRequester();
        List<String> included = getDefaultIncludedAPIKeys(technicianLogin);
        List<String> excluded = getDefaultExcludedAPIKeys(technicianLogin);
        for (String key : new ArrayList<>(bean.keySet())) {
            if ((!included.isEmpty() && !included.contains(key) && !"id".equals(key)) || excluded.contains(key)) {
                bean.remove(key);
            }
        }
        return bean;
    }
}
