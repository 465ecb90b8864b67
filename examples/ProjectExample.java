import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.project.form.MSPProjectForm;
import com.calvodex.servicedesk.project.util.MSPProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.MSPProjectUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Does the part of the platform's project pages and project API for the classes conf/util-classes.conf
 * names under PROJECT_UTIL (MSPProjectUtil) and PROJECT_PERMISSION_UTIL (MSPProjectPermissionUtil), as
 * the given user: the API's checks of a new project's site and department (by name) against its
 * account, the project saved with the account and read back, the project list with no account
 * chosen and with the project's account chosen (as a page's persistentAccountId puts it on the
 * thread), the project list view, who may be a member, who sees every project through their
 * project role, whether the user and another one may view it, the view-all role, and the project
 * edited with its account cleared.
 * Run from server/bin: java -cp ... -Dserver.home=.. ProjectExample <userId> <title> <accountId> <otherUserId> <siteId> <department>
 */
public class ProjectExample {
    public static void main(String[] args) throws Exception {
        System.out.print(run(args));
        System.exit(0);
    }

    /** What the example prints, a line each. */
    public static String run(String... args) throws Exception {
        StringBuilder out = new StringBuilder();
        Long userId = Long.valueOf(args[0]);
        Long accountId = Long.valueOf(args[2]);
        Long siteId = Long.valueOf(args[4]);
        String department = args[5];
        MDHThreadLocal.setUserId(userId);
        ProjectUtil projects = ProjectUtil.getInstance();
        MSPProjectUtil msp = (MSPProjectUtil) projects;
        Long deptId = msp.getDeptIDWithAccountIDandDeptName(accountId, department);
        out.append("input checked: site ").append(siteId).append(" of account ").append(accountId).append(": ").append(msp.validateAccountAndSite(siteId, accountId))
                .append(", department '").append(department).append("' of account ").append(accountId).append(": ").append(deptId)
                .append(" (in the account: ").append(msp.validateAccountAndDepartment(deptId, accountId)).append(")\n");
        MSPProjectForm form = (MSPProjectForm) projects.getProjectForm();
        form.setTitle(args[1]);
        form.setAccountId(accountId);
        Long id = projects.addProjectToDB(form, null).getProjectId();
        MSPProjectForm saved = (MSPProjectForm) projects.getProjectDetails(id);
        out.append("project ").append(id).append(" (").append(projects.getClass().getSimpleName()).append("): ").append(saved.getTitle()).append(", account ").append(saved.getAccountId()).append('\n');
        out.append("projects listed: ").append(projects.getProjectTitleMap(null)).append('\n');
        HashMap<String, Object> page = new HashMap<>();
        page.put("1", String.valueOf(accountId));
        MSPThreadLocal.set(page);
        out.append("projects listed in account ").append(accountId).append(": ").append(projects.getProjectTitleMap(null))
                .append(", list view: ").append(projects.getProjectListView(userId)).append('\n');
        MSPThreadLocal.set(null);
        List<Object> members = new ArrayList<>();
        Iterator rows = DataAccess.get("SDUser", projects.getAllowedProjectMembersCriteria(id)).getRows("SDUser");
        while (rows.hasNext()) {
            members.add(((Row) rows.next()).get("USERID"));
        }
        out.append("users who may be members: ").append(members).append('\n');
        out.append("users who see every project through their role: ").append(projects.getUsersWithViewAllProjectsRole(id)).append('\n');
        ProjectPermissionUtil permissions = ProjectPermissionUtil.getInstance();
        Long other = Long.valueOf(args[3]);
        out.append("may view (").append(permissions.getClass().getSimpleName()).append("): user ").append(userId).append(' ').append(permissions.isUserPermittedTo(userId, "view", id, null, null))
                .append(", user ").append(other).append(' ').append(permissions.isUserPermittedTo(other, "view", id, null, null)).append('\n');
        APIContext.setAPIRequest(new APIRequest(null, null, null, null, null, userId));
        out.append("view all projects: ").append(((MSPProjectPermissionUtil) permissions).checkAccessForViewAllProjects()).append('\n');
        APIContext.setAPIRequest(null);
        out.append("projects reachable (list view, no account chosen): ").append(projects.getProjectListView(userId)).append('\n');
        // The project's edit page: the rows as read, the form with its account cleared.
        MSPProjectForm edited = (MSPProjectForm) projects.getProjectDetails(id);
        edited.setAccountId(null);
        SelectQueryImpl read = projects.getProjectSelectQuery();
        read.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), id, Criteria.EQUAL));
        projects.updateProjectToDB(DataAccess.get(read), edited, null);
        out.append("account cleared: project ").append(id).append("'s account ").append(((MSPProjectForm) projects.getProjectDetails(id)).getAccountId())
                .append(", mapping ").append(msp.getProjectAccountDMap(new Long[]{id})).append('\n');
        return out.toString();
    }
}
