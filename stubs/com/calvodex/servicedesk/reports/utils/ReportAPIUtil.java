// Stand-in for the help desk platform's V3 report API; the report renderer is not rebuilt.
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reports (entity report, CustomReports: REPORTNAME, QUERY, FOLDERID, MODULE, OWNERID,
 * IS_PUBLIC). A list holds the reports of getReportScopingCriteria (the public ones and the
 * user's own). The sub-operation execute runs a report of the list (/report/{id}/execute), and
 * execute_query a query given as input ("query"); a query is a SELECT run in a read-only
 * transaction, in which ${account_id} and ${site_id} stand for the user's report properties
 * "<userId>_accountId" and "<userId>_siteId" ("null" or none: NULL). The answer holds the
 * columns and rows; no report is rendered.
 */
public class ReportAPIUtil extends DefaultEntityHandler {

    protected ReportAPIUtil() {
    }

    public APIResult handleOperation(APIRequest apiRequest) throws Exception {
        String operation = apiRequest.convenienceOperationName;
        if ("execute".equals(operation) || "execute_query".equals(operation)) {
            String query;
            if ("execute".equals(operation)) {
                Row report = DataAccess.get("CustomReports", APIFrameworkUtil.mergeCriteria(new Criteria(Column.getColumn("CustomReports", "REPORTID"), apiRequest.entityId, Criteria.EQUAL),
                        getReportScopingCriteria(apiRequest.userId))).getRow("CustomReports");
                if (report == null) {
                    throw new SDPAPIException(4007, "No report " + apiRequest.entityId);
                }
                query = (String) report.get("QUERY");
            } else {
                query = apiRequest.inputData.getInputJSON().optString("query", "");
            }
            return new APIResult(new EntityOrRelationshipResponse(new JSONObject().put("report", run(query, apiRequest.userId))));
        }
        return super.handleOperation(apiRequest);
    }

    public Criteria getCriteriaForGetList(SelectQuery query, ListInfo listInfo, NavigationInfo navigationInfo, Criteria criteria, Entity entity) throws SDPAPIException {
        try {
            return APIFrameworkUtil.mergeCriteria(criteria, getReportScopingCriteria(com.calvodex.sdpod.v3api.APIContext.getLoggedInUserId()));
        } catch (Exception e) {
            throw new SDPAPIException(4000, e.getMessage());
        }
    }

    /** The reports a user sees: the public ones and the user's own. */
    public Criteria getReportScopingCriteria(Long userId) throws Exception {
        return new Criteria(Column.getColumn("CustomReports", "IS_PUBLIC"), Boolean.TRUE, Criteria.EQUAL)
                .or(new Criteria(Column.getColumn("CustomReports", "OWNERID"), userId, Criteria.EQUAL));
    }

    private static JSONObject run(String query, Long userId) throws Exception {
        if (!query.trim().toUpperCase().startsWith("SELECT")) {
            throw new SDPAPIException(4001, "A query report is a SELECT");
        }
        List<Object> params = new ArrayList<>();
        Matcher placeholder = Pattern.compile("\\$\\{(account_id|site_id)\\}").matcher(query);
        StringBuffer sql = new StringBuffer();
        while (placeholder.find()) {
            String stored = ReportUtil.getInstance().getUserReportProperty(userId + ("account_id".equals(placeholder.group(1)) ? "_accountId" : "_siteId"));
            params.add((stored == null || !stored.matches("-?\\d+")) ? null : Long.valueOf(stored));
            placeholder.appendReplacement(sql, "CAST(? AS BIGINT)");
        }
        placeholder.appendTail(sql);
        JSONArray columns = new JSONArray();
        JSONArray rows = new JSONArray();
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            conn.setAutoCommit(false);
            conn.setReadOnly(true);
            try (PreparedStatement stmt = conn.prepareStatement(sql.toString())) {
                for (int i = 0; i < params.size(); i++) {
                    stmt.setObject(i + 1, params.get(i));
                }
                ResultSet rs = stmt.executeQuery();
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    columns.put(md.getColumnLabel(i));
                }
                while (rs.next()) {
                    JSONArray row = new JSONArray();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put((rs.getObject(i) == null) ? JSONObject.NULL : rs.getObject(i));
                    }
                    rows.put(row);
                }
            } finally {
                conn.rollback();
            }
        }
        return new JSONObject().put("columns", columns).put("rows", rows);
    }

}
