/*
 * Tests the settings actions through the servlet against one shared TestServer, which Sample020
 * starts in a JUnit temporary directory. The get and post helpers differ only in the HTTP method
 * they pass to Sample020.call; several actions answer GET and POST differently. Each test compares
 * exact response text, so key order, spacing and quoting in the answers are part of what is
 * checked. Tests that change configuration rows through TestServer.sql undo them in finally
 * blocks. Other changes, such as notification mappings, SLA copies, the mailing list and tax
 * types, stay in place, and later assertions within the same test build on them.
 */
package com.adventnet.mspdesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.server.TestServer;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The actions of 020_servlet (service catalog, template rules, change and project templates,
 * groups, surveys, notifications, SLAs, the mailing list, user lookups, domains and tax types)
 * through MSPAjaxServlet at /servlets/AJaxServlet, on examples/sample-data-020.sql.
 */
class MSPAjaxServletSettingsTest {
    /**
     * Static, so JUnit creates one directory for the whole class and start uses it as the server's
     * home.
     */
    @TempDir
    static Path home;
    /**
     * Started once and shared by all tests, so rows written by one test stay visible to the next.
     */
    private static TestServer server;
    /**
     * A refusal comes back with status 200; only this body text shows that the action was denied.
     */
    private static final String DENIED = "200 You do not have permission to perform this operation";

    /**
     * Runs once before any test because every action needs the running server and the sample data.
     */
    @BeforeAll
    static void start() throws Exception {
        server = Sample020.start(home);
    }

    /**
     * Runs after the last test so that the shared server is available for all of them.
     */
    @AfterAll
    static void stop() throws Exception {
        Sample020.stop(server);
    }

    /**
     * Sends the action and its name and value parameters as a GET to the AJaxServlet path, and
     * returns the "status body" text.
     */
    private static String get(String login, String action, String... params) throws Exception {
        return Sample020.call(server, "GET", "/servlets/AJaxServlet", login, action, params);
    }

    /**
     * Same as get but sends a POST; saveTaxType, for one, refuses GET.
     */
    private static String post(String login, String action, String... params) throws Exception {
        return Sample020.call(server, "POST", "/servlets/AJaxServlet", login, action, params);
    }

    @Test
    void serviceCategoriesApproversAndDeliveryTimeOfAnAccount() throws Exception {
        // Service categories come as a list of id and name pairs for the account.
        assertEquals("200 {\"services\": [{\"serviceId\":\"2001\", \"serviceName\":\"Hardware Services\"}]}", get("admin", "get_service_categories_for_account", "accountId", "3"));
        // An account with no services still gets a JSON object holding an empty array.
        assertEquals("200 {\"services\": []}", get("admin", "get_service_categories_for_account", "accountId", "2005"), "no service: still JSON");
        assertEquals(DENIED, get("tina", "get_service_categories_for_account", "accountId", "3"));
        // stageOneAppr lists the approver ids of template 2002's first stage, and apprList gives
        // each approver with a display name.
        assertEquals("200 {\"stageOneAppr\":\"2003,2\",\"apprList\":[{\"apprId\":\"2\",\"apprName\":\"Admin\"},{\"apprId\":\"4\",\"apprName\":\"Gus\"},"
                + "{\"apprId\":\"2003\",\"apprName\":\"Bobbob@globex.test\"}]}", get("admin", "get_service_template_approvers", "templateId", "2002", "accountId", "3"));
        // Switches the template to the default workflow, and the finally block switches it back so
        // the shared data is left as it was.
        TestServer.sql("UPDATE RequestTemplate_List SET USEDEFAULTWORKFLOW = TRUE WHERE TEMPLATEID = 2002");
        try {
            // Only the start of the answer is checked, and it shows that the first stage now comes
            // from the global workflow with approver 2.
            assertTrue(get("admin", "get_service_template_approvers", "templateId", "2002", "accountId", "3").startsWith("200 {\"stageOneAppr\":\"2\","), "the global stage");
        } finally {
            TestServer.sql("UPDATE RequestTemplate_List SET USEDEFAULTWORKFLOW = FALSE WHERE TEMPLATEID = 2002");
        }
        assertEquals(DENIED, get("jane", "get_service_template_approvers", "templateId", "2002", "accountId", "2"));
        // The delivery time of template 2002 is given as readable text for Tina's site 21.
        assertEquals("200 2 Days 4 Hours", get("tina", "get_delivery_string", "site", "21", "template", "2002"));
        // Site 31 lies outside Tina's accounts, so she is refused.
        assertEquals(DENIED, get("tina", "get_delivery_string", "site", "31", "template", "2002"));
    }

