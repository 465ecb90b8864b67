// Stand-in for the help desk platform's ProjectPermissionUtil: only the members this code calls.
package com.calvodex.servicedesk.project.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;

/**
 * Project permissions of the platform, with hooks for subclasses. The platform's per-action rules
 * (milestone and task owners) are not rebuilt: an action is permitted, and project lists carry no
 * restriction of their own.
 */
public class ProjectPermissionUtil {

    /** The project permission util of the key PROJECT_PERMISSION_UTIL (conf/util-classes.conf), else this class. */
    public static ProjectPermissionUtil getInstance() throws Exception {
        ProjectPermissionUtil util = (ProjectPermissionUtil) com.adventnet.servicedesk.utils.ServiceDeskUtil.getUtilClassInstance("PROJECT_PERMISSION_UTIL", null);
        return (util == null) ? new ProjectPermissionUtil() : util;
    }

    public Boolean isUserPermittedTo(Long userId, String action, Long projectId, Long milestoneOwner, Long taskOwner) throws Exception {
        return Boolean.TRUE;
    }

    protected Criteria getProjectRestrictionCriteria(SelectQuery sql, Long userid, String baseTableName) throws Exception {
        return null;
    }
}
