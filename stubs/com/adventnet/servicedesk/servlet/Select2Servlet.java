// Stand-in for the help desk platform's Select2Servlet (data of Select2 dropdowns): only the members this code calls.
package com.adventnet.servicedesk.servlet;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Column;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.Select2Util;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers a dropdown's request: the dropdown's settings come as one JSON object in the
 * parameter params (module and the rest); searchText, page, per_page and callback are request
 * parameters. The platform's modules here: group (all support groups), user (users to pick,
 * through getUserJSON; params ids, siteId, deptId, excludeTech, entityName, parentEntityName,
 * parentEntityId), and any other answers no entries.
 */
public class Select2Servlet extends HttpServlet {

    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        res.setContentType("application/json");
        res.setCharacterEncoding("UTF-8");
        PrintWriter out = res.getWriter();
        try {
            String params = req.getParameter("params");
            process(req, new JSONObject(params == null ? "{}" : params), out, new SDResourceBundle(ResourcesUtil.getInstance().getResourceBundle(req)));
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doGet(req, res);
    }

    protected void process(HttpServletRequest req, JSONObject params, PrintWriter out, SDResourceBundle bundle) throws Exception {
        String module = params.optString("module");
        String callback = req.getParameter("callback");
        String search = req.getParameter("searchText");
        if ("user".equals(module)) {
            int page = (req.getParameter("page") == null) ? 1 : Math.max(1, Integer.parseInt(req.getParameter("page")));
            int perPage = (req.getParameter("per_page") == null) ? 25 : Integer.parseInt(req.getParameter("per_page"));
            String ids = params.optString("ids", "");
            JSONArray users = getUserJSON(ids.isEmpty() ? null : ids.split(","), search, perPage, page - 1, optLong(params, "siteId"), optLong(params, "deptId"),
                    true, null, new ArrayList<String>(), params.optBoolean("excludeTech", false), params.optString("entityName", null),
                    params.optString("parentEntityName", null), optLong(params, "parentEntityId"), false, req);
            out.println(callback == null ? users.toString() : callback + "(" + users + ")");
            return;
        }
        Map<Object, Object> list = new LinkedHashMap<>();
        if ("group".equals(module)) {
            Iterator rows = DataAccess.get("QueueDefinition", (Criteria) null).getRows("QueueDefinition");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                if (matches((String) row.get("QUEUENAME"), search)) {
                    list.put(row.get("QUEUEID"), row.get("QUEUENAME"));
                }
            }
        }
        String json = Select2Util.getInstance().constructJSONData(list, false);
        out.println(callback == null ? json : callback + "(" + json + ")");
    }

    /** The users to pick: all users (no account limit). */
    protected JSONArray getUserJSON(String[] ids, String searchTerm, int perPage, int pagesToSkip, Long siteId, Long deptId,
            boolean restrictAccess, String siteFilterBehaviour, List<String> searchOptions, boolean excludeTech,
            String entityName, String parentEntityName, Long parentEntityId, boolean addLoggedInTech,
            HttpServletRequest req) throws Exception {
        return ServiceDeskUtil.getInstance().getAllUserToSelect(ids, searchTerm, perPage, pagesToSkip, siteId, deptId, restrictAccess,
                siteFilterBehaviour, searchOptions, excludeTech, entityName, parentEntityName, parentEntityId, addLoggedInTech, null);
    }

    /** The entries of params.defaultDropdownData (id to text) that match the search. */
    protected Map getSelectListForDefaultDropDown(JSONObject params, String page, String searchText) {
        Map<Object, Object> list = new LinkedHashMap<>();
        JSONObject data = params.optJSONObject("defaultDropdownData");
        if (data != null) {
            for (String id : data.keySet()) {
                if (matches(data.optString(id), searchText)) {
                    list.put(id, data.optString(id));
                }
            }
        }
        return list;
    }

    /** The sites (AccountSiteMapping, names from SDOrganization), site id to name, at most maxCount, named like searchText. */
    protected Map allSitesToSelect(String searchText, JSONObject params, Long maxCount) throws Exception {
        Map<Long, String> sites = new LinkedHashMap<>();
        Iterator rows = DataAccess.get("AccountSiteMapping", (Criteria) null).getRows("AccountSiteMapping");
        while (rows.hasNext() && sites.size() < maxCount) {
            Long siteId = (Long) ((Row) rows.next()).get("SITEID");
            Row site = DataAccess.get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, Criteria.EQUAL)).getRow("SDOrganization");
            if (site != null && matches((String) site.get("NAME"), searchText)) {
                sites.put(siteId, (String) site.get("NAME"));
            }
        }
        return sites;
    }

    private static boolean matches(String text, String search) {
        return search == null || (text != null && text.toLowerCase(Locale.ROOT).contains(search.toLowerCase(Locale.ROOT)));
    }

    private static Long optLong(JSONObject params, String key) {
        return (params.has(key) && !params.isNull(key)) ? Long.valueOf(params.get(key).toString()) : null;
    }
}
