// Stand-in for the help desk platform's user audit log: only the members this code calls.
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import org.json.JSONObject;

/** Writes one UserAudit row (module, action, user, record) per entry. */
public class UserAuditUtil {
    private static UserAuditUtil instance = null;

    public static synchronized UserAuditUtil getInstance() {
        if (instance == null) {
            instance = new UserAuditUtil();
        }
        return instance;
    }

    public void addUserAuditLogs(JSONObject audit, Object transientObj) throws Exception {
        DataObject dataObject = DataAccess.constructDataObject();
        Row row = new Row("UserAudit");
        row.set("MODULE", audit.optString("module", null));
        row.set("ACTION", audit.optString("action", null));
        row.set("USERID", audit.has("userId") ? Long.valueOf(audit.get("userId").toString()) : null);
        row.set("MODULEID", audit.has("module_id") ? Long.valueOf(audit.get("module_id").toString()) : null);
        row.set("AUDITTIME", System.currentTimeMillis());
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }
}
