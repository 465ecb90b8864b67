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
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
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
 * id, fields by column) and calls the hooks in the framework's order:
 * list: getCriteriaForGetList, read (by id), filterList, transformEntityJSONForGet per bean, paging;
 * get: read, transformEntityJSONForGet; _metadata: getMetaData;
 * _allowed_values (field): the referred entity's getBaseCriteriaForAllowedValues, then its list;
 * add: copyJSONObjectToEntityBeanAPIBased (over the field defaults), rows (a new row of another
 * table only when it holds a value), beforeDBAddOperations,
 * write (in the thread's help desk), afterDBAddOperations; update: the stored bean (authInfo.oldBean), the merged bean,
 * the stored rows changed, beforeDBUpdateOperations, write, afterDBUpdateOperations;
 * other sub-operations: handleConvenienceOperation. A list's search_criteria select its rows.
 * Answers follow the keys of the V3 API
 * ({entity: bean}, {plural: [beans], list_info}); ids are text.
 */
public class DefaultEntityHandler {

    public APIResult handleOperation(APIRequest request) throws Exception {
        Entity entity = request.entity;
        String subOperation = request.convenienceOperationName;
        JSONObject data;
        String dataKey = entity.getName();
        if ("_metadata".equals(subOperation)) {
            data = new JSONObject().put("metainfo", metadata(request));
        } else if ("_allowed_values".equals(subOperation)) {
            data = allowedValues(request);
        } else if (subOperation != null) {
            data = handleConvenienceOperation(request);
        } else if (request.operation == EntityOperation.GET && request.entityId == null) {
            data = list(request, getCriteriaForGetList(baseQuery(entity), request.inputData.listInfoObj, request.navigationInfo, portalCriteria(entity), entity));
            dataKey = entity.getPluralName();
        } else if (request.operation == EntityOperation.GET) {
            EntityBeanObject bean = readOrFail(entity, request.entityId);
            transformEntityJSONForGet(request, bean, entity, request.inputData.listInfoObj);
            data = new JSONObject().put(entity.getName(), project(bean));
        } else if (request.operation == EntityOperation.ADD) {
            data = new JSONObject().put(entity.getName(), project(add(request)));
        } else if (request.operation == EntityOperation.UPDATE) {
            data = new JSONObject().put(entity.getName(), project(update(request)));
        } else {
            throw new SDPAPIException(4005, "Operation not supported: " + request.operation);
        }
        return new APIResult(new EntityOrRelationshipResponse(data, (subOperation == null) ? dataKey : null));
    }

    // ---- hooks, in the framework's order; a handler or API util overrides them ----

    public Criteria getCriteriaForGetList(SelectQuery query, ListInfo listInfo, NavigationInfo navigationInfo, Criteria criteria, Entity entity) throws SDPAPIException {
        return criteria;
    }

    public Criteria getBaseCriteriaForAllowedValues(Criteria baseCriteria, Entity referringEntity, Field referringField, ArrayList<Join> joins,
            Object thisEntityObj, APIRequest apiRequest, Entity entity) throws Exception {
        return baseCriteria;
    }

    /** The beans of a list, before paging; all of them here. */
    protected List<EntityBeanObject> filterList(APIRequest request, List<EntityBeanObject> beans) throws Exception {
        return beans;
    }

    public void transformEntityJSONForGet(APIRequest apiRequest, EntityBeanObject entityJSON, Entity entity, ListInfo listInfo) throws Exception {
    }

    public void getMetaData(APIRequest apiRequest, JSONObject toReturn, Entity entity) throws Exception {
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

    public List<String> getDefaultIncludedAPIKeys(Boolean isTechnicianLogin) throws Exception {
        return new ArrayList<>();
    }

    public List<String> getDefaultExcludedAPIKeys(Boolean isTechnicianLogin) throws Exception {
        return new ArrayList<>();
    }

    // ---- the framework's work ----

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

    /** The values a field that refers to another entity may take (input_data field_name). */
    private JSONObject allowedValues(APIRequest request) throws Exception {
        Field field = request.entity.getField(request.inputData.getInputJSON().optString("field_name"));
        if (field == null || field.getRefEntity() == null) {
            throw new SDPAPIException(4001, "No field referring to an entity: " + request.inputData.getInputJSON().optString("field_name"));
        }
        Entity referred = field.getRefEntity();
        DefaultEntityHandler handler = (DefaultEntityHandler) referred.getHandlerInstance();
        Criteria criteria = handler.getBaseCriteriaForAllowedValues(portalCriteria(referred), request.entity, field, new ArrayList<Join>(), null, request, referred);
        APIRequest listRequest = new APIRequest(referred, null, EntityOperation.GET, null, request.inputData.getInputJSON(), request.userId);
        return handler.list(listRequest, criteria);
    }

    private JSONObject list(APIRequest request, Criteria criteria) throws Exception {
        Entity entity = request.entity;
        SelectQuery query = baseQuery(entity);
        Criteria search = searchCriteria(entity, request.inputData.listInfoObj.getListInfo().opt("search_criteria"));
        query.setCriteria((criteria == null) ? search : (search == null) ? criteria : criteria.and(search));
        List<EntityBeanObject> beans = toBeans(entity, DataAccess.get(query));
        beans.sort((a, b) -> a.getId().compareTo(b.getId()));
        beans = filterList(request, beans);
        ListInfo listInfo = request.inputData.listInfoObj;
        JSONArray page = new JSONArray();
        int from = listInfo.getStartIndex() - 1;
        for (int i = from; i < beans.size() && i < from + listInfo.getRowCount(); i++) {
            transformEntityJSONForGet(request, beans.get(i), entity, listInfo);
            page.put(project(beans.get(i)));
        }
        JSONObject info = new JSONObject().put("start_index", listInfo.getStartIndex()).put("row_count", page.length())
                .put("has_more_rows", from + listInfo.getRowCount() < beans.size());
        return new JSONObject().put(entity.getPluralName(), page).put("list_info", info);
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
        Long id = nextId(entity);
        request.inputData.setCurrent(bean, id);
        DataObject dataObject = DataAccess.constructDataObject();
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
            if (holdsFields(entity, other.getKey())) {
                Row row = new Row(other.getKey());
                row.set(other.getValue(), key);
                rows.put(other.getKey(), row);
                newRows.add(row);
            }
        }
        setValues(entity, bean, rows);
        addRows(dataObject, rows, newRows);
        beforeDBAddOperations(dataObject, request);
        DataAccess.add(dataObject);
        EntityBeanObject newBean = readOrFail(entity, id);
        afterDBAddOperations(new EntityEvent(entity, EntityOperation.ADD, request, newBean, null), newBean);
        return newBean;
    }

    private EntityBeanObject update(APIRequest request) throws Exception {
        Entity entity = request.entity;
        Long id = request.entityId;
        EntityBeanObject oldBean = readOrFail(entity, id);
        request.authInfo.oldBean = oldBean;
        JSONObject merged = new JSONObject(oldBean.toString());
        copyInto(request.inputData.getInputJSON().optJSONObject(entity.getName()), merged);
        EntityBeanObject bean = copyJSONObjectToEntityBeanAPIBased(request, merged);
        request.inputData.setCurrent(bean, id);
        DataObject dataObject = DataAccess.constructDataObject();
        Map<String, Row> rows = new LinkedHashMap<>();
        rows.put(entity.getTableName(), storedRow(entity.getTableName(), entity.getIdColumn(), id, null));
        Set<Row> newRows = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Map.Entry<String, String> other : entity.getOtherTables().entrySet()) {
            if (holdsFields(entity, other.getKey())) {
                rows.put(other.getKey(), storedRow(other.getKey(), other.getValue(), id, newRows));
            }
        }
        setValues(entity, bean, rows);
        addRows(dataObject, rows, newRows);
        beforeDBUpdateOperations(dataObject, request);
        DataAccess.update(dataObject);
        EntityBeanObject newBean = readOrFail(entity, id);
        afterDBUpdateOperations(new EntityEvent(entity, EntityOperation.UPDATE, request, newBean, oldBean), newBean, oldBean);
        return newBean;
    }

    /** The rows to write: all but a new row that holds no value besides the id. */
    private static void addRows(DataObject dataObject, Map<String, Row> rows, Set<Row> newRows) throws Exception {
        for (Row row : rows.values()) {
            int values = 0;
            for (Object column : row.getColumns()) {
                values += (row.get((String) column) == null) ? 0 : 1;
            }
            if (!newRows.contains(row) || values > 1) {
                dataObject.addRow(row);
            }
        }
    }

    private static void copyInto(JSONObject from, JSONObject to) {
        if (from != null) {
            for (String key : from.keySet()) {
                to.put(key, from.get(key));
            }
        }
    }

    /** The stored row of the id; else, where newRows is given, a new one, added to newRows. */
    private static Row storedRow(String table, String idColumn, Long id, Set<Row> newRows) throws Exception {
        Row row = DataAccess.get(table, new Criteria(Column.getColumn(table, idColumn), id, Criteria.EQUAL)).getRow(table);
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

    private static boolean holdsFields(Entity entity, String table) {
        for (Field field : entity.getFields().values()) {
            if (table.equals(field.getTableName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The condition of a list's search_criteria: an object {field ("id", a field, or "field.id"),
     * condition (is, =, in, is not, contains, starts with), value or values, children: [criteria
     * joined by their logical_operator]} or an array of them; text is compared ignoring case.
     */
    private static Criteria searchCriteria(Entity entity, Object spec) throws SDPAPIException {
        if (spec instanceof JSONArray) {
            Criteria all = null;
            for (int i = 0; i < ((JSONArray) spec).length(); i++) {
                all = join(all, searchCriteria(entity, ((JSONArray) spec).get(i)), ((JSONArray) spec).getJSONObject(i));
            }
            return all;
        }
        if (!(spec instanceof JSONObject)) {
            return null;
        }
        JSONObject item = (JSONObject) spec;
        String name = item.getString("field").replaceAll("\\.id$", "");
        Field field = entity.getField(name);
        String table = "id".equals(name) ? entity.getTableName() : (field == null) ? null : field.getTableName();
        if (table == null) {
            throw new SDPAPIException(4001, "Cannot search on field " + name + " of " + entity.getName());
        }
        Column column = Column.getColumn(table, "id".equals(name) ? entity.getIdColumn() : field.getColumnName());
        String condition = item.optString("condition", "is").toLowerCase();
        Object value = item.has("values") ? item.get("values") : item.opt("value");
        if (value != null && value.getClass().isArray()) {
            value = new JSONArray(value);
        }
        if (value instanceof JSONObject) {
            value = ((JSONObject) value).opt("id");
        }
        if (value instanceof JSONArray) {
            List<Object> values = new ArrayList<>();
            for (Object v : (JSONArray) value) {
                values.add(("id".equals(name) || (field != null && field.getRefEntity() != null)) ? Long.valueOf(v.toString()) : v);
            }
            value = values;
        } else if (value != null && value != JSONObject.NULL && ("id".equals(name) || field.getRefEntity() != null)) {
            value = Long.valueOf(value.toString());
        }
        value = (value == JSONObject.NULL) ? null : value;
        Criteria criteria;
        if ("contains".equals(condition) || "starts with".equals(condition)) {
            criteria = new Criteria(column, ("contains".equals(condition) ? "*" : "") + value + "*", Criteria.LIKE);
        } else {
            int comparator = (value instanceof List) ? ("in".equals(condition) || "is".equals(condition) || "=".equals(condition) ? Criteria.IN : Criteria.NOT_IN)
                    : ("is not".equals(condition) || "!=".equals(condition)) ? Criteria.NOT_EQUAL : Criteria.EQUAL;
            criteria = new Criteria(column, value, comparator, !(value instanceof String));
        }
        JSONArray children = item.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            criteria = join(criteria, searchCriteria(entity, children.getJSONObject(i)), children.getJSONObject(i));
        }
        return criteria;
    }

    private static Criteria join(Criteria left, Criteria right, JSONObject rightItem) {
        if (left == null) {
            return right;
        }
        return "or".equalsIgnoreCase(rightItem.optString("logical_operator", "AND")) ? left.or(right) : left.and(right);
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

    /** Puts the bean's stored fields into the rows: a reference by its id, JSON null as null, user-defined fields by their columns. */
    private static void setValues(Entity entity, EntityBeanObject bean, Map<String, Row> rows) throws Exception {
        for (Field field : entity.getFields().values()) {
            if (field.getUdfCategory() != null && bean.optJSONObject(field.getName()) != null) {
                JSONObject udfs = bean.getJSONObject(field.getName());
                for (Row alias : udfColumns(field.getUdfCategory())) {
                    Row row = rows.get(alias.getString("TABLENAME"));
                    if (row != null && udfs.has(alias.getString("API_NAME"))) {
                        row.set(alias.getString("COLUMNNAME"), udfs.isNull(alias.getString("API_NAME")) ? null : udfs.get(alias.getString("API_NAME")).toString());
                    }
                }
            }
            if (field.getTableName() == null || !bean.has(field.getName()) || field.getColumnName().equals(entity.getIdColumn())) {
                continue;
            }
            Object value = bean.get(field.getName());
            if (value == JSONObject.NULL) {
                value = null;
            } else if (field.getRefEntity() != null) {
                value = (value instanceof JSONObject && ((JSONObject) value).has("id")) ? Long.valueOf(((JSONObject) value).get("id").toString()) : Long.valueOf(value.toString());
            }
            Row row = rows.get(field.getTableName());
            if (row != null) {
                row.set(field.getColumnName(), value);
            }
        }
    }

    /** The next id of the entity's main table, taken from its sequence, so that every row and hook knows it before the write. */
    private static Long nextId(Entity entity) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT nextval(pg_get_serial_sequence('" + RelationalAPI.checkName(entity.getTableName()).toLowerCase()
                     + "', '" + RelationalAPI.checkName(entity.getIdColumn()).toLowerCase() + "'))")) {
            rs.next();
            return rs.getLong(1);
        }
    }

    private static SelectQuery baseQuery(Entity entity) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(entity.getTableName()));
        query.addSelectColumn(Column.getColumn(entity.getTableName(), "*"));
        for (Map.Entry<String, String> other : entity.getOtherTables().entrySet()) {
            query.addJoin(new Join(entity.getTableName(), other.getKey(), new String[]{entity.getIdColumn()}, new String[]{other.getValue()}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(other.getKey(), "*"));
        }
        return query;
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
        SelectQuery query = baseQuery(entity);
        query.setCriteria(new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), id, Criteria.EQUAL));
        List<EntityBeanObject> beans = toBeans(entity, DataAccess.get(query));
        return beans.isEmpty() ? null : beans.get(0);
    }

    protected static EntityBeanObject readOrFail(Entity entity, Long id) throws Exception {
        EntityBeanObject bean = read(entity, id);
        if (bean == null) {
            throw new SDPAPIException(4007, "No " + entity.getName() + " with id " + id);
        }
        return bean;
    }

    private static List<EntityBeanObject> toBeans(Entity entity, DataObject dataObject) throws Exception {
        Map<String, Map<Object, Row>> others = new LinkedHashMap<>();
        for (Map.Entry<String, String> other : entity.getOtherTables().entrySet()) {
            Map<Object, Row> byId = new LinkedHashMap<>();
            Iterator rows = dataObject.getRows(other.getKey());
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                byId.put(row.get(other.getValue()), row);
            }
            others.put(other.getKey(), byId);
        }
        List<EntityBeanObject> beans = new ArrayList<>();
        Iterator rows = dataObject.getRows(entity.getTableName());
        List<Object> seen = new ArrayList<>();
        while (rows.hasNext()) {
            Row main = (Row) rows.next();
            Object id = main.get(entity.getIdColumn());
            if (seen.contains(id)) {
                continue;
            }
            seen.add(id);
            EntityBeanObject bean = EntityBeanObject.getNewBeanObject(entity);
            bean.put("id", String.valueOf(id));
            for (Field field : entity.getFields().values()) {
                if (field.getTableName() == null) {
                    continue;
                }
                Row row = field.getTableName().equalsIgnoreCase(entity.getTableName()) ? main : others.getOrDefault(field.getTableName(), new LinkedHashMap<>()).get(id);
                Object value = (row == null) ? null : row.get(field.getColumnName());
                bean.put(field.getName(), (value == null) ? JSONObject.NULL : (field.getRefEntity() == null) ? value : reference(field.getRefEntity(), (Long) value));
            }
            for (Field field : entity.getFields().values()) {
                if (field.getUdfCategory() != null) {
                    JSONObject udfs = new JSONObject();
                    for (Row alias : udfColumns(field.getUdfCategory())) {
                        Row row = alias.getString("TABLENAME").equalsIgnoreCase(entity.getTableName()) ? main
                                : others.getOrDefault(alias.getString("TABLENAME"), new LinkedHashMap<>()).get(id);
                        if (row != null) {
                            udfs.put(alias.getString("API_NAME"), (row.get(alias.getString("COLUMNNAME")) == null) ? JSONObject.NULL : row.get(alias.getString("COLUMNNAME")));
                        }
                    }
                    bean.put(field.getName(), udfs);
                }
            }
            beans.add(bean);
        }
        return beans;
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