    @Test
    void templateRulesAndAllowedValuesOfTheRulesAccount() throws Exception {
        // The allowed queues and sites of Acme, kept in one string so it can be reused in the
        // later expected answers.
        String acme = "{\"QUEUEID\":{\"2\":\"Acme Desk\",\"3\":\"Acme Field\"},\"SITEID\":{\"22\":\"Acme West\",\"21\":\"Acme East\"}}";
        assertEquals("200 {\"site\":{\"22\":\"Acme West\",\"21\":\"Acme East\"},\"group\":{\"2\":\"Acme Desk\",\"3\":\"Acme Field\"}}",
                get("tina", "get_fieldJSON_for_rule", "templateId", "2001", "module", "incident"));
        assertEquals("200 {\"AllowedAccountBasedValuesAll\":" + acme + ",\"rules\":[{\"ruleName\":\"Acme VIP\",\"ruleId\":2001},{\"ruleName\":\"Technicians only\",\"ruleId\":2002}]}",
                get("tina", "get_template_associated_rules", "moduleName", "incident", "templateId", "2001", "ruleAccount", "2", "sdUserType", "Technician"));
        // No ruleAccount is given here, so the account is taken from site 31 (Globex). That brings
        // in Globex's queue and site and its escalation rule.
        assertEquals("200 {\"AllowedAccountBasedValuesAll\":{\"QUEUEID\":{\"4\":\"Globex Desk\"},\"SITEID\":{\"31\":\"Globex Main\"}},\"rules\":[{\"ruleName\":\"Technicians only\",\"ruleId\":2002},"
                + "{\"ruleName\":\"Globex escalation\",\"ruleId\":2003}]}", get("admin", "get_template_associated_rules", "moduleName", "incident", "templateId", "2001", "ruleSite", "31"),
                "the account of the site");
        // With sdUserType Requester, the "Technicians only" rule is left out of the list.
        assertEquals("200 {\"AllowedAccountBasedValuesAll\":" + acme + ",\"rules\":[{\"ruleName\":\"Acme VIP\",\"ruleId\":2001}]}",
                get("jane", "get_template_associated_rules", "moduleName", "incident", "templateId", "2001", "ruleAccount", "3", "sdUserType", "Requester"), "a requester's own account");
        // Template 2002 with Globex's account 3 is outside Tina's reach and is refused.
        assertEquals(DENIED, get("tina", "get_template_associated_rules", "moduleName", "incident", "templateId", "2002", "ruleAccount", "3"));
    }

    @Test
    void changeTemplatesAndDefaultUsersOfASite() throws Exception {
        // The same list is expected for account 2 and for account 0.
        String templates = "200 {\"templates\":[{\"name\":\"Acme patch\",\"id\":2001},{\"name\":\"Standard change\",\"id\":2002}]}";
        assertEquals(templates, get("tina", "get_chgtplt_for_account", "persistentAccountId", "2"));
        assertEquals(templates, get("tina", "get_chgtplt_for_account", "persistentAccountId", "0"));
        assertEquals(DENIED, get("tina", "get_chgtplt_for_account", "persistentAccountId", "3"));
        // For site 21 the list 2001,2002,3,4,2 keeps 2001,2002,3,2: only user 4 is dropped, and
        // the original order is kept.
        assertEquals("200 2001,2002,3,2", get("tina", "get_chgdefault_users", "siteId", "21", "defaultUserList", "2001,2002,3,4,2", "techOnly", "user"),
                "a technician without an account of their own is kept as a technician of the site");
        // With techOnly set to technician, only 2001 and 2 remain from the same list.
        assertEquals("200 2001,2", get("tina", "get_chgdefault_users", "siteId", "21", "defaultUserList", "2001,2002,3,4,2", "techOnly", "technician"));
        assertEquals(DENIED, get("tina", "get_chgdefault_users", "siteId", "31", "defaultUserList", "2001", "techOnly", "technician"));
    }

