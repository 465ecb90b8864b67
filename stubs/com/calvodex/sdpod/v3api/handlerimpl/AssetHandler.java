// Stand-in for the help desk platform's V3 asset handler: only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.util.ArrayList;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Assets (Resources): the framework's work, its hooks (allowed values, metadata, operations) as
 * the base handler has them; the users to pick are those of the asset's account. An update that gives the asset to another user hands it to the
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

    /** The users to pick for an asset are those of its account (the asset of the call's input, else the stored one), when it has one. */
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField,
            JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        EntityBeanObject asset = (apiRequest.inputData.getCurrentBeanObject() != null) ? apiRequest.inputData.getCurrentBeanObject() : apiRequest.authInfo.oldBean;
        Long account = (asset == null) ? null : referredId(asset, "account");
        if (!"user".equals(referringField.getName()) || account == null) {
            return baseCrit;
        }
        SelectQuery users = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
        users.addSelectColumn(Column.getColumn("RequesterAccountMapping", "USERID"));
        users.setCriteria(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), account, Criteria.EQUAL));
        return APIFrameworkUtil.mergeCriteria(baseCrit, new Criteria(Column.getColumn("AaaUser", "USER_ID"), new DerivedColumn("USERID", users), Criteria.IN));
    }

    private static Long referredId(EntityBeanObject bean, String field) {
        JSONObject ref = bean.optJSONObject(field);
        return (ref == null || ref.isNull("id")) ? null : Long.valueOf(ref.get("id").toString());
    }
}
