// Stand-in for the help desk platform's NotificationFactory: only the members this code calls; the mail server is not rebuilt.
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;

/**
 * Builds and sends notifications. getSelectQuery gives the query of a module's record with the
 * rows its templates read ("Request": the request with its account, site, requester, status and
 * group; "Contract": the MaintenanceContract). getNotificationContent fills a template
 * (NotifyTemplate of the type) from a DataObject through the string parser and the server
 * address of getHDNotificationUtilInstance ($ServerAliasURL). No mail server runs here: a sent
 * mail is recorded in OutgoingMail and its id ("<MAILID>@mspdesk") returned; a mail to nobody
 * fails. getInstance() answers the class registered under NOTIFICATION_FACTORY.
 */
public class NotificationFactory {

    protected NotificationFactory() throws Exception {
    }

    public static NotificationFactory getInstance() throws Exception {
        NotificationFactory factory = (NotificationFactory) ServiceDeskUtil.getUtilClassInstance("NOTIFICATION_FACTORY", null);
        return (factory == null) ? new NotificationFactory() : factory;
    }

    public SelectQueryImpl getSelectQuery(String moduleName, Object id) {
        SelectQueryImpl query;
        if ("Request".equals(moduleName)) {
            query = new SelectQueryImpl(Table.getTable("WorkOrder"));
            join(query, "WorkOrder", "WorkOrderAccountMapping", "WORKORDERID", "WORKORDERID");
            join(query, "WorkOrderAccountMapping", "AccountDefinition", "ACCOUNTID", "ORG_ID");
            join(query, "WorkOrder", "WorkOrderStates", "WORKORDERID", "WORKORDERID");
            join(query, "WorkOrderStates", "StatusDefinition", "STATUSID", "STATUSID");
            join(query, "WorkOrderStates", "QueueDefinition", "QUEUEID", "QUEUEID");
            join(query, "WorkOrder", "SDOrganization", "SITEID", "ORG_ID");
            join(query, "WorkOrder", "CategoryDefinition", "CATEGORYID", "CATEGORYID");
            join(query, "WorkOrder", "AaaUser", "REQUESTERID", "USER_ID");
            join(query, "AaaUser", "AaaUserContactInfo", "USER_ID", "USER_ID");
            join(query, "AaaUserContactInfo", "AaaContactInfo", "CONTACTINFO_ID", "CONTACTINFO_ID");
            query.addSelectColumn(Column.getColumn("WorkOrder", "*"));
            query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, Criteria.EQUAL));
        } else if ("Contract".equals(moduleName)) {
            query = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
            query.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
            query.setCriteria((id == null) ? null : new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), id, Criteria.EQUAL));
        } else {
            throw new IllegalArgumentException("No notification query for " + moduleName);
        }
        return query;
    }

    private static void join(SelectQueryImpl query, String base, String table, String baseColumn, String column) {
        query.addJoin(new Join(base, table, new String[]{baseColumn}, new String[]{column}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(table, "*"));
    }

    /** [subject, description] of the type's template, filled from the DataObject; nulls without a template. */
    public String[] getNotificationContent(String templateName, DataObject dObj) throws Exception {
        NotificationStringParser parser = NotificationStringParser.getInstance();
        String[] content = new String[]{parser.getSubjectConfiguration(templateName), parser.getContentConfiguration(templateName)};
        String url = getHDNotificationUtilInstance().getWebURL(dObj);
        for (int i = 0; i < content.length; i++) {
            if (content[i] != null) {
                content[i] = parser.getNotificationString(dObj, content[i].replace("$ServerAliasURL", url));
            }
        }
        return content;
    }

    /** Records the mail (OutgoingMail) and answers its message id. */
    public String sendMailNotification(String sender, String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments,
            Long userId, Long queueId, String inReplyTo, String reportTitle, String module, Long moduleId, boolean sendPartial) throws ServiceDeskException {
        if ((toAddress == null || toAddress.trim().isEmpty()) && (ccAddress == null || ccAddress.trim().isEmpty())) {
            throw new ServiceDeskException("No recipient for the mail " + title);
        }
        try {
            DataObject mail = DataAccess.constructDataObject();
            Row row = new Row("OutgoingMail");
            row.set("SENDER", sender);
            row.set("TOADDRESS", toAddress);
            row.set("CCADDRESS", ccAddress);
            row.set("SUBJECT", title);
            row.set("DESCRIPTION", description);
            row.set("CONTENTTYPE", contentType);
            row.set("MODULE", module);
            row.set("MODULEID", moduleId);
            row.set("SENTTIME", System.currentTimeMillis());
            mail.addRow(row);
            DataAccess.add(mail);
            return row.get("MAILID") + "@mspdesk";
        } catch (Exception e) {
            throw new ServiceDeskException("Cannot send the mail " + title, e);
        }
    }

    public String sendMailNotification(String toAddress, String title, String description) throws ServiceDeskException {
        return sendMailNotification(null, toAddress, title, description, null, "text/plain", null, null, null, null, null, null, null, false);
    }

    public String sendMailNotificationAsHtml(String toAddress, String title, String description, String[] fileAttachments) throws ServiceDeskException {
        return sendMailNotification(null, toAddress, title, description, null, "text/html", fileAttachments, null, null, null, null, null, null, false);
    }

    /** The users to notify for an id of the escalation settings (a user): user id to mail address, those with one. */
    public Hashtable<Long, String> getUsersToNofity(Long userId, String mode) throws Exception {
        Hashtable<Long, String> users = new Hashtable<>();
        String mail = (userId == null) ? null : ServiceDeskUtil.getInstance().getUserEMailID(userId);
        if (mail != null) {
            users.put(userId, mail);
        }
        return users;
    }

    /** Records a sent notification (Notification). */
    public void populateNotificationTable(Long senderId, Long moduleId, String title, String description, String type, String messageId, String toAddress) throws Exception {
        DataObject notification = DataAccess.constructDataObject();
        Row row = new Row("Notification");
        row.set("SENDERID", senderId);
        row.set("NOTIFICATIONDATE", System.currentTimeMillis());
        row.set("SUBJECT", title);
        row.set("DESCRIPTION", description);
        row.set("MESSAGEID", messageId);
        row.set("TOADDRESS", toAddress);
        notification.addRow(row);
        DataAccess.add(notification);
    }

    protected NotificationUtilInterface getHDNotificationUtilInstance() throws Exception {
        return getDefaultNotificationUtil();
    }

    /** The server's address: GlobalConfig (Notification, SERVER_URL), else this host on the web port. */
    static NotificationUtilInterface getDefaultNotificationUtil() {
        return dataObject -> {
            String url = GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVER_URL", "Notification");
            return (url != null) ? url : "http://localhost:" + ResourcesUtil.getWebServerPort();
        };
    }

    /** The mail with its attachments and content type. */
    public String sendMailNotification(String toAddress, String title, String description, String[] fileAttachments, String contentType) throws ServiceDeskException {
        return sendMailNotification(null, toAddress, title, description, null, contentType, fileAttachments, null, null, null, null, null, null, false);
    }
}
