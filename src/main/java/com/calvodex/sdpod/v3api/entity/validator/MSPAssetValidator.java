/*
 * Before the inherited asset validation runs, fills in the account of an asset being added from
 * the account that owns its chosen site. It reads the current request from the thread's API
 * context and acts only on add operations whose bean carries a non-null site. It also acts only
 * when the account is absent or null, or when isMSPAssetAssociatedToNonMSPUser returns true for
 * the bean.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.logging.Logger;

public class MSPAssetValidator extends AssetValidator {

    Logger logger = Logger.getLogger(MSPAssetValidator.class.getName());

    public MSPAssetValidator(Entity ent) throws Exception {
        super(ent);
    }

    @Override
    public void validateAndPreProcess( EntityBeanObject oldBean, EntityBeanObject newBean ) throws Exception {

        APIRequest apiRequest = APIContext.getAPIRequest();
        // A null current request, an update, or a missing or null site skips straight to the base
        // checks.
        if ( apiRequest != null && apiRequest.operation == EntityOperation.ADD && newBean.has("site") && !newBean.isNull("site") ) {

            /**
             * Populate account based on site value
             */
            if ( !newBean.has("account") || newBean.isNull("account") || MSPAssetUtil.getInstance().isMSPAssetAssociatedToNonMSPUser(newBean, true) ) {
                // A site with no id, or a site with no account, leaves the account exactly as the
                // client sent it.
                Long siteId = newBean.getEntityBeanObject("site").getId();
                if ( siteId != null ) {
                    Long accId = AccountUtil.getInstance().getAccountForSite(siteId);
                    if ( accId != null ) {
                        EntityBeanObject eob = EntityBeanUtil.getTempObject("account", accId);
                        newBean.put("account", eob);
                    }
                }
            }
        }

        // Runs after the fill-in, so the inherited checks see the derived account.
        super.validateAndPreProcess(oldBean, newBean);
    }
}
