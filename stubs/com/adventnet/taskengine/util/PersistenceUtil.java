// Stand-in for the framework's task engine PersistenceUtil: only the members this code calls.
package com.adventnet.taskengine.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

public class PersistenceUtil {
    /** The SCHEDULE_ID of the schedule of that name, or null. */
    public static Long getIDByNameForSchedule(String scheduleName) throws Exception {
        Row row = DataAccess.get("Schedule", new Criteria(Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, Criteria.EQUAL)).getRow("Schedule");
        return (row == null) ? null : row.getLong("SCHEDULE_ID");
    }
}
