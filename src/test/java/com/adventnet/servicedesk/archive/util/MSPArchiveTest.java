/*
 * Runs the workorder archive against one TestServer that Sample004 starts for the whole class in a
 * JUnit temp directory. Before each test, requests() empties the archive tables, the archive log
 * and the DataArchive config, marks every request's account active again and reloads both sample
 * SQL scripts. Each test therefore starts from the same rows whatever order the tests run in.
 * Tests set GlobalConfig rows or a thread-local flag, call MSPArchiveUtil, MSPArchiveQueryUtil or
 * MSPArchiveConfigUtil, then read the tables back with plain SQL.
 */
package com.adventnet.servicedesk.archive.util;

import static com.adventnet.mspdesk.Sample004.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.Sample004;
import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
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
 * The archive run of inactive accounts behind the inactive-request task's licence
 * check (what the task does per help desk), a regular run, the archive task's switch, and the
 * archived-request queries with accounts.
 */
class MSPArchiveTest {
    @TempDir
    static Path home;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // Started once, so all isolation between tests comes from the reset in requests().
        server = Sample004.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        Sample004.stop(server);
    }

    @BeforeEach
    void requests() throws Exception {
        // Re-activating every request undoes the IS_ACCOUNT_ACTIVE = FALSE that two tests set on
        // request 4, and deleting the DataArchive rows removes switches and LAST_ARCHIVE_TIME left
        // by an earlier run.
        TestServer.sql("TRUNCATE Arc_WorkOrder, Arc_WorkOrderAccountMapping, ArchiveLog; DELETE FROM GlobalConfig WHERE CATEGORY = 'DataArchive';"
                + " UPDATE WorkOrder SET IS_ACCOUNT_ACTIVE = TRUE");
        // The (?s) flag lets the dot match newlines, so the pattern removes the first "SELECT
        // setval" and everything after it in the script, and the sequence calls are not run on
        // each reload.
        TestServer.sql(Files.readString(Path.of("../../examples/sample-data.sql")).replaceAll("(?s)SELECT setval.*", ""));
        TestServer.sql(Files.readString(Path.of("../../examples/sample-data-billing.sql")).replaceAll("(?s)SELECT setval.*", ""));
    }

    @AfterEach
    void thread() {
        // Clears the ArchivingInactiveEntities flag set by the first test so it cannot reach a
        // later one.
        MDHThreadLocal.clear();
    }

    /**
     * Each row comes back as a list of column values, which is why expected results are nested
     * List.of calls.
     */
    private static List<List<Object>> rows(String sql) throws Exception {
        return TestServer.rows(sql);
    }

    @Test
    void archivingInactiveAccountsMovesOnlyTheirRequestsAndKeepsTheLastArchiveTime() throws Exception {
        // Only request 4 has an inactive account; archiving is switched off and deleting switched
        // on for this run.
        TestServer.sql("UPDATE WorkOrder SET IS_ACCOUNT_ACTIVE = FALSE WHERE WORKORDERID = 4;"
                + " INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('DataArchive', 'ENABLE_ARCHIVE', 'false'), ('DataArchive', 'ENABLE_DELETE', 'true')");
        // Behind the task's licence check: what it does for a help desk with inactive accounts.
        MDHThreadLocal.setAdditionalInfo("ArchivingInactiveEntities", true);
        // With the thread flag set, the run takes the inactive accounts' requests instead of the
        // regular rule.
        MSPArchiveUtil.getInstance().runWorkOrderArchive();
        // The join shows the archived row kept its site name and received an account mapping to
        // account 3.
        assertEquals(List.of(List.of(4L, "Globex Main", 3L)), rows("SELECT a.WORKORDERID, a.SITENAME, m.ACCOUNTID FROM Arc_WorkOrder a JOIN Arc_WorkOrderAccountMapping m ON m.WORKORDERID = a.WORKORDERID"));
        // Only three of ids 1 to 4 remain, so request 4 left WorkOrder when it was archived.
        assertEquals(3L, value("SELECT COUNT(*) FROM WorkOrder WHERE WORKORDERID IN (1, 2, 3, 4)"));
        // The log message is the task name followed directly by the count, here 1.
        assertEquals("InactiveRequestsArchiveTaskArchived 1 requests", value("SELECT MESSAGE FROM ArchiveLog"));
        // This kind of run leaves LAST_ARCHIVE_TIME unset, unlike the regular run in the next
        // test.
        assertNull(value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'DataArchive' AND PARAMETER = 'LAST_ARCHIVE_TIME'"));
        // After the run, nothing is left on the thread under BypassAccInactive.
        assertNull(MDHThreadLocal.getAdditionalInfo("BypassAccInactive"));
    }

    @Test
    void aRegularArchiveRunTakesTheRuleOrInactiveAccounts() throws Exception {
        TestServer.sql("UPDATE WorkOrder SET IS_ACCOUNT_ACTIVE = FALSE WHERE WORKORDERID = 4;"
                + " INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('DataArchive', 'ENABLE_ARCHIVE', 'true')");
        // No rule: the inactive accounts' requests alone.
        MSPArchiveUtil.getInstance().runWorkOrderArchive();
        // With archiving on and no age rule, only the inactive account's request 4 is taken.
        assertEquals(List.of(List.of(4L)), rows("SELECT WORKORDERID FROM Arc_WorkOrder"));
        // A rule of one day is added and the archive runs again on the same data.
        TestServer.sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('DataArchive', 'ARCHIVE_OLDER_THAN_DAYS', '1')");
        MSPArchiveUtil.getInstance().runWorkOrderArchive();
        // Requests 1 and 2 are now archived by age, 4 stays from the first run, and 3 is not
        // taken.
        assertEquals(List.of(List.of(1L), List.of(2L), List.of(4L)), rows("SELECT WORKORDERID FROM Arc_WorkOrder ORDER BY 1"));
        // Ordering by LOGID descending reads the newest entry, which counts only this run's two
        // requests.
        assertEquals("Archived 2 requests", value("SELECT MESSAGE FROM ArchiveLog ORDER BY LOGID DESC LIMIT 1"));
        assertTrue(value("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'DataArchive' AND PARAMETER = 'LAST_ARCHIVE_TIME'") != null);
    }

    @Test
    void archivedRequestsListWithTheirAccountAndAccountManagersSeeTheirAccount() throws Exception {
        // Rows are inserted straight into the archive: request 4 belongs to requester 4, while 9
        // and 10 belong to requester 3 and sit in accounts 2 and 3.
        TestServer.sql("INSERT INTO Arc_WorkOrder (WORKORDERID, TITLE, REQUESTERID) VALUES (4, 'Globex backup', 4), (9, 'Acme', 3), (10, 'Globex other', 3);"
                + " INSERT INTO Arc_WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (4, 3), (9, 2), (10, 3)");
        MSPArchiveQueryUtil queries = MSPArchiveQueryUtil.getInstance();
        assertEquals(3L, DataAccess.get(queries.getDetailViewQuery(4L, null)).getFirstValue("Arc_WorkOrderAccountMapping", "ACCOUNTID"));
        // One list query is reused, and each check swaps in its criteria with setCriteria.
        SelectQuery list = queries.getListViewQuery(false);
        // The requester scope of user 4 keeps only that user's own request 4.
        list.setCriteria(queries.getRequsterScopeCriteria(4L));
        assertEquals(List.of(4L), ids(DataAccess.get(list)));
        assertEquals("Globex", DataAccess.get(list).getFirstValue("AccountDefinition", "AccountName"));
        assertEquals(3L, DataAccess.get(list).getFirstValue("Arc_WorkOrderAccountMapping", "accountId"));
        // Gus, manager of his account's requests, sees those of Globex too.
        list.setCriteria(queries.modifyScopeCriteriaForManagerRole(queries.getRequsterScopeCriteria(4L), 4L, UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST));
        // The manager role adds request 10 of the same account 3, but not request 9 of account 2.
        assertEquals(List.of(4L, 10L), ids(DataAccess.get(list)));
        // Account views keep only the status criteria; the others narrow to the requester.
        list.setCriteria(queries.getFilterViewRequesterCriteria(4L, "Open_Account", null));
        // The account view returns all three archived requests, because only its status criteria
        // is kept.
        assertEquals(List.of(4L, 9L, 10L), ids(DataAccess.get(list)));
        list.setCriteria(queries.getFilterViewRequesterCriteria(4L, "My_Open", null));
        assertEquals(List.of(4L), ids(DataAccess.get(list)));
    }

    @Test
    void theInactiveArchiveTaskIsSwitchedWithALoggedReason() throws Exception {
        // Each call writes the template row's ADMIN_STATUS and appends one ArchiveLog entry.
        MSPArchiveConfigUtil.getInstance().setInactiveRequestsArchiveTaskStatus(true, null);
        assertEquals(3L, value("SELECT ADMIN_STATUS FROM Task_Input WHERE TASK_NAME = 'InactiveRequestsArchiveTemplate'"));
        MSPArchiveConfigUtil.getInstance().setInactiveRequestsArchiveTaskStatus(false, "no inactive accounts");
        assertEquals(4L, value("SELECT ADMIN_STATUS FROM Task_Input WHERE TASK_NAME = 'InactiveRequestsArchiveTemplate'"));
        // A null reason is stored as an empty PROBABLECAUSE, and the log keeps the calls in order.
        assertEquals(List.of(List.of("InactiveRequestsArchiveTask being enabled:true", ""), List.of("InactiveRequestsArchiveTask being enabled:false", "no inactive accounts")),
                rows("SELECT MESSAGE, PROBABLECAUSE FROM ArchiveLog ORDER BY LOGID"));
    }

    /**
     * Collects WORKORDERID from the Arc_WorkOrder rows and sorts them, so assertions do not depend
     * on the order rows come back in.
     */
    private static List<Long> ids(DataObject rows) throws Exception {
        List<Long> ids = new java.util.ArrayList<>();
        java.util.Iterator it = rows.getRows("Arc_WorkOrder");
        while (it.hasNext()) {
            // The iterator is raw, hence the cast to Row before reading the long.
            ids.add(((com.adventnet.persistence.Row) it.next()).getLong("WORKORDERID"));
        }
        java.util.Collections.sort(ids);
        return ids;
    }
}
