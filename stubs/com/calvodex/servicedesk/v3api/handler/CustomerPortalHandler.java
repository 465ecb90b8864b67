// Stand-in for the help desk platform's V3 handler of customer portals: only what customer-portal calls need.
package com.calvodex.servicedesk.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.DefaultEntityHandler;

import org.json.JSONObject;

/** Customer portals; the GET sub-operation portal_configurations answers the portal's settings. */
public class CustomerPortalHandler extends DefaultEntityHandler {

    protected JSONObject handleConvenienceOperation(APIRequest request) throws Exception {
        if (request.operation == EntityOperation.GET && "portal_configurations".equals(request.convenienceOperationName)) {
            EntityBeanObject portal = read(request.entity, request.entityId);
            if (portal == null) {
                throw new SDPAPIException(4007, "No customer portal " + request.entityId);
            }
            return new JSONObject().put("portal_configurations", portal);
        }
        return super.handleConvenienceOperation(request);
    }
}
