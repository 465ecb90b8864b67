/*
 * Extends the base project utility so that every project query, save and membership check is
 * scoped by account. A single shared instance overrides the base query and form hooks. It joins
 * ProjectDetails to ProjectAccMapping and carries the account id in the mapping's ACCOUNTID
 * column. On add and update, a requester's own account is first written into the thread-local map
 * under key "1", the same key that getProjectTitleMapSQL reads back when it narrows the project
 * list. The validation helpers check that a requester, site or department belongs to a given
 * account. The criteria builders limit project members to users mapped to the project's account,
 * or to the MSP organization.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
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

public class MSPProjectUtil extends ProjectUtil {
	private static MSPProjectUtil mspProjectUtil = null;
	private static Logger logger = Logger.getLogger(MSPProjectUtil.class.getName());

	/**
	 * Lazily created under the class lock, so every caller shares the one instance made on the
	 * first call.
	 */
	public static synchronized MSPProjectUtil getInstance() throws Exception {
		if (mspProjectUtil == null) {
			mspProjectUtil = new MSPProjectUtil();
		}
		return mspProjectUtil;
	}

	@Override
	protected SelectQuery getProjectTitleMapSQL(Long projectStatus, HashMap projectToTime, Long endTime, Long startTime) throws Exception {
		SelectQuery sql = super.getProjectTitleMapSQL(projectStatus, projectToTime, endTime, startTime);
		// The account id comes from the thread-local map as a String under key "1";
		// setThreadLocalAccountforRequester stores it there in the same string form.
		String accId = (String) MSPThreadLocal.get().get("1");
		modifyProjectScopeSQL(sql, accId);
		return sql;
	}

	@Override
	public void updateProjectToDB(DataObject dob, ProjectForm presentForm) throws Exception {
		// Runs before the base update so the thread-local map already holds a requester's account
		// for the rest of this call on this thread.
		setThreadLocalAccountforRequester();
		super.updateProjectToDB(dob, presentForm);
	}

	@Override
	public ProjectForm addProjectToDB(ProjectForm projectForm) throws Exception {
		setThreadLocalAccountforRequester();
		return super.addProjectToDB(projectForm);
	}

	@Override
	public DataObject ignoreNullEntries(DataObject dob, ProjectForm projectForm) throws Exception {
		dob = super.ignoreNullEntries(dob, projectForm);
		// The cast needs the form to be an MSPProjectForm, which getProjectForm creates; any other
		// ProjectForm fails here with a ClassCastException.
		MSPProjectForm mspprojectForm = (MSPProjectForm) projectForm;
		if (mspprojectForm.getAccountId() == null) {
			// With no account on the form, every ProjectAccMapping row is dropped from the data
			// object, so no mapping row is kept for this project.
			dob.deleteRows("ProjectAccMapping", (Criteria) null);
		}
		return dob;
	}

	/**
	 * Acts only when the logged-in user is a requester; for other users the thread-local map is
	 * left as it was.
	 */
	private void setThreadLocalAccountforRequester() throws Exception {
		Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
		if (UserAdminUtil.getInstance().isRequester(loggedInUserId)) {
			HashMap map = MSPThreadLocal.get();
			Long accId = AccountUtil.getInstance().getRequesterAccount(loggedInUserId);
			map.put("1", Long.toString(accId));
			MSPThreadLocal.set(map);
		}
	}

	/**
	 * Always joins ProjectAccMapping with an inner join, so projects with no mapping row drop out.
	 * It then ANDs one of two account filters onto any existing criteria. Example: crit is a
	 * status filter and a technician passes accId "12"; the result is that status filter AND
	 * ACCOUNTID = 12.
	 */
	public void modifyProjectScopeSQL(SelectQuery sql, String accId) throws Exception {
		Criteria crit = sql.getCriteria();
		ArrayList tableList = (ArrayList) sql.getTableList();
		if (!tableList.contains(Table.getTable("ProjectAccMapping"))) {
			sql.addJoin(new Join("ProjectDetails", "ProjectAccMapping", new String[] { "PROJECTID" }, new String[] { "PROJECTID" }, Join.INNER_JOIN));
		}
		// A technician whose accId is not "0" is limited to that single account.
		if (ServiceDeskUtil.getInstance().isTechnician() && !"0".equals(accId)) {
			if (crit != null) {
				crit = crit.and(new Criteria(Column.getColumn("ProjectAccMapping", "ACCOUNTID"), new Long(accId), QueryConstants.EQUAL));
			} else {
				crit = new Criteria(Column.getColumn("ProjectAccMapping", "ACCOUNTID"), new Long(accId), QueryConstants.EQUAL);
			}
		} else if (!MSPProjectPermissionUtil.getInstance().checkAccessForViewAllProjects()) {
			List inactiveAccounts = AccountUtil.getInstance().getInActiveAccountList();
			// The NOT_IN filter is added only when there are inactive accounts; a null or empty
			// list adds nothing.
			if (inactiveAccounts != null && !inactiveAccounts.isEmpty()){
				if (crit != null) {
					crit = crit.and(new Criteria(Column.getColumn("ProjectAccMapping", "ACCOUNTID"), inactiveAccounts.toArray(), QueryConstants.NOT_IN));
				} else {
					crit = new Criteria(Column.getColumn("ProjectAccMapping", "ACCOUNTID"), inactiveAccounts.toArray(), QueryConstants.NOT_IN);
				}
			}
			// Collects the PROJECTID values of every ProjectMembers row for the current user.
			Vector vect = DBUtilities.getInstance().getResultVector("ProjectMembers", new Criteria(Column.getColumn("ProjectMembers", "USERID"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL), "PROJECTID");
			Criteria crit1 = new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), vect.toArray(), QueryConstants.IN);
			// The membership test and the user's own accounts are ORed together, so meeting either
			// one is enough.
			crit1 = crit1.or(new Criteria(Column.getColumn("ProjectAccMapping", "ACCOUNTID"), AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()).toArray(), QueryConstants.IN));
			if (crit != null) {
				crit = crit.and(crit1);
			} else {
				crit = crit1;
			}
		}
		sql.setCriteria(crit);
	}

	/**
	 * Builds a map from project id to account id for the given projects. Projects without a
	 * mapping row are absent from the result. If a project has several rows, the last row read
	 * overwrites the earlier ones.
	 */
	public HashMap<Long, Long> getProjectAccountDMap(Long[] projectIDArr) throws Exception {
		HashMap<Long, Long> projectAccountIdMap = new HashMap<>();

		Long projectId = null;
		Long accountId = null;

		SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ProjectAccMapping"));
		sql.addSelectColumn(new Column("ProjectAccMapping", "PROJECTID"));
		sql.addSelectColumn(new Column("ProjectAccMapping", "ACCOUNTID"));
		Criteria cri = new Criteria(Column.getColumn("ProjectAccMapping", "PROJECTID"), projectIDArr, QueryConstants.IN);
		sql.setCriteria(cri);

		DataObject projectDO = DataAccessUtil.getInstance().get(sql);
		if (projectDO != null) {
			Iterator projRowItr = projectDO.getRows("ProjectAccMapping");
			while (projRowItr.hasNext()) {
				Row projRow = (Row) projRowItr.next();
				projectId = ((Long) projRow.get("PROJECTID"));
				accountId = ((Long) projRow.get("ACCOUNTID"));
				projectAccountIdMap.put(projectId, accountId);
			}
		}
		return projectAccountIdMap;
	}

	@Override
	public Hashtable getProjectDBTOJForm() throws Exception {
		Hashtable dbToJForm = super.getProjectDBTOJForm();
		// Maps the ProjectAccMapping ACCOUNTID column to the form property AccountId, so the
		// account is read into the form and written back.
		dbToJForm.put("ProjectAccMapping:ACCOUNTID", "AccountId");
		return dbToJForm;
	}

	@Override
	public SelectQueryImpl getProjectSelectQuery() throws Exception {

		SelectQueryImpl projectDetailsQuery = super.getProjectSelectQuery();
		// Unlike the inner join in modifyProjectScopeSQL, this uses a left join, so a project
		// without an account mapping still loads and its mapping columns are empty.
		projectDetailsQuery.addJoin(new Join("ProjectDetails", "ProjectAccMapping", new String[] { "PROJECTID" }, new String[] { "PROJECTID" }, Join.LEFT_JOIN));
		projectDetailsQuery.addSelectColumn(Column.getColumn("ProjectAccMapping", "*"));
		return projectDetailsQuery;
	}

	public ProjectForm getProjectForm() {
		logger.log(Level.INFO, "MSPPrjectForm");
		return new MSPProjectForm();
	}

	public boolean validateRequesterAndAccount(Long requesterID, Long accountID) throws Exception {
		return validateRequesterAndAccount(requesterID, accountID, false);
	}

	public boolean validateRequesterAndAccount(Long requesterID, Long accountID, boolean includeAccountTechs) throws Exception {
		return validateRequesterAndAccount(requesterID, accountID, includeAccountTechs, false);
	}

	/**
	 * Returns true in three cases: the requester's account equals accountID; allow_All_MSP_Users
	 * is set and the requester belongs to the MSP organization; or includeAccountTechs is set and
	 * the requester is among the account's technicians for the current user. A null id for either
	 * argument gives false. The shorter overloads pass false for the missing flags.
	 */
	public boolean validateRequesterAndAccount(Long requesterID, Long accountID, boolean includeAccountTechs, boolean allow_All_MSP_Users) throws Exception {
		boolean isValid = false;

		if (requesterID != null && accountID != null) {
			Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(requesterID);
			if (accountID.equals(requesterAccount)) {
				isValid = true;
			} else if (allow_All_MSP_Users && AccountUtil.getInstance().getMSPOrganization().equals(requesterAccount)) {
				isValid = true;
			} else if (includeAccountTechs && AccountUtil.getInstance().getAccountTechs(accountID, ServiceDeskUtil.getInstance().getUserId()).containsKey(requesterID)) {
				isValid = true;
			}
		}

		return isValid;
	}

	public boolean validateAccountAndSite(Long siteID, Long accountID) throws Exception {
		boolean isValid = false;

		if (siteID != null && accountID != null) {
			// Valid only when the site's own account equals accountID; a null site account gives
			// false.
			Long siteAccountID = AccountUtil.getInstance().getAccountForSite(siteID);
			if (accountID.equals(siteAccountID)) {
				isValid = true;
			}
		}

		return isValid;
	}

	public boolean validateAccountAndDepartment(Long deptID, Long accountID) throws Exception {
		boolean isValid = false;

		if (deptID != null && accountID != null) {
			// Valid when deptID is among the departments of this one account.
			List accountDeptList = MSPDeskUtil.getInstance().getDepartmentIDsForAccounts(new Long[] { accountID });
			if (accountDeptList.contains(deptID)) {
				isValid = true;
			}
		}

		return isValid;
	}

	/**
	 * Returns the DEPTID of the first department of this account whose name matches exactly, or
	 * null when none matches.
	 */
	public Long getDeptIDWithAccountIDandDeptName(Long accountID, String deptName) throws Exception {
		Long deptID = null;

		DataObject accDeptDO = MSPDeskUtil.getInstance().getDepartmentsForAccountsDO(new Long[] { accountID });
		Iterator itr = accDeptDO.getRows("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), deptName, QueryConstants.EQUAL));
		if (itr.hasNext()) {
			Row deptRow = (Row) itr.next();
			deptID = (Long) deptRow.get("DEPTID");
		}

		return deptID;
	}

	/**
	 * ANDs onto cri, which must not be null, a rule that the RequesterAccountMapping account
	 * equals the project's account. When that account is not the MSP organization, the rule also
	 * accepts any technician's user id.
	 */
	protected Criteria modifyViewAllProjectsRoleCriteria(SelectQuery sql, Criteria cri, Long projectId) throws Exception {
		Long projectAccountID = MSPProjectConfigUtil.getInstance().getProjectAccountID(projectId);
		Criteria accountCri = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), projectAccountID, QueryConstants.EQUAL);
		Long mspAccountID = AccountUtil.getInstance().getMSPOrganization();
		if (!mspAccountID.equals(projectAccountID)) {
			Criteria techCriteria = new Criteria(Column.getColumn("RequesterAccountMapping", "USERID"), ServiceDeskUtil.getInstance().getAllTechnician().keySet().toArray(), QueryConstants.IN);
			accountCri = accountCri.or(techCriteria);
		}
		return cri.and(accountCri);
	}

	public Criteria getProjectMemberCriteria(Long projectId) throws Exception {
		Long projectAccountID = MSPProjectConfigUtil.getInstance().getProjectAccountID(projectId);
		Criteria accountCri = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), projectAccountID, QueryConstants.EQUAL);
		Long mspAccountID = AccountUtil.getInstance().getMSPOrganization();
		// For a project outside the MSP organization, users of the MSP organization are allowed
		// too; for an MSP organization project, the single account check is enough.
		if (!mspAccountID.equals(projectAccountID)) {
			accountCri = accountCri.or(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), mspAccountID, QueryConstants.EQUAL));
		}
		return accountCri;
	}

	public Criteria getAllowedProjectMembersCriteria(Long projectID) throws Exception {
		Criteria accountCri = getProjectMemberCriteria(projectID);
		SelectQuery subQuery = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
		subQuery.addSelectColumn(Column.getColumn("RequesterAccountMapping", "USERID"));
		subQuery.setCriteria(accountCri);
		// The subquery lists users mapped to the allowed accounts, so SDUser rows are kept only if
		// their USERID is in that list.
		DerivedColumn dc = new DerivedColumn("USERID", subQuery);
		return new Criteria(Column.getColumn("SDUser", "USERID"), dc, QueryConstants.IN);
	}
}
