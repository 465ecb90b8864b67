// Stand-in for the help desk platform's V3 handler of departments: only what its calls need.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

/**
 * Departments (DepartmentDefinition) with their site and its account; the account API util gives
 * each answered department its picker text. A delete first asks the asset util
 * (handleDepartmentDeletion); a department it reports still referenced (ER_ROW_IS_REFERENCED)
 * stays, marked deleted by it.
 */
public class DepartmentHandler extends DefaultEntityHandler {

    public DepartmentHandler(Entity entity) {
        super(entity);
    }

    protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws Exception {
        try {
            AssetUtil.getInstance().handleDepartmentDeletion(apiRequest.entityId, apiRequest.userId);
        } catch (DataAccessException e) {
            if (e.getErrorCode() == ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_ROW_IS_REFERENCED")) {
                return;
            }
            throw e;
        }
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }

    public void transformEntityJSONForGet(APIRequest apiRequest, EntityBeanObject entityJSON, Entity entity, ListInfo listInfo) throws Exception {
        AccountAPIUtil.getInstance().getAccountAppendedTextForClient(entityJSON);
    }
}
