// Stand-in for the help desk platform's HdUserAdminUtil: only the members this code calls.
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

/** A user's default project role: the ProjectUserRole row of the user (null when none). */
public class HdUserAdminUtil {
    private static HdUserAdminUtil instance = null;

    public static synchronized HdUserAdminUtil getInstance() {
        if (instance == null) {
            instance = new HdUserAdminUtil();
        }
        return instance;
    }

    public Long getUserDefaultProjectRole(Long userId) throws Exception {
        Row row = DataAccess.get("ProjectUserRole", new Criteria(Column.getColumn("ProjectUserRole", "USERID"), userId, Criteria.EQUAL)).getRow("ProjectUserRole");
        return (row == null) ? null : (Long) row.get("ROLEID");
    }
}
