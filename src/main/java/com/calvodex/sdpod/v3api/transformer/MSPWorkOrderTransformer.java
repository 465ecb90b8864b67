/*
 * Extends request JSON with MSP billing details. Billing details are removed for external callers
 * when not allowed. A strike-off flag is computed when is_contract_consumed is among the requested
 * fields. For single-record responses that include closure_info, the request's sign-off record is
 * fetched through an internal API call and nested under closure_info.signoff.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.workorder.util.MSPWorkOrderValidationUtil;

import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPWorkOrderTransformer extends WorkOrderTransformer {
	
	private static Logger logger = Logger.getLogger(MSPWorkOrderTransformer.class.getName());
	
	public MSPWorkOrderTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);	
		
		MSPWorkOrder woBean = (MSPWorkOrder)entityJson;
		// A null authInfo counts as a single-record request, so sign-off details are added.
		boolean isGetList = APIContext.getAPIRequest().authInfo != null && APIContext.getAPIRequest().authInfo.isGetList;
		
		if(!APIContext.getAPIRequest().isInternalReq){
			MSPWorkOrderValidationUtil.getInstance().removeBillingDetailsIfNotAllowed(woBean);
		}
		// The strike-off flag is set only when the caller asked for is_contract_consumed;
		// otherwise it is left as the base transformation set it.
		if(listInfo != null && listInfo.getRequiredFields() != null){
			if(listInfo.getRequiredFields().contains("is_contract_consumed")){
				checkStrikeOffRequest(entityJson, woBean);
			}
		}
		
		if((!isGetList) && woBean.has("closure_info")){
			appendSignOffDetails(woBean);
		}
			
	}
	
	private void checkStrikeOffRequest(EntityBeanObject entityJson, MSPWorkOrder woBean) throws Exception{
		boolean strikeOff = false;
		// A missing or null contract leaves strikeOff false.
		if(entityJson.has("accountcontract") && !entityJson.isNull("accountcontract")) {
			JSONObject accountcontractjson = entityJson.getJSONObject("accountcontract");
			// optBoolean gives false when isactivecontract is absent, so such contracts follow the
			// expired branch.
			boolean isActiveContract = accountcontractjson.optBoolean("isactivecontract");
			if(isActiveContract){
				//Active contract case
				Long contractID = accountcontractjson.optLong("id");
				// Both global config switches default to true when unset.
				if(MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("StrikeBillingRequests", "StrikeUsageBlocked", true)){
					Long servicePlanID = accountcontractjson.getJSONObject("serviceplan").optLong("id");
					if(MSPBillingUtil.getInstance().getServicePlan(servicePlanID).getBlockRequest() && MSPBillingUtil.getInstance().getRemainingAllowance(contractID, servicePlanID) <=0) {
						//Strike off active contract requests if usage is blocked and the consumed hours crossed the default limit
						strikeOff = true;
					}
				}	
			}
			else{
				//Expired contract
				if(MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("StrikeBillingRequests", "StrikeExpired", true)){
					strikeOff = true;
				}
			}
		} 
		woBean.setStrikeRequest(strikeOff);
	}
	
	/**
	 * When the request has no WorkOrderSignoff row, closure_info is left unchanged.
	 */
	private void appendSignOffDetails(MSPWorkOrder woBean) throws Exception{
		JSONObject closureInfoJSON = woBean.getClosureInfo();
		Row signOffRow = DBUtilities.getInstance().getTheFirstRow("WorkOrderSignoff", new Criteria(Column.getColumn("WorkOrderSignoff", "WORKORDERID"), woBean.getWorkOrderID(), Criteria.EQUAL));
		if(signOffRow != null){
			Long signOffId = (Long)signOffRow.get("SIGNOFFID");
			NavigationInfo navInfo = APIFrameworkUtil.getNavigationInfo("/requests/"+woBean.getWorkOrderID()+"/signoff/"+signOffId);
			// The sign-off is read through the request_signoff GET endpoint as the current API
			// user, so the nested object has the same shape as that endpoint's response.
			APIRequest apiRequest = SDPAPIUtil.invokeAPICall("request_signoff", signOffId, EntityOperation.GET, null, navInfo, null, null, true, true, false, ServiceDeskUtil.getInstance().getUserIdFromAPIContext(), false, null, false);
			JSONObject completeSignOffJSON = (JSONObject)apiRequest.er.getResultJSON(EntityOperation.GET).get("request_signoff");
			closureInfoJSON.put("signoff",completeSignOffJSON);
			woBean.put("closure_info", closureInfoJSON);
		}
	}
	
}
