/*
 * Tests the report-data utility registered under REPORT_DATA_UTIL against a test server loaded
 * with the account and billing sample SQL. It covers hiding of report folders, the technician list
 * a report may cover, account and site filters and titles for API reports, column-to-module lookup
 * and the API names given to MSP columns. Teardown deletes two logins so that test classes running
 * later see the user set they expect.
 */
package com.calvodex.servicedesk.reports.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.persistence.DataAccess;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.reports.apifw.config.APIReportConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The report data util of REPORT_DATA_UTIL as the reports module calls it (ReportDataExample). */
class MSPReportDataUtilTest {
    @TempDir
    static Path home;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(home);
        for (String data : new String[]{"sample-data-accounts.sql", "sample-data-billing.sql"}) {
            // The path is resolved against the working directory, so the tests must run from a
            // directory two levels below the one holding the examples folder.
            TestServer.sql(Files.readString(Path.of("../../examples", data)));
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // The logins of sample-data-accounts.sql go: the classes that follow expect those of sample-data.sql.
        TestServer.sql("DELETE FROM AaaLogin WHERE NAME IN ('gus', 'tess')");
        server.stop();
    }

    @AfterEach
    void thread() {
        MDHThreadLocal.clear();
    }

    private static MSPReportDataUtil util() throws Exception {
        // The cast fails with ClassCastException unless the utility registered under this key is
        // the MSP implementation.
        return (MSPReportDataUtil) com.adventnet.servicedesk.utils.ServiceDeskUtil.getUtilClassInstance("REPORT_DATA_UTIL", null);
    }

    @Test
    void foldersOfDisabledFeaturesAreHidden() throws Exception {
        // A FOLDER_ID not-equal-0 criterion matches every folder with a nonzero id, so after the
        // hook adds its filter, a single folder is left: sdp.folder.requests.
        Criteria shown = util().modifyCriteriaforReportFolders(new Criteria(Column.getColumn("CustomReport_Folder", "FOLDER_ID"), 0L, Criteria.NOT_EQUAL));
        assertEquals(1, DataAccess.get("CustomReport_Folder", shown).size("CustomReport_Folder"));
        assertEquals("sdp.folder.requests", DataAccess.get("CustomReport_Folder", shown).getFirstValue("CustomReport_Folder", "FOLDER_NAME"));
    }

    @Test
    void anAccountManagerReportsOnlyOnHimself() throws Exception {
        MDHThreadLocal.setUserId(2L);
        // Without the role, user 2 gets technicians 1, 2 and 5 for account 2.
        assertEquals(List.of(1L, 2L, 5L), util().getAllAssociatedTechnicians(2L, "request"));
        // Gives login 5 the role named SDAccountManager; the list for that user then shrinks to 5
        // alone, and the finally block removes the role even when the assertion fails.
        TestServer.sql("INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (50, 'SDAccountManager'); INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (5, 50)");
        try {
            MDHThreadLocal.setUserId(5L);
            assertEquals(List.of(5L), util().getAllAssociatedTechnicians(2L, "request"));
        } finally {
            TestServer.sql("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID = 50; DELETE FROM AaaRole WHERE ROLE_ID = 50");
        }
    }

    @Test
    void apiReportsAreFilteredAndTitledByAccountAndSite() throws Exception {
        APIReportConfig config = new APIReportConfig();
        // The text "null" for the site and "0" for the account both leave their filters unset.
        util().updateAccountSiteInAPIReportConfig(config, "null", "0");
        assertNull(config.getFilterSiteID());
        assertNull(config.getFilterAccountID());
        util().updateAccountSiteInAPIReportConfig(config, "31", "3");
        assertEquals("31", config.getFilterSiteID());
        // Titles gain " for " and the account name, plus " , " and the site name when a site is
        // given; with a null account the title stays as it is, even with site text "x".
        assertEquals("Open for Globex , Globex Main", util().handleAccountSiteFilterInReportTitle("Open", "31", "3"));
        assertEquals("Open for Acme", util().handleAccountSiteFilterInReportTitle("Open", "null", "2"));
        assertEquals("Open", util().handleAccountSiteFilterInReportTitle("Open", "x", null));
    }

    @Test
    void aColumnsModuleIsThatOfItsSubmodule() throws Exception {
        // Column 100 resolves to module 10 through its submodule, and column 101 gives null.
        assertEquals(10L, util().getColumnModuleID(100L));
        assertNull(util().getColumnModuleID(101L));
    }

    @Test
    void mspColumnsGetTheirApiNames() throws Exception {
        MDHThreadLocal.setUserId(2L);
        HashMap<String, HashMap<String, String>> names = new HashMap<>();
        names.put("requests", new HashMap<>());
        names.put("assets", new HashMap<>());
        // The hook fills the given maps in place; keys such as "Contract Name" appear only after
        // the call.
        util().modifyAPINamesForMSP(names);
        assertEquals("accountcontract.contractname", names.get("requests").get("Contract Name"));
        assertEquals("account.country.name", names.get("requests").get("Account Country"));
        assertEquals("account.name", names.get("assets").get("Account"));
        // The same UDF gets the "account.accountudf_fields." prefix for requests but only
        // "udf_fields." for assets.
        assertEquals("account.accountudf_fields.udf_x", util().getAPINameForUDF("udf_x", "AccountAdditionalFields", "requests"));
        assertEquals("udf_fields.udf_x", util().getAPINameForUDF("udf_x", "AccountAdditionalFields", "assets"));
        // A trailing ".name" is dropped, so "account.country.name" becomes "account.country",
        // while "account.street" stays unchanged.
        assertEquals("account.country", util().getAPINameForNACase("account.country.name"));
        assertEquals("account.street", util().getAPINameForNACase("account.street"));
        ArrayList<String> aliases = new ArrayList<>();
        util().handleAllowedParentAliasesForRequestMetricsForMSP(aliases);
        // The aliases are appended in this exact order, since List equality is order-sensitive.
        assertEquals(List.of("wam", "ad", "port_acc"), aliases);
    }
}
