// Stand-in for the help desk platform's HdServiceDeskUtil: only the members this code calls.
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpdesk helpers over ServiceDeskUtil: user type, sites (the SDOrganization rows mapped to an
 * account), statuses (StatusDefinition: a status is pending unless its ISPENDING is false),
 * default settings (GlobalConfig category DefaultConfig, "true"/"false"), and the messages of a
 * request (attribute "failureMessages").
 */
public class HdServiceDeskUtil {
    private static HdServiceDeskUtil instance = null;

    public static synchronized HdServiceDeskUtil getInstance() {
        if (instance == null) {
            instance = new HdServiceDeskUtil();
        }
        return instance;
    }

    public static Object getUtilClassInstance(String key, Object defaultValue) throws Exception {
        return ServiceDeskUtil.getUtilClassInstance(key, defaultValue);
    }

    public Long getUserId() {
        return ServiceDeskUtil.getInstance().getUserId();
    }

    /** "Technician" or "Requester" for the signed-in user. */
    public String getUserTypeFromCache() throws Exception {
        return isTechnicianCheck(getUserId()) ? "Technician" : "Requester";
    }

    public Boolean isTechnicianCheck(Long userId) throws Exception {
        return ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
    }

    public boolean isSystemUserInAPI() throws Exception {
        return ServiceDeskUtil.getInstance().isSystemUserInAPI();
    }

    public static void addFailureMessage(HttpServletRequest request, String message, boolean isHtml) {
        ArrayList<String> messages = (ArrayList<String>) request.getAttribute("failureMessages");
        if (messages == null) {
            messages = new ArrayList<>();
            request.setAttribute("failureMessages", messages);
        }
        messages.add(message);
    }

    public boolean isSiteEnabled() {
        return true;
    }

    public Long getRequesterSite(Long userId) throws Exception {
        return ServiceDeskUtil.getInstance().getRequesterSite(userId);
    }

    /** All sites: site id to name. */
    public Map getAllSite() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
        query.addJoin(new Join("SDOrganization", "AccountSiteMapping", new String[]{"ORG_ID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        Map<Long, String> sites = new LinkedHashMap<>();
        Iterator rows = DataAccess.get(query).getRows("SDOrganization");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            sites.put((Long) row.get("ORG_ID"), (String) row.get("NAME"));
        }
        return sites;
    }

    /** Puts the map's entries as [id, name] pairs into the request attribute. */
    public static void getAsArrayList(Map map, HttpServletRequest request, String attribute) {
        ArrayList list = new ArrayList();
        for (Object key : map.keySet()) {
            list.add(new Object[]{key, map.get(key)});
        }
        request.setAttribute(attribute, list);
    }

    /** Puts the values as [value, value] pairs into the request attribute. */
    public static void getAsArrayList(java.util.Vector values, HttpServletRequest request, String attribute) {
        ArrayList list = new ArrayList();
        for (Object value : values) {
            list.add(new Object[]{value, value});
        }
        request.setAttribute(attribute, list);
    }

    /** Puts the map's entries as [id, name] pairs into the request attribute, the default id first when the map holds it. */
    public static void getAsArrayListWithDefault(Map map, HttpServletRequest request, String attribute, Long defaultId) {
        ArrayList list = new ArrayList();
        if (map.containsKey(defaultId)) {
            list.add(new Object[]{defaultId, map.get(defaultId)});
        }
        for (Object key : map.keySet()) {
            if (!key.equals(defaultId)) {
                list.add(new Object[]{key, map.get(key)});
            }
        }
        request.setAttribute(attribute, list);
    }

    public boolean getIsPending(Long statusId) throws Exception {
        Row row = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSID"), statusId, Criteria.EQUAL)).getRow("StatusDefinition");
        return row == null || !Boolean.FALSE.equals(row.get("ISPENDING"));
    }

    public Long getStatusID(String statusName) throws Exception {
        Row row = DataAccess.get("StatusDefinition", new Criteria(Column.getColumn("StatusDefinition", "STATUSNAME"), statusName, Criteria.EQUAL)).getRow("StatusDefinition");
        return (row == null) ? null : (Long) row.get("STATUSID");
    }

    public Object getDefaultConfigValue(String parameter) throws Exception {
        return Boolean.valueOf(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "DefaultConfig"));
    }

