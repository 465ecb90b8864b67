/*
 * Builds the data a request API returns and applies some of its changes: request fields with their
 * allowed values, conversations, notifications, attachments, history, worklogs, billing state,
 * sign-off and approvals. Most reads follow one pattern: build a SelectQuery with joins and
 * criteria, fetch a DataObject through DataAccessUtil, then copy row values into String arrays,
 * lists, maps or JSON. Callers get the shared instance from getInstance, which creates it lazily
 * under the class lock. Two static lookups, operationKeys and historyDiffCols, are read from
 * properties files under server.home on first use and then kept.
 */
package com.calvodex.mspdesk.mspapi.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.servlet.util.MSPRequestOperationUtil;
import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.mspdesk.workorder.form.MarkRequestForBillingForm;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FieldDetail;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.query.util.HdSelectQueryUtil;
import com.adventnet.servicedesk.servlet.util.APIUtil;
import com.adventnet.servicedesk.servlet.util.RequestOperationUtil;
import com.adventnet.servicedesk.setup.form.AssociateContractForm;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.BillingTimerUtil;
import com.calvodex.mspdesk.mspapi.util.MSPSDPAPIConstants.ConversationType;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;
import com.calvodex.sdpod.v3api.utils.workorder.MSPWorkOrderAPIUtil;
import com.calvodex.sdpod.v3api.utils.workorder.MSPWorkOrderUpdateAPIUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.common.util.MSPWorkLogUtil;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.utils.ConversationUtil;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.utils.MSPTechAutoAssignUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends SDPAPIRequestUtil, so superclass operations such as replyRequest are reachable through
 * the same shared instance that getInstance hands out.
 */
public class MSPAPIRequestUtil extends SDPAPIRequestUtil {
    
    /**
     * Delimiter placed after every value when building an allowed-values string; builders then cut
     * the last copy by subtracting its length, which is 10 characters.
     */
    public static final String ARRAY_SEPARATOR = "##------##";
    
    /**
     * Default for values that are missing or null when rows are turned into String arrays or maps.
     */
    static final String EMPTY_STRING = "";
    
    /**
     * Maps a history operation name to a resource-bundle key; filled from
     * HistoryOperKeys.properties by getHistoryDisplayValue on first use with a check-then-set that
     * takes no lock.
     */
    private static Properties operationKeys = null;
    /**
     * Maps a history diff column name to the Column whose table alias and column name give that
     * column's display value; built by loadHistoryDiffCols on the first lookup that needs it.
     */
    private static HashMap<String,Column> historyDiffCols = null;
    
    /**
     * Protected so instances come from getInstance or from subclasses.
     */
    protected MSPAPIRequestUtil() {
    }
    
    /**
     * The class lock makes the null check and the assignment one step, so concurrent first callers
     * all receive the same object stored in apiUtil.
     */
    public static synchronized MSPAPIRequestUtil getInstance() {
        if(apiUtil==null) {
            apiUtil = new MSPAPIRequestUtil();
        }
        return apiUtil;
    }
    
    //History Columns to be loaded
    private final String[] historyDiffDateCols = {"DUEBYTIME","FR_DUETIME","ASSIGNEDTIME","COMPLETEDTIME","RESPONDEDTIME","AUTOCLOSETIME","STARTTIME"};
    /**
     * Together with historyDiffDateCols, decides the format slot in getHistoryDiffColumnValue: a
     * column listed here is reported as "Time", one listed in the date array or starting with
     * UDF_DATE as "Date", anything else as "Text".
     */
    private final String[] historyDiffTimeCols = {"TIMESPENTONREQ"};
    
    /**
     * WriteUp :
     *  Method to get the  full description of a request/conversation/notification.
     *
     * @param requestID the requestID
     * @param itemID the itemID
     * @param convType the ConversationType
     * @throws Exception when there is a problem in getting the description.
     * @return If successful, description as String. Otherwise null
     */
    public String getFullDescription(Long requestId,Long itemId,ConversationType convType) throws Exception {
        // Picks a query and a target table and column for the item type, runs it, and reads the
        // description from the first row of that table.
        SelectQuery query = null;
        String tableName=null,columnName=null;
        // For request only WorkOrderToDescription is read by WORKORDERID and itemId plays no part;
        // for conversation the notification must be of type REQ_CONVERSATION and linked to the
        // request through Notify_WorkOrder; for notification the Notification row must be linked
        // to the request the same way.
        switch (convType) {
            case request:
                query = new SelectQueryImpl(Table.getTable("WorkOrderToDescription"));
                query.setCriteria(new Criteria(Column.getColumn("WorkOrderToDescription","WORKORDERID"),requestId,QueryConstants.EQUAL));
                query.addSelectColumn(Column.getColumn("WorkOrderToDescription","*"));
                tableName = "WorkOrderToDescription"; columnName="FULLDESCRIPTION";
                break;
            case conversation:
                query = new SelectQueryImpl(Table.getTable("RequestNotification"));
                query.addJoin(new Join("RequestNotification","Notify_WorkOrder",new String[] {"NOTIFICATIONID"},new String[] {"NOTIFICATIONID"}, Join.INNER_JOIN));
                query.addJoin(new Join("RequestNotification","RequestNotificationToDesc",new String[] {"NOTIFICATIONID"},new String[] {"NOTIFICATIONID"}, Join.INNER_JOIN));
                // Declared in this case but assigned again in the notification case; Java keeps
                // the variable in scope for later case labels, so it is reused there without a new
                // declaration.
                Criteria criteria = new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"),requestId,QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("RequestNotification","NOTIFICATIONID"),itemId,QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("RequestNotification","NOTIFICATIONTYPE"),"REQ_CONVERSATION",QueryConstants.EQUAL));
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn("RequestNotification","NOTIFICATIONID"));
                query.addSelectColumn(Column.getColumn("Notify_WorkOrder","WORKORDERID"));
                query.addSelectColumn(Column.getColumn("RequestNotificationToDesc","*"));
                tableName = "RequestNotificationToDesc"; columnName="DESCRIPTION";
                break;
            case notification:
                query = new SelectQueryImpl(Table.getTable("Notification"));
                query.addJoin(new Join("Notification","NotificationToDesc",new String[] {"NOTIFICATIONID"},new String[] {"NOTIFICATIONID"}, Join.INNER_JOIN));
                query.addJoin(new Join("Notification","Notify_WorkOrder",new String[] {"NOTIFICATIONID"},new String[] {"NOTIFICATIONID"}, Join.INNER_JOIN));
                criteria = new Criteria(Column.getColumn("Notification","NOTIFICATIONID"),itemId,QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"),requestId,QueryConstants.EQUAL));
                query.setCriteria(criteria);
                query.addSelectColumn(Column.getColumn("Notification","NOTIFICATIONID"));
                query.addSelectColumn(Column.getColumn("NotificationToDesc","*"));
                query.addSelectColumn(Column.getColumn("Notify_WorkOrder","*"));
                tableName = "NotificationToDesc"; columnName="DESCRIPTION";
                break;
            // A ConversationType outside the three cases leaves query, tableName and columnName
            // null for the steps below.
            default:
                break;
        }
        logger.log(Level.FINE,"Query to get description is: "+RelationalAPI.getInstance().getSelectSQL(query));
        DataObject dataObject = (DataObject) DataAccessUtil.getInstance().get(query);
        // No matching row means the table is absent from the result, and the method returns null
        // instead of reading a row.
        if(dataObject.containsTable(tableName)){
            Row descriptionRow = dataObject.getRow(tableName);
            return (String)descriptionRow.get(columnName);
        }
        return null;
    }
    
    
    /**
     * WriteUp :
     * Sorts the details of both conversations and notifications in the order of time.
     *  
     * @param requestID the requestID
     * @param convType the ConversationType
     * @return The details of both conversations and notifications in the order of time.
     */
    public ArrayList getConversations(Long requestId,ConversationType convType, ResourceBundle rb) throws Exception{
        // One query gathers the request's notifications together with recipients, description,
        // attachment links and attachment rows, so the loop below can look everything up in memory
        // instead of issuing more queries.
        SelectQueryImpl notificationSQL = null;
        notificationSQL = new SelectQueryImpl(Table.getTable("RequestNotification"));
        // Left joins keep notifications that have no recipients, no description or no attachments
        // in the result.
        Join join_notification_Recipient = new Join("RequestNotification","RequestNotification_Recipients",new String[] {"NOTIFICATIONID"},new String[] {"NOTIFICATIONID"},Join.LEFT_JOIN);
        notificationSQL.addJoin(join_notification_Recipient);
        Join join_notifyworkorder = new Join("RequestNotification","Notify_WorkOrder",new String[] {"NOTIFICATIONID"},new String[] {"NOTIFICATIONID"},Join.LEFT_JOIN);
        notificationSQL.addJoin(join_notifyworkorder);
        Join join_notification_desc = new Join("RequestNotification","RequestNotificationToDesc",new String[] {"NOTIFICATIONID"},new String[] {"NOTIFICATIONID"},Join.LEFT_JOIN);
        notificationSQL.addJoin(join_notification_desc);
        Join join_notifyattachment = new Join("RequestNotification","RequestNotify_Attachments",new String[] {"NOTIFICATIONID"},new String[] {"NOTIFICATIONID"},Join.LEFT_JOIN);
        notificationSQL.addJoin(join_notifyattachment);
        Join join_sdeskattachement = new Join("RequestNotify_Attachments","SDeskAttachment",new String[] {"ATTACHMENTID"},new String[] {"ATTACHMENTID"},Join.LEFT_JOIN);
        notificationSQL.addJoin(join_sdeskattachement);
        
        // Conversation mode restricts the rows to REQ_CONVERSATION; any other type returns every
        // notification linked to the request.
        Criteria request_crit = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"),requestId,QueryConstants.EQUAL);
        if(convType.equals(ConversationType.conversation) ){
            Criteria conv_crit = new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONTYPE"),"REQ_CONVERSATION",QueryConstants.EQUAL);
            request_crit = request_crit.and(conv_crit);
        }
        
        notificationSQL.setCriteria(request_crit);
        
        notificationSQL.addSelectColumn(new Column("RequestNotification", "NOTIFICATIONID"));
        notificationSQL.addSelectColumn(new Column("RequestNotification", "NOTIFICATIONDATE"));
        notificationSQL.addSelectColumn(new Column("RequestNotification", "NOTIFICATIONTYPE"));
        notificationSQL.addSelectColumn(new Column("RequestNotification", "NOTIFICATIONTITLE"));
        notificationSQL.addSelectColumn(new Column("RequestNotification", "SENDERID"));
        notificationSQL.addSelectColumn(new Column("RequestNotify_Attachments", "*"));
        notificationSQL.addSelectColumn(new Column("RequestNotification_Recipients", "*"));
        notificationSQL.addSelectColumn(new Column("SDeskAttachment", "*"));
        // The true flag sorts by NOTIFICATIONDATE ascending, so the list runs from oldest to
        // newest.
        notificationSQL.addSortColumn(new SortColumn(new Column("RequestNotification", "NOTIFICATIONDATE"),true));
        
        logger.log(Level.FINE,"Query to get conversation: "+RelationalAPI.getInstance().getSelectSQL(notificationSQL));
        
        // The list alternates entries: each notification adds a String[] and then an ArrayList of
        // its attachments, empty when it has none, so a reader takes them in pairs at positions 2k
        // and 2k+1.
        ArrayList returnList = new ArrayList();
        DataObject dataObject = (DataObject) DataAccessUtil.getInstance().get(notificationSQL);
        
        if(dataObject.containsTable("RequestNotification")) {
            Iterator convIter = dataObject.getRows("RequestNotification");
            String[] data=null;
            Row convRow = null;
            String time=null,itemId=null,subtype=null,type=null,userName=null;
            StringBuilder toAddress=null,ccAddress=null;
            while(convIter.hasNext()) {
                convRow = (Row)convIter.next();
                time = ((Long)convRow.get("NOTIFICATIONDATE")).toString();
                itemId = ((Long)convRow.get("NOTIFICATIONID")).toString();
                subtype = (String)convRow.get("NOTIFICATIONTYPE");
                // Conversation mode blanks the subtype and labels the row conversation; request
                // mode labels REQ_CONVERSATION rows conversation but keeps the subtype, for
                // example type "conversation" with subtype "REQ_CONVERSATION"; every other row is
                // labelled notification.
                if(convType.equals(ConversationType.conversation) ){
                    subtype="";
                    type = ConversationType.conversation.toString();
                }
                else if (convType.equals(ConversationType.request) && subtype.equals("REQ_CONVERSATION")){
                    type = ConversationType.conversation.toString();
                }
                else{
                    type = ConversationType.notification.toString();
                }
                userName = ServiceDeskUtil.getInstance().getUserName((Long)convRow.get("SENDERID"));  
                // Recipients are filtered out of the DataObject already loaded, by the
                // notification id of the current row.
                Iterator recipientsIter = dataObject.getRows("RequestNotification_Recipients",new Criteria(Column.getColumn("RequestNotification_Recipients","NOTIFICATIONID"),itemId,QueryConstants.EQUAL));
                
                toAddress = new StringBuilder();
                ccAddress = new StringBuilder();
                String toAddressStr="",ccAddressStr="";
                while(recipientsIter.hasNext()) {
                    Row recipientsRow = (Row) recipientsIter.next();
                    String email = (String) recipientsRow.get("RECIPIENT_EMAIL");
                    String sendType = (String) recipientsRow.get("TO_CC_BCC");

                    // Only TO and CC recipients are collected; BCC and any other send type are
                    // left out.
                    if ("TO".equals(sendType)) {
                        toAddress.append(email);
                        toAddress.append(',');
                    } else if ("CC".equals(sendType)) {
                        ccAddress.append(email);
                        ccAddress.append(',');
                    }
                }
                // Each address was followed by a comma, so the last character is cut: "a@x,b@x,"
                // becomes "a@x,b@x". An empty builder stays the empty string.
                if(toAddress.length()>0){
                    toAddressStr = toAddress.substring(0, toAddress.length()-1);
                }
                if(ccAddress.length()>0){
                    ccAddressStr = ccAddress.substring(0, ccAddress.length()-1);
                }
                
                // Layout of a notification entry: time, id, title, sender name, type, subtype, TO
                // list, CC list.
                data = new String[] {time,itemId,(String)convRow.get("NOTIFICATIONTITLE"),userName, type, subtype, toAddressStr, ccAddressStr};
                returnList.add(data);
                Criteria attachmentCriteria = new Criteria(Column.getColumn("RequestNotify_Attachments", "NOTIFICATIONID"),itemId,QueryConstants.EQUAL);
                // Probes for at least one attachment of this notification before building the
                // list; processAttachments then gets the same criteria so it returns only this
                // notification's files.
                Row criteriaRow = dataObject.getRow("SDeskAttachment" , attachmentCriteria);
                if(criteriaRow!=null) {                    
                    returnList.add(processAttachments(dataObject,rb,attachmentCriteria));        
                }
                else {
                    returnList.add(new ArrayList());
                }    
            }
        }
        return returnList;
    }
    
    /**
     * Reads the time, the first element of the String[] at index, as a Long; past the end it
     * returns Long.MAX_VALUE, so when two positions are compared an exhausted list never wins as
     * the earlier one.
     */
    private Long getConversationTime(int index,int size,ArrayList data) {
        if(index<size) {
            String[] row = (String[])data.get(index);
            return new Long(row[0]);
        }
        return Long.MAX_VALUE;
    }
    
    /**
     * WriteUp :
     * Gets the conversation details.
     *
     * @param requestID the requestID
     * @param conversationID the conversationID
     * @throws Exception when there is a problem in retrieving conversation details.
     * @return the details of conversations as a String[] on success. Otherwise null.
     */
    public String[] getConversationDetails(Long requestId,Long conversationId) throws Exception{
        // Loading is delegated to ConversationUtil; an empty result or one without
        // RequestNotification gives null.
        DataObject conversationDO = ConversationUtil.getInstance().getRequestConversationDO(requestId, conversationId);
        if (!conversationDO.isEmpty() && conversationDO.containsTable("RequestNotification")) {
            Long reqId = (Long)conversationDO.getFirstValue("RequestNotification", "SENDERID");
            String userName = ServiceDeskUtil.getInstance().getUserName(reqId);
            // The title passes through replaceCloseKeyForTech with the sender id before being
            // returned.
            String title = WorkOrderUtil.getInstance().replaceCloseKeyForTech((String) conversationDO.getFirstValue("RequestNotification", "NOTIFICATIONTITLE"), reqId);
            String createdTime = String.valueOf(conversationDO.getFirstValue("RequestNotification", "NOTIFICATIONDATE"));
            Iterator recipients=conversationDO.getRows("RequestNotification_Recipients", new Criteria(Column.getColumn("RequestNotification_Recipients","NOTIFICATIONID"),conversationId,QueryConstants.EQUAL));
            StringBuilder emailTo = new StringBuilder();
            StringBuilder emailCC = new StringBuilder();

            // Relies on TO_CC_BCC being set on every recipient row, since its value is cast and
            // compared directly; TO and CC addresses are joined with commas and the last comma is
            // removed afterwards.
            while(recipients.hasNext()) {
                Row recipientsRow=(Row) recipients.next();
                if(((String)recipientsRow.get("TO_CC_BCC")).equals("TO")){
                    emailTo.append((String)recipientsRow.get("RECIPIENT_EMAIL"));
                    emailTo.append(",");
                }
                else if(((String)recipientsRow.get("TO_CC_BCC")).equals("CC")){
                    emailCC.append((String)recipientsRow.get("RECIPIENT_EMAIL"));
                    emailCC.append(",");
                }
            }
            if(emailTo.length()>0){
                emailTo = emailTo.deleteCharAt(emailTo.length()-1);
            }
            if(emailCC.length()>0){
                emailCC = emailCC.deleteCharAt(emailCC.length()-1);
            }
            // Layout: conversation id, sender name, created time, title, TO list, CC list.
            return new String[]{String.valueOf(conversationId),userName,createdTime,title,emailTo.toString(),emailCC.toString()};
        }
        return null;
    } 
    
