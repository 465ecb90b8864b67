// Stand-in for the persistence framework's SortColumn: only the members this code calls.
package com.adventnet.ds.query;

/** The order of a query by a column, ascending or descending. */
public class SortColumn {
    private final Column column;
    private final boolean ascending;

    public SortColumn(Column column, boolean ascending) {
        this.column = column;
        this.ascending = ascending;
    }

    public String toSQL() {
        return column.toSQL() + (ascending ? " ASC" : " DESC");
    }

    public SortColumn(String tableName, String columnName, boolean ascending) {
        this(Column.getColumn(tableName, columnName), ascending);
    }

    public Column getColumn() {
        return column;
    }

    public boolean isAscending() {
        return ascending;
    }
}
