// Stand-in for the help desk platform's servlet-API APIUtil: only the members this code calls.
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.utils.DBUtilities;

/** Name-to-id lookups of the servlet API. */
public class APIUtil {
    private static APIUtil instance = null;

    public static synchronized APIUtil getInstance() {
        if (instance == null) {
            instance = new APIUtil();
        }
        return instance;
    }

    /** The idColumn of the first row of the table whose keyColumn is the key, or null. */
    public Object getIdForKey(String tableName, String keyColumn, String key, String idColumn) throws Exception {
        return DBUtilities.getInstance().getResultObject(tableName, new Criteria(Column.getColumn(tableName, keyColumn), key, Criteria.EQUAL), idColumn);
    }
}
