// Stand-in for the help desk platform's V3 asset handler: only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.Objects;

import org.json.JSONObject;

/**
 * Assets (Resources): the framework's work, its hooks (allowed values, metadata, operations) as
 * the base handler has them. An update that gives the asset to another user hands it to the
 * asset util's association change, one that only moves it to another site to its site change
 * (AssetUtil.getInstance(): the class conf/util-classes.conf names under ASSET_UTIL).
 */
public class AssetHandler extends DefaultEntityHandler {

    public AssetHandler(Entity entity) {
        super(entity);
    }

    protected void afterDBUpdateOperations(EntityEvent event, EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception {
        Long site = referredId(newBean, "site");
        Long previousSite = referredId(oldBean, "site");
        if (!Objects.equals(referredId(newBean, "user"), referredId(oldBean, "user"))) {
            AssetUtil.getInstance().handleAssociationChange(newBean.getId(), newBean.optString("name", null), null, event.request.userId, site, previousSite, null);
        } else if (!Objects.equals(site, previousSite)) {
            AssetUtil.getInstance().handleSiteChange(newBean.getId(), site, previousSite, false, false);
        }
    }

    private static Long referredId(EntityBeanObject bean, String field) {
        JSONObject ref = bean.optJSONObject(field);
        return (ref == null || ref.isNull("id")) ? null : Long.valueOf(ref.get("id").toString());
    }
}
