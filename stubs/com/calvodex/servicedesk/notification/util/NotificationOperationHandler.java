// Stand-in for the help desk platform's NotificationOperationHandler: only the members this code calls.
package com.calvodex.servicedesk.notification.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The cache of each user's unread bell notifications (USER_NOTIFICATIONS_<user>: their ids), dropped when UserNotifications changes. */
public class NotificationOperationHandler {
    private static NotificationOperationHandler instance = null;

    public static synchronized NotificationOperationHandler getInstance() {
        if (instance == null) {
            instance = new NotificationOperationHandler();
        }
        return instance;
    }

    public synchronized void updateUserNotificationsCache(DataObject notifications) throws Exception {
        Iterator rows = notifications.getRows("UserNotifications");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            String key = "USER_NOTIFICATIONS_" + row.get("USERID");
            List<Object> ids = (List<Object>) CacheUtil.getFromCache(key);
            if (ids == null) {
                ids = new ArrayList<>();
            }
            ids.add(row.get("DYNAMICNOTIFICATIONID"));
            List<String> tables = new ArrayList<>();
            tables.add("UserNotifications");
            CacheUtil.addToCache(key, ids, tables);
        }
    }
}
