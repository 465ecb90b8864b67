// Stand-in for the help desk platform's AJaxServlet (the web client's lookups): only the members this code calls.
package com.adventnet.servicedesk.servlet;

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
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The platform's lookups of the web client, by the parameter action; the text looked for is the
 * query-string parameter search. Users are AaaUser rows with SDUser (active ones), PortalUsers,
 * their department (UserDepartment, DepartmentDefinition) and mail (AaaContactInfo); lists are
 * HTML ul lists. The query hooks are where a subclass narrows them: a user search
 * (searchUser, searchAllUsers) is narrowed by getSiteCriteria and getModifiedQueryForUserSearch
 * when isRestrictedAccess, each found user's item by getModifiedUserDetails; searchOBOUser by
 * getModifiedQueryForOBOUserSearch with the filter userSearchFilter (GlobalConfig
 * RequesterFeatures/OBOUserSearch, default All); searchRequester by constructSQL;
 * searchReportingTo by getReportingTOSQL (isForTech); searchDeptSite (departments with their
 * site) by getModifiedCriteriaForDeptSiteList; checkUser by getUserIdToFetchUserDetails
 * (accountId) and getValueForCheckUser; getUserDetails (mappedId, reqId, accountId) by
 * getUserDetails; checkReferSite (siteId, configId) by checkReferSite. The platform's own:
 * healthmeter (the server's memory), GetHeaderDetails (the signed-in user), GetRecentItems (the
 * user's RecentItems), usertimezoneoffset (offset, kept in the session), getSMSConfigJSON
 * (GlobalConfig SMSConfig rows), getFOSDetails (FOSNodeDetails rows), exportMickeyList and
 * getMickeyListExportInfo (the list export is no renderer here: the view asked, viewName, is
 * kept in the session and answered), deleteSwInstallation (the SoftwareInstallation row of
 * installationId). Any other action answers 400.
 */
public class AJaxServlet extends HttpServlet {

    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            serve(request, response);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** As doGet, without going through a subclass's doGet (which hands unknown actions back to doPost). */
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        try {
            serve(request, response);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void serve(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String action = String.valueOf(request.getParameter("action")).trim();
        String search = getFromParam(request.getQueryString(), "search");
        if (search == null) {
            search = request.getParameter("search");
        }
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        Object value;
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/plain");
        if ("searchUser".equals(action)) {
            value = getMatchingUsers(search, false, false, request.getParameter("requestFrom"));
        } else if ("searchAllUsers".equals(action)) {
            value = getAllMatchingUsers(search, request);
        } else if ("searchRequester".equals(action)) {
            value = listUsers(constructSQL(search), request.getParameter("module"));
        } else if ("searchOBOUser".equals(action)) {
            String filter = request.getParameter("userSearchFilter");
            if (filter == null) {
                filter = GlobalConfigUtil.getInstance().getGlobalConfigValue("RequesterFeatures", "OBOUserSearch");
            }
            value = listUsers(getModifiedQueryForOBOUserSearch(getMatchingUsersSQL(search), userId, (filter == null) ? "All" : filter), null);
        } else if ("searchReportingTo".equals(action)) {
            value = listUsers(getReportingTOSQL(search, Boolean.parseBoolean(request.getParameter("isForTech"))), null);
        } else if ("searchDeptSite".equals(action)) {
            value = getDeptSiteList(search);
        } else if ("checkUser".equals(action)) {
            String accountId = request.getParameter("accountId");
            value = getValueForCheckUser(search, getUserIdToFetchUserDetails(search, (accountId == null) ? null : Long.valueOf(accountId)), request);
        } else if ("getUserDetails".equals(action)) {
            String accountId = request.getParameter("accountId");
            value = getUserDetails(search, request.getParameter("mappedId"), request.getParameter("reqId"), (accountId == null) ? null : Long.valueOf(accountId), false);
        } else if ("checkReferSite".equals(action)) {
            value = checkReferSite(request);
        } else if ("healthmeter".equalsIgnoreCase(action)) {
            value = new JSONObject().put("freeMemory", Runtime.getRuntime().freeMemory()).put("totalMemory", Runtime.getRuntime().totalMemory());
        } else if ("GetHeaderDetails".equals(action)) {
            value = new JSONObject().put("userId", userId).put("userName", ServiceDeskUtil.getInstance().getUserName(userId)).put("userType", ServiceDeskUtil.getInstance().getUserType(userId));
        } else if ("GetRecentItems".equals(action)) {
            value = new JSONArray(rowValues("RecentItems", new Criteria(Column.getColumn("RecentItems", "USERID"), userId, Criteria.EQUAL), "ITEMID"));
        } else if ("usertimezoneoffset".equals(action)) {
            request.getSession().setAttribute("userTimeZoneOffset", request.getParameter("offset"));
            value = "success";
        } else if ("getSMSConfigJSON".equals(action)) {
            JSONObject config = new JSONObject();
            Iterator rows = DataAccess.get("GlobalConfig", new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SMSConfig", Criteria.EQUAL)).getRows("GlobalConfig");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                config.put((String) row.get("PARAMETER"), row.get("PARAMVALUE"));
            }
            value = config;
        } else if ("getFOSDetails".equals(action)) {
            JSONArray nodes = new JSONArray();
            Iterator rows = DataAccess.get("FOSNodeDetails", (Criteria) null).getRows("FOSNodeDetails");
            while (rows.hasNext()) {
                nodes.put(new JSONObject(((Row) rows.next()).getValues()));
            }
            value = nodes;
        } else if ("exportMickeyList".equals(action)) {
            JSONObject export = new JSONObject().put("viewName", request.getParameter("viewName")).put("exportedTime", System.currentTimeMillis());
            request.getSession().setAttribute("mickeyListExport", export.toString());
            value = "export of " + request.getParameter("viewName");
        } else if ("getMickeyListExportInfo".equals(action)) {
            Object export = request.getSession().getAttribute("mickeyListExport");
            value = (export == null) ? "{}" : export;
        } else if ("deleteSwInstallation".equals(action)) {
            DataAccess.delete(new Criteria(Column.getColumn("SoftwareInstallation", "INSTALLATIONID"), Long.valueOf(request.getParameter("installationId")), Criteria.EQUAL));
            value = "success";
        } else {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown action " + action);
            return;
        }
        PrintWriter out = response.getWriter();
        out.print(value);
        out.close();
    }

    private static java.util.List<Object> rowValues(String table, Criteria criteria, String column) throws Exception {
        java.util.List<Object> values = new java.util.ArrayList<>();
        Iterator rows = DataAccess.get(table, criteria).getRows(table);
        while (rows.hasNext()) {
            values.add(((Row) rows.next()).get(column));
        }
        return values;
    }

    /** The value of the parameter in a query string (URL-decoded), or null. */
    protected String getFromParam(String param, String name) {
        if (param == null) {
            return null;
        }
        for (String pair : param.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** The values of the map as an ul list; an empty map gives one empty item. */
    protected String getAsString(Map map) {
        StringBuilder list = new StringBuilder("<ul>");
        for (Object value : map.values()) {
            list.append("<li>").append(XSSEncoder.getInstance().encodeHTML(String.valueOf(value))).append("</li>");
        }
        return list.append(map.isEmpty() ? "<li></li></ul>" : "</ul>").toString();
    }

    /** The mail addresses (AaaContactInfo.EMAILID) that start with the text, at most ten. */
    protected String getMatchingMailId(String search) throws Exception {
        Map<String, String> mails = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (search != null && !search.isEmpty()) {
            for (Object mail : rowValues("AaaContactInfo", new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), search + "*", Criteria.LIKE, false), "EMAILID")) {
                if (mails.size() < 10) {
                    mails.put((String) mail, (String) mail);
                }
            }
        }
        return getAsString(mails);
    }

    /** The active users whose name starts with the text, with their portal row, department and mail. */
    protected SelectQuery getMatchingUsersSQL(String search) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        query.addJoin(new Join("SDUser", "PortalUsers", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SDUser", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
        query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        query.setCriteria(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), ((search == null) ? "" : search) + "*", Criteria.LIKE, false)
                .and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", Criteria.EQUAL)));
        return query;
    }

    protected String getMatchingUsers(String search, boolean isForTech, boolean fetchAll) throws Exception {
        return getMatchingUsers(search, isForTech, fetchAll, null);
    }

    protected String getMatchingUsers(String search, boolean isForTech, boolean fetchAll, String module) throws Exception {
        SelectQuery query = getMatchingUsersSQL(search);
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        if (isRestrictedAccess(userId)) {
            HttpServletRequest request = (HttpServletRequest) com.adventnet.mspdesk.servlet.MSPCustomThreadLocal.get("HttpServletRequest");
            query = getModifiedQueryForUserSearch(query, getSiteCriteria(userId, request, "DepartmentDefinition", "SITEID", module), userId, module, isForTech);
        }
        return listUsers(query, module);
    }

    /** The users of the text within the sites the request may see. */
    protected String getAllMatchingUsers(String search, HttpServletRequest request) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        SelectQuery query = getModifiedQueryForUserSearch(getMatchingUsersSQL(search), getSiteCriteria(userId, request, "DepartmentDefinition", "SITEID", null), userId, null, false);
        return listUsers(query, null);
    }

    /** The users the query finds, one item each (name, mail and department, as getModifiedUserDetails leaves it). */
    private String listUsers(SelectQuery query, String module) throws Exception {
        DataObject users = DataAccess.get(query);
        StringBuilder list = new StringBuilder("<ul>");
        java.util.Set<Object> seen = new java.util.HashSet<>();
        Iterator rows = users.getRows("AaaUser");
        while (rows.hasNext()) {
            Row user = (Row) rows.next();
            Long id = (Long) user.get("USER_ID");
            if (seen.add(id)) {
                String name = (String) user.get("FIRST_NAME");
                String mail = ServiceDeskUtil.getInstance().getUserEMailID(id);
                String dept = ServiceDeskUtil.getInstance().getUserDeptName(id);
                String item = "<li>" + XSSEncoder.getInstance().encodeHTML(name) + "<span class=\"informal\">" + XSSEncoder.getInstance().encodeHTML((mail == null) ? "" : mail) + "</span></li>";
                list.append(getModifiedUserDetails(item, name, mail, dept, id));
            }
        }
        return list.append(seen.isEmpty() ? "<li></li></ul>" : "</ul>").toString();
    }

    /** The departments (with their site) named like the text; the query holds AccountSiteMapping. */
    private String getDeptSiteList(String search) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        query.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
        query.addJoin(new Join("DepartmentDefinition", "SDOrganization", new String[]{"SITEID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
        query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        query.setCriteria(getModifiedCriteriaForDeptSiteList(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), ((search == null) ? "" : search) + "*", Criteria.LIKE, false)));
        DataObject depts = DataAccess.get(query);
        Map<String, String> list = new TreeMap<>();
        Iterator rows = depts.getRows("DepartmentDefinition");
        while (rows.hasNext()) {
            Row dept = (Row) rows.next();
            Row site = depts.getRow("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), dept.get("SITEID"), Criteria.EQUAL));
            String name = dept.get("DEPTNAME") + ", " + ((site == null) ? "" : site.get("NAME"));
            list.put(name, name);
        }
        return getAsString(list);
    }

    /** The user of the name (the first by id), or null. */
    protected Long getUserIdToFetchUserDetails(String user, Long accountID) throws Exception {
        SelectQuery query = getMatchingUsersSQL(user);
        query.setCriteria(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), user, Criteria.EQUAL, false));
        Row row = DataAccess.get(query).getRow("AaaUser");
        return (row == null) ? null : (Long) row.get("USER_ID");
    }

    /** {USER_USERID, USER_NAME, USER_EMAIL, USER_DEPTID, USER_DEPTNAME, USER_SITEID, USER_SITENAME} of the user (of userID, else of the name); {USER_SITEID: "NOT_IN_SITE"} for none. */
    protected String getUserDetails(String user, String mappedId, String userID, Long accountID, boolean fetchAll) throws Exception {
        Long userId = (userID != null && userID.matches("\\d+")) ? Long.valueOf(userID) : getUserIdToFetchUserDetails(user, accountID);
        if (userId == null) {
            return "{USER_SITEID: \"NOT_IN_SITE\"}";
        }
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        Long siteId = sdUtil.getUserSite(userId);
        JSONObject details = new JSONObject().put("USER_USERID", userId).put("USER_NAME", sdUtil.getUserName(userId)).put("USER_EMAIL", String.valueOf(sdUtil.getUserEMailID(userId)))
                .put("USER_DEPTID", String.valueOf(sdUtil.getUserDeptID(userId))).put("USER_DEPTNAME", String.valueOf(sdUtil.getUserDeptName(userId)))
                .put("USER_SITEID", (siteId == null) ? "NOT_IN_SITE" : siteId.toString()).put("USER_SITENAME", (siteId == null) ? "" : sdUtil.getSiteName(siteId));
        return details.toString();
    }

    /** A found user's list item; the platform's is as built. */
    protected String getModifiedUserDetails(String userDetails, String usrName, String mail, String dept, Long userId) throws Exception {
        return userDetails;
    }

    /** The active users whose name starts with the text. */
    public SelectQuery constructSQL(String str) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        query.setCriteria(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), ((str == null) ? "" : str) + "*", Criteria.LIKE, false));
        return query;
    }

    /** The users the signed-in user may pick as reporting to: active ones named like the text. */
    protected SelectQuery getReportingTOSQL(String searchText, boolean isFortech) throws Exception {
        SelectQuery query = constructSQL(searchText);
        query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", Criteria.EQUAL)));
        return query;
    }

    /** {SITEREFERID} of the site of siteId whose settings of configId (default 4) it refers to another site for; -1 for none. */
    public JSONObject checkReferSite(HttpServletRequest request) throws Exception {
        Long siteId = Long.valueOf(request.getParameter("siteId"));
        int configId = (request.getParameter("configId") == null) ? 4 : Integer.parseInt(request.getParameter("configId"));
        Long referred = AdminOperationalUtil.getInstance().getReferedSiteID(siteId, configId);
        return new JSONObject().put("SITEREFERID", (referred == null || referred.equals(siteId)) ? -1L : referred);
    }

    protected boolean isRestrictedAccess(Long loggedUserID) throws Exception {
        return ServiceDeskUtil.getInstance().isRestrictedAccess();
    }

    /** The sites the user sees: the column of the table in them. */
    protected Criteria getSiteCriteria(Long loggedUserID, HttpServletRequest req, String tableName, String columnName, String module) throws Exception {
        return ServiceDeskUtil.getInstance().getSiteCriteria(loggedUserID, tableName, columnName, module);
    }

    protected SelectQuery getModifiedQueryForUserSearch(SelectQuery sq, Criteria siteCriteria, Long loggedUserID, String module, boolean isForTech) throws Exception {
        sq.setCriteria(sq.getCriteria().and(siteCriteria));
        return sq;
    }

    protected SelectQuery getModifiedQueryForOBOUserSearch(SelectQuery sq, Long loggedUserID, String userSearchFltr) throws Exception {
        return sq;
    }

    protected Criteria getModifiedCriteriaForDeptSiteList(Criteria searchCri) throws Exception {
        return searchCri;
    }

    protected String getValueForCheckUser(String search, Long userID, HttpServletRequest request) throws Exception {
        return String.valueOf(userID != null);
    }

    protected void printUnauthorizedAccess(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.sendError(HttpServletResponse.SC_FORBIDDEN);
    }

    protected void printUnauthorizedHTTPAccess(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }
}
