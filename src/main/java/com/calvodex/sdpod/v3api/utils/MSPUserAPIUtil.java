/*
 * Routes the V3 framework's user hooks to public and protected methods, many of which are empty or
 * permissive here so that a build subclass can fill them in. The convenience operations write and
 * delete PortalUsers and PortalTechnicians rows. A PortalUsers row is scoped to the help desk held
 * in MDHThreadLocal, and a user counts as a technician when any PortalTechnicians row carries
 * their USERID. A PortalTechnicians row reuses the ID of the user's PortalUsers row, so a user
 * must be associated to the portal before being made a technician. Licence checks compare
 * technician counts from UserAdminUtil or MDHLicense with MDHLicense's licensed count.
 */
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.UserBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.listener.EntityEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The MSP layer's V3 util of users (entities user, technician, orguser): the framework calls its
 * hooks (add and update handlers, after-update operations, list and allowed-value criteria,
 * metadata), and it runs the user operations associate_to_instance, change_as_technician and
 * change_as_user, calling the hooks a build (SCPUserAPIUtil) overrides. getInstance() answers
 * the util that conf/v3-entities.json names for the user entity.
 */
public class MSPUserAPIUtil extends DefaultEntityHandler {

	private static Logger logger = Logger.getLogger(MSPUserAPIUtil.class.getName());
	private static MSPUserAPIUtil instance = null;
	/**
	 * Set while getInstance asks the user entity for its handler, so that a nested getInstance
	 * call on the same thread returns the local instance instead of resolving again.
	 */
	private static boolean resolving = false;

	/**
	 * Each call after the first looks up the user entity again; the configured handler wins only
	 * if it is an MSPUserAPIUtil, otherwise the local singleton is returned.
	 */
	public static synchronized MSPUserAPIUtil getInstance() {
		if (instance == null) {
			instance = new MSPUserAPIUtil();
		}
		// Reached by a re-entrant call during resolution; the synchronized lock is reentrant, so
		// the same thread gets here rather than blocking.
		if (resolving) {
			return instance;
		}
		resolving = true;
		try {
			Entity user = Entity.getByName("user");
			// A missing entity or a handler of another type falls through to the local instance.
			Object handler = (user == null) ? null : user.getHandlerInstance();
			if (handler instanceof MSPUserAPIUtil) {
				return (MSPUserAPIUtil) handler;
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "No user util configured, using the MSP one", e);
		} finally {
			// Cleared even when the lookup throws, so the next call resolves again.
			resolving = false;
		}
		return instance;
	}

	// ---- the framework's hooks, joined to the user hooks ----

	protected void beforeDBAddOperations(DataObject dObj, APIRequest apiRequest) throws Exception {
		userAddHandler(dObj, apiRequest, apiRequest.entity);
	}

	protected void beforeDBUpdateOperations(DataObject dObj, APIRequest apiRequest) throws Exception {
		// The argument order differs from userAddHandler: the request comes first.
		userUpdateHandler(apiRequest, dObj, apiRequest.entity);
	}

