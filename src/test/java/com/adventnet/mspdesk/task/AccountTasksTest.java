/*
 * Checks the account tasks and account-active handling on sample data started by Sample004. The
 * class shares one server, and before each test it clears the archive tables and DataArchive
 * settings, marks every request active again, and replays the sample SQL. After each test the MDH
 * thread-local is cleared. Tests either run a task through taskEngine, which calls
 * TaskEngineExample.main by reflection, or call AccountMappingProps directly. The outcome is then
 * read back with SQL through value() and rows().
 */
package com.adventnet.mspdesk.task;

import static com.adventnet.mspdesk.Sample004.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.mspdesk.Sample004;
import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.mspdesk.util.AccountMappingProps;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.mdh.MDHThreadLocal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The two tasks as the task engine runs them (TaskEngineExample, conf/task-engine.conf),
 * the archive run of inactive accounts behind the task's licence check, the archived-request queries,
 * and the account-active flags of conf/AccountMappingConfig.json.
 */
class AccountTasksTest {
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

    @BeforeEach
    void requests() throws Exception {
        // Resets the archive state and the active flag so that each test starts from all requests
        // active and nothing archived.
        TestServer.sql("TRUNCATE Arc_WorkOrder, Arc_WorkOrderAccountMapping, ArchiveLog; DELETE FROM GlobalConfig WHERE CATEGORY = 'DataArchive';"
                + " UPDATE WorkOrder SET IS_ACCOUNT_ACTIVE = TRUE");
        // The DOTALL pattern removes everything from the first "SELECT setval" to the end of the
        // file, so the sequence calls are not replayed.
        TestServer.sql(Files.readString(Path.of("../../examples/sample-data.sql")).replaceAll("(?s)SELECT setval.*", ""));
        TestServer.sql(Files.readString(Path.of("../../examples/sample-data-billing.sql")).replaceAll("(?s)SELECT setval.*", ""));
    }

    @AfterEach
    void thread() {
        // Removes any user id left on the thread, so the next test starts with none.
        MDHThreadLocal.clear();
    }

    /** The task engine's part: TaskEngineExample (default package) runs the task of conf/task-engine.conf. */
    private static void taskEngine(String... args) throws Exception {
        // A default-package class cannot be imported from a named package, hence the reflection.
        // The cast passes the array as the single argument instead of spreading it as varargs.
        Class.forName("TaskEngineExample").getMethod("main", String[].class).invoke(null, (Object) args);
    }

    private static List<List<Object>> rows(String sql) throws Exception {
        return TestServer.rows(sql);
    }

    @Test
    void accountGroupUpdateTaskMapsTheGroupsRecordsToItsAccountsAsTheInitiator() throws Exception {
        // A template of the group with no default values, re-saved as well.
        TestServer.sql("INSERT INTO RequestTemplate_List (TEMPLATEID, TEMPLATENAME) VALUES (5, 'Plain') ON CONFLICT DO NOTHING;"
                + " INSERT INTO ReqTemplateAGMapping (TEMPLATEID, GROUPID) VALUES (5, 3) ON CONFLICT DO NOTHING; INSERT INTO ReqTemplateUGMapping (TEMPLATEID, USERGROUPID) VALUES (5, 1), (5, 3) ON CONFLICT DO NOTHING");
        taskEngine("AccountGroupUpdateTemplate", "AGUpdateDetails");
        // The task's thread is no longer the initiator's.
        assertEquals(null, MDHThreadLocal.getUserId());
        // Of template 5's two user groups, only group 1 remains after the task.
        assertEquals(List.of(List.of(1L)), rows("SELECT USERGROUPID FROM ReqTemplateUGMapping WHERE TEMPLATEID = 5"));
        // The task marks its details row 1 as completed.
        assertEquals(true, value("SELECT ISCOMPLETED FROM AGUpdateDetails WHERE ID = 1"));
        // The group's template 3 and category 3 each end up mapped to accounts 2 and 3.
        assertEquals(List.of(List.of(2L), List.of(3L)), rows("SELECT ACCOUNTID FROM ReqtempAccountMapping WHERE TEMPLATEID = 3 ORDER BY 1"));
        assertEquals(List.of(List.of(2L), List.of(3L)), rows("SELECT ACCOUNTID FROM CategoryAccountMapping WHERE CATEGORYID = 3 ORDER BY 1"));
        // Re-saved through the API: the user group of the MSP organization is not of the groups' accounts.
        assertEquals(List.of(List.of(1L)), rows("SELECT USERGROUPID FROM ReqTemplateUGMapping WHERE TEMPLATEID = 3"));
    }

