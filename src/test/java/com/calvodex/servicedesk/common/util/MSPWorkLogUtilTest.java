/*
 * Checks worklog pricing, contract hour booking and history on the started server, mostly by
 * posting forms to /WorkLog.do and reading the JSON body. A TestServer in a temporary home is
 * loaded once with the accounts and billing sample data. Before each test the charge, history and
 * meta tables are truncated and consumed contract units reset to zero, so hour totals start from
 * nothing whatever the test order. Some tests call MSPWorkLogUtil directly, setting the
 * thread-local user that list-view deletion and the billable-time checks read. That user is
 * cleared after each test, and tests that change configuration restore it in finally.
 */
package com.calvodex.servicedesk.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequestWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The worklog pages of the started program (WorkLog.do, the
 * worklog util of WORKLOG_UTIL) on requests under the sample contracts, and the members the
 * time-entry, export and list pages call (as WorkLogExample does).
 */
class MSPWorkLogUtilTest {
    @TempDir
    static Path home;
    private static TestServer server;
    /** Monday 2024-06-03 10:00 local time. */
    private static final long MONDAY_10 = java.time.LocalDateTime.of(2024, 6, 3, 10, 0).atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli();

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(home);
        // The path is relative to the working directory, not to server.home, and the accounts file
        // is loaded before the billing file.
        for (String data : new String[]{"sample-data-accounts.sql", "sample-data-billing.sql"}) {
            TestServer.sql(Files.readString(Path.of("../../examples", data)));
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // The logins of sample-data-accounts.sql go: the classes that follow expect those of sample-data.sql.
        TestServer.sql("DELETE FROM AaaLogin WHERE NAME IN ('gus', 'tess')");
        server.stop();
    }

    @BeforeEach
    void data() throws Exception {
        // Truncates every charge-related table in one statement and zeroes both consumed-unit
        // columns, so consumed() starts at 0 in every test.
        TestServer.sql("TRUNCATE ChargesTable, WorkOrderToCharge, NoBillRequestCharges, DiffRequestCharges, AddRequestCharges, WorklogToContract, WorkLogCharges,"
                + " WorkOrderWorklogMeta, RequestHistory, RequestHistoryDiff; UPDATE AccountContract SET CONSUMEDUNITS = 0, OPERCONSUMEDUNITS = 0");
    }

    @AfterEach
    void thread() {
        MDHThreadLocal.clear();
    }