    @Test
    void accountsOfAProjectTemplate() throws Exception {
        assertEquals("200 {\"accounts\":[{\"name\":\"Acme\",\"id\":2},{\"name\":\"Globex\",\"id\":3}],\"all_accounts\":false}", get("admin", "get_projtemp_acc_json", "projTempId", "2001"));
        // A template with no account rows answers with an empty list and all_accounts true.
        assertEquals("200 {\"accounts\":[],\"all_accounts\":true}", get("admin", "get_projtemp_acc_json", "projTempId", "9"));
    }

    @Test
    void supportGroupsUserGroupsAndDetailsOfAccounts() throws Exception {
        // Gives Acme's support groups with their ids.
        assertEquals("200 {\"accountGroups\":[{\"groupName\":\"Acme Desk\",\"groupId\":2},{\"groupName\":\"Acme Field\",\"groupId\":3}]}", get("admin", "get_account_groups", "accountids", "2"));
        // Account ids are joined with #----#. With accToRemove 3, the answer holds only Globex
        // Desk, and that entry has no groupId key.
        assertEquals("200 {\"accountGroups\":[{\"groupName\":\"Globex Desk\"}]}", get("admin", "get_account_groups", "accountids", "2#----#3", "accToRemove", "3"));
        // "Global" covers every account. The group names given in availableGrps (Acme Desk, MSP
        // Network) are left out of the answer.
        assertEquals("200 {\"accountGroups\":[{\"groupName\":\"Acme Field\",\"groupId\":3},{\"groupName\":\"Globex Desk\",\"groupId\":4}]}",
                get("admin", "get_account_groups", "accountids", "Global", "availableGrps", "Acme Desk,MSP Network"));
        String acmeVips = "200 {\"options\": [ {\"value\":\"2001\", \"text\":\"Acme VIPs\", \"accountId\":\"2\", \"accountName\":\"Acme\",\"title\":\"Acme VIPs\"}]}";
        // The group id in selectUGs (2002) does not appear in the answer.
        assertEquals(acmeVips, get("admin", "get_account_usergroups", "accId", "2,3", "selectUGs", "2002"));
        assertEquals(acmeVips, get("admin", "get_account_usergroups", "accId", "2"), "no groups selected yet");
        // This refusal is a redirect to the error page, not the DENIED text.
        assertEquals("302 /jsp/AuthError.jsp", get("tina", "get_account_usergroups", "accId", "3"));
        // One answer combines the account's CSI categories, sites, support groups and user groups;
        // subcategories and items are empty objects here.
        assertEquals("200 {\"csimodel\":{\"categories\":{\"2001\":\"Network\",\"2002\":\"Acme ERP\"},\"subcategories\":{},\"items\":{}},\"site\":[{\"name\":\"Acme East\",\"id\":\"21\"},"
                + "{\"name\":\"Acme West\",\"id\":\"22\"}],\"support_groups\":[{\"name\":\"Acme Desk\",\"id\":\"2\"},{\"name\":\"Acme Field\",\"id\":\"3\"}],"
                + "\"user_groups\":[{\"name\":\"Acme VIPs\",\"id\":\"2001\"},{\"name\":\"Everyone\",\"id\":\"2003\"}]}", get("tina", "get_account_details_json", "accountId", "2"));
        assertEquals(DENIED, get("jane", "get_account_details_json", "accountId", "2"));
    }

