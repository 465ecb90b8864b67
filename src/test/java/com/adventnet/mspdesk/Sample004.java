package com.adventnet.mspdesk;

import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.persistence.cache.CacheManager;

import java.nio.file.Files;
import java.nio.file.Path;

/** Test support of 004_com: the program started on the sample data, with that of examples/sample-data-004.sql. */
public final class Sample004 {
    private static final String TABLES = "Arc_WorkOrder, Arc_WorkOrderAccountMapping, ArchiveLog, LicenseAgreement, AccountGroupsDefinition, AccountGroupsAccountMapping,"
            + " AGUpdateDetails, ReqTemplateAGMapping, ReqTemplateUGMapping, CategoryAGMapping, SubCategoryDefinition, SolutionAccountMapping, SolutionAGMapping,"
            + " ProblemAccountMapping, SolutionToWorkAround, SolutionToResolution, TemplateDefinition, TemplateAccMapping, ChangeTemplate, ChangeTempAccMapping,"
            + " AnnouncementAccountMapping, SCTemplateSLAAssociation, SCTemplateSLAAccMapping, Report_Modules, SubReportDisplayItems, SubReportMapping,"
            + " WorklogBillingStatus";

    /** The program on a copy of the server home, the sample data of the examples laid anew. */
    public static TestServer start(Path home) throws Exception {
        TestServer server = new TestServer(home);
        TestServer.sql("TRUNCATE " + TABLES + "; DELETE FROM GlobalConfig WHERE CATEGORY IN ('DataArchive', 'StrikeBillingRequests', 'BillReportLanguage');"
                + " DELETE FROM Schedule WHERE SCHEDULE_ID = 40");
        for (String data : new String[]{"sample-data-accounts.sql", "sample-data-billing.sql", "sample-data-004.sql"}) {
            TestServer.sql(Files.readString(Path.of("../../examples", data)));
        }
        CacheManager.getCacheRepository().tablesChanged(java.util.List.of("AccountGroupsDefinition"));
        return server;
    }

    /** The first column of the query's first row, or null. */
    public static Object value(String sql, Object... params) throws Exception {
        java.util.List<java.util.List<Object>> rows = TestServer.rows(sql, params);
        return rows.isEmpty() ? null : rows.get(0).get(0);
    }

    /** The stop of the program after the sample logins of sample-data-accounts.sql went (the classes that follow expect those of sample-data.sql). */
    public static void stop(TestServer server) throws Exception {
        TestServer.sql("DELETE FROM AaaLogin WHERE NAME IN ('gus', 'tess')");
        server.stop();
    }
}
