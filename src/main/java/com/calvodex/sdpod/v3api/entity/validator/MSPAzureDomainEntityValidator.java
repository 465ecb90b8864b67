/*
 * Rejects any update that changes an Azure domain entity's account, then hands the beans to the
 * inherited domain validation.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.Map;

public class MSPAzureDomainEntityValidator extends AzureDomainEntityValidator{

    public MSPAzureDomainEntityValidator(Entity e) {
        super(e);
    }

    @Override
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {

        APIRequest apiRequest = APIContext.getAPIRequest();
        if(apiRequest != null && apiRequest.operation == EntityOperation.UPDATE) {
            // getDiff compares the stored bean with the incoming one, and an account key in the
            // result means this request changes it.
            Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
            if(diff.containsKey("account")) {
                //Account cannot be allowed to edit.
                throw new SDPAPIException("sdp.api.invalid.fields", 4001, "account");
            }
        }
        // Adds, and updates that leave the account alone, reach the base checks; a rejected update
        // never gets here.
        super.validateAndPreProcess(oldBean, newBean);
    }
    
}
