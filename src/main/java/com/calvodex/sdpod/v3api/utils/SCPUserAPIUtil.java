/*
 * Extends the MSP user API helper with contact, organization-user and multi-portal rules, reached
 * through a lazily built singleton. After a user update that changes the account or sub-account,
 * or that is flagged as a merge, it moves that user's requests in every portal to the new account.
 * It does this by repeatedly querying matching work orders and calling the request update API as
 * the system user, then restores the saved thread-local portal, user and validation flag. Most
 * list, allowed-value and metadata hooks filter or trim users by SDUser type (Contact,
 * OrganizationUser), and the "ContactSearch" global setting decides whether organization users are
 * treated as contacts. Add and update handlers set the stored type and registration status, and
 * the license hooks count technicians under the global technician-count license.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.SCPAccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mdh.MDHUsers;
import com.calvodex.mdh.SCPMDHLicense;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SCPUserAPIUtil extends MSPUserAPIUtil{

	private static Logger logger = Logger.getLogger(SCPUserAPIUtil.class.getName());
	/**
	 * Holder idiom: the static block runs once, when ObjectHolder is first touched by getInstance,
	 * and the JVM's class initialization makes that single run thread-safe. If the constructor
	 * throws, the error is logged and instance stays null.
	 */
	private static class ObjectHolder
    {
        public static SCPUserAPIUtil instance =null;
        static{
        	try{
	            if(instance==null)
	                instance = new SCPUserAPIUtil();
        }catch(Exception e){
            logger.log(Level.SEVERE, "Unable to instantiate class for SCPUserAPIUtil:",e);
        }
      }
    }
    
    /**
     * Returns the holder's shared instance, which is null if construction failed in the static
     * block.
     */
    public static SCPUserAPIUtil getInstance() {
    	return ObjectHolder.instance;
    }

    @Override
    protected void afterDBUpdateOperations(EntityEvent event, UserBean newBean, UserBean oldBean) throws Exception{
    	// The parent's post-update work runs first; the account-change handling below applies only
    	// when the entity name is exactly "user".
    	super.afterDBUpdateOperations(event, newBean, oldBean);
    	String entityName = event.getEntity().getName();

    	if("user".equals(entityName)) {
    		handleUserAccountChange(newBean, oldBean);
    	}
    }

    private void handleUserAccountChange(UserBean newBean, UserBean oldBean) throws Exception {

		// Each ID stays null when its key is absent or JSON null, and a sub-account is read only
		// when an account is present.
		Long oldAccountID = null, newAccountID = null, oldSubAccountID = null, newSubAccountID = null;
		if(!newBean.isNull("account") && newBean.get("account") != null) {
			newAccountID = newBean.getJSONObject("account").getLong("id");
			if(!newBean.isNull("subaccount") && newBean.get("subaccount") != null) {
				newSubAccountID = newBean.getJSONObject("subaccount").getLong("id");
			}
		}

		if(!oldBean.isNull("account") && oldBean.get("account") != null) {
			oldAccountID = oldBean.getJSONObject("account").getLong("id");
			if(!oldBean.isNull("subaccount") && oldBean.get("subaccount") != null) {
				oldSubAccountID = oldBean.getJSONObject("subaccount").getLong("id");
			}
		}

		// Comparing the String forms treats null and null as equal ("null" equals "null"). Old
		// null with new 5 gives "null" against "5", which counts as a change.
		boolean isSubAccountChanged = !String.valueOf(oldSubAccountID).equals(String.valueOf(newSubAccountID));
		boolean isAccountChanged = !String.valueOf(oldAccountID).equals(String.valueOf(newAccountID));
		// The merge flag is a transient value on the current API request; when it is absent the
		// update is treated as a normal change.
		Boolean isMergeOperation = (Boolean) APIContext.getAPIRequest().getTransientValue("isUserMerge");
		if(isMergeOperation == null){
			isMergeOperation = false;
		}

		if(isAccountChanged || isSubAccountChanged || isMergeOperation) {

			//When Account or Sub Account for a Contact is changed, then the Requests are updated with new Contact Account.
			Long userID=newBean.getId();
			// Selects only the mapping WORKORDERIDs of this user's requests, at most 250 rows per
			// fetch (Range 1 to 250).
			SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("WorkOrder"));
			sql.addJoin(new Join(Table.getTable("WorkOrder"), Table.getTable("WorkOrderAccountMapping"), new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.INNER_JOIN));
			sql.setRange(new Range(1, 250));
			sql.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"));

			Criteria workOrderCrit = new Criteria(Column.getColumn("WorkOrder", "REQUESTERID"), userID, Criteria.EQUAL);
			Criteria workOrderAccountCrit = null;
			// A merge matches requests whose sub-account or account differs from the new one.
			// Without a merge, a sub-account change takes precedence: if account 10→20 and
			// sub-account 3→7 both change, only SUBACCOUNTID != 7 (or NULL) is used.
			if(isMergeOperation) {
				Criteria subAccountCrit = new Criteria(Column.getColumn("WorkOrderAccountMapping", "SUBACCOUNTID"), newSubAccountID, Criteria.NOT_EQUAL);
				// In SQL a NOT_EQUAL test does not match NULL columns, so when the new ID is set,
				// rows with no sub-account are added explicitly. When the new ID is null, only the
				// NOT_EQUAL test is used.
				if(newSubAccountID != null) {
					subAccountCrit = subAccountCrit.or(new Criteria(Column.getColumn("WorkOrderAccountMapping", "SUBACCOUNTID"), null, Criteria.EQUAL));
				}
				Criteria accountCrit = new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), newAccountID, Criteria.NOT_EQUAL);
				if(newAccountID != null) {
					accountCrit = accountCrit.or(new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), null, Criteria.EQUAL));
				}
				workOrderAccountCrit = subAccountCrit.or(accountCrit);
			}
			else if (isSubAccountChanged) {
				workOrderAccountCrit = new Criteria(Column.getColumn("WorkOrderAccountMapping", "SUBACCOUNTID"), newSubAccountID, Criteria.NOT_EQUAL);
				if(newSubAccountID != null) {
					workOrderAccountCrit = workOrderAccountCrit.or(new Criteria(Column.getColumn("WorkOrderAccountMapping", "SUBACCOUNTID"), null, Criteria.EQUAL));
				}
			} else {
				workOrderAccountCrit = new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), newAccountID, Criteria.NOT_EQUAL);
				if(newAccountID != null) {
					workOrderAccountCrit = workOrderAccountCrit.or(new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), null, Criteria.EQUAL));
				}
			}
			workOrderCrit = workOrderCrit.and(workOrderAccountCrit);

			sql.setCriteria(workOrderCrit);

			// One payload is reused for every request update: the new account (or JSON null to
			// clear it), the requester, and a fixed update reason.
			JSONObject requestJSON = new JSONObject();
			if(newAccountID != null){
				EntityBeanObject accountEntity = EntityBeanUtil.getTempObject("account", newAccountID);
				requestJSON.put("account", accountEntity);
			} else{
				requestJSON.put("account", JSONObject.NULL);
			}

			EntityBeanObject requesterEntity = EntityBeanUtil.getTempObject("user", newBean.getId());
			requestJSON.put("requester", requesterEntity);

			requestJSON.put("update_reason", "Contact Account updated");

			// Only the keys of the returned map, the portal IDs, are used; the update runs once in
			// each of them.
			Map<Long,String> userPortals = MDHSettings.getInstance().getAvailablePortals(userID);

			// The caller's thread-local portal, user and skip-validation flag are saved so the
			// finally block can put them back after the loop switches them.
			Long workingPortalID = MDHThreadLocal.getHelpdesk();
			Long workingUserID = MDHThreadLocal.getUserId();
			Boolean workingSkipUserValidation = MDHThreadLocal.skipUserValidation();
			try
			{
				// The updates run as the system user with user validation skipped, regardless of
				// who made the triggering change.
				Long systemUser = ServiceDeskUtil.getInstance().getSystemUser();
				MDHThreadLocal.setUserId(systemUser);
				MDHThreadLocal.setUserSkipValidation(true);
				SelectQueryImpl portalSQL=null;
				ArrayList <Long> rejectList=null;
				DataObject dob=null;
				for(Long p : userPortals.keySet())
				{
					// Switching the thread-local helpdesk makes the account copy, query and
					// request updates below act inside portal p.
					MDHThreadLocal.setHelpdeskId(p);


					if(newAccountID != null) {
						AccountUtil.getInstance().copyAccToPortals(newAccountID);
					}
					// Each portal works on a fresh clone, so a NOT_IN reject filter added for one
					// portal never leaks into the next.
					portalSQL = (SelectQueryImpl) sql.clone();
					rejectList = new ArrayList<Long>();
					dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(portalSQL);
					// Loop ends when a fetch is empty. Updated requests stop matching the account
					// filter, and failed ones are excluded through NOT_IN. So 600 matching
					// requests are fetched as 250, 250, 100, and then none.
					while(!dob.isEmpty())
					{
						Iterator itr = dob.getRows("WorkOrderAccountMapping");
						while (itr.hasNext()) {
							Row mappingRow = (Row) itr.next();
							Long workOrderID = (Long) mappingRow.get("WORKORDERID");

							// A null result from the call is not counted as a failure; only a
							// FAILED final status puts the request in the reject list.
							APIRequest apiWORequest = SDPAPIUtil.invokeAPICall("request", workOrderID, EntityOperation.UPDATE, requestJSON, null, null, true, systemUser, true, null);
							if(apiWORequest !=null && apiWORequest.er.getFinalStatus().equals(MessageType.FAILED)){
								logger.log(Level.SEVERE,"Exception while trying to convert the Account/Sub Account of the Request ID {0} when converting its Requester's Account/Sub Account",workOrderID);
								logger.log(Level.SEVERE,"API response after work order update failure:{0}", apiWORequest.er.getResultJSON(EntityOperation.UPDATE));
								rejectList.add(workOrderID);
							}
						}

						if(rejectList.size() > 0) {
							// Rebuilt from the base criteria with the whole reject list each pass,
							// so the filters do not nest.
							Criteria workOrderCritWithRejectList = workOrderCrit.and(new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), rejectList.toArray(), Criteria.NOT_IN));
							portalSQL.setCriteria(workOrderCritWithRejectList);
						}
						dob = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(portalSQL);
					}

					// Failures are reported per portal in the log and in the admin system log;
					// they do not stop the loop.
					if(rejectList.size() > 0) {
						String errorString = "The following requests of the userID "+ userID +" could not be updated during Contact Account update:" + Arrays.toString(rejectList.toArray());
						logger.log(Level.WARNING,errorString);
						ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Requesters", errorString, "", 3, 2);
					}
				}
				logger.log(Level.INFO,"Account of Contact's Requests updated");
			}
			catch(Exception e)
			{
				logger.log(Level.SEVERE,"Exception while trying to update the Contact's Requests upon Contact Account change.",e);
			}
			finally
			{
				// Always restores the saved thread-local state, even after an exception, so later
				// code on this thread sees the caller's portal and user.
				MDHThreadLocal.setUserId(workingUserID);
				MDHThreadLocal.setHelpdeskId(workingPortalID);
				MDHThreadLocal.setUserSkipValidation(workingSkipUserValidation);
			}
		}
    }

	/**
	 * Builds a partial user bean from the cached user data object. If the cache returns an empty
	 * object, the bean carries only the partial flag, with no id or name.
	 */
	public EntityBeanObject getUserPartialData(Long id) throws Exception {
		EntityBeanObject partialData = EntityBeanObject.getNewBeanObject(Entity.getByName("user"));
		partialData.setPartialObject(true);
		DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(id);
		if(!userDO.isEmpty()) {
			// "name" takes only FIRST_NAME. email_id is always written once the user is found,
			// even as null when there is no contact info.
			partialData.put("id", String.valueOf(id));
			partialData.put("name", (String) userDO.getFirstValue("AaaUser", "FIRST_NAME"));
			Boolean isVIPUser = (Boolean) userDO.getFirstValue("SDUser", "ISVIPUSER");
			String email_id = null;
			if (userDO.containsTable("AaaContactInfo")){
				email_id = (String) userDO.getFirstValue("AaaContactInfo", "EMAILID");
				partialData.put("mobile", (String) userDO.getFirstValue("AaaContactInfo", "MOBILE"));
				partialData.put("phone", (String) userDO.getFirstValue("AaaContactInfo", "LANDLINE"));
			}
			if (userDO.containsTable("RequesterAccountMapping")){
				Long accountId = (Long) userDO.getFirstValue("RequesterAccountMapping", "ACCOUNTID");
				if(accountId != null) {
					// The account entry is added only when the mapping holds a non-null account
					// ID, and it gets the account's resolved name.
					EntityBeanObject accountJson = EntityBeanUtil.getTempObject("account", accountId);
					accountJson.put("name", AccountUtil.getInstance().getAccountName(accountId));
					partialData.put("account", accountJson);
				}
			}
			if (userDO.containsTable("SDUser")){
				partialData.put("org_user_status", (String) userDO.getFirstValue("SDUser", "STATUS"));
			}
			partialData.put("email_id", email_id);
		}
		return partialData;
	}
	@Override
	public void getMetaData(APIRequest apiRequest, JSONObject toReturn, Entity entity) throws Exception {
		super.getMetaData(apiRequest, toReturn, entity);
		// All field trimming is skipped when the request asks for metadata of configurable
		// restricted fields.
		if(!isMetaInfoForConfigurableRestrictedFields(apiRequest))
		{
			Long entityID = apiRequest.entityId;
			JSONObject temp = toReturn.getJSONObject("fields");
			// Applies to the "user" entity, or to a record whose type matches the Contact type.
			if("user".equals(entity.getName()) || ((entityID != null) && MSPUserAPIUtil.getInstance().getSDUserTypeID("Contact").equals(MSPUserAPIUtil.getInstance().getSDUserTypeID(entityID))))
			{
				// domain, employee_id and jobtitle are dropped only for a known record that is not
				// an organization user; with no entity ID they stay.
				if(entityID != null  && !isOrganizationUserType(entityID)){
					temp.remove("domain");
					temp.remove("employee_id");
					temp.remove("jobtitle");
				}
				temp.remove("sms_mail_id");
				temp.remove("extension");
				temp.remove("sip_user");
				temp.remove("enable_telephony");
				temp.remove("can_generate_authtoken");
			}
			// With organization users treated as contacts, an existing organization user's account
			// field is shown but made read-only.
			if(SCPUserAPIUtil.getInstance().isOrganizationUserAsContact() && (entityID != null) && (MSPUserAPIUtil.getInstance().getSDUserTypeID("OrganizationUser").equals(MSPUserAPIUtil.getInstance().getSDUserTypeID(entityID)))){
				JSONObject accountJson = temp.optJSONObject("account");
				if( accountJson != null ){
					accountJson.put("editable", false);
					temp.put("account", accountJson);
				}
			}

			if(!"user".equals(entity.getName())){
				temp.remove("account");
				temp.remove("subaccount");
			}


			// Extra rules for a user viewing their own record. getJSONObject throws when a key is
			// missing, so the contact branch needs account, requester_allowed_to_view and
			// subaccount in the metadata.
			if(entityID != null && entityID.equals(MDHUsers.getInstance().getUserId())) {
				Long accountManagerTypeId = MSPUserAPIUtil.getInstance().getSDUserTypeID("AccountManager");
				Long contactTypeId = MSPUserAPIUtil.getInstance().getSDUserTypeID("Contact");
				Long currentTypeId = MSPUserAPIUtil.getInstance().getSDUserTypeID(entityID);
				JSONObject tmpSubObj;
				if(currentTypeId.equals(contactTypeId)){

					tmpSubObj = temp.getJSONObject("account");
					tmpSubObj.put("editable",false);
					temp.put("account",tmpSubObj);

					tmpSubObj = temp.getJSONObject("requester_allowed_to_view");
					tmpSubObj.put("editable",false);
					temp.put("requester_allowed_to_view",tmpSubObj);

					tmpSubObj = temp.getJSONObject("subaccount");
					tmpSubObj.put("editable",false);
					temp.put("subaccount",tmpSubObj);
				}
				else if(currentTypeId.equals(accountManagerTypeId)){

					// An account manager viewing themself loses the name, description, secondary
					// email, account and visibility fields entirely, instead of having them
					// locked.
					temp.remove("first_name");
					temp.remove("middle_name");
					temp.remove("last_name");
					temp.remove("description");
					temp.remove("secondary_emailids");
					temp.remove("account");
					temp.remove("subaccount");
					temp.remove("requester_allowed_to_view");

				}
			}
			toReturn.put("fields", temp);

		}
	}
	/**
	 * Runs the "associate_to_instance" ADD sub-operation for the user. Returns the user ID only
	 * when the response status is "success". A failed status logs details and a stack trace, and a
	 * missing result key returns null silently.
	 */
	public Long associateUserToInstanceFromOutside(Long userID) throws Exception {
		Long toReturn= null;
		APIRequest request  = SDPAPIUtil.invokeAPICall("user", userID, EntityOperation.ADD, null, null , "associate_to_instance", false, null, false, null);
		APIResult result = request.result;
		JSONObject statusObj = result.er.getResultJSON(EntityOperation.ADD);
		if (statusObj.has("associate_to_instance")) {
			JSONObject resStatus = statusObj.getJSONObject("associate_to_instance").getJSONObject("response_status");
			if("success".equals(resStatus.getString("status"))){
				toReturn = userID;
			} else {
				logger.log(Level.INFO,"PORTALID : {0}", MDHThreadLocal.getHelpdesk());
				logger.log(Level.INFO,"USERID : {0}", userID);
				logger.log(Level.INFO,"Exception while trying to import users into the instance : {0}", resStatus.getString("message"));
				Thread.dumpStack();
			}
		}
		return toReturn;
	}

	/**
	 * Always returns null.
	 */
	public String isDCRoleExistForUser(Long accID) throws Exception{
		return null;
	}

	@Override
	public void associatePortalUsers(Long userID, DataObject userDO) throws Exception{
		super.associatePortalUsers(userID, userDO);
		// Copies the requester's account into portals when it is absent from getAllAccounts, so
		// the mapping points at an existing account.
		Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(userID);
		if(requesterAccount != null && !AccountUtil.getInstance().getAllAccounts().containsKey(requesterAccount)) {
			AccountUtil.getInstance().copyAccToPortals(requesterAccount);
		}
		// In organization-user-as-contact mode, an organization user with no account is mapped to
		// the MSP organization account.
		if(getInstance().isOrganizationUserAsContact() && isOrganizationUserType(userID) && requesterAccount == null){
			DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("RequesterAccountMapping");
			row.set("USERID", userID);
			row.set("ACCOUNTID", AccountUtil.getInstance().getMSPOrganization());
			dObj.addRow(row);
			ResourcesUtil.getInstance().add(dObj);
		}
	}
	public JSONObject getInputJSONForPortalOwner() throws Exception {
		// Relies on org.json accepting unquoted keys; a role id of 5 gives
		// {"associated_roles":[{"id":5}]}.
		return new JSONObject("{associated_roles:[{id:"+ getRoleId("SDAdmin")+"}]}");
	}
	/**
	 * Authorized exactly when the caller holds the DeleteRequester role.
	 */
	public Boolean isAuthorizedForDissociateUser() throws Exception{
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("DeleteRequester")){
			return false;
		}
		return true;
	}

	public Boolean isPortalCriteriaExist() throws Exception{
		// Returns false only when the current helpdesk has IS_ALLUSER_AS_REQUESTER set to true and
		// is not the default helpdesk. A null flag returns true.
		Boolean isAllUserAsReq=(Boolean)DBUtilities.getInstance().getResultObject("HelpDeskDetails",
				new Criteria(Column.getColumn("HelpDeskDetails", "ID"),MDHThreadLocal.getHelpdesk() , Criteria.EQUAL),"IS_ALLUSER_AS_REQUESTER");
		if((isAllUserAsReq!= null) && isAllUserAsReq && !MDHSettings.getInstance().isDefaultHelpdesk(MDHThreadLocal.getHelpdesk())){
			return false;
		}
		return true;
	}

    @Override
    public Criteria getCriteriaForGetList(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo, Criteria cri, Entity entity) throws SDPAPIException {
    	cri = super.getCriteriaForGetList(sq, input, navigationInfo, cri, entity);
	    	try{
	    		// The "user" list shows contacts, plus, in organization-user-as-contact mode,
	    		// organization users with no PortalTechnicians USERID; method chaining makes it
	    		// (contact OR org user) AND not a technician.
	    		if("user".equals(entity.getName())) {
		    		Criteria contactCrit = new Criteria(Column.getColumn("SDUser", "TYPEID"),getSDUserTypeID("Contact"), Criteria.EQUAL);
		    		Criteria orgUserCrit = new Criteria(Column.getColumn("SDUser", "TYPEID"),getSDUserTypeID("OrganizationUser"), Criteria.EQUAL);
		    		Criteria userCrit = new Criteria(Column.getColumn("PortalTechnicians", "USERID"), null, Criteria.EQUAL);

	    			if(isOrganizationUserAsContact()) {
	    				cri = cri.and(contactCrit.or(orgUserCrit).and(userCrit));
	    			}
					else {
	    				cri = cri.and(contactCrit);
					}
	    		}
	    		else if("technician".equals(entity.getName()) || ("orguser".equals(entity.getName()) && !isCallForContactSuggestion(input))){
	    			cri = cri.and(new Criteria(Column.getColumn("SDUser", "TYPEID"),getSDUserTypeID("OrganizationUser"), Criteria.EQUAL));
	    		}
	    		return cri;
			} catch(Exception e){
				logger.log(Level.INFO,"Exception in SCPUserAPIUtil:",e.getMessage());
				// Any failure while building the criteria is rethrown as an API exception with
				// code 4004.
				throw new SDPAPIException(4004,e.getMessage());
			}
		}

		/**
		 * True only when list info has a search_criteria JSON object marked as a user-suggestions
		 * search; any other search_criteria value gives false.
		 */
		private Boolean isCallForContactSuggestion(ListInfo input){
			Boolean toReturn = false;
			if(input != null){
				JSONObject jObj = input.getListInfo();
				if(jObj != null && jObj.has("search_criteria")){
					Object searchJSONObj = jObj.get("search_criteria");
					if(searchJSONObj instanceof JSONObject){
						JSONObject searchJSON = jObj.getJSONObject("search_criteria");
						if(searchJSON != null && searchJSON != JSONObject.NULL) {
							return isCallForContactSuggestion(searchJSON);
						}
					}
				}
			}
			return toReturn;
		}

		/**
		 * Checks the criteria object itself, then its direct children in order, stopping at the
		 * first match; deeper nesting is not searched.
		 */
		private Boolean isCallForContactSuggestion(JSONObject searchJSON ){
			String value = getOperationTypeFieldValue(searchJSON);
			if(value == null && searchJSON.has("children")){
				JSONArray jArray = searchJSON.getJSONArray("children");
				if(jArray.length() > 0){

					for(int i=0;i<jArray.length();i++){
						JSONObject jObj = jArray.getJSONObject(i);
						value = getOperationTypeFieldValue(jObj);
						if(value != null){
							break;
						}
					}
				}
			}
			if(value != null){
				return true;
			}else{
				return false;
			}
		}

		/**
		 * Example match: {"field":"operation_type","values":["user_suggestions"]}. Only the first
		 * element of "values" is checked, and when "values" exists a "value" key is ignored.
		 */
		private String getOperationTypeFieldValue(JSONObject jObj){
			String toReturn = null;
			if(jObj.has("field") && "operation_type".equals(jObj.optString("field"))){
				if(jObj.has("values")) {
					JSONArray jArray = jObj.getJSONArray("values");
					if(jArray.length() > 0){
						if("user_suggestions".equals(jArray.get(0))){

							return "user_suggestions";
						}
					}
				}
				else if(jObj.has("value") && "user_suggestions".equals(jObj.get("value"))) {
					return "user_suggestions";
				}
			}
			return toReturn;
		}

		/**
		 * Unique means the caller's criteria match no row. The criteria may refer to any of the
		 * left-joined tables, so users without contact or secondary-email rows are still checked.
		 */
		public Boolean isEmailUnique(Criteria cri) throws Exception {
		Boolean toReturn = true;
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AaaUser"));
		sql.addJoin(new Join("AaaUser", "SDUser", new String[] { "USER_ID"  }, new String[] { "USERID"  }, Join.LEFT_JOIN));
		sql.addJoin(new Join("SDUser", "RequesterEMailIDs", new String[] { "USERID"  }, new String[] { "USERID"  }, Join.LEFT_JOIN));
		sql.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[] { "USER_ID"  }, new String[] { "USER_ID"  }, Join.LEFT_JOIN));
		sql.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[] { "CONTACTINFO_ID"  }, new String[] { "CONTACTINFO_ID"  }, Join.LEFT_JOIN));

		sql.setCriteria(cri);
		sql.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
		sql.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
		sql.addSelectColumn(Column.getColumn("SDUser", "USERID"));
		sql.addSelectColumn(Column.getColumn("RequesterEMailIDs", "EMAILID"));
		sql.addSelectColumn(Column.getColumn("RequesterEMailIDs", "USERID"));

		DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
		if( (dObj != null) && (!dObj.isEmpty())){
			return false;
		}
		return toReturn;
	}

	/**
	 * Both approval hooks are empty here.
	 */
	public void approveUserValidation(JSONObject inputJSON){}

	public void modifyInputJsonForApproveUser(EntityBeanObject userJSON, JSONObject inputJSON){}

	@Override
	public void userAddHandler(DataObject dObj, APIRequest apiRequest, Entity entity) throws Exception {
		super.userAddHandler(dObj, apiRequest, entity);

		Row row = dObj.getFirstRow("SDUser");
		row.get("USERID");
		if("user".equals(entity.getName()))
		{
			UserBean inputJSON = (UserBean) apiRequest.inputData.getCurrentBeanObject();
			Boolean isOrgAccAssociated= false;
			if(jsonKeyExistCheck(inputJSON, "account")){
				Long accId = inputJSON.getJSONObject("account").getLong("id");
				isOrgAccAssociated = SCPAccountUtil.getInstance().isMSPOrganization(accId);
			}
			if(isOrganizationUserAsContact()){
				if(!isOrgAccAssociated) {
					row.set("TYPEID", getSDUserTypeID("Contact"));
				}else {
					row.set("TYPEID", getSDUserTypeID("OrganizationUser"));
				}
			}
			else{
				row.set("TYPEID", getSDUserTypeID("Contact"));
			}

			//USER - REGISTERED & APPROVAL
			if("REGISTERED".equals(inputJSON.getString("org_user_status"))){
				row.set("STATUS", "UNAPPROVED");
				Row regRow = new Row("ValidateRegisterList");
				regRow.set("USERID", row.get("USERID"));
				dObj.addRow(regRow);
			}
			// Marks the changed SDUser row as updated in the data object, so the type and status
			// edits are kept with it.
			dObj.updateRow(row);
		}
	}

	@Override
	public void userUpdateHandler(APIRequest apiRequest, DataObject dObj, Entity entity) throws Exception {
		super.userUpdateHandler(apiRequest, dObj, entity);
		UserBean inputJSON = (UserBean) apiRequest.inputData.getCurrentBeanObject();
		Long userID = apiRequest.inputData.getCurrentEntityID();
		EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
		// Only a move onto the MSP organization account promotes the user to OrganizationUser;
		// moving off it leaves the type unchanged.
		if(isOrganizationUserAsContact()) {
		Boolean isOrgAccAssociatedInNewBean = false;Boolean isOrgAccAssociatedInOldBean = false;
		if(jsonKeyExistCheck(inputJSON, "account")){
			Long accId = inputJSON.getJSONObject("account").getLong("id");
			isOrgAccAssociatedInNewBean = SCPAccountUtil.getInstance().isMSPOrganization(accId);
		}
		if(jsonKeyExistCheck(oldBean, "account")){
			Long accId = oldBean.getJSONObject("account").getLong("id");
			isOrgAccAssociatedInOldBean = SCPAccountUtil.getInstance().isMSPOrganization(accId);
		}
			if(!isOrgAccAssociatedInOldBean && isOrgAccAssociatedInNewBean){
				Row row = dObj.getFirstRow("SDUser");
				row.set("TYPEID", getSDUserTypeID("OrganizationUser"));
				dObj.updateRow(row);
			}
		}
		// Approval: going from UNAPPROVED to ACTIVE removes the user's pending
		// ValidateRegisterList entries.
		if("ACTIVE".equals(inputJSON.getString("org_user_status")) && "UNAPPROVED".equals(oldBean.getString("org_user_status"))) {
			com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ValidateRegisterList", "USERID"), userID, Criteria.EQUAL));
		}

	}

	public void approveUserBuildSpecificBehavior(APIRequest apiRequest,Long userId) throws Exception {

	}

	/**
	 * Always returns true.
	 */
	protected boolean isOrganizationUser(Long userId){
		return true;
	}

	/**
	 * Always returns false.
	 */
	public boolean isSiteScopingNeedToBeAppliedForBaseCriteria(Long userID) throws Exception{
		return false;
	}

	/**
	 * Adds subaccount and user_location to the parent's default included keys.
	 */
	@Override
	public List<String> getDefaultIncludedAPIKeys(Boolean isTechnicianLogin) throws Exception{
		List<String> apiKeys = super.getDefaultIncludedAPIKeys(isTechnicianLogin);
		apiKeys.add("subaccount");
		apiKeys.add("user_location");
		return apiKeys;
	}

	@Override
	public List<String> getDefaultExcludedAPIKeys(Boolean isTechnicianLogin) throws Exception{
		// Adds associated_sites to the parent's default excluded keys.
		List<String> apiKeys = super.getDefaultExcludedAPIKeys(isTechnicianLogin);
		apiKeys.add("associated_sites");
		return apiKeys;
	}

	@Override
	protected EntityBeanObject copyJSONObjectToEntityBeanAPIBased(APIRequest apiRequest, JSONObject restrictedFieldJson) throws Exception
	{
		// With a request present, the bean is built for the request's own entity. A null request
		// falls back to the parent.
		if(apiRequest!=null)
		{
			return EntityBeanObject.getNewBeanObject(apiRequest.entity, restrictedFieldJson);
		}
		return super.copyJSONObjectToEntityBeanAPIBased(apiRequest, restrictedFieldJson);
	}
	public boolean isSiteScopingNeedToBeAppliedForApplyScoping() throws Exception{
		// Scoping follows the current user's restricted-access flag.
		return ServiceDeskUtil.getInstance().isRestrictedAccess();
	}

	protected Criteria modifyCriteriaBeforeAppendingBaseCriteria(Criteria cri, String entityName) throws Exception {
		Long loggedInUserId = APIContext.getLoggedInUserId();
		// Ordinary logged-in users never see UNAPPROVED users. With no logged-in user or the
		// system user, an UNAPPROVED-equal criterion is merged instead, with mergeCriteria's extra
		// flag set to false.
		if(loggedInUserId != null && !loggedInUserId.equals(ServiceDeskUtil.getInstance().getSystemUser())){
			cri = APIFrameworkUtil.mergeCriteria(cri,new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", Criteria.NOT_EQUAL));
		} else {
			cri = APIFrameworkUtil.mergeCriteria(cri,
					new Criteria(Column.getColumn("SDUser", "STATUS"), "UNAPPROVED", Criteria.EQUAL), false);
		}
		return cri;
	}

	@Override
	protected void validateAndPreProcessChangeAsTechnicianOperation(long entityId, JSONObject inputJSON) throws Exception{
		if(ServiceDeskUtil.isSCPGlobalTechCountLicense()) {
			Set<Long> techIdsWithLogin = SCPMDHLicense.getInstance().getTechniciansToNumberOfPortalsAvailable().keySet();
			// Under the global technician-count license, the change is rejected (7001) when the
			// user has or is getting a login name, is not already a login technician, and no
			// license count is left.
			if((getLoginIDForUserID(entityId) != null || inputJSON.has("login_name") && !inputJSON.isNull("login_name")) && !techIdsWithLogin.contains(entityId) && !isLicenseCountAvailable() ){
				throw new SDPAPIException("sdp.api.user.license.technician.unavailable", Integer.valueOf(UserAdminUtil.getInstance().getTechnicianCount()),7001,"Technician add");
			}

		} else {
			super.validateAndPreProcessChangeAsTechnicianOperation(entityId, inputJSON);
		}
		// Whichever license check ran, only organization users can become technicians (4001).
		if(!isOrganizationUserType(entityId)){
			throw new SDPAPIException("sdp.msp.admin.requester.cannot.change.as.technician", 4001,"Change_as_technician");
		}
	}

	protected void validateAndPreProcessChangeAsUserOperation(Long techId) throws Exception {
		// Change-as-user is allowed in organization-user-as-contact mode, or while a helpdesk is
		// being created or updated.
		if(!isOrganizationUserAsContact() && !MDHSettings.getInstance().isHelpDeskCreationInProcess() && !MDHSettings.getInstance().isHelpDeskUpdateInProcess()){
			throw new SDPAPIException("sdp.api.user.change.as.user.not.allowed", 4007,"Change_as_user");
		}
	}

	protected void changeAsUserOperationBuildSpecific(String[] technicianIds) throws Exception{
		if(isOrganizationUserAsContact()){
			// Each ID must be a numeric string (Long.valueOf throws otherwise); technicians with
			// no account are mapped to the MSP organization account.
			for(String techIdStr:technicianIds){
				Long entityId = Long.valueOf(techIdStr);
				Long techAccountId = AccountUtil.getInstance().getRequesterAccount(entityId);
				if(techAccountId == null){
					DataObject dObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().constructDataObject();
					Row row = new Row("RequesterAccountMapping");
					row.set("USERID", entityId);
					row.set("ACCOUNTID", AccountUtil.getInstance().getMSPOrganization());
					dObj.addRow(row);
					ResourcesUtil.getInstance().add(dObj);
				}
			}
		}
	}

	protected void changeAsTechnicianOperationBuildSpecific(long entityId) throws Exception{
	}

	/**
	 * A user whose type ID is null is not an organization user, since equals(null) is false.
	 */
	protected boolean isOrganizationUserType(Long userId) throws Exception
	{
		Long userTypeId=MSPUserAPIUtil.getInstance().getSDUserTypeID(userId);
		Long orgUserTypeId=MSPUserAPIUtil.getInstance().getSDUserTypeID("OrganizationUser");
		return orgUserTypeId.equals(userTypeId);
	}

	@Override
	public Boolean isOrganizationUserAsContact() throws Exception
	{
		// Organization users count as contacts only when the RequesterFeatures/ContactSearch value
		// is exactly "All".
		String value=GlobalConfigUtil.getInstance().getGlobalConfigValue("ContactSearch", "RequesterFeatures");
		if(value != null && value.equals("All")){
			return true;
		}
		return false;
	}
	@Override
	public Criteria getBaseCriteriaForAllowedValues(Criteria baseCri, Entity referringEntity, Field referringField, ArrayList<Join> joins, Object thisEntityObj, APIRequest apiRequest, Entity entity) throws Exception 
	{
		Criteria cri = super.getBaseCriteriaForAllowedValues(baseCri, referringEntity, referringField, joins, thisEntityObj, apiRequest, entity);
		Criteria cr ;
		// Entities other than orguser and technician allow contacts, plus organization users in
		// organization-user-as-contact mode; orguser and technician allow organization users only.
		if(!"orguser".equals(entity.getName()) && !"technician".equals(entity.getName())){
    		Criteria contactCrit = new Criteria(Column.getColumn("SDUser", "TYPEID"),getSDUserTypeID("Contact"), Criteria.EQUAL);
    		Criteria orgUserCrit = new Criteria(Column.getColumn("SDUser", "TYPEID"),getSDUserTypeID("OrganizationUser"), Criteria.EQUAL);

			if(isOrganizationUserAsContact()) {
    			cr = contactCrit.or(orgUserCrit);
			}
			else {
				cr = contactCrit;
			}
		}else{
			cr = new Criteria(Column.getColumn("SDUser", "TYPEID"),getSDUserTypeID("OrganizationUser"), Criteria.EQUAL);
		}
		// A SCPSalesRep caller picking users is limited to requesters mapped to that sales rep's
		// accounts.
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SCPSalesRep")) 
		{
			if (entity != null && entity.getName().equals("user")) 
			{
				HashSet<Long> accountIds = new HashSet<Long>(AccountUtil.getInstance().getSalesRepAccounts(APIContext.getLoggedInUserId()).keySet());
				Criteria requesterAssociatedCriteria = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"),
						accountIds.toArray(new Long[0]), Criteria.IN);
				cr = APIFrameworkUtil.mergeCriteria(cr, requesterAssociatedCriteria);

			}
		}
        String placeholder = referringField.getDefaultValue();
        // When the field defaults to created_by, current_user or updated_by, the requesting user
        // is ORed in, so they stay selectable even outside the filters above.
        if(placeholder!=null &&  (placeholder.contains("created_by") || placeholder.contains("current_user") || placeholder.contains("updated_by"))) 
        {
        	cr = cr.or(new Criteria(Column.getColumn("AaaUser", "USER_ID"), apiRequest.userId, Criteria.EQUAL));
        }
		// The type filter is ANDed onto the parent's criteria, or used alone when the parent gives
		// none.
		if(cri!=null)
		{
			cri =  cri.and(cr);
		}
		else
		{
			cri = cr;
		}
        return cri;
	}

	public Boolean isOrgContactExistInThreadLocalPortal() throws Exception {
		// Counts active PortalUsers rows whose user is an organization user with no
		// PortalTechnicians row; true when the count is above zero.
		SelectQuery sql = new SelectQueryImpl(Table.getTable("PortalUsers"));
		sql.addSelectColumn(Column.getColumn("SDUser", "USERID").count());
		sql.addJoin(new Join("PortalUsers", "SDUser", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
		sql.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));
		sql.addJoin(new Join("SDUser", "SDUserType", new String[]{"TYPEID"}, new String[]{"TYPEID"}, Join.LEFT_JOIN));
		Criteria crit = new Criteria(Column.getColumn("PortalTechnicians","ID"),null,Criteria.EQUAL);
		crit = crit.and(new Criteria(Column.getColumn("PortalUsers","STATUS"),"ACTIVE",Criteria.EQUAL));
		crit = crit.and(new Criteria(Column.getColumn("SDUser", "TYPEID"), getSDUserTypeID("OrganizationUser"), Criteria.EQUAL));
		sql.setCriteria(crit);

		Long cnt = DBUtilities.getInstance().executeAndGetCountFromDB(sql, 1);

		return cnt > 0L;
	}
	public Boolean isAuthorizedForDissociateUser(APIRequest request) throws Exception{
		// The system user may always dissociate; other callers need the DeleteRequester role.
		if(ServiceDeskUtil.getInstance().getSystemUser().equals(request.userId)) {
			return true;
		}
		return isAuthorizedForDissociateUser();
	}

	@Override
	public void transformEntityJSONForGet(APIRequest apiRequest, EntityBeanObject entityJSON, Entity entity, ListInfo listInfo) throws Exception 
	{
		// can_generate_authtoken is removed from user records before the parent transform runs.
		if(entity.getName().equals("user") && entityJSON.has("can_generate_authtoken")) {
			entityJSON.remove("can_generate_authtoken");
		}
		super.transformEntityJSONForGet(apiRequest, entityJSON, entity, listInfo);
	}

	public boolean isAllowedtoSendPwdResetLink(Long userId)throws Exception{
		// In an MDH setup, a reset link may be sent only by an SDOrgAdmin or to a contact; outside
		// MDH it is always allowed.
		if(MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && !ServiceDeskUtil.getInstance().isContact(userId)){
			return false;
		}
		return true;
	}

	@Override
	protected Long updatePortalOwnerLicenseValidation(ArrayList<Long> removedUserIds, ArrayList<Long> criteriaMatchedUserIds, ArrayList<Long> addedUserIds, Long helpdeskId) throws Exception{
		if(!ServiceDeskUtil.isSCPGlobalTechCountLicense()) {
			return super.updatePortalOwnerLicenseValidation(removedUserIds, criteriaMatchedUserIds, addedUserIds, helpdeskId);
		}
		// Removed owners who still match the portal criteria keep their place and are not
		// subtracted.
		ArrayList<Long> notMatchedUsers = new ArrayList<Long>(removedUserIds);
		notMatchedUsers.removeAll(criteriaMatchedUserIds);
		Long orgTechCount = (long) MDHLicense.getInstance().getTechnicianCount(helpdeskId);
		HashMap<Long,Long> loginTechIdToPortalCount = SCPMDHLicense.getInstance().getTechniciansToNumberOfPortalsAvailable();
		for(Long ownerUserId:addedUserIds){
			if(!loginTechIdToPortalCount.containsKey(ownerUserId)) {
				orgTechCount++;
			}
		}
		for(Long ownerUserId:notMatchedUsers){
			if(loginTechIdToPortalCount.get(ownerUserId) == 1) {
				orgTechCount--;
			}
		}
		return orgTechCount;
	}
}
