// Stand-in for the persistence framework's Criteria: only the members this code calls.
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * A condition on a column, two conditions joined by AND or OR, or a negated condition. The
 * comparators are the framework's: 0 EQUAL, 1 NOT_EQUAL, 2 LIKE ('*' is the wildcard), 4 GREATER_EQUAL,
 * 5 GREATER_THAN, 6 LESS_EQUAL, 7 LESS_THAN, 8 IN,
 * 9 NOT_IN, 10 STARTS_WITH, 11 ENDS_WITH, 12 CONTAINS, 20 BEGINS_WITH (a prefix too). A null
 * value with EQUAL or NOT_EQUAL means IS NULL or IS NOT NULL; the value may be another Column, and
 * an IN over a DerivedColumn is an IN over its sub-query. Without case sensitivity both sides are
 * compared in lower case. Rendered as SQL with the values as parameters, or matched against a Row
 * in memory.
 */
public class Criteria {
    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    public static final int LIKE = 2;
    /** The value's pattern ("*" any text) does not match. */
    public static final int NOT_LIKE = 3;
    public static final int GREATER_EQUAL = 4;
    public static final int GREATER_THAN = 5;
    public static final int LESS_EQUAL = 6;
    public static final int LESS_THAN = 7;
    public static final int IN = 8;
    public static final int NOT_IN = 9;
    public static final int STARTS_WITH = 10;
    public static final int ENDS_WITH = 11;
    public static final int CONTAINS = 12;
    public static final int BEGINS_WITH = 20;

    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final Criteria left;
    private final Criteria right;
    private final boolean isOr;
    private final boolean negated;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        if (comparator != EQUAL && comparator != NOT_EQUAL && comparator != LIKE && comparator != NOT_LIKE && comparator != GREATER_EQUAL && comparator != LESS_EQUAL && comparator != GREATER_THAN && comparator != LESS_THAN && comparator != IN && comparator != NOT_IN
                && comparator != STARTS_WITH && comparator != ENDS_WITH && comparator != CONTAINS && comparator != BEGINS_WITH) {
            throw new IllegalArgumentException("Unsupported comparator " + comparator);
        }
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.left = null;
        this.right = null;
        this.isOr = false;
        this.negated = false;
    }

    private Criteria(Criteria left, Criteria right, boolean isOr, boolean negated) {
        this.column = null;
        this.value = null;
        this.comparator = -1;
        this.caseSensitive = true;
        this.left = left;
        this.right = right;
        this.isOr = isOr;
        this.negated = negated;
    }

    public Column getColumn() {
        return column;
    }

    public int getComparator() {
        return comparator;
    }

    public Object getValue() {
        return value;
    }

    public Criteria getLeftCriteria() {
        return left;
    }

    public Criteria getRightCriteria() {
        return right;
    }

    /** "OR" or "AND" for two criteria joined, null for a single or negated condition. */
    public String getOperator() {
        return (left == null || negated) ? null : (isOr ? "OR" : "AND");
    }

    /** Whether the two conditions are joined by OR (else AND). */
    public boolean isOr() {
        return isOr;
    }

    public boolean isNegated() {
        return negated;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    /** This condition and the other one; no other condition leaves this one. */
    public Criteria and(Criteria other) {
        return (other == null) ? this : new Criteria(this, other, false, false);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    /** This condition or the other one; no other condition leaves this one. */
    public Criteria or(Criteria other) {
        return (other == null) ? this : new Criteria(this, other, true, false);
    }

    /** The opposite condition. */
    public Criteria negate() {
        return new Criteria(this, null, false, true);
    }

    /** The table of the first column this condition names. */
    public String getTableName() {
        return (left != null) ? left.getTableName() : column.getTableAlias();
    }

    /** Appends this condition as SQL to sql and its values to params. */
    public void toSQL(StringBuilder sql, List<Object> params) {
        if (negated) {
            sql.append("NOT (");
            left.toSQL(sql, params);
            sql.append(")");
            return;
        }
        if (left != null) {
            sql.append("(");
            left.toSQL(sql, params);
            sql.append(isOr ? " OR " : " AND ");
            right.toSQL(sql, params);
            sql.append(")");
            return;
        }
        String col = ignoresCase() ? "LOWER(" + column.toSQL() + ")" : column.toSQL();
        switch (comparator) {
            case EQUAL:
            case NOT_EQUAL:
                if (value == null) {
                    sql.append(column.toSQL()).append(comparator == EQUAL ? " IS NULL" : " IS NOT NULL");
                } else if (value instanceof Column) {
                    sql.append(column.toSQL()).append(comparator == EQUAL ? " = " : " <> ").append(((Column) value).toSQL());
                } else {
                    sql.append(col).append(comparator == EQUAL ? " = ?" : " <> ?");
                    params.add(plain(value));
                }
                break;
            case GREATER_EQUAL:
            case LESS_EQUAL:
            case GREATER_THAN:
            case LESS_THAN:
                sql.append(column.toSQL()).append(comparator == GREATER_EQUAL ? " >= ?" : comparator == LESS_EQUAL ? " <= ?" : comparator == GREATER_THAN ? " > ?" : " < ?");
                params.add(value);
                break;
            case NOT_LIKE:
                sql.append("(").append(col).append(" IS NULL OR ").append(col).append(" NOT LIKE ?)");
                params.add(plain(String.valueOf(value).replace('*', '%')));
                break;
            case LIKE:
                sql.append(col).append(" LIKE ?");
                params.add(plain(String.valueOf(value).replace('*', '%')));
                break;
            case STARTS_WITH:
            case BEGINS_WITH:
            case ENDS_WITH:
            case CONTAINS:
                String text = String.valueOf(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
                sql.append(col).append(" LIKE ?");
                params.add(plain((comparator == STARTS_WITH || comparator == BEGINS_WITH) ? text + "%" : (comparator == ENDS_WITH) ? "%" + text : "%" + text + "%"));
                break;
            default:
                String in = (comparator == IN) ? " IN (" : " NOT IN (";
                if (value instanceof DerivedColumn) {
                    sql.append(column.toSQL()).append(in);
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
                    sql.append(i == 0 ? "?" : ", ?");
                    params.add(plain(values.get(i)));
                }
                sql.append(")");
        }
    }

    /** Case does not count, and the value is text. */
    private boolean ignoresCase() {
        List<Object> values = values();
        return !caseSensitive && !values.isEmpty() && values.get(0) instanceof String;
    }

    /** The value as compared: in lower case when case does not count. */
    private Object plain(Object v) {
        return (!caseSensitive && v instanceof String) ? ((String) v).toLowerCase(Locale.ROOT) : v;
    }

    /** Whether rows read together (a result row of a joined query) satisfy this condition: a column's by the row of its table, none there: not. */
    public boolean matches(List<Row> rows) {
        if (negated) {
            return !left.matches(rows);
        }
        if (left != null) {
            return isOr ? left.matches(rows) || right.matches(rows) : left.matches(rows) && right.matches(rows);
        }
        for (Row row : rows) {
            if (column.getTableAlias() == null || column.getTableAlias().equalsIgnoreCase(row.getTableName())) {
                return matches(row);
            }
        }
        return false;
    }

    /** Whether the row satisfies this condition; a column of another table counts as satisfied. */
    public boolean matches(Row row) {
        if (negated) {
            return !left.matches(row);
        }
        if (left != null) {
            return isOr ? left.matches(row) || right.matches(row) : left.matches(row) && right.matches(row);
        }
        if (column.getTableAlias() != null && !column.getTableAlias().equalsIgnoreCase(row.getTableName())) {
            return true;
        }
        Object actual = plain(row.get(column.getColumnName()));
        Object expected = value;
        if (value instanceof Column) {
            if (((Column) value).getTableAlias() != null && !((Column) value).getTableAlias().equalsIgnoreCase(row.getTableName())) {
                return true;
            }
            expected = row.get(((Column) value).getColumnName());
        }
        expected = plain(expected);
        switch (comparator) {
            case EQUAL:
                return same(actual, expected);
            case NOT_EQUAL:
                return !same(actual, expected);
            case GREATER_EQUAL:
            case LESS_EQUAL:
            case GREATER_THAN:
            case LESS_THAN:
                if (actual == null || expected == null) {
                    return false;
                }
                int order = Double.compare(((Number) actual).doubleValue(), ((Number) expected).doubleValue());
                return (comparator == GREATER_EQUAL) ? order >= 0 : (comparator == LESS_EQUAL) ? order <= 0 : (comparator == GREATER_THAN) ? order > 0 : order < 0;
            case NOT_LIKE:
                return actual == null || !String.valueOf(actual).matches(("\\Q" + expected + "\\E").replace("*", "\\E.*\\Q"));
            case LIKE:
                if (actual == null) {
                    return false;
                }
                String regex = ("\\Q" + expected + "\\E").replace("*", "\\E.*\\Q");
                return String.valueOf(actual).matches(regex);
            case STARTS_WITH:
            case BEGINS_WITH:
                return actual != null && String.valueOf(actual).startsWith(String.valueOf(expected));
            case ENDS_WITH:
                return actual != null && String.valueOf(actual).endsWith(String.valueOf(expected));
            case CONTAINS:
                return actual != null && String.valueOf(actual).contains(String.valueOf(expected));
            default:
                for (Object v : values()) {
                    if (same(actual, plain(v))) {
                        return comparator == IN;
                    }
                }
                return comparator != IN;
        }
    }

    /** The key of a row not written yet: it is the same only as itself. */
    private static boolean isPendingKey(Object value) {
        return value instanceof com.adventnet.persistence.internal.UniqueValueHolder && ((com.adventnet.persistence.internal.UniqueValueHolder) value).getValue() == null;
    }

    private static boolean same(Object a, Object b) {
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (isPendingKey(a) || isPendingKey(b)) {
            return a == b;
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
