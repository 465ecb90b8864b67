// Stand-in for the help desk platform's DBUtilities: only the members this code calls.
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/** One-table lookups. */
public class DBUtilities {
    private static DBUtilities instance = null;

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

    /** The column's value in the first row of the table that matches, or null. */
    public Object getResultObject(String table, Criteria criteria, String column) throws Exception {
        Row row = DataAccess.get(table, criteria).getRow(table);
        return (row == null) ? null : row.get(column);
    }
}
