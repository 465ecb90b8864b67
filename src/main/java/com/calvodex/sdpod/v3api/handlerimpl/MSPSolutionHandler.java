/*
 * Restricts solutions by account under the MSP license. Authorization checks either the solution's
 * linked accounts against the user's accounts or a per-solution forward permission. List queries,
 * IN filters on associated_accounts and history filters all narrow solutions with one subquery
 * shape: solutions whose user groups map to allowed accounts. Owner and approver choices are
 * limited to technicians mapped to the solution's accounts, read from a cached mapping.
 * UserGroupsAccMapping rows are kept out of writes on add and edit, and an ADD convenience call
 * pages through the technician list to return owners.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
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
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPSolutionHandler extends SolutionHandler
{
	public MSPSolutionHandler(Entity entity )
	{
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
	{
		String entityName = apiRequest.entity.getName();	
		
		// Attachment updates are decided by the ViewSolutions permission on the bean id alone and
		// skip every later check; a null bean or id falls through to the checks below.
		if ("attachment".equalsIgnoreCase(entityName) && apiRequest.operation == EntityOperation.UPDATE ){
			Long solId = eob != null ? eob.getId() : null;
			if (solId != null){
				return MSPSolutionPermissionUtil.getInstance().isUserPermitted("ViewSolutions", solId) ;	
			}
		}
		if (ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) && !info.isGetList && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", apiRequest.userId) && (eob == null || !eob.has("is_global") || eob.isNull("is_global") || !eob.getBoolean("is_global")))	//NO I18N
		{
			if(eob!=null && eob.has("associated_accounts")) {
				JSONArray accArr = eob.getJSONArray("associated_accounts");
				// On update the accounts already stored are checked, not the submitted ones, so
				// access depends on the solution's current accounts.
				if(apiRequest.operation == EntityOperation.UPDATE && info.oldBean != null && info.oldBean.has("associated_accounts") && !info.oldBean.isNull("associated_accounts")) {
					accArr = info.oldBean.getJSONArray("associated_accounts");
				}
				Set accList = AccountUtil.getInstance().getUserAccounts_ReadOnly(apiRequest.userId);
				// One shared account is enough: solution accounts [5, 9] against user accounts {9}
				// pass on the second entry.
				boolean accessable = false;
				for(int i =0; i<accArr.length(); i++) {
					JSONObject accObj  = accArr.optJSONObject(i);
					Long accId = accObj.getLong("id");
					if(accList.contains(accId)) {
						accessable = true;
						break;
					}
				}
				if(!accessable) {
					return false;
				}
			}else {
				// Without accounts in the bean, each id from a bulk request plus the bean or
				// request id must pass the forward permission. One failing id denies the whole
				// request, and with no ids nothing is checked here.
				ArrayList<Long> solIds = new ArrayList<>();

				if(apiRequest.isBulkOperation()) {
					Long[] ids = apiRequest.inputData.getEntityIDs();
					if(ids!=null) {
						solIds.addAll(Arrays.asList(ids));
					}
				}
				Long solId = eob != null && eob.getId()!=null ? eob.getId() : apiRequest.entityId;
				if(solId != null) {
					solIds.add(solId);
				}
				if(!solIds.isEmpty()) {
					for(Long id: solIds) {
						if(!MSPSolutionPermissionUtil.getInstance().isUserPermittedForSolutionForward(id)) {
							return false;
						}
					}
				}
			}
		}
		
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	@Override
	protected SelectQuery getSelectQueryForCollectionField(Field field, Long id) throws Exception
	{
		if("associated_accounts".equalsIgnoreCase(field.getName()))
		{
			// A solution's accounts are every account mapped to any of its user groups, so this
			// join yields the account mapping rows reachable through the solution's groups; other
			// collection fields use the parent query.
			SelectQuery sq =  new SelectQueryImpl(new Table("SolutionUGMapping"));

			sq.addJoin(new Join("SolutionUGMapping","UserGroupsAccMapping",new String[] {"USERGROUPID"},new String[] {"USERGROUPID"},Join.INNER_JOIN));	//NO I18N
			sq.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "*"));	//NO I18N
			sq.setCriteria(new Criteria(Column.getColumn("SolutionUGMapping","SOLUTIONID"),id,QueryConstants.EQUAL));	//NO I18N

			return sq;
		}

		return super.getSelectQueryForCollectionField(field, id);
	}
	
	@Override
	public void applyScopingRulesForSelectQuery(SelectQuery query, APIRequest apiRequest) throws Exception{
		// Parent scoping runs first, and the account filter is ANDed onto whatever criteria it
		// left, or becomes the criteria when there were none.
		super.applyScopingRulesForSelectQuery(query, apiRequest);
		
		if(ServiceDeskUtil.isSCPLicense()) {
            return;
        }
        // Non-technicians and users allowed to view all get no account filter, as do SCP-licensed
        // installs above.
        if(!ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId)) {
            return;
        }
        if(MSPAPIAdminUtil.getInstance().canUserViewAll(apiRequest.userId)) {
            return;
        }
        
        Criteria criteria = query.getCriteria();
        // Keeps only solutions with a user group mapped to one of the user's accounts, through the
        // subquery from getAccountBasedCriteriaForSolutions.
        Criteria accCrit = getAccountBasedCriteriaForSolutions(AccountUtil.getInstance().getUserAccounts_ReadOnly(apiRequest.userId).toArray(), QueryConstants.IN);	//No I18N
        
        if(criteria!=null) {
            criteria = criteria.and(accCrit);
        }else {
            criteria = accCrit;
        }
        query.setCriteria(criteria);
	}
	
	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception{
		DataObject dob = super.convertToDO(apiRequest);
		// Account mappings come from user groups, so any UserGroupsAccMapping rows the parent
		// built from input are deleted from the returned data object.
		if(dob.containsTable("UserGroupsAccMapping")) {		//No I18N
			removeUserGroupAccMappingRows(dob, true);
		}
		return dob;
	}
    
    @Override
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria cri, Entity referEnt, Long referringEntityId, Field referringField, Object referEntData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception{
    	Criteria crit =  super.modifyCriteriaForReferEntityAllowedValues(cri, referEnt, referringEntityId, referringField, referEntData, currentValueInDB, joins, apiRequest);
        // Applies only outside SCP licensing, to technician lookups for the owner or approver
        // field of an existing record; results must then also be technicians mapped to that
        // record's accounts.
        if(!ServiceDeskUtil.isSCPLicense() && "technician".equalsIgnoreCase(referEnt.getName()) && ("owner".equalsIgnoreCase(referringField.getName())||"approver".equalsIgnoreCase(referringField.getName())) && referringEntityId != null){	//NO I18N
        	// When an owner update also changes associated_accounts, the stored accounts no longer
        	// apply, so the parent criteria are returned without the account filter.
        	if(apiRequest.operation == EntityOperation.UPDATE && "solution".equalsIgnoreCase(apiRequest.entity.getName()) && "owner".equalsIgnoreCase(referringField.getName())){	//NO I18N
        		EntityBeanObject newBean = apiRequest.inputData.getCurrentBeanObject();
				EntityBeanObject oldBean = apiRequest.authInfo.oldBean;
				Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(oldBean, newBean);
				if(diff.containsKey("associated_accounts")) {	//NO I18N
					return crit;
				}
        	}
            // Reads the record's current accounts through get. For accounts 3 and 7 this builds
            // [3, 7], and the criteria then keep only AaaUser ids mapped to either account.
            JSONArray accounts = get(referringEntityId).getJSONArray("associated_accounts");	//NO I18N
            Long[] accountIds = new Long[accounts.length()];
            for(int i=0; i < accounts.length(); i++) {
                JSONObject accObj = accounts.getJSONObject(i);
                accountIds[i]=accObj.getLong("id");	//NO I18N
            }
            // With no accounts the criteria are left as the parent returned them, so no account
            // filter is added.
            if(accountIds.length>0) {
                Criteria accCrit = new Criteria(Column.getColumn("AaaUser", "USER_ID"), getTechniciansForAccounts(accountIds).toArray(), QueryConstants.IN);       //NO I18N
            
                if(crit!=null) {
                    crit = crit.and(accCrit);
                }
                else {
                    crit = accCrit;
                }
            }
        }
        
        return crit;
        
    }
    
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dObj) throws Exception{
        super.updateDOForEdit(apiRequest,dObj);
        // Edits keep the row data but cancel queued insert and delete actions on
        // UserGroupsAccMapping, so an edit never writes that table.
        if(dObj.containsTable("UserGroupsAccMapping")) {	//NO I18N
            removeUserGroupAccMappingRows(dObj, false);
        }
    }  
    
    /**
     * On add the table's rows are deleted outright. On edit the iterators empty the insert and
     * delete action lists that the writable data object returns for UserGroupsAccMapping.
     */
    private void removeUserGroupAccMappingRows(DataObject dObj, boolean isAddCall) throws Exception{
		if(isAddCall) {
			dObj.deleteRows("UserGroupsAccMapping", (Criteria) null);	//NO I18N
			return;
		}
		// The cast requires a WritableDataObject; any other DataObject type throws
		// ClassCastException here.
		Map<String, List<ActionInfo>> tableNameVsActionInfo = ((WritableDataObject) dObj).getActionsFor("insert");	//NO I18N
		if(tableNameVsActionInfo != null){
			ArrayList tableActionInfo = (ArrayList) tableNameVsActionInfo.get("UserGroupsAccMapping");	//NO I18N
			if(tableActionInfo != null){
				Iterator itr = tableActionInfo.iterator();
				while(itr.hasNext()){
					ActionInfo actionInfo = (ActionInfo) itr.next();	
					itr.remove();
				}
			}
		}
		tableNameVsActionInfo = ((WritableDataObject) dObj).getActionsFor("delete");	//NO I18N
		if(tableNameVsActionInfo != null){
			ArrayList tableActionInfo = (ArrayList) tableNameVsActionInfo.get("UserGroupsAccMapping");	//NO I18N
			if(tableActionInfo != null){
				Iterator itr = tableActionInfo.iterator();
				while(itr.hasNext()){
					ActionInfo actionInfo = (ActionInfo) itr.next();	
					itr.remove();
				}
			}
		}
	}

	@Override
    public String getReferringColumnName(Field refField) throws Exception {
        String columnName = super.getReferringColumnName(refField);
       
        // Falls back to ACCOUNTID only when the parent resolves no column for associated_accounts,
        // the same column the account subqueries filter on.
        if(columnName == null && refField.getName().equalsIgnoreCase("associated_accounts")) { //NO I18N
            columnName = "ACCOUNTID"; //NO I18N
        }
        
        return columnName;
    }
	
	@Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception
	{
		// Only IN filters on associated_accounts become the solution subquery; every other field
		// or comparator goes to the parent.
		if(field != null && "associated_accounts".equalsIgnoreCase(field.getName()) && comparator == QueryConstants.IN){	//NO I18N
			APIContext.getAPIRequest();
			return getAccountBasedCriteriaForSolutions(val, QueryConstants.IN);	
		}
		return super.getCriteriaForField(field, val, comparator);
	}
	
	/**
	 * Builds Solution.SOLUTIONID IN (SOLUTIONID from SolutionUGMapping joined to
	 * UserGroupsAccMapping where ACCOUNTID compares with val). A solution qualifies when any of
	 * its user groups maps to a matching account, and val goes to the inner criteria as given,
	 * such as an array of account ids.
	 */
	protected Criteria getAccountBasedCriteriaForSolutions(Object val, int comparator) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SolutionUGMapping"));	//NO I18N
        sq.addSelectColumn(Column.getColumn("SolutionUGMapping", "SOLUTIONID"));	//NO I18N
        
        Join ugJoin = new Join("SolutionUGMapping","UserGroupsAccMapping",new String[] {"USERGROUPID"},new String[] {"USERGROUPID"},Join.INNER_JOIN);	//NO I18N
        sq.addJoin(ugJoin);
        
        Criteria criteria = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), val, comparator);	//NO I18N
        sq.setCriteria(criteria);
        
        DerivedColumn column = new DerivedColumn("SOLUTIONID",sq);	//NO I18N
        
        return new Criteria(Column.getColumn("Solution", "SOLUTIONID"),column, QueryConstants.IN); 	//NO I18N
	}
    
    private Set<Long> getTechniciansForAccounts(Long[] accountIds) throws Exception {
        // Filters the cached mapping in memory instead of querying. It returns an empty set when
        // the cache lacks the mapping table, and a technician mapped to several of the accounts
        // appears once.
        DataObject techAccDOCache = getTechnicianAccountMappingDOFromCache();
        Set<Long> techs = new HashSet<Long>();
        if(techAccDOCache!=null && techAccDOCache.containsTable("TechnicianAccountMapping")){	//NO I18N
            Criteria crit = new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), accountIds, QueryConstants.IN); //NO I18N
            Iterator userAccountItr = techAccDOCache.getRows("TechnicianAccountMapping",crit); //NO I18N
            while(userAccountItr.hasNext()) {
                Row userAccRow=(Row)userAccountItr.next();
                techs.add(userAccRow.getLong("TECHNICIANID"));	//NO I18N
            }

        }
        return techs;
    }
    
    private DataObject getTechnicianAccountMappingDOFromCache() throws Exception 
    {
        // The whole TechnicianAccountMapping table is cached under one key, registered with that
        // table name. The first caller after a miss loads it, sorted by technician id.
        DataObject techAccDOCache = (DataObject) CacheUtil.getFromCache("techAccDO"); //NO I18N
        
        if(techAccDOCache == null){
            List tableLst = new ArrayList(1);
            tableLst.add("TechnicianAccountMapping"); //NO I18N
            SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TechnicianAccountMapping")); //NO I18N
            sq.addSelectColumn(Column.getColumn("TechnicianAccountMapping", "*")); //NO I18N
            sq.addSortColumn(new SortColumn(Column.getColumn("TechnicianAccountMapping", "TECHNICIANID"),true)); //NO I18N
            techAccDOCache = DataAccessUtil.getInstance().get(sq); 
            CacheUtil.addToCache("techAccDO", techAccDOCache, tableLst);  //NO I18N
           
        }
        return techAccDOCache;
    }
    
    @Override
    public APIResult handleOperation(APIRequest apiRequest) throws SDPAPIException, Exception {		
		// Only ADD requests outside SCP licensing can reach the convenience operation; everything
		// else goes straight to the parent.
		if(ServiceDeskUtil.isSCPLicense() || !(EntityOperation.ADD.equals(apiRequest.operation))) {
			return super.handleOperation(apiRequest);
		}
		
		String convOperation = apiRequest.convenienceOperationName;
		
		// A web-client get_owners_for_accounts call returns the owners gathered by getOwners under
		// the owner key, with an empty message set, and adds no solution.
		if(apiRequest.isFromWebClient() && "get_owners_for_accounts".equalsIgnoreCase(convOperation)) {		//No i18n

			JSONObject input_data = apiRequest.inputData.getListInfoJSON();
			EntityMessages em = new EntityMessages();
			EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("owner");		//No i18n
			er.setData(getOwners(input_data, apiRequest));
			er.addMessages(em);
			return new APIResult(er);
		}
		return super.handleOperation(apiRequest);
	}
    
    /**
     * Pages through the technician list 100 rows at a time and changes input_data in place. For
     * example, 250 owners need calls with start_index 1, 101 and 201. A failed call ends the loop
     * and returns what was gathered so far.
     */
    private JSONObject[] getOwners(JSONObject input_data, APIRequest apiRequest) throws Exception {

		int start_index = 1;
		int row_count = 100;

		input_data.put("row_count", row_count);			//No i18n
		input_data.put("start_index", start_index);		//No i18n
		List<JSONObject> ownerArr = new ArrayList<JSONObject>();
		JSONObject resObj;
		APIRequest apiReq;
		boolean has_more;
		do {
			apiReq = SDPAPIUtil.invokeListAPICall("technician", input_data, "/solutions/owner", apiRequest.userId, false, true);	//No i18n
			if (SDPAPIUtil.isAPICallSuccessfull(apiReq)) {

				resObj = apiReq.result.er.getResultJSON(EntityOperation.GET);
				// The list_info has_more_rows flag alone decides whether another page is fetched.
				has_more = resObj.getJSONObject("list_info").getBoolean("has_more_rows");		//No i18n
				// start_index moves by a fixed 100, which stays in step with row_count only while
				// both are 100.
				start_index = start_index + 100;
				JSONArray result = resObj.getJSONArray("owner");
				for (int i = 0; i < result.length(); i++) {
					ownerArr.add(result.getJSONObject(i));
				}
				input_data.put("start_index", start_index);		//No i18n
			} else {
				has_more = false;
			}

		} while (has_more);

		return ownerArr.toArray(new JSONObject[ownerArr.size()]);
	}
    
   @Override
    public Criteria getHistoryFilterCriteria(ListInfo input,Long entityId ,NavigationInfo navigationInfo) throws Exception {
    	Criteria criteria = super.getHistoryFilterCriteria(input, entityId, navigationInfo);  
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Users who cannot view all see only history rows of solutions linked through user groups
        // to their accounts. This filter is merged with the parent's criteria; users who can view
        // all keep the parent criteria.
        if(!MSPAPIAdminUtil.getInstance().canUserViewAll(apiRequest.userId)) {
            SelectQuery subSq = new SelectQueryImpl(Table.getTable("Solution")); //NO I18N
            subSq.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID")); //NO I18N

            // Starts from Solution and joins through SolutionUGMapping to UserGroupsAccMapping, so
            // each selected SOLUTIONID has at least one group mapped to an allowed account.
            Join join = new Join("Solution","SolutionUGMapping",new String[]{"SOLUTIONID"},new String[]{"SOLUTIONID"},Join.INNER_JOIN); //NO I18N
            subSq.addJoin(join);
            Join join2 = new Join("SolutionUGMapping","UserGroupsAccMapping",new String[]{"USERGROUPID"},new String[]{"USERGROUPID"}, Join.INNER_JOIN); //NO I18N
            subSq.addJoin(join2);
            Criteria accUgCrit = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"),AccountUtil.getInstance().getUserAccounts_ReadOnly(apiRequest.userId).toArray(), QueryConstants.IN); // No I18N
            subSq.setCriteria(accUgCrit);

            DerivedColumn col = new DerivedColumn("SOLUTIONID",subSq); //NO I18N

            Criteria accCrit = new Criteria(Column.getColumn("SolutionHistory", "SOLUTIONID"), col, QueryConstants.IN); //NO I18N

            criteria = APIFrameworkUtil.mergeCriteria(criteria,accCrit);
        }
        return criteria;
    }
 
}