    @Test
    void inactiveRequestsArchiveTaskStopsAtTheLicenceCheck() throws Exception {
        // Account 3 is made inactive with its request 4 flagged. The finally block reactivates the
        // account even if the task throws.
        TestServer.sql("UPDATE AccountDefinition SET INACTIVE = TRUE WHERE ORG_ID = 3; UPDATE WorkOrder SET IS_ACCOUNT_ACTIVE = FALSE WHERE WORKORDERID = 4");
        try {
            taskEngine("InactiveRequestsArchiveTemplate");
        } finally {
            TestServer.sql("UPDATE AccountDefinition SET INACTIVE = FALSE WHERE ORG_ID = 3");
        }
        // Request 4 stays in WorkOrder and nothing reaches Arc_WorkOrder, so no archiving ran.
        assertEquals(4L, value("SELECT WORKORDERID FROM WorkOrder WHERE WORKORDERID = 4"));
        assertEquals(0L, value("SELECT COUNT(*) FROM Arc_WorkOrder"));
    }

    @Test
    void deactivatingAnAccountFlagsItsRowsAndReactivatingRestoresThem() throws Exception {
        // Leaves category 3 mapped to account 3 alone and gives domain 1 a name on the login list.
        TestServer.sql("DELETE FROM CategoryAccountMapping WHERE CATEGORYID = 3; INSERT INTO CategoryAccountMapping (CATEGORYID, ACCOUNTID) VALUES (3, 3);"
                + " DELETE FROM AllDomainInfo; INSERT INTO AllDomainInfo (AD_ID, DOMAIN_NAME) VALUES (1, 'globex.local')");
        TestServer.sql(Files.readString(Path.of("../../examples/sample-data-004.sql")).replaceAll("(?s)SELECT setval.*", ""));
        // Passing false marks account 3 inactive across the mapping tables.
        AccountMappingProps.markAccountActiveFlagsInAccountMappingTables(new Long[]{3L}, false);
        // Only account 3's request 4 is flagged; request 3 stays active.
        assertEquals(false, value("SELECT IS_ACCOUNT_ACTIVE FROM WorkOrder WHERE WORKORDERID = 4"));
        assertEquals(true, value("SELECT IS_ACCOUNT_ACTIVE FROM WorkOrder WHERE WORKORDERID = 3"));
        // A domain hides when all its accounts are inactive.
        assertEquals(List.of(List.of(1L, false), List.of(2L, true)), rows("SELECT DOMAINID, IS_ACCOUNT_ACTIVE FROM DomainInfo ORDER BY 1"));
        // Its name stays on the login page's list (DomainInfoHandler copies the whole row's DOMAINNAME).
        assertEquals("globex.local", value("SELECT DOMAIN_NAME FROM AllDomainInfo WHERE AD_ID = 1"));
        // The category of Globex alone loses its mapping and is disabled with its sub-category.
        assertEquals(List.of(List.of(1L, true), List.of(2L, false)), rows("SELECT SUBCATEGORYID, ISDELETED FROM SubCategoryDefinition ORDER BY 1"));
        // The category is soft-deleted, account 3's technician mappings are removed, and the
        // account itself is set inactive.
        assertEquals(true, value("SELECT ISDELETED FROM CategoryDefinition WHERE CATEGORYID = 3"));
        assertEquals(0L, value("SELECT COUNT(*) FROM TechnicianAccountMapping WHERE ACCOUNTID = 3"));
        assertEquals(true, value("SELECT INACTIVE FROM AccountDefinition WHERE ORG_ID = 3"));
        // The system log records which category rows the change touched.
        assertTrue(value("SELECT MESSAGE FROM SystemLog WHERE MODULE = 'Account' ORDER BY LOGID DESC LIMIT 1").toString().startsWith("CategoryDefinition rows including [3]"));

        // Adds a technician mapping back before reactivating, and the count of 1 below shows that
        // it is neither dropped nor duplicated.
        TestServer.sql("INSERT INTO TechnicianAccountMapping (TECHNICIANID, ACCOUNTID) VALUES (5, 3)");
        AccountMappingProps.markAccountActiveFlagsInAccountMappingTables(new Long[]{3L}, true);
        assertEquals(true, value("SELECT IS_ACCOUNT_ACTIVE FROM WorkOrder WHERE WORKORDERID = 4"));
        // Reactivation sets domain 1 active again while its name stays the same.
        assertEquals(List.of(List.of(true, "globex.local")), rows("SELECT d.IS_ACCOUNT_ACTIVE, a.DOMAIN_NAME FROM DomainInfo d JOIN AllDomainInfo a ON a.AD_ID = d.DOMAINID WHERE d.DOMAINID = 1"));
        assertEquals(1L, value("SELECT COUNT(*) FROM TechnicianAccountMapping WHERE ACCOUNTID = 3"));
        assertEquals(false, value("SELECT INACTIVE FROM AccountDefinition WHERE ORG_ID = 3"));
    }

