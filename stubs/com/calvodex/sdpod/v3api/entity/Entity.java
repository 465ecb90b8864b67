// Stand-in for the help desk platform's V3 API Entity: only the members this code calls.
package com.calvodex.sdpod.v3api.entity;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.zoho.conf.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * An entity of the V3 API, read from conf/v3-entities.json of the server home:
 * "name": {"handler": class (getInstance() or a public no-arg constructor; default
 * DefaultEntityHandler), "table": main table, "id": its id column, "tables": {other table: its
 * column holding the id}, "portal": column of the main table holding the help desk,
 * "unique_value_holder": true when new rows carry the id in a UniqueValueHolder,
 * "fields": {field: "Table.COLUMN[ refEntity]" or "" (not stored here), or
 * {"column": "Table.COLUMN", "entity": refEntity, "default": value, "udf_id": id of a user-defined
 * field, ...(see Field)}},
 * "joins": {table: "Table.COLUMN"} (a left join of the table on its column of that name),
 * "sequence": "Table.COLUMN" whose sequence gives new ids (the id column by default),
 * "nested": {"id": "Table.COLUMN" holding the parent's id, "module": "Table.COLUMN" holding its
 * entity name} for an entity listed under a parent (/parent/{id}/entity),
 * "transformer", "validator": classes made with the entity (constructor (Entity)), "bean": the class of its beans,
 * "history": "Table.COLUMN" of its history rows (HISTORYID, OPERATION, COLUMNNAME, PREV_VALUE, CURRENT_VALUE; the sub-operation history),
 * "parent": parent entity}. An entity not in the file is a custom module of EntityDefinition: its
 * instances are CI rows (category cmdb) or Resources rows (asset), its fields the ColumnAliases
 * rows that EntityFieldMapping gives it and its ancestors.
 */
public class Entity {
    private static Map<String, Entity> entities;
    private final String name;
    private final JSONObject definition;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private Object handler;
    private Object transformer;
    private Object validator;
    private Object listener;

    private Entity(String name, JSONObject definition) {
        this.name = name;
        this.definition = definition;
        JSONObject fieldDefs = definition.optJSONObject("fields");
        if (fieldDefs != null) {
            for (String field : fieldDefs.keySet()) {
                Object spec = fieldDefs.get(field);
                JSONObject def = (spec instanceof JSONObject) ? (JSONObject) spec : new JSONObject();
                String column = (spec instanceof JSONObject) ? def.optString("column", "") : spec.toString().trim();
                String ref = def.optString("entity", (def.optLong("udf_id") > 0 && "Pick List".equals(def.optString("type"))) ? "option" : null);
                if (column.contains(" ")) {
                    ref = column.substring(column.indexOf(' ') + 1).trim();
                    column = column.substring(0, column.indexOf(' '));
                }
                String table = column.isEmpty() ? null : column.substring(0, column.indexOf('.'));
                String col = column.isEmpty() ? null : column.substring(column.indexOf('.') + 1);
                fields.put(field, def.has("udf_id") ? new DynamicField(this, field, table, col, ref, def.getLong("udf_id"), def)
                        : new Field(this, field, table, col, ref, def.optString("default", null), def));
            }
        }
    }

    public static synchronized Entity getByName(String name) {
        if (entities == null) {
            entities = load();
        }
        return entities.containsKey(name) ? entities.get(name) : moduleEntity(name);
    }

