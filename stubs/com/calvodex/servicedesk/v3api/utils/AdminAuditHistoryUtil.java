// Stand-in for the help desk platform's AdminAuditHistoryUtil: only the members this code calls.
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The admin audit history: an AdminAuditHistory row per changed field of an admin setting. */
public class AdminAuditHistoryUtil {
    private static AdminAuditHistoryUtil instance = null;

    public static synchronized AdminAuditHistoryUtil getInstance() {
        if (instance == null) {
            instance = new AdminAuditHistoryUtil();
        }
        return instance;
    }

    /** What an audit entry is about: operation, entity, entity id (the other arguments: old and new beans, from the client). */
    public static Map getParamMapForAdminAudit(String operation, String entityName, Long entityId, Object oldBean, Object newBean, boolean fromClient) {
        Map<String, Object> params = new HashMap<>();
        params.put("operation", operation);
        params.put("entity", entityName);
        params.put("entity_id", entityId);
        return params;
    }

    public void populateAdminAuditHistory(List<FieldDiff> diffs, Object bean, Map params) throws Exception {
        DataObject dataObject = DataAccess.constructDataObject();
        for (FieldDiff diff : diffs) {
            Row row = new Row("AdminAuditHistory");
            row.set("OPERATION", params.get("operation"));
            row.set("ENTITY", params.get("entity"));
            row.set("ENTITYID", params.get("entity_id"));
            row.set("FIELD", diff.getFieldName());
            row.set("OLD_VALUE", (diff.getOldValue() == null) ? null : diff.getOldValue().toString());
            row.set("NEW_VALUE", (diff.getNewValue() == null) ? null : diff.getNewValue().toString());
            row.set("USERID", MDHThreadLocal.getUserId());
            dataObject.addRow(row);
        }
        DataAccess.add(dataObject);
    }
}
