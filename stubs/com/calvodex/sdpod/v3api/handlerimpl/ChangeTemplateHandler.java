// Stand-in for the help desk platform's V3 handler of change templates: only what the MSP account mapping needs.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.MSPChangeTemplateUtil;
import com.adventnet.persistence.DataObject;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import org.json.JSONArray;

/**
 * Change templates, shared with accounts through the MSP template util: a list shows those of the
 * caller's accounts (list_info account_id picks one) and, for those who see all accounts, none
 * that is shared with no account; a read needs one of the template's accounts; a template added or
 * set to all accounts loses its account mappings.
 */
public class ChangeTemplateHandler extends DefaultEntityHandler {

    public Criteria getCriteriaForGetList(SelectQuery query, ListInfo listInfo, NavigationInfo navigationInfo, Criteria criteria, Entity entity) throws com.calvodex.sdpod.v3api.SDPAPIException {
        try {
            MSPChangeTemplateUtil util = MSPChangeTemplateUtil.getInstance();
            util.setListInfoAccountInThreadLocal(listInfo);
            return util.hideEntitiesWithoutAccountConfigured(util.mergeTemplateScopeCriteria(criteria));
        } catch (Exception e) {
            throw new com.calvodex.sdpod.v3api.SDPAPIException(4000, e.getMessage());
        }
    }

    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        return MSPChangeTemplateUtil.getInstance().isAuthorizedForTemplate(info, eob, apiRequest);
    }

    protected void beforeDBAddOperations(DataObject dataObject, APIRequest request) throws Exception {
        MSPChangeTemplateUtil.getInstance().handleTempAccMappingInAddOrEdit(request, dataObject);
    }

    protected void beforeDBUpdateOperations(DataObject dataObject, APIRequest request) throws Exception {
        MSPChangeTemplateUtil.getInstance().handleTempAccMappingInAddOrEdit(request, dataObject);
    }
}
