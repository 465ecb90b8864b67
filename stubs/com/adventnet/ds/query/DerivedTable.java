// Stand-in for the persistence framework's DerivedTable: only the members this code calls.
package com.adventnet.ds.query;

/** A sub-query used as a table of a query, under an alias. */
public class DerivedTable extends Table {
    private final Query subQuery;

    public DerivedTable(String tableAlias, Query subQuery) {
        super(tableAlias);
        this.subQuery = subQuery;
    }

    public Query getSubQuery() {
        return subQuery;
    }
}
