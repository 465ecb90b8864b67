// Stand-in for the help desk platform's V3 handler of departments: only what its calls need.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

/** Departments (DepartmentDefinition) with their site and its account; the account API util gives each answered department its picker text. */
public class DepartmentHandler extends DefaultEntityHandler {

    public DepartmentHandler(Entity entity) {
        super(entity);
    }

    public void transformEntityJSONForGet(APIRequest apiRequest, EntityBeanObject entityJSON, Entity entity, ListInfo listInfo) throws Exception {
        AccountAPIUtil.getInstance().getAccountAppendedTextForClient(entityJSON);
    }
}
