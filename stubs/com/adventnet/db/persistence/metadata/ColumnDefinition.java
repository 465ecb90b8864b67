// Stand-in for the framework's ColumnDefinition: only the members this code calls.
package com.adventnet.db.persistence.metadata;

import java.util.Locale;

/** A column of a table: its name, data type, maximum length (-1 for none) and whether it takes null. */
public class ColumnDefinition {
    private final String columnName;
    private final String dataType;
    private int maxLength;
    private final boolean nullable;

    public ColumnDefinition(String columnName, String dataType, int maxLength, boolean nullable) {
        this.columnName = columnName;
        this.dataType = dataType;
        this.maxLength = maxLength;
        this.nullable = nullable;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getDataType() {
        return dataType;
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

    /** The PostgreSQL type: text types are VARCHAR of the maximum length, or TEXT without one. */
    public String getSQLType() {
        String type = dataType.toUpperCase(Locale.ROOT);
        switch (type) {
            case "CHAR":
            case "NCHAR":
            case "SCHAR":
            case "VARCHAR":
            case "TEXT":
                return (maxLength <= 0 || "TEXT".equals(type)) ? "TEXT" : "VARCHAR(" + maxLength + ")";
            case "INT":
            case "INT4":
            case "INTEGER":
                return "INTEGER";
            case "INT8":
            case "BIGINT":
                return "BIGINT";
            case "BOOL":
            case "BOOLEAN":
                return "BOOLEAN";
            default:
                return type;
        }
    }

    public String toString() {
        return columnName + " " + getSQLType();
    }
}
