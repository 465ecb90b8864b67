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

    public int getTechnicianCount() throws Exception {
        Set<Object> users = new HashSet<>();
        Iterator rows = DataAccess.get("PortalTechnicians", (com.adventnet.ds.query.Criteria) null).getRows("PortalTechnicians");
        while (rows.hasNext()) {
            users.add(((Row) rows.next()).get("USERID"));
        }
        return users.size();
    }
}
