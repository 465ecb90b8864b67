/*
 * Adds account scoping and contract billing to the work order handler. Each override calls the
 * parent and adjusts its result before or after that call. List queries are limited to the account
 * held in MSPThreadLocal, and the default joins bring in the account-mapping and contract tables.
 * Filters on AccountDefinition columns are redirected to the "account_" table. Conversion to JSON
 * flags whether the request contract applies, and deletion can release consumed contract units
 * first. The fields offered for business rules and the assets a requester may pick also change.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.workorder.MSPWorkOrderAPIUtil;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPWorkOrderHandler extends WorkOrderHandler {

	private static Logger logger = Logger.getLogger(MSPWorkOrderHandler.class.getName());

	public MSPWorkOrderHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Access reached through the accountcontract reference field is refused whatever the roles
		// are; every other path is decided by the parent.
		if(info.referringField != null && "accountcontract".equals(info.referringField.getName())) {
			return false;
		}
		else {
			return super.isAuthorized(info, definedRoles, eob, apiRequest);
		}
	}

	@Override
	protected Criteria getSearchCriteria(ListInfo input, SelectQuery sq) throws Exception {
		Criteria cri = super.getSearchCriteria(input, sq);
		// An account id of 0 means no account context, so the list is not restricted. Otherwise
		// the account criterion is ANDed onto the parent's criteria, or stands alone when the
		// parent returned null.
		if(MSPThreadLocal.getAccountId() != 0L) {
			Criteria accCriteria = new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), MSPThreadLocal.getAccountId(), QueryConstants.EQUAL, false);
			if(cri != null) {
				cri = cri.and(accCriteria);
			}
			else {
				cri = accCriteria;
			}
		}
		return cri;
	}

	@Override
	protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
	{
		MSPWorkOrder woBean = (MSPWorkOrder)super.convertToJSON(apiRequest, dobj);
		Long workOrderAccountId = woBean.getAccountID();
		Long workOrderId = woBean.getWorkOrderID();
		// The flag starts false and turns true only when the account has a last work order id
		// other than -1 and this work order's id is greater. For example, with a last id of 500,
		// work order 501 gives true, 499 gives false, and a result of -1 always gives false.
		woBean.setIsRequestContractApplicable(false);
		if((workOrderId != null) && (workOrderAccountId != null)) {
			Long lastAccountWorkOrderId  = MSPBillingUtil.getInstance().getLastAccountWorkOrderId(workOrderAccountId);
			if((lastAccountWorkOrderId != -1L) && (workOrderId > lastAccountWorkOrderId)) {
				woBean.setIsRequestContractApplicable(true);
			}
		}
		return woBean;
	}
	/* handling account criteria: AccountDefinition columns map to the "account_" aliased table */
	@Override
	public Criteria getModifiedCriteria(SelectQuery listViewSQ, Criteria simpleCriteria, SelectQuery customViewSQ, JSONArray filterFields) throws Exception
	{
		Criteria crit = null;
		Column criteriaColumn = simpleCriteria.getColumn();
		int comparator = simpleCriteria.getComparator();
		Object value = simpleCriteria.getValue();
		String tableAlias = criteriaColumn.getTableAlias();
		String columnName = criteriaColumn.getColumnName();
		String tableName =  customViewSQ.getTableNameForTableAlias(tableAlias);
		// A criterion on an AccountDefinition column is rebuilt on the "account_AccountDefinition"
		// table with the same column, value and comparator, and "account" is appended to
		// filterFields. Criteria on any other table go to the parent unchanged.
		if (tableName.equals("AccountDefinition")) {
			filterFields.put("account");
			String referencedTableName = "account_" + tableName;
			crit = new Criteria(Column.getColumn(referencedTableName, columnName),value, comparator, false);
		}
		else {
			crit = super.getModifiedCriteria(listViewSQ, simpleCriteria, customViewSQ, filterFields);	
		}
		return crit;
	}

	@Override
	protected void addDefaultJoinsForNewQuery(WorkOrderTransientObject woTransObj) {
		super.addDefaultJoinsForNewQuery(woTransObj);
		// WorkOrderAccountMapping is the table whose ACCOUNTID column the account criterion in
		// getSearchCriteria filters on.
		woTransObj.addJoinTables("WorkOrderAccountMapping");
		woTransObj.addJoinTables("WorkorderToContract");
	}

	
	@Override
	protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria) {
		
		// Only the UNAPPROVED list filter changes anything: the parent is then called with false
		// instead of true. A caller that already passes false is left as it is.
		if(excludeTrashCriteria) {
			
			InputData input = APIContext.getAPIRequest().inputData;
			
			if(input != null && input.listInfoObj != null && "UNAPPROVED".equals(input.listInfoObj.getFilterName())) {
				excludeTrashCriteria = false;
			}
		}
		
		return super.getCriteriaForTrashEntities(excludeTrashCriteria);
	}
	
	@Override
	protected void handleDelete(DataObject entityDO, APIRequest apiRequest, EntityBeanObject entityJSON) throws DataAccessException, Exception {
		Long woID = apiRequest.entityId;
		WorkOrderTransientObject woTransObj = MSPWorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
		boolean isInternalDirectDelete = woTransObj.getIsInternalScheduleDirectDelete();
		// Consumed contract units are released only for an internal scheduled direct delete of a
		// work order whose data object holds WorkorderToContract rows. This step runs before the
		// parent delete.
		if(isInternalDirectDelete && entityDO.containsTable("WorkorderToContract")) {
			MSPBillingUtil.getInstance().removeConsumedUnitsForRequest(woID, MSPBillingUtilStub.ActionOnWorkOrder.DELETE);
		}	
		super.handleDelete(entityDO, apiRequest, entityJSON);		
	}
	
	@Override
	protected boolean includeChildFields(Field f, Field childfield, InputData inputData) {
		// In the business-rule field_update contexts, contractname under accountcontract is forced
		// in. In the criteria contexts, the requester's status and is_point_of_contact are forced
		// in. Every other combination is decided by the parent.
		if(inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")){
			String forParam=inputData.getInputJSON().optString("for");
			if("incident_request_business_rule.field_update".equals(forParam) || "service_request_business_rule.field_update".equals(forParam)){
				if("accountcontract".equals(f.getName()) && "contractname".equals(childfield.getName())){
					return true;
				}
			}else if("incident_request_business_rule.criteria".equals(forParam) || "service_request_business_rule.criteria".equals(forParam)){
				if("requester".equals(f.getName()) && ("status".equals(childfield.getName()) ||"is_point_of_contact".equals(childfield.getName()))){
						return true;
				}
			}
		}
		return super.includeChildFields(f, childfield, inputData);
	}
	@Override
		protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit, Entity referEnt,
					Long referringEntityId, Field referringField, JSONObject referEntJSON, ArrayList<Long> currentValueInDB,
					APIRequest apiRequest) throws Exception {
		Criteria returnCrit  = super.modifyCriteriaForReferEntityAllowedValues(baseCrit, referEnt, referringEntityId, referringField, referEntJSON, currentValueInDB, apiRequest);
		String refname = referringField.getName();
		// Restrict assets for requesters to their site or account
		if (refname.equalsIgnoreCase("assets")) {
					Criteria userCriteria = null;
					if (!ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && !(HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId))) {
							boolean defaultConfigVal = (Boolean) HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
							if (!defaultConfigVal && apiRequest.operation.equals(EntityOperation.GET) ) {
								Long siteID = ServiceDeskUtil.getInstance().getRequesterSite(apiRequest.userId);
								// The requester's site is used unless View_All_Sites is true or
								// the user holds both SDAccountManager and ViewInventoryWS. In
								// that case the account mapped to the requester's site is used
								// instead.
								if(!(ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Requester_WOAssetView", "View_All_Sites"))
										&& ((!ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")) || (!ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS", apiRequest.userId))) ) {
												userCriteria = new Criteria(Column.getColumn("Resources", "SITEID"),   siteID, QueryConstants.EQUAL);
								} else {
												Long accId = AccountUtil.getInstance().getAccountForSite(siteID);
												userCriteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),   accId, QueryConstants.EQUAL);
								}
							}
					}
					// If both criteria exist they are ANDed. If only one exists, that one is
					// returned. If neither exists, the result stays null.
					if( returnCrit != null){
						userCriteria = (userCriteria == null) ? returnCrit : returnCrit.and(userCriteria);
						returnCrit = userCriteria;
				
							
					}else if(userCriteria != null){
						returnCrit = userCriteria;
							
					}	
		}
		return returnCrit;
	}	
}
