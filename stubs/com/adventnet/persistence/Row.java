// Stand-in for the persistence framework's Row: only the members this code calls.
package com.adventnet.persistence;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One row of a table. Column names are kept in upper case, as the product names them, so
 * lookups do not depend on the case the database reports. The values read from the database
 * are remembered, so that an update writes only the changed columns.
 */
public class Row {
    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Map<String, Object> originalValues;
    /** Whether the row was read with some of its table's columns only. */
    boolean partial;

    public Row(String tableName) {
        this.tableName = tableName;
    }

    /**
     * The column's value. A generated key of a row not yet stored reads as its UniqueValueHolder
     * (kept in the row), so that other rows can refer to it before it is written.
     */
    public Object get(String columnName) {
        String column = columnName.toUpperCase(Locale.ROOT);
        if (originalValues == null && !values.containsKey(column) && isGenerated(column)) {
            values.put(column, new com.adventnet.persistence.internal.UniqueValueHolder(tableName, column));
        }
        return values.get(column);
    }

    private boolean isGenerated(String column) {
        try {
            return com.adventnet.db.api.RelationalAPI.getInstance().getGeneratedColumns(tableName).contains(column);
        } catch (java.sql.SQLException e) {
            return false;
        }
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        return (value == null) ? null : (value instanceof Number) ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public Boolean getBoolean(String columnName) {
        Object value = get(columnName);
        return (value == null) ? null : (value instanceof Boolean) ? (Boolean) value : Boolean.valueOf(value.toString());
    }

    /** Sets all the given values (column to value), as getValues gives them. */
    public void setAll(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            set(entry.getKey(), entry.getValue());
        }
    }

    /** The value as text, or null. */
    public String getString(String columnName) {
        Object value = get(columnName);
        return (value == null) ? null : value.toString();
    }

    public void set(String columnName, Object value) {
        values.put(columnName.toUpperCase(Locale.ROOT), value);
    }

    public String getTableName() {
        return tableName;
    }

    public String getOriginalTableName() {
        return tableName;
    }

    public List getColumns() {
        return new ArrayList<>(values.keySet());
    }

    /** Marks the current values as those stored in the database. */
    void markStored() {
        originalValues = new LinkedHashMap<>(values);
    }

    /** Adds the stored values of the columns this row was read without, as stored and unchanged. */
    void addStored(Map<String, Object> stored) {
        partial = false;
        for (Map.Entry<String, Object> entry : stored.entrySet()) {
            if (!values.containsKey(entry.getKey())) {
                values.put(entry.getKey(), entry.getValue());
                originalValues.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** The values as stored in the database, or null for a row not yet added. */
    Map<String, Object> getOriginalValues() {
        return originalValues;
    }

    /** The column's value as read from the database (before any change), or null for a row not read. */
    public Object getOriginalValue(String columnName) {
        return (originalValues == null) ? null : originalValues.get(columnName.toUpperCase(Locale.ROOT));
    }

    public Map<String, Object> getValues() {
        return values;
    }

    public boolean equals(Object other) {
        return (other instanceof Row) && ((Row) other).tableName.equalsIgnoreCase(tableName)
                && ((Row) other).values.equals(values);
    }

    public int hashCode() {
        return values.hashCode();
    }

    public String toString() {
        return tableName + values;
    }

    /** A new row (not stored) of the same table with the same values. */
    public Object clone() {
        Row copy = new Row(tableName);
        copy.values.putAll(values);
        return copy;
    }
}
