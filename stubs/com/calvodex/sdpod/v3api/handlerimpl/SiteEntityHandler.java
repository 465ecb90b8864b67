// Stand-in for the help desk platform's V3 handler of sites: only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.MSPSiteUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sites (SDOrganization), handled by the framework. A delete goes through the site util
 * (SiteUtil.deleteSite); the MSP's site util first checks that the site may go, and a refusal
 * answers its message (status 4005).
 */
public class SiteEntityHandler extends DefaultEntityHandler {

    public SiteEntityHandler(Entity entity) {
        super(entity);
    }

    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        SiteUtil util = SiteUtil.getInstance();
        JSONArray messages = new JSONArray();
        if (util instanceof MSPSiteUtil && !((MSPSiteUtil) util).checkDeletionForMSP(apiRequest, new EntityMessages(messages))) {
            JSONObject message = messages.getJSONObject(0);
            throw new SDPAPIException(message.getInt("status_code"), message.optString("message", "The site cannot be deleted.") + " (" + message.optString("name") + ")");
        }
        util.deleteSite(apiRequest.entityId);
    }
}
