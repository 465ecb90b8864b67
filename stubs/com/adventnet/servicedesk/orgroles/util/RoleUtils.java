// Stand-in for the help desk platform's RoleUtils (organization roles): only the members this code calls.
package com.adventnet.servicedesk.orgroles.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

/** Organization roles are the rows of OrgRoles: each is held for one kind of entity (ENTITYNAME: ORGANIZATION, REGION, SITE, DEPARTMENT). */
public class RoleUtils {
    private static RoleUtils instance = null;

    public static synchronized RoleUtils getInstance() {
        if (instance == null) {
            instance = new RoleUtils();
        }
        return instance;
    }

    /** The kind of entity the role is held for, or null for an unknown role. */
    public String getEntityName(Long roleId) throws Exception {
        Row row = DataAccess.get("OrgRoles", new Criteria(Column.getColumn("OrgRoles", "ROLEID"), roleId, Criteria.EQUAL)).getRow("OrgRoles");
        return (row == null) ? null : (String) row.get("ENTITYNAME");
    }
}
