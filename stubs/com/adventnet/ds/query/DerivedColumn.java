// Stand-in for the persistence framework's DerivedColumn: only the members this code calls.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

import java.util.List;

/** A column whose values come from a sub-query, for IN and NOT IN conditions. */
public class DerivedColumn {
    private final String name;
    private final SelectQuery subQuery;

    public DerivedColumn(String name, SelectQuery subQuery) {
        this.name = name;
        this.subQuery = subQuery;
    }

    public Query getSubQuery() {
        return subQuery;
    }

    public String getName() {
        return name;
    }

    /** Appends the sub-query as SQL to sql and its values to params. */
    public void toSQL(StringBuilder sql, List<Object> params) {
        sql.append(RelationalAPI.getInstance().getSelectSQL(subQuery, subQuery.getSelectColumns(), params));
    }
}