	protected void afterDBUpdateOperations(EntityEvent event, EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception {
		// Both beans are cast to UserBean, so a bean of another type fails here with a
		// ClassCastException.
		afterDBUpdateOperations(event, (UserBean) newBean, (UserBean) oldBean);
	}

	/** A new user's SDUser row gets the Contact type unless one is given. */
	public void userAddHandler(DataObject dObj, APIRequest apiRequest, Entity entity) throws Exception {
		Row row = dObj.getFirstRow("SDUser");
		// A TYPEID given in the input is kept. If no SDUserType is named Contact, getSDUserTypeID
		// returns null and TYPEID stays null.
		if (row.get("TYPEID") == null) {
			row.set("TYPEID", getSDUserTypeID("Contact"));
			// The changed row is written back into the DataObject so that the framework's add
			// carries the new type.
			dObj.updateRow(row);
		}
	}

	public void userUpdateHandler(APIRequest apiRequest, DataObject dObj, Entity entity) throws Exception {
	}

	protected void afterDBUpdateOperations(EntityEvent event, UserBean newBean, UserBean oldBean) throws Exception {
	}

	/** The list's criteria, modified by the build; no criteria is handed on as every user of the entity's table, for a build that ORs onto it. */
	public Criteria getCriteriaForGetList(SelectQuery sq, ListInfo input, NavigationInfo navigationInfo, Criteria cri, Entity entity) throws SDPAPIException {
		try {
			if (cri == null) {
				// A NOT_EQUAL null condition on the id column matches every row with an id, which
				// gives the build a non-null criteria to combine with.
				cri = new Criteria(Column.getColumn(entity.getTableName(), entity.getIdColumn()), null, Criteria.NOT_EQUAL);
			}
			return modifyCriteriaBeforeAppendingBaseCriteria(cri, entity.getName());
		} catch (SDPAPIException e) {
			// An SDPAPIException keeps its own code; any other failure is wrapped with code 4004
			// and its message.
			throw e;
		} catch (Exception e) {
			throw new SDPAPIException(4004, e.getMessage());
		}
	}

	protected Criteria modifyCriteriaBeforeAppendingBaseCriteria(Criteria cri, String entityName) throws Exception {
		return cri;
	}

	/** The metadata of users, unless it is asked for the configurable restricted fields only. */
	public void getMetaData(APIRequest apiRequest, JSONObject toReturn, Entity entity) throws Exception {
	}

	/** The metadata call asks only for the fields an admin may restrict (input restricted_fields true). */
	public boolean isMetaInfoForConfigurableRestrictedFields(APIRequest apiRequest) {
		// A null request or a missing restricted_fields key both count as false.
		return apiRequest != null && apiRequest.inputData.getInputJSON().optBoolean("restricted_fields", false);
	}

	/** The fields of the entity answered by default. */
	public List<String> getDefaultIncludedAPIKeys(Boolean isTechnicianLogin) throws Exception {
		// Every field key of the user entity, whatever isTechnicianLogin is.
		return new ArrayList<String>(Entity.getByName("user").getFields().keySet());
	}

	public List<String> getDefaultExcludedAPIKeys(Boolean isTechnicianLogin) throws Exception {
		return new ArrayList<String>();
	}

	protected EntityBeanObject copyJSONObjectToEntityBeanAPIBased(APIRequest apiRequest, JSONObject restrictedFieldJson) throws Exception {
		// The bean is always built for the user entity, whichever entity the request names.
		return EntityBeanObject.getNewBeanObject(Entity.getByName("user"), restrictedFieldJson);
	}

	// ---- user operations ----

	protected JSONObject handleConvenienceOperation(APIRequest apiRequest) throws Exception {
		String operation = apiRequest.convenienceOperationName;
		if ("associate_to_instance".equals(operation)) {
			JSONObject userInput = apiRequest.inputData.getInputJSON().optJSONObject("user");
			// Without a user object, or without the complete set of owner roles, the association
			// runs without the licence check and adds no technician row.
			boolean asOwner = userInput != null && isPortalOwnerInput(userInput);
			if (asOwner) {
				// The count is computed as if this user were added as an owner. For example, with
				// 10 licences and 10 technicians, a user who is not a technician gives 11, which
				// exceeds 10 and throws; a user who already is a technician gives 10, which
				// passes.
				Long count = updatePortalOwnerLicenseValidation(new ArrayList<Long>(), new ArrayList<Long>(), new ArrayList<Long>(Arrays.asList(apiRequest.entityId)), MDHThreadLocal.getHelpdesk());
				if (count > MDHLicense.getInstance().getLicensedTechnicianCount()) {
					throw new SDPAPIException("sdp.api.user.license.technician.unavailable", Integer.valueOf(count.intValue()), 7001, "Portal owner");
				}
			}
			// Runs only after the licence check, and creates the PortalUsers row that the
			// technician row below takes its ID from.
			JSONObject status = associateToInstance(apiRequest.entityId);
			// Skipped for an existing technician so that a second PortalTechnicians row is not
			// added, and skipped when the association reported failure.
			if (asOwner && "success".equals(status.optString("status")) && !isTechnician(apiRequest.entityId)) {
				DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
				Row row = new Row("PortalTechnicians");
				row.set("ID", getPortalUserRowId(apiRequest.entityId));
				row.set("USERID", apiRequest.entityId);
				dObj.addRow(row);
				ResourcesUtil.getInstance().add(dObj);
			}
			// The answer is {operation: {response_status: status}}, so a failed association is
			// reported in the body rather than thrown.
			return new JSONObject().put(operation, new JSONObject().put("response_status", status));
		}
		if ("change_as_technician".equals(operation)) {
			long entityId = apiRequest.entityId;
			// A missing user object is passed on as an empty JSON object. The licence check runs
			// before any row is written.
			validateAndPreProcessChangeAsTechnicianOperation(entityId, apiRequest.inputData.getInputJSON().optJSONObject("user") == null ? new JSONObject() : apiRequest.inputData.getInputJSON().getJSONObject("user"));
			Long portalUserId = getPortalUserRowId(entityId);
			if (portalUserId == null) {
				// The user must already have a PortalUsers row for this help desk (see
				// getPortalUserRowId); otherwise the call fails with code 4007.
				throw new SDPAPIException(4007, "User " + entityId + " is not a user of this portal");
			}
			DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("PortalTechnicians");
			row.set("ID", portalUserId);
			row.set("USERID", entityId);
			dObj.addRow(row);
			ResourcesUtil.getInstance().add(dObj);
			// The build hook runs only after the technician row has been added.
			changeAsTechnicianOperationBuildSpecific(entityId);
			return new JSONObject().put(operation, new JSONObject().put("id", String.valueOf(entityId)));
		}
		if ("change_as_user".equals(operation)) {
			// ids is a comma-separated list that defaults to the path's entity id. For example,
			// "5, 7" is trimmed to 5 and 7, while a non-numeric token makes Long.valueOf throw.
			String ids = apiRequest.inputData.getInputJSON().optString("ids", String.valueOf(apiRequest.entityId));
			String[] technicianIds = ids.split(",");
			// Every id is validated before any row is deleted, so a rejected id leaves all of the
			// users unchanged.
			for (String techId : technicianIds) {
				validateAndPreProcessChangeAsUserOperation(Long.valueOf(techId.trim()));
			}
			for (String techId : technicianIds) {
				// Deletes by USERID alone, with no help desk condition.
				DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("PortalTechnicians", "USERID"), Long.valueOf(techId.trim()), Criteria.EQUAL));
			}
			changeAsUserOperationBuildSpecific(technicianIds);
			// The ids string is echoed back exactly as it was given.
			return new JSONObject().put(operation, new JSONObject().put("ids", ids));
		}
		return super.handleConvenienceOperation(apiRequest);
	}

	/** Makes the user a user of the thread's portal (PortalUsers) and associates it there. */
	private JSONObject associateToInstance(Long userID) throws Exception {
		DataObject userDO = ServiceDeskUtil.getInstance().getUserFromLRUCache(userID);
		// An unknown user yields a failed status instead of an exception.
		if (userDO.isEmpty()) {
			return new JSONObject().put("status", "failed").put("message", "No user " + userID);
		}
		// A PortalUsers row is added only when the user has none for this help desk; HELPDESKID
		// comes from the thread and may be null.
		if (getPortalUserRowId(userID) == null) {
			DataObject dObj = DataAccessUtil.getInstance().constructDataObject();
			Row row = new Row("PortalUsers");
			row.set("USERID", userID);
			row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			row.set("STATUS", "ACTIVE");
			dObj.addRow(row);
			ResourcesUtil.getInstance().add(dObj);
		}
		// The build's association hook runs whether the row is new or already existed.
		associatePortalUsers(userID, userDO);
		return new JSONObject().put("status_code", 2000).put("status", "success");
	}

	private Long getPortalUserRowId(Long userId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, Criteria.EQUAL);
		// Without a help desk on the thread, the match is on USERID only, and the first such row
		// from any help desk is used.
		if (MDHThreadLocal.getHelpdesk() != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), Criteria.EQUAL));
		}
		Row row = DataAccessUtil.getInstance().get("PortalUsers", criteria).getRow("PortalUsers");
		return (row == null) ? null : (Long) row.get("ID");
	}

	public void associatePortalUsers(Long userID, DataObject userDO) throws Exception {
	}

	/** The input that makes a user a portal owner ({associated_roles}); a build (SCPUserAPIUtil) gives the owner's roles. */
	public JSONObject getInputJSONForPortalOwner() throws Exception {
		return new JSONObject();
	}

	/** The association's input holds every role of a portal owner's input (getInputJSONForPortalOwner). */
	private boolean isPortalOwnerInput(JSONObject userInput) throws Exception {
		// The base getInstance input has no associated_roles array, so this class on its own never
		// treats an input as a portal owner's.
		JSONArray ownerRoles = getInputJSONForPortalOwner().optJSONArray("associated_roles");
		JSONArray roles = userInput.optJSONArray("associated_roles");
		if (ownerRoles == null || roles == null) {
			return false;
		}
		List<String> given = new ArrayList<String>();
		for (int i = 0; i < roles.length(); i++) {
			given.add(roles.getJSONObject(i).optString("id"));
		}
		// Every owner role id must be among the given ones, and extra roles are allowed. For
		// example, owner roles [A, B] with input [B, A, C] give true, and input [A] gives false.
		for (int i = 0; i < ownerRoles.length(); i++) {
			if (!given.contains(ownerRoles.getJSONObject(i).optString("id"))) {
				return false;
			}
		}
		return true;
	}

	/** A user is taken out of the portal (DELETE) only by a caller who may dissociate users. */
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		// Only DELETE gets the extra dissociation check; every other operation goes straight to
		// the framework's authorisation.
		if (apiRequest != null && apiRequest.operation == EntityOperation.DELETE && !isAuthorizedForDissociateUser(apiRequest)) {
			return false;
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}

	/** Whether the call may dissociate users; a build (SCPUserAPIUtil) says who may. */
	public Boolean isAuthorizedForDissociateUser(APIRequest request) throws Exception {
		return true;
	}

	/** Only a user with a technician licence to spare may become a technician. */
	protected void validateAndPreProcessChangeAsTechnicianOperation(long entityId, JSONObject inputJSON) throws Exception {
		if (!isLicenseCountAvailable()) {
			// The exception carries the current technician count.
			throw new SDPAPIException("sdp.api.user.license.technician.unavailable", Integer.valueOf(UserAdminUtil.getInstance().getTechnicianCount()), 7001, "Technician add");
		}
	}

	protected void validateAndPreProcessChangeAsUserOperation(Long techId) throws Exception {
	}

	protected void changeAsUserOperationBuildSpecific(String[] technicianIds) throws Exception {
	}

	protected void changeAsTechnicianOperationBuildSpecific(long entityId) throws Exception {
	}

	/** The licence allows more technicians than there are. */
	public boolean isLicenseCountAvailable() throws Exception {
		// The comparison is strict: 9 technicians against 10 licences gives true, and 10 against
		// 10 gives false.
		return UserAdminUtil.getInstance().getTechnicianCount() < MDHLicense.getInstance().getLicensedTechnicianCount();
	}

	/**
	 * The technicians of the help desk after its owners change: the technicians now, plus each
	 * added owner who is no technician, less each removed owner (who no longer matches the
	 * portal's criteria) who is one.
	 */
	protected Long updatePortalOwnerLicenseValidation(ArrayList<Long> removedUserIds, ArrayList<Long> criteriaMatchedUserIds, ArrayList<Long> addedUserIds, Long helpdeskId) throws Exception {
		// For example, starting at 8 technicians, added [u1 who is not a technician, u2 who is
		// one] and removed [u3, a technician not in criteriaMatchedUserIds] gives 8 + 1 − 1 = 8. A
		// removed user who still matches the criteria stays counted.
		long count = MDHLicense.getInstance().getTechnicianCount(helpdeskId);
		for (Long userId : addedUserIds) {
			if (!isTechnician(userId)) {
				count++;
			}
		}
		for (Long userId : removedUserIds) {
			if (!criteriaMatchedUserIds.contains(userId) && isTechnician(userId)) {
				count--;
			}
		}
		return count;
	}

	private boolean isTechnician(Long userId) throws Exception {
		// Looks at PortalTechnicians rows of any help desk.
		return !DataAccessUtil.getInstance().get("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, Criteria.EQUAL)).isEmpty();
	}

	// ---- lookups ----

	public Long getSDUserTypeID(String typeName) throws Exception {
		Row row = DataAccessUtil.getInstance().get("SDUserType", new Criteria(Column.getColumn("SDUserType", "NAME"), typeName, Criteria.EQUAL)).getRow("SDUserType");
		return (row == null) ? null : (Long) row.get("TYPEID");
	}

	public Long getSDUserTypeID(Long userId) throws Exception {
		Row row = DataAccessUtil.getInstance().get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, Criteria.EQUAL)).getRow("SDUser");
		return (row == null) ? null : (Long) row.get("TYPEID");
	}

	public Object getRoleId(String roleName) throws Exception {
		Row row = DataAccessUtil.getInstance().get("AaaRole", new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, Criteria.EQUAL)).getRow("AaaRole");
		return (row == null) ? null : row.get("ROLE_ID");
	}

	public Object getLoginIDForUserID(long userId) throws Exception {
		Row row = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, Criteria.EQUAL)).getRow("AaaLogin");
		return (row == null) ? null : row.get("LOGIN_ID");
	}

	/** The key is there and not null. */
	public boolean jsonKeyExistCheck(JSONObject json, String key) {
		// A null object, a missing key or a JSON null all give false.
		return json != null && json.has(key) && !json.isNull(key);
	}

	public Boolean isOrganizationUserAsContact() throws Exception {
		return false;
	}

	/**
	 * The users to pick, as [{id, name, email_id}] ordered by name: those of the given accounts
	 * (RequesterAccountMapping; null: all users), the given ids only when some are given, names
	 * containing searchTerm, no technician for a requester's pick or when excludeTech, one page.
	 */
	public JSONArray getAllUserToSelect(String[] ids, String searchTerm, int perPage, int pagesToSkip, Long siteId, Long deptId, boolean restrictAccess,
			String siteFilterBehaviour, List<String> searchOptions, boolean excludeTech, String entityName, String parentEntityName,
			Long parentEntityId, boolean addLoggedInTech, Long[] accs) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		// The left joins keep users who have no account mapping, technician row or e-mail, and a
		// user can come back with several joined rows.
		query.addJoin(new Join("AaaUser", "RequesterAccountMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUser", "PortalTechnicians", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AaaUser", "RequesterEMailIDs", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("AaaUser", "*"));
		query.addSelectColumn(Column.getColumn("RequesterEMailIDs", "*"));
		query.addSelectColumn(Column.getColumn("PortalTechnicians", "USERID"));
		// A null accs applies no account filter.
		Criteria criteria = (accs == null) ? null : new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accs, Criteria.IN);
		if (ids != null && ids.length > 0) {
			List<Long> userIds = new ArrayList<Long>();
			for (String id : ids) {
				// Ids are trimmed, and a non-numeric id makes Long.valueOf throw.
				userIds.add(Long.valueOf(id.trim()));
			}
			criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIds, Criteria.IN));
		}
		if (excludeTech || ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
			// Under the left join, a null PortalTechnicians.USERID means the user has no
			// technician row.
			criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("PortalTechnicians", "USERID"), null, Criteria.EQUAL));
		}
		query.setCriteria(criteria);
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		Map<Object, Object> emails = new HashMap<Object, Object>();
		Iterator emailRows = dObj.getRows("RequesterEMailIDs");
		while (emailRows.hasNext()) {
			Row row = (Row) emailRows.next();
			// One address is kept per user; when a user has several, the last row iterated
			// overwrites the earlier ones.
			emails.put(row.get("USERID"), row.get("EMAILID"));
		}
		List<Row> users = new ArrayList<Row>();
		Iterator rows = dObj.getRows("AaaUser");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			// A null FIRST_NAME becomes the text "null" both for matching and for sorting.
			String name = String.valueOf(row.get("FIRST_NAME"));
			if (searchTerm == null || name.toLowerCase(Locale.ROOT).contains(searchTerm.toLowerCase(Locale.ROOT))) {
				users.add(row);
			}
		}
		users.sort((a, b) -> String.valueOf(a.get("FIRST_NAME")).compareToIgnoreCase(String.valueOf(b.get("FIRST_NAME"))));
		JSONArray result = new JSONArray();
		// The search, the sort and the paging all run in memory on the full query result. For
		// example, perPage 10 and pagesToSkip 2 give indices 20 through 29.
		for (int i = pagesToSkip * perPage; i < users.size() && i < (pagesToSkip + 1) * perPage; i++) {
			Long userId = (Long) users.get(i).get("USER_ID");
			Object email = emails.get(userId);
			result.put(new JSONObject().put("id", String.valueOf(userId)).put("name", users.get(i).get("FIRST_NAME")).put("email_id", email == null ? JSONObject.NULL : email));
		}
		return result;
	}

	/** Whether the technician is one of the account's (its accounts: AccountUtil.getUserAccounts). */
	public boolean isTechAssociatedWithAccount(Long accountId, Long technicianId) throws Exception {
		// A null account id gives false without querying.
		return accountId != null && com.adventnet.mspdesk.util.AccountUtil.getInstance().getUserAccounts(technicianId).contains(accountId);
	}
}
