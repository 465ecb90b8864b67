// Stand-in for the persistence framework's UnionQuery: only the members this code calls.
package com.adventnet.ds.query;

/** The union of two queries (each a select or another union). */
public class UnionQuery implements Query {
    private final Query leftQuery;
    private final Query rightQuery;

    public UnionQuery(Query leftQuery, Query rightQuery) {
        this.leftQuery = leftQuery;
        this.rightQuery = rightQuery;
    }

    public Query getLeftQuery() {
        return leftQuery;
    }

    public Query getRightQuery() {
        return rightQuery;
    }
}
