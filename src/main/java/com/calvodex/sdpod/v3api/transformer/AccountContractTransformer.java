/*
 * Enriches an account contract's JSON with billing figures: two service plan options, consumed
 * units, remaining allowance and a block flag. The service plan comes from the embedded
 * serviceplan object when present, otherwise it is looked up from the contract id.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

import org.json.JSONObject;

public class AccountContractTransformer extends EntityTransformer {

	public AccountContractTransformer(Entity entity) {
		super(entity);
	}

	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);

		Long contractId=entityJson.getLong("id");
		Long servicePlanId=null;
		ServicePlanDetails spDet = null;
		boolean blockfurtherusage=false;
		if(entityJson.has("serviceplan")) {
		  JSONObject servicePlanObj=entityJson.getJSONObject("serviceplan");
		  servicePlanId=servicePlanObj.getLong("id");
		  spDet=MSPBillingUtil.getInstance().getServicePlan(servicePlanId);
		   // The options are written into the nested serviceplan object that getJSONObject
		   // returned, so they appear inside the contract's own JSON.
		   servicePlanObj.put("allowTechAddCharges", spDet.getAdditionalOption("allowTechAddCharges") );
		   servicePlanObj.put("allowTechOverwriteTime", spDet.getAdditionalOption("allowTechOverwriteTime") );
		}
		if(servicePlanId==null)
		{
			// Used only when the JSON carries no serviceplan object.
			servicePlanId= MSPBillingUtil.getInstance().getServicePlanIdFromContId(contractId);
		    spDet=MSPBillingUtil.getInstance().getServicePlan(servicePlanId);
		    
		}
		  entityJson.put("consumedunits",MSPBillingUtil.getInstance().getConsumedUnits(contractId));
		  Long remainingallowance=MSPBillingUtil.getInstance().getRemainingAllowance(contractId, servicePlanId);
		  // Usage is blocked only when the plan blocks requests and the allowance is used up: a
		  // remaining allowance of 0 gives true, while 5 gives false.
		  if( spDet.getBlockRequest() && remainingallowance<=0) 
			  blockfurtherusage =true;
		  
		  entityJson.put("remainingallowance",remainingallowance);
		  
		  entityJson.put("block_further_usage",blockfurtherusage);
	}
}
