// Stand-in for the help desk platform's UserAdminUtil: only the members this code calls.
package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** The technicians of the install: the users holding a PortalTechnicians row. */
public class UserAdminUtil {
    private static UserAdminUtil instance = null;

    public static synchronized UserAdminUtil getInstance() {
        if (instance == null) {
            instance = new UserAdminUtil();
        }
        return instance;
    }

    /** A requester: a user who is no technician. */
    public boolean isRequester(Long userId) throws Exception {
        return userId != null && DataAccess.get("PortalTechnicians", new com.adventnet.ds.query.Criteria(
                com.adventnet.ds.query.Column.getColumn("PortalTechnicians", "USERID"), userId, com.adventnet.ds.query.Criteria.EQUAL)).isEmpty();
    }

    public int getTechnicianCount() throws Exception {
        Set<Object> users = new HashSet<>();
        Iterator rows = DataAccess.get("PortalTechnicians", (com.adventnet.ds.query.Criteria) null).getRows("PortalTechnicians");
        while (rows.hasNext()) {
            users.add(((Row) rows.next()).get("USERID"));
        }
        return users.size();
    }
}
