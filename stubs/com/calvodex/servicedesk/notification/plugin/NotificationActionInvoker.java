// Stand-in for the help desk platform's NotificationActionInvoker: only the members this code calls.
package com.calvodex.servicedesk.notification.plugin;

import com.adventnet.persistence.DataObject;

import java.util.ArrayList;
import java.util.List;

/** Pushes bell notifications to the users' open pages: no page is connected here, the pushed notifications are kept. */
public class NotificationActionInvoker {
    private static NotificationActionInvoker instance = null;
    public static final List<DataObject> PUSHED = new ArrayList<>();

    public static synchronized NotificationActionInvoker getInstance() {
        if (instance == null) {
            instance = new NotificationActionInvoker();
        }
        return instance;
    }

    public void pushNotification(DataObject notification) {
        PUSHED.add(notification);
    }
}