    /**
     * WriteUp :
     * Gets the details of a specified notification
     *
     * @param requestId the requestID
     * @param notificationId the notificationID
     * @throws Exception when there is a problem in getting notification details
     * @return the details of the notification as a String[] on success. Otherwise null.
     */
    public String[] getNotificationDetails(Long requestId,Long notificationId) throws Exception{
        // The Notify_WorkOrder join carries both the request id and the notification id match, so
        // a notification that is not linked to requestId yields no row and null is returned.
        SelectQuery query = new SelectQueryImpl(Table.getTable("Notification"));
        query.addJoin(new Join("Notification","Notification_Recipients",new String[] {"NOTIFICATIONID"},new String[] {"NOTIFICATIONID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Notification","AaaUser",new String[] {"SENDERID"},new String[] {"USER_ID"}, Join.INNER_JOIN));
        // AaaUser is joined a second time under the alias "Recipient", so sender and recipient
        // names come from separate row sets of the same result.
        query.addJoin(new Join("Notification","AaaUser",new String[]{"RECIPIENTID"},new String[]{"USER_ID"},"Notification", "Recipient", Join.INNER_JOIN));
        // A criteria join is used here instead of column pairs so the request filter sits in the
        // join condition itself.
        query.addJoin(new Join("Notification","Notify_WorkOrder",new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"),requestId,QueryConstants.EQUAL).and(new Criteria(Column.getColumn("Notify_WorkOrder","NOTIFICATIONID"),Column.getColumn("Notification","NOTIFICATIONID"),QueryConstants.EQUAL)), Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("Notification","NOTIFICATIONID"),notificationId,QueryConstants.EQUAL));

        query.addSelectColumn(Column.getColumn("Notification", "*"));
        query.addSelectColumn(Column.getColumn("Notification_Recipients","*"));
        query.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
        query.addSelectColumn(Column.getColumn("Recipient","USER_ID"));
        query.addSelectColumn(Column.getColumn("Recipient","FIRST_NAME"));
        query.addSelectColumn(Column.getColumn("Notify_WorkOrder","*"));

        DataObject dataObject = (DataObject) DataAccessUtil.getInstance().get(query);
        if(dataObject.containsTable("Notification")) {
            Row notification = dataObject.getRow("Notification");
            Iterator recipients=dataObject.getRows("Notification_Recipients", new Criteria(Column.getColumn("Notification_Recipients","NOTIFICATIONID"),notification.get("NOTIFICATIONID"),QueryConstants.EQUAL));
            StringBuilder emailTo = new StringBuilder();
            StringBuilder emailCC = new StringBuilder();
            while(recipients.hasNext()) {
                Row recipientsRow=(Row) recipients.next();
                if(((String)recipientsRow.get("TO_CC_BCC")).equals("TO")){
                    emailTo.append((String)recipientsRow.get("RECIPIENT_EMAIL"));
                    emailTo.append(",");
                }
                else if(((String)recipientsRow.get("TO_CC_BCC")).equals("CC")){
                    emailCC.append((String)recipientsRow.get("RECIPIENT_EMAIL"));
                    emailCC.append(",");
                }
            }
            if(emailTo.length()>0){
                emailTo = emailTo.deleteCharAt(emailTo.length()-1);
            }
            if(emailCC.length()>0){
                emailCC = emailCC.deleteCharAt(emailCC.length()-1);
            }
            String sender = "";
            // Both user joins are inner joins, so when a Notification row is present its sender
            // and recipient rows are present too.
            Row senderRow = dataObject.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser","USER_ID"),notification.get("SENDERID"),QueryConstants.EQUAL));
            sender = (String)senderRow.get("FIRST_NAME");
            String recipient = "";
            Row recipientRow = dataObject.getRow("Recipient", new Criteria(Column.getColumn("Recipient","USER_ID"),notification.get("RECIPIENTID"),QueryConstants.EQUAL));
            recipient = (String)recipientRow.get("FIRST_NAME");

            // Layout: id, title, an empty description slot, date, sender name, recipient name, TO
            // list, CC list.
            return new String[] {String.valueOf(notification.get("NOTIFICATIONID")),(String)notification.get("NOTIFICATIONTITLE"),"",String.valueOf(notification.get("NOTIFICATIONDATE")),sender,recipient,emailTo.toString(),emailCC.toString()};
        }
        return null;
    }

    /**
     *  Gets the details of a request.
     *
     * @param requestId the requestID
     * @throws Exception when there is a problem in getting request details.
     * @return the details of a request as ArrayList.
     */
    public ArrayList getRequestFieldDetails(Long requestId,ResourceBundle rb) throws Exception{
        // Turns the request's edit-form fields into rows of six strings: type, display value,
        // major type, label, allowed values joined by ARRAY_SEPARATOR, and mandatory flag. Some
        // fields also insert rows of their own, and SLA rows are appended last.
        ArrayList returnValue = new ArrayList();
        // Field definitions and current values come from the "edit" template view of this request;
        // getDisplayFields then drops hidden fields and orders the rest by position.
        ArrayList fields = WOTemplateUtil.getInstance().getWOFieldDetails(null, requestId.toString(),"edit");
        fields = getDisplayFields(fields);
        // dateFields and dateFieldNames line up by index: FR_DUETIME sits at index 4, so it is
        // rendered with type "responseduebytime".
        String[] strDateFields = {"CREATEDDATE","RESPONDEDDATE","DUEBYDATE","COMPLETEDDATE","FR_DUETIME","RESOLVEDDATE"};
        ArrayList dateFields = new ArrayList(Arrays.asList(strDateFields));
        String[] dateFieldNames = {"createdtime","respondedtime","duebytime","completedtime","responseduebytime","resolveddate"};

        String[] dontRenderFields = {"REASON","ATTACHMENT"};
        ArrayList doNotRenderFields = new ArrayList(Arrays.asList(dontRenderFields));

        String[] multilineFields = {"DESCRIPTION","RESOLUTION"};
        ArrayList multiLineFields = new ArrayList(Arrays.asList(multilineFields));

        String[] singlelineFields = {"TITLE"};
        ArrayList singleLineFields = new ArrayList(Arrays.asList(singlelineFields));

        //Getting site for the request for Group and Technician (since referred sites need to be considered)
        Long woSiteId = (Long)DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),requestId,QueryConstants.EQUAL),"SITEID");
        String fieldName=null,value=null,i18nKey=null;
            for(int i=0;i<fields.size();i++) {
                FieldDetail field = (FieldDetail)fields.get(i);
                fieldName = field.getName();
                int dateIndex = dateFields.indexOf(fieldName);
                // REASON and ATTACHMENT produce no row.
                if(!doNotRenderFields.contains(fieldName)) {
                    Object oValue = field.getValue();
                    String strValue = EMPTY_STRING;
                    if(oValue!=null) {
                        strValue = oValue.toString();
                    }

                    ArrayList allowedValues = field.getAllowedValues();
                    StringBuilder allowedValuesBuf = new StringBuilder();                  	

                    String allowedValuesStr = EMPTY_STRING;
                    // UDF fields carry plain strings; other fields carry CommonListForm items, and
                    // the item whose id equals the stored value replaces it with its name, so a
                    // stored "3" with an item id "3" named "High" is shown as "High".
                    if(allowedValues!=null) {
                        Iterator fdIter = allowedValues.iterator();
                            while(fdIter.hasNext()) {
                                if(field.getIsUDF()) {
                                    allowedValuesBuf.append((String) fdIter.next());
                                }
                                else{
                                    CommonListForm cf = (CommonListForm) fdIter.next();

                                    if( strValue.equals(cf.getId()))
                                    {
                                        strValue = cf.getName();
                                    }

                                    allowedValuesBuf.append(cf.getName());
                                }
                                allowedValuesBuf.append(ARRAY_SEPARATOR);
                            }
                        // Drops the trailing separator; with no items the length is 0, the end
                        // index becomes -10, the substring throws, and the catch leaves
                        // allowedValuesStr empty.
                        try{
                            allowedValuesStr = allowedValuesBuf.substring(0, allowedValuesBuf.length()-ARRAY_SEPARATOR.length());
                        }
                        catch(StringIndexOutOfBoundsException sib){
                            logger.log(Level.FINE,"Allowed values is empty");
                        }
                    }

                    String majorType = field.getMajorType();
                    i18nKey = field.getDisplayName();

                    // The stored value is the requester's user id; the row shows the name instead,
                    // and the requester's own rows are inserted into the result before this
                    // field's row.
                    if("REQUESTERDETAILS".equals(fieldName.toUpperCase())) {
                        field.setType("requester");
                        strValue = HdServiceDeskUtil.getInstance().getUserName((Long)oValue);
                        i18nKey="sdp.requests.common.reqname";
                        majorType="";
                        returnValue.addAll(getRequesterDetails((Long)oValue,requestId,rb));
                    }
                    else if("SITEID".equals(fieldName)){
                        try {
                            Long siteId = (Long)oValue;
                            Long accountId = AccountUtil.getInstance().getAccountForSite(siteId);
                            String accountName = AccountUtil.getInstance().getAccountName(accountId);
                            // This row carries a seventh element, "false", beyond the six that
                            // field rows have.
                            String[] accountData = {"account",accountName,"Not Editable",rb.getString("sdp.msp.account"),"","true","false"};
                            returnValue.add(accountData);
                            strValue = HdServiceDeskUtil.getInstance().getSiteName(siteId);
                            Collection sites = AccountUtil.getInstance().getSitesForAccount(accountId).values();
                            allowedValuesBuf = new StringBuilder();
                            Iterator iter = sites.iterator();
                            while(iter.hasNext()){
                                allowedValuesBuf.append(((String)iter.next()));
                                allowedValuesBuf.append(ARRAY_SEPARATOR);
                            }
                            try{
                                allowedValuesStr = allowedValuesBuf.substring(0, allowedValuesBuf.length()-ARRAY_SEPARATOR.length());
                            }
                            catch(StringIndexOutOfBoundsException sib){
                                logger.log(Level.FINE,"Allowed values is empty");
                            }
                        }
                        catch(Exception e){
                            logger.log(Level.INFO,"No site associated with request id: "+requestId);
                            logger.log(Level.FINE, e.toString());	
                        }
                    }
                    else if("CATEGORYID".equals(fieldName)){
                        MSPDeskUtil mspdeskUtil = MSPDeskUtil.getInstance();
                        DataObject accountCategories = mspdeskUtil.getEnabledCategories((mspdeskUtil.getWOAccountId(requestId)), true);
                        if(!accountCategories.isEmpty() && accountCategories.containsTable("CategoryDefinition")){
                            allowedValuesBuf = new StringBuilder();
                            Iterator categoryIter = accountCategories.getRows("CategoryDefinition");
                            Row categoryRow = null;
                            while(categoryIter.hasNext()){
                                categoryRow = (Row)categoryIter.next();
                                allowedValuesBuf.append(((String)categoryRow.get("CATEGORYNAME")));
                                allowedValuesBuf.append(ARRAY_SEPARATOR);
                            }
                            try{
                                allowedValuesStr = allowedValuesBuf.substring(0, allowedValuesBuf.length()-ARRAY_SEPARATOR.length());
                            }
                            catch(StringIndexOutOfBoundsException sib){
                                logger.log(Level.FINE,"Allowed values is empty");
                            }
                        }
                    }
                    else if("SUBCATEGORYID".equals(fieldName)){
                        if(oValue!=null){                     		
                            strValue = (String)DBUtilities.getInstance().getResultObject("SubCategoryDefinition", new Criteria(Column.getColumn("SubCategoryDefinition","SUBCATEGORYID"),oValue,QueryConstants.EQUAL),"NAME");
                        }
                        // The category is read from WorkOrderStates rather than from the
                        // CATEGORYID field row, so the choices follow the saved state of the
                        // request.
                        Long categoryId = (Long)DBUtilities.getInstance().getResultObject("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"),requestId,QueryConstants.EQUAL),"CATEGORYID");
                        if(categoryId != null){
                            SelectQuery query = new SelectQueryImpl(Table.getTable("SubCategoryDefinition"));
                            query.setCriteria(new Criteria(Column.getColumn("SubCategoryDefinition","CATEGORYID"),categoryId,QueryConstants.EQUAL));
                            query.addSelectColumn(Column.getColumn("SubCategoryDefinition", "SUBCATEGORYID"));
                            query.addSelectColumn(Column.getColumn("SubCategoryDefinition","NAME"));
                            DataObject categoriesDO = DataAccessUtil.getInstance().get(query);
                            if(!categoriesDO.isEmpty() && categoriesDO.containsTable("SubCategoryDefinition")){
                                allowedValuesBuf = new StringBuilder();
                                Iterator subcategoryIter = categoriesDO.getRows("SubCategoryDefinition");
                                Row subcategoryRow = null;
                                while(subcategoryIter.hasNext()){
                                    subcategoryRow = (Row)subcategoryIter.next();
                                    allowedValuesBuf.append(((String)subcategoryRow.get("NAME")));
                                    allowedValuesBuf.append(ARRAY_SEPARATOR);
                                }
                                try{
                                    allowedValuesStr = allowedValuesBuf.substring(0, allowedValuesBuf.length()-ARRAY_SEPARATOR.length());
                                }
                                catch(StringIndexOutOfBoundsException sib){
                                    logger.log(Level.FINE,"Allowed values is empty");
                                }
                            }
                        }
                    }
                    else if("ITEMID".equals(fieldName)){
                        if(oValue!=null){      
                            strValue = (String)DBUtilities.getInstance().getResultObject("ItemDefinition", new Criteria(Column.getColumn("ItemDefinition","ITEMID"),oValue,QueryConstants.EQUAL),"NAME");
                        }
                        Long subcategoryId = (Long)DBUtilities.getInstance().getResultObject("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"),requestId,QueryConstants.EQUAL),"SUBCATEGORYID");
                        if(subcategoryId != null){
                            SelectQuery query = new SelectQueryImpl(Table.getTable("ItemDefinition"));
                            query.setCriteria(new Criteria(Column.getColumn("ItemDefinition","SUBCATEGORYID"),subcategoryId,QueryConstants.EQUAL));
                            query.addSelectColumn(Column.getColumn("ItemDefinition","ITEMID"));
                            query.addSelectColumn(Column.getColumn("ItemDefinition","NAME"));
                            DataObject itemDO = DataAccessUtil.getInstance().get(query);
                            if(!itemDO.isEmpty() && itemDO.containsTable("ItemDefinition")){
                                allowedValuesBuf = new StringBuilder();
                                Iterator itemIter = itemDO.getRows("ItemDefinition");
                                Row itemRow = null;
                                while(itemIter.hasNext()){
                                    itemRow = (Row)itemIter.next();
                                    allowedValuesBuf.append(((String)itemRow.get("NAME")));
                                    allowedValuesBuf.append(ARRAY_SEPARATOR);
                                }
                                try{
                                    allowedValuesStr = allowedValuesBuf.substring(0, allowedValuesBuf.length()-ARRAY_SEPARATOR.length());
                                }
                                catch(StringIndexOutOfBoundsException sib){
                                    logger.log(Level.FINE,"Allowed values is empty");
                                }	
                            }
                        }
                    }
                    else if ("IMPACTDETAILS".equals(fieldName.toUpperCase())){
                        field.setType(fieldName);
                    }
                    else if ("GROUPID".equals(fieldName.toUpperCase())) {
                        Long referSiteId = AdminOperationalUtil.getInstance().getReferedSiteID(woSiteId, 4);
                        allowedValuesStr = getAllowedGroups(requestId, referSiteId);

                    } else if ("TECHNICIANID".equals(fieldName.toUpperCase())) {
                        Long referSiteId = AdminOperationalUtil.getInstance().getReferedSiteID(woSiteId, 7);
                        allowedValuesStr = getAllowedTechnicians(requestId, referSiteId);
                    }
                    else if(dateIndex>-1) {
                        if(oValue==null) {
                            strValue = EMPTY_STRING;
                        }
                        majorType = "Date/Time Field";
                        field.setType(dateFieldNames[dateIndex]);
                    }
                    else if(multiLineFields.contains(fieldName.toUpperCase()) ) {
                        majorType = "Multi Line";
                    }
                    else if(singleLineFields.contains(fieldName.toUpperCase()) ) {
                        majorType = "Single Line";
                    }          

                    // A key missing from the bundle is shown as the key itself instead of failing
                    // the whole request.
                    String i18nValue = null;
                    try {
                    	i18nValue = rb.getString(i18nKey);        
                    }
                    catch(MissingResourceException mr) {
                        i18nValue = i18nKey;
                    }

                    // UDF fields report their localized label as the type, so two UDFs are told
                    // apart by label.
                    String fieldType = field.getType().toLowerCase();
                    if(field.getIsUDF()) {
                        fieldType  = i18nValue;
                    }
                    
                    // The mandatory flag is rendered with String.valueOf, giving "true" or
                    // "false".
                    String[] dataRow = {fieldType,strValue,majorType,i18nValue,allowedValuesStr,String.valueOf(field.getMandatory())};
                    returnValue.add(dataRow);
                }
            }
        // SLA rows always come after the field rows, and the list is empty when the request has no
        // SLA.
        returnValue.addAll(getSLADetails(requestId, rb));            
        return returnValue;
    }

    /**
     * Removes the in-visible fields from the list and sorts the remaining based on UI position. 
     * @param fields
     * @return
     */
    private ArrayList getDisplayFields(ArrayList fields) {
        // A position of -1 marks a field that is not shown; the rest are sorted in place with
        // FIELD_POSITION_ASC.
        ArrayList validFields = new ArrayList();
        for (Iterator<FieldDetail> fieldIter = fields.iterator(); fieldIter.hasNext();) {
            FieldDetail field = fieldIter.next();
            if (field.getPosition() != -1) {
                validFields.add(field);
            }
        }
        Collections.sort(validFields,FieldDetail.FIELD_POSITION_ASC);
        return validFields;
    }

    /**
     * WriteUp :
     * Fetches the requester details for a particular request.
     *
     * @param requesterId the requesterID
     * @param requestId the requestID
     * @throws Exception when there issue in getting requester details
     * @return the details of the requester as an ArrayList.
     */
    private ArrayList getRequesterDetails(Long requesterId,Long requestId,ResourceBundle rb) throws Exception{
        // Collects read-only rows about the requester: department, contact details, job title,
        // then an asset pick list built from resources of the requester's account.
        ArrayList<String[]> requesterDetails = new ArrayList<String[]>();
        DataObject dataObject;
        SelectQuery query = new SelectQueryImpl(Table.getTable("UserDepartment"));
        query.addJoin(new Join("UserDepartment","DepartmentDefinition",new String[] {"DEPTID"},new String[] {"DEPTID"}, Join.INNER_JOIN));
        query.addJoin(new Join("UserDepartment","SDUser",new String[] {"USERID"},new String[] {"USERID"}, Join.INNER_JOIN));
        query.addJoin(new Join("SDUser", "AaaUserContactInfo", new String[]{"USERID"},new String[]{"USER_ID"},Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo",new String[]{"CONTACTINFO_ID"},new String[]{"CONTACTINFO_ID"},Join.LEFT_JOIN));

        query.setCriteria(new Criteria(Column.getColumn("UserDepartment","USERID"), requesterId, QueryConstants.EQUAL));
        query.addSelectColumn(Column.getColumn("UserDepartment","*"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTNAME"));
        query.addSelectColumn(Column.getColumn("SDUser","USERID"));
        query.addSelectColumn(Column.getColumn("SDUser","JOBTITLE"));
        query.addSelectColumn(Column.getColumn("AaaUserContactInfo","*"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo","EMAILID"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo","LANDLINE"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo","MOBILE"));

        dataObject=(DataObject) DataAccessUtil.getInstance().get(query);
        // Department, contact and job title rows are added only when the requester has a
        // department mapping, because the base table of the query is UserDepartment.
        if(!dataObject.isEmpty() && dataObject.containsTable("DepartmentDefinition"))
        {
            Row deptRow = dataObject.getRow("DepartmentDefinition");
            String deptName = (String)deptRow.get("DEPTNAME");
            // This row marks "true" in the mandatory slot; the rows that follow mark "false".
            String[] deptDetails=new String[]{"department",deptName,"Not Editable",rb.getString("sdp.requests.common.dept"),"","true"};  
            requesterDetails.add(deptDetails);
            // Contact info is joined with left joins, so the email, landline and mobile rows
            // appear only when an AaaContactInfo row exists.
            if(dataObject.containsTable("AaaContactInfo")){
                Row contactRow = dataObject.getRow("AaaContactInfo");
                String email=(String)contactRow.get("EMAILID");
                String landline=(String)contactRow.get("LANDLINE");
                String mobile=(String)contactRow.get("MOBILE");
                String[] emailDetails=new String[]{"requesteremail",email,"Not Editable",rb.getString("sdp.common.email"),"","false"};
                String[] landlineDetails=new String[]{"requestercontactnumber",landline,"Not Editable",rb.getString("sdp.requests.newrequest.contactnumber"),"","false"};
                String[] mobileDetails=new String[]{"requestermobilenumber",mobile,"Not Editable",rb.getString("sdp.requests.viewrequest.mobilenumber"),"","false"};
                requesterDetails.add(emailDetails);
                requesterDetails.add(landlineDetails);
                requesterDetails.add(mobileDetails);
            }
            Row jobTitleRow = dataObject.getRow("SDUser");
            String jobTitle=(String) jobTitleRow.get("JOBTITLE");
            String[] jobTitleDetails=new String[]{"requesterjobtitle",jobTitle,"Not Editable",rb.getString("sdp.admin.requesterDef.jobDetail"),"","false"};
            requesterDetails.add(jobTitleDetails);
        }

        AccountUtil accountUtil = AccountUtil.getInstance();
        // When the requester has an account, dataObject is replaced by that account's resources;
        // otherwise it still holds the department result, which holds no Resources table, so the
        // asset row is skipped.
        Long requesterAccount = accountUtil.getRequesterAccount(requesterId);
        if(requesterAccount!=null)
        {
	        // The IN criteria takes every site id of the account, so resources from all its sites
	        // are listed.
	        dataObject = (DataObject) DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources","SITEID"),accountUtil.getSitesForAccount(requesterAccount).keySet().toArray(),QueryConstants.IN));
        }

        if(!dataObject.isEmpty() && dataObject.containsTable("Resources")) {
            // The request's CIID marks which resource is current; if no resource id matches, the
            // asset row carries a null value.
            Long assetId = (Long)DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),requestId,QueryConstants.EQUAL),"CIID");
            String assetName = null;
            Iterator resourcesIter = dataObject.getRows("Resources");
            StringBuilder allowedValuesBuf = new StringBuilder();                  	
            String allowedValuesStr = EMPTY_STRING;
            Row resourceRow=null;
            Long resourceId = null;
            String resourceName = null;
            while(resourcesIter.hasNext()) {
                resourceRow = (Row)resourcesIter.next();
                resourceId = (Long)resourceRow.get("RESOURCEID");
                resourceName = (String)resourceRow.get("RESOURCENAME");
                if(resourceId.equals(assetId)) {
                    assetName = resourceName;    
                }
                allowedValuesBuf.append(resourceName);
                allowedValuesBuf.append(ARRAY_SEPARATOR);
            }
            try{
            allowedValuesStr = allowedValuesBuf.substring(0, allowedValuesBuf.length()-ARRAY_SEPARATOR.length());
            }
            catch(StringIndexOutOfBoundsException sib){
                logger.log(Level.FINE,"Allowed values is empty");
            }
            // Unlike the rows above, the asset row is a "Pick List" with the resource names joined
            // by ARRAY_SEPARATOR.
            String[] assetRow = {"asset",assetName,"Pick List",rb.getString("sdp.requests.newrequest.workstationid"),allowedValuesStr,"false"};        	
            requesterDetails.add(assetRow);	
        }
        return requesterDetails;
    }

    /**
     * Gets the SLA Details for an incident.
     *
     * @param requestId the requestID
     * @throws Exception when there is a problem in getting SLA.
     * @return the SLA details as ArrayList.
     */
    private ArrayList getSLADetails(Long requestId, ResourceBundle rb) throws Exception{
        // Returns at most one row describing the request's SLA by name; the inner join leaves the
        // list empty when the request has none.
        ArrayList<String[]> slaList = new ArrayList<String[]>();
        DataObject dataObject ;
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addJoin(new Join("WorkOrder","SLADefinition",new String[] {"SLAID"},new String[] {"SLAID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), requestId,QueryConstants.EQUAL));
        query.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrder","SLAID"));
        query.addSelectColumn(Column.getColumn("SLADefinition","SLAID"));
        query.addSelectColumn(Column.getColumn("SLADefinition","SLANAME"));

        dataObject=(DataObject) DataAccessUtil.getInstance().get(query);
        // Only the name is reported; the row is not editable and not mandatory.
        if(!dataObject.isEmpty() && dataObject.containsTable("SLADefinition")) {
            Row slaRow = dataObject.getRow("SLADefinition");
            String slaName = (String)slaRow.get("SLANAME");
            String[] slaDetails=new String[]{"sla",slaName,"Not Editable",rb.getString("sdp.admin.leftpanel.helpdesk.servicesla"),"","false"};
            slaList.add(slaDetails);
        }
        return slaList;
    }

    /**
     * WriteUp :
     * Gets the details of attachments related to a request.
     *
     * @param requestID the requestID.
     * @throws Exception when there is a problem in getting attachment details.
     * @return the details of the attachments present in a request as an ArrayList.
     */
    public ArrayList getRequestAttachmentDetails(Long requestId, ResourceBundle rb) throws Exception{
        // Inner-joins attachment definitions to the request's attachment links and formats each
        // through processAttachments.
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
        query.addJoin(new Join("SDeskAttachment","WorkOrderAttachment",new String[] {"ATTACHMENTID"},new String[] {"ATTACHMENTID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("WorkOrderAttachment","*"));
        query.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTID"));
        query.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTNAME"));
        query.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTSIZE"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrderAttachment","WORKORDERID"), requestId,QueryConstants.EQUAL));

        DataObject dataObject=(DataObject) DataAccessUtil.getInstance().get(query);
        return processAttachments(dataObject, rb);
    }

    /**
     * WriteUp :
     * Gets the details of attachments related to both the conversation and notification.
     *
     * @param requestID the requestID
     * @param itemID the itemID
     * @param convType the ConversationType
     * @throws Exception when there is a problem in getting attachment details.
     * @return the details of both the conversation as well as notification as an ArrayList.
     */
    public ArrayList getAttachmentDetails(Long requestId,Long itemId,ConversationType convType, ResourceBundle rb) throws Exception{
        // Builds a join path from SDeskAttachment to the request that depends on the item type,
        // then formats the rows with processAttachments.
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
        Criteria criteria = null;
        // Conversation attachments are linked through RequestNotify_Attachments and
        // RequestNotification, notification attachments through Notify_Attachments; both paths end
        // at Notify_WorkOrder to tie the item to the request.
        switch (convType) {
            case conversation:
                query.addJoin(new Join("SDeskAttachment","RequestNotify_Attachments",new String[] {"ATTACHMENTID"},new String[] {"ATTACHMENTID"}, Join.INNER_JOIN));
                query.addJoin(new Join("RequestNotify_Attachments","RequestNotification",new String[] {"NOTIFICATIONID"},new String[] {"NOTIFICATIONID"}, Join.INNER_JOIN));
                query.addJoin(new Join("RequestNotification","Notify_WorkOrder",new String[] {"NOTIFICATIONID"},new String[] {"NOTIFICATIONID"}, Join.INNER_JOIN));
                criteria = new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"),requestId,QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("RequestNotification","NOTIFICATIONID"),itemId,QueryConstants.EQUAL));
                query.addSelectColumn(Column.getColumn("RequestNotification","NOTIFICATIONID"));
                query.addSelectColumn(Column.getColumn("Notify_WorkOrder","WORKORDERID"));
                query.addSelectColumn(Column.getColumn("RequestNotify_Attachments", "*"));
                break;
            case notification:
                query.addJoin(new Join("SDeskAttachment","Notify_Attachments",new String[] {"ATTACHMENTID"},new String[] {"ATTACHMENTID"}, Join.INNER_JOIN));
                query.addJoin(new Join("Notify_Attachments","Notify_WorkOrder",new String[] {"NOTIFICATIONID"},new String[] {"NOTIFICATIONID"}, Join.INNER_JOIN));
                criteria = new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"),requestId,QueryConstants.EQUAL);
                criteria = criteria.and(new Criteria(Column.getColumn("Notify_WorkOrder","NOTIFICATIONID"),itemId,QueryConstants.EQUAL));
                query.addSelectColumn(Column.getColumn("Notify_WorkOrder","*"));
                query.addSelectColumn(Column.getColumn("Notify_Attachments","*"));
                break;
            default:
                // The request type and any other value return null instead of an empty list.
                return null;
        }
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTID"));
        query.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTNAME"));
        query.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTSIZE"));
        
        DataObject dataObject = (DataObject) DataAccessUtil.getInstance().get(query);
        return processAttachments(dataObject,rb);       
    }
    
    private ArrayList processAttachments(DataObject dataObject, ResourceBundle rb) throws Exception {
        return processAttachments(dataObject,rb,null);  
    }
    
    private ArrayList processAttachments(DataObject dataObject,ResourceBundle bnd,Criteria condition) throws Exception {
        // A null condition reads every SDeskAttachment row; a criteria limits the rows, as
        // getConversations does per notification.
        ArrayList attachments = new ArrayList();
        if(dataObject.containsTable("SDeskAttachment")){
            Iterator attachIter = dataObject.getRows("SDeskAttachment", condition);
            Row attachRow = null;
            while(attachIter.hasNext()){
                attachRow = (Row)attachIter.next();
                // formatSize returns two parts of the size; the entry layout is id, name, then
                // those two parts.
                String[] fileSize = MSPAPIUtil.getInstance().formatSize((Long)attachRow.get("ATTACHMENTSIZE"),bnd);
                String[] data = {String.valueOf(attachRow.get("ATTACHMENTID")),(String)attachRow.get("ATTACHMENTNAME"),fileSize[0],fileSize[1]};
                attachments.add(data);
            }
        }
        return attachments;
    }
    
    /**
     * Gets the allowed groups for a particulas request to which it can be assigned.
     *
     * @param requestId the requestID
     * @return the queues to which a particular request can be assigned to.
     */
    private String getAllowedGroups(Long requestId, Long siteId) throws Exception{
        // Names come from the Hashtable of the site's queues, so their order follows the table's
        // iteration order; setLength removes the trailing separator when at least one name was
        // added.
        Hashtable queuesTable = QueueUtil.getInstance().getAllQueues(siteId);
        Collection queueNames = queuesTable.values();
        Iterator queueItr = queueNames.iterator();
        StringBuilder queues = new StringBuilder();
        while (queueItr.hasNext()) {
            String queueName = (String)queueItr.next();
            queues.append(queueName);
            queues.append(ARRAY_SEPARATOR);
        }
        if(queues.length()>0){
            queues.setLength(queues.length()-ARRAY_SEPARATOR.length());
        }
        return queues.toString();      
    }

    /**
     * Gets the allowed technicians for a particulas request to which it can be assigned to.
     *
     * @param requestId the requestID
     * @return the allowed technicians for a particular request.
     */
    private String getAllowedTechnicians(Long requestId, Long siteId) throws Exception{
        // First tries technicians of the queues the request is in; if that yields no user, it
        // falls back to every user mapped to siteId.
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder_Queue"));
        query.addJoin(new Join("WorkOrder_Queue","Queue_Technician",new String[] {"QUEUEID"},new String[] {"QUEUEID"}, Join.INNER_JOIN));
        query.addJoin(new Join("Queue_Technician", "AaaUser", new String[]{"TECHNICIANID"},new String[]{"USER_ID"},Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder_Queue","WORKORDERID"), requestId,QueryConstants.EQUAL));
        query.addSelectColumn(Column.getColumn("WorkOrder_Queue","*"));
        query.addSelectColumn(Column.getColumn("Queue_Technician","*"));
        query.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));

        DataObject dataObject=(DataObject) DataAccessUtil.getInstance().get(query);
        // An empty result or one without AaaUser rows triggers the site fallback query.
        if(dataObject.isEmpty() || (!dataObject.containsTable("AaaUser"))){
        	query = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
        	query.addJoin(new Join("UserSiteMapping", "AaaUser", new String[]{"USERID"},new String[]{"USER_ID"},Join.INNER_JOIN));
        	query.setCriteria(new Criteria(Column.getColumn("UserSiteMapping","SITEID"), siteId,QueryConstants.EQUAL));
        	query.addSelectColumn(Column.getColumn("UserSiteMapping","*"));
        	query.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
        	query.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
        	dataObject=(DataObject) DataAccessUtil.getInstance().get(query);

        }

        StringBuilder technicians = new StringBuilder();
        if(!dataObject.isEmpty() && dataObject.containsTable("AaaUser")){
        	Iterator techIter = dataObject.getRows("AaaUser");
        	Row techRow = null;
        	String techName = null;
        	while(techIter.hasNext()){
        		techRow = (Row) techIter.next();
        		techName = (String) techRow.get("FIRST_NAME");
        		technicians.append(techName);
        		technicians.append(ARRAY_SEPARATOR);
        	}
        	// At least one name and separator were appended here, so the cut removes only the last
        	// separator; the catch covers an empty builder.
        	try{
                return technicians.substring(0, technicians.length()-ARRAY_SEPARATOR.length());
            }
            catch(StringIndexOutOfBoundsException sib){
                logger.log(Level.FINE,"Allowed technicians is empty");
            }
		
        }
        return technicians.toString();
    }

    /**
     * WriteUp :
     * Gets the attachment path of an attachment.
     *
     * @param requestID the requestID
     * @param itemID the itemID
     * @param attachmentID the attachmentID
     * @param convType the ConversationType
     * @throws Exception when there is a problem while getting path to the attachments
     * @return the attachment path on success. Otherwise null.
     */
    public String getItemAttachmentPath(Long requestId,Long itemId,Long attachmentId,ConversationType convType) throws Exception{
        // The current user must pass canUserViewRequest first; otherwise null is returned before
        // any attachment lookup.
        if(!canUserViewRequest(HdServiceDeskUtil.getInstance().getUserId(), requestId)) {
            return null;
        }
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDeskAttachment"));
        Criteria criteria = new Criteria(Column.getColumn("SDeskAttachment","ATTACHMENTID"),attachmentId,QueryConstants.EQUAL);
        switch (convType) {
            case conversation:
                query.addJoin(new Join("SDeskAttachment","RequestNotify_Attachments",new String[] {"ATTACHMENTID"},new String[] {"ATTACHMENTID"}, Join.INNER_JOIN));
                query.addJoin(new Join("RequestNotify_Attachments","Notify_WorkOrder",new String[] {"NOTIFICATIONID"},new String[] {"NOTIFICATIONID"}, Join.INNER_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"),requestId,QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("RequestNotify_Attachments","NOTIFICATIONID"),itemId,QueryConstants.EQUAL));
                query.addSelectColumn(Column.getColumn("Notify_WorkOrder","*"));
                query.addSelectColumn(Column.getColumn("RequestNotify_Attachments", "*"));
                break;
            case notification:
                query.addJoin(new Join("SDeskAttachment","Notify_Attachments",new String[] {"ATTACHMENTID"},new String[] {"ATTACHMENTID"}, Join.INNER_JOIN));
                query.addJoin(new Join("Notify_Attachments","Notify_WorkOrder",new String[] {"NOTIFICATIONID"},new String[] {"NOTIFICATIONID"}, Join.INNER_JOIN));
                criteria = criteria.and(new Criteria(Column.getColumn("Notify_WorkOrder","WORKORDERID"),requestId,QueryConstants.EQUAL));
                criteria = criteria.and(new Criteria(Column.getColumn("Notify_WorkOrder","NOTIFICATIONID"),itemId,QueryConstants.EQUAL));
                query.addSelectColumn(Column.getColumn("Notify_WorkOrder","*"));
                query.addSelectColumn(Column.getColumn("Notify_Attachments","*"));
                break;
            default:
                return null;
        }
        query.setCriteria(criteria);

        query.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTID"));
        query.addSelectColumn(Column.getColumn("SDeskAttachment","ATTACHMENTPATH"));

        DataObject dataObject=(DataObject) DataAccessUtil.getInstance().get(query);
        // The path is taken from the first matching row; no match returns null, as do the request
        // type and any other type.
        if(dataObject.containsTable("SDeskAttachment")) {
            Row attachmentRow = dataObject.getRow("SDeskAttachment");
            return (String)attachmentRow.get("ATTACHMENTPATH");
        }
        return null;
    }

    /**
     * Gets the allowed request filters for both the Technician as well as the requester.
     * @param rb 
     *
     * @throws Exception Throws an exception if there is a problem in getting request filters.
     * @return For Technician - Unassigned,My Open or Unassigned,MyRequestsDueToday,AllPending,AllCompleted,AllRequests.
     * For Requester - All the requests that he has raised and status wise categorization of it.
     */
    public ArrayList getRequestFilters(ResourceBundle rb) throws Exception{
        // Each filter is a String[4]: display name, filter key, visibility, localized label.
        // Technicians get their queue views, a fixed set of system views and custom filters;
        // requesters get their own set; other user types get null.
        ArrayList returnValue = null;
        String userType = HdServiceDeskUtil.getInstance().getUserType();
        Long userID= HdServiceDeskUtil.getInstance().getUserId ();
        if("Technician".equals(userType)) {
            returnValue = new ArrayList();
            DataObject queueTechDO = MSPTechAutoAssignUtil.getInstance().getQueueTechMappingDO();
            Criteria userCrit = new Criteria(Column.getColumn("Queue_Technician", "TECHNICIANID"),userID,QueryConstants.EQUAL);
            // Only the technician's rows from the cached queue mapping are read, and queue ids are
            // turned into names with groupDefinition.
            Iterator techQueueRows = queueTechDO.getRows("Queue_Technician",userCrit);
            
            Hashtable allQueues = MSPWorkOrderUtil.getInstance().groupDefinition();
            Row techRow = null;
            String queueName = "";
            Long groupId = null;
            String[] data = null;
            if(techQueueRows.hasNext()){
            	// The set keys on queue name, so two queue ids with the same name add one view,
            	// with key name + "_QUEUE".
            	HashSet viewList = new HashSet(); 
	            while(techQueueRows.hasNext()){
	                techRow = (Row)techQueueRows.next();
	                groupId = (Long)techRow.get("QUEUEID");
	                queueName = (String)allQueues.get(groupId);
	                if(!viewList.contains(queueName)){
	                	viewList.add(queueName);
                            data = new String[]{queueName,queueName+"_QUEUE","private", queueName};
	                	returnValue.add(data);
	                }
	            }
            }
            // These system views follow the queue views in a fixed order;
            // searchRequestFiltersAccess matches on the second element, such as "Open_System".
            returnValue.add(new String[]{"My Open Or Unassigned","MyOpen_Or_Unassigned","public",rb.getString("sdp.requests.viewrequest.myopenorunassigned")});
            returnValue.add(new String[]{"Unassigned Requests","Unassigned_System","public",rb.getString("sdp.requests.viewrequest.unassignedrequests")});                
            returnValue.add(new String[]{"Unassigned Due Requests","Unassigned_Overdue_System","public",rb.getString("sdp.requests.viewrequest.unassignedoverduerequests")});
            returnValue.add(new String[]{"My Open Requests","Open_User","public",rb.getString("sdp.requests.viewrequest.myopenrequests")});
            returnValue.add(new String[]{"My Requests On Hold","Onhold_User","public",rb.getString("sdp.requests.viewrequest.myrequestsonhold")});
            returnValue.add(new String[]{"My Overdue Requests","Overdue_User","public",rb.getString("sdp.requests.viewrequest.myoverduerequests")});
            returnValue.add(new String[]{"My Pending Requests","All_Pending_User","public",rb.getString("sdp.requests.viewrequest.allmypendingrequests")});
            returnValue.add(new String[]{"My Requests Due Today","Due_Today_User","public",rb.getString("sdp.requests.viewrequest.myrequestsduetoday")});
            returnValue.add(new String[]{"My Completed Requests","All_Completed_User","public",rb.getString("sdp.requests.viewrequest.allmycompletedrequests")});                
            returnValue.add(new String[]{"Requests Pending My Approval","My_Pending_Approval","public",rb.getString("sdp.requests.viewrequest.mypendingapproval")});
            returnValue.add(new String[]{"All My Requests","All_User","public",rb.getString("sdp.requests.viewrequest.allmyrequests")});
            returnValue.add(new String[]{"Open Requests","Open_System","public",rb.getString("sdp.requests.viewrequest.openrequests")});
            returnValue.add(new String[]{"Requests On Hold","Onhold_System","public",rb.getString("sdp.requests.viewrequest.requestsonhold")});
            returnValue.add(new String[]{"Overdue Requests","Overdue_System","public",rb.getString("sdp.requests.viewrequest.overduerequests")});
            returnValue.add(new String[]{"Requests Due Today","Overdue_System_Today","public",rb.getString("sdp.requests.viewrequest.requestsduetoday")});
            returnValue.add(new String[]{"Requests Pending Approval","Pending_Approval","public",rb.getString("sdp.requests.viewrequest.pendingapproval")});
            returnValue.add(new String[]{"Pending Requests","All_Pending","public",rb.getString("sdp.requests.viewrequest.allpendingrequests")});
            returnValue.add(new String[]{"Completed Requests","All_Completed","public",rb.getString("sdp.requests.viewrequest.allcompletedrequests")});        
            returnValue.add(new String[]{"Requests Shared with me","Share_All_Requests","public",rb.getString("sdp.requests.viewrequest.share.all")});        
            // The "All Requests" view is left out when disableAllRequestsView is true.
            if(!HdServiceDeskUtil.getInstance().disableAllRequestsView()){
            	returnValue.add(new String[]{"All Requests","All_Requests","public",rb.getString("sdp.requests.viewrequest.allrequests")});
            }
            // Custom filters follow the built-in ones, with keys ending in "_MyView".
            returnValue.addAll(getCustomFilters());
        }
        else if("Requester".equals(userType)) {
            returnValue = getRequesterRequestFilters(rb,userID);
            if(HdServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")){
                    returnValue.addAll(getCustomFilters());
	        }
        }
        return returnValue;
    }
    
    /**
     * WriteUp :
     * Checks if a technician has access to a particular filter by which the requests are searched.
     *
     * @param filterBy the filterby
     * @throws Exception Throws an exception if there is a problem
     * @return true on success. Otherwise false.
     */
    public boolean searchRequestFiltersAccess(String filterBy,ResourceBundle bnd) throws Exception {
        // Rebuilds the full filter list for the current user on each call and scans it linearly.
        ArrayList allowedFilters = getRequestFilters(bnd);
        Iterator<String[]> filterIterator = allowedFilters.iterator();
        while(filterIterator.hasNext()){
            String[] fil = filterIterator.next();
            // Compared against the filter key, not the display name: "Open_User" matches, "My Open
            // Requests" does not.
            if(fil[1].equals(filterBy))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * WriteUp :
     * Fetches all the request filters that a requester has access to along with the status wise categorization of requests.
     * 
     * @param bnd the resource bundle
     * @param userId the userID
     * @return all the requests that he has raised and status wise categorization of it.
     */
    private ArrayList getRequesterRequestFilters(ResourceBundle bnd, Long userId) {
        // Starts with the requester's own views; a UserManager row can add department, site or
        // account views.
        ArrayList returnValue = new ArrayList();
        returnValue.add(new String[]{"My Open Requests","Open_Requester","public",bnd.getString("sdp.requests.viewrequest.requester.myopenrequests")});
        returnValue.add(new String[]{"My Requests On Hold","Onhold_Requester","public",bnd.getString("sdp.requests.viewrequest.requester.myrequestsonhold")});
        returnValue.add(new String[]{"My Overdue Requests","Overdue_Requester","public",bnd.getString("sdp.requests.viewrequest.myoverduerequests")});
        returnValue.add(new String[]{"My Pending Requests","All_Pending_Requester","public",bnd.getString("sdp.requests.viewrequest.mypendingrequests")});
        returnValue.add(new String[]{"My Completed Requests","All_Completed_Requester","public",bnd.getString("sdp.requests.viewrequest.mycompletedrequests")});
        returnValue.add(new String[]{"My Closed Requests","Closed_Requester","public",bnd.getString("sdp.requests.viewrequest.requester.myclosedrequests")});
        returnValue.add(new String[]{"All My Requests","All_Requester","public",bnd.getString("sdp.requests.viewrequest.requester.myallrequests")});
        returnValue.add(new String[]{"Awaiting Approval","My_Pending_Request_Awaiting_approval","public",bnd.getString("sdp.requests.viewrequest.mypendingawaitingforapproval")});
        returnValue.add(new String[]{"Requests Shared with me","Share_All_Requests","public",bnd.getString("sdp.requests.viewrequest.share.all")});
        // A failure while reading the manager role is logged and the base views are still
        // returned.
        try{
            Criteria crDept = new Criteria(Column.getColumn("UserManager", "USERID"),userId,QueryConstants.EQUAL);
            DataObject deptDO = DataAccessUtil.getInstance().get("UserManager",crDept);
            if (!deptDO.isEmpty()) {
                Integer managerRole = (Integer)deptDO.getFirstValue("UserManager","MANAGERROLE");
                // MANAGERROLE 1 adds department views, 2 site views and 3 account views; any other
                // value adds nothing.
                if(managerRole==1){
                    returnValue.add(new String[]{"Department - Open Requests","Open_Department","public",bnd.getString("sdp.requests.viewrequest.requester.deptopenrequests")});
                    returnValue.add(new String[]{"Department - On Hold Requests","Onhold_Department","public",bnd.getString("sdp.requests.viewrequest.requester.deptrequestsonhold")});
                    returnValue.add(new String[]{"Department - Closed Requests","Closed_Department","public",bnd.getString("sdp.requests.viewrequest.requester.deptclosedrequests")});
                    returnValue.add(new String[]{"Department - Pending Requests","Pending_Department","public",bnd.getString("sdp.requests.viewrequest.deptpendingrequests")});
                    returnValue.add(new String[]{"Department - Completed Requests","Completed_Department","public",bnd.getString("sdp.requests.viewrequest.deptcompletedrequests")});
                    returnValue.add(new String[]{"Department - All Requests","All_Department","public",bnd.getString("sdp.requests.viewrequest.requester.deptallrequests")});
                }
                else if(managerRole==2){
                    returnValue.add(new String[]{"Site - Open Requests","Open_Site","public",bnd.getString("sdp.requests.viewrequest.requester.siteopenrequests")});
                    returnValue.add(new String[]{"Site - On Hold Requests","Onhold_Site","public",bnd.getString("sdp.requests.viewrequest.requester.siterequestsonhold")});
                    returnValue.add(new String[]{"Site - Closed Requests","Closed_Site","public",bnd.getString("sdp.requests.viewrequest.requester.siteclosedrequests")});
                    returnValue.add(new String[]{"Site - Pending Requests","Pending_Site","public",bnd.getString("sdp.requests.viewrequest.sitependingrequests")});
                    returnValue.add(new String[]{"Site - Completed Requests","Completed_Site","public",bnd.getString("sdp.requests.viewrequest.sitecompletedrequests")});
                    returnValue.add(new String[]{"Site - All Requests","All_Site","public",bnd.getString("sdp.requests.viewrequest.requester.siteallrequests")});
                }
                else if(managerRole==3){
                    returnValue.add(new String[]{"Account - Open Requests","Open_Account","public",bnd.getString("sdp.msp.requests.viewrequest.requester.accountopenrequests")});
                    returnValue.add(new String[]{"Account - On Hold Requests","Onhold_Account","public",bnd.getString("sdp.msp.requests.viewrequest.requester.accountrequestsonhold")});
                    returnValue.add(new String[]{"Account - Closed Requests","Closed_Account","public",bnd.getString("sdp.msp.requests.viewrequest.requester.accountclosedrequests")});
                    returnValue.add(new String[]{"Account - Pending Requests","Pending_Account","public",bnd.getString("sdp.msp.requests.viewrequest.accountpendingrequests")});
                    returnValue.add(new String[]{"Account - Completed Requests","Completed_Account","public",bnd.getString("sdp.msp.requests.viewrequest.accountcompletedrequests")});
                    returnValue.add(new String[]{"Account - All Requests","All_Account","public",bnd.getString("sdp.msp.requests.viewrequest.requester.accountallrequests")});
                }
            }
        }catch(Exception e){
            logger.log(Level.SEVERE,"Exception constructing requester request filters",e);
        }
        return returnValue;
    }
    
    /**
     * WriteUp:
     * Fetches the list of custom filter names and their ids
     * 
     * @return custom filter names & ids are returned
     * @throws Exception
     */
    public ArrayList getCustomFilters() throws Exception{
        // Technicians see public filters plus their own private ones; other users see only their
        // private ones.
        boolean includePublic=false;
        String userType = HdServiceDeskUtil.getInstance().getUserType();
        Long userId= HdServiceDeskUtil.getInstance().getUserId ();
        if("Technician".equals(userType)) {
            includePublic=true;
        }
        ArrayList returnValue = new ArrayList();
        // Uses the cached DataObject when present and builds it with getCustomFilterDO otherwise.
        DataObject dObj = (DataObject) SDCacheUtil.getFromCache("CUSTOM_FILTERS_DO");		
        if(dObj == null){
        	dObj = HdSelectQueryUtil.getInstance().getCustomFilterDO();
        }
        if(!dObj.isEmpty()) {
            
            // A filter is listed only when a CustomFilter_SQL row exists for its id; its key is
            // the id + "_MyView", for example "12_MyView", and its label is empty.
            if(includePublic) {
                Criteria cri1 = new Criteria(Column.getColumn("CustomFilter_Details", "IS_PUBLIC"), Boolean.TRUE, QueryConstants.EQUAL);
                Iterator it = dObj.getRows("CustomFilter_Details", cri1);			
                while(it.hasNext()) {
                    Row r = (Row)it.next();
                    Long id = (Long) r.get("FILTERID");
                    if(id != null) {
                        Row queryRow = dObj.getRow("CustomFilter_SQL", new Criteria(Column.getColumn("CustomFilter_SQL", "FILTERID"), id, QueryConstants.EQUAL));
                        if (queryRow != null) {
                            Long filterID = (Long)queryRow.get("FILTERID");
                            String str = (String) r.get("FILTER_NAME");
                            returnValue.add(new String[]{str,filterID+"_MyView","public",EMPTY_STRING});
                        }
                    }
                }
            }
            
            // Private filters are limited to rows whose OWNERID is the current user.
            Criteria cri11 = new Criteria(Column.getColumn("CustomFilter_Details", "IS_PUBLIC"), Boolean.FALSE, QueryConstants.EQUAL);
            Criteria cri12 = new Criteria(Column.getColumn("CustomFilter_Details", "OWNERID"), HdServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
            cri11 = cri11.and(cri12);
            Iterator it1 = dObj.getRows("CustomFilter_Details", cri11);
            while(it1.hasNext()) {
                Row r = (Row)it1.next();
                Long id = (Long) r.get("FILTERID");
                if(id != null) {
                    Row queryRow = dObj.getRow("CustomFilter_SQL", new Criteria(Column.getColumn("CustomFilter_SQL", "FILTERID"), id, QueryConstants.EQUAL));
                    if (queryRow != null) {
                        Long filterID = (Long)queryRow.get("FILTERID");
                        String str = (String) r.get("FILTER_NAME");
                        returnValue.add(new String[]{str,filterID+"_MyView","private",EMPTY_STRING});
                    }
                }
            }
        }
        return returnValue;
    }

    /**
     * WriteUp :
     * Fetches if a particular user has permission to access a particular request.
     *
     * @param userID the userID
     * @param requestID the requestID
     * @throws Exception Throws an exception if there is a problem.
     * @return true on success. Otherwise false.
     */
    public boolean canUserViewRequest(Long userId,Long requestId) throws Exception {
        //requester validation
        if(UserAdminUtil.getInstance().isRequester(userId)) {
            // Requesters are decided by checkUserAccessPersmission for the request and no role
            // check below applies to them.
            return WorkOrderUtil.getInstance().checkUserAccessPersmission(requestId);
        }
        //admin permissions
        if(HdServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)){
        	return true;
		}
	
        //technician valid permission list
        if(! HdServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests", userId)) {
            return false;
        }
        // viewAll starts true and stays true only if the user holds none of the four scoped roles,
        // in which case the request is visible without a site check.
        boolean viewAll = true;
        String[] viewScope = new String[]{"ViewScopedReq","ViewQueueReq","ViewAssociatedAccountData","ViewAssociatedSiteData"};
        for(int i = 0 ; i < viewScope.length ;i++) {
            // The non-short-circuit & evaluates every role check; holding ViewQueueReq, for
            // example, turns viewAll false and sends the user to the site check.
            viewAll = ( viewAll & (! HdServiceDeskUtil.getInstance().isUserContainsRole(viewScope[i], userId)));
        }
        if(viewAll) {
            return true;
        }
        // Scoped users see the request only when its site is mapped to them in UserSiteMapping; no
        // shared site returns false.
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addJoin(new Join("WorkOrder","UserSiteMapping",new String[] {"SITEID"},new String[] {"SITEID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), requestId,QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("UserSiteMapping","USERID"),userId,QueryConstants.EQUAL));
        query.setCriteria(criteria);

        query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrder", "SITEID"));
        query.addSelectColumn(Column.getColumn("UserSiteMapping", "*"));

        DataObject dataObject=(DataObject) DataAccessUtil.getInstance().get(query);
        if(dataObject.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * WriteUp :
     * Checks whether a request with the given id exists.
     *
     * @param requestID the requestID
     * @throws Exception Throws an exception if there is a problem in fetching request details.
     * @return true if the request exists, otherwise false.
     */
    public boolean isValidRequestId(Long requestId) throws Exception {
        // Reading WORKORDERID back for the id is enough: a null result means no such request.
        Long woId = (Long)DBUtilities.getInstance().getResultObject("WorkOrder", new Criteria(Column.getColumn("WorkOrder","WORKORDERID"),requestId,QueryConstants.EQUAL),"WORKORDERID");
        if(woId==null) {
            return false;
        }
        return true;
    }        

    /**
     * WriteUp :
     * Fetches all the details of a particular request like its createdtime,requester ,operationtime,operation etc.
     *
     * @param reqID the requestID
     * @return Get all the columns of the request
     */
    public DataObject getRequestHistory(Long requestId) throws Exception{
        // Left joins keep history entries that have no diff rows or no matching owner.
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderHistory"));
        query.addJoin(new Join("WorkOrderHistory","WorkOrderHistoryDiff",new String[] {"HISTORYID"},new String[] {"HISTORYID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("WorkOrderHistory","AaaUser",new String[] {"OPERATIONOWNERID"},new String[] {"USER_ID"}, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrderHistory","WORKORDERID"), requestId,QueryConstants.EQUAL));
        query.addSelectColumn(Column.getColumn("WorkOrderHistory","*"));
        query.addSelectColumn(Column.getColumn("WorkOrderHistoryDiff","*"));
        query.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
        // Sorted by OPERATIONTIME ascending, oldest entry first.
        query.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory","OPERATIONTIME"),true));
        return DataAccessUtil.getInstance().get(query);
    }
    
    /**
     * WriteUp :
     * Gets the display value of the history operation by loading properties file.
     * 
     * @param operation History operation
     * @param locale
     * @return display value of the history operation if loaded from properties file or history operation without any change otherwise.
     * @throws Exception
     */
    public static String getHistoryDisplayValue(String operation, Locale locale) throws Exception {
        // The file is loaded once and cached; the check takes no lock, so concurrent first calls
        // may each load it and the last assignment stays.
        if(operationKeys==null) {
            operationKeys = loadProperties("HistoryOperKeys.properties");
        }
        // Operations without a mapped key are returned unchanged; mapped keys are resolved in the
        // caller's locale.
        String i18nKey = operationKeys.getProperty(operation);
        if(i18nKey!=null) {
            return ResourcesUtil.getInstance().getResourceBundle(locale).getString(i18nKey);
        }
        return operation;
    }
    
    /**
     * WriteUp :
     * Gets the history difference column values.
     * 
     * String[0] holds the format
     * String[1] holds the value 
     *
     * @param refColumn the refcolumn
     * @param id the column value
     * @param locale the locale
     * @throws Exception Throws an exception if there is a problem
     * @return the history difference column values as String[].
     */
    public String[] getHistoryDiffColumnValue(String refColumn, String id, Locale locale) throws Exception {
        // Returns a pair: index 0 is the format ("Text", "Date" or "Time"), index 1 the display
        // value.
        String[] returnValue = new String[2];
        returnValue[0] = "Text";
        // Both a null id and the literal string "null" count as no value and render the localized
        // "none" text.
        if(id==null || "null".equals(id)) {
            returnValue[1] = ResourcesUtil.getInstance().getResourceBundle(locale).getString("sdp.admin.requesterDef.none");
            return returnValue;
        }
        // OWNERID and SITEID are resolved to a user or site name directly, skipping the properties
        // mapping.
        if("OWNERID".equals(refColumn)) {
            returnValue[1] = ServiceDeskUtil.getInstance().getUserName(new Long(id));
        }
        else if("SITEID".equals(refColumn)) { 
            returnValue[1] = ServiceDeskUtil.getInstance().getSiteName(new Long(id));
        }
        else {
            String[] columnData = new String[2];
            // The mapping is loaded on the first call that reaches this branch and reused
            // afterwards.
            if(historyDiffCols==null) {
                loadHistoryDiffCols();    
            }
            Column column = (Column) historyDiffCols.get(refColumn);    
            boolean isDateColumn = false,isTimeColumn = false;
            // UDF date columns are recognised by the UDF_DATE prefix in addition to the fixed
            // list.
            if(Arrays.asList(historyDiffDateCols).contains(refColumn)||refColumn.startsWith("UDF_DATE")) {
                columnData[0] = "Date";
            }
            else if(Arrays.asList(historyDiffTimeCols).contains(refColumn)) {
                columnData[0] = "Time";
            }
            else {
                columnData[0] = "Text";
            }
            // For a column mapped to alias T and column C, the value is C read from T where
            // T.refColumn equals id, so id acts as a key into that table; a missing row gives an
            // empty string.
            if(column != null) {
                columnData[1] = (String)DBUtilities.getInstance().getResultObject(column.getTableAlias(), new Criteria(Column.getColumn(column.getTableAlias(), refColumn),id,QueryConstants.EQUAL), column.getColumnName());
                if(columnData[1] == null) {
                    columnData[1] = EMPTY_STRING;
                }
            }
            else if(id != null && !id.equals("null")) {
                columnData[1] = id;
            }
            else {
                columnData[1] = EMPTY_STRING;
            }
            return columnData;
        }
        return returnValue;
    }
    
    /**
     * WriteUp :
     * Resolves a UDF column name to its alias name from ColumnAliases.
     * 
     * @param columnName the columnname
     * @throws Exception
     * @return the alias name for a UDF column, otherwise the given column name unchanged.
     */
    public String resolveIfUDFColumn(String columnName) throws Exception {
        // Only names with the UDF_ prefix are looked up, in ColumnAliases for the WorkOrder_Fields
        // table; other names come back unchanged.
        if(columnName.startsWith("UDF_")){
            Criteria criteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "WorkOrder_Fields", QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName , QueryConstants.EQUAL));
            return (String)DBUtilities.getInstance().getResultObject("ColumnAliases", criteria,"ALIASNAME");
        }
        return columnName; 
    }
    
    private static void loadHistoryDiffCols() {
        // Each property maps a column name to "Table,Column"; the value is split on commas and its
        // first two parts form the Column, so a value without a comma fails with an index error.
        Properties historyDiffProps = loadProperties("HistoryDiffCols.properties");
        Map.Entry entry;
        Iterator historyDiffIter = historyDiffProps.entrySet().iterator();
        historyDiffCols = new HashMap<String, Column>();
        String[] colValue = null;
        
        while(historyDiffIter.hasNext()) {
            entry = (Map.Entry)historyDiffIter.next();
            // The map is assigned to the static field before it is filled.
            colValue = ((String)entry.getValue()).split(",");
            Column column = Column.getColumn(colValue[0], colValue[1]);
            historyDiffCols.put((String)entry.getKey(), column);
        }
    }
    
    private static Properties loadProperties(String fileName){
        // Reads fileName from the conf/api folder under the server.home system property, for
        // example <server.home>/conf/api/HistoryDiffCols.properties.
        Properties props = null;
        try {
            // File.separator keeps the path valid on both Windows and Unix hosts.
            StringBuffer filePath = new StringBuffer(System.getProperty("server.home"));
            filePath.append(File.separator).append("conf").append(File.separator).append("api").append(File.separator).append(fileName);
            props = new Properties();
            // try-with-resources closes the stream even when load throws; an IOException is logged
            // and null is returned.
            try (FileInputStream in = new FileInputStream(filePath.toString())) {
                props.load(in);
            }
            return props;
        }
        catch(IOException io) {
            logger.log(Level.SEVERE,"Could not load operation i18key properties: "+io);
        }
        return null;
    }
    
    /**
     * WriteUp :
     * Gets the stipulated date of a note.
     * 
     * @return the stipulated date of a note.
     * @throws Exception
     */
    public Long getNoteDate(Long noteId) throws Exception {
    	// CREATEDTIME of the note is returned, or whatever getResultObject yields when no row
    	// matches.
    	return (Long)DBUtilities.getInstance().getResultObject("Notes", new Criteria(Column.getColumn("Notes","NOTESID"),noteId,QueryConstants.EQUAL),"CREATEDTIME");
    }
    
    /**
     * WriteUp :
     * Gets the stipulated date of a worklog.
     * 
     * @return the stipulated date of a worklog.
     * @throws Exception
     */ 
    public Long getWorklogDate(Long worklogId) throws Exception {
    	// Worklogs are rows of ChargesTable keyed by CHARGEID, so their date is the charge's
    	// CREATEDTIME.
    	return (Long)DBUtilities.getInstance().getResultObject("ChargesTable", new Criteria(Column.getColumn("ChargesTable","CHARGEID"),worklogId,QueryConstants.EQUAL),"CREATEDTIME");
    }  
    
    /**
     * WriteUp :
     * Gets the details of a worklog as a DataObject.
     * 
     * @param requestID the requestID
     * @param worklogID the worklogID
     * @throws Exception
     * @return a DataObject having details related to worklogs
     */
    private DataObject getWorklogDO(Long requestId, Long worklogId) throws Exception {
        // Loads a request's worklog charges with the technician name and whichever charge-detail
        // tables hold a row for each charge.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ChargesTable"));
        query.addJoin(new Join("ChargesTable","AaaUser",new String[] {"TECHNICIANID"},new String[] {"USER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ChargesTable","DiffRequestCharges",new String[] {"CHARGEID"},new String[] {"REQUESTCHARGEID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ChargesTable","FixedRequestCharges",new String[] {"CHARGEID"},new String[] {"REQUESTCHARGEID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ChargesTable","WorkLogCharges",new String[] {"CHARGEID"},new String[] {"REQUESTCHARGEID"}, Join.LEFT_JOIN));
        // This join is an inner join, unlike the three above it, so a charge without a
        // NoBillRequestCharges row is left out of the result.
        query.addJoin(new Join("ChargesTable","NoBillRequestCharges",new String[] {"CHARGEID"},new String[] {"REQUESTCHARGEID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ChargesTable","WorkOrderToCharge",new String[] {"CHARGEID"},new String[] {"CHARGEID"}, Join.INNER_JOIN));

        Criteria criteria = new Criteria(Column.getColumn("WorkOrderToCharge", "WORKORDERID"),requestId,QueryConstants.EQUAL);
        // A null worklogId returns every worklog of the request; otherwise the result is narrowed
        // to that charge.
        if(worklogId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"),worklogId,QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);

        query.addSelectColumn(Column.getColumn("ChargesTable", "*"));
        query.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
        query.addSelectColumn(Column.getColumn("DiffRequestCharges", "*"));
        query.addSelectColumn(Column.getColumn("FixedRequestCharges", "*"));
        query.addSelectColumn(Column.getColumn("WorkLogCharges", "*"));
        query.addSelectColumn(Column.getColumn("NoBillRequestCharges", "*"));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));


        return DataAccessUtil.getInstance().get(query);
    }
    
    /**
     * WriteUp :
     * Gets the worklog details
     * 
     * @param requestID the requestID
     * @param worklogID the worklogID
     * @throws Exception
     * @return the worklog details. 
     */
    public HashMap getWorkLogDetails(Long requestId,Long worklogId) throws Exception {
        // Reads the first worklog row and produces an ordered map of string values; null when the
        // request has no matching worklog.
        DataObject dataObject = getWorklogDO(requestId,worklogId);
        if(!dataObject.isEmpty() && dataObject.containsTable("ChargesTable")) {
        	// getRow returns the first ChargesTable row, which is the single one when a worklog id
        	// was given.
        	Row worklogRow = dataObject.getRow("ChargesTable");
        	Long ownerId = (Long) worklogRow.get("TECHNICIANID");
        	Row ownerRow = dataObject.getRow("AaaUser", new Criteria(Column.getColumn("AaaUser","USER_ID"),ownerId,QueryConstants.EQUAL));
        	String owner = EMPTY_STRING;
        	if(ownerRow != null) {
            	owner = (String)ownerRow.get("FIRST_NAME");
        	}
        	String description = (String) worklogRow.get("DESCRIPTION");
        	if(description==null) {
            	description = EMPTY_STRING;
        	}
        	// TIMESPENT is in milliseconds: 5,400,000 gives 1 hour and (90 % 60) = 30 minutes.
        	Long millis = (Long) worklogRow.get("TIMESPENT");
        	Long hours = millis / 3600000L;
        	Long mins = (millis / 60000L)%60L;
        	
        	HashMap<String,String> wlDetails = new LinkedHashMap<String,String>();
        	wlDetails.put("worklogid",String.valueOf(worklogRow.get("CHARGEID")));
        	wlDetails.put("requestid",String.valueOf(requestId));
        	wlDetails.put("techid",String.valueOf(ownerId));
        	wlDetails.put("technician",owner);
        	wlDetails.put("description",description);
        	wlDetails.put("workhours",String.valueOf(hours));
        	wlDetails.put("workminutes",String.valueOf(mins));
        	wlDetails.put("starttime",String.valueOf(worklogRow.get("TS_STARTTIME")));
        	wlDetails.put("endtime",String.valueOf(worklogRow.get("TS_ENDTIME")));
        	wlDetails.put("timespent",String.valueOf(worklogRow.get("TIMESPENT")));
        	// Billability is judged by MSPBillingUtil from the whole loaded DataObject, not from a
        	// single column.
        	if(MSPBillingUtil.getInstance().isBillableWorkLog(dataObject)){
                    wlDetails.put("billable","true");
        	}
        	else {
                    wlDetails.put("billable","false");
        	}
        	// The contract id is added only for users allowed to view associated contracts, and
        	// billable hours and minutes only when round-off applies, the user may view billable
        	// time and a WorkLogCharges row exists.
        	Long contractId = MSPBillingUtil.getInstance().getContractIdFromChargeId((Long) worklogRow.get("CHARGEID"));
        	if(contractId != null){
                    if(MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()){
                        wlDetails.put("contractid",String.valueOf(contractId));
                    }
                    if(MSPBillingUtil.getInstance().isRoundOffApplicable(contractId) && MSPWorklogUtil.getInstance().isUserAllowedToViewBillableTime() && dataObject.containsTable("WorkLogCharges")) {
                        Row workLogChargesRow = dataObject.getRow("WorkLogCharges");
                        Long billableTimeSpent = (Long)workLogChargesRow.get("TIMESPENT");
                        Long billableHours = billableTimeSpent/3600000L;
                        Long billableMins = (billableTimeSpent/60000L)%60L;
                        wlDetails.put("billableHours",String.valueOf(billableHours));
                        wlDetails.put("billableMins",String.valueOf(billableMins));
                    }
        	}
        	
            // Cost is shown with the cost-per-hour permission when there is no contract and with
            // the total-cost permission otherwise; contractStatus stays NOCONTRACT when the
            // request is not in a contract or has no account.
            boolean showCost = false;
            String contractStatus = "NOCONTRACT";
            if(MSPBillingUtil.getInstance().isRequestInContract(requestId)) {
                Long accountId = MSPDeskUtil.getInstance().getWOAccountId(requestId);
                if(accountId != null) {
                    contractStatus = MSPBillingUtil.getInstance().getContractStatus(MSPBillingUtil.getInstance().getContractId(requestId));
                }
            }
            if("NOCONTRACT".equals(contractStatus)) {
                showCost = CommonUtil.getInstance().isAllowedToViewCostPerHour();
            }
            else {
                showCost = MSPBillingUtil.getInstance().isAllowedToViewTotalCost();
            }
            if(showCost) {
                wlDetails.put("cost",String.valueOf(worklogRow.get("TOTAL_CHARGE")));
            }
            // Fixed charges store operational time in HOURS as milliseconds; if a
            // DiffRequestCharges row also exists, its values overwrite these keys because they are
            // put later.
            if(dataObject.containsTable("FixedRequestCharges")) {
            	Row fixedWorklogRow = dataObject.getRow("FixedRequestCharges");
            	millis = (Long) fixedWorklogRow.get("HOURS");
            	wlDetails.put("operationalhours",String.valueOf(millis/3600000L));
            	wlDetails.put("operationalminutes",String.valueOf((millis/60000L)%60L));
            }
            // Differential charges split the time into operational, non-operational, weekend and
            // holiday parts, each stored in milliseconds.
            if(dataObject.containsTable("DiffRequestCharges")) {
            	Row diffWorklogRow = dataObject.getRow("DiffRequestCharges");
            	millis = (Long) diffWorklogRow.get("OPERATIONALHOURS");
            	wlDetails.put("operationalhours",String.valueOf(millis/3600000L));
            	wlDetails.put("operationalminutes",String.valueOf((millis/60000L)%60L));
            	// The three arrays line up by index: i = 1 reads WEEKENDHOURS, is gated by
            	// OVERRIDEWEEKENDS, and writes "weekendhours" and "weekendminutes" at
            	// columnNames[2] and [3].
            	String[] diffTimes = {"NONOPERATIONALHOURS","WEEKENDHOURS","HOLIDAYHOURS"};
            	String[] diffSLA = {"OVERRIDEOH","OVERRIDEWEEKENDS","OVERRIDEHOLIDAYS"};
            	String[] columnNames = {"nonoperationalhours","nonoperationalminutes","weekendhours",
            			"weekendminutes","holidayhours","holidayminutes"};
            	DataObject slaDO = ResourcesUtil.getInstance().constructDataObject();
            	Row slaRow = null;
            	// Without SLA-based display slaDO stays empty and every part is reported; with it,
            	// a request without an SLA also gives an empty DataObject, so every part is
            	// reported too.
            	if(MSPBillingUtil.getInstance().showDiffHoursSLABased()) {
            		slaDO = getRequestSLA(requestId);
            		slaRow = slaDO.getRow("SLADefinition");
            	}
            	for(int i=0;i<diffTimes.length;i++) {
            		// When slaDO is empty the || stops before slaRow is read, so the null slaRow
            		// is not touched.
            		if(slaDO.isEmpty() || (Boolean)slaRow.get(diffSLA[i])) {
            			millis = (Long) diffWorklogRow.get(diffTimes[i]);
            			wlDetails.put(columnNames[2*i],String.valueOf(millis/3600000L));
            			wlDetails.put(columnNames[2*i+1],String.valueOf((millis/60000L)%60L));
            		}
            	}
            	// Enable flags are copied as String.valueOf, so a null column becomes "null".
            	wlDetails.put("enableoperationaltime",String.valueOf(diffWorklogRow.get("OPERATIONALENABLE")));
            	wlDetails.put("enablenonoperationaltime",String.valueOf(diffWorklogRow.get("NONOPERATIONALENABLE")));
            	wlDetails.put("enableweekendtime",String.valueOf(diffWorklogRow.get("WEEKENDENABLE")));
            	wlDetails.put("enableholidaytime",String.valueOf(diffWorklogRow.get("HOLIDAYENABLE")));
            }	
            // A worklog without a type yields the string "null".
            wlDetails.put("worklogtypeid",String.valueOf(worklogRow.get("WORKLOGTYPEID")));
            if(worklogRow.get("WORKLOGTYPEID") != null) {
            }            			
            return wlDetails;
        }
        else {
            return null;
        }
    }
    
    public ArrayList getUDFFieldDetails(String tableName, String woID) throws Exception {
        // Turns the UDFs of a table and record into rows of column name, current value, field
        // type, alias and allowed values.
        ArrayList ufl = new ArrayList();
        Vector udfVec =  HdServiceDeskUtil.getInstance().getUDFieldsWithValues(tableName, woID);
        if (!udfVec.isEmpty()) {
            // The result vector is read by position: 1 aliases, 3 column names, 5 field types, 6
            // default values, 7 a map from column name to pick-list values; the per-field vectors
            // are index-aligned with aliasVec.
            Vector aliasVec =(Vector)udfVec.get(1);
            Vector columnVec =(Vector)udfVec.get(3);
            Vector fieldTypeVec =(Vector)udfVec.get(5);
            Vector defaultValueVec =(Vector)udfVec.get(6);
            Map colNameVsPickListValues =(Map)udfVec.get(7);
            for( int i=0; i< aliasVec.size(); i++) {
            	String columnName = (String) columnVec.get(i);
 
                String allowedValuesStr = EMPTY_STRING;
                // Only "Pick List" fields get allowed values, joined by ARRAY_SEPARATOR with the
                // last separator cut as elsewhere.
                if("Pick List".equals(fieldTypeVec.get(i))) {
                	StringBuilder allowedValuesBuf = new StringBuilder();
                	ArrayList pickListValues = new ArrayList((List)colNameVsPickListValues.get(columnName));
                	Iterator itr = pickListValues.iterator();
                	while(itr.hasNext()) {
                		allowedValuesBuf.append((String) itr.next());
                		allowedValuesBuf.append(ARRAY_SEPARATOR);
                	}
                	try{
                		allowedValuesStr = allowedValuesBuf.substring(0, allowedValuesBuf.length()-ARRAY_SEPARATOR.length());
                	}
                	catch(StringIndexOutOfBoundsException sib){
                		logger.log(Level.FINE,"Allowed values is empty");
                	}
                }


                // These rows have five elements, one fewer than the rows of getRequestFieldDetails
                // because there is no mandatory flag.
                String[] dataRow = {columnName,(String)defaultValueVec.get(i),(String)fieldTypeVec.get(i),(String)aliasVec.get(i),allowedValuesStr};
                ufl.add(dataRow);
            }
        }
 
        return ufl;
    }
    
    /**
     * WriteUp :
     * Gets the additional cost associated with a worklog as a DataObject.
     * 
     * @param worklogID the worklogID
     * @throws Exception
     * @return additional cost associated with a worklog as a DataObject on success, otherwise null.
     */
    public DataObject getAdditionalWorklogCost(Long worklogId) throws Exception {
        // The user-type check ignores case, so any form of "requester" gets null instead of the
        // charge rows.
        if(!"requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType())) {
            return DataAccessUtil.getInstance().get("AddRequestCharges", new Criteria(Column.getColumn("AddRequestCharges","REQUESTCHARGEID"),worklogId,QueryConstants.EQUAL));
        }
        return null;
    }
    
    /**
     * WriteUp :
     * Fetches the list of requests to be displayed to the technician based on the filter
     * @param personalityDO the PersonalityDO
     * @param hashOutput the hashOutput
     * @throws DataAccessException When there is problem with database operation. 
     * @throws Exception
     */ 
    public void processRequestsList(DataObject personalityDO, Vector<HashMap> hashOutput,Long accountId) throws DataAccessException, Exception{
    	// Reads rows of the "wo" and "wos" aliases from the caller's DataObject and appends one
    	// map per request to hashOutput; nothing is added when "wo" is missing.
    	if(!personalityDO.isEmpty() && personalityDO.containsTable("wo")) {
        	Iterator itr =  personalityDO.getRows("wo");
        	Row woRow = null;
        	HashMap workorderIDHash = null;
        	String titleContent = null;
        	Long woID = null;
        	Row wosRow = null;
        	Long woAccountId = null;
        	String accountName = "";
        	String contractStatus = "";
        	// True only for the first row, so the contract-status cache is reset once per call and
        	// reused for the remaining rows.
        	boolean rebuildCache = true;         
        	while(itr.hasNext()) {
                workorderIDHash = new HashMap();
                woRow = (Row) itr.next();
                woID = (Long) woRow.get("WORKORDERID");
                workorderIDHash.put("workorderid",woID.toString());
                workorderIDHash.put("requester",getUserName((Long)woRow.get("REQUESTERID")));
                workorderIDHash.put("createdby",getUserName((Long)woRow.get("CREATEDBYID")));
                workorderIDHash.put("createdtime",String.valueOf((Long) woRow.get("CREATEDTIME")));
                if(woRow.get("DUEBYTIME")!=null) {
                    workorderIDHash.put("duebytime",String.valueOf((Long) woRow.get("DUEBYTIME")));
                }
                titleContent = (String) woRow.get("TITLE");
                workorderIDHash.put("subject", titleContent);
                if(personalityDO.containsTable("wos")) {
                    // When "wos" is present, a row for every work order id is expected;
                    // technician, priority, status and overdue flag come from it.
                    wosRow = personalityDO.getRow("wos", new Criteria(Column.getColumn("wos","WORKORDERID"),woID,QueryConstants.EQUAL));
                    workorderIDHash.put("technician", getUserName((Long) wosRow.get("OWNERID")));
                    workorderIDHash.put("priority", getNameForID("PriorityDefinition","PRIORITYID", wosRow.get("PRIORITYID"),"PRIORITYNAME"));
                    workorderIDHash.put("status", getNameForID("StatusDefinition","STATUSID", wosRow.get("STATUSID"),"STATUSNAME"));
                    workorderIDHash.put("isoverdue", wosRow.get("ISOVERDUE").toString()); 
                }
                // A null or zero accountId means the account is derived from each request's site;
                // otherwise every request is labelled with the given account.
                if(accountId==null || "0".equals(accountId.toString())) {
                    woAccountId = AccountUtil.getInstance().getAccountForSite((Long)woRow.get("SITEID"));
                }
                else {
                    woAccountId = accountId;
                }
                // A failure while reading the account name or contract status falls back to an
                // empty name and "false" for this request only.
                try {
                	accountName = AccountUtil.getInstance().getAccountName(woAccountId);
                	contractStatus = String.valueOf(getAccountContractStatus(woID,rebuildCache));
                }catch(Exception e) {
                	accountName = "";
                	contractStatus = "false";
                }
                workorderIDHash.put("accountname", accountName);
                workorderIDHash.put("ignorerequest",contractStatus);
                hashOutput.add(workorderIDHash);
                // Cleared after the first row so later rows reuse cached contract statuses.
                rebuildCache = false;
            }
        }
        logger.log(Level.FINEST,"Workorders for the list {0}",new Object[]{hashOutput});
    }
    
    /**
     * Per-instance cache from work order id to contract status; since the instance is shared,
     * getAccountContractStatus is synchronized around it.
     */
    private HashMap<Long,Boolean> woContractStatus = null;
    
    /**
     * WriteUp :
     * Gets the contract status for a given request.
     * 
     * @param workorderID the workorder ID
     * @param rebuildCache a boolean representing whether or not the cache has to be rebuilt.
     * @throws Exception
     * @return a boolean representing which contract status the given work order corresponds to.
     */
    private synchronized boolean getAccountContractStatus(Long woId,boolean rebuildCache) throws Exception {
    	// Replaces the map instead of clearing it, discarding every earlier entry.
    	if(rebuildCache){
    		woContractStatus = new HashMap<Long,Boolean>();
    	}
    	Boolean contractStatus = woContractStatus.get(woId);
    	if(contractStatus == null) {
            // Any non-zero status from getWOContractStatus counts as true, for example 3 gives
            // true and 0 gives false.
            contractStatus = MSPBillingUtil.getInstance().getWOContractStatus(woId) != 0;
            woContractStatus.put(woId, contractStatus);
    	}
    	return contractStatus;
    }
    
    /**
     * WriteUp :
     * Gets the name for the given ID.
     * 
     * @param tableName the tableName
     * @param columnName the columnName
     * @param value the value
     * @param returnColumn the returnColumn
     * @throws Exception
     * @return the name if exists in the database, otherwise an empty string.
     */
    private String getNameForID(String tableName,String columnName, Object value,String returnColumn) throws Exception {
        // Null from the lookup becomes an empty string so map values are never null here.
        String returnName = RequestOperationUtil.getInstance().getNameForID(tableName,columnName, value,returnColumn);
        if(returnName == null) {
            return "";
        }
        return returnName;
    }

    /**
     * WriteUp :
     * Gets the name for the given ID.
     * 
     * @param userId the userID
     * @throws Exception
     * @return the name if exists in the database, otherwise an empty string.
     */
    private String getUserName(Long userId) throws Exception {
        // Same null-to-empty rule as getNameForID, applied to user names.
        String returnName = ServiceDeskUtil.getInstance().getUserName(userId);
        if(returnName == null) {
            return "";
        }
        return returnName;
    }
    
    /**
     * WriteUp :
     * The technician posting a reply to a request.
     * 
     * @param requestID the requestID
     * @param userID the userID
     * @param properties
     * @throws Exception
     * @return true on success, otherwise false (can also be false on failure).
     */
    public boolean technicianReply(Long requestId,Long userId, Properties props) throws Exception {
        // The content type follows the global mail send option: "HTML" gives text/html, any other
        // value or none gives text/plain.
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),"MailSendOption",QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),"SendType",QueryConstants.EQUAL));
        String contentType = (String)DBUtilities.getInstance().getResultObject("GlobalConfig",criteria, "PARAMVALUE") ;
        if ("HTML".equals(contentType)) {
            contentType = "text/html";
        }
        else {
            contentType= "text/plain";
        }
        // woID and contentType are written into the caller's Properties before it is passed to
        // replyRequest.
        props.setProperty("woID", String.valueOf(requestId));
        props.setProperty("contentType", contentType);
        // Success is judged only by replyRequest returning a non-null message id.
        String messageId=super.replyRequest(props);
        if(messageId!=null) {
            return true;
        }
        return false;
    }
    
    
    /**
     * WriteUp :
     * Gets the billing details for a given request.
     * 
     * @param requestID the requestID
     * @param resource bundle
     * @throws Exception
     * @return a String array representing relevant billing details for the given request.
     */
    public String[] getRequestBillingDetails(Long requestId,ResourceBundle bnd) throws Exception {
        // Fills a 13-slot array: [0] contract status, [1] reason the request is ignored, [2]
        // billable flag, [3] plan type, [4] pricing kind, [5] currency, [6] contract id, [7]
        // contract name, [8] billed label, [9] job sheet confirmed, [10] and [11] permissions,
        // [12] whether a contract can be associated. Slots not set stay null.
        String[] returnValue = new String[13];
        Long accountId = MSPDeskUtil.getInstance().getWOAccountId(requestId);
        // Plan type defaults to "none" and currency to the default configuration value; both are
        // overwritten later when a service plan exists.
        returnValue[3] = "none";
        returnValue[5] = (String) DBUtilities.getInstance().getResultObject("DefaultConfigValue",null,"CURRENCY");
        returnValue[9] = String.valueOf(JobSheetUtil.getInstance().isJobSheetConfirmedForRequest(requestId));
        boolean hasPermissionToViewAssociatedBillingContract = MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract();
        returnValue[10] =  String.valueOf(hasPermissionToViewAssociatedBillingContract);
        boolean hasPermissionToAssociateContract = MSPDeskUtil.getInstance().hasPermissionToAssociateContract();
        returnValue[11] = String.valueOf(hasPermissionToAssociateContract);
        if(hasPermissionToAssociateContract){
	        // Checked only when the user may associate contracts; otherwise "false".
	        returnValue[12] = String.valueOf(MSPBillingUtil.getInstance().canAssociateBillingContract(requestId));
        }
        else{
			returnValue[12] ="false";
		}

        if(accountId!=null) {
            String contractStatus = "NOCONTRACT";
            Long contractId = MSPBillingUtil.getInstance().getContractId(requestId);
            // The contract's status is used only when the work order is applicable for billing;
            // otherwise the request is reported as having no contract.
            if( MSPBillingUtil.getInstance().isWorkOrderApplicableForBilling(requestId, accountId)) {
                 contractStatus = MSPBillingUtil.getInstance().getContractStatus(contractId);
            }
            // A future contract is reported as "inactive" and returns early; NOCONTRACT also
            // returns early with only the earlier slots set.
            if("FUTURECONTRACT".equals(contractStatus)) {
                returnValue[0] = "INACTIVE".toLowerCase();
                return returnValue;
            }
            returnValue[0] = contractStatus.toLowerCase();
            if("NOCONTRACT".equals(contractStatus)) {
                return returnValue;
            }
            String ignoreRequestReason = null;
            // Codes 2, 3 and 4 each pick a bundle message explaining why the request is ignored;
            // any other code leaves [1] null.
            switch(MSPBillingUtil.getInstance().getWOContractStatus(requestId)) {
                case 2: ignoreRequestReason =  bnd.getString("sdp.msp.billing.inactivecontract"); break;
                case 3: ignoreRequestReason =  bnd.getString("sdp.msp.billing.notbillpaid"); break;
                case 4: ignoreRequestReason =  bnd.getString("sdp.msp.billing.allowancecompleted"); break;
                default: break;
            }              
            returnValue[1] = ignoreRequestReason;
            ServicePlanDetails planDetails =  MSPBillingUtil.getInstance().getRecentServicePlanDetails(requestId);
            // The billable flag is set only for an active contract whose plan is not "Fixed
            // Charge".
            if(contractStatus.equals("ACTIVE")&& planDetails != null && !planDetails.getPlanType().equals("Fixed Charge")) {
                returnValue[2] = String.valueOf(MSPBillingUtil.getInstance().isBillable(requestId));
            }
            // For "Charge Per Hour" plans [4] tells differential from fixed pricing, and the
            // currency is taken from the contract itself.
            if(planDetails != null){
                returnValue[3] = planDetails.getPlanType().toLowerCase();
                if("Charge Per Hour".equals(planDetails.getPlanType())){
                    if(planDetails.getDiffrentialPricing()){
                        returnValue[4] = "differential";
                    }
                    else{
                        returnValue[4] = "fixed";
                    }
                }
                returnValue[5] = (String) DBUtilities.getInstance().getResultObject("AccountContract",new Criteria(Column.getColumn("AccountContract","CONTRACTID"),contractId,QueryConstants.EQUAL),"CURRENCY");
            }
            // Contract id, name and billed label are revealed only to users allowed to view
            // associated contracts.
            if(MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()){
            	returnValue[6] = String.valueOf(contractId);
            	returnValue[7] = MSPBillingUtil.getInstance().getContractNameFromContractId(contractId);            
            	if(MSPBillingUtil.BILLED.equals(MSPBillingUtil.getInstance().getWorkOrderBillingStatus(requestId))){
                	returnValue[8] = bnd.getString("msp.billing.status.billed");
            	}
            	else{
                	returnValue[8] = bnd.getString("msp.billing.status.not.billed");
            	}
            }
            
        }
        else {
            returnValue[0] = "NOCONTRACT".toLowerCase();
        }
        return returnValue;
    }
    
    /**
     * WriteUp :
     * Sets the billing status of a request as billable or non-billable.
     * 
     * @param requestID the requestID
     * @param userID the userID of the person who sets the billing status
     * @param properties
     * @throws Exception
     * @return true on success, otherwise false.
     */
    public boolean setBillable(Long requestId,Long userId, Properties props) throws Exception {
        // Plans of type "Fixed Charge" are refused through logAndThrowAPIException; the return
        // false below is reached only if that call returns.
        ServicePlanDetails details = MSPBillingUtil.getInstance().getRecentServicePlanDetails(requestId);
        if(details != null && "Fixed Charge".equals(details.getPlanType())) {
            MSPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,"Service Plan type is of Fixed Charge and so Request can't be marked as billable/non-billable");
            return false;
        }
        MarkRequestForBillingForm form=new MarkRequestForBillingForm();
        form.setWorkOrderID(String.valueOf(requestId));
        // The "unbilloldworklogs" flag must be exactly "true" to extend the change to every
        // worklog.
        if("true".equals(props.getProperty("unbilloldworklogs"))) {
            form.setAllWorklogs("on");
        }
        form.setDesc(props.getProperty("comments"));
        // "true" bills and "false" unbills; a missing or other value changes nothing, yet the
        // method still returns true.
        if("true".equals(props.getProperty("billable"))) {
            form.setOperation("REQBILL");
            MSPBillingUtil.getInstance().billRequest(form, userId);
        }
        else if("false".equals(props.getProperty("billable"))) {
            form.setOperation("REQNONBILL");
            MSPBillingUtil.getInstance().unbillRequest(form, userId);
        }
        return true;
    }
    
    /**
     * WriteUp :
     * Gets the worklog permissions for a given request.
     * 
     * @param requestID the requestID
     * @throws Exception
     * @return a String[] of worklog cost retrieval permissions.
     */
    public String[] getWorklogPermission(Long requestId) throws Exception {        
        // The five slots line up with WORKLOG_PERMISSION_COLUMNS; without a service plan, slots 0,
        // 1 and 3 are "false".
        ServicePlanDetails details = MSPBillingUtil.getInstance().getRecentServicePlanDetails(requestId);
        String[] permissions = new String[5];
        if(details!=null){
            permissions[0] = String.valueOf(details.getAdditionalOption("allowTechAddCharges"));
            permissions[1] = String.valueOf(details.getAdditionalOption("allowTechOverwriteTime"));
            if(MSPDeskUtil.getInstance().canChangeContractAtWorklogLevel()){
            	permissions[3] = "true";
            	}
            else{	
            	permissions[3] = "false";
            		}
        }
        else{
            permissions[0] = "false";
            permissions[1] = "false";
            permissions[3] = "false";
        }
        // Editing cost follows the cost-per-hour permission but is turned off whenever the request
        // is in a contract.
        boolean isAllowedToEditCost = CommonUtil.getInstance().isAllowedToViewCostPerHour();
        if(MSPBillingUtil.getInstance().isRequestInContract(requestId)) {
            isAllowedToEditCost = false;
        }        
        permissions[2] = String.valueOf(isAllowedToEditCost);
        permissions[4] = String.valueOf(MSPDeskUtil.getInstance().canModifyIsBillableWorkLogField());
        return permissions;
    }
    
    private DataObject getRequestSLA(Long requestId) throws Exception {
        // Loads the three SLA override flags; the inner join gives an empty DataObject when the
        // request has no SLA.
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
        query.addJoin(new Join("WorkOrder","SLADefinition",new String[] {"SLAID"},new String[] {"SLAID"}, Join.INNER_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder","WORKORDERID"), requestId,QueryConstants.EQUAL));

        query.addSelectColumn(Column.getColumn("WorkOrder","WORKORDERID"));
        query.addSelectColumn(Column.getColumn("WorkOrder","SLAID"));
        query.addSelectColumn(Column.getColumn("SLADefinition","SLAID"));
        query.addSelectColumn(Column.getColumn("SLADefinition","OVERRIDEOH"));
        query.addSelectColumn(Column.getColumn("SLADefinition","OVERRIDEHOLIDAYS"));
        query.addSelectColumn(Column.getColumn("SLADefinition","OVERRIDEWEEKENDS"));
        return DataAccessUtil.getInstance().get(query);
    }
    
    /**
     * WriteUp :
     * Gets the computed operational times, non-operational times, holiday times and weekend times.
     * 
     * @param requestID the requestID
     * @param executedTime the end time
     * @throws Exception
     */
    public String[] getNewWorklogComputedHours(Long requestId, long executedTime) throws Exception{
        // Passes false, so only the request's own billability decides the split below.
        return getNewWorklogComputedHours(requestId,executedTime,false);
    }

	public String[] getNewWorklogComputedHours(Long requestId, long executedTime, boolean isBillableWorkLog) throws Exception{         
	    String[] returnValue = new String[8];
	    // Hours come from BillingTimerUtil with no start time and executedTime as the end; the map
	    // holds operHours, nonOperHours, weekendHours and holidayHours in milliseconds.
	    HashMap computedHours = BillingTimerUtil.getInstance().getHours(requestId, null, executedTime, -1L);
	    ServicePlanDetails servicePlan = MSPBillingUtil.getInstance().getRecentServicePlanDetails(requestId);
	    String planType = null;
	    if(servicePlan!=null){
		    planType=servicePlan.getPlanType();
	    }
	    // A non-billable request is still treated as billable when the caller marks the worklog
	    // billable.
	    boolean isBillable = MSPBillingUtil.getInstance().isBillable(requestId);
	    if(!isBillable){
		    isBillable = isBillableWorkLog;
	    }
	    DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
	    Row slaRow = null;
	    // The SLA is loaded for incident-based plans, non-billable cases or SLA-based display;
	    // otherwise the DataObject stays empty and every time category counts.
	    if( MSPBillingUtil.isIncidentBasedServicePlan(planType) || 
			    !isBillable || MSPBillingUtil.getInstance().showDiffHoursSLABased()) {
		    dataObject = getRequestSLA(requestId);
		    if(!dataObject.isEmpty() && dataObject.containsTable("SLADefinition")) {
			slaRow = dataObject.getRow("SLADefinition");
		    }
	    }
	    // Billable, non-incident plans get four hour/minute pairs: operHours 5,400,000 gives "1"
	    // and "30" in slots 0 and 1, and the other pairs follow in slots 2 to 7 when their SLA
	    // override allows.
	    if(!MSPBillingUtil.isIncidentBasedServicePlan(planType)&&isBillable){
		    returnValue[0] = String.valueOf((Long)computedHours.get("operHours")/3600000L);
		    returnValue[1] = String.valueOf((Long)computedHours.get("operHours")/60000L%60L);
		    if(dataObject.isEmpty() || (Boolean)slaRow.get("OVERRIDEOH")){
			returnValue[2] = String.valueOf((Long)computedHours.get("nonOperHours")/3600000L);
			returnValue[3] = String.valueOf(((Long)computedHours.get("nonOperHours")/60000L)%60L);
		    }
		    if(dataObject.isEmpty() || (Boolean)slaRow.get("OVERRIDEWEEKENDS")){
			returnValue[4] = String.valueOf((Long)computedHours.get("weekendHours")/3600000L);
			returnValue[5] = String.valueOf(((Long)computedHours.get("weekendHours")/60000L)%60L);
		    }
		    if(dataObject.isEmpty() || (Boolean)slaRow.get("OVERRIDEHOLIDAYS")){
			returnValue[6] = String.valueOf((Long)computedHours.get("holidayHours")/3600000L);
			returnValue[7] = String.valueOf((((Long)computedHours.get("holidayHours"))/60000L)%60L);
		    }
	    }
	    else {
		    // The other path sums the allowed categories into slots 0 and 1: operational 3,600,000
		    // plus weekend 1,800,000, with only OVERRIDEWEEKENDS true, gives 5,400,000, shown as
		    // "1" and "30".
		    long totalTime =(Long)computedHours.get("operHours");
		    if(dataObject.isEmpty() || (Boolean)slaRow.get("OVERRIDEOH")){
			totalTime +=(Long)computedHours.get("nonOperHours");
		    }
		    if(dataObject.isEmpty() || (Boolean)slaRow.get("OVERRIDEWEEKENDS")){
			totalTime +=(Long)computedHours.get("weekendHours");
		    }
		    if(dataObject.isEmpty() || (Boolean)slaRow.get("OVERRIDEHOLIDAYS")){
			totalTime +=(Long)computedHours.get("holidayHours");
		    }
		    returnValue[0] = String.valueOf((totalTime)/3600000L);
		    returnValue[1] = String.valueOf((totalTime)/60000L%60L);
	    }
	    return returnValue;
    }
    
    private Map modifyAdditionalCostItemsForUpdate(Long requestId,Long worklogId,Long userId,Map workLogParamsMap,ArrayList[] updateAC)throws Exception{
    	// Additional costs are changed only when the request has a service plan; otherwise the map
    	// is returned unchanged.
    	if(MSPBillingUtil.getInstance().getRecentServicePlanDetails(requestId)!=null){
            // updateAC[0] holds Properties to add, updateAC[1] Properties to update with an "id"
            // key, updateAC[2] id strings to delete; they run in that order.
            if(updateAC[0]!=null){
                for(int i=0;i<updateAC[0].size();i++){
                    addAdditionalWorklogCost(worklogId, (Properties)updateAC[0].get(i));
                }
            }
            if(updateAC[1]!=null){
                for(int i=0;i<updateAC[1].size();i++){
                    Properties updateProps = (Properties)updateAC[1].get(i);
                    Long addCostId = Long.parseLong(updateProps.getProperty("id"));
                    updateAdditionalWorklogCost(requestId,worklogId,addCostId,userId,updateProps);
                }
            }
            if(updateAC[2]!=null){
                for(int i=0;i<updateAC[2].size();i++){
                    Long addCostId = Long.parseLong((String)updateAC[2].get(i));
                    deleteAdditionalWorklogCost(requestId,worklogId,addCostId);
                }
            }
            // Re-reads the charges after all changes so the map reflects the stored state rather
            // than the input.
            DataObject dataObject = DataAccessUtil.getInstance().get("AddRequestCharges", new Criteria(Column.getColumn("AddRequestCharges","REQUESTCHARGEID"),worklogId,QueryConstants.EQUAL));
            StringBuilder addDescription = new StringBuilder();
            StringBuilder addQuantity = new StringBuilder();
            StringBuilder addPrice = new StringBuilder();
            String SEPARATOR="#----#";
            
            // Each value is followed by the separator, including the last, so two rows give
            // "a#----#b#----#".
            if(!dataObject.isEmpty() && dataObject.containsTable("AddRequestCharges")){
                Iterator addIter = dataObject.getRows("AddRequestCharges");
                Row row;
                while(addIter.hasNext()){
                    row = (Row)addIter.next();
                    addDescription.append((String)row.get("DESCRIPTION"));
                    addDescription.append(SEPARATOR);
                    addQuantity.append(String.valueOf((Long)row.get("QUANTITY")));
                    addQuantity.append(SEPARATOR);
                    addPrice.append(String.valueOf((Double)row.get("PRICE")));
                    addPrice.append(SEPARATOR);
                }
                workLogParamsMap.put("additionalCostDescription",addDescription.toString());
                workLogParamsMap.put("additionalCostQuantity",addQuantity.toString());
                workLogParamsMap.put("additionalCostPrice",addPrice.toString());
            }
    	}
    	return workLogParamsMap;
    }
    
    private Map getWorkLogMap(Long requestId,Properties props,ArrayList additionalCost,Long userId) throws Exception{
        // Translates API input properties into the parameter map used to add or update a worklog;
        // a "worklogid" property makes it an update and loads the existing worklog to fill in
        // values the input leaves out.
        Map workLogParameters = new HashMap();
        boolean isUpdate = false;
        workLogParameters.put("associatedEntity", "request");
        workLogParameters.put("associatedEntityID", requestId);
        ServicePlanDetails plan = null;
        String planType = null;
        // The plan and its type are known only when the request is in a contract; plan stays null
        // otherwise and several later branches test for that.
        if(MSPBillingUtil.getInstance().isRequestInContract(requestId)){
            plan = MSPBillingUtil.getInstance().getRecentServicePlanDetails(requestId);
            planType = plan.getPlanType();
        }
        Long requestChargeId = null;
        HashMap<String,String> worklogDetails = null;
        // The charge id is kept both as a string in the map and as a Long for the hour
        // computations below.
        if(props.getProperty("worklogid")!=null){
            workLogParameters.put("chargeid", props.getProperty("worklogid"));
            requestChargeId = Long.parseLong(props.getProperty("worklogid"));
            isUpdate = true;
            worklogDetails = getWorkLogDetails(requestId,Long.parseLong(props.getProperty("worklogid")));
        }
        workLogParameters.put("isUpdate", isUpdate);
        Long reqContractId = MSPBillingUtil.getInstance().getContractId(requestId);
        Long woAccountId = MSPDeskUtil.getInstance().getWOAccountId(requestId);
        // A contract id of 0 means no contract and no contractId key is added. Otherwise, for
        // hourly plans with worklog-level contracts and the associate permission, a valid hourly
        // contract of the same account from the input wins, then the request's contract for new
        // worklogs, then the existing worklog's contract on update.
        if(reqContractId.longValue()!=0L){
            if("Charge Per Hour".equals(planType)&&MSPDeskUtil.getInstance().canChangeContractAtWorklogLevel() && MSPDeskUtil.getInstance().hasPermissionToAssociateContract()){
                if(props.getProperty("contractid")!=null && MSPBillingUtil.getInstance().isValidContract(woAccountId,Long.valueOf(props.getProperty("contractid"))) && "Charge Per Hour".equals(MSPBillingUtil.getInstance().getPlanType(Long.valueOf(props.getProperty("contractid"))))){
                    workLogParameters.put("contractId", Long.valueOf(props.getProperty("contractid")));
                }
                else if(!isUpdate){
                    workLogParameters.put("contractId",  reqContractId);
                }
                else{
                    workLogParameters.put("contractId",  Long.valueOf(worklogDetails.get("contractid")));
                }
            }
            else{
                workLogParameters.put("contractId", reqContractId);
            }
        }
        // A blank markfirstresponse is treated as absent.
        if(props.getProperty("markfirstresponse")!=null && !"".equals(props.getProperty("markfirstresponse").trim()))
        {
            workLogParameters.put("markFirstResponse",props.getProperty("markfirstresponse"));
        }


        if(props.getProperty("description") != null) {
            workLogParameters.put("description", props.getProperty("description"));
        }
        
        // A non-blank name that matches no worklog type is rejected through
        // logAndThrowAPIException; a blank name leaves a null type in the map.
        if(props.getProperty("worklogtype") != null) {
            Long worklogTypeID = null;
        	
        	String inputWorklogType = props.getProperty("worklogtype");
        	worklogTypeID = MSPWorkLogUtil.getInstance().getWorkLogTypeId(inputWorklogType);
        	if(!"".equals(inputWorklogType.trim()) && worklogTypeID == null){
        		SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE, "Invalid Worklog Type entered.");
        	}

            workLogParameters.put("worklog_type", worklogTypeID);
        }
        
        // End time precedence: a non-empty endtime, then executedtime, then the stored end time on
        // update, then the current time for a new worklog.
        String executedTime = props.getProperty("executedtime");
        if(isUpdate && executedTime == null) {
            executedTime = worklogDetails.get("endtime");
        }
        else if(executedTime == null) {
            executedTime = String.valueOf(System.currentTimeMillis());
        }
        // endtime overrides whatever executedTime was chosen above.
        String endTime = props.getProperty("endtime");
        if(endTime!=null && !endTime.equals("")){
            executedTime = endTime;
        }
        workLogParameters.put("ts_endtime", executedTime);
        // A missing start time is taken from the stored worklog on update, or from the last
        // worklog time when AUTO_START_AND_END_TIME is enabled, and left null otherwise.
        String startTime = props.getProperty("starttime");
        if(startTime==null || "".equals(startTime)) {
        	if(isUpdate) {
        		startTime = worklogDetails.get("starttime");
        	}
        	else if(MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("WORKLOG", "AUTO_START_AND_END_TIME", true)){
        		startTime = BillingTimerUtil.getInstance().getLastWorkLogTime(requestId, requestChargeId).toString();
        	}	
        	else {
        		startTime = null;
        	}
        }        
        workLogParameters.put("ts_starttime", startTime);
        // Only the exact strings "true" and "false" set nonBillable; any other value leaves the
        // key out.
        if("false".equals(props.getProperty("billable"))){
            workLogParameters.put("nonBillable", true);
        }
        else if("true".equals(props.getProperty("billable"))){
            workLogParameters.put("nonBillable", false);
        }
        // New worklogs default to the calling user as technician; updates keep the stored
        // technician unless a name or email is given.
        String technicianId = null;
        if(!isUpdate) {
            technicianId = String.valueOf(userId);
        }
        // The lookup writes USER_ID into userMap when a technician matches the name or email; no
        // match leaves the earlier default.
        if(props.getProperty("technician") != null || props.getProperty("technicianemail") !=null) {
            HashMap userMap = new HashMap();
            userMap.put("name", props.getProperty("technician"));
            userMap.put("email", props.getProperty("technicianemail"));
            userMap.put("isTech",true);
            RequestOperationUtil.getInstance().getUserIDForName(userMap);
            if((String)userMap.get("USER_ID")!=null) {
                technicianId = (String)userMap.get("USER_ID");
            }
        }
        if(technicianId != null) {
            workLogParameters.put("technicianid", technicianId);
        }                
        workLogParameters = MSPRequestOperationUtil.getInstance().setWorkLogUdfInMap(props, workLogParameters);
        // Additional costs are accepted only when the plan allows technicians to add charges;
        // without a plan a non-blank "cost" is passed as total_charge.
        boolean allowAdditionalCost = false;
        if(plan!=null){
            allowAdditionalCost = Boolean.valueOf(plan.getAdditionalOption("allowTechAddCharges"));
        }
        else if(props.getProperty("cost")!=null && !props.getProperty("cost").trim().equals("")){
            workLogParameters.put("total_charge", props.getProperty("cost"));
        }
        if(allowAdditionalCost && additionalCost != null && !additionalCost.isEmpty()) {
            String separator="#----#";
            StringBuilder item = new StringBuilder();
            StringBuilder quantity = new StringBuilder();
            StringBuilder price = new StringBuilder();
            // The first element is a header giving the position of description, quantity and price
            // in the rows that follow; with header {"price","description","quantity"}, price is
            // read from index 0 of each row.
            String[] indexArray = (String[])additionalCost.get(0);
            HashMap indexMap = new HashMap();
            indexMap.put(indexArray[0],0);
            indexMap.put(indexArray[1],1);
            indexMap.put(indexArray[2],2);
            String[] rowData = null;
            for(int i=1;i<additionalCost.size();i++) {
                rowData = (String[])additionalCost.get(i);
                item.append(rowData[((Integer)indexMap.get("description")).intValue()]);
                item.append(separator);
                quantity.append(rowData[((Integer)indexMap.get("quantity")).intValue()]);
                quantity.append(separator);
                price.append(rowData[((Integer)indexMap.get("price")).intValue()]); 
                price.append(separator);
            }
            // The trailing separator is cut from each joined value, and a key is added only when
            // something remains.
            int sepLen = separator.length();
            int len = item.length()-sepLen;
            if(len > 0) {
                workLogParameters.put("additionalCostDescription", item.substring(0,len));
            }
            len = quantity.length()-sepLen;
            if(len > 0) {
                workLogParameters.put("additionalCostQuantity", quantity.substring(0,len));
            }
            len = price.length()-sepLen;
            if(len > 0) {
                workLogParameters.put("additionalCostPrice", price.substring(0,len));
            }
        }
        // Work time is taken from hours and minutes for incident-based plans, requests without a
        // plan, or worklogs marked non-billable; hourly plans use the breakdown further down.
        if(MSPBillingUtil.isIncidentBasedServicePlan( planType)||plan==null||(workLogParameters.get("nonBillable")!=null&&(Boolean)workLogParameters.get("nonBillable"))){
	        long workHours = 0,workMinutes = 0;
	        boolean hoursEntered = false,minutesEntered = false;
	        String workHoursFromProps = props.getProperty("workHours");
	        String workMinutesFromProps = props.getProperty("workMinutes");
	        // On update, giving only hours keeps the stored minutes and giving only minutes keeps
	        // the stored hours: stored 2h 15m with workHours 3 gives 3*3,600,000 + 15*60,000 =
	        // 11,700,000 ms.
	        if (workHoursFromProps != null && !workHoursFromProps.trim().equals("")) {
	            workHours += Long.parseLong(workHoursFromProps);
	            hoursEntered = true;
	            if(isUpdate) {
	                workMinutes += Long.parseLong(worklogDetails.get("workminutes"));
	            }
	        }
	        // Minutes given in the input reset any stored minutes added above and replace them.
	        if (workMinutesFromProps != null && !workMinutesFromProps.trim().equals("")) {
	            workMinutes =0;
	            workMinutes += Long.parseLong(workMinutesFromProps);
	            minutesEntered = true;
	            if(isUpdate&&!hoursEntered) {
	                workHours += Long.parseLong(worklogDetails.get("workhours"));
	            }
	        }
	        // workMillis is set only when hours or minutes were supplied, so an update without
	        // them keeps the stored time.
	        if(hoursEntered||minutesEntered){
	            Long timeSpent = 0L;
	            timeSpent+=workHours * 3600000L;
	            timeSpent+=workMinutes * 60000L;
	            workLogParameters.put("workMillis",timeSpent);
	        } 
	        // Passed on as the exact string, and only for "true" or "false".
	        if ("false".equals(props.getProperty("includenonoperationalhours"))) {
	            workLogParameters.put("inc_nonOperationalHours", "false");
	        } else if ("true".equals(props.getProperty("includenonoperationalhours"))) {
	            workLogParameters.put("inc_nonOperationalHours", "true");
	        }
        }
        else if ("Charge Per Hour".equals(planType)) {
            // When only one of operational hours or minutes is given, the missing one is written
            // into the caller's props as "0".
            if(props.getProperty("operationalhours")!=null&&!props.getProperty("operationalhours").trim().equals("")&&props.getProperty("operationalminutes")==null) {
                props.setProperty("operationalminutes","0");
            }
            else if(props.getProperty("operationalminutes")!=null&&!props.getProperty("operationalminutes").trim().equals("")&&props.getProperty("operationalhours")==null) {
                props.setProperty("operationalhours", "0");
            }
            Long startTimeL = null,executedTimeL = 0l;
            if(startTime!=null){
                startTimeL=Long.parseLong(startTime);
            }
            if(executedTime!=null){
                executedTimeL=Long.parseLong(executedTime);
            }
            HashMap hours = new HashMap();
            // New worklogs compute hours unless doNotAutoPupulateTime is "true"; updates compute
            // only when autoPopulateTime is "true"; otherwise hours stays empty and no computed
            // fallbacks apply.
            if((!isUpdate&&!"true".equals(props.getProperty("doNotAutoPupulateTime")))||(isUpdate&&"true".equals(props.getProperty("autoPopulateTime")))){
            	hours = BillingTimerUtil.getInstance().getHours(requestId, startTimeL, executedTimeL, requestChargeId);
            }
            // Input hours win; computed hours fill in only for new worklogs, for example 5,400,000
            // ms gives 1.
            if(props.getProperty("operationalhours")!=null && !props.getProperty("operationalhours").trim().equals("")){
            	workLogParameters.put("operationalHours", props.getProperty("operationalhours"));
            }
            else if(!isUpdate && hours.get("operHours") != null){
            	Long hour = Long.parseLong(hours.get("operHours").toString())/3600000L;
            	workLogParameters.put("operationalHours", hour);
            }
            // Unlike hours, computed minutes fill in on update too when a computation ran:
            // 5,400,000 ms gives (90 % 60) = 30.
            if(props.getProperty("operationalminutes")!=null && !props.getProperty("operationalminutes").trim().equals("")){
                workLogParameters.put("operationalMinutes",props.getProperty("operationalminutes"));
            }
            else if(hours.get("operHours")!=null)
            {
                // The division and modulo are done on longs, so Math.ceil receives a whole number
                // and returns it unchanged.
                Long minutes = (long) Math.ceil(Long.parseLong(hours.get("operHours").toString())/60000L%60L);
                workLogParameters.put("operationalMinutes",minutes);
            }
            
            // Enable flags pass through "true" or "false"; on update a missing flag is sent as the
            // string "null".
            if("false".equals(props.getProperty("enableoperationaltime"))) {
                workLogParameters.put("operationalEnable", "false");
            }
            else if("true".equals(props.getProperty("enableoperationaltime"))) {
                workLogParameters.put("operationalEnable", "true");
            }
            else if(isUpdate) {
                workLogParameters.put("operationalEnable", "null");
            }
            
            if(props.getProperty("nonoperationalhours")!=null && !props.getProperty("nonoperationalhours").trim().equals(""))
            {
                workLogParameters.put("nonOperationalHours",props.getProperty("nonoperationalhours"));
            }
            else if(hours.get("nonOperHours")!=null){
            	// A computed value that fails to parse is skipped and the key is left out.
            	try {
                        Long hour = Long.parseLong(hours.get("nonOperHours").toString())/3600000L;
                        workLogParameters.put("nonOperationalHours", hour);
            	}
            	catch(ArrayIndexOutOfBoundsException | NumberFormatException e){}
            }
            
            if(props.getProperty("nonoperationalminutes")!=null && !props.getProperty("nonoperationalminutes").trim().equals(""))
            {
                workLogParameters.put("nonOperationalMinutes", props.getProperty("nonoperationalminutes"));
            }
            else if(hours.get("nonOperHours")!=null) {
            	try {
                        Long minutes = (long) Math.ceil(Long.parseLong(hours.get("nonOperHours").toString())/60000L%60L);
                        workLogParameters.put("nonOperationalMinutes",minutes);
            	}
            	catch(ArrayIndexOutOfBoundsException | NumberFormatException e){}
            }
            
            if("false".equals(props.getProperty("enablenonoperationaltime"))) {
                workLogParameters.put("nonOperationalEnable", "false");
            }
            else if("true".equals(props.getProperty("enablenonoperationaltime"))) {
                workLogParameters.put("nonOperationalEnable", "true");
            }
            else if(isUpdate) {
                workLogParameters.put("nonOperationalEnable", "null");
            }
            
            if(props.getProperty("weekendhours")!=null && !props.getProperty("weekendhours").trim().equals(""))
            {
                workLogParameters.put("weekendHours",props.getProperty("weekendhours"));
            }
            else if(hours.get("weekendHours")!=null){
            	try{
                        Long hour = Long.parseLong(hours.get("weekendHours").toString())/3600000L;
                        workLogParameters.put("weekendHours", hour);
            	} catch(ArrayIndexOutOfBoundsException | NumberFormatException e){}
            }
            
            if(props.getProperty("weekendminutes")!=null && !props.getProperty("weekendminutes").trim().equals(""))
            {
                workLogParameters.put("weekendMinutes", props.getProperty("weekendminutes"));
            }
            else if(hours.get("weekendHours")!=null) {
            	try {
                        Long minutes = (long) Math.ceil(Long.parseLong(hours.get("weekendHours").toString())/60000L%60L);
                        workLogParameters.put("weekendMinutes",minutes);
            	}
            	catch(ArrayIndexOutOfBoundsException | NumberFormatException e){}
            }
            
            if("false".equals(props.getProperty("enableweekendtime"))) {
                workLogParameters.put("weekendEnable", "false");
            }
            else if("true".equals(props.getProperty("enableweekendtime"))) {
                workLogParameters.put("weekendEnable", "true");
            }
            else if(isUpdate) {
                workLogParameters.put("weekendEnable", "null");
            }

            if(props.getProperty("holidayhours")!=null && !props.getProperty("holidayhours").trim().equals(""))
            {
                workLogParameters.put("holidayHours",props.getProperty("holidayhours"));
            }
            else if(hours.get("holidayHours")!=null){
            	try {
                        Long hour = Long.parseLong(hours.get("holidayHours").toString())/3600000L;
                        workLogParameters.put("holidayHours", hour);
            	}
            	catch(ArrayIndexOutOfBoundsException | NumberFormatException e){}
            }
            
            if(props.getProperty("holidayminutes")!=null && !props.getProperty("holidayminutes").trim().equals(""))
            {
                workLogParameters.put("holidayMinutes", props.getProperty("holidayminutes"));
            }
            else if(hours.get("holidayHours")!=null) {
            	try {
                        Long minutes = (long) Math.ceil(Long.parseLong(hours.get("holidayHours").toString())/60000L%60L);
                    workLogParameters.put("holidayMinutes",minutes);
            	}
            	catch(ArrayIndexOutOfBoundsException | NumberFormatException e){}
            }

            if("false".equals(props.getProperty("enableholidaytime"))) {
                workLogParameters.put("holidayEnable", "false");
            }
            else if("true".equals(props.getProperty("enableholidaytime"))) {
                workLogParameters.put("holidayEnable", "true");
            }
            else if(isUpdate) {
                workLogParameters.put("holidayEnable", "null");
            }
            
            // Billable time can be set separately only when the chosen contract applies round-off
            // and the user may set billable time; it uses the same merge rule as work time with
            // the stored billableHours and billableMins.
            Long contractId = (Long)workLogParameters.get("contractId");
	    if(contractId!=null&&MSPBillingUtil.getInstance().isRoundOffApplicable(contractId)&&MSPWorklogUtil.getInstance().isUserAllowedToSetBillableTime()) {
		long billableHours = 0,billableMinutes = 0;
		boolean hoursEntered = false,minutesEntered = false;
		String billableHoursFromProps = props.getProperty("billableHours");
		String billableMinutesFromProps = props.getProperty("billableMinutes");
		// On update, hours alone keep the stored minutes; minutes alone keep the stored hours.
		if (billableHoursFromProps != null && !billableHoursFromProps.trim().equals("")) {
		    billableHours += Long.parseLong(billableHoursFromProps);
		    hoursEntered = true;
		    if(isUpdate) {
			billableMinutes += Long.parseLong(worklogDetails.get("billableMins"));
		    }
		}
		if (billableMinutesFromProps != null && !billableMinutesFromProps.trim().equals("")) {
		    billableMinutes =0;
		    billableMinutes += Long.parseLong(billableMinutesFromProps);
		    minutesEntered = true;
		    if(isUpdate&&!hoursEntered) {
			billableHours += Long.parseLong(worklogDetails.get("billableHours"));
		    }
		}
		if(hoursEntered||minutesEntered){
		    Long billableTimeSpent = 0L;
		    billableTimeSpent+= billableHours * 3600000L;
		    billableTimeSpent+= billableMinutes* 60000L;
		    workLogParameters.put("billableTimeSpent",billableTimeSpent); 
		} 
	    }      			
        }
        return workLogParameters;
    }
    
    /**
     * WriteUp :
     * Adds an additional worklog cost to a particular worklog.
     * 
     * @param worklogID the worklogID
     * @param properties
     * @throws Exception
     */
    public void addAdditionalWorklogCost(Long worklogId,Properties props) throws Exception {
        // Stores one additional cost line for the worklog using its id as REQUESTCHARGEID.
        Row row = new Row("AddRequestCharges");
        row.set("REQUESTCHARGEID",worklogId);
        row.set("DESCRIPTION",props.getProperty("description"));
        // A missing or non-numeric quantity or price throws here, before anything is added.
        row.set("QUANTITY", Long.parseLong(props.getProperty("quantity")));
        row.set("PRICE", Double.parseDouble(props.getProperty("price")));
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        dataObject.addRow(row);
        ResourcesUtil.getInstance().add(dataObject);
    }
    
    /**
     * WriteUp :
     * Updates an additional worklog cost of a particular worklog.
     * 
     * @param requestID the requestID
     * @param worklogID the worklogID
     * @param additionalCostID the additionalCostID
     * @param userID the userID
     * @param properties
     * @throws Exception
     * @return true on success, otherwise false (can also return false on failure).
     */
    public boolean updateAdditionalWorklogCost(Long requestId,Long worklogId,Long additionalCostId,Long userId,Properties props) throws Exception{
        // Returns true only when at least one of description, quantity or price changed and the
        // update was written.
        boolean differs = false;
        
        Criteria criteria = new Criteria(Column.getColumn("AddRequestCharges", "REQUESTCHARGEID"),worklogId,QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("AddRequestCharges", "ADDREQUESTCHARGEID"),additionalCostId,QueryConstants.EQUAL));
        // Matches on both the worklog id and the cost id, so a cost of another worklog is not
        // found and false is returned.
        DataObject dataObject = DataAccessUtil.getInstance().get("AddRequestCharges",criteria);
        if(!dataObject.isEmpty() && dataObject.containsTable("AddRequestCharges")) {
            // One history row is prepared for the whole update; each changed field adds a diff row
            // copying its HISTORYID so the two stay linked.
            Row historyRow = new Row("WorkOrderHistory");
            historyRow.set("WORKORDERID",requestId);
            historyRow.set("OPERATIONOWNERID",userId);
            historyRow.set("OPERATIONTIME",System.currentTimeMillis());
            historyRow.set("DESCRIPTION",String.valueOf(worklogId));
            historyRow.set("OPERATION", "UPDATE WORKLOG");
            Row row = dataObject.getRow("AddRequestCharges");
            // A description is compared only when provided; a null description leaves the stored
            // one as it is.
            if(props.getProperty("description") !=null&&!props.getProperty("description").equals((String)row.get("DESCRIPTION"))){
                differs = true;
                Row historyDiffRow = new Row("WorkOrderHistoryDiff");
                historyDiffRow.set("HISTORYID",historyRow.get("HISTORYID"));
                historyDiffRow.set("COLUMNNAME", "Additional Cost Description");
                historyDiffRow.set("PREV_VALUE",(String)row.get("DESCRIPTION"));
                row.set("DESCRIPTION", props.getProperty("description"));
                historyDiffRow.set("CURRENT_VALUE",props.getProperty("description"));
                dataObject.addRow(historyDiffRow);
            }
            try {
                // A missing or non-numeric quantity throws inside the try and is logged, leaving
                // the stored quantity unchanged.
                if(Long.parseLong(props.getProperty("quantity"))!=(Long)row.get("QUANTITY")) {
                    differs = true;
                    Row historyDiffRow = new Row("WorkOrderHistoryDiff");
                    historyDiffRow.set("HISTORYID",historyRow.get("HISTORYID"));
                    historyDiffRow.set("COLUMNNAME", "Additional Cost Quantity");
                    historyDiffRow.set("PREV_VALUE",row.get("QUANTITY"));
                    row.set("QUANTITY", props.getProperty("quantity"));
                    historyDiffRow.set("CURRENT_VALUE",props.getProperty("quantity"));
                    dataObject.addRow(historyDiffRow);
                }
            }
            catch(Exception e) {
                logger.log(Level.INFO,"Quantity not specified"+e);
            }
            try {
                // Price is compared as double against the stored Double and stored back as the
                // input string.
                if(props.getProperty("price") != null && Double.parseDouble(props.getProperty("price"))!=(Double)row.get("PRICE")) {
                    differs = true;
                    Row historyDiffRow = new Row("WorkOrderHistoryDiff");
                    historyDiffRow.set("HISTORYID",historyRow.get("HISTORYID"));
                    historyDiffRow.set("COLUMNNAME","Additional Cost Price");
                    historyDiffRow.set("PREV_VALUE",row.get("PRICE"));
                    row.set("PRICE", props.getProperty("price"));
                    historyDiffRow.set("CURRENT_VALUE",props.getProperty("price"));
                    dataObject.addRow(historyDiffRow);
                }
            }
            catch(Exception e) {
                logger.log(Level.INFO,"Quantity not specified"+e);
            }
            // Nothing is written unless a field differed; then the cost row, history row and diff
            // rows go out in one update call.
            if(differs) {
                dataObject.updateRow(row);
                dataObject.addRow(historyRow);
                ResourcesUtil.getInstance().update(dataObject);
            }
        }
        return differs;
    }
    
    /**
     * WriteUp :
     * Deletes an additional worklog cost of a particular worklog.
     * 
     * @param requestID the requestID
     * @param worklogID the worklogID
     * @param additionalCostID the additionalCostID 
     * @throws Exception
     * @return true on success, otherwise false (can also return false on failure).
     */
    public boolean deleteAdditionalWorklogCost(Long requestId,Long worklogId,Long additionalCostId) throws Exception {
        // The join checks that the cost belongs to this worklog and the worklog to this request
        // before deleting.
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderToCharge"));
        query.addJoin(new Join("WorkOrderToCharge","AddRequestCharges",new String[] {"CHARGEID"},new String[] {"REQUESTCHARGEID"}, Join.INNER_JOIN));
        
        Criteria criteria = new Criteria(Column.getColumn("WorkOrderToCharge","WORKORDERID"),requestId,QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("WorkOrderToCharge","CHARGEID"),worklogId,QueryConstants.EQUAL));
        criteria = criteria.and(new Criteria(Column.getColumn("AddRequestCharges","ADDREQUESTCHARGEID"),additionalCostId,QueryConstants.EQUAL));
        
        query.setCriteria(criteria);
        query.addSelectColumn(Column.getColumn("WorkOrderToCharge", "*"));
        query.addSelectColumn(Column.getColumn("AddRequestCharges", "*"));
        
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        if(!dataObject.isEmpty() && dataObject.containsTable("AddRequestCharges")) {
            Row row = dataObject.getRow("AddRequestCharges");
            // Only the AddRequestCharges row is deleted; the worklog link row loaded with it is
            // kept.
            DataAccessUtil.getInstance().delete(row);
            return true;
        }
        return false;
    }
    
    /**
     * WriteUp :
     * The requester signs off that the request has been completed.
     * 
     * @param requestID the requestID
     * @param userID the userID
     * @param properties
     * @throws Exception
     * @return true on success, otherwise false (can also return false on failure).
     */
    public boolean setSignoff(Long requestId,Long userId,Properties props)throws Exception{
        // "signature" must hold the id of an attachment already linked to the request; a missing
        // value throws NumberFormatException before any change.
        Long attachmentId =  Long.parseLong(props.getProperty("signature"));
        Long currentTime = System.currentTimeMillis();
        
        // Any earlier sign-off is read first so its signature attachment can be removed after
        // validation.
        Row oldSignoffRow = DBUtilities.getInstance().getTheFirstRow("WorkOrderSignoff", new Criteria(Column.getColumn("WorkOrderSignoff","WORKORDERID"),requestId,QueryConstants.EQUAL));
        
        SelectQuery addedAttachmentSQL = new SelectQueryImpl(Table.getTable("WorkOrderAttachment"));
	 	addedAttachmentSQL.addJoin(new Join("WorkOrderAttachment","SDeskAttachment",new String[] {"ATTACHMENTID"},new String[] {"ATTACHMENTID"}, Join.INNER_JOIN));
	 	addedAttachmentSQL.addSelectColumn(Column.getColumn("WorkOrderAttachment", "*"));
	 	addedAttachmentSQL.addSelectColumn(Column.getColumn("SDeskAttachment", "*"));
	 	Criteria attachmentCriteria = new Criteria(Column.getColumn("WorkOrderAttachment","ATTACHMENTID"), attachmentId,QueryConstants.EQUAL);
	 	attachmentCriteria = attachmentCriteria.and(new Criteria(Column.getColumn("WorkOrderAttachment","WORKORDERID"),requestId,QueryConstants.EQUAL));
	 	addedAttachmentSQL.setCriteria(attachmentCriteria);
	 	DataObject dObject = (DataObject)DataAccessUtil.getInstance().get(addedAttachmentSQL);
	 	// Null when the attachment is not linked to the request, in which case reading its id
	 	// further down fails.
	 	Row addedAttachmentRow = dObject.getFirstRow("WorkOrderAttachment");

        Long requesterId=null;
        Object requesterName=null;
        try {
            Long accId = (Long) DBUtilities.getInstance().getResultObject("WorkOrderAccountMapping",new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"),requestId,QueryConstants.EQUAL),"ACCOUNTID");
            requesterId=Long.parseLong(props.getProperty("requesterid"));
            Long requesterAccId = AccountUtil.getInstance().getRequesterAccount(requesterId);
            // Accepted when the requester's account equals the request's account, or under an SCP
            // license when neither has an account; request account 5 and requester account 7
            // throws.
            if(!(ServiceDeskUtil.isSCPLicense() && accId==null && requesterAccId==null) && !(requesterAccId != null && requesterAccId.equals(accId))) {
                throw new Exception("Requester belongs to a different account");
            }
            // Any failure in this block, including the account mismatch, is logged and rethrown as
            // one generic exception.
            requesterName = UserAdminUtil.getInstance().getUserDetails(requesterId).get("FIRST_NAME");
        }
        catch(Exception e) {
            logger.log(Level.SEVERE,"Exception while validating requester",e);
            //Requester not belonging to the account
            throw new Exception("Exception while validating requester");
        }
        
        // The sign-off row, a SIGNOFF history row and a diff row recording the requester are added
        // together in one DataObject.
        Row signoffRow = new Row("WorkOrderSignoff");
        signoffRow.set("WORKORDERID",requestId);
        signoffRow.set("REQUESTERNAME",requesterName);
        signoffRow.set("COMMENTS",props.getProperty("comments"));
        signoffRow.set("ATTACHMENTID",addedAttachmentRow.get("ATTACHMENTID"));
        signoffRow.set("SIGNOFFTIME",currentTime);
        signoffRow.set("REQUESTERID",requesterId);

        Row historyRow = new Row("WorkOrderHistory");
        historyRow.set("WORKORDERID",requestId);
        historyRow.set("OPERATIONOWNERID",userId);
        historyRow.set("OPERATIONTIME",currentTime);
        historyRow.set("DESCRIPTION",props.getProperty("comments"));
        historyRow.set("OPERATION", "SIGNOFF");
        
        Row historyDiffRow = new Row("WorkOrderHistoryDiff");
        historyDiffRow.set("HISTORYID",historyRow.get("HISTORYID"));
        historyDiffRow.set("COLUMNNAME","REQUESTERID");
        historyDiffRow.set("CURRENT_VALUE",requesterId);
        
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        dataObject.addRow(signoffRow);
        dataObject.addRow(historyRow);
        dataObject.addRow(historyDiffRow);
        
        // This runs after the requester check and outside the transaction below. The previous
        // signature attachment is removed only once the new sign-off has passed validation.
        if(oldSignoffRow != null){
		 	Criteria oldSignatureCriteria = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"),(Long)oldSignoffRow.get("ATTACHMENTID"),QueryConstants.EQUAL);
		 	Row signatureRow =  DBUtilities.getInstance().getTheFirstRow("SDeskAttachment",oldSignatureCriteria);
		 	Long oldSignAttachmentID = (Long)signatureRow.get("ATTACHMENTID");
		 	AttachmentUtil.getInstance().deleteAttachments(oldSignAttachmentID);
	  	}
        
        // The transaction covers removing the signature's attachment link and adding the sign-off
        // rows; the close call below runs after commit.
        ResourcesUtil.getInstance().getUserTransaction().begin();
        try {
            //delete the attachment added in Worklog options to save the signature 
            DataAccessUtil.getInstance().delete(attachmentCriteria);
            
            ResourcesUtil.getInstance().add(dataObject);
            ResourcesUtil.getInstance().getUserTransaction().commit();
        }
        catch(Exception e) {
            // Rollback undoes both the link deletion and the added rows before the exception is
            // rethrown.
            ResourcesUtil.getInstance().getUserTransaction().rollback();
            throw e;
        }
        
        
        // The bean carries only the requester-acknowledged flag for the status update.
        WorkOrder woBean = (WorkOrder)EntityBeanObject.getNewBeanObject(Entity.getByName("request"));	
		woBean.setRequester_Ack_Resolution(true);
		
		// Closes the request as the current user with the SIGNOFF operation; true only when
		// operation_status equals SUCCESS ignoring case.
		JSONObject closeAPIOutput = MSPWorkOrderUpdateAPIUtil.getInstance().updateStatusForRequest(requestId, ServiceDeskUtil.getInstance().getUserId(), HdServiceDeskUtil.getInstance().getStatusID("Closed"), woBean, Boolean.TRUE, new HashMap<>(), MSPWorkOrderAPIUtil.INTERNAL_OPERATIONS.SIGNOFF);
		if(closeAPIOutput.has("operation_status")&& closeAPIOutput.get("operation_status").toString().equalsIgnoreCase(MessageType.SUCCESS.name()) ){
			return true;
		}
 		
        return false;
    }
    
    /**
     * WriteUp :
     * Get the signoff details of a request.
     * 
     * @param requestID the requestID
     * @throws Exception
     * @return the signoff details of a request as String[] on success, otherwise null.
     */
    public String[] getSignoffDetails(Long requestId) throws Exception {
        String[] returnValue = null;
        // Returns name, comments and sign-off time from the first sign-off row, or null when the
        // request has none.
        Row signoffRow = DBUtilities.getInstance().getTheFirstRow("WorkOrderSignoff", new Criteria(Column.getColumn("WorkOrderSignoff","WORKORDERID"),requestId,QueryConstants.EQUAL));
        if(signoffRow != null) {
            returnValue = new String[3];
            returnValue[0] = (String)signoffRow.get("REQUESTERNAME");
            returnValue[1] = (String)signoffRow.get("COMMENTS");
            returnValue[2] = String.valueOf((Long)signoffRow.get("SIGNOFFTIME"));
        }
        return returnValue;
    }
    

    /**
     * WriteUp :
     * Get the approvals sent for a particular request.
     * 
     * @param requestID the requestID
     * @throws Exception
     * @return the details of approval request.
     */
    public ArrayList<String[]> getApprovalData(Long requestId) throws Exception {
        // Lists non-deleted approvals of the request with stage, status and approver; each entry
        // has eight strings.
        SelectQuery query = new SelectQueryImpl(Table.getTable("ApprovalDetails"));
        query.addJoin(new Join("ApprovalDetails","ApprovalStageMapping",new String[] {"APPROVAL_STAGEID"},new String[] {"APPROVAL_STAGEID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ApprovalDetails","ApprovalStage",new String[] {"APPROVAL_STAGEID"},new String[] {"APPROVAL_STAGEID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ApprovalDetails", "ApprovalStatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"},Join.INNER_JOIN));
        query.addJoin(new Join("ApprovalDetails", "ApprovalStageDefinition", new String[]{"STAGEID"}, new String[]{"STAGEID"},Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("ApprovalDetails", "*"));
        query.addSelectColumn(Column.getColumn("ApprovalStageMapping", "*"));
        query.addSelectColumn(Column.getColumn("ApprovalStage", "*"));
        query.addSelectColumn(Column.getColumn("ApprovalStatusDefinition", "*"));
        query.addSelectColumn(Column.getColumn("ApprovalStageDefinition", "*"));
        // The false flag sorts by SENT_DATE descending, newest stage first.
        SortColumn sortColumn = new SortColumn(Column.getColumn("ApprovalStage","SENT_DATE"),false);
        query.addSortColumn(sortColumn);
        Criteria criteria = new Criteria(Column.getColumn("ApprovalStageMapping","WORKORDERID"), requestId,QueryConstants.EQUAL);
        // Deleted approvals are excluded by the ISDELETED criteria.
        criteria = criteria.and(new Criteria(Column.getColumn("ApprovalDetails","ISDELETED"),false,QueryConstants.EQUAL));
        query.setCriteria(criteria);
        DataObject dataObject = DataAccessUtil.getInstance().get(query);
        ArrayList<String[]> returnValue = new ArrayList<>();
        if(!dataObject.isEmpty() && dataObject.containsTable("ApprovalDetails")) {
            Iterator iterator = dataObject.getRows("ApprovalDetails");
            Row approvalRow = null,statusRow = null,stageRow =null,stageDefRow = null;
            while (iterator.hasNext()) {
                approvalRow = (Row) iterator.next();
                // Each related row is found from the approval row through the joins of the query.
                stageRow = dataObject.getRow("ApprovalStage",approvalRow);
                statusRow = dataObject.getRow("ApprovalStatusDefinition",approvalRow);
                stageDefRow = dataObject.getRow("ApprovalStageDefinition",approvalRow);
                Long approverId = (Long) approvalRow.get("APPROVERID");
                String approver = EMPTY_STRING;
                // Without an APPROVERID the approver is resolved from the approval email; if that
                // fails too the name stays empty.
                if(approverId == null) {
                    approverId = UserAdminUtil.getInstance().getUserId((String)approvalRow.get("EMAIL"));
                }
                if(approverId != null) {
                    approver = ServiceDeskUtil.getInstance().getUserName(approverId);
                }
                String actionDate = EMPTY_STRING;
                if(approvalRow.get("ACTION_DATE") != null) {
                    actionDate = String.valueOf(approvalRow.get("ACTION_DATE"));
                }
                String stageName = EMPTY_STRING;
                if(stageDefRow.get("STAGENAME") != null) {
                    stageName = (String)stageDefRow.get("STAGENAME");
                }
                // Layout: approval id, comments, sent date, status name, approver name, email,
                // action date, stage name.
                String[] rowData = {String.valueOf(approvalRow.get("APPROVALID")),(String)approvalRow.get("COMMENTS"),String.valueOf(stageRow.get("SENT_DATE")),(String)statusRow.get("STATUSNAME"),approver,(String)approvalRow.get("EMAIL"),actionDate,stageName};
                returnValue.add(rowData);
            }
        }
        return returnValue;
    }

    /**
     * WriteUp :
     * Checks if the user is allowd to approve a particular request.
     * 
     * @param approvalID the approvalID
     * @param userID the userID
     * @throws Exception 
     * @return true on success. Otherwise false.
     */
    public boolean canUserApproveRequest(Long approvalId, Long userId)throws Exception{
        // The approval's email is resolved to a user id, and the user may approve only if it is
        // the same id.
        String emailId=(String)DBUtilities.getInstance().getResultObject("ApprovalDetails", new Criteria(Column.getColumn("ApprovalDetails", "APPROVALID"),approvalId,QueryConstants.EQUAL),"EMAIL");                
        return userId.equals(UserAdminUtil.getInstance().getUserId(emailId));
    }   
    
    /**
     * WriteUp :
     * Get the notification template details as a HashMap.
     * 
     * @param requestID the requestID
     * @throws Exception
     * @return the new approval notification template.
     */
    public HashMap getNewApprovalNotifcationTemplate(Long requestId) throws Exception {
        HashMap templateDetails = new HashMap();
        
        // Loads the request through the notification query so its values can fill template
        // placeholders.
        SelectQuery sqlWO = NotificationFactory.getInstance().getSelectQuery("Request", requestId);
        DataObject dObject = (DataObject)DataAccessUtil.getInstance().get(sqlWO);
        NotificationUtil.getInstance().getNotificationDetails("Approval_Request");
        String subject = NotificationStringParser.getInstance().getSubjectConfiguration("Approval_Request");
        String description = NotificationStringParser.getInstance().getContentConfiguration("Approval_Request");
		
        // Subject and body of the Approval_Request template are both filled from the same request
        // DataObject.
        subject = NotificationStringParser.getInstance().getNotificationString(dObject,subject); 
        description = NotificationStringParser.getInstance().getNotificationString(dObject,description);
        
        templateDetails.put("subject", subject);
        templateDetails.put("description", description);

        return templateDetails;
    }
    
    /**
     * WriteUp :
     * Delegates to the five-argument overload without a custom subject or description.
     * 
     * @param requestID the requestID
     * @param userID the userID
     * @param emailID the email ID to which request has to be submitted for approval.
     * @throws Exception
     */
    public void submitForApproval(Long requestId, Long userId, String to) throws Exception{
    	submitForApproval(requestId, userId, to, null, null);
    }

    // No-op.
    public void submitForApproval(Long requestId, Long userId, String to, String subject, String description) throws Exception{        
    }


    
    /**
     * WriteUp :
     * Checks if the template is associated to the account.
     * 
     * @param detailsProp the detailsProp
     * @param operationName the operationName
     * @throws Exception
     */
    public void checkTemplateAssociation(Properties detailsProp, String operationName ) throws Exception{
        // Checks only when a request template name is given; accountid must parse as a Long.
        String templateName = detailsProp.getProperty("requesttemplate");
        if(templateName != null){
        	Long mspAccountId =  new Long (detailsProp.getProperty("accountid"));
		Long tempid = (Long )APIUtil.getInstance().getIdForKey("RequestTemplate_List", "TEMPLATENAME",templateName,"TEMPLATEID"); 
		// Catalog templates must list the account among their associated accounts.
		if(ServiceCatalogUtil.getInstance().isCatalogTemplate(tempid )){
			if(!(MSPServiceCatalogUtil.getInstance().getAccountsForServiceTemplate(tempid.toString()).containsKey(mspAccountId)))
			{
				SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,"Given Service Template does not fall under given account");
			}
		}
		else{
			// Other templates pass when mapped to the account or when mapped to no account and not
			// a catalog template; the left join yields a null ACCOUNTID for unmapped templates.
			SelectQuery  sq = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
	        sq.addJoin(new Join("RequestTemplate_List", "ReqtempAccountMapping", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"},Join.LEFT_JOIN));		
	        sq.addSelectColumn(Column.getColumn("RequestTemplate_List","*"));
	        sq.addSelectColumn(Column.getColumn("ReqtempAccountMapping","*"));		
	        Criteria templateCriteria = new Criteria(Column.getColumn("RequestTemplate_List","TEMPLATEID"), tempid,QueryConstants.EQUAL);		
	        Criteria accountSpecificTemplatesCrit = new Criteria(Column.getColumn("ReqtempAccountMapping","ACCOUNTID"), mspAccountId,QueryConstants.EQUAL);
	        accountSpecificTemplatesCrit  = templateCriteria.and(accountSpecificTemplatesCrit);	
	        Criteria allAccountsTemplateCrit = new Criteria(Column.getColumn("ReqtempAccountMapping","ACCOUNTID"), null ,QueryConstants.EQUAL);
	        allAccountsTemplateCrit = allAccountsTemplateCrit.and(new Criteria(Column.getColumn("RequestTemplate_List","IS_CATALOG_TEMPLATE"), false ,QueryConstants.EQUAL));
	        allAccountsTemplateCrit = templateCriteria.and(allAccountsTemplateCrit);	
	        // Reads as (template and account) or (template and no account and not catalog).
	        Criteria crit = accountSpecificTemplatesCrit.or(allAccountsTemplateCrit);	
	        sq.setCriteria(crit);		
	        DataObject  dObject = (DataObject )DataAccessUtil.getInstance().get(sq);	
	        logger.log(Level.FINE,"dObject :::::: {0}",dObject);
	        // No row for either case means the template does not belong to the account and an API
	        // exception is raised.
	        if(!(dObject.containsTable("RequestTemplate_List"))) {
				SDPAPIUtil.getInstance().logAndThrowAPIException(Level.SEVERE,"Given Incident Template does not fall under given account");
			}
		}
        }

    }
    
    /**
     * WriteUp :
     * Checks if the service request can be fetched from the database.
     * 
     * @return true if it can be fetched, otherwise false.
     * @throws Exception
     */
    public boolean isSReqFetchable() throws Exception {
    	// Reads the SDPAPI FETCH_SERVICE_REQUEST global setting as a boolean.
    	return ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("SDPAPI","FETCH_SERVICE_REQUEST");
    }
    
    /**
     * WriteUp :
     * Gets the billing contract list (active ones) of the associated account.
     * 
     * @param requestID the requestID
     * @return JSONObject of billing contract list.
     * @throws Exception 
     */
    public Object fetchBillingContractsList(Long requestId) throws Exception {
		// Builds the JSON the contract association screen needs: active contracts of the request's
		// account, the current contract, the worklog-level permission and default option values.
		Long accountId = MSPDeskUtil.getInstance().getWOAccountId(requestId);
		HashMap<Long, String> activeContractsList = MSPBillingUtil.getInstance().getActiveContractsForAccount(accountId);
		Long contractId = MSPBillingUtil.getInstance().getContractId(requestId);
		String currentServicePlanType = "";
		String contractName = "";
		// A contract id of 0 means none, leaving plan type and name empty.
		if(!new Long(0).equals(contractId)) {
			currentServicePlanType = MSPBillingUtil.getInstance().getServicePlanForContract(contractId).getPlanType();
			contractName = MSPBillingUtil.getInstance().getContractNameFromContractId(contractId);
		}
		
		Hashtable servicePlanTypes = MSPBillingUtil.getInstance().getServicePlanTypes();
		JSONArray activeContracts = new JSONArray();
		JSONObject contractDetails = null;
		// Each active contract becomes an object with id, name and its service plan type name.
		for(Long key : activeContractsList.keySet()) {
			contractDetails = new JSONObject();
			contractDetails.put("contract_id", key);
			contractDetails.put("contract_name", activeContractsList.get(key));
			contractDetails.put("service_plan_type", servicePlanTypes.get(MSPBillingUtil.getInstance().getServicePlanIdFromContId(key)));
			activeContracts.put(contractDetails);
		}
		
		JSONObject associateBillingContract = new JSONObject();
		associateBillingContract.put("active_contracts_list", activeContracts);

		JSONObject currentContractDetails = new JSONObject();
		currentContractDetails.put("associated_contract_id", contractId);
		currentContractDetails.put("associated_contract_name", contractName);
		currentContractDetails.put("associated_service_plan_type", currentServicePlanType);
		associateBillingContract.put("current_contract_details", currentContractDetails);

		JSONObject workLogPermissions = new JSONObject();
		workLogPermissions.put("allow_work_log_level_contract", MSPDeskUtil.getInstance().canChangeContractAtWorklogLevel());
		associateBillingContract.put("work_log_permissions", workLogPermissions);

		JSONObject defaultValues = new JSONObject();
		defaultValues.put("mark_worklogs_non_billable_default", GlobalConfigUtil.getInstance().getGlobalConfigValue("MarkExistingWorklogsNonBillable", "AssociateContract"));
		defaultValues.put("convert_all_worklogs_default", GlobalConfigUtil.getInstance().getGlobalConfigValue("ConvertAllWorklogs", "AssociateContract"));
		defaultValues.put("mark_workorder_non_billable_default", GlobalConfigUtil.getInstance().getGlobalConfigValue("MarkRequestNonBillable", "AssociateContract"));
		associateBillingContract.put("default_values", defaultValues);
		
		JSONObject responseJSON = new JSONObject();
		responseJSON.put("associate_billing_contract", associateBillingContract);
		// The JSON is returned as a string wrapped with the standard success status.
		responseJSON.put("response_status", getV3TypeSuccessMessage());
		logger.log(Level.FINE,"fetchBillingContractsList responseJSON:"+responseJSON);
		
		return responseJSON.toString();
	}
	
	/**
     * WriteUp :
     * Associates a requests with a billing contract.
     * 
     * @param woID the Work Order ID
     * @param assignData the form properties
     * @throws Exception
     * @return JSONObject
     */
	public Object associateBillingContract(Long requestId,Properties props) throws Exception {
		AssociateContractForm f = new AssociateContractForm();
		f.setContractId((String) props.get("contract_id"));
		// Each option is turned on only by the exact value "on".
		if("on".equals((String)props.get("convert_all_worklogs"))) {
			f.setConvertWorklogs("on");
		}
		if("on".equals((String)props.get("mark_worklogs_non_billable"))) {
			f.setNonBillable("on");
		}
		if("on".equals((String)props.get("mark_workorder_non_billable"))) {
			f.setMarkRequestAsNonBillable("on");
		}

		// The worklog query is extended with WorkOrderToCharge columns before the rows are handed
		// to associateContract.
		SelectQueryImpl sql = MSPBillingUtil.getInstance().getQueryForWorkLogsOfWorkOrder(requestId,false);
		sql.addSelectColumn(Column.getColumn("WorkOrderToCharge","*"));
		logger.log(Level.FINE,"Query to get worklogs to convert:{0}",new Object[]{sql});
		// associateContract receives the form and the worklogs to convert; success is reported
		// whenever it returns without throwing.
		MSPBillingUtil.getInstance().associateContract(requestId, f, DataAccessUtil.getInstance().get(sql));

		JSONObject responseJSON = new JSONObject();
		responseJSON.put("response_status", getV3TypeSuccessMessage());
		logger.log(Level.FINE,"associateBillingContract responseJSON:"+responseJSON);

		return responseJSON.toString();
	}
    
	/**
     * WriteUp :
     * Gets the success message as JSONObject.
     * 
     * @return a JSONObject with success message details
     */
	private JSONObject getV3TypeSuccessMessage() {
		// Shape:
		// {"status":"Success","messages":[{"type":"Success","message":...,"statuscode":"200"}]}.
		JSONObject message = new JSONObject();
		message.put("type", "Success");
		message.put("message", "Operation completed successfully");
		message.put("statuscode", "200");
		JSONArray messages = new JSONArray();
		messages.put(message);
		JSONObject responseStatus = new JSONObject();
		responseStatus.put("status", "Success");
		responseStatus.put("messages",messages);
		return responseStatus;
	}

	/**
     * WriteUp :
     * Gets the input paramaters as properties.
     * 
     * @param string
     * @return a Properties object with details of the input parameters
     * @throws Exception
     */
	public Properties getPropertiesForAssigningContract(String input) throws Exception {
		Properties elementProps = new Properties();		
		// Expects {"request":{"associate_billing_contract":{...}}}; a missing level makes
		// getJSONObject throw.
		JSONObject obj = new JSONObject(input.trim());
		
		JSONObject operationObj = obj.getJSONObject("request");
		JSONObject detailsObj = operationObj.getJSONObject("associate_billing_contract");
		Iterator itr = detailsObj.keys();
		while(itr.hasNext()){
			String key = (String)itr.next();
			// Arrays are stored as the ArrayList's toString, so [1,2] becomes "[1, 2]".
			if(detailsObj.get(key) instanceof JSONArray){
				JSONArray jsonArr = (JSONArray) detailsObj.get(key);					
				ArrayList values = new ArrayList();
				for(int i=0; i<jsonArr.length(); i++){
					values.add(jsonArr.get(i));
				}
				// Keys are lowercased and trimmed, so "Contract_ID" is stored as "contract_id",
				// the key associateBillingContract reads.
				key=key.toLowerCase();
				elementProps.put(key.trim(),values.toString());
			}
			else{
				String value = String.valueOf(detailsObj.get(key));
				key=key.toLowerCase();
				elementProps.put(key.trim(),value);
			}
		}
		return elementProps;
	}

	/**
     * WriteUp :
     * Returns the worklog default value
     * 
     * @param apiUtil
     * @param obj
     * @return Object with the worklog default values
     * @throws Exception 
     */
    public Object getWorkLogDefaultValueDetails(MSPAPIFormatUtil apiUtil, Object obj) throws Exception{
        // Builds one row with one column: the default billable state.
        ArrayList defaultFields = new ArrayList();
	    String[] defaultValues = new String[1];
	    // The value is the inverse of the DefaultNonBillable setting: true gives "false".
	    defaultValues[0] = String.valueOf(!MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("WorkLog", "DefaultNonBillable"));
    	defaultFields.add(defaultValues);
        // Appended as a table named "defaultvalues" with the WORKLOG_DEFAULT_FIELDS column.
        return apiUtil.appendTable(obj, WORKLOG_DEFAULT_FIELDS, defaultFields, "defaultvalues");
    }
            
		
    /**
     * Names line up with the slots of getWorklogPermission's array, index for index.
     */
    public static final String[] WORKLOG_PERMISSION_COLUMNS = {"allowTechAddCharges","allowTechOverwriteTime","isAllowedToEditTotalCost","allowWorklogLevelContract","modifyIsBillable"};
    
    /**
     * Column name of the single value in getWorkLogDefaultValueDetails.
     */
    private static final String[] WORKLOG_DEFAULT_FIELDS = {"billable"};
    

    /**
     * Holds the instance created by getInstance.
     */
    private static MSPAPIRequestUtil apiUtil = null;
    /**
     * Shared logger for all methods of the class.
     */
    private static Logger logger = Logger.getLogger(MSPAPIRequestUtil.class.getName());

}
