/*
 * Prepares a worklog bean for API responses by running the parent transformation and then removing
 * fields the caller should not see. For non-internal requests it first stores a clone of the bean
 * as the transient value "newBean". It then works out the parent module from the path and, for
 * request worklogs, a contract id, and removes the fields MSPWorklogUtil lists for them. Holders
 * of the SDAccountManager role also lose every field outside their allowed list.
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

public class MSPWorklogTransformer extends WorklogTransformer
{
	public MSPWorklogTransformer(Entity baseEntity) {
		super(baseEntity);
	}
	
	public void transformEntityJSON(EntityBeanObject entityJSON,ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(!apiRequest.isInternalReq) {
			// The clone is taken before the parent transformation and the field removal, so the
			// stored copy shows the bean as it was on entry.
			apiRequest.setTransientValue("newBean", ((EntityBeanObject) entityJSON).clone()); //No I18N
		}
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if(!apiRequest.isInternalReq) {
			
			String moduleName = null;
			if(!"worklogs".equals(apiRequest.firstTokenInPath)) { //if single worklog requested then module will be null //No I18N
				
				 moduleName = navInfo.getParentEntity().getName();
			}
		
			MSPWorklogBean mspBean = (MSPWorklogBean) entityJSON;
			Long contractId = null;
			
			// contractId is only set for request worklogs, so for any other module, or a null
			// module, the removable-field lookup gets null.
			if("request".equals(moduleName)){ //No I18N
				contractId = mspBean.getContractID();

				if(contractId == null) {
					
					// If the bean has no contract id, the worklog's own id is passed as the charge
					// id to find the contract.
					contractId = MSPBillingUtil.getInstance().getContractIdFromChargeId(mspBean.getId());
				}

			}
			ArrayList removableList = MSPWorklogUtil.getInstance().getRemovableFieldsForWorklogMeta(contractId, moduleName); //fields to strip from the response
			
	
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")){ //No I18N
				ArrayList allowedFields = MSPWorklogUtil.getInstance().getFieldsForAccManager();
				if(moduleName != null){
					allowedFields.add(moduleName);
				}
				// The key set comes from a clone because removeAll changes the set it is called
				// on. What is left is the keys that are not allowed, and these go into the removal
				// list.
				JSONObject clonedJson = (JSONObject) ((EntityBeanObject) entityJSON).clone();
				Set<String> fields = clonedJson.keySet();
				fields.removeAll(allowedFields);
				removableList.addAll(fields);//removing the remaining fields, resulted from filtering
			}

		
			for (int i = 0; i < removableList.size(); i++){
				((EntityBeanObject) entityJSON).remove((String) removableList.get(i));
			}
		
		}
	}
}
