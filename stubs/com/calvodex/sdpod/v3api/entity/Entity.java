// Stand-in for the help desk platform's V3 API Entity: only the members this code calls.
package com.calvodex.sdpod.v3api.entity;

import com.zoho.conf.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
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
 * {"column": "Table.COLUMN", "entity": refEntity, "default": value}}}.
 */
public class Entity {
    private static Map<String, Entity> entities;
    private final String name;
    private final JSONObject definition;
    private final Map<String, Field> fields = new LinkedHashMap<>();
    private Object handler;

    private Entity(String name, JSONObject definition) {
        this.name = name;
        this.definition = definition;
        JSONObject fieldDefs = definition.optJSONObject("fields");
        if (fieldDefs != null) {
            for (String field : fieldDefs.keySet()) {
                Object spec = fieldDefs.get(field);
                JSONObject def = (spec instanceof JSONObject) ? (JSONObject) spec : new JSONObject();
                String column = (spec instanceof JSONObject) ? def.optString("column", "") : spec.toString().trim();
                String ref = def.optString("entity", null);
                if (column.contains(" ")) {
                    ref = column.substring(column.indexOf(' ') + 1).trim();
                    column = column.substring(0, column.indexOf(' '));
                }
                String table = column.isEmpty() ? null : column.substring(0, column.indexOf('.'));
                String col = column.isEmpty() ? null : column.substring(column.indexOf('.') + 1);
                fields.put(field, new Field(field, table, col, ref, def.optString("default", null)));
            }
        }
    }

    public static synchronized Entity getByName(String name) {
        if (entities == null) {
            entities = load();
        }
        return entities.get(name);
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

    /**
     * Whether a new entity's rows carry its id in a UniqueValueHolder ("unique_value_holder":
     * true), as the framework hands new keys to the data handlers of the table.
     */
    public boolean isIdInUniqueValueHolder() {
        return definition.optBoolean("unique_value_holder");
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

    public Map<String, Field> getFields() {
        return fields;
    }

    public Field getField(String fieldName) {
        return fields.get(fieldName);
    }

    /** The handler of the entity: the configured class, made once. */
    public synchronized Object getHandlerInstance() throws Exception {
        if (handler == null) {
            Class<?> cls = Class.forName(definition.optString("handler", "com.calvodex.sdpod.v3api.handler.DefaultEntityHandler"));
            try {
                handler = cls.getMethod("getInstance").invoke(null);
            } catch (NoSuchMethodException e) {
                handler = cls.getDeclaredConstructor().newInstance();
            }
        }
        return handler;
    }
}
