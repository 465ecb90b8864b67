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

    /** The table names and join aliases of the query. */
    List<String> getTableAliases();

    /** The table of an alias of the query (a table's name is its own alias); null when the query has none. */
    String getTableNameForTableAlias(String alias);


    List<SortColumn> getSortColumns();

    void removeSortColumn(SortColumn sortColumn);

    /** Takes the column out of the select list (the same column, aliases aside); false when the list does not name it. */
    boolean removeSelectColumn(Column column);

    GroupByClause getGroupByClause();
}
