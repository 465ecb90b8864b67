// Stand-in for the persistence framework's WritableDataObject: only the members this code calls.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The rows of one or more tables, in the order they were added, table by table, and the changes
 * pending on them: adding a row that is not stored is an insert (the row gets a UniqueValueHolder
 * in each generated key column it leaves empty), updating a stored row an update,
 * deleting a stored row a delete. Deleting a row that is not stored only takes it (and its pending
 * change) out. The pending changes are kept per kind ("insert", "update", "delete") and table, in
 * lists that a caller may change.
 */
public class WritableDataObject implements DataObject {
    private static final String[] KINDS = {"insert", "update", "delete"};
    private final Map<String, List<Row>> tables = new LinkedHashMap<>();
    private final Map<String, Map<String, List<ActionInfo>>> actions = new LinkedHashMap<>();

    private List<Row> rowsOf(String tableName) {
        for (Map.Entry<String, List<Row>> entry : tables.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(tableName)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /** Whether the table has rows here, or stored rows taken out and not yet deleted by a write. */
    public boolean containsTable(String tableName) {
        List<Row> rows = rowsOf(tableName);
        return rows != null && (!rows.isEmpty() || getDeletedRows(tableName).hasNext());
    }

    public boolean isEmpty() {
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public int size(String tableName) throws DataAccessException {
        List<Row> rows = rowsOf(tableName);
        return (rows == null) ? 0 : rows.size();
    }

    public Row getFirstRow(String tableName) throws DataAccessException {
        List<Row> rows = rowsOf(tableName);
        if (rows == null || rows.isEmpty()) {
            throw new DataAccessException("No rows of table " + tableName + " in this DataObject");
        }
        return rows.get(0);
    }

    /** The column's value in the first row of the table. */
    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        return getFirstRow(tableName).get(columnName);
    }

    /** The column's value in the first row of the table that the criteria match, or null. */
    public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        Row row = getRow(tableName, criteria);
        return (row == null) ? null : row.get(columnName);
    }

    public Row getRow(String tableName) throws DataAccessException {
        List<Row> rows = rowsOf(tableName);
        return (rows == null || rows.isEmpty()) ? null : rows.get(0);
    }

    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> rows = rowsOf(tableName);
        if (rows != null) {
            for (Row row : rows) {
                if (matches(row, criteria)) {
                    return row;
                }
            }
        }
        return null;
    }

    public Row getRow(String tableName, Row joined) throws DataAccessException {
        com.adventnet.ds.query.Join join = DataAccess.joinTo(java.util.Collections.singletonList(joined.getTableName()), tableName, com.adventnet.ds.query.Join.INNER_JOIN);
        Criteria criteria = null;
        for (int i = 0; i < join.getBaseColumns().length; i++) {
            Criteria column = new Criteria(com.adventnet.ds.query.Column.getColumn(tableName, join.getReferencedColumns()[i]), joined.get(join.getBaseColumns()[i]), Criteria.EQUAL);
            criteria = (criteria == null) ? column : criteria.and(column);
        }
        return getRow(tableName, criteria);
    }

    public Iterator getRows(String tableName) throws DataAccessException {
        return getRows(tableName, null);
    }

    /** The rows of the table that match; removing a row through the iterator deletes it from this DataObject. */
    public Iterator getRows(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> matching = new ArrayList<>();
        List<Row> rows = rowsOf(tableName);
        if (rows != null) {
            for (Row row : rows) {
                if (matches(row, criteria)) {
                    matching.add(row);
                }
            }
        }
        Iterator<Row> snapshot = matching.iterator();
        return new Iterator<Row>() {
            private Row current;

            public boolean hasNext() {
                return snapshot.hasNext();
            }

            public Row next() {
                current = snapshot.next();
                return current;
            }

            public void remove() {
                deleteRow(current);
            }
        };
    }

    public Stream<Row> getRowsAsStream(String tableName) throws DataAccessException {
        List<Row> rows = rowsOf(tableName);
        return (rows == null) ? Stream.empty() : new ArrayList<>(rows).stream();
    }

