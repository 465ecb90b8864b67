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
}
