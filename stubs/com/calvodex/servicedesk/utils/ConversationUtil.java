// Stand-in for the help desk platform's ConversationUtil: only the members this code calls.
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/**
 * Conversations of requests: the mails of a request (RequestNotification, keyed by NOTIFICATIONID,
 * linked to its request by Notify_WorkOrder) with their recipients (RequestNotification_Recipients) and full text (RequestNotificationToDesc).
 */
public class ConversationUtil {
    private static ConversationUtil instance = null;

    public static synchronized ConversationUtil getInstance() {
        if (instance == null) {
            instance = new ConversationUtil();
        }
        return instance;
    }

    /** The request's conversation of the id (all of the request's when null). */
    public DataObject getRequestConversationDO(Long requestId, Long conversationId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("RequestNotification"));
        for (String table : new String[]{"RequestNotification_Recipients", "RequestNotificationToDesc"}) {
            query.addJoin(new Join("RequestNotification", table, new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.addJoin(new Join("RequestNotification", "Notify_WorkOrder", new String[]{"NOTIFICATIONID"}, new String[]{"NOTIFICATIONID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("RequestNotification", "*"));
        query.addSelectColumn(Column.getColumn("Notify_WorkOrder", "*"));
        Criteria criteria = new Criteria(Column.getColumn("Notify_WorkOrder", "WORKORDERID"), requestId, Criteria.EQUAL);
        if (conversationId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("RequestNotification", "NOTIFICATIONID"), conversationId, Criteria.EQUAL));
        }
        query.setCriteria(criteria);
        return DataAccess.get(query);
    }
}
