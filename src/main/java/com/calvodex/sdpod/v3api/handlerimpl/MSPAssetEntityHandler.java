/*
 * Narrows the assets offered as allowed values when a request or a request maintenance record
 * refers to an asset. A user, site and account are gathered, in order, from the list search
 * criteria, the input JSON of the referring entity and, on update, the stored old bean. If the
 * account is still unknown, it is then looked up from the site. These values add a requester-site
 * filter and an account filter. For a non-MSP account the result is widened with shared assets and
 * assets owned by the user or their department. For site references made by an SDAccountManager
 * the criteria pass through unchanged.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.RequestMaintenance;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAssetEntityHandler extends AssetEntityHandler {
	private static Logger logger = Logger.getLogger(MSPAssetEntityHandler.class.getName());

	public MSPAssetEntityHandler(Entity entity) {
		super(entity);
	}
	@Override
	protected Criteria getBaseCriteriaForAllowedValues(Criteria toReturn, Entity referringEntity, Field referringField, Long referringEntityId, JSONObject thisEntityJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception 
	{
		// Keeps the criteria as passed in, before the parent adds to them, so the shared-asset
		// branch below is limited by this original criteria plus the type filter rather than by
		// the parent's result.
		Criteria baseCri = toReturn;
		toReturn =  super.getBaseCriteriaForAllowedValues(toReturn, referringEntity, referringField, referringEntityId, thisEntityJSON, currentValueInDB, apiRequest);
		Long userId = null, deptId = null, siteId = null;
		if("request".equals(referringEntity.getName()) || "request_maintenance".equals(referringEntity.getName())) {
			boolean defaultConfigVal = (Boolean) HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS"); 
			Long accountID = AccountThreadLocal.getAccountId();
			if(apiRequest.inputData.listInfoObj!=null){
				JSONObject listInfo = apiRequest.inputData.listInfoObj.getListInfo();
				// A search_criteria given as a single object is wrapped in an array and written
				// back, so the entry removal below also changes the stored list info.
				if(listInfo.has("search_criteria")) {
					JSONArray searchCriteria = new JSONArray();
					if(listInfo.get("search_criteria") instanceof JSONArray){
						searchCriteria = (JSONArray) listInfo.get("search_criteria");
					}else if(listInfo.get("search_criteria") instanceof JSONObject){
						searchCriteria.put((JSONObject) listInfo.get("search_criteria"));
						listInfo.put("search_criteria", searchCriteria);
					}
					// The loop stops at the first matching entry, takes its value and removes that
					// entry from the list; a later site.id or user.id entry is not read. site.id
					// is taken only when the thread's account id is exactly 0.
					for (int i = 0; i < searchCriteria.length(); i++) {
						JSONObject crit = searchCriteria.getJSONObject(i);
						if("site.id".equals(crit.get("field")) && accountID != null && accountID == 0L) {
							try {
								// A value that does not parse as a number is logged, the entry is
								// still removed, and the id stays null.
								siteId = new Long(String.valueOf(crit.get("value")));
							} catch (NumberFormatException nfe) {
								logger.log(Level.INFO, "Exception while trying to convert string to lonf serch criteria account id {0}", nfe.getMessage());
							}
							searchCriteria.remove(i);
							break;
						} 
						if("user.id".equals(crit.get("field"))) {
							try {
								userId = new Long(String.valueOf(crit.get("value")));
							} catch (NumberFormatException nfe) {
								logger.log(Level.INFO, "Exception while trying to convert string to lonf serch criteria account id {0}", nfe.getMessage());
							}
							searchCriteria.remove(i);
							break;
						}
					}
				}
			}

			// The input JSON fills only values still null; optLong gives 0 when requester, site or
			// account has no usable id.
			JSONObject inputJSON=	apiRequest.inputData.getInputJSON().optJSONObject(referringEntity.getName());
			if(inputJSON!=null&&userId==null&&inputJSON.has("requester"))
				userId=inputJSON.getJSONObject("requester").optLong("id");
			if(inputJSON!=null&&siteId==null&&inputJSON.has("site"))
				siteId=inputJSON.getJSONObject("site").optLong("id");

			if(inputJSON!=null&&accountID==null&&inputJSON.has("account"))
				accountID=inputJSON.getJSONObject("account").optLong("id");
			// On update, gaps left so far are filled from the stored record. Request beans supply
			// user, site and account, while request maintenance beans supply only user and site.
			if (apiRequest.operation.equals(EntityOperation.UPDATE)) { 

				if("request".equals(referringEntity.getName())) {
					MSPWorkOrder oldBean = (MSPWorkOrder) apiRequest.authInfo.oldBean;
					if(userId == null)
						userId = oldBean.getRequesterID();
					if(siteId == null)
						siteId = oldBean.getSiteID();
					if(accountID == null)
						accountID = oldBean.getAccountID();
				}
				
				if("request_maintenance".equals(referringEntity.getName())) {
					RequestMaintenance oldBean = (RequestMaintenance) (Object) apiRequest.authInfo.oldBean;
					if(userId == null)
						userId = oldBean.getRequesterID();
					if(siteId == null)
						siteId = oldBean.getSiteID();
				}
			}
			

			// The account is derived from the site only when no earlier source gave one.
			if(siteId!=null&&accountID == null){
  			      accountID= AccountUtil.getInstance().getAccountForSite(siteId);
  		        }		
			// The requester-site filter is added only when the SHOWWSOFREQINSS default is false,
			// the user is not a technician, the View_All_Sites setting is off and the user lacks
			// the SDAccountManager role.
			if(userId != null && !defaultConfigVal && !ServiceDeskUtil.getInstance().isTechnicianCheck(userId) && !ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Requester_WOAssetView", "View_All_Sites") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager",userId)) {
				Criteria siteCrit = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), ServiceDeskUtil.getInstance().getRequesterSite(userId), Criteria.EQUAL);
				toReturn = (toReturn == null) ? siteCrit : toReturn.and(siteCrit);
			}
			// A null or 0 account adds no account filter and no shared-asset branch.
			if(accountID != null && accountID !=0L){
			      Criteria accCrit = new Criteria(Column.getColumn("ResourceAccountMapping", "ACCOUNTID"), accountID,Criteria.EQUAL);
			      toReturn = (toReturn == null) ? accCrit : toReturn.and(accCrit);			   
			      // For a non-MSP account the result becomes (parent, site and account criteria)
			      // OR ((shared assets, or assets owned by the user or the user's department) AND
			      // original criteria AND type not Consumable or Software).
			      if(!AccountUtil.getInstance().isMSPOrganization(accountID)){
					Criteria shareAssetCriteria = MSPDeskUtil.getInstance().getShareAssetCriteria(accountID, "Resources");
                                        Criteria typeCriteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), new String[] {"Consumable", "Software"}, Criteria.NOT_IN);
                                        baseCri = baseCri == null ? typeCriteria : baseCri.and(typeCriteria);

		                        if (userId != null){
						Criteria userCrit = new Criteria(Column.getColumn("ResourceOwner", "USERID"), userId, Criteria.EQUAL);
						deptId = ServiceDeskUtil.getInstance().getUserDeptID(userId);
						if (deptId != null) {
							userCrit = userCrit.or(new Criteria(Column.getColumn("ResourceOwner", "DEPTID"), deptId, Criteria.EQUAL));
						}
						shareAssetCriteria = shareAssetCriteria.or(userCrit);
					
					}
		                        shareAssetCriteria = shareAssetCriteria.and(baseCri);
					toReturn = toReturn == null ? shareAssetCriteria : toReturn.or(shareAssetCriteria);
				}
			}		

		}
		return toReturn;
	}
	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt, Long id, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB, APIRequest apiRequest) throws Exception {
		// For site references by a user with the SDAccountManager role, the parent's modification
		// is skipped and baseCrit is returned as given.
		if ("site".equals(referEnt.getName()) && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) {
			return baseCrit;
		}
		return super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, id, referringField, referEntJSON, currentValueInDB, apiRequest );
	}
	
}
