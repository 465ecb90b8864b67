/*
 * Drives the billing parts that run without the web layer against one TestServer started in a
 * temporary home: bill reports rendered by an example class, cost recalculation and usage-limit
 * mails run through the task engine example, request history, archive lookups and mail settings.
 * Setup copies three report designs into the home, truncates the billing, history, archive and
 * mail tables, then loads three sample SQL scripts, so all tests share that data. Examples are
 * invoked by reflection on their static main, and their results are read from files, tables or
 * captured standard output. Several tests that change shared rows restore them in finally blocks.
 */
package com.adventnet.mspdesk.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.servicedesk.archive.util.MSPSDArchiveWOUtil;
import com.adventnet.servicedesk.archive.util.SDArchiveWOUtil;
import com.adventnet.servicedesk.common.MSPMailUtilities;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.helpdesk.util.RequestHistoryUtils;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailAuthType;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What of 009_com runs outside the web program, through the host's conf and the example that does
 * its part, on examples/sample-data-009.sql: the bill report (BillReportExample), the cost
 * recalculation and usage mails (conf/task-engine.conf by TaskEngineExample), and the util
 * classes of conf/util-classes.conf: request history, archive, mail.
 */
class MSP009NonWebHostsTest {
    /**
     * Static, so the single server and the report output files share one directory for the whole
     * class; JUnit creates it before start() and deletes it after the last test.
     */
    @TempDir
    static Path home;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(home);
        // The reports directory must exist first, because Files.copy does not create parent
        // directories; the designs are read relative to the working directory, and copying fails
        // if a target already exists.
        Files.createDirectories(home.resolve("reports"));
        for (String report : new String[]{"ContractBill", "ContractBillRequests", "ContractBillAdditionalCosts"}) {
            Files.copy(Path.of("../reports/" + report + ".jrxml"), home.resolve("reports/" + report + ".jrxml"));
        }
        // One statement empties every listed table before the scripts insert, so the row lists and
        // counts asserted later hold only sample rows.
        TestServer.sql("TRUNCATE ServicePlan, AccountContract, BillCycle, TaxType, ContractTax, WorklogBillingStatus, WorkOrderHistory, WorkOrderHistoryDiff,"
                + " Arc_WorkOrder, Arc_WorkOrderAccountMapping, Arc_ChargesTable, Arc_WorkOrderToCharge, Arc_WorklogToContract, Arc_WorklogBillingStatus,"
                + " OutgoingMailServer, OutgoingMailAliases, OutgoingMailAccountMapping, MailPortDetails, DynamicNotifications, UserNotifications");
        // The scripts run in this order, each read whole as one SQL text from the examples
        // directory.
        for (String data : new String[]{"sample-data-accounts", "sample-data-billing", "sample-data-009"}) {
            TestServer.sql(Files.readString(Path.of("../../examples/" + data + ".sql")));
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // Removes the login, portal technician and mail server, alias, mapping and port rows keyed
        // by the ids the tests and sample data use, so they do not stay in the database after the
        // class.
        TestServer.sql("DELETE FROM AaaLogin WHERE NAME IN ('mia', 'ted'); DELETE FROM PortalTechnicians WHERE USERID = 92;"
                + " DELETE FROM OutgoingMailServer WHERE SERVERID IN (91, 92); DELETE FROM OutgoingMailAliases WHERE SERVERID IN (91, 92);"
                + " DELETE FROM OutgoingMailAccountMapping; DELETE FROM MailPortDetails WHERE PORTID IN (91, 92) OR ACCOUNTID IS NOT NULL");
        // Clears the thread-local account and user set by the mail and history tests, since they
        // belong to the test thread rather than to a single test.
        MSPThreadLocal.set(null);
        MDHThreadLocal.setUserId(null);
        server.stop();
    }

    private static void runExample(String name, String... args) throws Exception {
        // The String[] is cast to Object so invoke passes it as main's single argument instead of
        // spreading it as its own varargs array; anything main throws arrives wrapped in
        // InvocationTargetException.
        Class.forName(name).getMethod("main", String[].class).invoke(null, (Object) args);
    }

    private static String billText(String contract) throws Exception {
        // Each contract writes its own HTML file in the home, so two bills never overwrite each
        // other; the two date arguments are the start and end of the billed period.
        Path out = home.resolve("bill_" + contract + ".html");
        runExample("BillReportExample", contract, "2024-06-01", "2024-07-01", out.toString());
        // Tags and non-breaking-space entities become spaces and whitespace runs collapse to one,
        // so table cells read as one line; e.g. the cells "Consumed Units", "3", "Allowance", "2"
        // become "Consumed Units 3 Allowance 2" for the contains checks.
        return Files.readString(out).replaceAll("<[^>]+>", " ").replaceAll("&nbsp;", " ").replaceAll("\\s+", " ");
    }

