/*
 * Drives the AD, LDAP, CSV and Entra import paths end to end on a TestServer started in a JUnit
 * temporary home. It uses form posts, V3 calls, and example classes loaded by name and invoked
 * reflectively, with their printed output captured. The AD example runs once in setup: a
 * wrong-password run, then a real import. Its output and a database snapshot are kept in static
 * fields for the first test. Deleted-user settings go through ADUtil.updateADConfig and are reset
 * at teardown. The tests share one server and database, so the users the import adds are read by
 * the task test.
 */
package com.adventnet.servicedesk.setup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.zoho.mickey.ha.HATestHome;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The AD/LDAP pages and tasks that ADUtil serves, as the program and the examples reach them: the
 * AD import page (ImportADUser.do) and the LDAP page (ImportLdapUser.do) of the started program,
 * the import pages' example (UserImportExample, default package) over conf/ad-directory.json and
 * conf/entra-directory.json, and the task engine's example (TaskEngineExample) for the deleted-user sync.
 */
class ADPagesTest {
    private static final String DOMAIN = "example.local";
    /**
     * Run both in setup and at teardown so the AD tables start and end empty. The task inputs
     * named like '%Template' are cleared too; TaskEngineExample runs one of them,
     * DeleteSyncADUserTemplate.
     */
    private static final String AD_TABLES = "DELETE FROM ADSDomainDetails; DELETE FROM ADSSyncObjectSettings; DELETE FROM ADOrganizationalUnits; DELETE FROM SDGroups; DELETE FROM ADGroups;"
            + " DELETE FROM SDADFieldMap; DELETE FROM DomainBasedADConfig; DELETE FROM ADUserProps; DELETE FROM UserOpNotification; DELETE FROM Task_Input WHERE TASK_NAME LIKE '%Template';"
            + " DELETE FROM UserIDMapping; DELETE FROM AzureFieldMapping; DELETE FROM AzureDomain;";
    /**
     * JUnit creates this directory before start() runs; it is the server's home and where the CSV
     * tests write their files.
     */
    @TempDir
    static Path home;
    private static TestServer server;
    /**
     * Output of the wrong-password run and of the real import, made once in start().
     */
    private static String refused;
    private static String imported;
    /**
     * One row read right after the import: carl's name, IS_IN_AD and expiry field value, then user
     * 70's IS_IN_AD.
     */
    private static String carlAndOldTimer;

