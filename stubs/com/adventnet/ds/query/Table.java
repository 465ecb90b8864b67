// Stand-in for the persistence framework's Table: only the members this code calls.
package com.adventnet.ds.query;

public class Table {
    private final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public String getTableName() {
        return tableName;
    }

    public String toString() {
        return tableName;
    }
}
