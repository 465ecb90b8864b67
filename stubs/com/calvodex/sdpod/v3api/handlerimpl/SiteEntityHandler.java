// Stand-in for the help desk platform's V3 handler of sites: only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.adventnet.servicedesk.setup.util.MSPSiteUtil;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sites (SDOrganization), handled by the framework. A delete goes through the site util
 * (SiteUtil.deleteSite); the MSP's site util first checks that the site may go, and a refusal
 * answers its message (status 4005). Where the integration util (DCCommonUtil.getInstance()) is
 * the MSP's, a site added, renamed or deleted (of an account linked to an endpoint-manager
 * customer) is sent to the endpoint manager as a remote office.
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
        Long accountId = AccountUtil.getInstance().getAccountForSite(apiRequest.entityId);
        util.deleteSite(apiRequest.entityId);
        if (dcUtil() != null && AccountUtil.getInstance().getDCMDMAssociatedAccounts().containsKey(accountId)) {
            dcUtil().deleteMappingDetailsToDC(accountId, apiRequest.entityId);
        }
    }

    protected void afterDBAddOperations(EntityEvent event, EntityBeanObject newBean) throws Exception {
        if (dcUtil() != null) {
            dcUtil().syncronizeSiteToDC(newBean.optString("name", null), newBean.getId());
        }
    }

    protected void afterDBUpdateOperations(EntityEvent event, EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception {
        String oldName = oldBean.optString("name", null);
        if (dcUtil() != null && !java.util.Objects.equals(oldName, newBean.optString("name", null))) {
            dcUtil().updateSitesToDC(newBean.optString("name", null), oldName, newBean.getId());
        }
    }

    /** The MSP's endpoint-manager integration util, or null when the platform's own is configured. */
    private static MSPDCCommonUtil dcUtil() {
        DCCommonUtil util = DCCommonUtil.getInstance();
        return (util instanceof MSPDCCommonUtil) ? (MSPDCCommonUtil) util : null;
    }
}
