// Stand-in for the persistence framework's GroupByClause: only the members this code calls.
package com.adventnet.ds.query;

import java.util.List;

/** The columns to group the rows of a query by, and the condition (HAVING) on each group. */
public class GroupByClause {
    private final List<Column> columns;
    private final Criteria having;

    public GroupByClause(List<Column> columns, Criteria having) {
        this.columns = columns;
        this.having = having;
    }

    /** Appends GROUP BY ... HAVING ... to sql and the condition's values to params. */
    public void toSQL(StringBuilder sql, List<Object> params) {
        sql.append(" GROUP BY ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i).toSQL());
        }
        if (having != null) {
            sql.append(" HAVING ");
            having.toSQL(sql, params);
        }
    }
}
