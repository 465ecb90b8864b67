// Stand-in for the help desk platform's ResourceStateInfoUtil: only the members this code calls.
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

/** Whether an asset state needs an owner (ResourceState.ISOWNERSHIPENABLED, as In Use). */
public class ResourceStateInfoUtil {
    private static ResourceStateInfoUtil instance = null;

    public static synchronized ResourceStateInfoUtil getInstance() {
        if (instance == null) {
            instance = new ResourceStateInfoUtil();
        }
        return instance;
    }

    public boolean isOwnershipEnabled(Long stateId) throws Exception {
        Row row = DataAccess.get("ResourceState", new Criteria(Column.getColumn("ResourceState", "RESOURCESTATEID"), stateId, Criteria.EQUAL)).getRow("ResourceState");
        return row != null && Boolean.TRUE.equals(row.get("ISOWNERSHIPENABLED"));
    }
}
