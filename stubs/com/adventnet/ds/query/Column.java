// Stand-in for the persistence framework's Column: only the members this code calls.
package com.adventnet.ds.query;

public class Column {
    private final String tableAlias;
    private final String columnName;
    private final String function;
    private String columnAlias;
    private com.adventnet.db.persistence.metadata.ColumnDefinition definition;

    private Column(String tableAlias, String columnName, String function, String columnAlias) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
        this.function = function;
        this.columnAlias = columnAlias;
    }

    /** The column selected under another name (its value is read under the alias). */
    public Column(String tableAlias, String columnName, String columnAlias) {
        this(tableAlias, columnName, null, columnAlias);
    }

    public Column(String tableAlias, String columnName) {
        this(tableAlias, columnName, null, null);
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName, null, null);
    }

    /** The column selected under another name (its value is read under the alias). */
    public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
        return new Column(tableAlias, columnName, null, columnAlias);
    }

    /** The name the column's value is read under: its alias, else its name. */
    public String getColumnAlias() {
        return (columnAlias == null) ? columnName : columnAlias;
    }

    public com.adventnet.db.persistence.metadata.ColumnDefinition getDefinition() {
        return definition;
    }

    public void setDefinition(com.adventnet.db.persistence.metadata.ColumnDefinition definition) {
        this.definition = definition;
    }

    /** The column as an item of a select list (with its alias), its values, if any, added to params. */
    public String toSelectSQL(java.util.List<Object> params) {
        return (columnAlias == null) ? toSQL() : toSQL() + " AS " + (columnAlias.matches("[A-Za-z_][A-Za-z0-9_]*") ? columnAlias : "\"" + columnAlias.replace("\"", "\"\"") + "\"");
    }

    /** The same column of the same table (aliases aside). */
    public boolean sameAs(Column other) {
        return other != null && String.valueOf(tableAlias).equalsIgnoreCase(String.valueOf(other.tableAlias))
                && String.valueOf(columnName).equalsIgnoreCase(String.valueOf(other.columnName)) && java.util.Objects.equals(function, other.function);
    }

    /** The COUNT aggregate of this column. */
    public Column count() {
        return new Column(tableAlias, columnName, "COUNT", null);
    }

    /** The distinct values of this column. */
    public Column distinct() {
        return new Column(tableAlias, columnName, "DISTINCT", null);
    }

    public void setColumnAlias(String columnAlias) {
        this.columnAlias = columnAlias;
    }

    /** The SUM aggregate of this column (under its alias). */
    public Column summation() {
        return new Column(tableAlias, columnName, "SUM", columnAlias);
    }

    /** The MAX aggregate of this column. */
    public Column maximum() {
        return new Column(tableAlias, columnName, "MAX", null);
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
