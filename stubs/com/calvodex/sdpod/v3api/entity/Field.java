// Stand-in for the help desk platform's V3 API Field: only the members this code calls.
package com.calvodex.sdpod.v3api.entity;

import org.json.JSONObject;

/**
 * A field of an entity, as conf/v3-entities.json describes it: the table and column that hold
 * it (none for a field that this database does not store), the entity it refers to (its value
 * is then {id, name}, or a list of them for a collection field, one row each in its table), its
 * default value, and its kind ("type": "datetime", "udf_holder" for the object of additional
 * fields; "display": the display name, "udf": the category of the user-defined fields an object
 * field holds), display key, and whether it is internal (never shown) or unique.
 */
public class Field {
    private final Entity entity;
    private final String name;
    private final String tableName;
    private final String columnName;
    private final String refEntityName;
    private final String defaultValue;
    private final JSONObject spec;

    public Field(String name, String tableName, String columnName, String refEntityName, String defaultValue) {
        this(null, name, tableName, columnName, refEntityName, defaultValue, new JSONObject());
    }

    Field(Entity entity, String name, String tableName, String columnName, String refEntityName, String defaultValue, JSONObject spec) {
        this.entity = entity;
        this.name = name;
        this.tableName = tableName;
        this.columnName = columnName;
        this.refEntityName = refEntityName;
        this.defaultValue = defaultValue;
        this.spec = spec;
    }

    /** The display name ("display"), by default the field's name. */
    public String getDisplayValue() {
        return spec.optString("display", name);
    }

    /** The field type as configured ("type", e.g. "Pick List" for a user-defined field), or null. */
    public String getDisplayType() {
        return spec.optString("type", null);
    }

    /** For an object of user-defined fields, their category ("udf"); else null. */
    public String getUdfCategory() {
        return spec.optString("udf", null);
    }

    public String getName() {
        return name;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public Entity getRefEntity() {
        return (refEntityName == null) ? null : Entity.getByName(refEntityName);
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isCollection() {
        return spec.optBoolean("collection");
    }

    public boolean isInternal() {
        return spec.optBoolean("internal");
    }

    public boolean isUnique() {
        return spec.optBoolean("unique");
    }

    public boolean isUDFFieldHolder() {
        return "udf_holder".equals(spec.optString("type"));
    }

    /** An additional field inside a holder: none is configured here. */
    public boolean isDynamicField() {
        return false;
    }

    public FieldType getFieldType() {
        if (refEntityName != null) {
            return FieldType.REFERED_FIELD;
        }
        return "datetime".equals(spec.optString("type")) ? FieldType.DATETIME : FieldType.STRING;
    }

    public String getDisplayKey() {
        return spec.optString("display_key", null);
    }
}
