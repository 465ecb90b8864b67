/*
 * Adds account- and membership-based limits to the inherited project permission checks. A
 * non-technician may act on a project only if they belong to its account or are a project member.
 * Project list queries are further limited to the project ids that MSPProjectUtil's account
 * scoping returns. Instances come from a lazily created shared object held in a static field.
 */
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.HdUserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.servicedesk.common.util.PermissionUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Logger;

public class MSPProjectPermissionUtil extends ProjectPermissionUtil {
	/**
	 * Created on the first getInstance call and reused afterwards.
	 */
	private static MSPProjectPermissionUtil mspProjectPermissionUtil = null;
	private static Logger logger = Logger.getLogger(MSPProjectPermissionUtil.class.getName());

	public static MSPProjectPermissionUtil getInstance() throws Exception {
		if (mspProjectPermissionUtil == null) {
			mspProjectPermissionUtil = new MSPProjectPermissionUtil();
		}
		return mspProjectPermissionUtil;
	}
	
	//Requesters are limited to projects of their account or projects they are members of
	public Boolean isUserPermittedTo(Long userId, String action, Long projectId, Long milestoneOwner, Long taskOwner) throws Exception{
		// The account and membership check runs only for non-technicians and a non-null project.
		// Everyone else goes straight to the parent's role-based check.
		if(projectId != null && !(ServiceDeskUtil.getInstance().isTechnicianCheck(userId))){
			Long accountID = (Long)MSPProjectUtil.getInstance().getProjectAccountDMap(new Long[]{projectId}).get(projectId);
			// Access is refused only when both the account check fails and the user is not a
			// project member. Passing either one falls through to the parent check.
			if (!MSPProjectUtil.getInstance().validateRequesterAndAccount(userId, accountID) && (!PermissionUtil.getInstance().getProjectMembers(projectId, null).contains(userId))) {
				return false;
			}
		}
		return super.isUserPermittedTo(userId, action, projectId, milestoneOwner, taskOwner);
	}
	/**
	 * Non-technicians always get false. For technicians, the answer depends on the ViewAllProjects
	 * permission of their default project role.
	 */
	public boolean checkAccessForViewAllProjects() throws Exception {
		boolean viewAll = false;
		Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(userId)){
		Long defaultRole = HdUserAdminUtil.getInstance().getUserDefaultProjectRole(userId);
		viewAll = PermissionUtil.getInstance().checkRoleTOPermisson(defaultRole, "ViewAllProjects");
		}
		return viewAll;
	}
	
	protected Criteria getProjectRestrictionCriteria(SelectQuery sql, Long userid, String baseTableName) throws Exception{
		Criteria projectCrit = super.getProjectRestrictionCriteria(sql, userid, baseTableName);
		Criteria projectCrit1 = getAccessibleProjectsCriteria(userid, baseTableName);
		// The parent's criteria and the accessible-project criteria are joined with AND, so a row
		// must satisfy both. If the parent returns null, the accessible-project criteria are used
		// alone.
		projectCrit = (projectCrit == null) ? projectCrit1 : projectCrit.and(projectCrit1);
		return projectCrit;
	}
	
	public Criteria getAccessibleProjectsCriteria(Long userid, String baseTableName) throws Exception{
		SelectQueryImpl sql1 = new SelectQueryImpl(Table.getTable("ProjectDetails"));
		sql1.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
		String accountID;
		// The account value is taken from the MSP thread-local entry "1" only for a technician
		// outside an API request. In every other case "0" is passed to the scoping call.
		if(ServiceDeskUtil.getInstance().isTechnicianCheck(userid) && APIContext.getAPIRequest() == null){
			accountID = (String)MSPThreadLocal.get().get("1");
		}else{
			accountID =  "0";
		}
		MSPProjectUtil.getInstance().modifyProjectScopeSQL(sql1,accountID);
		DataObject dob = DataAccessUtil.getInstance().get(sql1);
        ArrayList projectList = new ArrayList();
        for (Iterator itr = dob.getRows("ProjectDetails"); itr.hasNext();) {
            projectList.add(((Row)itr.next()).getLong("PROJECTID"));
        } 
        // The scoped project ids are materialised here and returned as an IN list on the caller's
        // table's PROJECTID column.
        return new Criteria(Column.getColumn(baseTableName, "PROJECTID"),projectList.toArray(),Criteria.IN);
	}

}
