// Stand-in for the help desk platform's servlet-API RequestOperationUtil: only the members this code calls.
package com.adventnet.servicedesk.servlet.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;

/** Id/name lookups of the servlet API's request operations. */
public class RequestOperationUtil {
    private static RequestOperationUtil instance = null;

    public static synchronized RequestOperationUtil getInstance() {
        if (instance == null) {
            instance = new RequestOperationUtil();
        }
        return instance;
    }

    /** The returnColumn of the first row of the table whose column holds the value, as text, or null. */
    public String getNameForID(String tableName, String columnName, Object value, String returnColumn) throws Exception {
        Object name = DBUtilities.getInstance().getResultObject(tableName, new Criteria(Column.getColumn(tableName, columnName), value, Criteria.EQUAL), returnColumn);
        return (name == null) ? null : name.toString();
    }

    /**
     * Puts "USER_ID" (text) of the user of the map's "email", else of its "name" (AaaUser.FIRST_NAME),
     * when there is one; with "isTech" true, only a technician counts.
     */
    public void getUserIDForName(HashMap userMap) throws Exception {
        Long userId = null;
        if (userMap.get("email") != null) {
            userId = UserAdminUtil.getInstance().getUserId((String) userMap.get("email"));
        }
        if (userId == null && userMap.get("name") != null) {
            userId = (Long) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), userMap.get("name"), Criteria.EQUAL), "USER_ID");
        }
        if (userId != null && (!Boolean.TRUE.equals(userMap.get("isTech")) || ServiceDeskUtil.getInstance().isTechnicianCheck(userId))) {
            userMap.put("USER_ID", String.valueOf(userId));
        }
    }
}
