// Stand-in for the persistence framework's Join: only the members this code calls.
package com.adventnet.ds.query;

/**
 * A join of baseTable to referencedTable on pairs of columns; type 1 LEFT, 2 INNER. The tables may
 * go by aliases, which the columns of the query then use.
 */
public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    private final String baseTable;
    private final String referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;
    private final int joinType;
    private final String baseAlias;
    private final String referencedAlias;
    /** The join's condition when it is given as criteria rather than column pairs. */
    private Criteria criteria;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable, referencedTable, baseColumns, referencedColumns, baseTable, referencedTable, joinType);
    }

    /** The referenced table under an alias; the base table by its name. */
    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, String alias, int joinType) {
        this(baseTable, referencedTable, baseColumns, referencedColumns, baseTable, alias, joinType);
    }

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, String baseAlias, String referencedAlias, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
        this.joinType = joinType;
        this.baseAlias = baseAlias;
        this.referencedAlias = referencedAlias;
    }

    /** A join whose condition is the criteria. */
    public Join(String baseTable, String referencedTable, Criteria criteria, int joinType) {
        this(baseTable, referencedTable, new String[0], new String[0], joinType);
        this.criteria = criteria;
    }

    /** The join's SQL, the values of a criteria condition added to params. */
    public String toSQL(java.util.List<Object> params) {
        if (criteria == null) {
            return toSQL();
        }
        StringBuilder sql = new StringBuilder(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
        sql.append(referencedTable).append(referencedAlias.equals(referencedTable) ? "" : " " + referencedAlias).append(" ON ");
        criteria.toSQL(sql, params);
        return sql.toString();
    }

    public Join(Table baseTable, Table referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this(baseTable.getTableName(), referencedTable.getTableName(), baseColumns, referencedColumns, joinType);
    }

    public String[] getBaseColumns() {
        return baseColumns;
    }

    public String[] getReferencedColumns() {
        return referencedColumns;
    }

    public String getReferencedTable() {
        return referencedTable;
    }

    public String getReferencedTableAlias() {
        return referencedAlias;
    }

    public String toSQL() {
        StringBuilder sql = new StringBuilder(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
        sql.append(referencedTable).append(referencedAlias.equals(referencedTable) ? "" : " " + referencedAlias).append(" ON ");
        return sql.append(getCondition()).toString();
    }

    /** The join's SQL from the referenced side: the base table joined to a query that holds the referenced one. */
    public String toReversedSQL() {
        StringBuilder sql = new StringBuilder(joinType == LEFT_JOIN ? " LEFT JOIN " : " INNER JOIN ");
        sql.append(baseTable).append(baseAlias.equals(baseTable) ? "" : " " + baseAlias).append(" ON ");
        return sql.append(getCondition()).toString();
    }

    public String getBaseTableAlias() {
        return baseAlias;
    }

    /** The join's condition: each base column equal to its referenced column. */
    public String getCondition() {
        StringBuilder sql = new StringBuilder();
        for (int i = 0; i < baseColumns.length; i++) {
            if (i > 0) {
                sql.append(" AND ");
            }
            sql.append(baseAlias).append(".").append(baseColumns[i]).append(" = ")
               .append(referencedAlias).append(".").append(referencedColumns[i]);
        }
        return sql.toString();
    }
}
