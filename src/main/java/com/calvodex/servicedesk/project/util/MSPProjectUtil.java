/*
 * Adds account scoping to the project utilities it extends and runs as a lazily created singleton.
 * Project list queries always get an inner join to ProjectAccMapping. Technicians with an account
 * id in the thread-local map see only that account's projects. Users without view-all permission
 * are limited to their own memberships or accounts, with inactive accounts left out. Saves by
 * requesters first write the requester's account into the thread-local map under key "1", and that
 * is the same key the query scoping reads. The other methods check that a requester, site or
 * department belongs to an account, or build Criteria that limit project members to allowed
 * accounts.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.project.config.MSPProjectConfigUtil;
import com.calvodex.servicedesk.project.form.MSPProjectForm;
import com.calvodex.servicedesk.project.form.ProjectForm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPProjectUtil extends ProjectUtil
{
	/**
	 * Created on the first getInstance call. Because getInstance is synchronized, concurrent first
	 * calls still make only one instance.
	 */
	private static MSPProjectUtil mspProjectUtil = null; 
	private static Logger logger = Logger.getLogger(MSPProjectUtil.class.getName());
	
	/**
	 * Create and Return the single instance of this class 
	 * @return
	 * @throws Exception
	 */
	public static synchronized MSPProjectUtil getInstance() throws Exception
	{
		if(mspProjectUtil == null)
		{
			mspProjectUtil = new MSPProjectUtil();
		}
		return mspProjectUtil;
	}
	
	protected SelectQuery getProjectTitleMapSQL(Long projectStatus, HashMap projectToTime, Long endTime, Long startTime) throws Exception
	{
		SelectQuery sql = super.getProjectTitleMapSQL(projectStatus, projectToTime, endTime, startTime);
		
		// The account id is kept as a String under key "1" and may be null. In that case
		// modifyProjectScopeSQL applies only the permission-based filter.
		String accId = (String)MSPThreadLocal.get().get("1");
		
		modifyProjectScopeSQL(sql,accId);
		return sql;
		
	}
	public void updateProjectToDB(DataObject dob, ProjectForm presentForm, SDRequestWrapper req) throws Exception
	{
		// Runs before the parent save, so a requester's account is already in the thread-local map
		// when the save runs. For technicians the map is left unchanged.
		setThreadLocalAccountforRequester();
		super.updateProjectToDB(dob, presentForm, req);
	}
	
	public ProjectForm addProjectToDB(ProjectForm projectform, SDRequestWrapper req) throws Exception
	{
		setThreadLocalAccountforRequester();
		return super.addProjectToDB(projectform, req);
	}
	
	public DataObject ignoreNullEntries(DataObject dob, ProjectForm projectForm) throws Exception {
		dob = super.ignoreNullEntries(dob, projectForm);
		MSPProjectForm mspprojectForm = (MSPProjectForm)projectForm;
		// projectForm must be an MSPProjectForm, or the cast above throws. A null criteria deletes
		// every ProjectAccMapping row held in dob, so clearing the account removes the mapping
		// when dob is saved.
		if(mspprojectForm.getAccountId()==null){
			//account cleared, so drop the project-account mapping
			dob.deleteRows("ProjectAccMapping", (Criteria) null); //No I18N
		}
		return dob;
	}
	
	/**
	 * This method will set AccountId in ThreadLocal if Requester updates
	 * @throws Exception
	 */
	private void setThreadLocalAccountforRequester() throws Exception
	{
		Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
		// Only requesters get an account written. The value is stored with Long.toString, so
		// getRequesterAccount must return a non-null id, because unboxing null throws
		// NullPointerException.
		if( UserAdminUtil.getInstance().isRequester(loggedInUserId) )
		{                                 
			HashMap map = MSPThreadLocal.get();
			Long accId = AccountUtil.getInstance().getRequesterAccount(loggedInUserId);
			map.put("1", Long.toString(accId));                  //No I18N
			MSPThreadLocal.set(map);
		}
	}
	
	/**
	 * This method will modify the SQL based on account based projects
	 * @param sql
	 * @param acc_id
	 * @throws Exception
	 */
	public void modifyProjectScopeSQL(SelectQuery sql, String acc_id) throws Exception
	{
		// The existing criteria is kept, and each new condition is ANDed onto it. Example: a
		// technician with acc_id "5" and existing criteria C ends up with C AND
		// ProjectAccMapping.ACCOUNTID = 5. A non-numeric acc_id makes new Long throw
		// NumberFormatException.
		Criteria crit = sql.getCriteria();

		ArrayList tableList = (ArrayList)sql.getTableList();
		// Because this is an inner join, projects with no ProjectAccMapping row drop out of every
		// scoped list, whatever branch follows. The check stops the join from being added twice.
		if(!tableList.contains(Table.getTable("ProjectAccMapping")))
		{
			Join joinObj = new Join("ProjectDetails","ProjectAccMapping",new String[]{"PROJECTID"},new String[]{"PROJECTID"},Join.INNER_JOIN);
			sql.addJoin(joinObj);
		}
		// An acc_id of null or "0" skips the account filter. The query then falls through to the
		// permission check, which does nothing for users allowed to view all projects.
		if( ServiceDeskUtil.getInstance().isTechnician() && (acc_id != null && !"0".equals(acc_id)) )
		{
			if(crit != null)
			{
				crit=crit.and(new Criteria(Column.getColumn("ProjectAccMapping","ACCOUNTID"), new Long(acc_id), Criteria.EQUAL));
			}
			else
			{
				crit = new Criteria(Column.getColumn("ProjectAccMapping","ACCOUNTID"), new Long(acc_id), Criteria.EQUAL);
			}
		}
		else if( !MSPProjectPermissionUtil.getInstance().checkAccessForViewAllProjects() )
		{
			// Projects belonging to inactive accounts are excluded only when such accounts exist,
			// because NOT_IN is never built from an empty list.
			List inactiveAccounts = AccountUtil.getInstance().getInActiveAccountList();
			if(inactiveAccounts != null && !inactiveAccounts.isEmpty())
			{
				if(crit != null){
					
					crit=crit.and(new Criteria(Column.getColumn("ProjectAccMapping","ACCOUNTID"), inactiveAccounts.toArray(), Criteria.NOT_IN));
				}else{
					
					crit=new Criteria(Column.getColumn("ProjectAccMapping","ACCOUNTID"), inactiveAccounts.toArray(), Criteria.NOT_IN);
				}
			}
			
			// crit1 lets in projects where the current user is listed in ProjectMembers, or
			// projects mapped to any account the user belongs to. crit1 is ANDed with the earlier
			// inactive-account filter.
			Vector vect = DBUtilities.getInstance().getResultVector("ProjectMembers",new Criteria(Column.getColumn("ProjectMembers", "USERID"),ServiceDeskUtil.getInstance().getUserId(), Criteria.EQUAL),"PROJECTID");
			Criteria crit1 = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"),vect.toArray(),Criteria.IN);
			crit1 = crit1.or((new Criteria(Column.getColumn("ProjectAccMapping","ACCOUNTID"), AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()).toArray(), Criteria.IN)));
			
			if(crit != null)
			{
				crit=crit.and(crit1);
			}
			else
			{
				crit=crit1;
			}
		}
		sql.setCriteria(crit);
	}
	
	/**
	 * Return the associated Account to the projectIDArr
	 * @param projectIDArr
	 * @return
	 * @throws Exception
	 */
	public HashMap<Long, Long> getProjectAccountDMap(Long[] projectIDArr) throws Exception {
		// All mappings are read with one IN query. Projects with no mapping row are missing from
		// the map. If a project had several rows, the last row read would win.
		HashMap<Long, Long> projectAccountIdMap = new HashMap<Long, Long>();
		Long projectId = null, accountId = null;
		
		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectAccMapping"));
		sql.addSelectColumn(new Column("ProjectAccMapping","PROJECTID"));
		sql.addSelectColumn(new Column("ProjectAccMapping","ACCOUNTID"));

		Criteria cri = new Criteria(Column.getColumn("ProjectAccMapping","PROJECTID"),projectIDArr, Criteria.IN);
		sql.setCriteria(cri);
		DataObject projectDO = DataAccessUtil.getInstance().get(sql);
		if( projectDO != null) {
			Iterator projRowItr = projectDO.getRows("ProjectAccMapping");
			while(projRowItr.hasNext()) {
				Row projRow = (Row) projRowItr.next();
				projectId = (Long)projRow.get("PROJECTID");
				accountId = (Long)projRow.get("ACCOUNTID");
				projectAccountIdMap.put(projectId, accountId);
			}
		}
		return projectAccountIdMap;
	}
	
	public Hashtable getProjectDBTOJForm() throws Exception
	{
		Hashtable dbToJForm = super.getProjectDBTOJForm();
		// Maps the joined ACCOUNTID column to the form's AccountId property, so the account loads
		// along with the other project fields.
		dbToJForm.put("ProjectAccMapping:ACCOUNTID","AccountId");
		return dbToJForm;
	}
	
	public SelectQueryImpl getProjectSelectQuery() throws Exception
	{
		SelectQueryImpl projectDetailsQuery = super.getProjectSelectQuery();
		// This is a left join, unlike the inner join in modifyProjectScopeSQL, so a single project
		// without an account mapping still loads, with empty account columns.
		projectDetailsQuery.addJoin(new Join("ProjectDetails", "ProjectAccMapping", new String[] { "PROJECTID" }, new String[] { "PROJECTID" }, Join.LEFT_JOIN));
		projectDetailsQuery.addSelectColumn(Column.getColumn("ProjectAccMapping", "*"));
		return projectDetailsQuery;
	}
	public ProjectForm getProjectForm(){
		logger.log(Level.INFO,"MSPPrjectForm");
		return new MSPProjectForm();
	}
	
	/**
	 * Return TRUE if RequesterID and AccountID matched
	 * @param requester_ID
	 * @param acc_ID
	 * @return
	 * @throws Exception
	 */
	public boolean validateRequesterAndAccount(Long requester_ID, Long acc_ID) throws Exception {
		// Checks only the requester's own account: the account-technician and MSP-organization
		// checks are both off.
		return validateRequesterAndAccount(requester_ID, acc_ID, false);
	}
	
	/**
	 * Return TRUE if RequesterID and AccountID matched
	 * @param requester_ID
	 * @param acc_ID
	 * @return
	 * @throws Exception
	 */
	public boolean validateRequesterAndAccount(Long requester_ID, Long acc_ID, boolean includeAccountTechs) throws Exception {
		return validateRequesterAndAccount(requester_ID, acc_ID, includeAccountTechs, false);
	}
	
	/**
	 * Return TRUE if RequesterID and AccountID matched
	 * @param requesterID
	 * @param accountID
	 * @param includeAccountTechs
	 * @return
	 * @throws Exception
	 */
	public boolean validateRequesterAndAccount(Long requesterID, Long accountID, boolean includeAccountTechs, boolean allow_All_MSP_Users) throws Exception {
		boolean isValid = false;

		// A null requester or account always gives false. The checks run in order: the requester's
		// account matches accountID; or allow_All_MSP_Users is set and the requester belongs to
		// the MSP organization; or includeAccountTechs is set and the requester is a key in the
		// account's technician map.
		if (requesterID != null && accountID != null) {
			Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(requesterID);
			if (accountID.equals(requesterAccount)) {
				return true;
			} else if (allow_All_MSP_Users && (AccountUtil.getInstance().getMSPOrganization().equals(requesterAccount))) {
				return true;
			}
			if (includeAccountTechs && AccountUtil.getInstance().getAccountTechs(accountID, ServiceDeskUtil.getInstance().getUserId()).containsKey(requesterID) ) {
				return true;
			}
		}
		return isValid;
	}
	
	/**
	 * Return TRUE if the Site is mapped to Account
	 * @param siteID
	 * @param accountID
	 * @return
	 * @throws Exception
	 */
	public boolean validateAccountAndSite(Long siteID, Long accountID) throws Exception	{
		boolean isValid = false;

		// True only when the site's own account equals accountID. A site with no account gives
		// false.
		if (siteID != null && accountID != null) {
			Long siteAccountID = AccountUtil.getInstance().getAccountForSite(siteID);
			if (accountID.equals(siteAccountID)) {
				isValid = true;
			}
		}

		return isValid;
	}
	
	/**
	 * Verify if the DepartmentID belongs to AccountID
	 * @param deptID
	 * @param accountID
	 * @return
	 * @throws Exception
	 */
	public boolean validateAccountAndDepartment(Long deptID, Long accountID) throws Exception	{
		boolean isValid = false;
		if(deptID != null && accountID != null) {
			// Looks up all department ids for this one account and checks whether deptID is among
			// them.
			List accountDeptList = MSPDeskUtil.getInstance().getDepartmentIDsForAccounts(new Long[]{accountID});
			if(accountDeptList.contains(deptID)){
				isValid = true;
			}
		}
		return isValid;
	}
	
	public Long getDeptIDWithAccountIDandDeptName(Long accountID,String deptName) throws Exception {
		Long deptID = null;
		
		DataObject accDeptDO = MSPDeskUtil.getInstance().getDepartmentsForAccountsDO(new Long[]{accountID});
		// Department names must match exactly. If several departments of the account share a name,
		// the first row returned is used, and null is returned when none match.
		Iterator itr = accDeptDO.getRows("DepartmentDefinition",new Criteria(Column.getColumn("DepartmentDefinition","DEPTNAME"),deptName,Criteria.EQUAL));
		if( itr.hasNext() ) {
			Row deptRow = (Row)itr.next();
			deptID = (Long) deptRow.get("DEPTID");
		}
		
		return deptID;
	}
	
	/********************* API special methods [Start] ***********************/
	/**
	 * This method adds the project account Criteria to previous Join Criteria 
	 * @param sql
	 * @param cri
	 * @param projectId
	 * @return
	 * @throws Exception
	 */
	protected Criteria modifyViewAllProjectsRoleCriteria(SelectQuery sql, Criteria cri, Long projectId) throws Exception {
		// Users are allowed if they are mapped to the project's account. For a project outside the
		// MSP organization, all technicians are also allowed. A null project account never equals
		// the MSP id, so technicians are added in that case too. The result is ANDed onto the
		// caller's criteria.
		Long projectAccountID = MSPProjectConfigUtil.getInstance().getProjectAccountID(projectId);
		
		// users mapped to the project's account
		Criteria accountCri = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), projectAccountID, Criteria.EQUAL);

		Long mspAccountID = AccountUtil.getInstance().getMSPOrganization();
		if (!mspAccountID.equals(projectAccountID)) { // project not owned by the MSP organization: also allow all technicians
			Criteria techCriteria = new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), ServiceDeskUtil.getInstance().getAllTechnician().keySet().toArray(), Criteria.IN);
			accountCri = accountCri.or(techCriteria);
		}
		return cri.and(accountCri);
	}
	
	public Criteria getProjectMemberCriteria(Long projectId) throws Exception {
		Long projectAccountID = MSPProjectConfigUtil.getInstance().getProjectAccountID(projectId);
		
		// users mapped to the project's account
		Criteria accountCri = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), projectAccountID, Criteria.EQUAL);
		
		Long mspAccountID = AccountUtil.getInstance().getMSPOrganization();
		// Unlike modifyViewAllProjectsRoleCriteria, this adds users of the MSP organization's
		// account rather than all technicians.
		if (!mspAccountID.equals(projectAccountID)) {// allow MSP users to be included
			Criteria mspAccCriteria = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), mspAccountID, Criteria.EQUAL);
			accountCri = accountCri.or(mspAccCriteria);
		}
		return accountCri;
	}
	
	/**
	 * Criteria restricting users to those mapped to the project account
	 * or to the MSP organization
	 * @param projectID
	 * @return Criteria
	 * @throws Exception
	 */
	public  Criteria getAllowedProjectMembersCriteria(Long projectID) throws Exception
	{
		Criteria accountCri = getProjectMemberCriteria(projectID);		
		
		// The account criteria become a subquery of USERIDs from RequesterAccountMapping. Its
		// result is matched against SDUser.USERID, so the outer query does not need to join that
		// table.
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
		subQuery.addSelectColumn(Column.getColumn("RequesterAccountMapping", "USERID"));
		subQuery.setCriteria(accountCri);
		DerivedColumn dc = new DerivedColumn("USERID", subQuery);
		return new Criteria(Column.getColumn("SDUser", "USERID"), dc, Criteria.IN);
	}
	/********************* API special methods [End] *************************/
}
