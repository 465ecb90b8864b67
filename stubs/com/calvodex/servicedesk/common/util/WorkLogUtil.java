// Stand-in for the help desk platform's WorkLogUtil (the worklog engine): only the members this code calls.
package com.calvodex.servicedesk.common.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Worklogs (ChargesTable) of requests, tasks, problems and changes (their link tables
 * WorkOrderToCharge, TaskToCharge, ProblemToCharge, ChangeToCharge): add, edit, view, delete
 * and list. A form is filled from the request by getWorkLoghtmlTOJForm (parameter to form
 * property) and written to the rows by getWorkLogDBTOJForm ("Table:COLUMN" to form property;
 * "uvhFKList": the columns that hold the new worklog's CHARGEID); a view fills the form from
 * the rows by the same map. A build changes the steps by overriding them; getInstance()
 * answers the class registered under WORKLOG_UTIL.
 */
public class WorkLogUtil {
    /** The link table of each entity and its column of the entity's id. */
    private static final Map<String, String[]> LINKS = new LinkedHashMap<>();

    static {
        LINKS.put("request", new String[]{"WorkOrderToCharge", "WORKORDERID"});
        LINKS.put("task", new String[]{"TaskToCharge", "TASKID"});
        LINKS.put("problem", new String[]{"ProblemToCharge", "PROBLEMID"});
        LINKS.put("change", new String[]{"ChangeToCharge", "CHANGEID"});
    }

    public static WorkLogUtil getInstance() throws Exception {
        WorkLogUtil util = (WorkLogUtil) ServiceDeskUtil.getUtilClassInstance("WORKLOG_UTIL", null);
        return (util == null) ? new WorkLogUtil() : util;
    }

    protected WorkLogForm getWorkLogForm() throws Exception {
        return new WorkLogForm();
    }

    // ---- the flows of the worklog pages ----

    /** Adds the worklog the request describes; null when it is refused (the messages say why). */
    public WorkLogForm addWorkLog(SDRequestWrapper request) throws Exception {
        WorkLogForm form = getWorkLogForm();
        try {
            loadInitialParametersFromRequest(form, request);
            loadHTMLTOJForm(form, request);
            if (!checkEntries(form, request, null)) {
                return null;
            }
            checkWorkLogTech_TotalCharges(form);
            addWorkLogToDB(form);
        } catch (Exception e) {
            handleAddWorkLogException(request, e);
            return null;
        }
        MessageUtil.getInstance().appendMessageForm(request, MessageUtil.getInstance().constructMSGForm("success", "sdp.worklog.add.successmessage"));
        return form;
    }

    /** Saves the request's changes to the worklog; null when they are refused. */
    public WorkLogForm updateWorkLog(Long worklogId, SDRequestWrapper request) throws Exception {
        WorkLogForm form = viewWorkLog(worklogId);
        DataObject dob = getWorkLogDO(worklogId);
        if (!checkWorkLogPermissions(form, "Edit", request)) {
            MessageUtil.getInstance().appendMessageForm(request, MessageUtil.getInstance().constructMSGForm("error", "sdp.common.operation.autherror", new String[]{String.valueOf(worklogId)}));
            return null;
        }
        try {
            loadHTMLTOJForm(form, request);
            if (!checkEntries(form, request, dob)) {
                return null;
            }
            if (isTimesheetRelatedFieldsChanged(form, dob)) {
                checkWorkLogTech_TotalCharges(form);
            }
            updateWorkLogTODB(dob, form);
        } catch (Exception e) {
            MessageUtil.getInstance().handleServiceDeskException(request, e);
            return null;
        }
        MessageUtil.getInstance().appendMessageForm(request, MessageUtil.getInstance().constructMSGForm("success", "sdp.worklog.update.successmessage"));
        return form;
    }

    private boolean checkEntries(WorkLogForm form, SDRequestWrapper request, DataObject dob) throws Exception {
        if (!verifyTimeFields(form, request, dob) || !validateWorklogFormEntries(form, request, dob)) {
            MessageUtil.getInstance().appendMessageForm(request, MessageUtil.getInstance().constructMSGForm("error", "sdp.worklog.invalid.entries"));
            return false;
        }
        return true;
    }

    /** The worklog's form, as its view shows it. */
    public WorkLogForm viewWorkLog(Long worklogId) throws Exception {
        DataObject dob = getWorkLogDO(worklogId);
        if (!dob.containsTable("ChargesTable")) {
            throw new Exception("No worklog " + worklogId);
        }
        WorkLogForm form = getWorkLogForm();
        for (Map.Entry<String, String[]> link : LINKS.entrySet()) {
            Row row = dob.getRow(link.getValue()[0]);
            if (row != null && row.get(link.getValue()[1]) != null && form.getAssociatedEntity() == null) {
                form.setAssociatedEntity(link.getKey());
                form.setAssociatedEntityID(String.valueOf(row.get(link.getValue()[1])));
            }
        }
        form.setChargeid(worklogId);
        loadViewWorkLogForm(dob, form);
        return form;
    }

    /** Deletes the worklog where the signed-in user may; false when not. */
    public boolean removeWorkLog(Long worklogId, SDRequestWrapper request) throws Exception {
        WorkLogForm form = viewWorkLog(worklogId);
        if (!checkWorkLogPermissions(form, "Delete", request)) {
            MessageUtil.getInstance().appendMessageForm(request, MessageUtil.getInstance().constructMSGForm("error", "sdp.common.operation.autherror", new String[]{String.valueOf(worklogId)}));
            return false;
        }
        deleteWorkLog(worklogId, form);
        return true;
    }

    /** The rows of the worklog. */
    public DataObject getWorkLogDO(Long worklogId) throws Exception {
        SelectQuery query = getWorkLogSelectQuery();
        query.setCriteria(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), worklogId, Criteria.EQUAL));
        return DataAccess.get(query);
    }

    /** Whether the signed-in user may do the operation on the worklog: an SDAdmin, or its technician. */
    protected boolean checkWorkLogPermissions(WorkLogForm form, String operation, SDRequestWrapper request) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || (userId != null && userId.equals(form.getTechnicianid()));
    }

    // ---- the steps a build may change ----

    protected void loadInitialParametersFromRequest(WorkLogForm form, SDRequestWrapper request) throws Exception {
        form.setAssociatedEntity(request.getParameter("associatedEntity"));
        form.setAssociatedEntityID(request.getParameter("associatedEntityID"));
    }

    /** Sets each form property of getWorkLoghtmlTOJForm whose parameter the request gives. */
    protected void loadHTMLTOJForm(WorkLogForm form, SDRequestWrapper request) throws Exception {
        Map htmlTOJForm = getWorkLoghtmlTOJForm();
        for (Object name : htmlTOJForm.keySet()) {
            String value = request.getParameter((String) name);
            if (value != null) {
                setProperty(form, (String) htmlTOJForm.get(name), value);
            }
        }
    }

    /** Request parameter to form property. */
    public Map getWorkLoghtmlTOJForm() throws Exception {
        Map<String, String> map = new HashMap<>();
        map.put("technicianid", "Technicianid");
        map.put("description", "Description");
        map.put("worklogtypeid", "Worklogtypeid");
        map.put("hours", "Hours");
        map.put("minutes", "Minutes");
        map.put("ts_starttime", "Ts_starttime");
        map.put("ts_endtime", "Ts_endtime");
        map.put("other_charge", "Other_charge");
        map.put("total_charge", "Total_charge");
        map.put("udf_fields", "UDFFields");
        return map;
    }

    /** "Table:COLUMN" to form property. */
    public Hashtable getWorkLogDBTOJForm() throws Exception {
        Hashtable<String, Object> hash = new Hashtable<>();
        hash.put("ChargesTable:CHARGEID", "Chargeid");
        hash.put("ChargesTable:TECHNICIANID", "Technicianid");
        hash.put("ChargesTable:DESCRIPTION", "Description");
        hash.put("ChargesTable:WORKLOGTYPEID", "Worklogtypeid");
        hash.put("ChargesTable:TIMESPENT", "Timespent");
        hash.put("ChargesTable:TS_STARTTIME", "Ts_starttime");
        hash.put("ChargesTable:TS_ENDTIME", "Ts_endtime");
        hash.put("ChargesTable:CREATEDTIME", "Createdtime");
        hash.put("ChargesTable:OTHER_CHARGE", "Other_charge");
        hash.put("ChargesTable:TOTAL_CHARGE", "Total_charge");
        return hash;
    }

    /**
     * The time spent is the form's (getNewTechTimeSpentFromForm). False when the end is before
     * the start, or no time is given and none may be left out.
     */
    protected Boolean verifyTimeFields(WorkLogForm form, SDRequestWrapper request, DataObject dob) throws Exception {
        if (form.getTs_starttime() != null && form.getTs_endtime() != null && form.getTs_endtime() < form.getTs_starttime()) {
            return false;
        }
        Long time = getNewTechTimeSpentFromForm(form);
        if (time == null) {
            if (!allowNullTimeEntry(form)) {
                return false;
            }
            time = 0L;
        }
        form.setTimespent(time);
        return true;
    }

    /** A worklog needs a technician. */
    protected Boolean validateWorklogFormEntries(WorkLogForm form, SDRequestWrapper request, DataObject dob) throws Exception {
        return form.getTechnicianid() != null;
    }

    /** A worklog without a time is refused. */
    protected boolean allowNullTimeEntry(WorkLogForm form) throws Exception {
        return false;
    }

    /** Whether the technician or the time differs from the stored worklog. */
    protected boolean isTimesheetRelatedFieldsChanged(WorkLogForm form, DataObject dob) throws Exception {
        Row row = (dob == null) ? null : dob.getRow("ChargesTable");
        if (row == null) {
            return true;
        }
        return !String.valueOf(form.getTechnicianid()).equals(String.valueOf(row.get("TECHNICIANID")))
                || !String.valueOf(form.getTimespent()).equals(String.valueOf(row.get("TIMESPENT")))
                || !String.valueOf(form.getTs_starttime()).equals(String.valueOf(row.get("TS_STARTTIME")))
                || !String.valueOf(form.getTs_endtime()).equals(String.valueOf(row.get("TS_ENDTIME")));
    }

    /** The time the form gives: the hours and minutes typed, else from start to end, else its time spent. */
    protected Long getNewTechTimeSpentFromForm(WorkLogForm form) throws Exception {
        if (form.getHours() != null || form.getMinutes() != null) {
            return ((form.getHours() == null) ? 0L : form.getHours()) * 3600000L + ((form.getMinutes() == null) ? 0L : form.getMinutes()) * 60000L;
        }
        if (form.getTs_starttime() != null && form.getTs_endtime() != null) {
            return form.getTs_endtime() - form.getTs_starttime();
        }
        return form.getTimespent();
    }

    /** Users who may not see costs per hour get the total computed: other charges and the technician's cost for the time. */
    protected void checkWorkLogTech_TotalCharges(WorkLogForm form) throws Exception {
        if (!CommonUtil.getInstance().isAllowedToViewCostPerHour() && form.getTechnicianid() != null) {
            ArrayList techs = new ArrayList();
            techs.add(form.getTechnicianid());
            Double perHour = (Double) CommonUtil.getInstance().getUserCostMap(techs).get(form.getTechnicianid());
            form.setTotal_charge(form.getOther_charge() + perHour * form.getTimespent() / 3600000.0);
        }
    }

    /** Writes the new worklog (getAddWorkLogDO); the form gets its CHARGEID. */
    protected void addWorkLogToDB(WorkLogForm form) throws Exception {
        if (form.getCreatedtime() == null) {
            form.setCreatedtime(System.currentTimeMillis());
        }
        DataObject dob = getAddWorkLogDO(form);
        DataAccess.add(dob);
        Object chargeId = dob.getFirstValue("ChargesTable", "CHARGEID");
        form.setChargeid(Long.valueOf(String.valueOf(chargeId)));
    }

    /** The rows of a new worklog: those of getWorkLogDBTOJForm and the entity's link. */
    protected DataObject getAddWorkLogDO(WorkLogForm form) throws Exception {
        UniqueValueHolder chargeId = new UniqueValueHolder("ChargesTable", "CHARGEID");
        Map<String, Row> rows = new LinkedHashMap<>();
        Row charge = new Row("ChargesTable");
        charge.set("CHARGEID", chargeId);
        rows.put("ChargesTable", charge);
        Hashtable map = getWorkLogDBTOJForm();
        List<String> fkColumns = fkColumns(map);
        for (Object key : map.keySet()) {
            if ("uvhFKList".equals(key) || "ChargesTable:CHARGEID".equals(key)) {
                continue;
            }
            String[] tableColumn = ((String) key).split(":");
            Row row = rows.computeIfAbsent(tableColumn[0], Row::new);
            row.set(tableColumn[1], fkColumns.contains(key) ? chargeId : getProperty(form, (String) map.get(key)));
        }
        String[] link = LINKS.get(form.getAssociatedEntity());
        if (link != null) {
            Row row = new Row(link[0]);
            row.set("CHARGEID", chargeId);
            row.set(link[1], form.getAssociatedEntityID());
            rows.put(link[0], row);
        }
        DataObject dob = DataAccess.constructDataObject();
        for (Row row : rows.values()) {
            dob.addRow(row);
        }
        return dob;
    }

    /** Writes the changed worklog (getUpdateWorkLogDO). */
    public void updateWorkLogTODB(DataObject dob, WorkLogForm form) throws Exception {
        DataAccess.update(getUpdateWorkLogDO(dob, form));
    }

    protected DataObject getUpdateWorkLogDO(DataObject dob, WorkLogForm form) throws Exception {
        return getUpdateWorkLogDO(dob, form, true);
    }

    /** The stored rows with the form's values; addMissing adds a row for a mapped table the worklog has none of. */
    protected DataObject getUpdateWorkLogDO(DataObject dob, WorkLogForm form, boolean addMissing) throws Exception {
        Hashtable map = getWorkLogDBTOJForm();
        List<String> fkColumns = fkColumns(map);
        Map<String, Row> added = new HashMap<>();
        for (Object key : map.keySet()) {
            if ("uvhFKList".equals(key)) {
                continue;
            }
            String[] tableColumn = ((String) key).split(":");
            Row row = dob.getRow(tableColumn[0]);
            if (row == null && addMissing) {
                row = added.computeIfAbsent(tableColumn[0], Row::new);
            }
            if (row != null) {
                row.set(tableColumn[1], fkColumns.contains(key) ? form.getChargeid() : getProperty(form, (String) map.get(key)));
            }
        }
        for (Row row : added.values()) {
            dob.addRow(row);
        }
        return dob;
    }

    private static List<String> fkColumns(Hashtable map) {
        List<String> columns = new ArrayList<>();
        if (map.get("uvhFKList") != null) {
            for (String column : (String[]) map.get("uvhFKList")) {
                columns.add(column);
            }
        }
        return columns;
    }

    /** Fills the form from the worklog's rows by getWorkLogDBTOJForm; a worklog billed under a contract is in contract. */
    public void loadViewWorkLogForm(DataObject dob, WorkLogForm form) throws Exception {
        Hashtable map = getWorkLogDBTOJForm();
        for (Object key : map.keySet()) {
            if ("uvhFKList".equals(key)) {
                continue;
            }
            String[] tableColumn = ((String) key).split(":");
            Row row = dob.getRow(tableColumn[0]);
            if (row != null && row.get(tableColumn[1]) != null) {
                setProperty(form, (String) map.get(key), row.get(tableColumn[1]));
            }
        }
        Row contract = dob.getRow("WorklogToContract");
        form.setInContract(contract != null && contract.get("CONTRACTID") != null);
    }

    /** Deletes the worklog: its links and its ChargesTable row (the rows that refer to it go with it). */
    public void deleteWorkLog(Long worklogId, WorkLogForm form) throws Exception {
        for (String[] link : LINKS.values()) {
            DataAccess.delete(new Criteria(Column.getColumn(link[0], "CHARGEID"), worklogId, Criteria.EQUAL));
        }
        DataAccess.delete(new Criteria(Column.getColumn("ChargesTable", "CHARGEID"), worklogId, Criteria.EQUAL));
    }

    public void handleAddWorkLogException(SDRequestWrapper request, Exception e) throws Exception {
        MessageUtil.getInstance().handleServiceDeskException(request, e);
    }

    /** The checks of a worklog add or update made through the API: none in the base. */
    public void validateV3WorkLogOperation(SDPAPIForm apiForm) throws Exception {
    }

    // ---- queries ----

    public SelectQuery getWorkLogSelectQuery() throws Exception {
        return getWorkLogSelectQuery((String) null);
    }

    /** ChargesTable with the links of every entity; for one entity, only its worklogs. */
    public SelectQueryImpl getWorkLogSelectQuery(String associatedEntity) throws Exception {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("ChargesTable"));
        query.addSelectColumn(Column.getColumn("ChargesTable", "*"));
        for (Map.Entry<String, String[]> link : LINKS.entrySet()) {
            if (associatedEntity == null || link.getKey().equals(associatedEntity)) {
                query.addJoin(new Join("ChargesTable", link.getValue()[0], new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, (associatedEntity == null) ? Join.LEFT_JOIN : Join.INNER_JOIN));
                query.addSelectColumn(Column.getColumn(link.getValue()[0], "*"));
            }
        }
        return query;
    }

    /** The worklogs of the entity (all of its kind when the id is null), newest first; isTaskIDEnabled adds the task of each. */
    public SelectQuery getWorkLogListSQL(String associatedEntity, Long associatedEntityID, boolean isTaskIDEnabled, String from) throws Exception {
        SelectQueryImpl query = getWorkLogSelectQuery(associatedEntity);
        String[] link = LINKS.get(associatedEntity);
        if (isTaskIDEnabled && !"task".equals(associatedEntity)) {
            query.addJoin(new Join("ChargesTable", "TaskToCharge", new String[]{"CHARGEID"}, new String[]{"CHARGEID"}, Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("TaskToCharge", "TASKID"));
        }
        if (link != null && associatedEntityID != null) {
            query.setCriteria(new Criteria(Column.getColumn(link[0], link[1]), associatedEntityID, Criteria.EQUAL));
        }
        return query;
    }

    /** The list query as the list shows it. */
    public SelectQuery getWLogListSQL(String associatedEntity, Long associatedEntityID, SelectQuery query) throws Exception {
        query.addSortColumn(new SortColumn(Column.getColumn("ChargesTable", "CREATEDTIME"), false));
        return query;
    }

    /** Worklog type name to id. */
    public Map getAllWorkLogTypesRevMap() throws Exception {
        Map<String, Long> types = new HashMap<>();
        Iterator rows = DataAccess.get("WorkLogTypeDefinition", (Criteria) null).getRows("WorkLogTypeDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            types.put((String) row.get("NAME"), (Long) row.get("WORKLOGTYPEID"));
        }
        return types;
    }

    /** The rows of a list query, each by column label (lower case; the last value that is not null, such as a computed column's). */
    public static JSONArray listRows(SelectQuery query) throws Exception {
        RelationalAPI api = RelationalAPI.getInstance();
        JSONArray rows = new JSONArray();
        try (Connection conn = api.getConnection()) {
            List<Object> params = new ArrayList<>();
            try (PreparedStatement ps = conn.prepareStatement(api.getSelectSQL(query, api.getSelectColumns(conn, query), params))) {
                for (int i = 0; i < params.size(); i++) {
                    ps.setObject(i + 1, params.get(i));
                }
                try (ResultSet rs = ps.executeQuery()) {
                    ResultSetMetaData md = rs.getMetaData();
                    while (rs.next()) {
                        JSONObject row = new JSONObject();
                        for (int i = 1; i <= md.getColumnCount(); i++) {
                            String label = md.getColumnLabel(i).toLowerCase();
                            if (rs.getObject(i) != null) {
                                row.put(label, rs.getObject(i));
                            }
                        }
                        rows.put(row);
                    }
                }
            }
        }
        return rows;
    }

    // ---- form properties ----

    /** Sets the form property (setP) from a value, converted to the setter's type. */
    protected static void setProperty(Object form, String property, Object value) throws Exception {
        for (Method method : form.getClass().getMethods()) {
            if (method.getName().equals("set" + property) && method.getParameterCount() == 1) {
                method.invoke(form, convert(value, method.getParameterTypes()[0]));
                return;
            }
        }
    }

    protected static Object getProperty(Object form, String property) throws Exception {
        return form.getClass().getMethod("get" + property).invoke(form);
    }

    private static Object convert(Object value, Class<?> type) {
        String text = (value == null) ? null : value.toString().trim();
        boolean empty = text == null || text.isEmpty() || "null".equals(text);
        if (type == String.class) {
            return (value == null) ? null : value.toString();
        } else if (type == Long.class || type == long.class) {
            return empty ? (type == long.class ? 0L : null) : Long.valueOf(text);
        } else if (type == Double.class || type == double.class) {
            return empty ? (type == double.class ? 0.0 : null) : Double.valueOf(text);
        } else if (type == Boolean.class || type == boolean.class) {
            return empty ? (type == boolean.class ? false : null) : ("true".equalsIgnoreCase(text) || "on".equalsIgnoreCase(text));
        }
        return value;
    }

    /** The form's properties (its getters) as JSON. */
    public static JSONObject toJSON(Object form) throws Exception {
        JSONObject json = new JSONObject();
        for (Method method : form.getClass().getMethods()) {
            if (method.getName().startsWith("get") && method.getParameterCount() == 0 && !"getClass".equals(method.getName())) {
                Object value = method.invoke(form);
                json.put(method.getName().substring(3), (value == null) ? JSONObject.NULL : value);
            }
        }
        return json;
    }
}
