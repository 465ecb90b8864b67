// Stand-in for the help desk platform's V3 handler of assets: only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Assets (Resources); a user who does not see every site may place an asset only in the sites of
 * their accounts. The platform's two asset handlers of the MSP build stand on each other here:
 * this one (which 015_com's MSPAssetEntityHandler extends, the handler of the asset entity) is
 * built on 010_com's MSPAssetHandler (over the platform's AssetHandler), so that both MSP layers
 * run for the one asset entity.
 */
public class AssetEntityHandler extends MSPAssetHandler {

    public AssetEntityHandler(Entity entity) {
        super(entity);
    }

    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long referringEntityId, Field referringField,
            JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
        baseCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringEntityId, referringField, referEntJSON, currentValueInDB, apiRequest);
        if (!"site".equals(referEnt.getName()) || !ServiceDeskUtil.getInstance().isRestrictedAccess()) {
            return baseCrit;
        }
        Criteria own = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), AccountUtil.getInstance().getUserAccounts(apiRequest.userId).toArray(), Criteria.IN);
        return (baseCrit == null) ? own : baseCrit.and(own);
    }
}
