/*
 * Adds an is_global flag telling whether a solution is tied to all accounts, and, outside SCP
 * licenses, removes super user groups from the solution's user group mapping.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPSolutionTransformer extends SolutionTransformer
{
    public MSPSolutionTransformer(Entity entity)
    {
        super(entity);
    }

    @Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception
    {
        super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
        // The MSP module id for "Solution" is passed together with the solution id to decide
        // whether it is associated with every account.
        entityJSON.put("is_global", MSPDeskUtil.getInstance().isAssociatedToAllAcc(entityJSON.getId(), MSPDeskUtil.getInstance().getMSPModuleId("Solution")));
        if(!ServiceDeskUtil.isSCPLicense() && entityJSON.has("user_group_mapping") && !entityJSON.isNull("user_group_mapping")){
            JSONArray user_group_json = entityJSON.getJSONArray("user_group_mapping");
            JSONArray finalUgJson = new JSONArray();
            // Rebuilds the array with only non-super groups. Example: groups 5 and 7, where 7 is a
            // super group, become just 5.
            for(int i=0; i < user_group_json.length();i++){
                JSONObject ugjson = user_group_json.getJSONObject(i);
                Long ugId = ugjson.getLong("id");
                if(!MSPUserGroupUtil.getInstance().isSuperUserGroup(ugId)){
                    finalUgJson.put(ugjson);
                }
            }
            // If every group was a super group, the key is removed instead of being left as an
            // empty array.
            if(finalUgJson.isEmpty()){
                entityJSON.remove("user_group_mapping");
            }
            else{
                entityJSON.put("user_group_mapping",finalUgJson);
            }
        }
    }

}