    @Test
    void surveyCriteriaOfAccounts() throws Exception {
        // Each account comes with its nested sites, in a top-level array, not an object.
        assertEquals("200 [{\"name\":\"Acme\",\"sites\":[{\"name\":\"Acme East\",\"id\":21},{\"name\":\"Acme West\",\"id\":22}],\"id\":2},"
                + "{\"name\":\"Globex\",\"sites\":[{\"name\":\"Globex Main\",\"id\":31}],\"id\":3}]", get("admin", "get_surveycrit_values", "accsList", "2,3"));
        String groups = "200 {\"usergroups\":[{\"id\":2001,\"text\":\"Acme VIPs, Acme\"},{\"id\":2002,\"text\":\"Globex Staff, Globex\"}]}";
        // "Global" with 2003 given in availableGrps returns the same list as naming accounts 2 and
        // 3 directly.
        assertEquals(groups, get("admin", "get_survey_usergroups", "accsList", "Global", "availableGrps", "2003"));
        assertEquals(groups, get("admin", "get_survey_usergroups", "accsList", "2,3"));
        // Gives the queues of the listed accounts, here only Globex's desk.
        assertEquals("200 [{\"name\":\"Globex Desk\",\"id\":4}]", get("admin", "get_survey_filter_queues", "accList", "3"));
        assertEquals("200 [{\"name\":\"Tina\",\"id\":2001},{\"name\":\"Admin\",\"id\":2}]", get("admin", "get_survey_filter_techs", "accList", "2"));
        assertEquals(DENIED, get("jane", "get_survey_filter_techs", "accList", "2"));
    }

    @Test
    void notificationsOfAccounts() throws Exception {
        // Each notification comes with a check flag, and the flag is a string, not a boolean.
        assertEquals("200 {\"notification\": [{ \"notifyname\":\"Login details to a new requester\", \"check\":\"true\"},{ \"notifyname\":\"Conversation added to a request\", \"check\":\"false\"},"
                + "{ \"notifyname\":\"Reply to a request\", \"check\":\"true\"},{ \"notifyname\":\"Forward of a request\", \"check\":\"false\"}]}", get("admin", "get_enabled_notifications", "accountId", "2"));
        // The GET answer must be exactly "true", with nothing added after it.
        assertEquals("200 true", get("admin", "check_login_notification", "accountId", "2"), "nothing is added to a GET's answer");
        assertEquals("200 false", post("admin", "check_login_notification", "accountId", "3"));
        assertEquals("200 {\"subject\":\"Acme: Re: $Subject\",\"content\":\"Acme replies to your request\"}", get("admin", "get_notification_details", "notifyType", "REQREPLY", "accountId", "2"));
        // Account 0 gets the global template without the "Acme: " prefix.
        assertEquals("200 {\"subject\":\"Re: $Subject\",\"content\":\"Reply to your request\"}", get("admin", "get_notification_details", "notifyType", "REQREPLY", "accountId", "0"));
        // Account 3 has no REQFORWARD details, so the answer is the bare text Error.
        assertEquals("200 Error", get("admin", "get_notification_details", "notifyType", "REQFORWARD", "accountId", "3"));
        assertEquals("200 Success", post("admin", "assign_notrules_for_accounts", "notificationName", "REQFORWARD", "accountIds", "3"));
        // Only account 3 is now mapped to REQFORWARD.
        assertEquals(List.of(3L), accountsOf("REQFORWARD"));
        assertEquals(DENIED, post("tina", "assign_notrules_for_accounts", "notificationName", "REQFORWARD", "accountIds", "3"));
        // Sent with global=false and no accountIds, this clears the mapping, as the next line
        // checks.
        assertEquals("200 Success", post("admin", "assign_notrules_for_accounts", "notificationName", "REQFORWARD", "global", "false"));
        assertEquals(List.of(), accountsOf("REQFORWARD"));
        // The bulk action takes display names repeated in notificationNames, yet it writes the
        // mapping rows under the REQREPLY and REQFORWARD keys.
        assertEquals("200 Success", post("admin", "bulk_assign_notrules_for_accounts", "notificationNames", "Reply to a request", "notificationNames", "Forward of a request", "accountIds", "3"));
        assertEquals(List.of(3L), accountsOf("REQFORWARD"));
        // Account 3 is added to REQREPLY next to the existing account 2 rather than replacing it.
        assertEquals(List.of(2L, 3L), accountsOf("REQREPLY"));
        assertEquals(DENIED, post("jane", "bulk_assign_notrules_for_accounts", "notificationNames", "Reply to a request"));
    }

