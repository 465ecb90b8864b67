// Stand-in for the help desk platform's V3 handler of the category picker (csi_model): only what its calls need.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.setup.util.CSIUtil;

import org.json.JSONObject;

/** GET /api/v3/csi_model: the categories to pick from, as the CSI util lists them (input csi_model, parameter "for"). */
public class CSIModelHandler extends DefaultEntityHandler {

    public CSIModelHandler(Entity entity) {
        super(entity);
    }

    public APIResult handleOperation(APIRequest request) throws Exception {
        return new APIResult(new EntityOrRelationshipResponse(new JSONObject().put("categories", CSIUtil.getInstance().getCategories())));
    }
}
