// Stand-in for the persistence framework's DataSet: only the members this code calls.
package com.adventnet.ds.query;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The rows of a query run on a connection the caller holds, read one after another. */
public class DataSet {
    private final PreparedStatement statement;
    private final ResultSet resultSet;

    public DataSet(PreparedStatement statement) throws SQLException {
        this.statement = statement;
        this.resultSet = statement.executeQuery();
    }

    public boolean next() throws SQLException {
        return resultSet.next();
    }

    /** The value of the column (from 1) of the current row as an int. */
    public int getInt(int column) throws SQLException {
        return resultSet.getInt(column);
    }

    /** The value of the column of the label (its alias) in the current row as a Long, or null. */
    public Long getLong(String label) throws SQLException {
        Object value = resultSet.getObject(label);
        return (value == null) ? null : ((Number) value).longValue();
    }

    /** The value of the column of the label in the current row, as the driver reads it. */
    public Object getValue(String label) throws SQLException {
        return resultSet.getObject(label);
    }

    /** The value of the column of the label in the current row as a Boolean, or null. */
    public Boolean getAsBoolean(String label) throws SQLException {
        Object value = resultSet.getObject(label);
        return (value == null) ? null : (value instanceof Boolean) ? (Boolean) value : Boolean.valueOf(value.toString());
    }

    public void close() throws SQLException {
        resultSet.close();
        statement.close();
    }
}
