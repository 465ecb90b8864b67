/*
 * Narrows support-group lookups by account through three overrides of the parent handler's hooks.
 * Searches are limited to the account ID held in the thread-local context. Allowed-value criteria
 * skip the parent's narrowing for requester-type users who hold the "SDAccountManager" role. The
 * allowed-value field list gains "account" when the API request navigates from a request or
 * technician parent.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class MSPSupportGroupEntityHandler extends SupportGroupEntityHandler{
	public MSPSupportGroupEntityHandler(Entity entity){
		super(entity);
	}
	
	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn,Entity referringEntity,Field referringField,Long referringEntityId,JSONObject thisEntityJSON,ArrayList<Long> currentValueInDB,APIRequest apiRequest) throws Exception{
		// Both conditions must hold. The incoming criteria are then returned untouched, bypassing
		// whatever the parent would add. Any other user falls through to the parent's criteria.
		if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager") && ServiceDeskUtil.getInstance().getUserType().equals("Requester")){
			return toReturn;
		}
		return super.getBaseCriteriaForAllowedValues(toReturn, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
	}
	
	@Override
	protected Criteria getSearchCriteria(ListInfo input,SelectQuery sq) throws Exception{
		Long accountID = AccountThreadLocal.getAccountId();
		Criteria ret = super.getSearchCriteria(input, sq);
				
		// Null and zero both count as having no account, so the parent's search criteria are
		// returned unchanged.
		if(accountID == null || accountID.equals(0l)){
			// No account in context: no account filter is added
		}
		else{
			Long[] AccountIds = new Long[5]; 
			AccountIds[0] =accountID;  
			// Only the first slot holds the current account ID, and the account criteria built
			// from it are merged into the parent's search criteria.
			Criteria accountCri = AccountUtil.getInstance().getAccountBasedCriteriaForSupportGroups(AccountIds);
			ret =  APIFrameworkUtil.mergeCriteria(ret, accountCri);
		}
		return ret;
	}
	
	@Override
	protected String[] getFieldsForAllowedValues(){
		String[] fieldsRequired = super.getFieldsForAllowedValues();
		APIRequest apiRequest = APIContext.getAPIRequest();
		// With no bound API request or navigation info, the parent's field list is returned as is.
		if(apiRequest!=null && apiRequest.navigationInfo != null ){
			NavigationInfo navInfo = apiRequest.navigationInfo;
			Entity entity = navInfo.getParentEntity();
			// The match ignores case, so a parent named "Request" qualifies.
			if(entity != null && (entity.getName().equalsIgnoreCase("request") || entity.getName().equalsIgnoreCase("technician"))){
				// Arrays.asList returns a fixed-size list, so it is copied before "account" is
				// added.
				ArrayList<String>  allowedValueFieldsList = new ArrayList<String>(Arrays.asList(fieldsRequired));
				allowedValueFieldsList.add("account");
				
				fieldsRequired = allowedValueFieldsList.toArray(new String[allowedValueFieldsList.size()]);
			}
		}
		return  fieldsRequired;
	}

}
