// Stand-in for the persistence framework's InsertQueryImpl: only the members this code calls.
package com.adventnet.ds.query;

/** Adds to a table the rows a select query gives, its columns taken in order into the given ones. */
public class InsertQueryImpl implements Query {
    private final String tableName;
    private final String[] columns;
    private final SelectQuery selectQuery;

    public InsertQueryImpl(String tableName, String[] columns, SelectQuery selectQuery) {
        this.tableName = tableName;
        this.columns = columns;
        this.selectQuery = selectQuery;
    }

    public String getTableName() {
        return tableName;
    }

    public String[] getColumns() {
        return columns;
    }

    public SelectQuery getSelectQuery() {
        return selectQuery;
    }
}
