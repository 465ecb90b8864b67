// Stand-in for the HA framework's DBUtil (HA node table): only the members this code calls.
package com.zoho.mickey.ha;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Iterator;

/** The HA nodes in FOSNodeDetails: IP, BUILD_NUMBER and SERVING_TIME (when the node last took over serving). */
public class DBUtil {

    public static void updateServingTime(String ip) throws Exception {
        set(ip, "SERVING_TIME", System.currentTimeMillis());
    }

    public static void updateBuildNumber(String ip, Object buildNumber) throws Exception {
        set(ip, "BUILD_NUMBER", Long.valueOf(buildNumber.toString()));
    }

    /** The rows of the nodes that have the highest build number. */
    public static DataObject getMaxBuildNumberDO() throws Exception {
        DataObject all = DataAccess.get("FOSNodeDetails", (Criteria) null);
        long max = Long.MIN_VALUE;
        for (Iterator it = all.getRows("FOSNodeDetails"); it.hasNext(); ) {
            Object build = ((Row) it.next()).get("BUILD_NUMBER");
            max = (build == null) ? max : Math.max(max, ((Number) build).longValue());
        }
        DataObject result = new WritableDataObject();
        for (Iterator it = all.getRows("FOSNodeDetails"); it.hasNext(); ) {
            Row row = (Row) it.next();
            if (row.get("BUILD_NUMBER") != null && ((Number) row.get("BUILD_NUMBER")).longValue() == max) {
                result.addRow(row);
            }
        }
        return result;
    }

    private static void set(String ip, String column, Object value) throws Exception {
        DataObject node = DataAccess.get("FOSNodeDetails", new Criteria(Column.getColumn("FOSNodeDetails", "IP"), ip, Criteria.EQUAL));
        Row row = node.getRow("FOSNodeDetails");
        if (row == null) {
            row = new Row("FOSNodeDetails");
            row.set("IP", ip);
            node.addRow(row);
        }
        row.set(column, value);
        DataAccess.update(node);
    }
}