    /**
     * Returns the mapped account ids sorted, so the list comparisons do not depend on the order
     * the rows were stored in.
     */
    private static List<Object> accountsOf(String notification) throws Exception {
        return Sample020.column("SELECT ACCOUNTID FROM NotificationAccountMapping WHERE NOTIFYNAME = ? ORDER BY 1", notification);
    }

    @Test
    void serviceSlasAreCopiedWithTheirRulesAndEscalations() throws Exception {
        // sslaIds is a JSON array of id strings.
        assertEquals("200 {\"MESSAGE\":\"SUCCESS\"}", post("admin", "copy_sslas", "sslaIds", "[\"2001\"]"));
        // Takes the only SLA other than 2001, which is the copy just made.
        List<Object> copy = TestServer.rows("SELECT SLAID, SLANAME FROM SLADefinition WHERE SLAID <> 2001").get(0);
        // The copy is named after the source SLA plus "_" and its own new id.
        assertEquals("Gold_" + copy.get(0), copy.get(1));
        assertEquals(List.of("priority=High"), Sample020.column("SELECT CRITERIA FROM SLA_SelectQuery WHERE SLAID = ?", copy.get(0)));
        // Counts the EscalateToN rows of each escalation of the copy, sorted so that the
        // escalation with targets comes first.
        List<List<Object>> escalations = TestServer.rows("SELECT e.STATUS, (SELECT COUNT(*) FROM EscalateToN n WHERE n.ESCALATETOID = e.ESCALATETOID)"
                + " FROM SLAEscalation e JOIN EscalateToMediator m ON m.ESCALATETOID = e.ESCALATETOID WHERE e.SLAID = ? ORDER BY 2 DESC", copy.get(0));
        assertEquals(List.of(List.of(true, 1L), List.of(false, 0L)), escalations, "each copy has its own mediator; the one to nobody is off");
        // An id that is not a number makes the copy fail.
        assertEquals("200 {\"MESSAGE\":\"FAILURE\"}", post("admin", "copy_sslas", "sslaIds", "[\"x\"]"));
        // A copy right after that failure must still succeed.
        assertEquals("200 {\"MESSAGE\":\"SUCCESS\"}", post("admin", "copy_sslas", "sslaIds", "[\"2001\"]"), "no transaction is left open");
        // The original and two copies stay in the data after this test.
        assertEquals(3, Sample020.column("SELECT SLAID FROM SLADefinition").size());
    }

