/*
 * Adds account-based rules on top of the solution handler. Attachment updates are authorized by
 * the ViewSolutions permission, and a solution's associated_accounts are read through
 * SolutionUGMapping joined to UserGroupsAccMapping. Outside the SCP edition, list queries are
 * scoped to the accounts of technicians who lack SDAdmin. On add and edit, UserGroupsAccMapping
 * changes are removed from the data object, and the owner technician choices are narrowed to
 * technicians mapped to the solution's accounts. Criteria on UserGroupsAccMapping make
 * modifyListQuery add the two joins that table needs.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.kbase.util.MSPSolutionPermissionUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPSolutionHandler extends SolutionHandler {
	public MSPSolutionHandler(Entity entity) {
		super(entity);
	}

	/**
	 * For an attachment update that carries a bean id, the answer comes only from the
	 * ViewSolutions permission on that id, and the parent check is skipped; any other request, or
	 * one without an id, defers to the parent.
	 */
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		String entityName = apiRequest.entity.getName();
		if("attachment".equalsIgnoreCase(entityName) && apiRequest.operation == EntityOperation.UPDATE) {
			Long solId = eob != null ? eob.getId() : null;
			if(solId != null) {
				return MSPSolutionPermissionUtil.getInstance().isUserPermitted("ViewSolutions", solId);
			}
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	@Override
	protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception {
		// The solution id filters SolutionUGMapping, and the inner join to UserGroupsAccMapping on
		// USERGROUPID yields one account mapping row per group-account pair, so an account reached
		// through two groups appears twice.
		if("associated_accounts".equalsIgnoreCase(field.getName()))
		{
			SelectQuery sq= new SelectQueryImpl(new Table("SolutionUGMapping"));
			sq.addJoin(new Join("SolutionUGMapping","UserGroupsAccMapping",new String[]{"USERGROUPID"},new String[]{"USERGROUPID"},Join.INNER_JOIN));
			sq.addSelectColumn(Column.getColumn("UserGroupsAccMapping","*"));
			sq.setCriteria(new Criteria(Column.getColumn("SolutionUGMapping","SOLUTIONID"),id,QueryConstants.EQUAL));
			return sq;
		}
		else
		{
			return super.getSelectQueryForCollectionField(field, id);
		}
	}
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception {
		// Parent scoping runs first; the account criteria are then ANDed onto whatever criteria it
		// left, or become the only criteria if none exist.
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		if(ServiceDeskUtil.isSCPLicense()){
			//No account scoping in SCP Edition
			return;
		}
		// Only technicians without the SDAdmin role are scoped, to the user's own accounts. The
		// criteria name UserGroupsAccMapping, which is what addAccountBasedJoinsToSelectQuery
		// looks for before adding joins.
		if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId) && ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)){
			Criteria accCrit = getAccountBasedCriteriaForSolutions(AccountUtil.getInstance().getUserAccounts_ReadOnly(apiRequest.userId).toArray(),QueryConstants.IN);
			Criteria existingCrit = query.getCriteria();
			query.setCriteria(existingCrit != null ? existingCrit.and(accCrit) : accCrit);//Apply account scoping only for non-sdp-admin.
			return;
		}
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		DataObject dob = super.convertToDO(apiRequest);
		// On add, account mapping rows built from the request are deleted from the object with a
		// null criteria, so they are not written through this table.
		if(dob.containsTable("UserGroupsAccMapping")){
			removeUserGroupAccMappingRows(dob, true);
		}
		return dob;
	}

	@Override
	protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception {
		Criteria crit = super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
		// Applies only to the owner field pointing at technicians on an existing solution. For
		// example, if the solution has associated_accounts [{id:5},{id:9}], the owner choices
		// become AaaUser.USER_ID IN the technicians mapped to 5 or 9. If there are no accounts,
		// the parent criteria are returned unchanged.
		if(!ServiceDeskUtil.isSCPLicense() && "technician".equalsIgnoreCase(referEnt.getName()) && "owner".equalsIgnoreCase(referringField.getName()) && referringEntityId != null){
			JSONArray accounts = this.get(referringEntityId).getJSONArray("associated_accounts");
			Long[] accountIds = new Long[accounts.length()];
			for(int i=0; i < accounts.length(); i++){
				JSONObject accObj = accounts.getJSONObject(i);
				accountIds[i] = accObj.getLong("id");
			}
			if(accountIds.length > 0){
				Criteria accCrit = new Criteria(Column.getColumn("AaaUser","USER_ID"), getTechniciansForAccounts(accountIds).toArray(), QueryConstants.IN);
				if(crit != null){
					crit = crit.and(accCrit);
				}
				else{
					crit = accCrit;
				}
			}
		}
		return crit;
	}

	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception {
		super.updateDOForEdit(apiRequest, dObj);
		// On edit, rows are not deleted; instead the pending insert and delete actions for
		// UserGroupsAccMapping are cleared, so existing mappings stay as they are in storage.
		if(dObj.containsTable("UserGroupsAccMapping")){
			removeUserGroupAccMappingRows(dObj, false);
		}
	}
	/**
	 * isAddCall picks between dropping all rows of the table (add) and emptying its queued insert
	 * and delete actions (edit).
	 */
	private void removeUserGroupAccMappingRows(DataObject dObj, boolean isAddCall) throws Exception{
		if(isAddCall){
			dObj.deleteRows("UserGroupsAccMapping",(Criteria) null);
			return;
		}
		// The cast requires the object to be a WritableDataObject; the action lists are changed in
		// place through their iterators.
		Map<String, List<ActionInfo>> tableNameVsActionInfo= ((WritableDataObject) dObj).getActionsFor("insert");
		if(tableNameVsActionInfo != null) {
			ArrayList tableActionInfo = (ArrayList) tableNameVsActionInfo.get("UserGroupsAccMapping");
			if (tableActionInfo != null) {
				Iterator itr = tableActionInfo.iterator();
				while (itr.hasNext()) {
					ActionInfo actionInfo = (ActionInfo) itr.next();
					itr.remove();
				}
			}
		}
		tableNameVsActionInfo= ((WritableDataObject) dObj).getActionsFor("delete");
		if(tableNameVsActionInfo != null) {
			ArrayList tableActionInfo = (ArrayList) tableNameVsActionInfo.get("UserGroupsAccMapping");
			if (tableActionInfo != null) {
				Iterator itr = tableActionInfo.iterator();
				while (itr.hasNext()) {
					ActionInfo actionInfo = (ActionInfo) itr.next();
					itr.remove();
				}
			}
		}
	}

	@Override
	public String getReferringColumnName(Field refField) throws Exception {
		String columnName = super.getReferringColumnName(refField);
		// ACCOUNTID is used only when the parent has no column for associated_accounts.
		if(columnName == null && refField.getName().equalsIgnoreCase("associated_accounts"))	{
			columnName = "ACCOUNTID";
		}
		return columnName;
	}

	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		if(field != null && "associated_accounts".equalsIgnoreCase(field.getName())) {
			// Only IN is turned into account criteria; other comparators fall through to the
			// parent.
			if(comparator == QueryConstants.IN){
				APIRequest apiRequest = APIContext.getAPIRequest();
				return getAccountBasedCriteriaForSolutions(val, comparator);
			}
		}
		return super.getCriteriaForField(field, val, comparator);
	}

	@Override
	protected SelectQuery modifyListQuery(ListInfo input, SelectQuery query, APIRequest apiRequest) throws Exception {
		// Joins are added after the parent has finished, so criteria set there are inspected too.
		super.modifyListQuery(input, query, apiRequest);
		addAccountBasedJoinsToSelectQuery(query);
		return query;
	}

	private void addAccountBasedJoinsToSelectQuery(SelectQuery query) throws Exception{
		Criteria criteria = query.getCriteria();
		// With no criteria nothing can reference UserGroupsAccMapping, so no join is needed.
		if(criteria == null){
			return;
		}
		ArrayList<String> critTableNames = new ArrayList();
		getTableNamesFromCriteria(criteria, critTableNames);
		addAccountBasedJoinsToSelectQuery(query, critTableNames);
	}

	protected void addAccountBasedJoinsToSelectQuery(SelectQuery query, ArrayList<String> critTableNames) throws Exception {
		List<Table> tables = query.getTableList();
		//if fetching of associated accounts table exists in criteria , add necessary join for same.
		if(!critTableNames.contains("UserGroupsAccMapping")){//If there is no UserGroupsAccMapping table in criteria, dont add necessary joins.
			return;
		}
		// Each join is added only if its table is not already in the query, which avoids joining a
		// table twice. Both are inner joins, so solutions with no user-group mapping are left out
		// of the result.
		if(!tables.contains(Table.getTable("SolutionUGMapping"))){
			query.addJoin(new Join("Solution","SolutionUGMapping",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},Join.INNER_JOIN));
		}
		if(!tables.contains(Table.getTable("UserGroupsAccMapping"))) {
			query.addJoin(new Join("SolutionUGMapping", "UserGroupsAccMapping", new String[]{"USERGROUPID"}, new String[]{"USERGROUPID"}, Join.INNER_JOIN));
		}
	}

	/**
	 * Builds a criteria on the account column of UserGroupsAccMapping.
	 */
	protected Criteria getAccountBasedCriteriaForSolutions(Object val, int comparator) throws Exception
	{
		return new Criteria(Column.getColumn("UserGroupsAccMapping","ACCOUNTID"),val,comparator);
	}

	/**
	 * Walks the criteria tree recursively: a leaf adds its column's table alias and a compound
	 * criteria visits both sides. The list may hold repeats, and a table used under another alias
	 * will not match its table name.
	 */
	private void getTableNamesFromCriteria(Criteria criteria, ArrayList<String> critTableNames) throws Exception {
		if(criteria != null){
			Criteria leftCrit = criteria.getLeftCriteria();
			Criteria rightCrit = criteria.getRightCriteria();
			if(leftCrit == null && rightCrit == null){
				critTableNames.add(criteria.getColumn().getTableAlias());
			}
			else{
				getTableNamesFromCriteria(leftCrit, critTableNames);
				getTableNamesFromCriteria(rightCrit, critTableNames);
			}
		}
	}

	/**
	 * Matches the account ids against the cached mapping in memory rather than querying the
	 * database. An empty set is returned when the cache holds no TechnicianAccountMapping table.
	 */
	private Set<Long> getTechniciansForAccounts(Long[] accountIds) throws Exception {
		DataObject techAccDOCache = this.getTechnicianAccountMappingDOFromCache();
		Set<Long> techs = new HashSet();
		if (techAccDOCache != null && techAccDOCache.containsTable("TechnicianAccountMapping")) {
			Criteria crit = new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), accountIds, QueryConstants.IN);
			Iterator userAccountItr = techAccDOCache.getRows("TechnicianAccountMapping", crit);
			while(userAccountItr.hasNext()){
				techs.add(((Row)userAccountItr.next()).getLong("TECHNICIANID"));
			}
		}
		return techs;
	}


	private DataObject getTechnicianAccountMappingDOFromCache() throws Exception {

		// The whole TechnicianAccountMapping table, sorted by TECHNICIANID, is loaded once under
		// the key techAccDO. The table name list is passed along with it when it is stored.
		DataObject techAccDOCache = (DataObject) CacheUtil.getFromCache("techAccDO");
		if(techAccDOCache == null) {
			List tableLst = new ArrayList(1);
			tableLst.add("TechnicianAccountMapping");
			SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TechnicianAccountMapping"));
			sq.addSelectColumn(Column.getColumn("TechnicianAccountMapping", "*"));
			sq.addSortColumn(new SortColumn(Column.getColumn("TechnicianAccountMapping", "TECHNICIANID"), true));
			techAccDOCache = DataAccessUtil.getInstance().get(sq);
			CacheUtil.addToCache("techAccDO", techAccDOCache, tableLst);
		}

		return techAccDOCache;
	}


}
