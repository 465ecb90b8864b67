// Stand-in for the help desk platform's V3 API Field: only the members this code calls.
package com.calvodex.sdpod.v3api.entity;

/**
 * A field of an entity, as conf/v3-entities.json describes it: the table and column that hold
 * it (none for a field that this database does not store), the entity it refers to (its value
 * is then {id, name}), its default value, display name and type.
 */
public class Field {
    private final String name;
    private final String tableName;
    private final String columnName;
    private final String refEntityName;
    private final String defaultValue;
    private String displayValue;
    private String displayType;
    private String udfCategory;

    public Field(String name, String tableName, String columnName, String refEntityName, String defaultValue) {
        this.name = name;
        this.tableName = tableName;
        this.columnName = columnName;
        this.refEntityName = refEntityName;
        this.defaultValue = defaultValue;
    }

    /** The display name, the field type and, for an object of user-defined fields, their category. */
    public void setDisplay(String displayValue, String displayType, String udfCategory) {
        this.displayValue = displayValue;
        this.displayType = displayType;
        this.udfCategory = udfCategory;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    public String getDisplayType() {
        return displayType;
    }

    public String getUdfCategory() {
        return udfCategory;
    }

    /** A user-defined field (a DynamicField). */
    public boolean isDynamicField() {
        return false;
    }

    public String getName() {
        return name;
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
}
