/*
 * Post-processes worklog entity JSON for API responses, and for non-internal requests also decides
 * which fields the caller may see. It first stores a clone of the incoming JSON as the request's
 * "newBean" transient value, which MSPWorklogListener reads on updates, and then runs the base
 * transform. The parent module and, for requests, the contract ID choose a list of removable
 * fields. Account managers also lose every key outside their allowed list, and all collected keys
 * are then removed from entityJSON in place.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class MSPWorklogTransformer extends WorklogTransformer{
 
	public MSPWorklogTransformer(Entity entity){
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(!apiRequest.isInternalReq){
			// The clone is taken before the base transform, so the listener sees the values as
			// they were received.
			apiRequest.setTransientValue("newBean", entityJSON.clone());
		}
		
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		
		if(!apiRequest.isInternalReq) {
			String moduleName = null;
			// On a top-level "worklogs" path the module stays null, so the contract lookup is
			// skipped and a null module is passed on.
			if(!"worklogs".equals(apiRequest.firstTokenInPath)) {
				moduleName = navInfo.getParentEntity().getName();
			}
			
			MSPWorklogBean mspBean = (MSPWorklogBean) (Object) entityJSON;
			Long contractId = null;
			if("request".equals(moduleName)){
				contractId = mspBean.getContractID();
				if(contractId == null){
					// When the bean has no contract ID, the worklog's own ID is used to look one
					// up through its charge.
					contractId = MSPBillingUtil.getInstance().getContractIdFromChargeId(mspBean.getId());
				}
			}
		
			ArrayList removableList = MSPWorklogUtil.getInstance().getRemovableFieldsForWorklogMeta(contractId,moduleName);
			
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")){
				ArrayList allowedFields=MSPWorklogUtil.getInstance().getFieldsForAccManager();
				
						
				if(moduleName != null) {
					// This keeps the parent-module key, such as "request", among the fields that
					// are kept.
					allowedFields.add(moduleName);
				}
				
				// The keys come from a clone, and every key not in the allowed list joins the
				// removable list.
				JSONObject clonedJson=(JSONObject) entityJSON.clone();
				Set<String> fields=clonedJson.keySet();
				fields.removeAll(allowedFields);
				removableList.addAll(fields);
			}
			
			// Removal happens only after the full list has been collected.
			for(int i=0; i< removableList.size(); i++){
			
				entityJSON.remove((String) removableList.get(i));

			}
			
		}
		
	}
}