    /** The custom module of the name (EntityDefinition), as an entity; null when there is none. */
    private static Entity moduleEntity(String name) {
        try {
            Row module = DataAccess.get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "NAME"), name, Criteria.EQUAL)).getRow("EntityDefinition");
            if (module == null) {
                return null;
            }
            boolean asset = "asset".equals(module.get("CATEGORY_NAME"));
            JSONObject definition = new JSONObject().put("handler", "com.calvodex.sdpod.v3api.handler.ModuleEntityHandler")
                    .put("table", asset ? "Resources" : "CI").put("id", asset ? "RESOURCEID" : "CIID").put("fields", new JSONObject());
            for (Row current = module; current != null; ) {
                SelectQuery query = new SelectQueryImpl(Table.getTable("ColumnAliases"));
                query.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
                query.addJoin(new Join("ColumnAliases", "EntityFieldMapping", new String[]{"COLUMNALIASESID"}, new String[]{"FIELD_ID"}, Join.INNER_JOIN));
                query.setCriteria(new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), current.get("ENTITY_ID"), Criteria.EQUAL));
                Iterator rows = DataAccess.get(query).getRows("ColumnAliases");
                while (rows.hasNext()) {
                    Row alias = (Row) rows.next();
                    Object refId = alias.get("REFERENCE_ENTITY_ID");
                    Row ref = (refId == null) ? null : DataAccess.get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), refId, Criteria.EQUAL)).getRow("EntityDefinition");
                    JSONObject field = new JSONObject().put("display", alias.get("ALIASNAME")).put("type", alias.get("FIELD_TYPE"))
                            .put("column", (alias.get("TABLENAME") == null) ? "" : alias.get("TABLENAME") + "." + alias.get("COLUMNNAME"));
                    if (String.valueOf(alias.get("API_NAME")).startsWith("udf_")) {
                        field.put("udf_id", alias.get("COLUMNALIASESID"));
                    }
                    if (ref != null) {
                        field.put("entity", ref.get("NAME"));
                    }
                    definition.getJSONObject("fields").put((String) alias.get("API_NAME"), field);
                }
                if (current.get("PARENT_ID") == null) {
                    break;
                }
                Row parent = DataAccess.get("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), current.get("PARENT_ID"), Criteria.EQUAL)).getRow("EntityDefinition");
                if (parent != null && current == module) {
                    definition.put("parent", parent.get("NAME"));
                }
                current = parent;
            }
            return new Entity(name, definition);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the module " + name, e);
        }
    }

    /** This entity is the other one or one of its descendants (through "parent"). */
    public boolean isDescendantOf(Entity other) {
        for (Entity current = this; current != null; current = (current.definition.has("parent")) ? getByName(current.definition.getString("parent")) : null) {
            if (current.getName().equals(other.getName())) {
                return true;
            }
        }
        return false;
    }

    /** Forgets the entities read, so that the next call reads the conf again. */
    public static synchronized void reset() {
        entities = null;
    }

    private static Map<String, Entity> load() {
        Map<String, Entity> loaded = new HashMap<>();
        File conf = new File(Configuration.getString("server.home"), "conf" + File.separator + "v3-entities.json");
        try {
            JSONObject all = new JSONObject(new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8));
            for (String name : all.keySet()) {
                loaded.put(name, new Entity(name, all.getJSONObject(name)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the V3 entities of " + conf, e);
        }
        return loaded;
    }

    /** The resource key of the entity's display name (conf "display_key"), else its name. */
    public String getDisplayKey() {
        return definition.optString("display_key", name);
    }

    public String getName() {
        return name;
    }

    /** The key of a list of this entity in a V3 answer (users, requests, ...). */
    public String getPluralName() {
        return definition.optString("plural", name + "s");
    }

    public String getTableName() {
        return definition.getString("table");
    }

    public String getIdColumn() {
        return definition.getString("id");
    }

    /** The bean class of the entity's beans ("bean"), or null for the plain bean. */
    public String getBeanClassName() {
        return definition.optString("bean", null);
    }

    /**
     * Whether a new entity's rows carry its id in a UniqueValueHolder ("unique_value_holder":
     * true), as the framework hands new keys to the data handlers of the table.
     */
    public boolean isIdInUniqueValueHolder() {
        return definition.optBoolean("unique_value_holder");
    }

    /** The column whose sequence gives new ids ("sequence": "Table.COLUMN"), by default the id column of the main table. */
    public String getIdSequence() {
        return definition.optString("sequence", getTableName() + "." + getIdColumn());
    }

    /** The history table's column of the entity's id (conf "history": Table.COLUMN), or null. */
    public String getHistoryColumn() {
        return definition.optString("history", null);
    }

    public String getPortalColumn() {
        return definition.optString("portal", null);
    }

    /** The other tables holding fields, each with its column that holds the entity's id. */
    public Map<String, String> getOtherTables() {
        Map<String, String> tables = new LinkedHashMap<>();
        JSONObject others = definition.optJSONObject("tables");
        if (others != null) {
            for (String table : others.keySet()) {
                tables.put(table, others.getString(table));
            }
        }
        return tables;
    }

    /** The field of the entity's id: its main table's id column. */
    public Field getIdentifierField() {
        return new Field("id", getTableName(), getIdColumn(), null, null);
    }

    public Map<String, Field> getFields() {
        return fields;
    }

    public Field getField(String fieldName) {
        return fields.get(fieldName);
    }

    /** The handler of the entity: the configured class, made once (getInstance(), a constructor (Entity), or none). */
    public synchronized Object getHandlerInstance() throws Exception {
        if (handler == null) {
            Class<?> cls = Class.forName(definition.optString("handler", "com.calvodex.sdpod.v3api.handler.DefaultEntityHandler"));
            try {
                handler = cls.getMethod("getInstance").invoke(null);
            } catch (NoSuchMethodException e) {
                handler = newInstance(cls);
            }
        }
        return handler;
    }

    /** The transformer of the entity's answers, or null. */
    public synchronized Object getTransformerInstance() throws Exception {
        if (transformer == null && definition.has("transformer")) {
            transformer = newInstance(Class.forName(definition.getString("transformer")));
        }
        return transformer;
    }

    /** The listener of the entity's writes (conf "listener", its afterDBEvent(EntityEvent)), or null. */
    public synchronized Object getListenerInstance() throws Exception {
        if (listener == null && definition.has("listener")) {
            listener = newInstance(Class.forName(definition.getString("listener")));
        }
        return listener;
    }

    /** The validator of the entity's input, or null. */
    public synchronized Object getValidatorInstance() throws Exception {
        if (validator == null && definition.has("validator")) {
            validator = newInstance(Class.forName(definition.getString("validator")));
        }
        return validator;
    }

    private Object newInstance(Class<?> cls) throws Exception {
        try {
            java.lang.reflect.Constructor<?> ctor = cls.getDeclaredConstructor(Entity.class);
            ctor.setAccessible(true);
            return ctor.newInstance(this);
        } catch (NoSuchMethodException e) {
            java.lang.reflect.Constructor<?> ctor = cls.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        }
    }

    /** A column of a nested entity's "nested" conf: "id" holds the parent's id, "module" the parent entity's name. */
    public String getNestedColumn(String key) {
        JSONObject nested = definition.optJSONObject("nested");
        return (nested == null) ? null : nested.optString(key, null);
    }

    /** The tables joined by a column of another table: table to "Table.COLUMN". */
    public Map<String, String> getJoins() {
        Map<String, String> joins = new LinkedHashMap<>();
        JSONObject defs = definition.optJSONObject("joins");
        if (defs != null) {
            for (String table : defs.keySet()) {
                joins.put(table, defs.getString(table));
            }
        }
        return joins;
    }

    /** A new, empty bean of this entity. */
    public com.calvodex.sdpod.v3api.bean.EntityBeanObject getNewBeanObject() {
        return com.calvodex.sdpod.v3api.bean.EntityBeanObject.getNewBeanObject(this);
    }
}
