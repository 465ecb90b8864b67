// Stand-in for the persistence framework's UpdateQueryImpl: only the members this code calls.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

/** Sets columns of the rows of one table that the criteria select. */
public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public String getTableName() {
        return tableName;
    }

    public Map<String, Object> getUpdateColumns() {
        return updateColumns;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
