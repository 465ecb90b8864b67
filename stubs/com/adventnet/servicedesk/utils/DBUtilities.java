// Stand-in for the help desk platform's DBUtilities: only the members this code calls.
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/** Single values read from the database. */
public class DBUtilities {
    private static DBUtilities instance = null;

    /** A connection of the program's database for the named use; the caller gives it back with closeConnection. */
    public Connection getConnection(String purpose) throws Exception {
        return RelationalAPI.getInstance().getConnection();
    }

    public void closeConnection(Connection connection) throws Exception {
        connection.close();
    }

    public static synchronized DBUtilities getInstance() {
        if (instance == null) {
            instance = new DBUtilities();
        }
        return instance;
    }

    /** The rows of the table whose column holds the value (given as text; a number column gets a number). */
    public DataObject getFieldValue(String table, String column, String value) throws Exception {
        Object key = (value != null && value.matches("-?\\d+")) ? (Object) Long.valueOf(value) : value;
        return DataAccess.get(table, new Criteria(Column.getColumn(table, column), key, Criteria.EQUAL));
    }

    /** The column of the first row of the table that the criteria select, or null. */
    public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception {
        Row row = DataAccess.get(tableName, criteria).getRow(tableName);
        return (row == null) ? null : row.get(columnName);
    }

    /** The number in the given column (from 1) of the query's first result row, such as a COUNT. */
    public Long executeAndGetCountFromDB(SelectQuery query, int columnIndex) throws Exception {
        RelationalAPI api = RelationalAPI.getInstance();
        List<Object> params = new ArrayList<>();
        try (Connection conn = api.getConnection()) {
            List<Column> columns = api.getSelectColumns(conn, query);
            try (PreparedStatement ps = conn.prepareStatement(api.getSelectSQL(query, columns, params))) {
                for (int i = 0; i < params.size(); i++) {
                    ps.setObject(i + 1, params.get(i));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getLong(columnIndex) : 0L;
                }
            }
        }
    }

    /** The column's values of the table's rows that the criteria select. */
    public java.util.Vector getResultVector(String tableName, Criteria criteria, String columnName) throws Exception {
        java.util.Vector values = new java.util.Vector();
        java.util.Iterator rows = DataAccess.get(tableName, criteria).getRows(tableName);
        while (rows.hasNext()) {
            values.add(((Row) rows.next()).get(columnName));
        }
        return values;
    }

    /** The result column of the table's rows whose match column holds one of the values (and the criteria select), in the order of the values. */
    public java.util.Vector getResultVector(String tableName, Criteria criteria, String matchColumn, String resultColumn, java.util.Vector matchValues) throws Exception {
        Criteria match = new Criteria(Column.getColumn(tableName, matchColumn), matchValues.toArray(), Criteria.IN);
        DataObject rows = DataAccess.get(tableName, (criteria == null) ? match : criteria.and(match));
        java.util.Vector values = new java.util.Vector();
        for (Object value : matchValues) {
            Row row = rows.getRow(tableName, new Criteria(Column.getColumn(tableName, matchColumn), value, Criteria.EQUAL));
            if (row != null) {
                values.add(row.get(resultColumn));
            }
        }
        return values;
    }

    /** The first row of the table that the criteria select, or null. */
    public Row getTheFirstRow(String tableName, Criteria criteria) throws Exception {
        return DataAccess.get(tableName, criteria).getRow(tableName);
    }

    /** The result column of the first row of the table whose column holds the value (given as text), as text; null for none. */
    public String getSingleValueForField(String table, String column, String value, String resultColumn) throws Exception {
        Row row = getFieldValue(table, column, value).getRow(table);
        return (row == null || row.get(resultColumn) == null) ? null : row.get(resultColumn).toString();
    }
}
