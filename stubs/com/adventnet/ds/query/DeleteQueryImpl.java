// Stand-in for the persistence framework's DeleteQueryImpl: only the members this code calls.
package com.adventnet.ds.query;

/** Deletes the rows of one table that the criteria select. */
public class DeleteQueryImpl implements DeleteQuery {
    private final String tableName;
    private Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
