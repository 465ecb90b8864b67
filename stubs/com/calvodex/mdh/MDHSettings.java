// Stand-in for the help desk platform's MDHSettings (multiple help desks): only the members this code calls.
package com.calvodex.mdh;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The help desks of this install are the rows of HelpDeskDetails (ID, NAME); they share one
 * database, so the data of all help desks is the data of that database, and a table holding a
 * HELPDESKID column keeps each row for its help desk. The default help desk is the first one
 * (lowest ID). ESMSequenceConfig gives each help desk its ranges of generated values.
 */
public class MDHSettings {
    private static MDHSettings instance = null;

    public static synchronized MDHSettings getInstance() {
        if (instance == null) {
            instance = new MDHSettings();
        }
        return instance;
    }

    public DataObject getAllHelpdeskData(SelectQuery query) throws Exception {
        return DataAccess.get(query);
    }

    /** Help desk id to name, in id order. */
    public Map<Long, String> getAllHelpdeskNames() throws Exception {
        Map<Long, String> names = new TreeMap<>();
        Iterator rows = DataAccess.get("HelpDeskDetails", (Criteria) null).getRows("HelpDeskDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            names.put(row.getLong("ID"), row.getString("NAME"));
        }
        return names;
    }

    /** Help desk id to its HelpDeskDetails row, in id order. */
    public Map<Long, Row> getHelpdeskDetails() throws Exception {
        Map<Long, Row> details = new TreeMap<>();
        Iterator rows = DataAccess.get("HelpDeskDetails", (Criteria) null).getRows("HelpDeskDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            details.put(row.getLong("ID"), row);
        }
        return details;
    }

    public Long getDefaultHelpdeskId() {
        try {
            Map<Long, String> names = getAllHelpdeskNames();
            return names.isEmpty() ? null : names.keySet().iterator().next();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the help desks", e);
        }
    }

    /** A table whose rows each belong to a help desk: it has a HELPDESKID column. */
    public boolean isDirectMDHTable(String tableName) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            return RelationalAPI.getInstance().getColumnNames(conn, tableName).contains("HELPDESKID");
        } catch (Exception e) {
            return false;
        }
    }

    /** The value lies in a range of the current help desk (ESMSequenceConfig); a help desk without ranges has no limit. */
    public boolean isInAllowedRange(long value) throws Exception {
        DataObject ranges = DataAccess.get("ESMSequenceConfig", new Criteria(Column.getColumn("ESMSequenceConfig", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), Criteria.EQUAL));
        Iterator rows = ranges.getRows("ESMSequenceConfig");
        if (!rows.hasNext()) {
            return true;
        }
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (row.getLong("START_SEQUENCE") <= value && value <= row.getLong("END_SEQUENCE")) {
                return true;
            }
        }
        return false;
    }
}