    @Test
    void queriesHideInactiveAccountsRowsThroughUnionsAndKeepUnjoinedRows() throws Exception {
        // Only request 4 counts as belonging to an inactive account.
        TestServer.sql("UPDATE WorkOrder SET IS_ACCOUNT_ACTIVE = FALSE WHERE WORKORDERID = 4");
        SelectQuery requests = new SelectQueryImpl(Table.getTable("WorkOrder"));
        requests.addSelectColumn(Column.getColumn("WorkOrder", "*"));
        SelectQuery mappings = new SelectQueryImpl(Table.getTable("WorkOrderAccountMapping"));
        mappings.addSelectColumn(Column.getColumn("WorkOrderAccountMapping", "*"));
        // A left join, so mapping rows with no request still come back.
        mappings.addJoin(new Join("WorkOrderAccountMapping", "WorkOrder", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, Join.LEFT_JOIN));
        // Inserted after the queries are built but before they run; request 77 does not exist in
        // WorkOrder.
        TestServer.sql("INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (77, 2)");
        // Adds the inactive-account criteria to both queries of the union.
        AccountMappingProps.handleAccountInactiveCriteria(new UnionQuery(requests, mappings));
        // Request 4 is hidden from the WorkOrder query.
        assertEquals(List.of(1L, 2L, 3L), sortedIds(DataAccess.get(requests), "WorkOrder"));
        // A joined table with no matching row keeps the base row (77 has no request).
        assertEquals(List.of(1L, 2L, 3L, 77L), sortedIds(DataAccess.get(mappings), "WorkOrderAccountMapping"));
        // Removes the extra mapping row so later tests do not find it.
        TestServer.sql("DELETE FROM WorkOrderAccountMapping WHERE WORKORDERID = 77");
    }

    /**
     * Reads WORKORDERID from each row of the table and sorts the ids, so the order DataAccess
     * returns does not affect the comparison.
     */
    private static List<Long> sortedIds(DataObject rows, String table) throws Exception {
        List<Long> ids = new java.util.ArrayList<>();
        java.util.Iterator it = rows.getRows(table);
        while (it.hasNext()) {
            ids.add(((com.adventnet.persistence.Row) it.next()).getLong("WORKORDERID"));
        }
        java.util.Collections.sort(ids);
        return ids;
    }
}
