// Stand-in for the help desk platform's V3 handler of data sync rules: only what this code calls.
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;

import org.json.JSONObject;

/**
 * Sync rules (ci_sync_rule: asset to CI, asset_sync_rule: CI to asset) are DataSyncRule rows that
 * keep their whole definition (field mapping, relationships) as JSON. run_through_filter asks a
 * run of the rule over the existing records: the sync engine is not here, the time of the request
 * is recorded (LAST_RUN).
 */
public class SyncRuleHandler extends DefaultEntityHandler {

    protected void beforeDBAddOperations(DataObject dataObject, APIRequest request) throws Exception {
        Row rule = dataObject.getFirstRow("DataSyncRule");
        rule.set("RULE_TYPE", request.entity.getName());
        rule.set("DEFINITION", request.inputData.getInputJSON().getJSONObject(request.entity.getName()).toString());
    }

    protected JSONObject handleConvenienceOperation(APIRequest request) throws Exception {
        if (!"run_through_filter".equals(request.convenienceOperationName)) {
            return super.handleConvenienceOperation(request);
        }
        readOrFail(request.entity, request.entityId);
        UpdateQuery query = new UpdateQueryImpl("DataSyncRule");
        query.setCriteria(new Criteria(Column.getColumn("DataSyncRule", "ID"), request.entityId, Criteria.EQUAL));
        query.setUpdateColumn("LAST_RUN", System.currentTimeMillis());
        DataAccess.update(query);
        return new JSONObject().put("run_through_filter", new JSONObject().put("id", String.valueOf(request.entityId)));
    }
}
