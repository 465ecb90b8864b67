/*
 * Account helpers for the v3 API layer, shared through one lazily created instance. They decide
 * which account a user may name in a request, and whether the user may add, read, change or delete
 * account records. They fill the DataObject rows that an account add or edit needs, and trim or
 * reshape account beans and JSON according to the license. They also build and replace
 * "${account....}" placeholders and narrow list queries to a user's accounts. Most branches test
 * ServiceDeskUtil.isSCPLicense() or isMSPLicense() first and then the caller's role, and several
 * methods read the current request from APIContext, so that request must already be set on the
 * thread.
 */
package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.entity.FieldType;
import com.calvodex.sdpod.v3api.handlerimpl.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handlerimpl.UDFValueHandler;
import com.calvodex.sdpod.v3api.utils.CMDBApiUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.contract.util.MSPContractUtil;
import com.calvodex.servicedesk.project.config.MSPProjectConfigUtil;
import com.calvodex.servicedesk.purchase.repository.MSPPurchaseRequestRepository;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONObject;

public class AccountAPIUtil {

	/**
	 * The single shared instance, built on the first getInstance call; the class keeps no other
	 * instance state, so every caller gets the same behaviour.
	 */
	private static AccountAPIUtil accountAPIUtil = null;

	/**
	 * Creates the instance on first use and returns the same object afterwards.
	 */
	public static AccountAPIUtil getInstance() throws Exception {
		if (accountAPIUtil == null) {
			accountAPIUtil = new AccountAPIUtil();
		}
		return accountAPIUtil;
	}

	private static Logger logger = Logger.getLogger(AccountAPIUtil.class.getName());

	/**
	 * Validates that the user may use the given account and returns its id, or null if not permitted.
	 * @param accountJSON - account given by id or by name
	 * @param currentAccId - This is the account id of the entity (request/problem/...) whose account name is being edited.
	 * @param userId - user whose access to the account is checked
	 * @return the validated account id, or null
	 * @throws Exception
	 */
	public Long validateAndGetAccountIdForAPI(JSONObject accountJSON, Long currentAccId, Long userId) throws Exception {
		// -1 marks "no id given". When an id is present the name is never looked at, so an id
		// always takes precedence over a name.
		long accountId = accountJSON.optLong("id", -1);
		String accountName = accountJSON.optString("name", null);
		// Only the String "true" counts as a scheduled run in the checks below.
		Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");

		Long accIdToReturn = null;
		// Boxed Boolean, unboxed in each condition below; a null from isTechnicianCheck would
		// throw when unboxed.
		Boolean isTechnician = ServiceDeskUtil.getInstance().isTechnicianCheck(userId);

		Boolean forDefaultSite = false;
		APIRequest apiRequest = APIContext.getAPIRequest();
		// The default-site exemption is only considered outside the SCP license, and only when an
		// API request is bound to the thread.
		if (apiRequest != null && !ServiceDeskUtil.isSCPLicense()) {
			forDefaultSite = isRequestForDefaultSiteCreation(apiRequest);
		}

		if (accountId != -1) {
			// Default-site creation during an account add, scheduled runs and the system user get
			// the id back with no membership check at all.
			if (forDefaultSite || "true".equals(isSchedule) || userId.equals(ServiceDeskUtil.getInstance().getSystemUser())) {
				return accountId;
			}

			// Keeping the entity's current account is always allowed, so an edit that resends the
			// same account id passes for any user.
			if (currentAccId != null && currentAccId.equals(accountId)) {
				accIdToReturn = accountId;
			}
			else if (ServiceDeskUtil.isSCPLicense() && (isTechnician)) {
				// Under SCP a technician may use any account id.
				accIdToReturn = accountId;
			}
			else if (ServiceDeskUtil.isSCPLicense() && ServiceDeskUtil.getInstance().isSalesRepSDUserType(userId)) {
				// An SCP sales rep may only use accounts on which they are the assigned sales rep.
				if (userId.equals(AccountUtil.getInstance().getSalesRepForAccountId(accountId))) {
					accIdToReturn = accountId;
				}
			}
			else if (isTechnician) {
				// A technician outside SCP must have the account in getUserAccounts; for example,
				// accounts [5, 9] accept id 9 and reject id 7. The primitive id is boxed to Long
				// for contains.
				ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts(userId);
				if (userAccounts.contains(accountId)) {
					accIdToReturn = accountId;
				}
			} else {
				// A requester may only name their own requester account; the Long is unboxed, so
				// the comparison is by value.
				Long reqAccountId = AccountUtil.getInstance().getRequesterAccount(userId);
				if (reqAccountId != null && reqAccountId == accountId) {
					accIdToReturn = accountId;
				}
			}

		} else if (accountName != null) {

			// By name under SCP, the lookup is case-insensitive through the lowercased name. A
			// technician gets whatever id the lookup returns, while a sales rep gets it only when
			// they are the account's sales rep.
			if (ServiceDeskUtil.isSCPLicense() && ((isTechnician) || ServiceDeskUtil.getInstance().isSalesRepSDUserType(userId))) {
				Long accId = AccountUtil.getInstance().getMSPAccountIdLowerCase(accountName.toLowerCase());

				if (isTechnician || userId.equals(AccountUtil.getInstance().getSalesRepForAccountId(accId))) {
					accIdToReturn = accId;
				}
			}
			else if (forDefaultSite || isTechnician || (isSchedule != null && isSchedule.equals("true"))) {	//Look the account up by name among all accounts of the user
				// The first entry whose name matches ignoring case wins, so when two accounts
				// share a name the map's iteration order decides which id is returned.
				Map<Long, String> accountsMap = AccountUtil.getInstance().getAllAccounts(userId);

				for(Map.Entry<Long, String> entry : accountsMap.entrySet()){

					if(accountName.equalsIgnoreCase(entry.getValue())){
						accIdToReturn = entry.getKey();
						break;
					}
				}
			}
			else {
				// A requester's name must match their own account name ignoring case; the id
				// returned is the requester account id, not the result of a name lookup.
				Long reqAccountId = AccountUtil.getInstance().getRequesterAccount(userId);
				String reqAccName = AccountUtil.getInstance().getRequesterAccountName(userId);
				if (accountName.equalsIgnoreCase(reqAccName)) {
					accIdToReturn = reqAccountId;
				}
			}

		}

		// Null covers a denied id, an unknown name, and input that has neither an id nor a name.
		return accIdToReturn;
	}

