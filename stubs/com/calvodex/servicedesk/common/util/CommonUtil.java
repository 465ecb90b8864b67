// Stand-in for the help desk platform's CommonUtil of the worklog pages: only the members this code calls.
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;

/** The technicians' cost per hour (SDUser.COSTPERHOUR), which only an SDAdmin sees. */
public class CommonUtil {
    private static CommonUtil instance = null;

    public static synchronized CommonUtil getInstance() {
        if (instance == null) {
            instance = new CommonUtil();
        }
        return instance;
    }

    public boolean isAllowedToViewCostPerHour() throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin");
    }

    /** Each technician's cost per hour (0 when none is set). */
    public HashMap getUserCostMap(ArrayList techIds) throws Exception {
        HashMap<Long, Double> costs = new HashMap<>();
        for (Object techId : techIds) {
            Row row = DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), techId, Criteria.EQUAL)).getRow("SDUser");
            Object cost = (row == null) ? null : row.get("COSTPERHOUR");
            costs.put((Long) techId, (cost == null) ? 0.0 : ((Number) cost).doubleValue());
        }
        return costs;
    }
}
