// Stand-in for the help desk platform's V3 request transformer: only the members this code calls.
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

/** Changes each request before it is answered: the platform gives every request its closure details (closure_info; none are kept here). */
public class WorkOrderTransformer extends EntityTransformer {

    public WorkOrderTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
        if (!entityJson.has("closure_info")) {
            entityJson.put("closure_info", new JSONObject());
        }
    }
}