    /**
     * Pairs params into a form map in order. A trailing key without a value is dropped by the i +
     * 1 test, and a repeated key keeps its first position but takes the later value.
     */
    private static JSONObject page(String login, String... params) throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        for (int i = 0; i + 1 < params.length; i += 2) {
            form.put(params[i], params[i + 1]);
        }
        // The reply starts with a status and a space, for example "200 {...}", so substring(4)
        // leaves the JSON body.
        return new JSONObject(server.call("POST", "/WorkLog.do", login, form).substring(4));
    }

    /** A worklog of request 3 (Acme Hourly: per hour, billing unclosed requests, items allowed) from 10:00 for the hours, by the admin. */
    private static long addOnRequest3(int hours, String... more) throws Exception {
        // The end time is start plus hours times 3600000L. The long literal keeps the product from
        // overflowing int; for 2 hours the end is 7200000 ms after 10:00.
        String[] params = {"operation", "add", "associatedEntity", "request", "associatedEntityID", "3", "contractId", "2", "technicianid", "2",
                "ts_starttime", String.valueOf(MONDAY_10), "ts_endtime", String.valueOf(MONDAY_10 + hours * 3600000L), "operationalEnable", "true"};
        String[] all = new String[params.length + more.length];
        System.arraycopy(params, 0, all, 0, params.length);
        // The extra pairs come after the defaults, so page's map lets a caller replace any of
        // them, as the split-hours test does with ts_starttime and ts_endtime.
        System.arraycopy(more, 0, all, params.length, more.length);
        return page("admin", all).getJSONObject("worklog").getLong("Chargeid");
    }

    private static List<Object> row(String sql, Object... params) throws Exception {
        List<List<Object>> rows = TestServer.rows(sql, params);
        // Returns the first row, or null when there is none. consumed then fails with a
        // NullPointerException for an unknown contract.
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static long consumed(long contractId) throws Exception {
        // The column is read as a Long, hence the cast.
        return (Long) row("SELECT CONSUMEDUNITS FROM AccountContract WHERE CONTRACTID = ?", contractId).get(0);
    }

    @Test
    void addPricesTheWorklogByItsBillRuleAndBooksItsHours() throws Exception {
        // Items are separated by "#----#". Other charges are 2 x 10.5 + 1 x 4 = 25; with 200 for
        // the two hours, the total is 225.
        long id = addOnRequest3(2, "additionalCostDescription", "Cable#----#Adapter", "additionalCostQuantity", "2#----#1", "additionalCostPrice", "10.5#----#4");
        assertEquals(List.of(7200000L, 200.0, 25.0, 225.0), row("SELECT TIMESPENT, TECH_CHARGE, OTHER_CHARGE, TOTAL_CHARGE FROM ChargesTable WHERE CHARGEID = ?", id));
        assertEquals(List.of(7200000L, 200.0, 1L), row("SELECT OPERATIONALHOURS, OPERATIONALHOURCOST, SPBRID FROM DiffRequestCharges WHERE REQUESTCHARGEID = ?", id));
        assertEquals(List.of(2L, true), row("SELECT w.CONTRACTID, n.ISBILLABLEWORKLOG FROM WorklogToContract w JOIN NoBillRequestCharges n ON n.REQUESTCHARGEID = w.CHARGEID"));
        // Consumed units are in milliseconds: two hours book 7200000.
        assertEquals(7200000L, consumed(2));
        assertEquals(List.of(1L, 7200000L, 225.0), row("SELECT WORKLOGCOUNT, BILLABLETIME, TOTALCHARGE FROM WorkOrderWorklogMeta WHERE WORKORDERID = 3"));
        assertEquals(List.of("Admin rate"), row("SELECT CURRENTVALUE FROM RequestHistoryDiff WHERE COLUMNNAME = 'Bill Rule'"));
        // Adapter is not configured, Cable is (12.0): only Cable's price change is recorded.
        assertEquals(List.of("12.0", "10.5"), row("SELECT PREVVALUE, CURRENTVALUE FROM RequestHistoryDiff WHERE COLUMNNAME = 'Additional Cost Price'"));
    }

    @Test
    void addOnAContractRequestWithoutItsContractIsRefused() throws Exception {
        // The contractId is left out on request 3, which is billed under a contract.
        JSONObject page = page("admin", "operation", "add", "associatedEntity", "request", "associatedEntityID", "3", "technicianid", "2", "hours", "1");
        assertFalse(page.has("worklog"));
        assertEquals("Choose the contract of the worklog: the request is billed under a contract", page.getJSONArray("messages").getJSONObject(0).getString("message"));
        // The refusal writes no charge row.
        assertEquals(0, TestServer.rows("SELECT * FROM ChargesTable").size());
    }

    @Test
    void editBooksTheDifferenceAndReplacesTheItems() throws Exception {
        long id = addOnRequest3(2, "additionalCostDescription", "Cable#----#Adapter", "additionalCostQuantity", "2#----#1", "additionalCostPrice", "10.5#----#4");
        // The edit resubmits every field: three hours and a single Cable item at 12.
        page("admin", "operation", "edit", "worklogID", String.valueOf(id), "associatedEntity", "request", "associatedEntityID", "3", "contractId", "2",
                "ts_starttime", String.valueOf(MONDAY_10), "ts_endtime", String.valueOf(MONDAY_10 + 3 * 3600000L), "operationalEnable", "true",
                "additionalCostDescription", "Cable", "additionalCostQuantity", "3", "additionalCostPrice", "12");
        // The contract goes from 7200000 to 10800000, so only the one-hour difference is added.
        assertEquals(10800000L, consumed(2));
        // 3 hours give 300, and 3 x 12 = 36 in items, for a total of 336. The Adapter item is
        // gone, leaving one stored item.
        assertEquals(List.of(300.0, 36.0, 336.0), row("SELECT TECH_CHARGE, OTHER_CHARGE, TOTAL_CHARGE FROM ChargesTable WHERE CHARGEID = ?", id));
        assertEquals(1, TestServer.rows("SELECT * FROM AddRequestCharges").size());
        // Each stored item is compared with the submitted item at its place only.
        assertEquals(0, TestServer.rows("SELECT * FROM RequestHistoryDiff WHERE PREVVALUE = 'Adapter'").size());
        // The edit changes the worklog's time without adding a new worklog, so the count stays 1.
        assertEquals(List.of(1L, 10800000L), row("SELECT WORKLOGCOUNT, TIMESPENT FROM WorkOrderWorklogMeta WHERE WORKORDERID = 3"));
    }

    @Test
    void editToNonBillableTakesBackItsHours() throws Exception {
        long id = addOnRequest3(2);
        // The form omits the time fields. Marking the worklog non-billable gives back the two
        // booked hours.
        page("admin", "operation", "edit", "worklogID", String.valueOf(id), "associatedEntity", "request", "associatedEntityID", "3", "contractId", "2",
                "operationalEnable", "true", "nonBillable", "true");
        assertEquals(0L, consumed(2));
        assertEquals(List.of(false), row("SELECT ISBILLABLEWORKLOG FROM NoBillRequestCharges WHERE REQUESTCHARGEID = ?", id));
        assertEquals(List.of(0L), row("SELECT BILLABLETIME FROM WorkOrderWorklogMeta WHERE WORKORDERID = 3"));
    }

    @Test
    void viewFillsTheContractFieldsOfTheForm() throws Exception {
        long id = addOnRequest3(1, "additionalCostDescription", "Cable", "additionalCostQuantity", "1", "additionalCostPrice", "12");
        // The view operation is a GET with no form fields. Its body has the same status prefix as
        // posted pages.
        JSONObject form = new JSONObject(server.call("GET", "/WorkLog.do?operation=view&worklogID=" + id, "admin", Map.of()).substring(4)).getJSONObject("worklog");
        assertTrue(form.getBoolean("InContract"));
        assertEquals(2, form.getLong("ContractId"));
        assertEquals(1, form.getLong("SpBrId"));
        // One hour is 3600000 ms.
        assertEquals(3600000, form.getLong("OperationalMillis"));
        assertEquals("Cable", form.getString("AdditionalCostDescription"));
        assertFalse(form.getBoolean("NonBillable"));
    }

    @Test
    void deleteReturnsTheHoursAndTheListViewDeleteChecksTheUser() throws Exception {
        long first = addOnRequest3(2);
        long second = addOnRequest3(1);
        // The reply keeps its status prefix here because it is compared as text.
        assertEquals("200 {\"deleted\":true,\"messages\":[]}", server.call("GET", "/WorkLog.do?operation=delete&worklogID=" + first, "admin", Map.of()));
        // Deleting the 2-hour worklog leaves only the second worklog's hour booked.
        assertEquals(3600000L, consumed(2));
        assertEquals(0, TestServer.rows("SELECT * FROM DiffRequestCharges WHERE REQUESTCHARGEID = ?", first).size());
        Map<String, Object> attributes = new LinkedHashMap<>();
        // The inner wrapper carries the "checkbox" parameter holding the second worklog's id. The
        // anonymous wrapper keeps attributes in the local map, so the messages the util sets can
        // be read back.
        SDRequestWrapper request = new SDRequestWrapper(new HttpServletRequestWrapper(new SDRequestWrapper(Map.of("checkbox", String.valueOf(second)))) {
            public Object getAttribute(String key) {
                return attributes.get(key);
            }

            public void setAttribute(String key, Object value) {
                attributes.put(key, value);
            }
        });
        // User 5 may not delete the worklog and gets an error message. The attributes are cleared
        // so the next call's messages are read alone.
        MDHThreadLocal.setUserId(5L);
        util().deleteWorkLogFromListView(request);
        assertEquals("error", ((JSONArray) attributes.get("messages")).getJSONObject(0).getString("type"));
        attributes.clear();
        MDHThreadLocal.setUserId(2L);
        // As user 2 the deletion succeeds, and the contract returns to 0.
        util().deleteWorkLogFromListView(request);
        assertEquals("Worklogs deleted: [" + second + "]", ((JSONArray) attributes.get("messages")).getJSONObject(0).getString("message"));
        assertEquals(0L, consumed(2));
    }

    private static MSPWorkLogUtil util() throws Exception {
        // The configured instance is cast; any other implementation would throw
        // ClassCastException.
        return (MSPWorkLogUtil) WorkLogUtil.getInstance();
    }

    @Test
    void listShowsTheContractAndARequesterSeesTheRoundedBillableTime() throws Exception {
        // Request 4: Globex Flex rounds to half hours and lets the technician type the hours.
        page("admin", "operation", "add", "associatedEntity", "request", "associatedEntityID", "4", "contractId", "3", "technicianid", "2",
                "operationalHours", "1", "operationalMinutes", "10", "operationalEnable", "true");
        // The technician typed 1 hour 10 minutes, which is 4200000 ms. Rounded up to half hours
        // that gives 1.5 hours, or 5400000 ms, of billable time.
        JSONObject row = new JSONObject(server.call("GET", "/WorkLog.do?operation=list&associatedEntity=request&associatedEntityID=4", "admin", Map.of()).substring(4))
                .getJSONArray("worklogs").getJSONObject(0);
        assertEquals("Globex Flex", row.getString("contractname"));
        assertEquals(4200000, row.getLong("timespent"));
        assertEquals(5400000, row.getLong("billable_timespent"));
        assertEquals(60.0, row.getDouble("tech_charge"));
        // Requester gus sees the rounded billable time as the time spent.
        JSONObject requesterRow = new JSONObject(server.call("GET", "/WorkLog.do?operation=list&associatedEntity=request&associatedEntityID=4", "gus", Map.of()).substring(4))
                .getJSONArray("worklogs").getJSONObject(0);
        assertEquals(5400000, requesterRow.getLong("timespent"));
    }

    @Test
    void timeEntriesFilterByViewAccountAndDates() throws Exception {
        long acme = addOnRequest3(1);
        // A non-billable worklog on request 2 without a contract, used by the non-billable view.
        page("admin", "operation", "add", "associatedEntity", "request", "associatedEntityID", "2", "technicianid", "2", "hours", "1", "nonBillable", "true");
        // Billing status 2 is shown as "Billed" in the time entries.
        TestServer.sql("UPDATE WorklogToContract SET BILLINGSTATUS = 2 WHERE CHARGEID = " + acme);
        // Filters by account 2, all time and the "Billed Timesheets" view; only the billed worklog
        // is returned.
        JSONArray billed = WorkLogUtil.listRows(util().getTimeEntrySQL("request", true, new Long[]{2L}, "alltime", "Billed Timesheets", null));
        assertEquals(1, billed.length());
        assertEquals("Billed", billed.getJSONObject(0).getString("billingstatus"));
        assertEquals("Server rack", billed.getJSONObject(0).getString("title"));
        assertEquals("Admin", billed.getJSONObject(0).getString("supportrep"));
        assertEquals(1, WorkLogUtil.listRows(util().getTimeEntrySQL("request", true, null, "alltime", "Non-Billable Timesheets", null)).length());
        // The range starts and ends on the same day, and only one of the two worklogs falls on
        // 2024-06-03.
        assertEquals(1, WorkLogUtil.listRows(util().getTimeEntrySQL("request", true, null, "2024-06-03,2024-06-03", null, null)).length());
    }

    @Test
    void iifExportWritesATimeActivityPerWorklog() throws Exception {
        long id = addOnRequest3(1, "worklogtypeid", "1");
        SDResourceBundle bundle = new SDResourceBundle(2L);
        // The export folder is resolved against the working directory, and the finally block
        // removes it so the next run starts empty.
        Path folder = Path.of("../IIF_File");
        try {
            String name = util().generatingIIFFile(2L, new String[]{String.valueOf(id)}, bundle);
            List<String> lines = Files.readAllLines(folder.resolve(name + ".iif"));
            // The file has two lines; the second is the time-activity line for the one worklog.
            assertEquals(2, lines.size());
            assertTrue(lines.get(1).matches("\"TIMEACT\"\t\"\\d\\d/\\d\\d/\\d{4}\"\t\"Acme\"\t\"Admin\"\t\"Repair\"\t\"01:00\"\t\"RequestID:3 Server rack\"\t1"), lines.get(1));
            // An unknown worklog id makes the export return "empty".
            assertEquals("empty", util().generatingIIFFile(2L, new String[]{"999"}, bundle));
        } finally {
            // Files.list opens a directory stream, which try-with-resources closes before the
            // folder is deleted.
            try (java.util.stream.Stream<Path> files = Files.list(folder)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.delete(file);
                }
            }
            Files.delete(folder);
        }
    }

    @Test
    void headerCountAndLookups() throws Exception {
        long id = addOnRequest3(1, "worklogtypeid", "2");
        addOnRequest3(1);
        // Both worklogs belong to request 3, so the request module counts 2 and the change module
        // counts 0.
        assertEquals(2, util().getWorklogCountForHeader(3L, "request"));
        assertEquals(0, util().getWorklogCountForHeader(3L, "change"));
        assertEquals(row("SELECT CREATEDTIME FROM ChargesTable WHERE CHARGEID = ?", id).get(0), util().getWorkLogCreationTime(id));
        // Looks up the worklog type by its name.
        assertEquals(2L, util().getWorkLogTypeId("Travel"));
    }

    @Test
    void nonOperationalTimeIsRefusedWhereTheHoursAreRoundTheClock() throws Exception {
        // Site 31 is open around the clock on every day; site 21 is neither.
        assertTrue(util().is24Hours(31L) && util().is7DaysWeek(31L));
        assertFalse(util().is24Hours(21L) || util().is7DaysWeek(21L));
        // Without an MSP licence the site of the request is not looked up: the default hours count.
        TestServer.sql("UPDATE HoursOfOperation SET STARTTIME = '00:00:00', ENDTIME = '23:59:00' WHERE SITEID IS NULL");
        // The cache is told the table changed, so the util reads the new hours; the finally block
        // does the same after restoring them.
        CacheManager.tablesChanged(List.of("HoursOfOperation"));
        try {
            JSONObject page = page("admin", "operation", "add", "associatedEntity", "request", "associatedEntityID", "4", "contractId", "3", "technicianid", "2",
                    "nonOperationalHours", "1", "nonOperationalEnable", "true");
            assertFalse(page.has("worklog"));
            assertEquals("Check the technician and the time of the worklog", page.getJSONArray("messages").getJSONObject(0).getString("message"));
            // An operational hour under the same hours is accepted.
            assertTrue(page("admin", "operation", "add", "associatedEntity", "request", "associatedEntityID", "4", "contractId", "3", "technicianid", "2",
                    "operationalHours", "1", "operationalEnable", "true").has("worklog"));
        } finally {
            TestServer.sql("UPDATE HoursOfOperation SET STARTTIME = '09:00:00', ENDTIME = '17:00:00' WHERE SITEID IS NULL");
            CacheManager.tablesChanged(List.of("HoursOfOperation"));
        }
    }

    @Test
    void timeIsSplitByTheSiteHoursAndOnlyEnabledKindsCount() throws Exception {
        // Request 3 is at Acme East (Mon-Fri 9-17): 16:00 to 19:00 is 1 operational and 2 non-operational hours; only operational is enabled.
        long id = addOnRequest3(0, "ts_starttime", String.valueOf(MONDAY_10 + 6 * 3600000L), "ts_endtime", String.valueOf(MONDAY_10 + 9 * 3600000L));
        // The 2 non-operational hours are recorded but cost 0 and, like TIMESPENT and the consumed
        // units, count nothing, because only operational time is enabled.
        assertEquals(List.of(3600000L, 7200000L, 100.0, 0.0), row("SELECT OPERATIONALHOURS, NONOPERATIONALHOURS, OPERATIONALHOURCOST, NONOPERATIONALHOURCOST FROM DiffRequestCharges WHERE REQUESTCHARGEID = ?", id));
        assertEquals(List.of(3600000L), row("SELECT TIMESPENT FROM ChargesTable WHERE CHARGEID = ?", id));
        assertEquals(3600000L, consumed(2));
    }

    @Test
    void aTechnicianWithoutCostRightsGetsTheComputedTotalAndTheDefaultBillability() throws Exception {
        TestServer.sql("UPDATE SDUser SET COSTPERHOUR = 30 WHERE USERID = 5");
        // 90.5 minutes at 30 per hour: whole minutes count, 0.5 x 90 = 45, and 5 of other charges.
        JSONObject form = page("tess", "operation", "add", "associatedEntity", "request", "associatedEntityID", "2", "technicianid", "5", "other_charge", "5",
                "ts_starttime", String.valueOf(MONDAY_10), "ts_endtime", String.valueOf(MONDAY_10 + 5430000L), "nonBillable", "true").getJSONObject("worklog");
        // tess submitted nonBillable true, yet the worklog is stored as billable.
        assertEquals(List.of(50.0, true), row("SELECT c.TOTAL_CHARGE, n.ISBILLABLEWORKLOG FROM ChargesTable c JOIN NoBillRequestCharges n ON n.REQUESTCHARGEID = c.CHARGEID WHERE CHARGEID = ?",
                form.getLong("Chargeid")));
    }

    @Test
    void billableTimeVisibilityFollowsTheConfiguredRoles() throws Exception {
        MDHThreadLocal.setUserId(2L);
        // With no roles configured, user 2 may not view billable time.
        assertFalse(util().isUserAllowedToViewBillableTime());
        TestServer.sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('WorkLog', 'RolesToViewBillableTime', 'ViewContract,SDAdmin')");
        try {
            assertTrue(util().isUserAllowedToViewBillableTime());
            MDHThreadLocal.setUserId(5L);
            // User 5 neither views nor is restricted to billable time, while user 3 is restricted
            // to viewing only billable time.
            assertFalse(util().isUserAllowedToViewBillableTime());
            assertFalse(util().isUserRestrictedToViewOnlyBillableTime());
            MDHThreadLocal.setUserId(3L);
            assertTrue(util().isUserRestrictedToViewOnlyBillableTime());
        } finally {
            // Removes the setting so later tests see no configured roles.
            TestServer.sql("DELETE FROM GlobalConfig WHERE PARAMETER = 'RolesToViewBillableTime'");
        }
    }
}