	/**
	 * For ADD the bean must carry an account that validateAndGetAccountIdForAPI accepts (error
	 * 4012 if missing, 4001 if rejected). For UPDATE any diff on "account" is rejected with 4001,
	 * so an account cannot be changed, and the old bean's account id is returned. Any other
	 * operation returns null.
	 */
	public Long validateAccountInBean(EntityBeanObject oldBean, EntityBeanObject newBean, APIRequest apiRequest) throws Exception {

		Long accountId = null;
		if (apiRequest.operation.equals(EntityOperation.ADD)) {
			if (!newBean.has("account")) {
				throw new SDPAPIException("sdp.api.security.exception.value.notpresent", 4012, "account");
			}
			accountId = validateAndGetAccountIdForAPI(newBean.getJSONObject("account"), null, apiRequest.userId);
			if (accountId == null) {
				throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg", "account", 4001, "account");
			}
		} else if (apiRequest.operation.equals(EntityOperation.UPDATE)) {
			Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
			if (diff.containsKey("account")) {
				throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg", "account", 4001, "account");
			}
			if (oldBean.has("account")) {
				JSONObject accJson = oldBean.getJSONObject("account");
				// getLong throws if the stored account object has no numeric id.
				accountId = accJson.getLong("id");
			}
		}
		return accountId;
	}

	/**
	 * Applies only to ADD: it resolves the account (taking a given accountId as is), records it in
	 * both AccountUtil's and AccountThreadLocal's thread-local storage, and strips "account" from
	 * the bean. If the id stays null, the bean and the thread locals are left untouched.
	 */
	public void setThreadLocalAndRemoveAccountFromBean(APIRequest apiRequest, EntityBeanObject newBean, Long accountId) throws Exception {

		if (apiRequest.operation == EntityOperation.ADD ) {
			if (accountId == null && newBean.has("account")) {
				JSONObject accJson = newBean.getJSONObject("account");
				accountId = validateAndGetAccountIdForAPI(accJson, null, apiRequest.userId);
			}

			if (accountId != null) {
				AccountUtil.getInstance().setThreadLocalAccount(accountId);
				AccountThreadLocal.setAccountId(accountId);
				newBean.remove("account");
			}
		}
	}

	/**
	 * Steps run in this order: copy the account name into SDOrganization, set ORG_ID on
	 * AccountDefinition, add the postal and contact link rows, then set the country. Each step is
	 * skipped when its tables are absent from the DataObject.
	 */
	public void accountAddHanlder(APIRequest apiRequest, DataObject dob, Object accountId, String accountName) throws Exception {
		setAccountNameInSDOrganization(dob);
		setAccountIdInAccountDefinition(dob, accountId);
		addPostalAddressRow(dob, accountId);
		addContactInfoRow(dob, accountId);
		setCountryInPostalAddressTable(dob, apiRequest.inputData.getBeanObjectInInput());

		if (ServiceDeskUtil.isSCPLicense() && (!apiRequest.entity.getName().equalsIgnoreCase("subaccount"))) { //Portal Accounts

			// accountId must print as a number, because it goes through toString and Long.valueOf;
			// under SCP, portal accounts (anything but subaccount) also get their topic group
			// mapping rows merged in.
			DataObject tgDo  = AccountUtil.getInstance().getTopicGroupsAccountMappingDO(Long.valueOf(accountId.toString()));
			dob.merge(tgDo);
		}
	}

	/**
	 * An edit only touches SDOrganization's name and the postal country, and only when the field
	 * diff shows that field changed.
	 */
	public void accountEditHandler(APIRequest apiRequest, DataObject dob, EntityBeanObject inputBean, Map<String, FieldDiff> fieldDiff) throws Exception {
		if (fieldDiff.containsKey("name")) {
			setAccountNameInSDOrganization(dob);
		}

		if (fieldDiff.containsKey("country")) {
			setCountryInPostalAddressTable(dob, inputBean);
		}
	}

	private void setAccountNameInSDOrganization(DataObject dObj) throws Exception {
		// Both tables must be present; the first AccountDefinition ORG_NAME is copied onto the
		// first SDOrganization row so the two names stay equal.
		if (dObj.containsTable("SDOrganization") && dObj.containsTable("AccountDefinition")) {
			String accName = dObj.getFirstValue("AccountDefinition", "ORG_NAME").toString();
			Row r = dObj.getFirstRow("SDOrganization");
			r.set("NAME", accName);
			dObj.updateRow(r);
		}
	}

	private void setAccountIdInAccountDefinition(DataObject dObj, Object accountId) throws Exception {
		if (dObj.containsTable("AccountDefinition") && dObj.containsTable("SDOrganization")) {
			// Links the first AccountDefinition row to the organization id given by the caller.
			Row r = dObj.getFirstRow("AccountDefinition");
			r.set("ORG_ID", accountId);
			dObj.updateRow(r);
		}
	}

