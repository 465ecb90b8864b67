// Stand-in for the help desk platform's ScheduledCSVUserImportUtil: only the members this code calls.
package com.adventnet.servicedesk.asset.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Properties;

/** The scheduled CSV user import's failure mail: handed to the mail server stand-in (ServiceDeskUtil.sendMail). */
public class ScheduledCSVUserImportUtil {
    private static ScheduledCSVUserImportUtil instance = null;

    public static synchronized ScheduledCSVUserImportUtil getInstance() {
        if (instance == null) {
            instance = new ScheduledCSVUserImportUtil();
        }
        return instance;
    }

    /** Mails the subject and message to the import's notify address (userMappings notifyEmail). */
    public void sendErrorMail(Properties userMappings, String subject, String message) {
        HashMap<String, String> mail = new HashMap<>();
        mail.put("to", userMappings.getProperty("notifyEmail"));
        mail.put("subject", subject);
        mail.put("message", message);
        ServiceDeskUtil.getInstance().sendMail(mail, null);
    }
}
