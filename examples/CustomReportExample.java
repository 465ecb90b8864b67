import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CustomReportDesigner;
import com.calvodex.mdh.MDHThreadLocal;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Does the part of the platform's custom report builder for the designer conf/util-classes.conf
 * names under CUSTOM_REPORT_DESIGNER (MSPCustomReportDesigner), as the given user, each report
 * scoped to the account and site chosen (account 0: all the user's; site -1: none): a contract
 * report with its chart (the account columns the designer adds to both), its title, a request
 * report and one of the requests whose requester is the report's user (${LOGGEDINUSER} in its
 * own criteria), reports of archived requests, projects, project tasks, survey responses and
 * purchase orders, the language of a billing report, and a sub-report the report shows.
 * Run from server/bin: java -cp ... -Dserver.home=.. CustomReportExample <userId> <accountId> <siteId> <subReportId>
 */
public class CustomReportExample {
    public static void main(String[] args) throws Exception {
        System.out.print(run(args));
        System.exit(0);
    }

    /** What the example prints, a line each. */
    public static String run(String... args) throws Exception {
        StringBuilder out = new StringBuilder();
        Long userId = Long.valueOf(args[0]);
        MDHThreadLocal.setUserId(userId);
        CustomReportDesigner report = designer(userId, "sdp.header.contract", "Contracts", args[1], args[2]);
        SelectQueryImpl sql = report.alterCustomReportSQL(query("MaintenanceContract", "mcdt"), userId);
        // The chart groups the report's rows; the designer adds the module's columns to the report and the chart.
        SelectQueryImpl chart = (SelectQueryImpl) sql.clone();
        chart.getSelectColumns().clear();
        chart.addSelectColumn(Column.getColumn("mcdt", "CONTRACTNAME"));
        chart.setGroupByClause(new GroupByClause(List.of(Column.getColumn("mcdt", "CONTRACTNAME")), null));
        chart.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("mcdt", "CONTRACTNAME"), true));
        report.addMSPAggrigateColumn(sql, chart);
        out.append("designer: ").append(report.getClass().getSimpleName()).append('\n');
        out.append("contracts: ").append(values(sql, "mcdt", "CONTRACTNAME")).append(", their accounts: ").append(values(sql, "ContractAccountMapping", "ACCOUNTID")).append('\n');
        out.append("chart of contracts (name, account, contract): ").append(chartRows(chart)).append('\n');
        out.append("title: ").append(report.getReportTitle(false)).append('\n');
        SelectQueryImpl requests = designer(userId, "sdp.header.requests", "Requests", args[1], args[2]).alterCustomReportSQL(query("WorkOrder", "wo"), userId);
        out.append("requests: ").append(values(requests, "wo", "TITLE")).append('\n');
        SelectQueryImpl mine = query("WorkOrder", "wo");
        mine.addJoin(new Join("WorkOrder", "AaaUser", new String[]{"REQUESTERID"}, new String[]{"USER_ID"}, "wo", "requester", Join.INNER_JOIN));
        mine.setCriteria(new Criteria(Column.getColumn("requester", "FIRST_NAME"), "${LOGGEDINUSER}", Criteria.EQUAL));
        mine = designer(userId, "sdp.header.requests", "My requests", args[1], args[2]).alterCustomReportSQL(mine, userId);
        out.append("requests whose requester is ").append(valueOf(mine.getCriteria(), "FIRST_NAME")).append(": ").append(values(mine, "wo", "TITLE")).append('\n');
        out.append("archived requests: ").append(values(designer(userId, "sdp.archive.arcRequests", "Archived", args[1], args[2])
                .alterCustomReportSQL(query("Arc_WorkOrder", "arcwo"), userId), "arcwo", "TITLE")).append('\n');
        out.append("projects: ").append(values(designer(userId, "sdp.reports.projects", "Projects", args[1], args[2])
                .alterCustomReportSQL(query("ProjectDetails", "projectdet"), userId), "projectdet", "TITLE")).append('\n');
        out.append("project tasks: ").append(values(designer(userId, "projects.tasks", "Tasks", args[1], args[2])
                .alterCustomReportSQL(query("TaskDetails", "taskdet"), userId), "taskdet", "TITLE")).append('\n');
        out.append("survey responses (their requests): ").append(values(designer(userId, "sdp.header.survey", "Surveys", args[1], args[2])
                .alterCustomReportSQL(query("SurveyResponseRequestMapping", "srrm"), userId), "srrm", "WORKORDERID")).append('\n');
        out.append("purchase orders: ").append(values(designer(userId, "sdp.header.purchase", "Purchases", args[1], args[2])
                .alterCustomReportSQL(query("PurchaseOrder", "po"), userId), "po", "PURCHASEORDERID")).append('\n');
        out.append("billing report language: ").append(designer(userId, "sdp.reports.customReport.billingreports", "Bills", args[1], args[2]).getLocale(null)).append('\n');
        try {
            DataObject subReport = report.getSubReport(Long.valueOf(args[3]));
            out.append("sub-report: ").append(subReport.getFirstValue("SubReportDisplayItems", "DISPLAYNAME")).append('\n');
        } catch (Exception e) {
            out.append("sub-report refused: ").append(e.getMessage()).append('\n');
        }
        return out.toString();
    }

    /** A new report of the module (Report_Modules by name) that the user builds. */
    private static CustomReportDesigner designer(Long userId, String module, String title, String accountId, String siteId) throws Exception {
        Object moduleId = DataAccess.get("Report_Modules", new Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), module, Criteria.EQUAL))
                .getFirstValue("Report_Modules", "MODULE_ID");
        Properties props = new Properties();
        props.setProperty("title", title);
        props.setProperty("account_id", accountId);
        props.setProperty("site_id", siteId);
        CustomReportDesigner designer = CustomReportDesigner.newInstance();
        designer.setReportDetails(userId, (Long) moduleId, props);
        return designer;
    }

    /** The report's query of the module's table (under the alias the builder gives it), all its columns. */
    private static SelectQueryImpl query(String table, String alias) {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(table, alias));
        sql.addSelectColumn(Column.getColumn(alias, "*"));
        return sql;
    }

    /** The value the criteria compare the column with (the report's own criterion, its ${LOGGEDINUSER} replaced). */
    private static Object valueOf(Criteria criteria, String column) {
        if (criteria == null) {
            return null;
        }
        if (criteria.getLeftCriteria() == null) {
            return (criteria.getColumn() != null && column.equals(criteria.getColumn().getColumnName())) ? criteria.getValue() : null;
        }
        Object left = valueOf(criteria.getLeftCriteria(), column);
        return (left != null) ? left : valueOf(criteria.getRightCriteria(), column);
    }

    private static List<Object> values(SelectQueryImpl sql, String table, String column) throws Exception {
        List<Object> values = new ArrayList<>();
        Iterator rows = DataAccess.get(sql).getRows(table);
        while (rows.hasNext()) {
            values.add(((Row) rows.next()).get(column));
        }
        return values;
    }

    /** The chart's rows as the report module reads them: each row's values in column order. */
    private static List<List<Object>> chartRows(SelectQueryImpl chart) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(RelationalAPI.getInstance().getSelectSQL(chart))) {
            while (rs.next()) {
                List<Object> row = new ArrayList<>();
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                    row.add(rs.getObject(c));
                }
                rows.add(row);
            }
        }
        return rows;
    }
}
