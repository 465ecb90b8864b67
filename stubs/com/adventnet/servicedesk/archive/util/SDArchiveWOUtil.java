// Stand-in for the help desk platform's SDArchiveWOUtil: only the members this code calls.
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Hashtable;

/**
 * Archived requests: ArchivedWorkOrder (WORKORDERID and the PARENTWORKORDERID it was archived
 * under); the details of an archived request (Arc_WorkOrder with its Arc_WorkOrderAccountMapping),
 * to which setAdditionalDetailsInRequest adds what an edition keeps beside them; the worklogs of
 * an archived request (Arc_ChargesTable by Arc_WorkOrderToCharge). getInstance() answers the
 * class registered under SD_ARCHIVEWO_Util (conf/util-classes.conf), else this one.
 */
public class SDArchiveWOUtil {
    private static SDArchiveWOUtil instance = null;

    protected SDArchiveWOUtil() throws Exception {
    }

    public static synchronized SDArchiveWOUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (SDArchiveWOUtil) ServiceDeskUtil.getUtilClassInstance("SD_ARCHIVEWO_Util", null);
            if (instance == null) {
                instance = new SDArchiveWOUtil();
            }
        }
        return instance;
    }

    /** The archived request of the id, or null when it is not archived. */
    public Long getParentArchivedRequest(Long woId) throws Exception {
        Row row = DataAccess.get("ArchivedWorkOrder", new Criteria(Column.getColumn("ArchivedWorkOrder", "WORKORDERID"), woId, Criteria.EQUAL)).getRow("ArchivedWorkOrder");
        return (row == null) ? null : (Long) row.get("PARENTWORKORDERID");
    }

    /** The archived request's columns (Arc_WorkOrder) and what setAdditionalDetailsInRequest adds; empty when there is no such request. */
    public Hashtable getArchivedRequestDetails(Long woId) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Arc_WorkOrder"));
        query.addJoin(new Join("Arc_WorkOrder", "Arc_WorkOrderAccountMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("Arc_WorkOrder", "*"));
        query.addSelectColumn(Column.getColumn("Arc_WorkOrderAccountMapping", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrder", "WORKORDERID"), woId, Criteria.EQUAL));
        DataObject arcDO = DataAccess.get(query);
        Hashtable woHash = new Hashtable();
        Row row = arcDO.getRow("Arc_WorkOrder");
        if (row != null) {
            for (Object column : row.getColumns()) {
                if (row.get((String) column) != null) {
                    woHash.put(column, row.get((String) column));
                }
            }
            setAdditionalDetailsInRequest(woHash, arcDO);
        }
        return woHash;
    }

    /** What an edition adds to an archived request's details: nothing in the base. */
    protected void setAdditionalDetailsInRequest(Hashtable woHash, DataObject arcDO) throws Exception {
    }

    /** The query of an archived request's worklogs (Arc_ChargesTable), all their columns. */
    public SelectQueryImpl getArchivedWorklogQuery(Long woId) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("Arc_ChargesTable"));
        query.addJoin(new Join("Arc_ChargesTable", "Arc_WorkOrderToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Arc_ChargesTable", "*"));
        query.setCriteria(new Criteria(Column.getColumn("Arc_WorkOrderToCharge", "WORKORDERID"), woId, Criteria.EQUAL));
        return query;
    }
}
