// Stand-in for the help desk platform's HdSelectQueryUtil: only the members this code calls.
package com.adventnet.servicedesk.query.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/** The custom request filters: CustomFilter_Details with their CustomFilter_SQL rows. */
public class HdSelectQueryUtil {
    private static HdSelectQueryUtil instance = null;

    public static synchronized HdSelectQueryUtil getInstance() {
        if (instance == null) {
            instance = new HdSelectQueryUtil();
        }
        return instance;
    }

    public DataObject getCustomFilterDO() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("CustomFilter_Details"));
        query.addJoin(new Join("CustomFilter_Details", "CustomFilter_SQL", new String[]{"FILTERID"}, new String[]{"FILTERID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("CustomFilter_Details", "*"));
        query.addSelectColumn(Column.getColumn("CustomFilter_SQL", "*"));
        return DataAccess.get(query);
    }
}
