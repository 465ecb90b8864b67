// Stand-in for the persistence framework's Criteria: only the members this code calls.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A condition on a column, or two conditions joined by AND or OR. The comparators are the
 * framework's: 0 EQUAL, 1 NOT_EQUAL, 2 LIKE ('*' is the wildcard), 8 IN, 9 NOT_IN. A null value
 * with EQUAL or NOT_EQUAL means IS NULL or IS NOT NULL; an IN over a DerivedColumn is an IN
 * over its sub-query; a case-insensitive condition compares the lower-case texts. Rendered as SQL with the values as parameters, or matched against a Row
 * in memory.
 */
public class Criteria {
    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int LIKE = 2;
    public static final int IN = 8;
    public static final int NOT_IN = 9;

    private final Column column;
    private final Object value;
    private final int comparator;
    private final Criteria left;
    private final Criteria right;
    private final boolean isOr;
    private boolean caseSensitive = true;

    public Criteria(Column column, Object value, int comparator) {
        if (comparator != EQUAL && comparator != NOT_EQUAL && comparator != LIKE && comparator != IN && comparator != NOT_IN) {
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.left = null;
        this.right = null;
        this.isOr = false;
    }

    /** A condition that compares text ignoring case when caseSensitive is false. */
    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this(column, value, comparator);
        this.caseSensitive = caseSensitive;
    }

    private Criteria(Criteria left, Criteria right, boolean isOr) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.left = left;
        this.right = right;
        this.isOr = isOr;
    }

    public Criteria and(Criteria other) {
        return new Criteria(this, other, false);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria other) {
        return new Criteria(this, other, true);
    }

    /** The table of the first column this condition names. */
    public String getTableName() {
        return (left != null) ? left.getTableName() : column.getTableAlias();
    }

    /** Appends this condition as SQL to sql and its values to params. */
    public void toSQL(StringBuilder sql, List<Object> params) {
        if (left != null) {
            sql.append("(");
            left.toSQL(sql, params);
            sql.append(isOr ? " OR " : " AND ");
            right.toSQL(sql, params);
            sql.append(")");
            return;
        }
        String col = caseSensitive ? column.toSQL() : "LOWER(CAST(" + column.toSQL() + " AS VARCHAR))";
        String mark = caseSensitive ? "?" : "LOWER(CAST(? AS VARCHAR))";
        switch (comparator) {
            case EQUAL:
            case NOT_EQUAL:
                if (value == null) {
                    sql.append(col).append(comparator == EQUAL ? " IS NULL" : " IS NOT NULL");
                } else {
                    sql.append(col).append(comparator == EQUAL ? " = " : " <> ").append(mark);
                    params.add(value);
                }
                break;
            case LIKE:
                sql.append(col).append(" LIKE ?");
                params.add(String.valueOf(value).replace('*', '%'));
                break;
            default:
                String in = (comparator == IN) ? " IN (" : " NOT IN (";
                if (value instanceof DerivedColumn) {
                    sql.append(col).append(in);
                    ((DerivedColumn) value).toSQL(sql, params);
                    sql.append(")");
                    break;
                }
                List<Object> values = values();
                if (values.isEmpty()) {
                    sql.append(comparator == IN ? "1 = 0" : "1 = 1");
                    break;
                }
                sql.append(col).append(in);
                for (int i = 0; i < values.size(); i++) {
                    sql.append(i == 0 ? "" : ", ").append(mark);
                    params.add(values.get(i));
                }
                sql.append(")");
        }
    }

    /** Whether the row satisfies this condition; a column of another table counts as satisfied. */
    public boolean matches(Row row) {
        if (left != null) {
            return isOr ? left.matches(row) || right.matches(row) : left.matches(row) && right.matches(row);
        }
        if (column.getTableAlias() != null && !column.getTableAlias().equalsIgnoreCase(row.getTableName())) {
            return true;
        }
        Object actual = row.get(column.getColumnName());
        switch (comparator) {
            case EQUAL:
                return same(actual, value);
            case NOT_EQUAL:
                return !same(actual, value);
            case LIKE:
                if (actual == null) {
                    return false;
                }
                String regex = ("\\Q" + value + "\\E").replace("*", "\\E.*\\Q");
                return String.valueOf(actual).matches(regex);
            default:
                for (Object v : values()) {
                    if (same(actual, v)) {
                        return comparator == IN;
                    }
                }
                return comparator != IN;
        }
    }

    private boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (!caseSensitive) {
            return a.toString().equalsIgnoreCase(b.toString());
        }
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a.equals(b) || a.toString().equals(b.toString());
    }

    private List<Object> values() {
        List<Object> values = new ArrayList<>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                values.add(Array.get(value, i));
            }
        } else if (value != null) {
            values.add(value);
        }
        return values;
    }

    public String toString() {
        StringBuilder sql = new StringBuilder();
        List<Object> params = new ArrayList<>();
        toSQL(sql, params);
        return sql + " " + params;
    }
}