	/**
	 * A missing or JSON-null "country" leaves the address unchanged. A name is used as sent and
	 * wins over an id, an id must be a key of getAllCountries or error 4001 is thrown, and an
	 * object with neither key changes nothing. For example, {"id": 3} with 3 in the map stores
	 * that country's name.
	 */
	private void setCountryInPostalAddressTable(DataObject dObj, EntityBeanObject inputBean) throws Exception {
		if (dObj.containsTable("AaaPostalAddress")) {
			if (!inputBean.has("country") || inputBean.isNull("country")) {
				return;
			}

			JSONObject countryObj = inputBean.getJSONObject("country");
			String countryName = null;
			if (countryObj.has("name")) {
				countryName = countryObj.getString("name");
			} else if (countryObj.has("id")) {
				Long countryId = countryObj.getLong("id");
				if (!AccountUtil.getInstance().getAllCountries().containsKey(countryId)) {
					throw new SDPAPIException("sdp.security.settings.api.invalid.json.value.errmsg", "country", 4001, "country");
				}
				countryName = AccountUtil.getInstance().getAllCountries().get(countryId).toString();
			}

			if (countryName != null) {
				Row r = dObj.getFirstRow("AaaPostalAddress");
				r.set("COUNTRY", countryName);
				dObj.updateRow(r);
			}
		}
	}

	private void addPostalAddressRow(DataObject dObj, Object accountId) throws Exception {
		if (dObj.containsTable("AaaPostalAddress") && dObj.containsTable("SDOrganization")) {
			// Adds an SDOrgPostalAddr join row that pairs the organization id with the
			// POSTALADDR_ID of the first AaaPostalAddress row, so this must run after that row
			// exists in the DataObject.
			Row postalAdress = new Row("SDOrgPostalAddr");
			postalAdress.set("ORG_ID", accountId);
			postalAdress.set("POSTALADDR_ID", dObj.getFirstValue("AaaPostalAddress", "POSTALADDR_ID"));
			dObj.addRow(postalAdress);
		}
	}

	private void addContactInfoRow(DataObject dObj, Object accountId) throws Exception {
		if (dObj.containsTable("AaaContactInfo") && dObj.containsTable("SDOrganization")) {
			// Same pairing for contact info: an SDOrgContactInfo row carrying the organization id
			// and the first AaaContactInfo CONTACTINFO_ID.
			Row contactInfo = new Row("SDOrgContactInfo");
			contactInfo.set("ORG_ID", accountId);
			contactInfo.set("CONTACTINFO_ID", dObj.getFirstValue("AaaContactInfo", "CONTACTINFO_ID"));
			dObj.addRow(contactInfo);
		}
	}

	/**
	 * Reuses the first PortalAccounts row if the DataObject already has one, otherwise adds a new
	 * row. Either way it stamps CIID, ACCOUNTID and the helpdesk taken from MDHThreadLocal.
	 */
	public void addOrUpdatePortalAccountsTable(DataObject dObj, Object ciid, Object accountId) throws Exception{

		Row portalRow = null;
		boolean updateRow = false;
		if (dObj.containsTable("PortalAccounts")) {
			portalRow = dObj.getFirstRow("PortalAccounts");
			updateRow = true;
		} else {
			portalRow = new Row("PortalAccounts");
		}
		portalRow.set("CIID", ciid);
		portalRow.set("ACCOUNTID", accountId);
		portalRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		if (updateRow) {
			dObj.updateRow(portalRow);
		} else {
			dObj.addRow(portalRow);
		}
	}

