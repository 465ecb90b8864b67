// Stand-in for the persistence framework's Table: only the members this code calls.
package com.adventnet.ds.query;

/** A table of a query, under its own name or an alias. */
public class Table {
    private final String tableName;
    private final String tableAlias;

    public Table(String tableName) {
        this(tableName, tableName);
    }

    private Table(String tableName, String tableAlias) {
        this.tableName = tableName;
        this.tableAlias = (tableAlias == null) ? tableName : tableAlias;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public static Table getTable(String tableName, String tableAlias) {
        return new Table(tableName, tableAlias);
    }

    public String getTableName() {
        return tableName;
    }

    /** The name the query's columns use for this table: the alias, else the table's name. */
    public String getTableAlias() {
        return tableAlias;
    }

    public String toString() {
        return tableName;
    }

    /** The same table under the same alias. */
    public boolean equals(Object other) {
        return other instanceof Table && tableName.equals(((Table) other).tableName) && tableAlias.equals(((Table) other).tableAlias);
    }

    public int hashCode() {
        return tableName.hashCode() * 31 + tableAlias.hashCode();
    }
}
