/*
 * Answers the _get_unmapped_accounts convenience action by calling getAllUnmappedAccounts on the
 * ACCOUNTID column of AzureDomainAccountMapping. Every other request goes to the inherited Azure
 * domain handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.logging.Logger;

public class MSPAzureDomainEntityHandler extends AzureDomainEntityHandler{

    private static final Logger LOGGER = Logger.getLogger(MSPAzureDomainEntityHandler.class.getName());

    public MSPAzureDomainEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws Exception {

        String operationName = apiRequest.convenienceOperationName;
        // The web-client check is part of the condition, so the same action from other clients
        // also falls through to the base handler.
        if ("_get_unmapped_accounts".equals(operationName) && apiRequest.isFromWebClient()) {
            return AccountAPIUtil.getInstance().getAllUnmappedAccounts("AzureDomainAccountMapping", "ACCOUNTID", "account");
        }

        return super.handleOperation(apiRequest);
        
    }
    
}
