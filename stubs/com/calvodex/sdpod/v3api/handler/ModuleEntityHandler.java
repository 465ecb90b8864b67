// Stand-in for the help desk platform's V3 handler of custom module records (CIs, assets): only what this code calls.
package com.calvodex.sdpod.v3api.handler;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/** modify_type moves the assets of the ids (transient value "ids") to the input's module (product type) and product. */
public class ModuleEntityHandler extends DefaultEntityHandler {

    protected JSONObject handleConvenienceOperation(APIRequest request) throws Exception {
        if (!"modify_type".equals(request.convenienceOperationName)) {
            return super.handleConvenienceOperation(request);
        }
        Long[] ids = (Long[]) request.getTransientValue("ids");
        JSONObject input = request.inputData.getInputJSON().optJSONObject(request.entity.getName());
        if (ids == null || input == null || input.optJSONObject("module") == null) {
            throw new SDPAPIException(4012, "modify_type needs the ids and the module");
        }
        UpdateQuery query = new UpdateQueryImpl("Resources");
        query.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), ids, Criteria.IN));
        query.setUpdateColumn("ENTITY_ID", input.getJSONObject("module").getLong("id"));
        if (input.optJSONObject("product") != null) {
            query.setUpdateColumn("COMPONENTID", input.getJSONObject("product").getLong("id"));
        }
        DataAccess.update(query);
        return new JSONObject().put("modify_type", new JSONObject().put("ids", new JSONArray(Arrays.asList(ids))));
    }
}
