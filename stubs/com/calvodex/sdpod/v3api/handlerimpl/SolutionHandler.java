// Stand-in for the help desk platform's V3 handler of solutions (handlerimpl): only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * The solution handler the MSP solution handler extends: the platform's solution work
 * (servicedesk.v3api.handler.SolutionHandler), made with its entity; the bean of a solution by id
 * (get).
 */
public class SolutionHandler extends com.calvodex.servicedesk.v3api.handler.SolutionHandler {
    protected final Entity entity;

    public SolutionHandler(Entity entity) {
        this.entity = entity;
    }

    /** The solution's bean, as a read answers it before the transformer. */
    public JSONObject get(Long id) throws Exception {
        return convertToJSON(new APIRequest(entity, id, EntityOperation.GET, null, null, null), readRows(entity, id));
    }

}