    @Test
    void anSlaWithTwoRulesIsCopiedWithEachEscalationOnce() throws Exception {
        // Adds an SLA with two criteria and one escalation, to check that the escalation is not
        // copied once for each criterion.
        TestServer.sql("INSERT INTO SLADefinition (SLAID, SLANAME) VALUES (9001, 'Silver'); INSERT INTO SLA_SelectQuery (SLASQID, SLAID, CRITERIA) VALUES (9001, 9001, 'priority=Low'), (9002, 9001, 'site=21');"
                + " INSERT INTO EscalateToMediator (ESCALATETOID) VALUES (9001); INSERT INTO SLAEscalation (ESCALATIONID, ESCALATETOID, SLAID, ESCTOTICKETOWNER, STATUS) VALUES (9001, 9001, 9001, TRUE, TRUE)");
        try {
            assertEquals("200 {\"MESSAGE\":\"SUCCESS\"}", post("admin", "copy_sslas", "sslaIds", "[\"9001\"]"));
            // The Java string becomes 'Silver\_%' in SQL, so the underscore is matched literally
            // and only the copy, never the original Silver, is found.
            Object copy = Sample020.column("SELECT SLAID FROM SLADefinition WHERE SLANAME LIKE 'Silver\\_%'").get(0);
            assertEquals(List.of("priority=Low", "site=21"), Sample020.column("SELECT CRITERIA FROM SLA_SelectQuery WHERE SLAID = ? ORDER BY 1", copy));
            assertEquals(1, Sample020.column("SELECT ESCALATIONID FROM SLAEscalation WHERE SLAID = ?", copy).size(), "one escalation, not one per rule");
        } finally {
            // Criteria go first. The escalation targets are saved in a temporary table before the
            // escalations are deleted, because afterwards their mediators could no longer be
            // found. The SLA definitions are deleted last.
            TestServer.sql("DELETE FROM SLA_SelectQuery WHERE SLAID IN (SELECT SLAID FROM SLADefinition WHERE SLANAME LIKE 'Silver%');"
                    + " CREATE TEMP TABLE silver AS SELECT ESCALATETOID FROM SLAEscalation WHERE SLAID IN (SELECT SLAID FROM SLADefinition WHERE SLANAME LIKE 'Silver%');"
                    + " DELETE FROM SLAEscalation WHERE ESCALATETOID IN (SELECT ESCALATETOID FROM silver); DELETE FROM EscalateToMediator WHERE ESCALATETOID IN (SELECT ESCALATETOID FROM silver);"
                    + " DROP TABLE silver; DELETE FROM SLADefinition WHERE SLANAME LIKE 'Silver%'");
        }
    }

    @Test
    void mailingListSubscriptionSchedulesTheVersionCheck() throws Exception {
        // With no address saved, the body is empty after "200 ".
        assertEquals("200 ", get("admin", "get_mailingListEmail"));
        assertEquals("200 {status :'success'}", post("admin", "save_mailingListEmail", "mailingListEmail", "ops@msp.test"));
        assertEquals("200 ops@msp.test", get("admin", "get_mailingListEmail"));
        List<Object> schedule = Sample020.column("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'LatestVersionCheck'");
        // Subscribing creates a daily LatestVersionCheck schedule with TIME_OF_DAY 7200.
        assertEquals(List.of(List.of("Daily", 7200)), TestServer.rows("SELECT REPEAT_FREQUENCY, TIME_OF_DAY FROM Calendar WHERE SCHEDULE_ID = ?", schedule.get(0)));
        assertEquals(List.of(List.of(3L, "LatestVersionCheck")), TestServer.rows("SELECT ADMIN_STATUS, TASK_NAME FROM Task_Input WHERE SCHEDULE_ID = ?", schedule.get(0)));
        assertEquals("200 {status :'success'}", post("admin", "save_mailingListEmail", "mailingListEmail", "new @msp.test"));
        // The space in "new @msp.test" is removed before the address is stored.
        assertEquals("200 new@msp.test", get("admin", "get_mailingListEmail"));
        // A blank address unsubscribes and removes the schedule.
        assertEquals("200 {status :'unsubscribe'}", post("admin", "save_mailingListEmail", "mailingListEmail", " "));
        assertEquals(List.of(), Sample020.column("SELECT SCHEDULE_ID FROM Schedule WHERE SCHEDULE_NAME = 'LatestVersionCheck'"));
        // Saves each mail server as the text of an SQL values tuple: format's %L quotes the host
        // name, and a missing port becomes NULL. This lets the finally block insert the rows
        // again.
        List<Object> servers = Sample020.column("SELECT format('(%s, %L, %s)', SERVERID, HOSTNAME, COALESCE(PORTID::text, 'NULL')) FROM OutgoingMailServer");
        TestServer.sql("DELETE FROM OutgoingMailServer");
        try {
            // With no outgoing mail server configured, the save is rejected with its own status.
            assertEquals("200 {status : 'nooutgoing'}", post("admin", "save_mailingListEmail", "mailingListEmail", "ops@msp.test"));
        } finally {
            TestServer.sql("INSERT INTO OutgoingMailServer (SERVERID, HOSTNAME, PORTID) VALUES " + servers.stream().map(String::valueOf).collect(java.util.stream.Collectors.joining(", ")));
        }
    }

