// Stand-in for the framework's ColumnDefinition: only the members this code calls.
package com.adventnet.db.persistence.metadata;

/**
 * A column: name, data type in the framework's terms (CHAR, NCHAR, INTEGER, BIGINT, BOOLEAN, ...),
 * maximum length (-1 for none), whether it takes nulls, its default value and whether it was
 * added at run time (dynamic).
 */
public class ColumnDefinition implements Cloneable {
    private String columnName;
    private String dataType;
    private int maxLength = -1;
    private boolean nullable = true;
    private Object defaultValue;
    private boolean dynamic;

    public ColumnDefinition(String columnName, String dataType, int maxLength, boolean nullable, Object defaultValue) {
        this.columnName = columnName;
        this.dataType = dataType;
        this.maxLength = maxLength;
        this.nullable = nullable;
        this.defaultValue = defaultValue;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public boolean isNullable() {
        return nullable;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public Object defaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String toString() {
        return columnName + " " + dataType + (maxLength > 0 ? "(" + maxLength + ")" : "");
    }
}
