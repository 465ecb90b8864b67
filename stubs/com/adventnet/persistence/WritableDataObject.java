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
 * The rows of one or more tables, in the order they were added, table by table. A row not yet
 * stored gets a UniqueValueHolder in each generated key column it leaves empty, when it is added.
 * A stored row taken out by deleteRows is deleted when the DataObject is written.
 */
public class WritableDataObject implements DataObject {
    private final Map<String, List<Row>> tables = new LinkedHashMap<>();
    private final List<Row> deletedRows = new ArrayList<>();

    private List<Row> rowsOf(String tableName) {
        for (Map.Entry<String, List<Row>> entry : tables.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(tableName)) {
                return entry.getValue();
            }
        }
        return null;
    }

    public boolean containsTable(String tableName) {
        List<Row> rows = rowsOf(tableName);
        return rows != null && !rows.isEmpty();
    }

    public boolean isEmpty() {
        for (List<Row> rows : tables.values()) {
            if (!rows.isEmpty()) {
                return false;
            }
        }
        return true;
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
                if (criteria == null || criteria.matches(row)) {
                    return row;
                }
            }
        }
        return null;
    }

    public Iterator getRows(String tableName) throws DataAccessException {
        List<Row> rows = rowsOf(tableName);
        return (rows == null) ? new ArrayList<Row>().iterator() : new ArrayList<>(rows).iterator();
    }

    /** The rows of the table that match the criteria. */
    public Iterator getRows(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> matching = new ArrayList<>();
        Iterator rows = getRows(tableName);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (criteria == null || criteria.matches(row)) {
                matching.add(row);
            }
        }
        return matching.iterator();
    }

    public Stream<Row> getRowsAsStream(String tableName) throws DataAccessException {
        List<Row> rows = rowsOf(tableName);
        return (rows == null) ? Stream.empty() : new ArrayList<>(rows).stream();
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

    /** Sets the column of the rows that match. */
    public void set(String tableName, String columnName, Object value, Criteria criteria) throws DataAccessException {
        Iterator rows = getRows(tableName, criteria);
        while (rows.hasNext()) {
            ((Row) rows.next()).set(columnName, value);
        }
    }

    /** Takes the rows that match out; the stored ones are deleted when this DataObject is written. */
    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        Iterator rows = getRows(tableName, criteria);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            rowsOf(tableName).removeIf(r -> r == row);
            if (row.getOriginalValues() != null) {
                deletedRows.add(row);
            }
        }
    }

    /** The stored rows taken out, to delete; forgotten once taken. */
    List<Row> takeDeletedRows() {
        List<Row> rows = new ArrayList<>(deletedRows);
        deletedRows.clear();
        return rows;
    }

    public List getTableNames() throws DataAccessException {
        return new ArrayList<>(tables.keySet());
    }

    public void addRow(Row row) throws DataAccessException {
        List<Row> rows = rowsOf(row.getTableName());
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(row.getTableName(), rows);
        }
        if (!rows.contains(row)) {
            rows.add(row);
            if (row.getOriginalValues() == null) {
                holdGeneratedValues(row);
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
    }

    public int size(String tableName) throws DataAccessException {
        List<Row> rows = rowsOf(tableName);
        return (rows == null) ? 0 : rows.size();
    }

    /** The rows of the table that match the criteria, in a DataObject of their own. */
    public DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException {
        DataObject part = new WritableDataObject();
        List<Row> rows = rowsOf(tableName);
        if (rows != null) {
            for (Row row : rows) {
                if (criteria == null || criteria.matches(row)) {
                    part.addRow(row);
                }
            }
        }
        return part;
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
        return tables.toString();
    }
}