    @Test
    void requesterAndMailLookupsWithinTheAccount() throws Exception {
        assertEquals("200 <ul id='reqList'><li>jane.d</li><li>jane.doe@acme.test</li></ul>", get("admin", "searchMailId", "to", "bob@x.test,jane.d", "persistentAccountId", "2"));
        // When nothing matches, the typed text comes back as the only entry.
        assertEquals("200 <ul id='reqList'><li>zz</li></ul>", get("admin", "searchMailId", "ccAddress", "zz", "persistentAccountId", "2"));
        // Each match shows the name followed by the mail address, then the account and site, in
        // informal spans.
        assertEquals("200 <ul><li>Ann<span class=\"informal\">ann@acme.test</span><span class=\"informal\">Acme, Acme East</span></li></ul>",
                get("tina", "searchUser", "search", "a", "persistentAccountId", "2"), "Admin is no user of Acme");
        // The search text is given twice in reqName, and the answer is Jane alone.
        assertEquals("200 <ul><li>Jane<span class=\"informal\">jane@acme.test</span><span class=\"informal\">Acme, Acme East</span></li></ul>",
                get("tina", "searchUser", "reqName", "x", "reqName", "J", "persistentAccountId", "2", "requestFrom", "Change"));
        assertEquals("200 { \"USER_PRESENT\": \"true\", \"IN_SITE\": \"true\" }", get("tina", "checkUser", "search", "Ann", "accountId", "2"));
        assertEquals("200 { \"USER_PRESENT\": \"false\", \"ADD_REQUESTER\": \"false\" }", get("tina", "checkUser", "search", "Nobody", "accountId", "2"));
        // Asking about account 3, which Tina cannot reach, gives an error text, not DENIED.
        assertEquals("200 Error -- The user does not have the permissions for this account.", get("tina", "checkUser", "search", "Bob", "accountId", "3"));
        // Searching by siteId works without any accountId.
        assertEquals("200 { \"USER_PRESENT\": \"true\", \"IN_SITE\": \"true\" }", get("admin", "checkUser", "search", "Jane", "siteId", "21"));
        // The answer mixes strict JSON with unquoted keys and single-quoted values after
        // USER_SITENAME, and the test checks that text exactly.
        assertEquals("200 {\"USER_USERID\":2002,\"USER_EMAIL\":\"ann@acme.test\",\"USER_DEPTID\":\"2001\",\"USER_SITEID\":\"21\",\"USER_NAME\":\"Ann\",\"USER_DEPTNAME\":\"Sales\","
                + "\"USER_SITENAME\":\"Acme East\", USER_ACCOUNTID: '2', USER_ACCOUNT_INACTIVE: 'false', USER_ACCOUNTNAME: 'Acme'}", get("tina", "getUserDetails", "search", "Ann", "accountId", "2"));
        // Without an account, Bob is reported as not in a site, and his account fields are the
        // text null.
        assertEquals("200 {USER_SITEID: \"NOT_IN_SITE\", USER_ACCOUNTID: 'null', USER_ACCOUNT_INACTIVE: 'false', USER_ACCOUNTNAME: 'null'}", get("tina", "getUserDetails", "search", "Bob"));
        assertEquals("200 User does not have permission to view.", get("jane", "getUserDetails", "search", "Bob"));
    }