    /** The AD import page's part (UserImportExample ad): a wrong password, then the domain registered and its users imported, a date field from accountExpires. */
    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(home);
        // Deleted-user sync is off and set to manual for the setup import.
        settings(false, "manual");
        // Domain 71 maps title to job title and accountExpires to the date field. User 70 is an
        // active in-directory user of the domain that the directory does not hold.
        TestServer.sql(AD_TABLES + " INSERT INTO EntityCategories VALUES (903, 'user') ON CONFLICT DO NOTHING; INSERT INTO DomainInfo (DOMAINID, DOMAINNAME) VALUES (71, '" + DOMAIN + "');"
                + " INSERT INTO SDADFieldMap (DOMAINID, SDFIELDNAME, ADFIELDNAME) VALUES (71, 'jobTitle', 'title'), (71, 'udf_date_expiry', 'accountExpires');"
                + " INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (70, 'Old Timer'); INSERT INTO SDUser (USERID, STATUS, DOMAIN_ID, IS_IN_AD) VALUES (70, 'ACTIVE', 71, 'true')");
        // The date field is added through V3 only when its column alias is missing, so a rerun on
        // the same database does not add it twice.
        if ("0".equals(HATestHome.sql("SELECT COUNT(*) FROM ColumnAliases WHERE API_NAME = 'udf_date_expiry'"))) {
            server.v3("POST", "udf_field", null, "admin", "{\"name\":\"udf_date_expiry\",\"display_name\":\"Expiry\",\"field_type\":\"Date/Time\",\"module\":{\"name\":\"user\"}}");
        }
        // The wrong-password run comes first, so it meets an unregistered domain.
        refused = example("ad", DOMAIN, "2", "2", "wrong");
        imported = example("ad", DOMAIN, "2", "2");
        carlAndOldTimer = HATestHome.sql("SELECT u.FIRST_NAME || '|' || s.IS_IN_AD || '|' || s.UDF_DATE_EXPIRY || '|' || (SELECT IS_IN_AD FROM SDUser WHERE USERID = 70)"
                + " FROM AaaUser u JOIN SDUser s ON s.USERID = u.USER_ID JOIN AaaLogin l ON l.USER_ID = u.USER_ID WHERE l.NAME = 'carl'");
    }

    /** The deleted-user sync of the AD settings (ADConfig, kept in the cache, so written through ADUtil). */
    private static void settings(boolean deleteSync, String deleteOption) throws Exception {
        ADUtil.getInstance().updateADConfig("SYNC_DELETED_USER", String.valueOf(deleteSync));
        ADUtil.getInstance().updateADConfig("DELETE_USER_TYPE", deleteOption);
    }

    @AfterAll
    static void stop() throws Exception {
        // The users of the domain go, as the directory tests count those gone from any directory.
        TestServer.sql(AD_TABLES + " DELETE FROM AaaUser WHERE USER_ID IN (SELECT USERID FROM SDUser WHERE DOMAIN_ID = 71);"
                + " DELETE FROM SDUser WHERE DOMAIN_ID = 71; DELETE FROM DomainInfo WHERE DOMAINID = 71");
        // Both the AD and the Azure delete settings go back to manual; the entra example run
        // changed the Azure one.
        settings(false, "manual");
        ADUtil.getInstance().updateAzureADConfig("DELETE_USER_TYPE", "manual");
        server.stop();
    }

    /** What the example printed. */
    private static String example(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The example prints to System.out, so the stream is swapped for a UTF-8 buffer and
        // restored in finally even when the run throws.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            // args is cast to Object so invoke passes it as run's single String[] argument instead
            // of spreading its elements as separate arguments.
            Class.forName("UserImportExample").getMethod("run", String[].class).invoke(null, (Object) args);
        } finally {
            System.setOut(out);
            // Clearing the thread-local after each run keeps a signed-in user from carrying over
            // to later calls on this thread.
            MDHThreadLocal.clear();
        }
        return printed.toString("UTF-8");
    }

    private static JSONObject page(String path, String... params) throws Exception {
        Map<String, String> form = new java.util.LinkedHashMap<>();
        // params are read as name, value pairs; the LinkedHashMap keeps them in posting order.
        for (int i = 0; i < params.length; i += 2) {
            form.put(params[i], params[i + 1]);
        }
        // The reply is the status code, a space and the body, so cutting off the first four
        // characters leaves the JSON.
        String reply = server.call("POST", path, "admin", form);
        assertTrue(reply.startsWith("200 {"), reply);
        return new JSONObject(reply.substring(4));
    }

    @Test
    void theAdImportChecksTheControllerMarksItsUsersAndConvertsDirectoryTimes() throws Exception {
        // The wrong-password run prints a false check, then the refusal's message and key.
        assertTrue(refused.contains("Connection with dc1.example.local as administrator: false\nDomain example.local not registered: Domain user username/password is wrong. (sdp.login.error)"), refused);
        assertTrue(imported.contains("Connection with dc1.example.local as administrator: true\nImports in progress: [example.local]"), imported);
        // Carl's accountExpires (2025-01-01) in his date field; the domain's user not in the directory is marked gone.
        assertEquals("Carl Diaz|true|1735689600000|false", carlAndOldTimer);
        // No import is left in the progress list once the example returns.
        assertTrue(ADUtil.getCurrentADProgressList().isEmpty());
    }

    @Test
    void theAdPagesSaveTheirSchedulesAndSettings() throws Exception {
        // One day ahead in milliseconds, so the saved schedule start lies in the future.
        String start = String.valueOf(System.currentTimeMillis() + 24L * 3600 * 1000);
        settings(false, "manual");
        ADUtil.getInstance().updateDomainBasedADConfigTable("OU_BASED_IMPORT_ENABLED", "false", 71L);
        TestServer.sql("DELETE FROM Task_Input WHERE TASK_NAME LIKE '%Template'");
        // Without days and start date the schedule is refused; with both it is saved.
        assertEquals("Failure|The settings could not be saved.", status(page("/ImportADUser.do", "operation", "saveSchedule", "schedule", "true")));
        assertEquals("Success|Settings saved successfully.", status(page("/ImportADUser.do", "operation", "saveSchedule", "schedule", "true", "scheduleDays", "14", "scheduleDate", start)));
        assertEquals("Success", page("/ImportADUser.do", "operation", "saveDeleteSettings", "deleteSync", "true", "deleteOption", "auto").getString("status"));
        // Turning on AD authentication is refused here with this message.
        assertEquals("Failure|Active Directory authentication needs a public domain with a domain controller.", status(page("/ImportADUser.do", "operation", "saveAD", "ADAuthEnabled", "true")));
        JSONObject shown = page("/ImportADUser.do", "operation", "adSettings", "domainName", DOMAIN);
        // The settings page reads back the saved start, the delete settings saved above and the OU
        // import flag set to false at the start.
        assertEquals("{\"next\":" + start + ",\"running\":false,\"scheduled\":true}", shown.getJSONObject("fullSync").toString());
        assertEquals("true|auto|false|true|[]", shown.getJSONObject("deleteSync").getString("enabled") + "|" + shown.getJSONObject("deleteSync").getString("deleteOption")
                + "|" + shown.getBoolean("scheduleBanner") + "|" + shown.has("validPredefinedPassword") + "|" + shown.getJSONArray("importsInProgress"));
        // The page reports the server's current zone offset in milliseconds.
        assertEquals(java.util.TimeZone.getDefault().getOffset(System.currentTimeMillis()), shown.getLong("timeZoneOffset"));
        assertEquals("false", shown.getJSONObject("importSettings").getString("OU_BASED_IMPORT_ENABLED"));

        // The LDAP schedule save answers with the saved details, which echo the flag, days and
        // start.
        JSONObject ldap = page("/ImportLdapUser.do", "module", "ldapSchedule", "ldapSchedule", "true", "ldapScheduleDays", "3", "ldapScheduleDate", start);
        assertEquals("Success|true|3|" + start, ldap.getString("status") + "|" + ldap.getJSONObject("details").getBoolean("schedule") + "|"
                + ldap.getJSONObject("details").getString("scheduleDays") + "|" + ldap.getJSONObject("details").getString("sheduleDate"));
    }

    @Test
    void theAdImportSyncsTheSelectedOUsAndGroupsAndTheTaskDeletesUsersGoneFromTheDirectory() throws Exception {
        // The form selects the Sales OU and the helpdesk-users group. Its plain-text reply ends
        // with the domain, the OUs imported and an empty failure list.
        String saved = server.call("POST", "/ImportADUser.do", "admin", Map.of("organization", "2", "domainName", DOMAIN, "selectOUs", "Sales", "selectGroups", "helpdesk-users", "importUser", "Import"));
        assertTrue(saved.endsWith("importDomain=example.local\nimportOUs=Sales\nfailureMessages="), saved);
        // Both enabled user syncs are set: the OU sync's base DN list and the group sync's
        // memberOf clause.
        assertEquals("user:[\"OU=Sales,DC=example,DC=local\"]|user_fromgroup:(memberOf=CN=Helpdesk Users,OU=IT,DC=example,DC=local)))", HATestHome.sql("SELECT string_agg(SYNC_KEY || ':' || "
                + " CASE WHEN SYNC_KEY = 'user' THEN BASE_DN_LIST ELSE substring(SEARCH_STRING from '\\(memberOf.*') END, '|' ORDER BY SYNC_KEY) FROM ADSSyncObjectSettings WHERE SYNC_KEY LIKE 'user%' AND IS_ENABLED"));
        // Both import flags of domain 71 are true after the form import.
        assertEquals("true|true", HATestHome.sql("SELECT string_agg(PARAMVALUE, '|') FROM DomainBasedADConfig WHERE DOMAINID = 71"));

        // Carl's directory object is gone; the deleted-user sync, on, deletes him.
        HATestHome.sql("UPDATE ADUserProps SET LOOKUP_OGUID = '\\00' WHERE USERID = (SELECT USER_ID FROM AaaLogin WHERE NAME = 'carl')");
        settings(true, "auto");
        // The task example runs the named template; afterwards only ann and bob remain in domain
        // 71, with one user-delete notification.
        Class.forName("TaskEngineExample").getMethod("main", String[].class).invoke(null, (Object) new String[]{"DeleteSyncADUserTemplate"});
        assertEquals("ann,bob|user-delete:1", HATestHome.sql("SELECT (SELECT string_agg(l.NAME, ',' ORDER BY l.NAME) FROM AaaLogin l JOIN SDUser s ON s.USERID = l.USER_ID WHERE s.DOMAIN_ID = 71)"
                + " || '|' || (SELECT string_agg(NOTIFYTYPE || ':' || MESSAGEID, ',') FROM UserOpNotification WHERE NOTIFYTYPE = 'user-delete')"));
    }

    @Test
    void theScheduledCsvImportMailsItsFailuresAndTheEntraSyncTakesItsDeleteSetting() throws Exception {
        Path csv = home.resolve("users.csv");
        // One valid row and one all-empty row; the scheduled run mails its report to the last
        // argument.
        Files.writeString(csv, "firstName,lastName,emailId,userName\nNora,Ng,nora@acme.test,norang\n,,,\n");
        // Clearing SENT_MAILS makes the recipient list hold only this run's mail.
        ServiceDeskUtil.SENT_MAILS.clear();
        example("csv-schedule", csv.toString(), "2", "2", "ops@acme.test");
        assertEquals("[ops@acme.test]", ServiceDeskUtil.SENT_MAILS.stream().map(mail -> mail.get("to")).toList().toString());

        // Adds a domain through the azure_domain V3 call whose criteria selects member users. The
        // example then runs a full sync of it with delete option auto.
        server.v3("POST", "azure_domain", null, "admin", "{\"name\":\"contoso.onmicrosoft.com\",\"tenant_id\":\"contoso\",\"client_id\":\"5d1f0c2e-aaaa-4bbb-8ccc-000000000001\","
                + "\"client_secret\":\"entra-secret\",\"account\":{\"id\":\"2\"},\"criteria\":\"[{\\\"field\\\":\\\"userType\\\",\\\"condition\\\":\\\"is\\\",\\\"values\\\":[\\\"Member\\\"]}]\"}");
        assertEquals("Entra ID sync of contoso.onmicrosoft.com ran", example("entra", "contoso.onmicrosoft.com", "2", "full", "auto").trim());
        // The run stores its delete option in AzureConfig and creates the logins dana and erin.
        assertEquals("auto|dana,erin", HATestHome.sql("SELECT (SELECT PARAMVALUE FROM AzureConfig WHERE PARAMETER = 'DELETE_USER_TYPE') || '|'"
                + " || (SELECT string_agg(NAME, ',' ORDER BY NAME) FROM AaaLogin WHERE NAME IN ('dana', 'erin'))"));
    }

    @Test
    void theCsvImportUpdatesAUserOfTheV3AddAndASampleUser() throws Exception {
        // zed exists beforehand, so the CSV row for zed updates him. The admin row updates the
        // existing admin, giving ADDED=0 and UPDATED=2.
        server.v3("POST", "user", null, "admin", "{\"name\":\"Zed\",\"login_name\":\"zed\",\"email_id\":\"zed@acme.test\"}");
        Path csv = home.resolve("zed.csv");
        Files.writeString(csv, "First Name,Last Name,User Name,Job Title\nZed,Zulu,zed,Buyer\nAdmin,Root,admin,Boss\n");
        String printed = example("csv", csv.toString(), "2", "2");
        assertTrue(printed.contains("ADDED=0") && printed.contains("UPDATED=2"), printed);
        // Still a single zed login, now with the job title from the CSV.
        assertEquals("1|Buyer", HATestHome.sql("SELECT COUNT(*) || '|' || MAX(s.JOBTITLE) FROM AaaLogin l JOIN SDUser s ON s.USERID = l.USER_ID WHERE l.NAME = 'zed'"));
    }

    /**
     * Joins status and message with '|' so one assertion checks both.
     */
    private static String status(JSONObject answer) {
        return answer.getString("status") + "|" + answer.getString("message");
    }
}
