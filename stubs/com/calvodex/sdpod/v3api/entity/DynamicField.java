// Stand-in for the help desk platform's V3 API DynamicField: only the members this code calls.
package com.calvodex.sdpod.v3api.entity;

/** A user-defined field: its id is its ColumnAliases row's. */
public class DynamicField extends Field {
    private final Long id;

    public DynamicField(String name, String tableName, String columnName, String refEntityName, Long id) {
        this(null, name, tableName, columnName, refEntityName, id, new org.json.JSONObject());
    }

    DynamicField(Entity entity, String name, String tableName, String columnName, String refEntityName, Long id, org.json.JSONObject spec) {
        super(entity, name, tableName, columnName, refEntityName, null, spec);
        this.id = id;
    }

    public Long getId() {
        return id;
    }

    public boolean isDynamicField() {
        return true;
    }
}
