// Stand-in for the persistence framework's SelectQuery: only the members this code calls.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery extends Query {
    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    Criteria getCriteria();

    void addSortColumn(SortColumn sortColumn);

    void setRange(Range range);

    Range getRange();

    void setGroupByClause(GroupByClause groupByClause);

    Object clone();

    List<Column> getSelectColumns();

    List<Join> getJoins();

    List<Table> getTableList();

    List<SortColumn> getSortColumns();

    GroupByClause getGroupByClause();
}
