// Stand-in for the help desk platform's V3 request transformer: only the members this code calls.
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

/**
 * Changes each request before it is answered: the platform gives every request its closure details
 * (closure_info; none are kept here) and the name, status (isactivecontract) and service plan of
 * its billing contract (accountcontract).
 */
public class WorkOrderTransformer extends EntityTransformer {

    public WorkOrderTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        if (!entityJson.has("closure_info")) {
            entityJson.put("closure_info", new JSONObject());
        }
        JSONObject contract = entityJson.optJSONObject("accountcontract");
        if (contract != null && contract.has("id")) {
            Row row = DataAccess.get("AccountContract", new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), Long.valueOf(contract.get("id").toString()), Criteria.EQUAL)).getRow("AccountContract");
            if (row != null) {
                contract.put("name", row.get("CONTRACTNAME")).put("isactivecontract", Boolean.TRUE.equals(row.get("ISACTIVECONTRACT")))
                        .put("serviceplan", new JSONObject().put("id", String.valueOf(row.get("SERVICEPLANID"))));
            }
        }
    }
}
