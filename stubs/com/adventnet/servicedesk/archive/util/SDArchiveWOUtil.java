// Stand-in for the help desk platform's SDArchiveWOUtil: only the members this code calls.
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

/** Archived requests (ArchivedWorkOrder: WORKORDERID and the PARENTWORKORDERID it was archived under). */
public class SDArchiveWOUtil {
    private static SDArchiveWOUtil instance = null;

    public static synchronized SDArchiveWOUtil getInstance() {
        if (instance == null) {
            instance = new SDArchiveWOUtil();
        }
        return instance;
    }

    /** The archived request of the id, or null when it is not archived. */
    public Long getParentArchivedRequest(Long woId) throws Exception {
        Row row = DataAccess.get("ArchivedWorkOrder", new Criteria(Column.getColumn("ArchivedWorkOrder", "WORKORDERID"), woId, Criteria.EQUAL)).getRow("ArchivedWorkOrder");
        return (row == null) ? null : (Long) row.get("PARENTWORKORDERID");
    }
}
