/*
 * Works out which customer accounts a template is shared with, and uses that to scope template
 * access in the V3 API. getAccountsForTemplate reads the template's mapping rows or its
 * all-accounts flag into an LRU cache, using -1 to stand for "all accounts". Both the account JSON
 * builder and the authorization checks read that list. The criteria builders filter template lists
 * in SQL using the same flag and mapping table. The table and column names come from the protected
 * fields, which must be set before any method runs.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPTemplateUtil {

	private static final java.util.logging.Logger LOGGER = java.util.logging.Logger.getLogger(MSPTemplateUtil.class.getName());
	/**
	 * Nearly all these fields start out null; every query below builds its table and column names
	 * from them, and cacheKey names the LRU cache region.
	 */
	protected String cacheKey;
	protected String templateTable;
	protected String mappingTable;
	protected String templateTableIdColumn;
	protected String mappingTableIdColumn;
	protected String accountIdColumn;
	protected String allAccountsFieldName;
	protected String allAccountsColumn = "ALL_ACCOUNTS";
	protected String associatedAccountsFieldName = "associated_accounts";
	protected String entityName;
	protected String validationErrorMessage = "common.calendar.invalidinputvalue";
	
	public JSONObject getTemplateAccountJSON(Long tempID) {
		return getTemplateAccountJSON(tempID, null);
	}

	/**
	 * Sorts every account the user can see into associated and available lists. For example, with
	 * accounts {1:A, 2:B, 3:C} and a template mapped to [2], associated is [B], available is [A,
	 * C] and checkall is false. On any exception, the partly built JSON is returned.
	 */
	public JSONObject getTemplateAccountJSON(Long tempID, Long defaultAccountId) {
		JSONObject tempAccJSON = null;
		try {

			tempAccJSON = new JSONObject();
			JSONArray available_accs = new JSONArray();
			JSONArray associated_accs = new JSONArray();

			Long loggedInUserID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();

			Map allAccountsMap = AccountUtil.getInstance().getAllAccounts(loggedInUserID);
			Iterator accountIter = allAccountsMap.keySet().iterator();

			// A null or zero id means a new template, so the list starts empty and every account
			// ends up available.
			List accList = (tempID != null && !tempID.equals(0L))
							? getAccountsForTemplate(tempID)
							: new ArrayList<Long>();
			// The long literal boxes to Long, so this calls remove(Object) and returns whether the
			// all-accounts marker was there, rather than removing by index.
			Boolean checkAll = accList.remove(-1L);
			JSONObject accJSON;

			// For an all-accounts template or one with no accounts, only defaultAccountId, if
			// given, is shown as associated.
			if (checkAll || accList.isEmpty())	{
				if(defaultAccountId != null) {
					String accName = (String) allAccountsMap.get(defaultAccountId);
					associated_accs.put(new JSONObject().put("id", defaultAccountId).put("name", accName));
					allAccountsMap.remove(defaultAccountId);
					// A new iterator is needed because the map changed after the first one was
					// made.
					accountIter = allAccountsMap.keySet().iterator();
				}
				while (accountIter.hasNext())	{
					Long accId = (Long) accountIter.next();
					String accName = (String) allAccountsMap.get(accId);

					accJSON = new JSONObject();
					accJSON.put("id", accId);
					accJSON.put("name", accName);

					available_accs.put(accJSON);
				}
			}	else	{

				while (accountIter.hasNext())	{
					Long accId = (Long) accountIter.next();
					String accName = (String) allAccountsMap.get(accId);

					accJSON = new JSONObject();
					accJSON.put("id", accId);
					accJSON.put("name", accName);

					if (accList.contains(accId))
					{
						associated_accs.put(accJSON);
					}
					else
					{
						available_accs.put(accJSON);
					}
				}
			}
			tempAccJSON.put("available_accounts", available_accs);
			tempAccJSON.put("associated_accounts", associated_accs);
			tempAccJSON.put("checkall", checkAll);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "Exception in getting accounts JSON for template {0}",tempID);
			LOGGER.log(Level.INFO, "Stack Trace: ", e);
		}
		return tempAccJSON;
	}

	/**
	 * Returns a copy of the cached account list, loading it from the database the first time. The
	 * list holds either the single marker -1 for an all-accounts template, or the mapped account
	 * ids.
	 */
	public ArrayList<Long> getAccountsForTemplate(Long tempID) throws Exception
	{
		ArrayList<Long> templateAccounts = null;
		try
		{
			templateAccounts = (ArrayList<Long>)CacheUtil.getFromLRUCache(cacheKey, tempID);
			if (templateAccounts == null)
			{
				templateAccounts = new ArrayList<Long>();
				SelectQueryImpl sql = new SelectQueryImpl(new Table(templateTable));
				// A left join keeps the template row even when it has no mapping rows, so the
				// all-accounts flag can still be read.
				sql.addJoin(new Join(templateTable, mappingTable, new String[] {templateTableIdColumn}, new String[] {mappingTableIdColumn}, Join.LEFT_JOIN));
				sql.addSelectColumn(Column.getColumn(templateTable, "*"));
				sql.addSelectColumn(Column.getColumn(mappingTable, "*"));
				sql.addJoin(new Join(mappingTable, "SDOrganization", new String[] {accountIdColumn}, new String[] {"ORG_ID"}, Join.LEFT_JOIN));
				sql.addSelectColumn(Column.getColumn("SDOrganization", "ORG_ID"));
				sql.addSelectColumn(Column.getColumn("SDOrganization", "NAME"));
				sql.addSortColumn(new SortColumn(Column.getColumn("SDOrganization", "NAME"), true));
				sql.setCriteria(new Criteria(new Column(templateTable, templateTableIdColumn), tempID, QueryConstants.EQUAL));
				DataObject dob = DataAccessUtil.getInstance().get(sql);
				LOGGER.log(Level.INFO, "Account DO for template {0} is {1}", new Object[] {tempID, dob});
				boolean isAllAccountTemplate = (boolean) dob.getFirstValue(templateTable, allAccountsColumn);
				if (isAllAccountTemplate)
				{
					// -1 marks a template shared with all accounts
					templateAccounts.add(-1L);
				}
				else if(dob.containsTable(mappingTable))
				{
					Iterator iter = dob.getRows(mappingTable);
					while(iter.hasNext())
					{
						Row tempAccRow = (Row) iter.next();
						Long accountId = (Long)tempAccRow.get(accountIdColumn);
						templateAccounts.add(accountId);
					}
				}
				List tables = getTableList();
				// The entry is stored together with the template and mapping table names from
				// getTableList.
				CacheUtil.addToLRUCache(cacheKey, tempID, templateAccounts, tables);
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.INFO, "Exception in getting accounts for template {0}", tempID);
			LOGGER.log(Level.INFO, "Stack Trace: ", e);
		}
		// Callers remove -1 from the list they get, so a shallow copy stops that from changing the
		// cached entry.
		return (ArrayList<Long>)templateAccounts.clone();
	}
	
	protected List<String> getTableList()
	{
		List tables = new ArrayList<String>();
		tables.add(templateTable);
		tables.add(mappingTable);
		return tables;
	}
	
	/**
	 * optLong gives 0 when account_id is absent, so the thread's account only changes when a
	 * nonzero id is sent that differs from the current one.
	 */
	public void setListInfoAccountInThreadLocal(ListInfo input)
	{
		Long listInfoAccountId = input.getListInfo().optLong("account_id");
			if(!listInfoAccountId.equals(0L) && !listInfoAccountId.equals(AccountThreadLocal.getAccountId())) {
			AccountThreadLocal.setAccountId(listInfoAccountId);
		}
	}
	
	public Criteria mergeTemplateScopeCriteria(Criteria origCri, Object[] accArray) throws Exception
	{
		return APIFrameworkUtil.mergeCriteria(origCri, getTemplateScopeCriteria(accArray));
	}
	
	public Criteria mergeTemplateScopeCriteria(Criteria origCri) throws Exception
	{
		return APIFrameworkUtil.mergeCriteria(origCri, getTemplateScopeCriteria());
	}
	
	/**
	 * Returns null when account scoping is off, which leaves the caller's criteria unscoped.
	 * Otherwise the criteria are limited to the logged-in user's accounts.
	 */
	public Criteria getTemplateScopeCriteria() throws Exception
	{
		if (!MSPDeskUtil.getInstance().isAccountScopingNeededForV3API(true)) {
			return null;
		}
		Long loggedInUserID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		return getTemplateScopeCriteria(AccountUtil.getInstance().getUserAccounts(loggedInUserID).toArray());
	}

	/**
	 * Matches templates flagged for all accounts, OR templates whose id appears in a subquery of
	 * templates mapped to any of the given accounts. With a null array, only all-accounts
	 * templates match.
	 */
	public Criteria getTemplateScopeCriteria(Object[] accountIds) throws Exception
	{
		Criteria scopeCri = new Criteria(Column.getColumn(templateTable, allAccountsColumn), true, QueryConstants.EQUAL);
		if (accountIds != null)
		{
			SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable(templateTable));
			subQuery.addSelectColumn(Column.getColumn(templateTable, templateTableIdColumn));
			subQuery.addJoin(new Join(templateTable, mappingTable, new String[] {templateTableIdColumn}, new String[] {mappingTableIdColumn}, Join.LEFT_JOIN));
			subQuery.setCriteria(new Criteria(Column.getColumn(mappingTable, accountIdColumn), accountIds, QueryConstants.IN));

			scopeCri = scopeCri.or(new Criteria(Column.getColumn(templateTable, templateTableIdColumn), new DerivedColumn(templateTableIdColumn, subQuery), QueryConstants.IN));
		}
		return scopeCri;		
	}
	
	/**
	 * Allows the request when scoping is off or the template is for all accounts. Otherwise a
	 * technician needs at least one account in common with the template, and a requester needs
	 * their own requester account to be in the template's list.
	 */
	public boolean isUserAuthorizedToViewTemplate(Long tempID) throws Exception
	{
		if (!MSPDeskUtil.getInstance().isAccountScopingNeededForV3API(false)) {
			return true;
		}
		List<Long> tempAccounts = getAccountsForTemplate(tempID);
		// The size is taken before remove, but remove only changes the list on the path that
		// returns right away, so the size still matches the list below.
		int accountsLen = tempAccounts.size();
		if(tempAccounts.remove(-1L))
		{
			return true;
		}
		
		Long loggedInUserID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(loggedInUserID))
		{
			ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts();
			for(int itr=0; itr < accountsLen ; itr++)
			{
				if( userAccounts.contains(tempAccounts.get(itr) ))
				{
					return true;
				}
			}
		}
		else
		{
			return tempAccounts.contains(
					AccountUtil.getInstance().getRequesterAccount(loggedInUserID));
		}
		
		return false;
	}
	
	/**
	 * When the input's entity object sets the all-accounts field to true, every mapping row is
	 * dropped, so an all-accounts template keeps no account mappings.
	 */
	public DataObject handleTempAccMappingInAddOrEdit(APIRequest apiRequest,DataObject dObj) throws DataAccessException
	{
		JSONObject inputData = apiRequest.inputData.getInputJSON();
		if (inputData != null && inputData.has(entityName)) {
			JSONObject releaseTempData = inputData.getJSONObject(entityName);
			Boolean isAllAccounts = releaseTempData.optBoolean(allAccountsFieldName);
			if (isAllAccounts && dObj.containsTable(mappingTable))
			{
				dObj.deleteRows(mappingTable, (Criteria) null);
			}
		}
		return dObj;
	}
	
	/**
	 * Only GET operations are checked; every other operation is allowed here.
	 */
	public boolean isAuthorizedForTemplate(AuthInfo info, EntityBeanObject eob, APIRequest apiRequest) throws Exception 
	{
		EntityOperation oper = info.originalEntityOperation;
		if(EntityOperation.GET.equals(oper))
		{
			Long templateId =  eob!=null?eob.getId():null;
			// When no bean id is given and the request targets the template entity itself, the id
			// comes from the convenience operation parameter. A non-numeric value makes
			// Long.valueOf throw NumberFormatException.
			if (templateId == null && info.originalEntity.getName().equals(entityName)) {
				String tempStr = apiRequest.convenienceOperationParam;
				templateId = tempStr == null ? null : Long.valueOf(tempStr);
			}
			if (templateId != null)
			{
				return isUserAuthorizedToViewTemplate(templateId);
			}
		}
		return true;
	}
	
	/**
	 * Rejects a template that is not shared with accountID. If the reference has no id, it is
	 * first resolved through the allowed-value lookup, and the id is stored back on the bean.
	 */
	public void validateAccountAndTemplate(Long accountID, EntityBeanObject templateJSON, Entity entity) throws Exception
	{
		if (templateJSON != null && !JSONObject.NULL.equals(templateJSON)) {

			Field templateField = EntityFields.getRelationshipField(entity, Entity.getByName(entityName));
			Long templateID = templateJSON.getId();
			if (templateID == null)
			{
				templateID = APIFrameworkUtil.checkAllowedValueAndGetId(entity,
					templateField, APIContext.getAPIRequest().entityId, templateJSON, null);
				templateJSON.setId(templateID);
			}
			List<Long> tempAccsList = getAccountsForTemplate(templateID);
			// This passes when the list held the all-accounts marker or contains the account.
			// Otherwise error 4001 is raised, naming the template field.
			if (!(tempAccsList.remove(-1L) || tempAccsList.contains(accountID)))
			{
				throw new SDPAPIException(validationErrorMessage, 4001, templateField.getName());
			}
		}
	}
	
	/**
	 * For users who can view all accounts, this excludes templates that are not all-accounts and
	 * have no mapping row. The left join yields a null mapping id for those templates, and NOT IN
	 * removes them. Other users get the criteria back unchanged.
	 */
	public Criteria hideEntitiesWithoutAccountConfigured(Criteria criteria)
	{
		if(MSPDeskUtil.getInstance().canUserViewAllAccountsInAPIContext()) {
			SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable(templateTable));
			subQuery.addSelectColumn(Column.getColumn(templateTable, templateTableIdColumn));
			Join join =  new Join(templateTable, mappingTable, new String[] {templateTableIdColumn}, new String[]{mappingTableIdColumn}, Join.LEFT_JOIN);
			subQuery.addJoin(join);
			Criteria scopeCri = new Criteria(Column.getColumn(templateTable, allAccountsColumn), false, QueryConstants.EQUAL);
			scopeCri = scopeCri.and(new Criteria(Column.getColumn(mappingTable, mappingTableIdColumn), null, QueryConstants.EQUAL));
			subQuery.setCriteria(scopeCri);
			
			modifySubQueryForAGConfiguredEntities(subQuery);
			return APIFrameworkUtil.mergeCriteria(criteria,new Criteria(Column.getColumn(templateTable, templateTableIdColumn), new DerivedColumn(templateTableIdColumn, subQuery), QueryConstants.NOT_IN));
		}
		return criteria;
	}
	
	/**
	 * Empty hook that lets subclasses narrow the subquery used by
	 * hideEntitiesWithoutAccountConfigured before it is merged.
	 */
	protected void modifySubQueryForAGConfiguredEntities(SelectQueryImpl subQuery) {
	}
}
