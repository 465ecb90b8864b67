// Stand-in for the persistence framework's SelectQueryImpl: only the members this code calls.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final List<Table> tables = new ArrayList<>();
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;
    private GroupByClause groupByClause;

    public SelectQueryImpl(Table table) {
        tables.add(table);
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addJoin(Join join) {
        joins.add(join);
        tables.add(Table.getTable(join.getReferencedTable(), join.getReferencedTableAlias()));
    }

    public List<String> getTableAliases() {
        List<String> aliases = new ArrayList<>();
        aliases.add(tables.get(0).getTableName());
        for (Join join : joins) {
            aliases.add(join.getReferencedTableAlias());
        }
        return aliases;
    }

    public String getTableNameForTableAlias(String alias) {
        if (tables.get(0).getTableName().equals(alias)) {
            return alias;
        }
        for (Join join : joins) {
            if (join.getReferencedTableAlias().equals(alias)) {
                return join.getReferencedTable();
            }
        }
        return null;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public Range getRange() {
        return range;
    }

    /** A copy whose tables, columns and joins can change without changing this query. */
    public Object clone() {
        SelectQueryImpl copy = new SelectQueryImpl(tables.get(0));
        copy.tables.clear();
        copy.tables.addAll(tables);
        copy.selectColumns.addAll(selectColumns);
        copy.joins.addAll(joins);
        copy.sortColumns.addAll(sortColumns);
        copy.criteria = criteria;
        copy.range = range;
        copy.groupByClause = groupByClause;
        return copy;
    }

    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupByClause = groupByClause;
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    public List<Join> getJoins() {
        return joins;
    }

    public List<Table> getTableList() {
        return tables;
    }

    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }

    public void removeSortColumn(SortColumn sortColumn) {
        sortColumns.remove(sortColumn);
    }

    public boolean removeSelectColumn(Column column) {
        for (Column selected : selectColumns) {
            if (selected.sameAs(column)) {
                return selectColumns.remove(selected);
            }
        }
        return false;
    }

    public GroupByClause getGroupByClause() {
        return groupByClause;
    }
}
