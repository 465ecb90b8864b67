/*
 * Adjusts the site entity JSON after the base transformer runs: when no specific account is set in
 * the thread (null or 0), each site's name is prefixed with its owning account's name. Sites from
 * different accounts can then be told apart in an all-accounts listing.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.Map;

public class MSPSiteEntityTransformer extends EntityTransformer {
  
    public MSPSiteEntityTransformer(Entity entity) {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, com.calvodex.sdpod.v3api.ListInfo listInfo, java.util.Map additionalInfo, com.calvodex.sdpod.v3api.handler.NavigationInfo navInfo) throws Exception {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        // Both a missing ID and the literal text "null" are skipped below, since the ID is parsed
        // with Long.parseLong.
        String siteId = entityJSON.optString("id");
        boolean appendAccountName = false;
        Long accountID = AccountThreadLocal.getAccountId();
        if(accountID == null || (Long.valueOf(0L).equals(accountID))) {
            appendAccountName = true;
        }
        if(appendAccountName && (siteId != null) &&  !"null".equals(siteId)) {
            Long accountId = AccountUtil.getInstance().getAccountForSite(Long.parseLong(siteId));
            String accountName = AccountUtil.getInstance().getAccountName(accountId);
            String siteName = entityJSON.optString("name");
            // Character 187 is the right-pointing double angle quote, so account "North" and site
            // "Main Office" become "North » Main Office".
            siteName = accountName + " "+((char) 187)+" "+siteName;
            entityJSON.put("name", siteName);
        }
    }

}
