// Stand-in for the help desk platform's project PermissionUtil: only the members this code calls.
package com.calvodex.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/** Project members (ProjectMembers) and the permissions of project roles (ProjectRolePermission). */
public class PermissionUtil {
    private static PermissionUtil instance = null;

    public static synchronized PermissionUtil getInstance() {
        if (instance == null) {
            instance = new PermissionUtil();
        }
        return instance;
    }

    /** The user ids of the project's members. */
    public Collection getProjectMembers(Long projectId, Object roles) throws Exception {
        Collection<Object> members = new ArrayList<>();
        Iterator rows = DataAccess.get("ProjectMembers", new Criteria(Column.getColumn("ProjectMembers", "PROJECTID"), projectId, Criteria.EQUAL)).getRows("ProjectMembers");
        while (rows.hasNext()) {
            members.add(((Row) rows.next()).get("USERID"));
        }
        return members;
    }

    public boolean checkRoleTOPermisson(Long roleId, String permission) throws Exception {
        return roleId != null && !DataAccess.get("ProjectRolePermission", new Criteria(Column.getColumn("ProjectRolePermission", "ROLEID"), roleId, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("ProjectRolePermission", "PERMISSION"), permission, Criteria.EQUAL))).isEmpty();
    }
}
