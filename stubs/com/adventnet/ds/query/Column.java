// Stand-in for the persistence framework's Column: only the members this code calls.
package com.adventnet.ds.query;

public class Column {
    private final String tableAlias;
    private final String columnName;
    private final String function;

    private Column(String tableAlias, String columnName, String function) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.function = function;
    }

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null);
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName, null);
    }

    /** The COUNT aggregate of this column. */
    public Column count() {
        return new Column(tableAlias, columnName, "COUNT");
    }

    /** The MAX aggregate of this column. */
    public Column maximum() {
        return new Column(tableAlias, columnName, "MAX");
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getFunction() {
        return function;
    }

    /** The column as SQL: table.column, or FUNCTION(table.column). */
    public String toSQL() {
        String name = (tableAlias == null) ? columnName : tableAlias + "." + columnName;
        return (function == null) ? name : function + "(" + name + ")";
    }

    public String toString() {
        return toSQL();
    }
}
