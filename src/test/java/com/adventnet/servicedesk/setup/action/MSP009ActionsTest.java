/*
 * Runs requests against the program's Struts actions as admin, jane and other sample logins, and
 * checks both the reply string and the database rows each request leaves. One TestServer serves
 * every test from a JUnit temporary home. start clears the GlobalConfig categories in SETTINGS and
 * the monitoring task, loads four sample SQL files and re-enables two mail servers. stop deletes
 * or resets the rows the tests write before shutting down. Several tests first send a GET and
 * expect a refusal or a 400, then make the same change by POST.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.server.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 009's Struts actions through the started program: the support file, the Active Directory page and
 * user import, the search pick lists, the portal settings (with 006's admin home page list) and a
 * request's billing contract, on the sample data and examples/sample-data-009b.sql.
 */
class MSP009ActionsTest {
    /**
     * GlobalConfig categories these tests write. They are spliced into an IN list, so each name
     * carries its own quotes and commas.
     */
    private static final String SETTINGS = "'PerformanceMonitor', 'WORKLOG', 'LOGINPAGE', 'ONHOLDSCHEDULER', 'Requester_WOAssetView', 'NotesAddition', 'WorklogAddition',"
            + " 'WorkLog', 'GeneralTasks', 'RequesterAssociation', 'AccountAutoAddition', 'AutoAssignNotification', 'OTPBasedLogin', 'SSP_TERNARY_VIEW', 'METRACKER'";
    @TempDir
    static Path home;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(home);
        // Starting without the monitoring task is what lets the performance test assert that a
        // refused GET created none.
        TestServer.sql("DELETE FROM GlobalConfig WHERE CATEGORY IN (" + SETTINGS + "); DELETE FROM Task_Input WHERE TASK_NAME = 'PerformanceMonitoringTemplate'");
        // Each file is read relative to the working directory, through ../../examples, and run as
        // one SQL batch.
        for (String data : new String[]{"sample-data-accounts.sql", "sample-data-billing.sql", "sample-data-009.sql", "sample-data-009b.sql"}) {
            TestServer.sql(Files.readString(Path.of("../../examples", data)));
        }
        // The outgoing servers of sample-data-009.sql as it lays them (tests before may have switched them off).
        TestServer.sql("UPDATE OutgoingMailServer SET ISENABLED = TRUE WHERE SERVERID IN (91, 92)");
    }

    @AfterAll
    static void stop() throws Exception {
        // Puts back what the tests change: settings, the monitoring period, implied role 90, the
        // added logins, billing rows, and mail servers above id 100 (the sample servers 91 and 92
        // stay). The EscalateToN delete must come before AccountContractToEscalate is emptied,
        // because its subquery reads the escalation ids from that table.
        TestServer.sql("DELETE FROM GlobalConfig WHERE CATEGORY IN (" + SETTINGS + "); DELETE FROM Task_Input WHERE TASK_NAME = 'PerformanceMonitoringTemplate';"
                + " UPDATE Periodic SET TIME_PERIOD = 1 WHERE SCHEDULE_ID = (SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'PerformanceMonitoringSchedule');"
                + " DELETE FROM AaaImpliedRole WHERE IMPLIEDROLE_ID = 90; DELETE FROM AaaLogin WHERE NAME IN ('gus', 'tess', 'mia', 'ted'); DELETE FROM WOJobSheetConfirmation;"
                + " UPDATE WorklogBillingStatus SET BILLINGSTATUS = 1, BILLEDTHROUGH = NULL, UPDATEDBY = NULL WHERE CHARGEID = 91; DELETE FROM SMTPAuthLoginInfo WHERE SERVERID > 100;"
                + " DELETE FROM OutgoingMailServer WHERE SERVERID > 100; DELETE FROM OutgoingEWSServer; DELETE FROM OutgoingMailAccountMapping WHERE ACCOUNTID <> 2;"
                + " DELETE FROM EscalateToN WHERE ESCALATETOID IN (SELECT UNNEST(ARRAY[EXPIRYESCALATEID, USAGEESCALATEID, PREEXPIRYESCALATEID, POSTEXPIRYESCALATEID]) FROM AccountContractToEscalate);"
                + " DELETE FROM AccountContractToEscalate; DELETE FROM AccContExpNotification; DELETE FROM AccountContractHistory; DELETE FROM ServicePlanToBillRule;"
                + " DELETE FROM BillCycle WHERE CONTRACTID > 100; DELETE FROM ContractTax WHERE CONTRACTID > 100; DELETE FROM RecentItems WHERE ITEMID IN (2, 4) OR ITEMID > 100;"
                + " DELETE FROM BillHistory WHERE BILLID = 901");
        server.stop();
    }

    @Test
    void theSupportFileIsAZipOfTheLogsNamedInTheSession() throws Exception {
        // The log file gives the support action at least one file to pack.
        Files.createDirectories(home.resolve("logs"));
        Files.writeString(home.resolve("logs/server.log"), "started");
        String page = server.call("GET", "/DetailedMSPSupportFile.do", "admin", Map.of());
        assertTrue(page.startsWith("200 page=ShowLoadingPage\nfileName=DetailedMSPSupportFile_"), page);
        // The 9 skips the text "fileName=". The rest of the reply is the file name, resolved under
        // home/support, and the file must not be empty.
        assertTrue(Files.size(home.resolve("support").resolve(page.substring(page.indexOf("fileName=") + 9))) > 0);
    }

    @Test
    void theActiveDirectoryPageNeedsItsModule() throws Exception {
        // Even admin gets the auth-error page here.
        assertEquals("200 page=AuthError", server.call("GET", "/ActiveDirectory.do", "admin", Map.of("domainName", "acme.local", "password", "s3cret")));
    }

    @Test
    void theAdImportShowsTheAccountsDomainsAndRefusesAnUnknownDomain() throws Exception {
        // Viewing account 2 preselects it and lists its one domain, 901, and the page keeps
        // account 2 as the persistent account.
        String view = server.call("GET", "/ImportADUser.do", "admin", Map.of("operation", "view", "accId", "2"));
        assertTrue(view.contains("\nselectOrg=2\ndomainList={901=acme.local}\n") && view.contains("persistentAccountId=2\n"), view);
        // A known domain with one OU is echoed back as the import domain and OU, with no failure
        // message.
        String imported = server.call("POST", "/ImportADUser.do", "admin", Map.of("organization", "2", "domainName", "acme.local", "selectOUs", "Sales", "importUser", "Import"));
        assertTrue(imported.contains("selectDomain=acme.local\npersistentAccountId=2\nimportDomain=acme.local\nimportOUs=Sales\nfailureMessages="), imported);
        // Domain -1 leaves the import domain and OUs empty and adds the refusal message instead.
        String unknown = server.call("POST", "/ImportADUser.do", "admin", Map.of("organization", "2", "domainName", "-1", "importUser", "Import"));
        assertTrue(unknown.contains("importDomain=\nimportOUs=\nfailureMessages=[Importing users from this domain is not supported.]"), unknown);
    }

    @Test
    void searchListsAreKeptToTheSitesAccount() throws Exception {
        // Site 21 narrows the requester list to the one requester returned, keyed by user id.
        assertEquals("200 page=SearchItem\ncriteria=Requester Name\nitemArrayList={3=Jane}",
                server.call("GET", "/SearchItem.do", "admin", Map.of("criteria", "Requester Name", "siteID", "21")));
        // Only the accounts named in accList appear; the reply lists 2 before 3 even though
        // accList names 3 first.
        assertEquals("200 page=SearchItem\ncriteria=Account\nitemArrayList={2=Acme, 3=Globex}",
                server.call("GET", "/SearchItem.do", "admin", Map.of("criteria", "Account", "allAccounts", "false", "accList", "3,2")));
        // Without allAccounts and accList every account is listed, account 1 included.
        assertTrue(server.call("GET", "/SearchItem.do", "admin", Map.of("criteria", "Account")).endsWith("itemArrayList={2=Acme, 3=Globex, 1=MSP Org}"));
        assertEquals("200 page=SearchItem\ncriteria=ISPOC\nitemArrayList={false=No, true=Yes}", server.call("GET", "/SearchItem.do", "admin", Map.of("criteria", "ISPOC")));
        // No account's list for accList nothing: the list is not set.
        assertEquals("200 page=SearchItem\ncriteria=Account\nitemArrayList=", server.call("GET", "/SearchItem.do", "admin", Map.of("criteria", "Account", "allAccounts", "no")));
    }

    @Test
    void performanceMonitoringIsScheduledAndSuspendedByPostOnly() throws Exception {
        // The GET only gets a 400 reply, and the empty query after it shows no task was scheduled.
        assertTrue(server.call("GET", "/Settings.do", "admin", Map.of("mode", "performanceMonitoring", "performanceMonitoring", "true")).startsWith("400 "));
        assertEquals(List.of(), TestServer.rows("SELECT INSTANCE_ID FROM Task_Input WHERE TASK_NAME = 'PerformanceMonitoringTemplate'"));
        // mode travels in the query string while the settings go in the POST body. The expected
        // row is timeInterval 5 stored as 5 Minutes, the task at ADMIN_STATUS 3, and CPULimit
        // saved under PerformanceMonitor.
        server.call("POST", "/Settings.do?mode=performanceMonitoring", "admin", Map.of("performanceMonitoring", "true", "timeInterval", "5", "CPULimit", "80"));
        assertEquals(List.of(List.of(5L, "Minutes", 3L)), TestServer.rows("SELECT p.TIME_PERIOD, p.UNIT_OF_TIME, t.ADMIN_STATUS FROM Schedule s JOIN Periodic p ON p.SCHEDULE_ID = s.SCHEDULE_ID"
                + " JOIN Task_Input t ON t.SCHEDULE_ID = s.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'PerformanceMonitoringSchedule'"));
        assertEquals(List.of(List.of("CPULimit", "80")), TestServer.rows("SELECT PARAMETER, PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'PerformanceMonitor'"));
        // Turning monitoring off keeps the single task row but sets its ADMIN_STATUS to 4.
        server.call("POST", "/Settings.do?mode=performanceMonitoring", "admin", Map.of("performanceMonitoring", "false"));
        assertEquals(List.of(List.of(4L)), TestServer.rows("SELECT ADMIN_STATUS FROM Task_Input WHERE TASK_NAME = 'PerformanceMonitoringTemplate'"));
    }

    @Test
    void portalSettingsAreSavedAndLoadedWithTheAdminHomePage() throws Exception {
        // The form's booleans are posted as the text "true" or "false".
        String saved = server.call("POST", "/Settings.do", "admin", Map.of("save", "Save", "autoFillWorklogStartAndEndTime", "false", "workLogFreezeUpon", "billed",
                "worklogMarkAsBilled", "true", "autoAssignNotification", "true", "selectedAutoAssignNotifyList", "2,3", "hideReqCreateForSalesRep", "false", "sendOptionOTP", "sms"));
        // The reply must end with the success message and an empty failure list.
        assertTrue(saved.endsWith("successMessages=[Settings saved successfully.]\nfailureMessages="), saved);
        // Rows are ordered by PARAMETER, so AUTO_START_AND_END_TIME, MarkAsBilledAndPaid and
        // MarkAsFreezed come in that order. workLogFreezeUpon "billed" is stored as BILLED, and
        // worklogMarkAsBilled is stored as MarkAsBilledAndPaid.
        assertEquals(List.of(List.of("false"), List.of("true"), List.of("BILLED")), TestServer.rows("SELECT PARAMVALUE FROM GlobalConfig WHERE (CATEGORY, PARAMETER) IN"
                + " (('WORKLOG', 'AUTO_START_AND_END_TIME'), ('WorkLog', 'MarkAsFreezed'), ('WorkLog', 'MarkAsBilledAndPaid')) ORDER BY PARAMETER"));
        // hideReqCreateForSalesRep false is saved as role 4 implying role 90.
        assertEquals(List.of(List.of(4L, 90L)), TestServer.rows("SELECT ROLE_ID, IMPLIEDROLE_ID FROM AaaImpliedRole WHERE IMPLIEDROLE_ID = 90"));
        String view = server.call("GET", "/Settings.do", "admin", Map.of("mode", "view"));
        // The view reads back what was saved. The user ids "2,3" are turned into their names,
        // Admin and Jane.
        assertTrue(view.contains("autoFillWorklogStartAndEndTime=false\n") && view.contains("workLogFreezeUpon=billed\n") && view.contains("selectedAutoAssignNotifyList=2,3\nautoAssignNotifyList=Admin, Jane\n")
                && view.contains("sendOptionOTP=sms\nhideReqCreateForSalesRep=false\n"), view);
        // 006's admin home page list: the platform's settings and the MSP ones of the admin.
        assertTrue(view.contains("adminSettings={\"admin_settings\":[\"helpdeskcustomizer\",\"mailserver\",\"usermanagement\",\"mspsites\",") && !view.contains("webhooks"), view);
        // An empty list of users to notify cannot be saved; the other settings are.
        String empty = server.call("POST", "/Settings.do", "admin", Map.of("save", "Save", "autoAssignNotification", "true", "selectedAutoAssignNotifyList", "", "hideReqCreateForSalesRep", "true"));
        assertTrue(empty.contains("failureMessages=[The settings could not be saved.]"), empty);
        assertEquals(List.of(), TestServer.rows("SELECT 1 FROM AaaImpliedRole WHERE IMPLIEDROLE_ID = 90"));
    }

    @Test
    void aRequestGetsAnActiveContractOfItsAccount() throws Exception {
        // Request 3 lists its account's active contracts as id:name pairs. Contract 2 is the
        // hourly one and the one the request already uses.
        String list = server.call("GET", "/AssociateContract.do", "admin", Map.of("woId", "3"));
        assertTrue(list.contains("contractList=1:Acme Support;2:Acme Hourly;4:Acme Incidents;\nhourlyContractsList=[2]\nfixedChargeContractsList=[]\ncurrentContractId=2\nnoWorkLogs=true"), list);
        // A GET that names a contract is refused; the association is made by the POST below.
        assertEquals("200 page=AuthError", server.call("GET", "/AssociateContract.do", "admin", Map.of("woId", "1", "contractId", "2")));
        // The session id that may be written into the redirect URL is cut out, so the comparison
        // does not depend on the session.
        assertEquals("302 /WorkOrder.do?woMode=viewWO&woID=1", server.call("POST", "/AssociateContract.do?woId=1", "admin",
                Map.of("contractId", "2", "convertWorklogs", "on", "nonBillable", "on")).replaceFirst(";jsessionid=[^?]*", ""));
        // convertWorklogs moves charge 1 under contract 2, and nonBillable stores it as a
        // non-billable worklog.
        assertEquals(List.of(List.of(2L)), TestServer.rows("SELECT CONTRACTID FROM WorkorderToContract WHERE WORKORDERID = 1"));
        assertEquals(List.of(List.of(2L, false)), TestServer.rows("SELECT w.CONTRACTID, n.ISBILLABLEWORKLOG FROM WorklogToContract w JOIN NoBillRequestCharges n ON n.REQUESTCHARGEID = w.CHARGEID WHERE w.CHARGEID = 1"));
        assertEquals(List.of(List.of("Contract Associated", "Acme Hourly")), TestServer.rows("SELECT OPERATION, DESCRIPTION FROM RequestHistory WHERE WORKORDERID = 1"));
        // A request of no one's access and a requester are refused.
        assertEquals("200 page=AuthError", server.call("GET", "/AssociateContract.do", "admin", Map.of("woId", "999")));
        assertEquals("200 page=AuthError", server.call("GET", "/AssociateContract.do", "jane", Map.of("woId", "3")));
    }

    @Test
    void requestsAreMarkedBilledAndUnbilledByPostOnly() throws Exception {
        // A GET changes no billing state and is refused.
        assertEquals("200 page=AuthError", server.call("GET", "/BillRequest.do", "admin", Map.of("workOrderID", "93", "operation", "BILL")));
        // Billing the same request twice is accepted both times. The later query still finds one
        // confirmation row, but the history holds two REQBILL entries.
        for (int i = 0; i < 2; i++) {
            assertEquals("302 /WorkOrder.do?woMode=viewWO&woID=93", server.call("POST", "/BillRequest.do", "admin", Map.of("workOrderID", "93", "operation", "BILL")).replaceFirst(";jsessionid=[^?]*", ""));
        }
        // A billed request has status 2 on its contract row and on charge 91, which is billed
        // through 2, and has a job-sheet confirmation.
        assertEquals(List.of(List.of(2L, 2L, 2L, 93L)), TestServer.rows("SELECT w.BILLINGSTATUS, s.BILLINGSTATUS, s.BILLEDTHROUGH, j.WORKORDERID FROM WorkorderToContract w, WorklogBillingStatus s, WOJobSheetConfirmation j"
                + " WHERE w.WORKORDERID = 93 AND s.CHARGEID = 91 AND j.WORKORDERID = 93"));
        // UNBILL sets both statuses back to 1, removes the confirmation and adds one REQNONBILL
        // history entry.
        server.call("POST", "/BillRequest.do", "admin", Map.of("workOrderID", "93", "operation", "UNBILL"));
        assertEquals(List.of(List.of(1L, 1L)), TestServer.rows("SELECT w.BILLINGSTATUS, s.BILLINGSTATUS FROM WorkorderToContract w, WorklogBillingStatus s WHERE w.WORKORDERID = 93 AND s.CHARGEID = 91"));
        assertEquals(List.of(), TestServer.rows("SELECT 1 FROM WOJobSheetConfirmation WHERE WORKORDERID = 93"));
        assertEquals(List.of(List.of("REQBILL"), List.of("REQBILL"), List.of("REQNONBILL")), TestServer.rows("SELECT OPERATION FROM RequestHistory WHERE WORKORDERID = 93 ORDER BY HISTORYID"));
        // Not a request the user may not open (Gus's request 4, to Jane): alone or from the list.
        assertEquals("200 page=AuthError", server.call("POST", "/BillRequest.do", "jane", Map.of("workOrderID", "4", "operation", "BILL")));
        // The list path does not refuse with a page; request 4 is simply left at status 1.
        server.call("POST", "/BillRequest.do", "jane", Map.of("fromListView", "true", "workOrderIDS", "4", "billAction", "2"));
        assertEquals(List.of(List.of(1L)), TestServer.rows("SELECT BILLINGSTATUS FROM WorkorderToContract WHERE WORKORDERID = 4"));
        // From the list: only requests under a contract, unless worklogs are marked billed and paid (the setting the portal settings write).
        assertEquals("200", server.call("POST", "/BillRequest.do", "admin", Map.of("fromListView", "true", "workOrderIDS", "2,3", "billAction", "2")).trim());
        assertEquals(List.of(List.of(3L)), TestServer.rows("SELECT WORKORDERID FROM WOJobSheetConfirmation WHERE WORKORDERID IN (2, 3)"));
        // The upsert turns MarkAsBilledAndPaid on whether or not the row already exists.
        TestServer.sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('WorkLog', 'MarkAsBilledAndPaid', 'true') ON CONFLICT (CATEGORY, PARAMETER) DO UPDATE SET PARAMVALUE = 'true'");
        // With that setting on, billAction 1 from the list removes the confirmations of both
        // requests and leaves both at status 1.
        server.call("POST", "/BillRequest.do", "admin", Map.of("fromListView", "true", "workOrderIDS", "2,3", "billAction", "1"));
        assertEquals(List.of(), TestServer.rows("SELECT WORKORDERID FROM WOJobSheetConfirmation WHERE WORKORDERID IN (2, 3)"));
        assertEquals(List.of(List.of(2L, 1L), List.of(3L, 1L)), TestServer.rows("SELECT WORKORDERID, BILLINGSTATUS FROM WorkorderToContract WHERE WORKORDERID IN (2, 3) ORDER BY 1"));
    }

    @Test
    void anAccountsOutgoingServerIsSavedShownAndReset() throws Exception {
        // The leading space and capital letters still match account 3's support address, so the
        // save fails with the conflict message.
        String conflict = server.call("POST", "/EMailDef.do", "admin", Map.of("accountId", "3", "mailType", "outgoing", "addEmailSetting", "Save", "toEmail", " support@GLOBEX.test",
                "serverName", "smtp.globex.test", "senderName", "Globex Desk", "emailAddress", "desk@globex.test"));
        assertTrue(conflict.endsWith("failureMessages=[The support address is that of the account Globex.]"), conflict);
        // The refused save writes no server row.
        assertEquals(List.of(), TestServer.rows("SELECT 1 FROM OutgoingMailServer WHERE HOSTNAME = 'smtp.globex.test'"));
        String saved = server.call("POST", "/EMailDef.do", "admin", Map.of("accountId", "3", "mailType", "outgoing", "addEmailSetting", "Save", "toEmail", "help@globex.test",
                "serverName", "smtp.globex.test", "senderName", "Globex Desk", "emailAddress", "desk@globex.test", "smtpAuth", "true"));
        // With no outgoingMailOption given the form falls back to javamail. smtpAuth true also
        // writes an SMTP login row, which the LEFT JOIN below finds.
        assertTrue(saved.contains("form.accountId=3\nform.mailType=outgoing\nform.outgoingMailOption=javamail\nsmtpAuth=true\n") && saved.contains("successAlert=The mail server settings are saved."), saved);
        assertEquals(List.of(List.of(3L, "Globex Desk", true)), TestServer.rows("SELECT m.ACCOUNTID, a.SENDERNAME, s.SERVERID IS NOT NULL FROM OutgoingMailServer o JOIN OutgoingMailAccountMapping m ON m.SERVERID = o.SERVERID"
                + " JOIN AccountDefinition a ON a.ORG_ID = m.ACCOUNTID LEFT JOIN SMTPAuthLoginInfo s ON s.SERVERID = o.SERVERID WHERE o.HOSTNAME = 'smtp.globex.test' AND o.ISENABLED"));
        // EWS with OAUTH is stored with AUTHTYPEID 2, and the reply carries the URI that starts
        // the OAuth flow for account 3.
        String ews = server.call("POST", "/EMailDef.do", "admin", Map.of("accountId", "3", "persistentAccountId", "3", "mailType", "outgoing", "addEmailSetting", "Save", "toEmail", "help@globex.test",
                "outgoingMailOption", "ews", "authType", "OAUTH", "senderName", "Globex EWS", "emailAddress", "ews@globex.test"));
        assertTrue(ews.contains("OauthInitUri=/EMailDef.do?mode=oauthInit&mailType=outgoing&accountId=3\n"), ews);
        assertEquals(List.of(List.of(3L, 2L)), TestServer.rows("SELECT m.ACCOUNTID, e.AUTHTYPEID FROM OutgoingEWSServer e JOIN OutgoingEWSAccountMapping m ON m.EWS_SERVER_ID = e.ID"));
        // Account 3 is now listed as configured with type ews, and account 1 is the only one
        // without a configuration.
        String accounts = server.call("GET", "/EMailDef.do", "admin", Map.of("mode", "getConfigAndNonConfigAccounts"));
        assertTrue(accounts.startsWith("200 {") && accounts.contains("{\"name\":\"Globex\",\"id\":3,\"type\":\"ews\"}") && accounts.contains("\"nonConfigured\":[{\"name\":\"MSP Org\",\"id\":1}]"), accounts);
        // No account (0) resets nothing; an account's reset takes its three mappings away.
        assertTrue(server.call("GET", "/EMailDef.do", "admin", Map.of("mode", "resetOutgoingEmailConfig", "accountId", "0", "mailType", "outgoing")).contains("successAlert=The mail server settings are saved."));
        assertEquals(List.of(List.of(2L), List.of(3L)), TestServer.rows("SELECT ACCOUNTID FROM OutgoingMailAccountMapping ORDER BY 1"));
        server.call("GET", "/EMailDef.do", "admin", Map.of("mode", "resetOutgoingEmailConfig", "accountId", "3", "mailType", "outgoing"));
        // The UNION ALL reads the javamail and EWS mappings together, so one row means only
        // account 2 has any configuration left.
        assertEquals(List.of(List.of(2L)), TestServer.rows("SELECT ACCOUNTID FROM OutgoingMailAccountMapping UNION ALL SELECT ACCOUNTID FROM OutgoingEWSAccountMapping"));
    }

    @Test
    void aGraphServerIsSavedAndAnEditedSenderNameGoesThroughTheMailUtil() throws Exception {
        try {
            // Graph is a third outgoing option, stored in its own server and mapping tables with
            // the sender name given.
            String graph = server.call("POST", "/EMailDef.do", "admin", Map.of("accountId", "3", "mailType", "outgoing", "addEmailSetting", "Save", "toEmail", "help@globex.test",
                    "outgoingMailOption", "graph", "senderName", "Globex Graph", "emailAddress", "graph@globex.test"));
            assertTrue(graph.startsWith("200 page=") && graph.contains("successAlert=The mail server settings are saved."), graph);
            assertEquals(List.of(List.of(3L, "Globex Graph", true)), TestServer.rows("SELECT m.ACCOUNTID, g.SENDERNAME, g.ISENABLED FROM GraphMailServer g"
                    + " JOIN GraphMailServerAccountMapping m ON m.GRAPH_MAIL_SERVER_ID = g.ID"));
            // Editing server 92 with a new sender name must update both the server's alias and
            // account 2's definition, as the next query checks.
            String edited = server.call("POST", "/EMailDef.do", "admin", Map.of("accountId", "2", "mailType", "outgoing", "editEmailSetting", "Save", "serverId", "92", "toEmail", "help@acme.test",
                    "serverName", "smtp.acme.test", "senderName", "Acme Help Desk", "emailAddress", "support@acme.test"));
            assertTrue(edited.contains("form.accountId=2\n") && edited.contains("successAlert=The mail server settings are saved."), edited);
            assertEquals(List.of(List.of("Acme Help Desk", "Acme Help Desk")), TestServer.rows("SELECT m.SENDERNAME, a.SENDERNAME FROM OutgoingMailAliases m, AccountDefinition a WHERE m.SERVERID = 92 AND a.ORG_ID = 2"));
        } finally {
            // Runs even when an assertion fails. It removes the Graph server and puts back the
            // sender names the sample data uses.
            TestServer.sql("DELETE FROM GraphMailServer; UPDATE OutgoingMailAliases SET SENDERNAME = 'Acme Support' WHERE SERVERID = 92; UPDATE AccountDefinition SET SENDERNAME = NULL WHERE ORG_ID = 2");
        }
    }

    @Test
    void aContractIsShownWithItsAllowanceTopUpsAndThePlans() throws Exception {
        // Opening contract 4 shows its tax list in the #----# form, its allowance, its status and
        // the usage notification addresses. It also records the item among user 2's recent items.
        String details = server.call("GET", "/AccountContract.do", "admin", Map.of("mode", "viewContractDetails", "contractId", "4"));
        assertTrue(details.startsWith("200 page=ContractDetails\nform.itemID=4\nform.accountName=Acme\nform.contractName=Acme Incidents\n") && details.contains("form.selectedTax=1#----#\n")
                && details.contains("totalAllowance=2,") && details.contains("contractStatus=ACTIVE") && details.contains("\"usageNotify\":[{\"name\":\"billing@acme.test\""), details);
        assertEquals(List.of(List.of(2L)), TestServer.rows("SELECT USERID FROM RecentItems WHERE ITEMID = 4"));
        // An hourly contract shows its allowance as hours and minutes: one hour allowed, none
        // used.
        String hourly = server.call("GET", "/AccountContract.do", "admin", Map.of("mode", "printPreview", "contractId", "2"));
        assertTrue(hourly.startsWith("200 page=ContractPrintPreview") && hourly.contains("totalAllowance=01:00,") && hourly.contains("consumedAllowance=00:00"), hourly);
        String topUp = server.call("GET", "/AccountContract.do", "admin", Map.of("mode", "topUpPage", "contractId", "2"));
        // 36000000 ms is 10 hours, matching the plan name. Hours is the unit shown, and contract 2
        // leaves NON_RECHARGEABLE empty while contract 4 sets it to true.
        assertTrue(topUp.contains("{\"name\":\"Ten hours\",\"id\":901,\"units\":36000000}") && topUp.endsWith("\nUNITS_TO_SHOW=Hours\nNON_RECHARGEABLE="), topUp);
        assertTrue(server.call("GET", "/AccountContract.do", "admin", Map.of("mode", "topUpPage", "contractId", "4")).endsWith("NON_RECHARGEABLE=true"));
        String list = server.call("GET", "/AccountContract.do", "admin", Map.of("mode", "listView", "persistentAccountId", "2"));
        // The expected currency is whatever DefaultConfigValue holds, read from its first row.
        assertTrue(list.contains("Incident Pack:5;") && list.contains("1:Fixed Charge;") && list.contains("form.currency=" + TestServer.rows("SELECT CURRENCY FROM DefaultConfigValue").get(0).get(0) + "\n"), list);
    }

    @Test
    void aContractIsAddedEditedRenewedAndTerminated() throws Exception {
        // A mutable HashMap is needed because Map.of takes at most ten pairs and cannot be
        // changed. The other four fields and the later edits are added to it.
        Map<String, String> gold = new java.util.HashMap<>(Map.of("addButton", "Save", "itemID", "", "contractName", "Globex Gold", "startDate", "2026-01-01", "expiryDate", "2099-12-31",
                "servicePlanId", "1", "preExpiryDays", "30", "postExpiryDays", "7", "postExpiryEmail", "post@globex.test", "taxTypes", "1#----#"));
        gold.putAll(Map.of("billingMailTechniciansList", "2", "preExpiryEmail", "", "usageNotifyEmail", "", "billingEmail", ""));
        // The same form by GET is refused before anything is saved.
        assertEquals("200 page=AuthError", server.call("GET", "/AccountContract.do?persistentAccountId=3", "admin", gold));
        String added = server.call("POST", "/AccountContract.do?persistentAccountId=3", "admin", gold);
        assertTrue(added.contains("successMessages=[The contract is saved.]") && added.contains("\"billingMail\":[{\"name\":\"Admin\",\"id\":2}]"), added);
        // The new contract's generated id is looked up by its name.
        Long id = (Long) TestServer.rows("SELECT CONTRACTID FROM AccountContract WHERE CONTRACTNAME = 'Globex Gold'").get(0).get(0);
        // CLOSEDDATE is one millisecond before the start of the day after expiryDate, counted in
        // UTC.
        assertEquals(List.of(List.of(3L, true, 4102444799999L)), TestServer.rows("SELECT ACCOUNTID, ISACTIVECONTRACT, CLOSEDDATE FROM AccountContract WHERE CONTRACTID = ?", id));
        // Each notify date is whole days of 86,400,000 ms away from the closed date. Pre-expiry
        // 4102444799999 − 30 × 86400000 = 4099852799999, and post-expiry 4102444799999 + 7 ×
        // 86400000 = 4103049599999.
        assertEquals(List.of(List.of("Acc_Cont_Post_Notify", 4103049599999L), List.of("Acc_Cont_Pre_Notify", 4099852799999L)),
                TestServer.rows("SELECT NOTIFICATIONTYPE, NOTIFYDATE FROM AccContExpNotification WHERE CONTRACTID = ? ORDER BY 1", id));
        // Creation writes one bill cycle, one tax row for the single tax in taxTypes, and one
        // CREATE history entry.
        assertEquals(List.of(List.of(1L, 1L, "CREATE")), TestServer.rows("SELECT (SELECT COUNT(*) FROM BillCycle b WHERE b.CONTRACTID = ?), (SELECT COUNT(*) FROM ContractTax t WHERE t.CONTRACTID = ?),"
                + " OPERATION FROM AccountContractHistory WHERE ENTITYID = ?", id, id, id));
        // The same name in the same period is refused; editing changes the name, the history keeps the change.
        String duplicate = server.call("POST", "/AccountContract.do?persistentAccountId=3", "admin", gold);
        assertTrue(duplicate.startsWith("200 page=AccountContractPage") && duplicate.contains("failureMessages=[The account has a contract of this name in this period.]"), duplicate);
        // A non-empty itemID turns the same form into an update of that contract.
        gold.put("itemID", String.valueOf(id));
        gold.put("contractName", "Globex Gold Plus");
        server.call("POST", "/AccountContract.do?persistentAccountId=3", "admin", gold);
        // The update keeps a diff row with the previous and new name.
        assertEquals(List.of(List.of("CONTRACTNAME", "Globex Gold", "Globex Gold Plus")), TestServer.rows("SELECT d.COLUMNNAME, d.PREV_VALUE, d.CURRENT_VALUE FROM AccountContractHistoryDiff d"
                + " JOIN AccountContractHistory h ON h.HISTORYID = d.HISTORYID WHERE h.ENTITYID = ? AND h.OPERATION = 'UPDATE'", id));
        // A renewal starts the day after and takes the contract's attachments along.
        TestServer.sql("INSERT INTO SDeskAttachment (ATTACHMENTID, FILENAME, MODULE, MODULEID, DISPLAYINPORTAL) VALUES (901, 'terms.pdf', 'accountcontracts', " + id + ", TRUE)");
        // The renew page proposes a start date one day after the contract's expiry date.
        assertTrue(server.call("GET", "/AccountContract.do", "admin", Map.of("mode", "renew", "contractId", String.valueOf(id))).contains("form.startDate=2100-01-01\n"));
        gold.putAll(Map.of("itemID", "", "contractName", "Globex Gold 2100", "startDate", "2100-01-01", "expiryDate", "2100-12-31"));
        server.call("POST", "/AccountContract.do?persistentAccountId=3&contRenew=true&renewedContractId=" + id, "admin", gold);
        // The renewed contract gets its own copy of the attachment under a new id, and the copy
        // keeps DISPLAYINPORTAL.
        assertEquals(List.of(List.of("terms.pdf", true)), TestServer.rows("SELECT FILENAME, DISPLAYINPORTAL FROM SDeskAttachment WHERE ATTACHMENTID <> 901 AND MODULEID ="
                + " (SELECT CONTRACTID FROM AccountContract WHERE CONTRACTNAME = 'Globex Gold 2100')"));
        // Terminating (by POST only) closes it now and mails the addresses of its post-expiry notification.
        assertEquals("200 page=AuthError", server.call("GET", "/AccountContract.do", "admin", Map.of("mode", "terminateContract", "contractId", String.valueOf(id))));
        String terminated = server.call("POST", "/AccountContract.do?mode=terminateContract&contractId=" + id, "admin", Map.of());
        assertTrue(terminated.contains("successMessages=[The contract is terminated.]") && terminated.contains("contractStatus=TERMINATED"), terminated);
        // Termination sets CLOSEDDATE to the current time, so it can be no later than now.
        assertTrue((Long) TestServer.rows("SELECT CLOSEDDATE FROM AccountContract WHERE CONTRACTID = ?", id).get(0).get(0) <= System.currentTimeMillis());
        // The mail goes to the post-expiry address and uses the contract's edited name.
        assertEquals(List.of(List.of("post@globex.test", "Your contract Globex Gold Plus has ended")), TestServer.rows("SELECT TOADDRESS, SUBJECT FROM OutgoingMail WHERE MODULEID = ?", id));
    }

    @Test
    void theBillingTabShowsTheTimesheetsAndTheBillsOnlyWithTheirModule() throws Exception {
        // The saved view preference is what the tab opens with when no viewName is given. The
        // insert changes nothing if the preference already exists.
        TestServer.sql("INSERT INTO UserPreference (ACCOUNT_ID, PREFNAME, PREFVALUE) VALUES (2, 'TIMESHEETS_VIEWNAME', 'Billed Timesheets') ON CONFLICT DO NOTHING");
        String tab = server.call("GET", "/BillingReport.do", "admin", Map.of());
        assertTrue(tab.startsWith("200 page=BillingReportList\ntabName=Billing\nuserPref=timesheet\ndefaultViews={All Timesheets=All Timesheets, Billable Timesheets=Billable Timesheets,")
                && tab.contains("viewName=Billed Timesheets\n"), tab);
        // A viewName in the request replaces the saved view.
        assertTrue(server.call("GET", "/BillingReport.do", "admin", Map.of("viewName", "Non-Billable Timesheets")).contains("viewName=Non-Billable Timesheets\n"));
        // The bill list (a bill's edit, paid status and replacement) needs the module BillingContract of the licence: the tab stays on the timesheets.
        TestServer.sql("INSERT INTO BillHistory (BILLID, ACCOUNTID, CONTRACTID, BILLAMOUNT, BILLPAID) VALUES (901, 2, 4, 175.0, FALSE)");
        // The bill edit is ignored. The tab stays on timesheets, the bill stays unpaid, and the
        // user's Billing_Preference is stored as timesheet.
        String bill = server.call("POST", "/BillingReport.do", "admin", Map.of("personalize", "bill_list", "updateButton", "Save", "viewBillId", "901", "billPaid", "true", "billPaidDate", "2026-01-31"));
        assertTrue(bill.contains("userPref=timesheet\n") && !bill.contains("The bill is saved."), bill);
        assertEquals(List.of(List.of(false)), TestServer.rows("SELECT BILLPAID FROM BillHistory WHERE BILLID = 901"));
        assertEquals(List.of(List.of("timesheet")), TestServer.rows("SELECT PREFVALUE FROM UserPreference WHERE ACCOUNT_ID = 2 AND PREFNAME = 'Billing_Preference'"));
    }
}
