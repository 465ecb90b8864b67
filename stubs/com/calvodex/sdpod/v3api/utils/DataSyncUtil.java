// Stand-in for the help desk platform's V3 API DataSyncUtil: only the members this code calls.
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.common.util.SDModuleDetail;

/** Data sync rules (DataSyncRule rows, added through the ci_sync_rule and asset_sync_rule entities). */
public class DataSyncUtil {
    private static DataSyncUtil instance = null;

    public static synchronized DataSyncUtil getInstance() {
        if (instance == null) {
            instance = new DataSyncUtil();
        }
        return instance;
    }

    /** The rule that syncs the module (its sub module) to the destination module, or null. */
    public Long getSyncRuleID(SDModuleDetail subModule, Long destinationModuleId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DataSyncRule", "SUB_MODULE"), subModule.getId(), Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("DataSyncRule", "DESTINATION_MODULE"), destinationModuleId, Criteria.EQUAL));
        Row row = DataAccess.get("DataSyncRule", criteria).getRow("DataSyncRule");
        return (row == null) ? null : row.getLong("ID");
    }
}