	/**
	 * Skip-authorization policies and the system user are allowed straight away. Only the account,
	 * subaccount and account_advisory entities are checked; every other entity and operation
	 * returns true. ADD needs a create role. DELETE, UPDATE and GET first need every target
	 * account to be within the user's scope, then a role that depends on the operation.
	 */
	public boolean isAuthorized(EntityBeanObject eob, APIRequest apiRequest, AuthInfo info) throws Exception {

		if (apiRequest.requestPolicy.skipAuthorization) {
			return true;
		}

		if (ServiceDeskUtil.getInstance().isSystemUserInAPI()) {
			return true;
		}

		boolean isAuthorized = true;
		String entityName = apiRequest.entity.getName();
		if ("account".equalsIgnoreCase(entityName) || "subaccount".equalsIgnoreCase(entityName) || "account_advisory".equalsIgnoreCase(entityName)) {
			EntityOperation oper = apiRequest.operation;
			if (oper == EntityOperation.ADD) {
				if ("account_advisory".equalsIgnoreCase(entityName)) {
					// Adding an advisory is governed by ModifyAccounts rather than CreateAccounts.
					return ServiceDeskUtil.getInstance().isUserContainsRole("ModifyAccounts", apiRequest.userId);
				}
				if (ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
					// Under MSP, an account admin who is not SDAdmin gets the CreateAccount
					// setting from the SDAccountAdmin global config instead of a role. These two
					// role checks take no user id.
					return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("SDAccountAdmin", "CreateAccount");
				} else {
					return ServiceDeskUtil.getInstance().isUserContainsRole("CreateAccounts", apiRequest.userId);
				}
			} else if (oper == EntityOperation.DELETE || oper == EntityOperation.UPDATE || oper == EntityOperation.GET) {
				ArrayList<Long> accIds = new ArrayList<>();
				// Bulk ids and the single id are checked together. For account_advisory, only the
				// parent account from navigation is checked.
				if (apiRequest.isBulkOperation() && !"account_advisory".equalsIgnoreCase(entityName)) {
					// For bulk requests on account or subaccount, every entity id in the input
					// joins the list of accounts to check.
					Long[] ids = apiRequest.inputData.getEntityIDs();
					accIds.addAll(Arrays.asList(ids));
				}

				Long accId = null;
				if ("account_advisory".equalsIgnoreCase(entityName)) {
					// An advisory is scoped by the account it hangs under, taken from the
					// navigation parent id.
					accId = apiRequest.navigationInfo.getParentId();
				} else {
					// The bean's id is preferred; the request's entityId is used only when there
					// is no bean or the bean has no id.
					accId = (eob != null && eob.getId() != null) ? eob.getId() : apiRequest.entityId;
				}

				if (accId != null) {
					accIds.add(accId);
				}

				// With no ids collected, no check runs and isAuthorized stays true.
				if (!accIds.isEmpty()) {
					boolean isUserAllowedForAccount = false;
					if (ServiceDeskUtil.isSCPLicense() && ServiceDeskUtil.getInstance().isTechnician()) {
						// SCP technicians and SDAdmin users skip the per-account membership test.
						isUserAllowedForAccount = true;
					} else if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId)) {
						isUserAllowedForAccount = true;
					}

					if (!isUserAllowedForAccount) {
						Set userAccounts = new HashSet<>();
						// The membership set starts from the read-only account list of
						// ServiceDeskUtil's current user; a requester acting on a subaccount also
						// gets their own requester sub-account added.
						userAccounts.addAll(AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()));
						if (!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && "subaccount".equalsIgnoreCase(entityName)) {
							userAccounts.add(AccountUtil.getInstance().getRequesterSubAccount(apiRequest.userId));
						}
						// containsAll needs every id in scope, so one foreign id denies the whole
						// request. For example, ids [4, 7] against the set {4} gives false.
						isUserAllowedForAccount = userAccounts.containsAll(accIds);
					}

					if (isUserAllowedForAccount) {
						switch (oper) {
							case DELETE:
								if ("account_advisory".equalsIgnoreCase(entityName)) {
									// Deleting an advisory needs ModifyAccounts, the same role as
									// editing one; other deletes need DeleteAccounts.
									isAuthorized = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyAccounts", apiRequest.userId);
									break;
								}
								isAuthorized = ServiceDeskUtil.getInstance().isUserContainsRole("DeleteAccounts", apiRequest.userId);
								break;

							case UPDATE:
								isAuthorized = ServiceDeskUtil.getInstance().isUserContainsRole("ModifyAccounts", apiRequest.userId);
								break;

							case GET:
								// A null operation name becomes "" so the string switch below does
								// not throw.
								String operName = "";
								if (info.operationName != null) {
									operName = info.operationName;
								}

								// Only the named operations get_technicians and get_sites need an
								// extra role; any other GET is allowed once the scope check has
								// passed.
								switch (operName) {
									case "get_technicians":
										isAuthorized = ServiceDeskUtil.getInstance().isUserContainsRole("ViewTechnician", apiRequest.userId);
										break;

									case "get_sites":
										// get_sites checks the SDAdmin and EnableMaps roles
										// together, with false passed as the third argument.
										isAuthorized = ServiceDeskUtil.getInstance().isUserContainsRole(new String[] {
														"SDAdmin", "EnableMaps"
													},
													apiRequest.userId,
													false);
										break;

									default:
										break;
								}
								break;

							default:
								break;
						}
					} else {
						isAuthorized = false;
					}
				}
			}
		}
		return isAuthorized;
	}

	public void getModifiedGlobalAttachmentQuery (SelectQuery query, APIRequest apiRequest) throws Exception {

		// Acts only under SCP when list_info has search_fields.global. getBoolean throws if that
		// value is not a boolean.
		JSONObject listInfo = apiRequest.inputData.getListInfoJSON();
		if (ServiceDeskUtil.isSCPLicense() && listInfo != null && listInfo.has("search_fields")) {
			JSONObject searchObj = listInfo.getJSONObject("search_fields");
			if (searchObj.has("global")) {
				Boolean global = searchObj.getBoolean("global");
				Criteria global_crit = null;
				//Global attachments have no helpdesk
				if (global) {
					global_crit = new Criteria(Column.getColumn("SDeskAttachment", "HELPDESKID"), null, Criteria.EQUAL);
				} else {
					global_crit = new Criteria(Column.getColumn("SDeskAttachment", "HELPDESKID"), null, Criteria.NOT_EQUAL);
				}

				// The helpdesk condition is ANDed onto any existing criteria, so earlier filters
				// are kept.
				Criteria crit = query.getCriteria();
				if (crit != null) {
					crit = crit.and(global_crit);
				} else {
					crit = global_crit;
				}
				query.setCriteria(crit);
			}
		}
	}

	public ArrayList<String> getUnWantedFieldsForSCP(String entity) throws Exception {
		// Outside SCP the list is empty, so callers drop nothing. A subaccount also gets the three
		// sub-account fields, and account_manager is added when sales reps are disabled, so it can
		// appear twice; removal and contains checks both tolerate that.
		ArrayList<String> unwantedFields = new ArrayList();
		if (ServiceDeskUtil.isSCPLicense()) {

			unwantedFields.add("site");
			unwantedFields.add("loginurl");
			unwantedFields.add("loginweburl");
			unwantedFields.add("sendername");
			unwantedFields.add("supportmailaddress");
			unwantedFields.add("default_site");
			unwantedFields.add("pointofcontact");

			unwantedFields.add("head_logo");
			unwantedFields.add("log_logo");

			unwantedFields.add("dcmsp");
			if ("subaccount".equalsIgnoreCase(entity)) {
				unwantedFields.addAll(getUnwantedFieldsForSubAccount());
			}

			if (!FeatureConfigurator.IS_SALESREP_ENABLED) {
				unwantedFields.add("account_manager");
			}
		}
		return unwantedFields;
	}

	public ArrayList<String> getUnwantedFieldsForSubAccount() throws Exception {
		// A fixed list with no license check of its own; the method above adds it only under SCP.
		ArrayList<String> unwantedFields = new ArrayList();
		unwantedFields.add("ciid");
		unwantedFields.add("advisory");
		unwantedFields.add("account_manager");
		return unwantedFields;
	}

	public void removeUnwantedFieldsForSCP(JSONObject entityJson, APIRequest apiRequest) throws Exception {

		if (ServiceDeskUtil.isSCPLicense()) {
			String entityName = apiRequest.entity.getName();
			// Removes each listed key from the JSON in place; keys that are absent are simply
			// skipped by JSONObject.remove.
			ArrayList<String> unwantedFields = getUnWantedFieldsForSCP(entityName);
			for (String unwantedField : unwantedFields) {
				entityJson.remove(unwantedField);
			}
		}
	}

	public ArrayList<String> getFieldsToAddAsPartialFieldsInMetaInfo(String forStr, String entity) throws Exception {

		ArrayList<String> fields = new ArrayList();
		// Address and contact fields are offered as partial fields only for the two filter
		// contexts; any other forStr gives an empty list.
		if ("advanced_search_filter".equals(forStr) || "list_view_filter".equals(forStr)) {
			fields.add("city");
			fields.add("country");
			fields.add("doornumber");
			fields.add("emailid");
			fields.add("fax");
			fields.add("landline");
			fields.add("postalcode");
			fields.add("state");
			fields.add("weburl");
			fields.add("street");

			if (ServiceDeskUtil.isSCPLicense()) {
				fields.add("account_manager");
			}
		}
		return fields;
	}

	public void getAccountAppendedTextForClient(EntityBeanObject entityJSON) throws Exception {

		// Needs an API request on the thread, since requestPolicy is read without a null check.
		APIRequest apiRequest = APIContext.getAPIRequest();
		if (!apiRequest.requestPolicy.fromClient) {
			return;
		}

		// Only for client calls nested under a request, and only when both site and account are
		// present and not null. For example, account "Alpha", site "North" and name "IT" give
		// "Alpha > North > IT". getString throws if any of the three names is missing.
		if (apiRequest.navigationInfo != null && apiRequest.navigationInfo.getParentEntity() != null && "request".equalsIgnoreCase(apiRequest.navigationInfo.getParentEntity().getName())) {
			if (entityJSON.has("site") && !entityJSON.isNull("site")) {
				if (entityJSON.has("account") && !entityJSON.isNull("account")) {
					String siteName = entityJSON.getJSONObject("site").getString("name");
					String accountName = entityJSON.getJSONObject("account").getString("name");
					String depName = entityJSON.getString("name");
					String text = accountName + " > " + siteName + " > " + depName;
					entityJSON.put("text", text);
				}
			}
		}
	}

	public void includeAccountUDFFieldsInMap(HashMap map) throws Exception {
		if (map == null) {
			return;
		}

		// Only under MSP. Every attribute of the edited Account CI type becomes a placeholder key
		// whose value is the attribute label.
		if (ServiceDeskUtil.isMSPLicense()) {
			Long ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Account"));
			DataObject dob = CMDBUtil.getInstance().getCITypeAttrDOFromCache(ciTypeID);
			if (dob.containsTable("Attributes")) {

				Iterator it = dob.getRows("Attributes");
				while (it.hasNext()) {
					Row attrRow = (Row) it.next();
					String type = CMDBUtil.getInstance().getDataType((Integer) attrRow.get("DATATYPEID"));
					String apiKey = getAPIKeyName(type, attrRow.get("TYPEOFFIELD").toString(), (Long) attrRow.get("ATTRIBUTEID"));
					// DateTime attributes point at their display value. For example, a Long
					// single-line attribute with id 301 gives
					// "${account.accountudf_fields.udf_long_301}".
					apiKey = apiKey + ("DateTime".equals(type) ? ".display_value" : "");
					map.put("${account.accountudf_fields." + apiKey + "}", attrRow.getString("ATTRIBUTE"));
				}
			}
		}
	}

	/**
	 * Maps a data type and field kind to the UDF key prefix plus the attribute id, for example
	 * ("String", "pick-list", 12) gives "udf_pick_12". Only five combinations are recognised; any
	 * other pair returns null.
	 */
	public String getAPIKeyName(String dataType, String typeOfFieldId, Long attributeID) {
		String toReturn = null;
		//DateTime + Single Line
		if ("DateTime".equals(dataType) && "single-line".equals(typeOfFieldId)) {
			toReturn = "udf_date_" + attributeID;
		}
		//String + Pick List
		else if ("String".equals(dataType) && "pick-list".equals(typeOfFieldId)) {
			toReturn = "udf_pick_" + attributeID;
		}
		//String + Multi Line
		else if ("String".equals(dataType) && "multi-line".equals(typeOfFieldId)) {
			toReturn = "udf_mline_" + attributeID;
		}
		//Long + Single Line
		else if ("Long".equals(dataType) && "single-line".equals(typeOfFieldId)) {
			toReturn = "udf_long_" + attributeID;
		}
		//String + Single Line
		else if ("String".equals(dataType) && "single-line".equals(typeOfFieldId)) {
			toReturn = "udf_sline_" + attributeID;
		}
		return toReturn;
	}

	public void includeAccountDataInBean(EntityBeanObject bean, boolean includeUDFFields) throws Exception {
		// Replaces the account stub in the bean (for example just an id and a name) with the full
		// account bean loaded by id through the account handler. The UDF holder is dropped unless
		// includeUDFFields is set.
		if (bean.has("account") && !bean.isNull("account")) {

			EntityBeanObject eob = bean.getEntityBeanObject("account");
			DefaultEntityHandler defaultEntityHandler = (DefaultEntityHandler) Entity.getByName("account").getHandlerInstance();
			EntityBeanObject accEob = defaultEntityHandler.get(eob.getId());

			if (!includeUDFFields) {
				accEob.remove("accountudf_fields");
			}
			bean.put("account", accEob);
		}
	}

	private void removeUnconfiguredCIField(EntityBeanObject entityJson) throws Exception {
		// Acts only when the current request input has conf_fields set to true.
		if (APIContext.getAPIRequest() != null) {
			JSONObject inputData = APIContext.getAPIRequest().inputData.getInputJSON();
			if (inputData != null && inputData != null) {

				if (inputData.has("conf_fields") && inputData.getBoolean("conf_fields")) {

					if (entityJson.has("ci_accountci_fields")) {
						JSONObject udfFields = entityJson.getJSONObject("ci_accountci_fields");
						Set<String> udfKeys = udfFields.keySet();
						// Works on a copy of the keys, so the difference can be computed and the
						// live JSON edited inside the loop without changing the set being
						// iterated. Keys returned by getAccountCIConfFields are kept and all
						// others are removed.
						Set<String> udfKeysCopy = new HashSet<>(udfKeys);
						HashSet ciAddConfFields = AccountUtil.getInstance().getAccountCIConfFields(udfKeysCopy);
						udfKeysCopy.removeAll(ciAddConfFields);

						Iterator keysIter = udfKeysCopy.iterator();
						while (keysIter.hasNext()) {
							entityJson.getJSONObject("ci_accountci_fields").remove(keysIter.next().toString());

						}
						//An empty ci_accountci_fields object is not wanted by the client, so remove the field
						udfKeysCopy = entityJson.getJSONObject("ci_accountci_fields").keySet();
						// Re-reads the live key set after the removals; when nothing is left the
						// holder itself is dropped.
						if (udfKeysCopy.size() == 0) {
							entityJson.remove("ci_accountci_fields");
						}
					}
				}
			}
		}
	}

	public void addAccountCIAdditionalFieldsIntoBean(EntityBeanObject eob) throws Exception {
		//Outside SCP, load the account CI attributes for technicians and the system user
		if (!ServiceDeskUtil.isSCPLicense() && (ServiceDeskUtil.getInstance().isSystemUserInAPI() || ServiceDeskUtil.getInstance().isTechnician())) {
			// CI attribute data is loaded and then trimmed to the configured fields. The holder
			// rename below runs in every case, although it only has an effect under MSP.
			Long ciTypeID = CMDBUtil.getInstance().getCITypeId(CMDBUtil.getInstance().getEditedCIType("Account"));
			CMDBApiUtil.getInstance().getCIAttributesData(eob, ciTypeID, Entity.getByName("account"));
			removeUnconfiguredCIField(eob);
		}
		renameUDFHolderName(eob, "ci_accountci_fields", "accountudf_fields");
	}

	public void includeAccountFieldsInMap(ResourceBundle bnd, HashMap map, boolean inlcudeUDFFields, boolean appendAccount) throws Exception {
		// Defaults the entity to account and delegates to the overload that builds the default
		// exclusion list.
		includeAccountFieldsInMap(bnd, map, inlcudeUDFFields, appendAccount, "account");
	}

	public void includeAccountFieldsInMap(ResourceBundle bnd, HashMap map, boolean inlcudeUDFFields, boolean appendAccount, String entity) throws Exception {
		// By default this excludes the status, UDF holder, attachment flag, logo, timestamp, id,
		// URL, default-site and address fields; a fresh list is built on each call.
		ArrayList<String> defaultExcludeList = new ArrayList<>(Arrays.asList(new String[] {
						"inactive",
						"accountudf_fields",
						"has_attachments",
						"head_logo",
						"log_logo",
						"created_time",
						"lastupdatedtime",
						"dcmsp",
						"ciid",
						"id",
						"loginurl",
						"default_site",
						"doornumber",
						"city",
						"state",
						"landmark",
						"postalcode",
						"country",
						"street"
					}));

		includeAccountFieldsInMap(bnd, map, inlcudeUDFFields, appendAccount, entity, defaultExcludeList);
	}

	public void includeAccountFieldsInMap(ResourceBundle bnd, HashMap map, boolean inlcudeUDFFields, boolean appendAccount, String entity, ArrayList<String> excludeList) throws Exception {
		// Any entity other than account or subaccount is treated as account.
		if (!"account".equalsIgnoreCase(entity) && !"subaccount".equalsIgnoreCase(entity)) {
			entity = "account";
		}

		Entity accEntity = Entity.getByName(entity);
		List<Field> accFields = EntityFields.getFields(accEntity);
		if (excludeList == null) {
			excludeList = new ArrayList<>();
		}

		if (ServiceDeskUtil.isSCPLicense()) {
			// Under SCP the caller's excludeList is extended in place with the SCP fields, so a
			// list passed in comes back with them added.
			excludeList.addAll(getUnWantedFieldsForSCP(entity));
		}

		for (Field field : accFields) {
			// Collection and internal fields never get a placeholder.
			if (field.isCollection() || field.isInternal()) {
				continue;
			}

			// Under SCP with UDFs requested, the UDF holder expands into one entry per dynamic
			// field. Otherwise the holder falls to the else branch, where the default exclusion of
			// "accountudf_fields" drops it.
			if (ServiceDeskUtil.isSCPLicense() && field.isUDFFieldHolder() && inlcudeUDFFields) {
				Map<String, Field> udfFields = UDFValueHandler.getDynamicFields(field);
				for (Field udfField : udfFields.values()) {
					map.put(getAccountFieldKey(udfField), getAccountFieldDisplayName(bnd, false, udfField));
				}
			} else {

				String fieldName = field.getName();
				if (excludeList.contains(fieldName)) {
					continue;
				}
				map.put(getAccountFieldKey(field), getAccountFieldDisplayName(bnd, appendAccount, field));
			}
		}

		if (inlcudeUDFFields) {
			// UDF attributes of the account CI type are added afterwards; that step only does
			// anything under MSP.
			includeAccountUDFFieldsInMap(map);
		}
	}

	/**
	 * Key format is "${account." plus "accountudf_fields." for dynamic fields, then the name, then
	 * ".display_value" for date-times or ".name" for referenced fields, then "}". For example, a
	 * referenced account_manager gives "${account.account_manager.name}".
	 */
	private String getAccountFieldKey(Field field) throws Exception {
		String key = "${account.";
		if (field.isDynamicField()) {
			key = key + "accountudf_fields.";
		}
		key = key + field.getName();
		if (FieldType.DATETIME == field.getFieldType()) {
			key = key + ".display_value";
		} else if (FieldType.REFERED_FIELD == field.getFieldType()) {
			key = key + ".name";
		}
		key = key + "}";
		return key;
	}

	private String getAccountFieldDisplayName(ResourceBundle bnd, boolean appendAccount, Field field) throws Exception {

		String fieldName = field.getName();
		// With appendAccount, every field except name and account_manager is prefixed by the
		// bundle's account label and a space.
		String displayname = (!appendAccount  || "name".equalsIgnoreCase(fieldName) || "account_manager".equalsIgnoreCase(fieldName)) ? "" : bnd.getString("sdp.msp.common.account") + " ";

		if (field.isDynamicField()) {
			fieldName = field.getDisplayKey();
		}

		// A static field with a display key is looked up in the bundle. A dynamic field shows its
		// display key as literal text, and a field without a key shows its name.
		displayname = displayname + (field.getDisplayKey() != null && !field.isDynamicField() ? bnd.getString(field.getDisplayKey()) : fieldName);

		return displayname;
	}

	/**
	 * Returns true as soon as any one condition holds: conf_fields is true in the input or in
	 * list_info, the convenience operation is get_conffields or info, or the user has
	 * ViewAccountInfo without ViewAccounts and is not the system user. Missing input parts are
	 * replaced by empty JSON objects.
	 */
	public boolean showOnlyConfiguredFields(APIRequest apiRequest) throws Exception {

		JSONObject inputJson = new JSONObject();
		if (apiRequest.inputData != null && apiRequest.inputData.getInputJSON() != null) {
			inputJson = apiRequest.inputData.getInputJSON();
		}

		if (inputJson.has("conf_fields") && inputJson.getBoolean("conf_fields")) {
			return true;
		}

		JSONObject listInfoJson = new JSONObject();
		if (apiRequest.inputData != null && apiRequest.inputData.getListInfoJSON() != null) {
			listInfoJson = apiRequest.inputData.getListInfoJSON();
		}

		if (listInfoJson.has("conf_fields") && listInfoJson.getBoolean("conf_fields")) {
			return true;
		}

		if ("get_conffields".equalsIgnoreCase(apiRequest.convenienceOperationName) || "info".equalsIgnoreCase(apiRequest.convenienceOperationName)) {
			return true;
		}


		if (!ServiceDeskUtil.getInstance().isSystemUserInAPI() && !ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccounts", apiRequest.userId) && ServiceDeskUtil.getInstance().isUserContainsRole("ViewAccountInfo", apiRequest.userId)) {
			return true;
		} else {
			return false;
		}
	}

	public EntityBeanObject getSiteEobForDefaultSite(JSONObject siteObj) throws Exception {

		// A missing or blank setting, or "referAccountsDefaultSite", becomes "refer"; any other
		// value is used as the mode as it is.
		String defSiteConf = GlobalConfigUtil.getInstance().getGlobalConfigValue("DefaultSiteSettings", "SiteSettings");
		if (defSiteConf == null || "".equals(defSiteConf.trim()) || "referAccountsDefaultSite".equalsIgnoreCase(defSiteConf)) {
			defSiteConf = "refer";
		}

		EntityBeanObject siteeob = EntityBeanObject.getNewBeanObject(Entity.getByName("site"));
		siteeob.put("name", siteObj.getString("name"));
		if (siteObj.has("region")) {
			EntityBeanObject regionJson = EntityBeanObject.getNewBeanObject(Entity.getByName("region"), siteObj.getJSONObject("region"));
			siteeob.put("region", regionJson);
		}

		// The same modeJson object is stored under five settings keys, because put stores the
		// reference.
		JSONObject settingsJson = new JSONObject();
		JSONObject modeJson = new JSONObject();

		modeJson.put("mode", defSiteConf);
		settingsJson.put("holidays", modeJson);
		settingsJson.put("technicians", modeJson);
		settingsJson.put("business_rules", modeJson);
		settingsJson.put("groups", modeJson);
		settingsJson.put("sla", modeJson);

		//For site settings such as department
		if ("refer".equalsIgnoreCase(defSiteConf)) {
			// In refer mode, departments get a new "custom" object, and modeJson now points at
			// that object.
			modeJson = new JSONObject();
			modeJson.put("mode", "custom");
		}
		settingsJson.put("departments", modeJson);

		//For site settings such as operational hours
		if ("copy".equalsIgnoreCase(defSiteConf)) {
			// In copy mode operational hours refer instead. Traced: "copy" gives copy for the
			// first five settings and departments, and refer for operational hours, while "refer"
			// gives refer for the five and custom for both departments and operational hours.
			modeJson = new JSONObject();
			modeJson.put("mode", "refer");
		}
		settingsJson.put("operational_hours", modeJson);

		siteeob.put("settings", settingsJson);

		return siteeob;
	}

	public boolean isRequestForDefaultSiteCreation(APIRequest apiRequest) throws Exception {
		//Default site creation while an account is being added
		//Cases:
		//1. Sub request
		//2. ADD operation
		//3. Site entity
		//4. Parent field is default_site
		//5. Parent is ADD operation
		//6. Parent entity is account

		if (!apiRequest.isSubRequest()) {
			// All six conditions listed above must hold; each early return reports false.
			return false;
		}

		if (apiRequest.operation != EntityOperation.ADD) {
			return false;
		}

		if (!"site".equalsIgnoreCase(apiRequest.entity.getName())) {
			return false;
		}

		// The casts assume that a request reporting isSubRequest is an APIRequest.SubApiRequest.
		if (!((APIRequest.SubApiRequest) apiRequest).parentField.getName().equalsIgnoreCase("default_site")) {
			return false;
		}

		APIRequest parentRequest = ((APIRequest.SubApiRequest) apiRequest).getParentRequest();
		if (parentRequest.operation != EntityOperation.ADD) {
			return false;
		}

		if (!"account".equalsIgnoreCase(parentRequest.entity.getName())) {
			return false;
		}
		return true;

	} //End of isRequestForDefaultSiteCreation

	public void renameUDFHolderName(EntityBeanObject eob, String fieldToBeReplaced, String replaceWith) throws Exception {

		//In MSP, move the value of the UDF holder field under the name replaceWith
		if (ServiceDeskUtil.isMSPLicense()) {
			// Only under MSP: the value is moved to the new key and the old key is removed, so the
			// bean never keeps both.
			if (eob.has(fieldToBeReplaced)) {
				eob.put(replaceWith, eob.get(fieldToBeReplaced));
				eob.remove(fieldToBeReplaced);
			}
		}
	}

	public String replaceAccountDollarVariables(String data, EntityBeanObject accEob) throws Exception {

		// Replaces only when the text has an account placeholder and the bean is present and not
		// empty; otherwise the text is returned as it came.
		if (data.contains("${account.") && accEob != null && accEob != JSONObject.NULL && !accEob.isEmpty()) {

			DefaultEntityHandler defaultEntityHandler = (DefaultEntityHandler) Entity.getByName("account").getHandlerInstance();
			data = defaultEntityHandler.replaceVariables(accEob.getId(), data, accEob, true);
		}

		return data;
	}

	public String replaceAccountDollarVariables(String data, Long accId) throws Exception {
		if (data.contains("${account.")) {

			// The account bean is fetched only when a placeholder is present, so text without one
			// costs no lookup.
			return replaceAccountDollarVariables(data, getAccountEntityBeanFromAccountId(accId));
		}
		return data;
	}

	public EntityBeanObject getAccountEntityBeanFromAccountId(Long accId) throws Exception {
		// Loads the account bean by id through the account entity's DefaultEntityHandler.
		DefaultEntityHandler defaultEntityHandler = (DefaultEntityHandler) Entity.getByName("account").getHandlerInstance();
		return defaultEntityHandler.get(accId);
	}

	public String replaceAccountDollarVariables(String data, String module, Long moduleId) throws Exception {

		if (data.contains("${account.")) {

			Long accId = null;
			// Problem and change records resolve through getEntityAccountID. Project, purchase
			// order and contract use their own lookups, a purchase request goes through its site's
			// account, and any other module leaves accId null, so the text is returned unchanged.
			if (!("problem".equalsIgnoreCase(module) || "change".equalsIgnoreCase(module))) {
				if ("project".equalsIgnoreCase(module)) {
					accId = MSPProjectConfigUtil.getInstance().getProjectAccountID(moduleId);
				} else if ("purchase_request".equalsIgnoreCase(module)) {
					Long siteID = MSPPurchaseRequestRepository.getInstance().getPurchaseRequestSiteId(moduleId);
					accId = AccountUtil.getInstance().getAccountForSite(siteID);

				} else if ("purchase_order".equalsIgnoreCase(module)) {
					accId = MSPDeskUtil.getInstance().getPOAccountId(moduleId);
				} else if ("contract".equalsIgnoreCase(module)) {
					accId = MSPContractUtil.getInstance().getContractAccountID(moduleId);
				}

			}
			else {
				accId = MSPDeskUtil.getInstance().getEntityAccountID(module, moduleId);
			}

			if (accId != null) {
				return replaceAccountDollarVariables(data, accId);
			}
		}
		return data;
	}


	/** The accounts (id, name) that have no row in the table's column, under the response name. */
	public com.calvodex.sdpod.v3api.APIResult getAllUnmappedAccounts(String table, String column, String responseName) throws Exception {
		// Collects every value of the given column in the table, then lists the accounts whose id
		// is not among them, with ids sent as strings. For example, mapped {2} and accounts
		// {1:"A", 2:"B"} give [{"id":"1","name":"A"}].
		HashSet<Object> mapped = new HashSet<Object>();
		Iterator rows = com.adventnet.persistence.DataAccess.get(table, (Criteria) null).getRows(table);
		while (rows.hasNext()) {
			mapped.add(((Row) rows.next()).get(column));
		}
		List<JSONObject> accounts = new ArrayList<JSONObject>();
		for (Map.Entry<Long, String> account : AccountUtil.getInstance().getAllAccounts().entrySet()) {
			if (!mapped.contains(account.getKey())) {
				accounts.add(new JSONObject().put("id", String.valueOf(account.getKey())).put("name", account.getValue()));
			}
		}
		com.calvodex.sdpod.v3api.EntityOrRelationshipResponse er = new com.calvodex.sdpod.v3api.EntityOrRelationshipResponse(responseName);
		er.setData(accounts.toArray(new JSONObject[0]));
		return new com.calvodex.sdpod.v3api.APIResult(er);
	}

	/** Narrows a list to the records (baseTable.baseCol) mapped (mapTable.mapCol) to the user's accounts (mapTable.accCol), unless the user sees every account. */
	public void applyAccountScopeForAPI(APIRequest apiRequest, SelectQuery query, String baseTable, String baseCol, String mapTable, String mapCol, String accCol) throws Exception {
		// A null scope means the user sees every account, so the query is left unchanged.
		Criteria scope = getAccountScopeCriteriaForAPI(apiRequest, mapTable, accCol, null);
		if (scope == null) {
			return;
		}
		// The mapping table is joined only if the query does not already list it; the left join
		// matches baseTable.baseCol to mapTable.mapCol.
		if (!query.getTableList().contains(com.adventnet.ds.query.Table.getTable(mapTable))) {
			query.addJoin(new com.adventnet.ds.query.Join(baseTable, mapTable, new String[]{baseCol}, new String[]{mapCol}, com.adventnet.ds.query.Join.LEFT_JOIN));
		}
		// The scope is ANDed onto any existing criteria.
		query.setCriteria((query.getCriteria() == null) ? scope : query.getCriteria().and(scope));
	}

	/** The condition of the user's accounts on mapTable.accCol (null when the user sees every account); the criteria given is the one it will narrow. */
	public Criteria getAccountScopeCriteriaForAPI(APIRequest apiRequest, String mapTable, String accCol, Criteria criteria) throws Exception {
		// Without a request, the user id is taken from ServiceDeskUtil's current user.
		Long userId = (apiRequest == null) ? ServiceDeskUtil.getInstance().getUserId() : apiRequest.userId;
		if (com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil.getInstance().canUserViewAll(userId)) {
			return null;
		}
		// Builds an IN condition on mapTable.accCol over the user's account ids.
		return new Criteria(Column.getColumn(mapTable, accCol), AccountUtil.getInstance().getUserAccounts(userId).toArray(), Criteria.IN);
	}
}
