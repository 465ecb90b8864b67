/*
 * Builds MSPCustomReportDesigner instances through CustomReportDesigner.newInstance() and gives
 * them SelectQueryImpl queries. The altered queries are then run with DataAccess.get to see which
 * rows the account and site scope leaves. report() turns its varargs into Properties and calls
 * setReportDetails before any other designer call, so each assertion uses a freshly configured
 * designer. The Sample004 server is shared by all tests with no reload, and the thread's user is
 * cleared after each test.
 */
package com.adventnet.servicedesk.reports.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.Sample004;
import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Custom reports scoped to the owner's accounts and sites, their title, locale and sub-reports. */
class MSPCustomReportDesignerTest {
    @TempDir
    static Path home;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = Sample004.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        Sample004.stop(server);
    }

    @AfterEach
    void thread() {
        MDHThreadLocal.clear();
    }

    /** A report of the module built by the user (tess works for Acme and Globex) with the properties (name, value, ...). */
    private static MSPCustomReportDesigner report(long moduleId, Long userId, String... properties) throws Exception {
        Properties props = new Properties();
        // Names and values are taken in pairs; with an odd count the last name has no value and is
        // ignored, so three arguments set one property.
        for (int i = 0; i + 1 < properties.length; i += 2) {
            props.setProperty(properties[i], properties[i + 1]);
        }
        // The cast throws if the factory returns a designer that is not the MSP one.
        MSPCustomReportDesigner designer = (MSPCustomReportDesigner) CustomReportDesigner.newInstance();
        designer.setReportDetails(userId, moduleId, props);
        return designer;
    }

    /**
     * Reads one column from every row stored under the given table name or alias, such as "mcdt",
     * in the DataObject that comes back.
     */
    private static List<Object> column(SelectQueryImpl sql, String table, String column) throws Exception {
        List<Object> values = new ArrayList<>();
        Iterator rows = DataAccess.get(sql).getRows(table);
        while (rows.hasNext()) {
            values.add(((Row) rows.next()).get(column));
        }
        return values;
    }

    /**
     * Builds a new query on each call, so no assertion sees what an earlier alterCustomReportSQL
     * did to its argument.
     */
    private static SelectQueryImpl contracts() {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("MaintenanceContract", "mcdt"));
        sql.addSelectColumn(Column.getColumn("mcdt", "*"));
        return sql;
    }

    @Test
    void contractReportsKeepTheOwnersAccountsOrTheOneChosen() throws Exception {
        // Contract 2 is mapped to account 3 and contract 3 to account 1.
        TestServer.sql("INSERT INTO MaintenanceContract (CONTRACTID, CONTRACTNAME) VALUES (2, 'Globex lease'), (3, 'Tess lease') ON CONFLICT DO NOTHING;"
                + " INSERT INTO ContractAccountMapping (CONTRACTID, ACCOUNTID) VALUES (2, 3), (3, 1) ON CONFLICT DO NOTHING");
        // Account "0" keeps the contracts of user 5's accounts, so contract 3 of account 1 is left
        // out.
        assertEquals(List.of("Printer lease", "Globex lease"), column(report(1, 5L, "account_id", "0").alterCustomReportSQL(contracts(), 5L), "mcdt", "CONTRACTNAME"));
        // Choosing account 3 leaves only contract 2.
        assertEquals(List.of("Globex lease"), column(report(1, 5L, "account_id", "3").alterCustomReportSQL(contracts(), 5L), "mcdt", "CONTRACTNAME"));
        // No account chosen: all of the owner's.
        assertEquals(2, column(report(1, 5L).alterCustomReportSQL(contracts(), 5L), "mcdt", "CONTRACTNAME").size());
        // The owner's name replaces LOGGEDINUSER in the report's own criteria.
        SelectQueryImpl mine = contracts();
        mine.setCriteria(new Criteria(Column.getColumn("mcdt", "CONTRACTNAME"), "${LOGGEDINUSER} lease", Criteria.EQUAL));
        // The placeholder resolves to contract 3's name, but account 1 lies outside the scope, so
        // no row comes back.
        assertEquals(List.of(), column(report(1, 5L, "account_id", "0").alterCustomReportSQL(mine, 5L), "mcdt", "CONTRACTNAME"));
        // The substituted value ends up in the left part of the returned query's criteria.
        assertEquals("Tess lease", report(1, 5L).replaceValueForTemplateVariables(mine, 5L).getCriteria().getLeftCriteria().getValue());
    }

    @Test
    void archivedRequestReportsAreScopedBySiteNameAndAccount() throws Exception {
        // Archived requests carry a site name instead of a site id, and each is mapped to account
        // 2 or 3.
        TestServer.sql("TRUNCATE Arc_WorkOrder, Arc_WorkOrderAccountMapping; INSERT INTO Arc_WorkOrder (WORKORDERID, TITLE, SITENAME) VALUES (1, 'a', 'Acme East'), (2, 'b', 'Acme West'), (3, 'c', 'Globex Main');"
                + " INSERT INTO Arc_WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (1, 2), (2, 2), (3, 3)");
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("Arc_WorkOrder", "arcwo"));
        sql.addSelectColumn(Column.getColumn("arcwo", "*"));
        // Site 22 alone keeps request 2, whose site name is that site's, although it shares
        // account 2 with request 1.
        assertEquals(List.of(2L), column(report(3, 5L, "site_id", "22").alterCustomReportSQL(sql, 5L), "arcwo", "WORKORDERID"));
        sql = new SelectQueryImpl(Table.getTable("Arc_WorkOrder", "arcwo"));
        sql.addSelectColumn(Column.getColumn("arcwo", "*"));
        // Site -1 means no site, so account 3's mapping alone selects request 3.
        assertEquals(List.of(3L), column(report(3, 5L, "account_id", "3", "site_id", "-1").alterCustomReportSQL(sql, 5L), "arcwo", "WORKORDERID"));
    }

    @Test
    void projectTaskSurveyAndPurchaseReportsAddTheirScopeToTheReportsCriteria() throws Exception {
        // Report modules 6 and 7 are added so reports can be built for survey and task modules.
        TestServer.sql("INSERT INTO Report_Modules (MODULE_ID, MODULE_NAME) VALUES (6, 'sdp.header.survey'), (7, 'projects.tasks') ON CONFLICT DO NOTHING");
        SelectQueryImpl projects = new SelectQueryImpl(Table.getTable("ProjectDetails", "projectdet"));
        projects.setCriteria(new Criteria(Column.getColumn("projectdet", "TITLE"), "Move", Criteria.EQUAL));
        // The report's own title criterion is kept and combined with the site and account-mapping
        // criteria.
        String criteria = report(4, 5L, "account_id", "2", "site_id", "21").alterCustomReportSQL(projects, 5L).getCriteria().toString();
        assertTrue(criteria.contains("projectdet.TITLE") && criteria.contains("projectdet.SITEID") && criteria.contains("ProjectAccMapping.ACCOUNTID"), criteria);
        // A site_id of -1 is no site: no site criterion.
        criteria = report(4, 5L, "account_id", "2", "site_id", "-1").alterCustomReportSQL(new SelectQueryImpl(Table.getTable("ProjectDetails", "projectdet")), 5L).getCriteria().toString();
        assertFalse(criteria.contains("projectdet.SITEID"), criteria);
        SelectQueryImpl survey = new SelectQueryImpl(Table.getTable("SurveyResponseRequestMapping", "srrm"));
        // No site: the sites of Acme (Acme East and West).
        assertTrue(report(6, 5L, "account_id", "2", "site_id", "null").alterCustomReportSQL(survey, 5L).getCriteria().toString().endsWith("[21, 22]"));
        // A task report of all accounts keeps its criteria; a site narrows it.
        SelectQueryImpl tasks = new SelectQueryImpl(Table.getTable("TaskDetails", "taskdet"));
        // With all accounts, no user and no site, the task query is given no criteria at all.
        assertEquals(null, report(7, null, "account_id", "0").alterCustomReportSQL(tasks, null).getCriteria());
        assertTrue(report(7, null, "account_id", "0", "site_id", "31").alterCustomReportSQL(tasks, null).getCriteria().toString().contains("taskdet.SITEID = ? [31]"));
        // Chart queries of contracts get the account columns as MAX aggregates.
        SelectQueryImpl plain = contracts();
        SelectQueryImpl chart = contracts();
        report(1, 5L).addMSPAggrigateColumn(plain, chart);
        // Index 1 is read because index 0 is the "*" column that contracts() adds.
        assertEquals("MAX(ContractAccountMapping.ACCOUNTID)", chart.getSelectColumns().get(1).toSQL());
    }

    /** The report builder's part as CustomReportExample does it: a report of each module, scoped by the designer. */
    @Test
    void customReportExampleScopesTheReportOfEachModule() throws Exception {
        TestServer.sql("TRUNCATE Arc_WorkOrder, Arc_WorkOrderAccountMapping; INSERT INTO Arc_WorkOrder (WORKORDERID, TITLE, SITENAME) VALUES (97, 'Old Acme scanner', 'Acme West'), (98, 'Old Globex fax', 'Globex Main');"
                + " INSERT INTO Arc_WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (97, 2), (98, 3)");
        // The example class is in the default package, so only reflection reaches it; run returns
        // its report as one string.
        java.lang.reflect.Method run = Class.forName("CustomReportExample").getMethod("run", String[].class);
        // Acme West chosen: the site narrows what has a site, the account the rest.
        String acmeWest = (String) run.invoke(null, (Object) new String[]{"5", "2", "22", "1"});
        for (String line : new String[]{"contracts: [Printer lease], their accounts: [2]", "chart of contracts (name, account, contract): [[Printer lease, 2, 1]]",
                "requests whose requester is Tess: []", "archived requests: [Old Acme scanner]", "projects: [Acme West fit-out]", "project tasks: [Acme West cabling]",
                "purchase orders: [1]"}) {
            // The newline appended to each fragment makes the match end where the output line
            // ends.
            assertTrue(acmeWest.contains(line + "\n"), line + " in " + acmeWest);
        }
        // Globex, no site: the sites of Globex or its account mappings.
        String globex = (String) run.invoke(null, (Object) new String[]{"5", "3", "null", "1"});
        for (String line : new String[]{"requests: [Globex backup]", "archived requests: [Old Globex fax]", "projects: [Globex audit]", "project tasks: [Globex backup check]",
                "survey responses (their requests): [4]", "purchase orders: [2]"}) {
            assertTrue(globex.contains(line + "\n"), line + " in " + globex);
        }
    }

    @Test
    void aReportTitleNamesTheAccountOrSiteButNotWhenSaved() throws Exception {
        // An account with no site names the account, account "0" with a site names that site's
        // account and the site, and a saved title (true) stays plain.
        assertEquals("Contracts for Globex", report(1, 5L, "title", "Contracts", "account_id", "3", "site_id", "-1").getReportTitle(false));
        assertEquals("Contracts for Acme , Acme West", report(1, 5L, "title", "Contracts", "account_id", "0", "site_id", "22").getReportTitle(false));
        assertEquals("Contracts", report(1, 5L, "title", "Contracts", "account_id", "3").getReportTitle(true));
    }

    @Test
    void billingReportsUseTheBillLanguage() throws Exception {
        TestServer.sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('BillReportLanguage', 'BillLanguage', 'en_US') ON CONFLICT DO NOTHING");
        // Module 2 follows the BillLanguage setting, so en_US gives Locale.US; module 1 and the
        // value "Default" keep the JVM default.
        assertEquals(Locale.US, report(2, 5L).getLocale(null));
        assertEquals(Locale.getDefault(), report(1, 5L).getLocale(null));
        TestServer.sql("UPDATE GlobalConfig SET PARAMVALUE = 'Default' WHERE CATEGORY = 'BillReportLanguage'");
        assertEquals(Locale.getDefault(), report(2, 5L).getLocale(null));
    }

    @Test
    void onlyTechniciansMayUseTheCostSubReport() throws Exception {
        MDHThreadLocal.setUserId(3L);
        // User 3 is refused sub-report 1 but may fetch sub-report 2, while user 5 gets sub-report
        // 1.
        assertThrows(Exception.class, () -> report(1, 3L).fetchSubReportsFromSQL(subReports(1)));
        assertEquals(2L, report(1, 3L).fetchSubReportsFromSQL(subReports(2)).getFirstValue("SubReportMapping", "SUBREPORT_ID"));
        // A query that joins the mapping already is not joined twice.
        SelectQueryImpl joined = subReports(2);
        // The query already left-joins SubReportMapping, and the result still holds a single
        // mapping row.
        joined.addJoin(new Join("SubReportDisplayItems", "SubReportMapping", new String[]{"SUBREPORT_ID"}, new String[]{"SUBREPORT_ID"}, Join.LEFT_JOIN));
        assertEquals(1, report(1, 3L).fetchSubReportsFromSQL(joined).size("SubReportMapping"));
        MDHThreadLocal.setUserId(5L);
        assertEquals(1, report(1, 5L).fetchSubReportsFromSQL(subReports(1)).size("SubReportDisplayItems"));
    }

    /**
     * Builds a query selecting every column of the one SubReportDisplayItems row with the given
     * id.
     */
    private static SelectQueryImpl subReports(long id) {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SubReportDisplayItems"));
        sql.addSelectColumn(Column.getColumn("SubReportDisplayItems", "*"));
        sql.setCriteria(new Criteria(Column.getColumn("SubReportDisplayItems", "SUBREPORT_ID"), id, Criteria.EQUAL));
        return sql;
    }
}