    public void populateSystemLog(String module, String subModule, String message, String details, int severity, int type) throws Exception {
        ServiceDeskUtil.getInstance().populateSystemLog(module, subModule, message, details, severity, type);
    }

    // ---- members of 006_com ----

    /** "Technician" or "Requester" for the signed-in user. */
    public String getUserType() throws Exception {
        return getUserTypeFromCache();
    }

    public String getUserName(Long userId) throws Exception {
        return ServiceDeskUtil.getInstance().getUserName(userId);
    }

    public String getSiteName(Long siteId) throws Exception {
        return ServiceDeskUtil.getInstance().getSiteName(siteId);
    }

    public boolean isUserContainsRole(String role) throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole(role);
    }

    public boolean isUserContainsRole(String role, Long userId) throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole(role, userId);
    }

    /** Whether the "all requests" view is switched off: GlobalConfig (Requests, DisableAllRequestsView) "true". */
    public boolean disableAllRequestsView() throws Exception {
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("DisableAllRequestsView", "Requests"));
    }

    /**
     * The additional fields (ColumnAliases) of the table with the values of its row keyed by
     * WORKORDERID: 0 table, 1 aliases, 2 field types, 3 column names, 4 the row's id, 5 field
     * types, 6 values, 7 column name to pick-list values (UDF_PickListValues of the alias row);
     * empty when the table has no fields.
     */
    public java.util.Vector getUDFieldsWithValues(String tableName, String woId) throws Exception {
        java.util.Vector fields = ServiceDeskUtil.getInstance().getUserDefinedFields(tableName);
        if (fields.isEmpty()) {
            return fields;
        }
        java.util.Vector columns = (java.util.Vector) fields.get(3);
        Row row = DataAccess.get(tableName, new com.adventnet.ds.query.Criteria(Column.getColumn(tableName, "WORKORDERID"), Long.valueOf(woId), com.adventnet.ds.query.Criteria.EQUAL)).getRow(tableName);
        java.util.Vector values = new java.util.Vector();
        Map<String, java.util.List<String>> pickLists = new java.util.HashMap<>();
        for (Object column : columns) {
            values.add((row == null || row.get((String) column) == null) ? "" : String.valueOf(row.get((String) column)));
            Row alias = DataAccess.get("ColumnAliases", new com.adventnet.ds.query.Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, com.adventnet.ds.query.Criteria.EQUAL)
                    .and(new com.adventnet.ds.query.Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), column, com.adventnet.ds.query.Criteria.EQUAL))).getRow("ColumnAliases");
            java.util.List<String> options = new ArrayList<>();
            Iterator rows = DataAccess.get("UDF_PickListValues", new com.adventnet.ds.query.Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), alias.get("COLUMNALIASESID"), com.adventnet.ds.query.Criteria.EQUAL)).getRows("UDF_PickListValues");
            while (rows.hasNext()) {
                options.add((String) ((Row) rows.next()).get("VALUE"));
            }
            pickLists.put((String) column, options);
        }
        fields.add(woId);
        fields.add(fields.get(2));
        fields.add(values);
        fields.add(pickLists);
        return fields;
    }

    /** GlobalConfig (DefaultConfig, DisableDefaultRequestTemplate) "true". */
    public boolean isDefaultRequestTemplateDisabled() throws Exception {
        return "true".equals(String.valueOf(getDefaultConfigValue("DisableDefaultRequestTemplate")));
    }

    public boolean isHtmlEnabledForNotification() throws Exception {
        return ServiceDeskUtil.getInstance().isHtmlEnabledForNotification();
    }

    // ---- members of 009_com ----

    /** Adds the message to the session's success messages (attribute successMessages), which a redirect keeps. */
    public static void addSuccessMessageToSession(HttpServletRequest request, String message) {
        addToSession(request, "successMessages", message);
    }

    /** Adds the message to the session's failure messages (attribute failureMessages), which a redirect keeps. */
    public static void addFailureMessageToSession(HttpServletRequest request, String message, Boolean isHtml) {
        addToSession(request, "failureMessages", message);
    }

    private static void addToSession(HttpServletRequest request, String attribute, String message) {
        ArrayList<String> messages = (ArrayList<String>) request.getSession().getAttribute(attribute);
        if (messages == null) {
            messages = new ArrayList<>();
            request.getSession().setAttribute(attribute, messages);
        }
        messages.add(message);
    }
}
