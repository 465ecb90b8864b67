// Stand-in for the help desk platform's request archiving engine (SDArchiveUtil): only the members this code calls.
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An archive run: when archiving is on (DataArchive ENABLE_ARCHIVE), the requests of the rule
 * query (SDArchiveQueryUtil.getArchiveRuleSelectQuery of the exception type; none without a rule)
 * are moved into Arc_WorkOrder and Arc_WorkOrderAccountMapping, or only deleted when deletion is
 * on (ENABLE_DELETE); the run is written to ArchiveLog and its time saved.
 */
public class SDArchiveUtil {
    protected static Logger logger = Logger.getLogger(SDArchiveUtil.class.getName());

    public SDArchiveUtil() throws Exception {
    }

    public void runWorkOrderArchive() throws Exception {
        if (!isArchivingEnabled()) {
            addArchiveLog(null, "Archiving is disabled", null, "Info", "Archive");
            return;
        }
        boolean delete = isDeletionEnabled();
        SelectQuery ruleQuery = new SelectQueryImpl(Table.getTable("WorkOrder"));
        ruleQuery.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        ruleQuery.addJoin(new Join("WorkOrder", "WorkOrderAccountMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        ruleQuery.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "*"));
        ruleQuery = SDArchiveQueryUtil.getInstance().getArchiveRuleSelectQuery(ruleQuery, SDArchiveConfigUtil.archiveExceptionType, delete);
        int count = 0;
        if (ruleQuery.getCriteria() != null) {
            DataObject requests = DataAccess.get(ruleQuery);
            Iterator rows = requests.getRows("WorkOrder");
            while (rows.hasNext()) {
                archive((Row) rows.next(), requests, delete);
                count++;
            }
        }
        addArchiveLog(null, (delete ? "Deleted " : "Archived ") + count + " requests", null, "Info", "Archive");
        SDArchiveConfigUtil.getInstance().saveLastArchiveTime(System.currentTimeMillis());
    }

    private static void archive(Row workOrder, DataObject requests, boolean delete) throws Exception {
        Long id = workOrder.getLong("WORKORDERID");
        Row mapping = requests.getRow("WorkOrderAccountMapping", new Criteria(Column.getColumn("WorkOrderAccountMapping", "WORKORDERID"), id, Criteria.EQUAL));
        if (!delete) {
            DataObject archived = DataAccess.constructDataObject();
            Row arc = new Row("Arc_WorkOrder");
            arc.set("WORKORDERID", id);
            arc.set("TITLE", workOrder.get("TITLE"));
            arc.set("REQUESTERID", workOrder.get("REQUESTERID"));
            arc.set("HELPDESKID", workOrder.get("HELPDESKID"));
            arc.set("CREATEDTIME", workOrder.get("CREATEDTIME"));
            arc.set("SITENAME", (workOrder.get("SITEID") == null) ? null : ServiceDeskUtil.getInstance().getSiteName(workOrder.getLong("SITEID")));
            archived.addRow(arc);
            if (mapping != null) {
                Row arcMapping = new Row("Arc_WorkOrderAccountMapping");
                arcMapping.set("WORKORDERID", id);
                arcMapping.set("ACCOUNTID", mapping.get("ACCOUNTID"));
                archived.addRow(arcMapping);
            }
            DataAccess.add(archived);
        }
        if (mapping != null) {
            DataAccess.delete(mapping);
        }
        DataAccess.delete(new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), id, Criteria.EQUAL));
    }

    protected boolean isArchivingEnabled() throws Exception {
        return SDArchiveConfigUtil.isSet("ENABLE_ARCHIVE");
    }

    protected boolean isDeletionEnabled() throws Exception {
        return SDArchiveConfigUtil.isSet("ENABLE_DELETE");
    }

    /** A row of ArchiveLog. */
    public void addArchiveLog(Long ownerId, String logMessage, String probCause, String logType, String logAction) {
        try {
            DataObject log = DataAccess.constructDataObject();
            Row row = new Row("ArchiveLog");
            row.set("OWNERID", ownerId);
            row.set("MESSAGE", logMessage);
            row.set("PROBABLECAUSE", probCause);
            row.set("LOGTYPE", logType);
            row.set("LOGACTION", logAction);
            row.set("LOGTIME", System.currentTimeMillis());
            log.addRow(row);
            DataAccess.add(log);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Archive log not written", e);
        }
    }
}
