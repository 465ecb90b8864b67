// Stand-in for the help desk platform's V3 handler of problems (handlerimpl): only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The problem handler the MSP problem handler extends: the framework's work for problems, and the
 * sub-operation associated_change: the changes linked to the problem (ChangeToProblem).
 */
public class ProblemHandler extends DefaultEntityHandler {

    public ProblemHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected JSONObject handleConvenienceOperation(APIRequest request) throws Exception {
        if (!"associated_change".equals(request.convenienceOperationName)) {
            return super.handleConvenienceOperation(request);
        }
        JSONArray changes = new JSONArray();
        Iterator rows = DataAccess.get("ChangeToProblem", new Criteria(Column.getColumn("ChangeToProblem", "PROBLEMID"), request.entityId, Criteria.EQUAL)).getRows("ChangeToProblem");
        while (rows.hasNext()) {
            changes.put(new JSONObject().put("id", String.valueOf(((Row) rows.next()).get("CHANGEID"))));
        }
        return new JSONObject().put("changes", changes);
    }
}
