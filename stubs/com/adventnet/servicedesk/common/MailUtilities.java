// Stand-in for the help desk platform's MailUtilities: only the members this code calls.
package com.adventnet.servicedesk.common;

public class MailUtilities {
    private static MailUtilities instance = null;

    public static synchronized MailUtilities getInstance() {
        if (instance == null) {
            instance = new MailUtilities();
        }
        return instance;
    }

    /** The name of the schedule that turns mail debugging off again, one per help desk. */
    public String getEmailDebugScheduleName(Long helpdeskId) {
        return "EmailDebugSchedule_" + helpdeskId;
    }
}
