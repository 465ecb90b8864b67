// Stand-in for the help desk platform's V3 API Field: only the members this code calls.
package com.calvodex.sdpod.v3api.entity;

/**
 * A field of an entity, as conf/v3-entities.json describes it: the table and column that hold
 * it (none for a field that this database does not store), the entity it refers to (its value
 * is then {id, name}), and its default value.
 */
public class Field {
    private final String name;
    private final String tableName;
    private final String columnName;
    private final String refEntityName;
    private final String defaultValue;

    public Field(String name, String tableName, String columnName, String refEntityName, String defaultValue) {
        this.name = name;
        this.tableName = tableName;
        this.columnName = columnName;
        this.refEntityName = refEntityName;
        this.defaultValue = defaultValue;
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
