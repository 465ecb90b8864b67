// Stand-in for the help desk platform's NotificationStringParser ($token templates): only the members this code calls.
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * Fills the $tokens of a notification template from the rows of a DataObject: the text after
 * each "$" goes to getAppenedString, which finds the token it starts with (the longest one that
 * getColumnForOption knows), appends the value getParsedString reads (getValue: the first row's
 * Table.COLUMN) and then the rest of the text (appendIfNeeded); a text it knows no token for keeps
 * its "$". Templates are the NotifyTemplate rows (NOTIFYTYPE, SUBJECT, DESCRIPTION) of the
 * thread's help desk. getInstance() answers the class registered under NOTIFY_STRINGPARSER.
 */
public class NotificationStringParser {
    private static final Map<String, String> COLUMNS = new LinkedHashMap<>();

    static {
        COLUMNS.put("RequestId", "WorkOrder.WORKORDERID");
        COLUMNS.put("Title", "WorkOrder.TITLE");
        COLUMNS.put("Subject", "WorkOrder.TITLE");
        COLUMNS.put("Description", "WorkOrder.DESCRIPTION");
        COLUMNS.put("CreatedDate", "WorkOrder.CREATEDTIME");
        COLUMNS.put("Status", "StatusDefinition.STATUSNAME");
        COLUMNS.put("Group", "QueueDefinition.QUEUENAME");
        COLUMNS.put("Category", "CategoryDefinition.CATEGORYNAME");
        COLUMNS.put("RequesterName", "AaaUser.FIRST_NAME");
        COLUMNS.put("RequesterMail", "AaaContactInfo.EMAILID");
        COLUMNS.put("RequesterPhone", "AaaContactInfo.LANDLINE");
        COLUMNS.put("RequesterMobile", "AaaContactInfo.MOBILE");
        COLUMNS.put("Site", "SDOrganization.NAME");
        COLUMNS.put("ConversationCreatedDate", "Conversation.CREATEDTIME");
    }

    protected NotificationStringParser() {
    }

    public static NotificationStringParser getInstance() throws Exception {
        NotificationStringParser parser = (NotificationStringParser) ServiceDeskUtil.getUtilClassInstance("NOTIFY_STRINGPARSER", null);
        return (parser == null) ? new NotificationStringParser() : parser;
    }

    /** The tokens a template of the type may use, [token, label] pairs: the request tokens for the request types. */
    public ArrayList getOptionsForType(HttpServletRequest request, String notifType, boolean isSubject) throws Exception {
        HashMap map = new HashMap();
        if (notifType != null && notifType.startsWith("Request")) {
            for (String token : COLUMNS.keySet()) {
                map.put("$" + token, token);
            }
        }
        return ServiceDeskUtil.getAsArrayList(map);
    }

    /** Puts each option with the label at the same index into the map. */
    public void getCommonListForm(String[] options, String[] values, boolean isSubject, HashMap map) {
        for (int i = 0; i < options.length && i < values.length; i++) {
            map.put(options[i], values[i]);
        }
    }

    public String getColumnForOption(String optionType) {
        return COLUMNS.get(optionType);
    }

    public String getColumnForOption(String optionType, String module) {
        return getColumnForOption(optionType);
    }

    /** The value of the first row of the table of "Table.COLUMN" in the DataObject, "" when there is none. */
    public String getValue(DataObject dObject, String tableColumn) throws Exception {
        return getValue(dObject, tableColumn, null);
    }

    public String getValue(DataObject dObject, String tableColumn, String str) throws Exception {
        if (dObject == null || tableColumn == null || tableColumn.indexOf('.') < 0) {
            return (tableColumn == null) ? "" : tableColumn;
        }
        String table = tableColumn.substring(0, tableColumn.indexOf('.'));
        Row row = dObject.getRow(table);
        Object value = (row == null) ? null : row.get(tableColumn.substring(tableColumn.indexOf('.') + 1));
        return (value == null) ? "" : value.toString();
    }

    public String getParsedString(DataObject dObject, String str) throws Exception {
        return getValue(dObject, getColumnForOption(str));
    }

    public String getParsedString(DataObject dObject, String str, String module) throws Exception {
        return getValue(dObject, getColumnForOption(str, module));
    }

    /** Appends the text after the token (from index i). */
    public void appendIfNeeded(String str, int i, StringBuffer sb) {
        if (i < str.length()) {
            sb.append(str.substring(i));
        }
    }

    protected void getAppenedString(String str, StringBuffer sb, DataObject dObject, boolean isConversation, Long passedKey, Long userID, String notifyType, JSONObject additionalDetailsJSON) throws Exception {
        String token = null;
        for (String option : COLUMNS.keySet()) {
            if (str.startsWith(option) && (token == null || option.length() > token.length())) {
                token = option;
            }
        }
        if (token == null) {
            sb.append("$").append(str);
            return;
        }
        sb.append(getParsedString(dObject, token));
        appendIfNeeded(str, token.length(), sb);
    }

    public String getNotificationString(DataObject dObject, String notifString) throws Exception {
        return getNotificationString(dObject, notifString, false, null, null);
    }

    public String getNotificationString(DataObject dObject, String notifString, boolean isConversation, Long userID, String notifyType) throws Exception {
        if (notifString == null) {
            return null;
        }
        String[] parts = notifString.split("\\$", -1);
        StringBuffer sb = new StringBuffer(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            getAppenedString(parts[i], sb, dObject, isConversation, null, userID, notifyType, null);
        }
        return sb.toString();
    }

    /** Fills the user tokens ($RequesterName, $RequesterEmail, $RequesterMobile, $RequesterPhone, $Password) from a user's JSON. */
    public String getNotificationStringBasedOnJSON(JSONObject userJSON, String notifString, String password) throws Exception {
        if (notifString == null) {
            return null;
        }
        return notifString.replace("$RequesterName", userJSON.optString("name")).replace("$RequesterEmail", userJSON.optString("email_id"))
                .replace("$RequesterMobile", userJSON.optString("mobile")).replace("$RequesterPhone", userJSON.optString("phone"))
                .replace("$Password", (password == null) ? "" : password);
    }

    public String getSubjectConfiguration(String notificationType) throws Exception {
        Row row = template(notificationType);
        return (row == null) ? null : (String) row.get("SUBJECT");
    }

    public String getContentConfiguration(String notificationType) throws Exception {
        Row row = template(notificationType);
        return (row == null) ? null : (String) row.get("DESCRIPTION");
    }

    /** The template of the type for the thread's help desk, else the one of no help desk. */
    static Row template(String notificationType) throws Exception {
        Criteria type = new Criteria(Column.getColumn("NotifyTemplate", "NOTIFYTYPE"), notificationType, Criteria.EQUAL);
        Long helpdesk = MDHThreadLocal.getHelpdesk();
        Row row = (helpdesk == null) ? null : DataAccess.get("NotifyTemplate", type.and(new Criteria(Column.getColumn("NotifyTemplate", "HELPDESKID"), helpdesk, Criteria.EQUAL))).getRow("NotifyTemplate");
        return (row != null) ? row : DataAccess.get("NotifyTemplate", type.and(new Criteria(Column.getColumn("NotifyTemplate", "HELPDESKID"), null, Criteria.EQUAL))).getRow("NotifyTemplate");
    }

    /** The helpdesk notification util: the server's own address, in the base. */
    protected NotificationUtilInterface getHDNotificationUtilInstance() throws Exception {
        return NotificationFactory.getDefaultNotificationUtil();
    }
}
