// Stand-in for the help desk platform's WorkOrderUtil: only the members this code calls.
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.Hashtable;

/** Request helpers: the requester's sign-off of a request (WorkOrderSignoff: SIGNATURE, REQUESTERNAME). */
public class WorkOrderUtil {
    private static WorkOrderUtil instance = null;

    public static synchronized WorkOrderUtil getInstance() {
        if (instance == null) {
            instance = new WorkOrderUtil();
        }
        return instance;
    }

    /**
     * A new history row of the request (RequestHistory: OPERATION by OPERATIONOWNERID at
     * OPERATIONTIME), not yet added anywhere; its HISTORYID is held already, so that diff rows can
     * refer to it before it is written.
     */
    public Row createHistoryRow(Long woId, Long userId, String operation) throws Exception {
        Row row = new Row("RequestHistory");
        row.set("HISTORYID", new com.adventnet.persistence.internal.UniqueValueHolder("RequestHistory", "HISTORYID"));
        row.set("WORKORDERID", woId);
        row.set("OPERATION", operation);
        row.set("OPERATIONOWNERID", userId);
        row.set("OPERATIONTIME", System.currentTimeMillis());
        return row;
    }

    /** Puts SIGNOFF_SIGNATURE (the image address) and SIGNOFF_REQUESTER of the request's sign-off into the table, those it has. */
    public void getSignoffDetails(Hashtable woHash, Long woId, boolean forMail) throws Exception {
        Row row = DataAccess.get("WorkOrderSignoff", new Criteria(Column.getColumn("WorkOrderSignoff", "WORKORDERID"), woId, Criteria.EQUAL)).getRow("WorkOrderSignoff");
        if (row != null && row.get("SIGNATURE") != null) {
            woHash.put("SIGNOFF_SIGNATURE", row.get("SIGNATURE"));
        }
        if (row != null && row.get("REQUESTERNAME") != null) {
            woHash.put("SIGNOFF_REQUESTER", row.get("REQUESTERNAME"));
        }
    }

    /** What changed a request (its last update time records it). */
    public enum WOAction {
        TECH_WORKLOG
    }

    /** The request was changed now (WorkOrder.LASTUPDATEDTIME). */
    public void setLastUpdateTimeInDB(Long woId, WOAction action) throws Exception {
        com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("WorkOrder");
        query.setCriteria(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, Criteria.EQUAL));
        query.setUpdateColumn("LASTUPDATEDTIME", System.currentTimeMillis());
        DataAccess.update(query);
    }

    /** Category id to name of every category not deleted. */
    public java.util.Map categoryDefinition() throws Exception {
        return names("CategoryDefinition", "CATEGORYID", "CATEGORYNAME");
    }

    /** Subcategory id to name of every subcategory not deleted. */
    public java.util.Map popupSubCategoryDefinition() throws Exception {
        return names("SubCategoryDefinition", "SUBCATEGORYID", "NAME");
    }

    /** Item id to name of every item not deleted. */
    public java.util.Map popupItemDefinition() throws Exception {
        return names("ItemDefinition", "ITEMID", "NAME");
    }

    private static java.util.Map names(String table, String idColumn, String nameColumn) throws Exception {
        java.util.Map names = new java.util.LinkedHashMap();
        java.util.Iterator rows = DataAccess.get(table, new Criteria(Column.getColumn(table, "ISDELETED"), Boolean.TRUE, Criteria.NOT_EQUAL)).getRows(table);
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            names.put(row.get(idColumn), row.get(nameColumn));
        }
        return names;
    }

    /**
     * The title as a technician's mail shows it: without the close key, the text a requester puts
     * into a subject to close the request (GlobalConfig (Mail, CloseKey)); a requester's title
     * stays as it is.
     */
    public String replaceCloseKeyForTech(String title, Long userId) throws Exception {
        String closeKey = GlobalConfigUtil.getInstance().getGlobalConfigValue("CloseKey", "Mail");
        if (title == null || closeKey == null || closeKey.isEmpty() || !ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
            return title;
        }
        return title.replace(closeKey, "").trim();
    }

    /** Whether the signed-in user may open the request: as its requester (WorkOrder.REQUESTERID), or as a technician who sees all sites or its site (ServiceDeskUtil.getSites). */
    public boolean checkUserAccessPersmission(Long woId) throws Exception {
        Row row = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, Criteria.EQUAL)).getRow("WorkOrder");
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        if (row == null || sdUtil.getUserId() == null) {
            return false;
        }
        return sdUtil.getUserId().equals(row.get("REQUESTERID")) || (sdUtil.isTechnician() && (!sdUtil.isRestrictedAccess() || sdUtil.getSites(null, null).containsKey(row.get("SITEID"))));
    }
}
