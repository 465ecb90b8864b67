/*
 * Trims and adjusts one account's JSON after the base transformation, but only when an API request
 * is in context. The caller's roles decide how much of the record survives: everything, the
 * configured account fields, or just id and name. SCP licenses strip more fields. On MDH setups a
 * true has_attachments flag is checked against the AccountAttachments table. The global account
 * groups are appended to any account_group list. Field trimming runs before the attachment check
 * and the account group step, so keys removed there are never re-added or corrected.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPAccountGroupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.logging.Logger;

import org.json.JSONArray;

public class AccountTransformer extends EntityTransformer {

	private static Logger logger = Logger.getLogger(AccountTransformer.class.getName());

	public AccountTransformer(Entity entity) {
		super(entity);
	}


	@Override
	public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {	
		// The base transformation runs first so that the trimming below works on the fully built
		// JSON.
		super.transformEntityJSON(entityJson, listInfo, additionalInfo, navInfo);
		APIRequest apiRequest = APIContext.getAPIRequest();
		if(apiRequest == null) {
			return;
		}

		if(ServiceDeskUtil.isSCPLicense()) {
			AccountAPIUtil.getInstance().removeUnwantedFieldsForSCP(entityJson, apiRequest);
		}

		removeFieldsFromResponse(apiRequest, entityJson);

		if(MDHSettings.getInstance().isMDHSetup() && "account".equalsIgnoreCase(apiRequest.entity.getName())){
			// The flag counts as set only when the key exists, is not null and is true, so a
			// missing or null flag skips the database lookup.
			boolean hasAttachments = entityJson.has("has_attachments") && !entityJson.isNull("has_attachments") && entityJson.getBoolean("has_attachments");
			if(hasAttachments){
				DataObject attDob = DataAccessUtil.getInstance().get("AccountAttachments", new Criteria(Column.getColumn("AccountAttachments", "ACCOUNTID"), entityJson.getId(), Criteria.EQUAL));
				if(attDob.isEmpty()){
					// Claimed attachments with no AccountAttachments row for this account id are
					// reported as false.
					entityJson.put("has_attachments",false);
				}
			}
		}
		AccountAPIUtil.getInstance().handleResponseForAccountComponent(entityJson, apiRequest);
		// Global groups are appended only when account_group survived trimming. A null or
		// non-array value is replaced by an empty array. The field is rewritten only when there
		// are global groups, so an empty placeholder is never added.
		if( entityJson.has("account_group") ){	
			JSONArray accountGroups = entityJson.optJSONArray("account_group");
			if(accountGroups == null) {
				accountGroups = new JSONArray();
			}
			JSONArray globalAGs = MSPAccountGroupUtil.getInstance().getGlobalAGs();
			if( !globalAGs.isEmpty()) {
				accountGroups.putAll(globalAGs);
				entityJson.put("account_group",accountGroups);
			}
		}
	}

	/**
	 * Returns one of three modes. Internal requests, the system user, or holders of ViewAccounts
	 * get "all", or "confFields" when showOnlyConfiguredFields holds. Holders of only
	 * ViewAccountInfo get "confFields". Everyone else gets "IdAndName".
	 */
	private String getFieldsToShow(APIRequest apiRequest) throws Exception {
		String fieldsToShow = "IdAndName";

		if(apiRequest.isInternalReq || ServiceDeskUtil.getInstance().isSystemUserInAPI()
				|| ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts", apiRequest.userId)) {
			if(AccountAPIUtil.getInstance().showOnlyConfiguredFields(apiRequest)){
				fieldsToShow = "confFields";
			}
			else{
				fieldsToShow = "all";
			}
		}
		else if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccountInfo", apiRequest.userId)) {
			fieldsToShow = "confFields";
		}
		return fieldsToShow;
	}

	private void removeFieldsFromResponse(APIRequest apiRequest, EntityBeanObject entityJson) throws Exception {
		// List requests are left untouched here; a null authInfo counts as a single-record
		// request.
		if(apiRequest != null && (apiRequest.authInfo == null || !apiRequest.authInfo.isGetList)) {
			String fieldsToShow = getFieldsToShow(apiRequest);
			if("all".equals(fieldsToShow)) {
				return;
			}
			LinkedHashSet<String> confFields;
			if("confFields".equals(fieldsToShow)){
				// accountudf_fields is added to the set so the UDF container survives the
				// top-level filter and its own keys can be filtered separately.
				confFields = AccountUtil.getInstance().getConfiguredAccFieldsForAPI();
				confFields.add("id");
				confFields.add("name");
				confFields.add("ciid");
				confFields.add("accountudf_fields");
				confFields.add("advisory");
			}
			else{
				confFields = new LinkedHashSet<>();
				// "IdAndName" is the only other value getFieldsToShow returns, so this set is
				// always id and name.
				if("IdAndName".equals(fieldsToShow)) {
					confFields.add("id");
					confFields.add("name");
				}
			}

			// Every top-level key outside the allowed set is dropped.
			entityJson.keySet().removeIf(key -> !confFields.contains(key));

			if(entityJson.has("accountudf_fields") && !entityJson.getJSONObject("accountudf_fields").isEmpty()) {
				// UDF keys are kept only if their own names are in the same allowed set.
				entityJson.getJSONObject("accountudf_fields").keySet().removeIf(key -> !confFields.contains(key));
			}
			// An empty UDF object is removed rather than returned as {}.
			if(entityJson.has("accountudf_fields") && entityJson.getJSONObject("accountudf_fields").isEmpty()){
				entityJson.remove("accountudf_fields");
			}
		}
	}
}