    @Test
    void aPerIncidentBillChargesTheRequestsBeyondTheAllowanceWithBaseChargeDiscountAndTax() throws Exception {
        String bill = billText("4");
        assertTrue(bill.contains("Consumed Units 3 Allowance 2"), bill);
        // Chargeable 1 is consumed 3 minus allowance 2; usage 37.00 plus base 100.00 is 137.00,
        // less discount 13.70 (a tenth of it) gives 123.30; tax 6.17 is 6.165 (5% of 123.30)
        // rounded, and 123.30 + 6.17 = 129.47.
        assertTrue(bill.contains("Chargeable Units 1 Usage Charge EUR 37.00 Base Charge EUR 100.00 Discount EUR 13.70 Net Amount EUR 123.30 Tax EUR 6.17 Bill Amount EUR 129.47"), bill);
        // Request 93's line: 25.0 plus the 12.0 additional cost listed below gives the 37.0 usage
        // charge.
        assertTrue(bill.contains("2024-06-16 10:00 93: New laptop 25.0 12.0 37.0"), bill);
        assertTrue(bill.contains("Request Id Description Amount 93 Cable 12.0"), bill);
        assertTrue(bill.contains("Pay Before 2024-07-16"), bill);
    }

    @Test
    void anHourlyBillChargesTheWorklogTimeBeyondTheAllowance() throws Exception {
        String bill = billText("2");
        // Hourly units print as hours:minutes; 02:00 consumed minus 01:00 allowance leaves 01:00,
        // which the next line charges at 60.00.
        assertTrue(bill.contains("Consumed Units 02:00 Allowance 01:00"), bill);
        assertTrue(bill.contains("Chargeable Units 01:00 Usage Charge EUR 60.00"), bill);
        assertTrue(bill.contains("94: Network outage 60.0 0.0 60.0"), bill);
    }

    @Test
    void recalculationCountsTheUnbilledUnitsAndTellsTheInitiator() throws Exception {
        // Consumed units are zeroed so the recalculated value is what the asserts see; charge 95
        // is switched to billing status 2 only for the run, and the finally block sets it back to
        // 1 so the bill tests still include it.
        TestServer.sql("UPDATE AccountContract SET CONSUMEDUNITS = 0 WHERE CONTRACTID IN (2, 4); UPDATE WorklogBillingStatus SET BILLINGSTATUS = 2 WHERE CHARGEID = 95");
        try {
            runExample("TaskEngineExample", "RecalculateCostTemplate", "{\"contractId\":2,\"planType\":\"Charge Per Hour\",\"initiator_id\":2}");
            runExample("TaskEngineExample", "RecalculateCostTemplate", "{\"contractId\":4,\"planType\":\"Charge Per Incident\",\"initiator_id\":2}");
        } finally {
            TestServer.sql("UPDATE WorklogBillingStatus SET BILLINGSTATUS = 1 WHERE CHARGEID = 95");
        }
        // For the hourly contract 5400000 is 90 minutes in milliseconds, less than the 02:00 its
        // bill shows while charge 95 counts; the per-incident contract counts 3 requests, and both
        // columns receive the same value.
        assertEquals(List.of(List.of(2L, 5400000L, 5400000L), List.of(4L, 3L, 3L)), TestServer.rows("SELECT CONTRACTID, CONSUMEDUNITS, OPERCONSUMEDUNITS FROM AccountContract WHERE CONTRACTID IN (2, 4) ORDER BY 1"));
        assertEquals(List.of(List.of(2L, 5400000L)), TestServer.rows("SELECT CONTRACTID, CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = 2"));
        // Each recalculation leaves one notification of type recalculate-cost with the contract id
        // as module id, delivered to the initiator_id 2 passed in the JSON.
        assertEquals(List.of(List.of(2L, "recalculate-cost", 2L), List.of(4L, "recalculate-cost", 2L)), TestServer.rows(
                "SELECT d.MODULEID, d.NOTIFY_TYPE, u.USERID FROM DynamicNotifications d JOIN UserNotifications u ON u.DYNAMICNOTIFICATIONID = d.DYNAMICNOTIFICATIONID ORDER BY 1"));
    }

