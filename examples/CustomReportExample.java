import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CustomReportDesigner;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * Does the part of the platform's custom report builder for the designer conf/util-classes.conf
 * names under CUSTOM_REPORT_DESIGNER (MSPCustomReportDesigner), as the given user: a contract report
 * (module sdp.header.contract) scoped to the account and site chosen (account 0: all the user's),
 * its title, the language of a billing report, and a sub-report the report shows.
 * Run from server/bin: java -cp ... -Dserver.home=.. CustomReportExample <userId> <accountId> <siteId> <subReportId>
 */
public class CustomReportExample {
    public static void main(String[] args) throws Exception {
        Long userId = Long.valueOf(args[0]);
        MDHThreadLocal.setUserId(userId);
        CustomReportDesigner report = designer(userId, "sdp.header.contract", "Contracts", args[1], args[2]);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("MaintenanceContract", "mcdt"));
        sql.addSelectColumn(Column.getColumn("mcdt", "*"));
        List<Object> contracts = new ArrayList<>();
        Iterator rows = DataAccess.get(report.alterCustomReportSQL(sql, userId)).getRows("mcdt");
        while (rows.hasNext()) {
            contracts.add(((Row) rows.next()).get("CONTRACTNAME"));
        }
        System.out.println("designer: " + report.getClass().getSimpleName());
        System.out.println("contracts: " + contracts);
        System.out.println("title: " + report.getReportTitle(false));
        System.out.println("billing report language: " + designer(userId, "sdp.reports.customReport.billingreports", "Bills", args[1], args[2]).getLocale(null));
        try {
            DataObject subReport = report.getSubReport(Long.valueOf(args[3]));
            System.out.println("sub-report: " + subReport.getFirstValue("SubReportDisplayItems", "DISPLAYNAME"));
        } catch (Exception e) {
            System.out.println("sub-report refused: " + e.getMessage());
        }
        System.exit(0);
    }

    /** A new report of the module (Report_Modules by name) that the user builds. */
    private static CustomReportDesigner designer(Long userId, String module, String title, String accountId, String siteId) throws Exception {
        Object moduleId = DataAccess.get("Report_Modules", new com.adventnet.ds.query.Criteria(Column.getColumn("Report_Modules", "MODULE_NAME"), module,
                com.adventnet.ds.query.Criteria.EQUAL)).getFirstValue("Report_Modules", "MODULE_ID");
        Properties props = new Properties();
        props.setProperty("title", title);
        props.setProperty("account_id", accountId);
        props.setProperty("site_id", siteId);
        CustomReportDesigner designer = CustomReportDesigner.newInstance();
        designer.setReportDetails(userId, (Long) moduleId, props);
        return designer;
    }
}