    /** The rows of the table that match, in a DataObject of their own (the same Row objects). */
    public DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException {
        WritableDataObject part = new WritableDataObject();
        Iterator rows = getRows(tableName, criteria);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            part.tableRows(row.getTableName()).add(row);
        }
        return part;
    }

    public void merge(DataObject other) throws DataAccessException {
        for (Object tableName : other.getTableNames()) {
            Iterator rows = other.getRows((String) tableName);
            while (rows.hasNext()) {
                addRow((Row) rows.next());
            }
        }
    }

    /** The values of the column, row by row. */
    public Iterator get(String tableName, String columnName) throws DataAccessException {
        List<Object> values = new ArrayList<>();
        Iterator rows = getRows(tableName);
        while (rows.hasNext()) {
            values.add(((Row) rows.next()).get(columnName));
        }
        return values.iterator();
    }

    /** Sets the column of the rows that match, as an update of each. */
    public void set(String tableName, String columnName, Object value, Criteria criteria) throws DataAccessException {
        Iterator rows = getRows(tableName, criteria);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            row.set(columnName, value);
            updateRow(row);
        }
    }

    public Object clone() {
        WritableDataObject copy = new WritableDataObject();
        for (Map.Entry<String, List<Row>> table : tables.entrySet()) {
            List<Row> rows = copy.tableRows(table.getKey());
            for (Row row : table.getValue()) {
                rows.add((Row) row.clone());
            }
        }
        return copy;
    }

    public void set(String tableName, String columnName, Object value) throws DataAccessException {
        set(tableName, columnName, value, null);
    }

    public List getTableNames() throws DataAccessException {
        return new ArrayList<>(tables.keySet());
    }

    /** The pending changes of the kind ("insert", "update" or "delete"), by table. */
    public Map<String, List<ActionInfo>> getActionsFor(String kind) {
        return actions.computeIfAbsent(kind, k -> new LinkedHashMap<>());
    }

    /** All pending changes: the inserts, then the updates, then the deletes. */
    public List getOperations() {
        List<ActionInfo> all = new ArrayList<>();
        for (String kind : KINDS) {
            for (List<ActionInfo> list : getActionsFor(kind).values()) {
                all.addAll(list);
            }
        }
        return all;
    }

    public Iterator getDeletedRows(String tableName) {
        List<Row> rows = new ArrayList<>();
        for (ActionInfo action : getActionsFor("delete").getOrDefault(tableName, new ArrayList<>())) {
            rows.add(action.getValue());
        }
        return rows.iterator();
    }

    /** Forgets the pending changes, once they are written. */
    void clearOperations() {
        actions.clear();
    }

    /** The rows read together with a row: the rows of each result row of a joined query that it came in. */
    private final Map<Row, List<List<Row>>> readWith = new java.util.IdentityHashMap<>();

    /** Adds the rows of one result row of a joined query, kept together for criteria on a joined table. */
    void addReadTogether(List<Row> read) throws DataAccessException {
        List<Row> kept = new ArrayList<>();
        for (Row row : read) {
            addRow(row);
            List<Row> rows = rowsOf(row.getTableName());
            kept.add(rows.get(rows.indexOf(row)));
        }
        for (Row row : kept) {
            readWith.computeIfAbsent(row, r -> new ArrayList<>()).add(kept);
        }
    }

    /** Whether the row satisfies the criteria (null: it does); a condition on a joined table is met by the rows read together with it. */
    private boolean matches(Row row, Criteria criteria) {
        if (criteria == null || !readWith.containsKey(row)) {
            return criteria == null || criteria.matches(row);
        }
        for (List<Row> read : readWith.get(row)) {
            if (criteria.matches(read)) {
                return true;
            }
        }
        return false;
    }

    private List<Row> tableRows(String tableName) {
        List<Row> rows = rowsOf(tableName);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(tableName, rows);
        }
        return rows;
    }

    /** Adds the row with the given pending change (1 insert, 2 update, 3 delete), as a set of changes holds it. */
    public void addRow(Row row, int operation) {
        tableRows(row.getTableName()).add(row);
        getActionsFor(KINDS[operation - 1]).computeIfAbsent(row.getTableName(), k -> new ArrayList<>()).add(new ActionInfo(operation, row));
    }

    public void addRow(Row row) throws DataAccessException {
        List<Row> rows = tableRows(row.getTableName());
        if (!rows.contains(row)) {
            rows.add(row);
            if (row.getOriginalValues() == null) {
                holdGeneratedValues(row);
                addAction(ActionInfo.INSERT, row);
            }
        }
    }

    private static void holdGeneratedValues(Row row) throws DataAccessException {
        try {
            for (String column : RelationalAPI.getInstance().getGeneratedColumns(row.getTableName())) {
                if (row.get(column) == null) {
                    row.set(column, new UniqueValueHolder(row.getTableName(), column));
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot read the generated columns of " + row.getTableName(), e);
        }
    }

    public void updateRow(Row row) throws DataAccessException {
        List<Row> rows = rowsOf(row.getTableName());
        if (rows == null || !containsSame(rows, row)) {
            throw new DataAccessException("Row not present in this DataObject: " + row);
        }
        if (row.getOriginalValues() != null && !hasAction(row)) {
            addAction(ActionInfo.UPDATE, row);
        }
    }

    public void deleteRow(Row row) {
        List<Row> rows = rowsOf(row.getTableName());
        if (rows != null) {
            rows.removeIf(r -> r == row);
        }
        for (Map<String, List<ActionInfo>> byTable : actions.values()) {
            for (List<ActionInfo> list : byTable.values()) {
                list.removeIf(a -> a.getValue() == row);
            }
        }
        if (row.getOriginalValues() != null) {
            addAction(ActionInfo.DELETE, row);
        }
    }

    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        Iterator rows = getRows(tableName, criteria);
        while (rows.hasNext()) {
            rows.next();
            rows.remove();
        }
    }

    private void addAction(int operation, Row row) {
        getActionsFor(KINDS[operation - 1]).computeIfAbsent(row.getTableName(), k -> new ArrayList<>()).add(new ActionInfo(operation, row));
    }

    private boolean hasAction(Row row) {
        for (Map<String, List<ActionInfo>> byTable : actions.values()) {
            for (List<ActionInfo> list : byTable.values()) {
                for (ActionInfo action : list) {
                    if (action.getValue() == row) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean containsSame(List<Row> rows, Row row) {
        for (Row r : rows) {
            if (r == row) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        return tables + " " + getOperations();
    }

    public void sortRows(String tableName, com.adventnet.ds.query.SortColumn[] sortColumns) {
        List<Row> rows = rowsOf(tableName);
        if (rows == null) {
            return;
        }
        java.util.Comparator<Row> order = (a, b) -> 0;
        for (com.adventnet.ds.query.SortColumn sort : sortColumns) {
            java.util.Comparator<Row> by = (a, b) -> compare(a.get(sort.getColumn().getColumnName()), b.get(sort.getColumn().getColumnName()));
            order = order.thenComparing(sort.isAscending() ? by : by.reversed());
        }
        rows.sort(order);
    }

    @SuppressWarnings("unchecked")
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return (a == null) ? ((b == null) ? 0 : -1) : 1;
        }
        return (a instanceof Comparable && a.getClass() == b.getClass()) ? ((Comparable) a).compareTo(b) : a.toString().compareTo(b.toString());
    }
}
