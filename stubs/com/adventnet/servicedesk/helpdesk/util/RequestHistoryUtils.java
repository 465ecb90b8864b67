// Stand-in for the help desk platform's RequestHistoryUtils: only the members this code calls.
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders the history of a request (getHistory): its WorkOrderHistory rows (HISTORYID, OPERATION,
 * OPERATIONOWNERID, OPERATIONTIME, DESCRIPTION), oldest first, each shown where isTechnician says
 * the signed-in user sees it, with its WorkOrderHistoryDiff rows (COLUMNNAME, PREV_VALUE,
 * CURRENT_VALUE) of the columns the user may see as the diff; an entry createHistoryObject answers null for is left out. In the
 * base a technician sees every entry, a requester none; labels are the operation and column
 * names. getInstance() answers the class registered under REQUEST_HISTORY_UTIL
 * (conf/util-classes.conf), else this one.
 */
public class RequestHistoryUtils {
    private static RequestHistoryUtils instance = null;

    public static synchronized RequestHistoryUtils getInstance() throws Exception {
        if (instance == null) {
            instance = (RequestHistoryUtils) ServiceDeskUtil.getUtilClassInstance("REQUEST_HISTORY_UTIL", null);
            if (instance == null) {
                instance = new RequestHistoryUtils();
            }
        }
        return instance;
    }

    /** The request's history as shown to the signed-in user. */
    public JSONArray getHistory(Long woId) throws Exception {
        SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
        Row woRow = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, Criteria.EQUAL)).getRow("WorkOrder");
        SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrderHistory"));
        query.addSelectColumn(Column.getColumn("WorkOrderHistory", "*"));
        query.setCriteria(new Criteria(Column.getColumn("WorkOrderHistory", "WORKORDERID"), woId, Criteria.EQUAL));
        query.addSortColumn(new SortColumn(Column.getColumn("WorkOrderHistory", "HISTORYID"), true));
        JSONArray history = new JSONArray();
        Iterator rows = DataAccess.get(query).getRows("WorkOrderHistory");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (!isTechnician(bnd, row)) {
                continue;
            }
            Iterator diffs = DataAccess.get("WorkOrderHistoryDiff", new Criteria(Column.getColumn("WorkOrderHistoryDiff", "HISTORYID"), row.get("HISTORYID"), Criteria.EQUAL)).getRows("WorkOrderHistoryDiff");
            JSONObject entry = createHistoryObject(row, getHistoryDiff(diffs, row, bnd, null, new HashSet(), null, woRow), bnd);
            if (entry != null) {
                history.put(entry);
            }
        }
        return history;
    }

    /** Whether the signed-in user sees the entry: a technician does. */
    public boolean isTechnician(SDResourceBundle bnd, Row row) throws Exception {
        return ServiceDeskUtil.getInstance().isTechnicianCheck(ServiceDeskUtil.getInstance().getUserId());
    }

    public String getOperationName(Row row) throws Exception {
        return (String) row.get("OPERATION");
    }

    /** The icon class of the entry. */
    public String getClassName(Row row) throws Exception {
        return "icon-" + String.valueOf(row.get("OPERATION")).toLowerCase(java.util.Locale.ROOT);
    }

    /** {id, operation, icon, time, by, description, diff}. */
    public JSONObject createHistoryObject(Row row, JSONArray diffArray, SDResourceBundle bnd) throws Exception {
        Object owner = row.get("OPERATIONOWNERID");
        return new JSONObject().put("id", String.valueOf(row.get("HISTORYID"))).put("operation", getOperationName(row)).put("icon", getClassName(row))
                .put("time", row.get("OPERATIONTIME")).put("by", (owner == null) ? JSONObject.NULL : ServiceDeskUtil.getInstance().getUserName((Long) owner))
                .put("description", (row.get("DESCRIPTION") == null) ? JSONObject.NULL : row.get("DESCRIPTION")).put("diff", diffArray);
    }

    /** Whether the signed-in user sees the change of the column (an MSP build's billing fields); in the base, every column. */
    public Boolean checkMSPBillingFieldsViewPermission(String operation, String columnName) throws Exception {
        return true;
    }

    /** The diff objects of the entry's diff rows that checkMSPBillingFieldsViewPermission lets the user see; an empty one is left out. */
    protected JSONArray getHistoryDiff(Iterator itr1, Row historyRow, SDResourceBundle bnd, SDRequestWrapper request, Set templateFieldSet, DataObject udfDO, Row woRow) throws Exception {
        JSONArray diff = new JSONArray();
        while (itr1.hasNext()) {
            Row row = (Row) itr1.next();
            if (!checkMSPBillingFieldsViewPermission((String) historyRow.get("OPERATION"), (String) row.get("COLUMNNAME"))) {
                continue;
            }
            JSONObject object = createDiffObject(bnd, row, historyRow);
            if (object != null && !object.isEmpty()) {
                diff.put(object);
            }
        }
        return diff;
    }

    /** The label of a column: the column's name. */
    public String getFieldName(SDResourceBundle bundle, String columnName, Long serviceTemplateId) throws Exception {
        return columnName;
    }

    /** {field, previous_value, current_value} of a diff row. */
    protected JSONObject createDiffObject(SDResourceBundle bnd, Row row, Row historyRow) throws Exception {
        return new JSONObject().put("field", getFieldName(bnd, (String) row.get("COLUMNNAME"), null))
                .put("previous_value", (row.get("PREV_VALUE") == null) ? JSONObject.NULL : row.get("PREV_VALUE"))
                .put("current_value", (row.get("CURRENT_VALUE") == null) ? JSONObject.NULL : row.get("CURRENT_VALUE"));
    }
}
