// Stand-in for the persistence framework's DataObject: only the members this code calls.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface DataObject {
    boolean containsTable(String tableName);

    boolean isEmpty();

    int size(String tableName) throws DataAccessException;

    Row getFirstRow(String tableName) throws DataAccessException;

    Object getFirstValue(String tableName, String columnName) throws DataAccessException;

    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;

    Row getRow(String tableName) throws DataAccessException;

    Row getRow(String tableName, Criteria criteria) throws DataAccessException;

    /** The row of the table that the given row refers to, or that refers to it (a foreign key between the two tables), or null. */
    Row getRow(String tableName, Row joined) throws DataAccessException;

    Iterator getRows(String tableName) throws DataAccessException;

    Iterator getRows(String tableName, Criteria criteria) throws DataAccessException;

    /** Takes the rows of another DataObject. */
    void merge(DataObject other) throws DataAccessException;

    /** Takes out the rows of the table that match the criteria (all for null); stored ones are deleted on the next write. */
    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

    Stream<Row> getRowsAsStream(String tableName) throws DataAccessException;

    DataObject getDataObject(String tableName, Criteria criteria) throws DataAccessException;

    Iterator get(String tableName, String columnName) throws DataAccessException;

    void set(String tableName, String columnName, Object value, Criteria criteria) throws DataAccessException;

    /** Sets the column in every row of the table. */
    void set(String tableName, String columnName, Object value) throws DataAccessException;

    List getTableNames() throws DataAccessException;

    List getOperations() throws DataAccessException;

    /** The stored rows of the table taken out of this DataObject and not yet deleted by a write. */
    Iterator getDeletedRows(String tableName) throws DataAccessException;

    void addRow(Row row) throws DataAccessException;

    void updateRow(Row row) throws DataAccessException;

    void deleteRow(Row row) throws DataAccessException;

    /** A copy: the same tables with copies of their rows (not stored), no pending changes. */
    Object clone();

    /** Orders the rows of the table by the columns. */
    void sortRows(String tableName, com.adventnet.ds.query.SortColumn[] sortColumns) throws DataAccessException;
}
