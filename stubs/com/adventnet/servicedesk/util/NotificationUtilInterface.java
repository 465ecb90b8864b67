// Stand-in for the help desk platform's NotificationUtilInterface: only the members this code calls.
package com.adventnet.servicedesk.util;

/** The helpdesk notification util: the address of the server that links in mails point to. */
public interface NotificationUtilInterface {
    String getWebURL(com.adventnet.persistence.DataObject dataObject) throws Exception;
}
