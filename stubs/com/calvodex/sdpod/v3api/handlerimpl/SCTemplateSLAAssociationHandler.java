// Stand-in for the help desk platform's V3 handler of a service template's SLA associations: only what the MSP account mapping needs.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.MSPSCSLAAssociationUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import org.json.JSONArray;

/**
 * The SLAs of service templates, shared with accounts through the MSP SLA association util: a list
 * shows those of the caller's accounts (or of the thread's account), a call must be authorized by
 * it, and a default SLA is shared with all accounts.
 */
public class SCTemplateSLAAssociationHandler extends DefaultEntityHandler {

    public Criteria getCriteriaForGetList(SelectQuery query, ListInfo listInfo, NavigationInfo navigationInfo, Criteria criteria, Entity entity) throws com.calvodex.sdpod.v3api.SDPAPIException {
        try {
            return APIFrameworkUtil.mergeCriteria(criteria, MSPSCSLAAssociationUtil.getInstance(entity).getTemplateScopeCriteria());
        } catch (Exception e) {
            throw new com.calvodex.sdpod.v3api.SDPAPIException(4000, e.getMessage());
        }
    }

    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        return MSPSCSLAAssociationUtil.getInstance(apiRequest.entity).isAuthorizedForTemplate(info, eob, apiRequest);
    }

    protected void beforeDBAddOperations(DataObject dataObject, APIRequest request) throws Exception {
        MSPSCSLAAssociationUtil.getInstance(request.entity).handleTempAccMappingInAddOrEdit(request, dataObject);
    }

    protected void beforeDBUpdateOperations(DataObject dataObject, APIRequest request) throws Exception {
        MSPSCSLAAssociationUtil.getInstance(request.entity).handleTempAccMappingInAddOrEdit(request, dataObject);
    }
}
