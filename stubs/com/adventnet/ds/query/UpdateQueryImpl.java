// Stand-in for the persistence framework's UpdateQueryImpl: only the members this code calls.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sets columns of the rows of one table that the criteria select; a value may be a Column of a
 * table joined to it (inner joins).
 */
public class UpdateQueryImpl implements UpdateQuery {
    private final String tableName;
    private final Map<String, Object> updateColumns = new LinkedHashMap<>();
    private final List<Join> joins = new ArrayList<>();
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

    public void addJoin(Join join) {
        joins.add(join);
    }

    public List<Join> getJoins() {
        return joins;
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