    @Test
    void loginDomainsOfALoginName() throws Exception {
        // Bob's LDAP domain is found under his own account 3.
        assertEquals("200 globex.local", get("admin", "searchDomain", "search", "bob", "persistentAccountId", "3"));
        // Under Acme's account the answer is the text null.
        assertEquals("200 null", get("admin", "searchDomain", "search", "bob", "persistentAccountId", "2"));
        assertEquals("200 ACMEAD", get("admin", "searchLocalAuthDomain", "search", "ann", "persistentAccountId", "2"));
        // Changes the login page setting for one assertion; the finally block restores
        // All_Accounts.
        TestServer.sql("UPDATE GlobalConfig SET PARAMVALUE = 'Non_Reference_Accounts' WHERE CATEGORY = 'LOGINPAGE'");
        try {
            assertEquals("200 globex.local", get("admin", "searchDomain", "search", "bob"), "LDAP domains of the accounts without a login path");
        } finally {
            TestServer.sql("UPDATE GlobalConfig SET PARAMVALUE = 'All_Accounts' WHERE CATEGORY = 'LOGINPAGE'");
        }
        // Turns on AD authentication and sets LoginInfo to false; the finally block undoes both.
        TestServer.sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Authentication', 'AD_AUTHENTICATION', 'true');"
                + " UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'LoginInfo'");
        try {
            // Several domains are joined with "|".
            assertEquals("200 ACMEAD|GLOBEXAD", get("admin", "searchDomain", "search", "ann", "persistentAccountId", "2"), "all AD domains of the account, shared ones too");
        } finally {
            TestServer.sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'Authentication'; UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'LoginInfo'");
        }
    }

    @Test
    void domainsLdapAndOrganizationalUnitsOfAnAccount() throws Exception {
        // The answer is a serialized XML document with one DomainInfo element for each domain of
        // the account.
        assertEquals("200 <?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<data>\n    <DomainInfo DOMAINID=\"2001\" DOMAINNAME=\"ACMEAD\"/>\n"
                + "    <DomainInfo DOMAINID=\"2002\" DOMAINNAME=\"GLOBEXAD\"/>\n</data>", get("admin", "get_associated_account_domains", "accountId", "2"));
        // When accountId is "undefined", the persistentAccountId 3 is used, and Tina is refused
        // for it.
        assertEquals("200 Error -- The user does not have the permissions for this account.", get("tina", "get_associated_account_domains", "accountId", "undefined", "persistentAccountId", "3"));
        assertEquals("200 {\"ldapdomains\": [{\"domainname\":\"globex.local\"}]}", get("admin", "get_associated_account_ldap", "accountId", "3"));
        // Account 2005 has no LDAP domains, and the answer is still JSON with an empty array.
        assertEquals("200 {\"ldapdomains\": []}", get("admin", "get_associated_account_ldap", "persistentAccountId", "2005"), "none: still JSON");
        assertEquals("200 <ul><li>Sales</li></ul>", get("admin", "loadOusofaccount", "domainName", "GLOBEXAD", "persistentAccountId", "2"));
        // GLOBEXAD gives no OUs under account 3.
        assertEquals("200 <ul></ul>", get("admin", "loadOusofaccount", "domainName", "GLOBEXAD", "persistentAccountId", "3"));
        // Only the names the account does not have come back. acmead matches ACMEAD, so the
        // comparison ignores letter case.
        assertEquals("200 FOO", get("admin", "checkAccountDomainNames", "accountId", "2", "domainNames", "acmead,GLOBEXAD,FOO"));
    }

    @Test
    void taxTypesAreAddedByAnAdminOnce() throws Exception {
        // A GET is refused before the permission check, with the page-level error text.
        assertEquals("200 You are not authorized to access this page.", get("admin", "saveTaxType", "taxName", "VAT", "taxRate", "20"));
        assertEquals(DENIED, post("tina", "saveTaxType", "taxName", "VAT", "taxRate", "20"));
        String added = post("admin", "saveTaxType", "taxName", "VAT", "taxRate", "20");
        // A successful save answers "success#" followed by the new tax id.
        assertEquals("200 success#" + Sample020.column("SELECT TAXID FROM TaxType WHERE TAXNAME = 'VAT'").get(0), added);
        // A second VAT counts as a duplicate even with a different rate.
        assertEquals("200 duplicate", post("admin", "saveTaxType", "taxName", "VAT", "taxRate", "19"));
        assertEquals("200 failure", post("admin", "saveTaxType", "taxName", "GST", "taxRate", "abc"));
        // After the duplicate and the non-numeric rate are rejected, only the first VAT row
        // exists, with its rate read back as 20.0.
        assertEquals(List.of(Arrays.asList("VAT", 20.0)), TestServer.rows("SELECT TAXNAME, TAXRATE FROM TaxType"));
    }
}
