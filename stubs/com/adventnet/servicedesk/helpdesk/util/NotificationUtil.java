// Stand-in for the help desk platform's NotificationUtil: only the members this code calls.
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/** Notification templates (NotifyTemplate rows: NOTIFYTYPE, SUBJECT, DESCRIPTION). */
public class NotificationUtil {
    private static NotificationUtil instance = null;

    public static synchronized NotificationUtil getInstance() {
        if (instance == null) {
            instance = new NotificationUtil();
        }
        return instance;
    }

    /** The template's row. */
    public DataObject getNotificationDetails(String templateName) throws Exception {
        return DataAccess.get("NotifyTemplate", new Criteria(Column.getColumn("NotifyTemplate", "NOTIFYTYPE"), templateName, Criteria.EQUAL));
    }

    /** Whether the notification is on: GlobalConfig (NotificationRules, the name) "true". */
    public boolean isNotificationEnabled(String notificationName) throws Exception {
        return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("NotificationRules", notificationName);
    }
}