    @Test
    void usageMailsGoOnceTheLimitIsReachedAndAContractWithoutAnAddressStopsNoOther() throws Exception {
        // Contract 3 gets a limit of 50, no notify address and a cleared flag, plus a bill cycle
        // far past any limit, so it is due a mail it has no address for.
        TestServer.sql("UPDATE AccountContract SET USAGENOTIFYLIMIT = 50, USAGENOTIFYEMAIL = NULL, ISNOTIFIED = FALSE WHERE CONTRACTID = 3;"
                + " INSERT INTO BillCycle (CONTRACTID, CONSUMEDUNITS) VALUES (3, 99999999)");
        runExample("TaskEngineExample", "UsageNotificationTemplate");
        // Contract 3 stays unnotified while contract 4 is mailed and flagged, so the missing
        // address does not stop the run for the others.
        assertEquals(List.of(List.of(3L, false), List.of(4L, true)), TestServer.rows("SELECT CONTRACTID, ISNOTIFIED FROM AccountContract WHERE CONTRACTID IN (3, 4) ORDER BY 1"));
        assertEquals(List.of(List.of("billing@acme.test", "Usage limit of your contract reached")), TestServer.rows("SELECT TOADDRESS, SUBJECT FROM OutgoingMail WHERE MODULEID = 4"));
        // The second run finds contract 4 flagged and sends nothing more, leaving exactly one mail
        // for module 4.
        runExample("TaskEngineExample", "UsageNotificationTemplate");
        assertEquals(1, TestServer.rows("SELECT TOADDRESS FROM OutgoingMail WHERE MODULEID = 4").size());
    }

    @Test
    void aBillIsMadeOnAServerWhoseLocaleWritesADecimalComma() throws Exception {
        // The default locale is JVM-wide, so it is saved here and restored in finally; otherwise
        // number formatting would change for every later test.
        java.util.Locale locale = java.util.Locale.getDefault();
        java.util.Locale.setDefault(java.util.Locale.GERMANY);
        try {
            String bill = billText("4");
            // Under the German locale the amounts must still use a decimal point: 129.47, not
            // 129,47.
            assertTrue(bill.contains("Tax EUR 6.17 Bill Amount EUR 129.47"), bill);
            assertTrue(bill.contains("2024-06-16 10:00 93: New laptop 25.0 12.0 37.0"), bill);
        } finally {
            java.util.Locale.setDefault(locale);
        }
    }

    @Test
    void aContractMailedBeforeAnotherFailsIsNotMailedAgain() throws Exception {
        // One row keeps what the finally block restores: index 0 contract 4's flag, 1 contract 2's
        // bill-cycle units, 2 the highest mail id so far (0 on an empty table, by COALESCE), 3 and
        // 4 contract 2's limit and flag.
        List<Object> before = TestServer.rows("SELECT (SELECT ISNOTIFIED FROM AccountContract WHERE CONTRACTID = 4), (SELECT CONSUMEDUNITS FROM BillCycle WHERE CONTRACTID = 2),"
                + " (SELECT COALESCE(MAX(MAILID), 0) FROM OutgoingMail), USAGENOTIFYLIMIT, ISNOTIFIED FROM AccountContract WHERE CONTRACTID = 2").get(0);
        // Contract 2's bill cycle has no consumed units, so the run fails on it after mailing contract 4.
        TestServer.sql("UPDATE AccountContract SET ISNOTIFIED = FALSE WHERE CONTRACTID = 4; UPDATE BillCycle SET CONSUMEDUNITS = NULL WHERE CONTRACTID = 2;"
                + " UPDATE AccountContract SET USAGENOTIFYLIMIT = 50, ISNOTIFIED = FALSE WHERE CONTRACTID = 2");
        try {
            // Both runs must return without throwing; the second has to see contract 4 still
            // flagged from the first despite the failure that came after its mail.
            runExample("TaskEngineExample", "UsageNotificationTemplate");
            runExample("TaskEngineExample", "UsageNotificationTemplate");
            assertEquals(List.of(List.of(true)), TestServer.rows("SELECT ISNOTIFIED FROM AccountContract WHERE CONTRACTID = 4"));
            // Only mails with ids above the saved maximum count, so mails from earlier tests are
            // ignored; exactly one means contract 4 was mailed once over two runs.
            assertEquals(1, TestServer.rows("SELECT TOADDRESS FROM OutgoingMail WHERE MODULEID = 4 AND MAILID > ?", before.get(2)).size());
        } finally {
            // Puts back contract 2's limit and flag, its bill-cycle units and contract 4's flag,
            // then deletes the mails this test added.
            TestServer.sql("UPDATE AccountContract SET USAGENOTIFYLIMIT = " + before.get(3) + ", ISNOTIFIED = " + before.get(4) + " WHERE CONTRACTID = 2;"
                    + " UPDATE BillCycle SET CONSUMEDUNITS = " + before.get(1) + " WHERE CONTRACTID = 2; UPDATE AccountContract SET ISNOTIFIED = " + before.get(0)
                    + " WHERE CONTRACTID = 4; DELETE FROM OutgoingMail WHERE MAILID > " + before.get(2));
        }
    }

