// Stand-in for the help desk platform's CustomFilterUtil (list-view filters): only the members this code calls.
package com.calvodex.servicedesk.customfilter.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

/** The list-view filters of a module (CustomFilter: MODULE, NAME). */
public class CustomFilterUtil {
    private static CustomFilterUtil instance = null;

    public static synchronized CustomFilterUtil getInstance() {
        if (instance == null) {
            instance = new CustomFilterUtil();
        }
        return instance;
    }

    /** The id of the module's filter of the name, or null. */
    public Object getFilterIDFromName(String module, String name) throws Exception {
        Row row = DataAccess.get("CustomFilter", new Criteria(Column.getColumn("CustomFilter", "MODULE"), module, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("CustomFilter", "NAME"), name, Criteria.EQUAL))).getRow("CustomFilter");
        return (row == null) ? null : row.get("FILTERID");
    }
}
