import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.project.form.MSPProjectForm;
import com.calvodex.servicedesk.project.util.MSPProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectPermissionUtil;
import com.calvodex.servicedesk.project.util.ProjectUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Does the part of the platform's project pages for the classes conf/util-classes.conf names under
 * PROJECT_UTIL (MSPProjectUtil) and PROJECT_PERMISSION_UTIL (MSPProjectPermissionUtil), as the given
 * user: a project saved with an account and read back, the project list the user gets, who may be
 * a member, whether the user and another one may view it, the view-all role, the projects the user
 * may reach.
 * Run from server/bin: java -cp ... -Dserver.home=.. ProjectExample <userId> <title> <accountId> <otherUserId>
 */
public class ProjectExample {
    public static void main(String[] args) throws Exception {
        Long userId = Long.valueOf(args[0]);
        MDHThreadLocal.setUserId(userId);
        ProjectUtil projects = ProjectUtil.getInstance();
        MSPProjectForm form = (MSPProjectForm) projects.getProjectForm();
        form.setTitle(args[1]);
        form.setAccountId(Long.valueOf(args[2]));
        Long id = projects.addProjectToDB(form, null).getProjectId();
        MSPProjectForm saved = (MSPProjectForm) projects.getProjectDetails(id);
        System.out.println("project " + id + " (" + projects.getClass().getSimpleName() + "): " + saved.getTitle() + ", account " + saved.getAccountId());
        System.out.println("projects listed: " + projects.getProjectTitleMap(null));
        List<Object> members = new ArrayList<>();
        Iterator rows = DataAccess.get("SDUser", projects.getAllowedProjectMembersCriteria(id)).getRows("SDUser");
        while (rows.hasNext()) {
            members.add(((Row) rows.next()).get("USERID"));
        }
        System.out.println("users who may be members: " + members);
        ProjectPermissionUtil permissions = ProjectPermissionUtil.getInstance();
        Long other = Long.valueOf(args[3]);
        System.out.println("may view (" + permissions.getClass().getSimpleName() + "): user " + userId + " " + permissions.isUserPermittedTo(userId, "view", id, null, null)
                + ", user " + other + " " + permissions.isUserPermittedTo(other, "view", id, null, null));
        APIContext.setAPIRequest(new APIRequest(null, null, null, null, null, userId));
        System.out.println("view all projects: " + ((MSPProjectPermissionUtil) permissions).checkAccessForViewAllProjects());
        APIContext.setAPIRequest(null);
        System.out.println("projects reachable: " + ((MSPProjectPermissionUtil) permissions).getAccessibleProjectsCriteria(userId, "ProjectDetails"));
        System.exit(0);
    }
}