    @Test
    void aRequestsHistoryShowsTheBillingEntriesToTechniciansAndHidesTheConsumedAllowance() throws Exception {
        // History reads depend on the thread's user: as user 2, request 94 shows its billing
        // entries.
        MDHThreadLocal.setUserId(2L);
        RequestHistoryUtils history = RequestHistoryUtils.getInstance();
        // getInstance must return the MSP subclass, which the casts below rely on.
        assertEquals("com.adventnet.servicedesk.helpdesk.util.MSPRequestHistoryUtils", history.getClass().getName());
        JSONArray entries = history.getHistory(94L);
        List<String> operations = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            operations.add(entries.getJSONObject(i).getString("operation"));
        }
        // Entries come in this order, so the fixed indexes below pick the billing change (1), the
        // notification (3) and the job-sheet mail (4).
        assertEquals(List.of("CREATE", "Billing status changed", "Bill rule of the contract changed", "NOTIFICATION", "Job sheet mailed"), operations);
        JSONObject billed = entries.getJSONObject(1).getJSONArray("diff").getJSONObject(0);
        assertEquals("Marked billable", billed.getString("current_value"));
        assertEquals("Billing", billed.getString("filter_entity"));
        assertEquals("Sent from the outgoing mail server of the account Acme", entries.getJSONObject(3).getJSONArray("diff").getJSONObject(0).getString("current_value"));
        assertEquals(0, entries.getJSONObject(4).getJSONArray("diff").length());
        MDHThreadLocal.setUserId(3L);
        // The same request read as user 3 returns no entries at all.
        assertEquals(0, history.getHistory(94L).length());
        // A requester sees no billing field; an admin with ViewContract sees the contract.
        assertFalse(((com.adventnet.servicedesk.helpdesk.util.MSPRequestHistoryUtils) history).checkMSPBillingFieldsViewPermission("UPDATE", "CONTRACTID"));
        MDHThreadLocal.setUserId(2L);
        assertTrue(((com.adventnet.servicedesk.helpdesk.util.MSPRequestHistoryUtils) history).checkMSPBillingFieldsViewPermission("UPDATE", "CONTRACTID"));
    }

    /** What the example prints. */
    private static String exampleOutput(String name, String... args) throws Exception {
        // Swaps System.out for an autoflush stream over a byte buffer; the finally block puts the
        // original back even when main fails, and toString decodes the bytes with the platform
        // charset.
        java.io.PrintStream out = System.out;
        java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        System.setOut(new java.io.PrintStream(printed, true));
        try {
            runExample(name, args);
        } finally {
            System.setOut(out);
        }
        return printed.toString();
    }

    @Test
    void theHistoryHidesTheBillingFieldsFromATechnicianWithoutTheirViewPermissions() throws Exception {
        // History 97 on request 94 gets three diffs: contract and total charge, which are billing
        // fields, and the title, so the view filter can be seen dropping only some of them.
        TestServer.sql("INSERT INTO WorkOrderHistory (HISTORYID, WORKORDERID, OPERATIONOWNERID, OPERATIONTIME, OPERATION) VALUES (97, 94, 2, 1718615000000, 'UPDATE');"
                + " INSERT INTO WorkOrderHistoryDiff (HISTORYID, COLUMNNAME, PREV_VALUE, CURRENT_VALUE) VALUES (97, 'CONTRACTID', '2', '4'), (97, 'Total_charge', '10', '20'), (97, 'TITLE', 'Outage', 'Network outage')");
        try {
            // The arguments are request id and user id; user 92 is the portal technician that
            // stop() deletes.
            String ted = exampleOutput("RequestHistoryExample", "94", "92");
            // The title diff must survive while the contract diff, shown under the label Contract
            // Name, and Total_charge are removed.
            assertTrue(ted.contains("\"current_value\": \"Network outage\"") && !ted.contains("Contract Name") && !ted.contains("Total_charge"), ted);
            String admin = exampleOutput("RequestHistoryExample", "94", "2");
            assertTrue(admin.contains("Contract Name") && admin.contains("Total_charge"), admin);
        } finally {
            TestServer.sql("DELETE FROM WorkOrderHistoryDiff WHERE HISTORYID = 97; DELETE FROM WorkOrderHistory WHERE HISTORYID = 97");
        }
    }

    @Test
    void mailUtilExampleShowsTheAccountsServersAndWhetherOneIsConfigured() throws Exception {
        // Account 3 has no own selected server, falls back to javamail, and still counts as
        // configured.
        String text = exampleOutput("MailUtilExample", "3");
        assertTrue(text.contains("\nselected server: null\nconfigured: true\n") && text.contains("account's selected server, else the default: javamail\n")
                && text.contains("account's own selected server: null\n") && text.contains("account's enabled graph server rows: {} []"), text);
    }

    @Test
    void anArchivedRequestGetsItsAccountAndItsWorklogsTheirContractColumns() throws Exception {
        SDArchiveWOUtil util = SDArchiveWOUtil.getInstance();
        // Archived request 95 resolves its account name and has no sub-account.
        Hashtable details = util.getArchivedRequestDetails(95L);
        assertEquals("Acme", details.get("ACCOUNTNAME"));
        assertNull(details.get("SUBACCOUNTNAME"));
        // The MSP join adds the archived contract and billing-status tables to the worklog query,
        // so one read returns charge 96 with contract 2, billing status 2 and bill mode 1.
        com.adventnet.ds.query.SelectQueryImpl worklogs = ((MSPSDArchiveWOUtil) util).addMSPWLContractJoin(util.getArchivedWorklogQuery(95L));
        com.adventnet.persistence.DataObject rows = com.adventnet.persistence.DataAccess.get(worklogs);
        assertEquals(List.of(96L, 2L, 2L, 1L), List.of(rows.getFirstValue("Arc_ChargesTable", "CHARGEID"), rows.getFirstValue("Arc_WorklogToContract", "Contract"),
                rows.getFirstValue("Arc_WorklogBillingStatus", "BillingStatus"), rows.getFirstValue("Arc_WorklogBillingStatus", "BillMode")));
    }

    @Test
    void theMailSettingsAreThoseOfTheThreadsAccountElseTheDefault() throws Exception {
        MailUtilities util = MailUtilities.getInstance();
        assertTrue(util instanceof MSPMailUtilities);
        HashMap<String, String> account = new HashMap<>();
        account.put("1", "2");
        // The map carries account id 2 under key "1"; setting that entry to "0" further down
        // switches every call to the default settings without a new set().
        MSPThreadLocal.set(account);
        assertEquals("support@acme.test", util.getOutgoingEmailAddress().getString("email_id"));
        // The account id is appended to the trust-store module name as _ACC_2.
        assertEquals("OutgoingMail_smtp_BASIC_ACC_2", util.getCustomTrustStoreModuleName("OutgoingMail", "smtp", MailAuthType.BASIC));
        // Stores port 587 for account 2, which getMailPortDetailsJson(2L) then reads back.
        util.applyPortDetails("smtp", 587L, "true", MailAuthType.BASIC);
        assertEquals(587, util.getMailPortDetailsJson(2L).getJSONObject("basic").getJSONObject("smtp").getInt("port"));
        // Cached while account 2 is current; after the switch getFromCache returns null, showing
        // entries are kept per account.
        util.addToCache("mailCache", "of account 2", null);
        ((MSPMailUtilities) util).updateSenderNameInOutgoingMailServer(92L, "Acme Help", false);
        account.put("1", "0");
        assertEquals("support@msp.test", util.getOutgoingEmailAddress().getString("email_id"));
        // With a null account the default port 25 is returned.
        assertEquals(25, util.getMailPortDetailsJson(null).getJSONObject("basic").getJSONObject("smtp").getInt("port"));
        assertNull(util.getFromCache("mailCache", null));
        MSPMailUtilities msp = (MSPMailUtilities) util;
        // Read by explicit account id, these calls ignore the thread-local account, now "0".
        assertEquals("javamail", msp.getAccBasedSelectedOutgoingServer(2L));
        assertEquals("smtp.acme.test", msp.getEnabledOutgoingJavaMailServer(2L).getFirstValue("OutgoingMailServer", "HOSTNAME"));
        assertEquals("Acme Help", msp.getEnabledOutgoingJavaMailServer(2L).getFirstValue("OutgoingMailAliases", "SENDERNAME"));
        assertTrue(msp.isOutgoingMailConfigured(3L));
        // Two smtp port rows exist: the default one and the one stored for account 2.
        assertEquals(List.of(List.of(2L)), TestServer.rows("SELECT COUNT(*) FROM MailPortDetails WHERE EMAILTYPE = 'smtp'"));
    }
}
