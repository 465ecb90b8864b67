import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;
import com.calvodex.servicedesk.reports.data.MSPReportDataUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Does the part of the reports module for the report data util of conf/util-classes.conf
 * (REPORT_DATA_UTIL), as the given signed-in user: the report folders shown (CustomReport_Folder
 * less the hidden ones), the technicians of the user's technician reports, an API report
 * filtered by site and account with its title, the module of a report column, and the API names
 * of the MSP columns.
 * Run from server/bin: java -cp ... -Dserver.home=.. ReportDataExample <userId> <siteId|null> <accountId|null> <columnId>
 */
public class ReportDataExample {
    public static void main(String[] args) throws Exception {
        MDHThreadLocal.setUserId(Long.valueOf(args[0]));
        MSPReportDataUtil util = MSPReportDataUtil.getInstance();
        System.out.println("hidden folders: " + util.hideReportFoldersBasedOnModules());
        List<Object> shown = new ArrayList<>();
        Iterator rows = DataAccess.get("CustomReport_Folder", util.modifyCriteriaforReportFolders(new Criteria(Column.getColumn("CustomReport_Folder", "FOLDER_ID"), 0L, Criteria.NOT_EQUAL)))
                .getRows("CustomReport_Folder");
        while (rows.hasNext()) {
            shown.add(((Row) rows.next()).get("FOLDER_NAME"));
        }
        System.out.println("folders shown: " + shown);
        System.out.println("technicians of the reports: " + util.getAllAssociatedTechnicians(Long.valueOf(args[0]), "request"));
        APIReportConfig config = new APIReportConfig();
        util.updateAccountSiteInAPIReportConfig(config, args[1], args[2]);
        System.out.println("report filter: site " + config.getFilterSiteID() + ", account " + config.getFilterAccountID());
        System.out.println("title: " + util.handleAccountSiteFilterInReportTitle("Open requests", args[1], args[2]));
        System.out.println("module of column " + args[3] + ": " + util.getColumnModuleID(Long.valueOf(args[3])));
        HashMap<String, HashMap<String, String>> names = new HashMap<>();
        names.put("requests", new HashMap<>());
        names.put("assets", new HashMap<>());
        util.modifyAPINamesForMSP(names);
        System.out.println("API names: " + names);
        System.out.println("account field udf_x: " + util.getAPINameForUDF("udf_x", "AccountAdditionalFields", "requests") + ", request field udf_y: " + util.getAPINameForUDF("udf_y", "WorkOrder_Fields", "requests"));
        System.out.println("N/A names: " + util.getAPINameForNACase("account.country.name") + ", " + util.getAPINameForNACase("account.street"));
        ArrayList<String> aliases = new ArrayList<>();
        util.handleAllowedParentAliasesForRequestMetricsForMSP(aliases);
        System.out.println("parent aliases: " + aliases);
        System.exit(0);
    }
}
