/*
 * Drives account-scoped actions of the AJAX servlet end to end over one TestServer, which the
 * static setup starts under a temporary home and the teardown stops, so every test shares one
 * server and one database. Each test sends requests through the get and post helpers, which differ
 * only in HTTP method, and compares the returned string (a status code, a space, then the body)
 * against fixed JSON, XML or HTML. Some tests also read tables through Sample020.column or
 * TestServer.rows to check what an action wrote. The tests that edit rows directly with
 * TestServer.sql restore them in a finally block, so later tests see the sample data unchanged.
 */
package com.adventnet.mspdesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.server.TestServer;
import com.calvodex.servicedesk.filter.LogFilter;

import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The actions of 020_servlet (accounts, sites, departments, users, technicians, assets and
 * categories) through MSPAjaxServlet at /servlets/AJaxServlet, on examples/sample-data-020.sql.
 */
class MSPAjaxServletAccountsTest {
    /**
     * JUnit fills this static temporary directory before the BeforeAll method runs, so it can
     * serve as the server's home for the whole class.
     */
    @TempDir
    static Path home;
    /**
     * Shared by all tests; it is set in start and released in stop.
     */
    private static TestServer server;
    /**
     * Prefix of every expected XML answer: status 200, the XML declaration with standalone="no",
     * and the opening data element with its newline.
     */
    private static final String XML = "200 <?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n<data>\n";

    @BeforeAll
    static void start() throws Exception {
        server = Sample020.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        Sample020.stop(server);
    }

    /**
     * Sends a GET as the given login; params are name, value pairs passed on as given, so a name
     * may repeat, as userIds does.
     */
    private static String get(String login, String action, String... params) throws Exception {
        return Sample020.call(server, "GET", "/servlets/AJaxServlet", login, action, params);
    }

    /**
     * Same as get but as a POST; several writing actions below refuse the same call when it is
     * sent as GET.
     */
    private static String post(String login, String action, String... params) throws Exception {
        return Sample020.call(server, "POST", "/servlets/AJaxServlet", login, action, params);
    }

    /**
     * Builds an expected XML answer from element lines: rows("a", "b") gives the prefix followed
     * by "a\nb\n</data>", so each line carries its own indent and none may end in a newline.
     */
    private static String rows(String... rows) {
        return XML + String.join("\n", rows) + "\n</data>";
    }

    @Test
    void accountsOfTheUserWithAllAccountsFirstWhenAsked() throws Exception {
        // A plain user gets only their own account; with allAccounts=true the list starts with an
        // All Accounts entry keyed 0.
        assertEquals("200 [{\"text\":\"Acme\",\"key\":2}]", get("jane", "getAccounts"));
        assertEquals("200 [{\"text\":\"All Accounts\",\"key\":0},{\"text\":\"Acme\",\"key\":2}]", get("tina", "getAccounts", "allAccounts", "true"));
    }

    @Test
    void accountNamesOfOtherAccountsAndLinksToThoseOfOtherPortals() throws Exception {
        assertEquals("200 false", get("admin", "isMSPAccountNamePresent", "accName", "MSP Org"), "the MSP organization is no account to check");
        assertEquals("200 true", get("admin", "isMSPAccountNamePresent", "accName", "Globex"));
        // isDuplicateAccountName matches without regard to case: "acme" counts as a duplicate when
        // checked for account 3, but not for account 2, whose own name it is.
        assertEquals("200 true", get("admin", "isDuplicateAccountName", "accountName", "acme", "accID", "3"));
        assertEquals("200 false", get("admin", "isDuplicateAccountName", "accountName", "acme", "accID", "2"));
        // checkAccountName answers an HTML list of edit links to matching accounts of portal 1,
        // each opening the account editor in suggest mode, and the bare word false when nothing
        // matches.
        assertEquals("200 <ul><li><a class=\"text-link\" href='AccountDef.do?accountID=2005&fromAccTab=true&mode=accEdit&subMode=suggest'> Acme Labs</a></li></ul>",
                get("admin", "checkAccountName", "accountName", "acme", "PORTALID", "1"));
        assertEquals("200 false", get("admin", "checkAccountName", "accountName", "zzz", "PORTALID", "1"));
    }

    @Test
    void logLevelsAreSetByPostOnlyAndResetToInfo() throws Exception {
        // The GET is refused with status 400 before any level changes, so the logger's level is
        // still unset when the POST below sets it.
        assertEquals("400 You are not allowed to do this", get("admin", "enableLoggerLevel", "loggerName", "com.adventnet.test020", "loggerLevel", "FINE"));
        Logger logger = Logger.getLogger("com.adventnet.test020");
        assertTrue(post("admin", "enableLoggerLevel", "loggerName", "com.adventnet.test020", "loggerLevel", "FINE").startsWith("200 Logger level is changed"));
        assertEquals(Level.FINE, logger.getLevel());
        // getLoggerLevel reads back the level just set, as JSON with a success message.
        assertEquals("200 {\"level\":\"FINE\",\"statusmessage\":\"success\"}", get("admin", "getLoggerLevel", "packageName", "com.adventnet.test020"));
        // With userLevel=true the level also becomes the per-user level that LogFilter keeps for
        // user id 2, and gLevel sets LogFilter's global level.
        post("admin", "enableLoggerLevel", "loggerName", "ServiceDeskLogger", "loggerLevel", "WARNING", "userLevel", "true", "gLevel", "SEVERE");
        assertEquals("200 {\"level\":\"WARNING\",\"statusmessage\":\"success\"}", get("admin", "getLoggerLevel", "packageName", "ServiceDeskLogger"));
        assertEquals(Level.WARNING, LogFilter.getUserLevel(2L));
        assertEquals(Level.SEVERE, LogFilter.getGlobalLevel());
        // The reset answers INFO and clears both the named logger's level and the per-user level;
        // logger levels live in the JVM-wide LogManager, so the reset keeps them from outliving
        // this test.
        assertEquals("200 {\"level\":\"INFO\",\"statusmessage\":\"success\"}", post("admin", "resetLoggerLevel"));
        assertNull(logger.getLevel());
        assertNull(LogFilter.getUserLevel(2L));
        assertEquals("200 {\"level\":\"INFO\",\"statusmessage\":\"success\"}", get("admin", "getLoggerLevel", "packageName", "ServiceDeskLogger"));
    }

    @Test
    void accountManagersAndPointOfContactOfTheAccountsOfTheAdmin() throws Exception {
        // userIds repeats to pass two users; a user gets the account manager role plus the listed
        // permission role only when they belong to an account the caller administers.
        assertEquals("200 Success", post("tina", "add_accmanagers_to_account", "userIds", "2002", "userIds", "2003", "permissions", "ViewAccountRequests"));
        assertEquals(List.of("SDAccountManager", "ViewAccountRequests"), roles(2002L));
        assertEquals(List.of(), roles(2003L), "Bob is of Globex, which tina does not administer");
        // A point of contact must come from an account the caller administers: user 2003 fails and
        // 2002 succeeds.
        assertEquals("200 Failed", post("tina", "add_poc_to_account", "userId", "2003"));
        assertEquals("200 Success", post("tina", "add_poc_to_account", "userId", "2002"));
        // is_poc_present_for_account answers the contact's user id, or false when the account has
        // none.
        assertEquals("200 2002", get("tina", "is_poc_present_for_account", "accId", "2"));
        assertEquals("200 You do not have permission to perform this operation", get("jane", "is_poc_present_for_account", "accId", "2"));
        // accId 0 with a site of account 3 is denied as well, so the site is checked against the
        // caller's accounts.
        assertEquals("200 You do not have permission to perform this operation", get("tina", "is_poc_present_for_account", "accId", "0", "siteId", "31"));
        assertEquals("200 Success", post("tina", "remove_poc_for_account", "userId", "2002"));
        assertEquals("200 false", get("tina", "is_poc_present_for_account", "accId", "2"));
        assertEquals(List.of("SDAccountManager", "ViewAccountRequests"), roles(2002L), "the point of contact stays an account manager");
        // Deleting the account manager drops only the SDAccountManager role; the permission role
        // granted with it stays.
        assertEquals("200 RemoveAccManagersList", get("tina", "delete_accmanager", "userId", "2002"));
        assertEquals(List.of("ViewAccountRequests"), roles(2002L));
        // As a GET the action is refused with the page-authorization message, the same one the
        // template action gives to a GET.
        assertEquals("200 You are not authorized to access this page.", get("tina", "add_poc_to_account", "userId", "2002"));
    }

    /**
     * Role names of a user, found by joining the authorized roles through account and login to the
     * user id and sorted by name; the list is empty when the user has no roles.
     */
    private static List<Object> roles(Long userId) throws Exception {
        return Sample020.column("SELECT r.NAME FROM AaaAuthorizedRole a JOIN AaaRole r ON r.ROLE_ID = a.ROLE_ID JOIN AaaAccount c ON c.ACCOUNT_ID = a.ACCOUNT_ID"
                + " JOIN AaaLogin l ON l.LOGIN_ID = c.LOGIN_ID WHERE l.USER_ID = ? ORDER BY 1", userId);
    }

    @Test
    void templatesAreMappedToTheAccountsAndLoseTheirAccountDefaults() throws Exception {
        // The GET form is refused even for admin, and tina is denied the POST.
        assertEquals("200 You are not authorized to access this page.", get("admin", "add_template_to_accounts", "module", "incident_template", "mode", "popup", "templateId", "2003", "accountIds", "2"));
        assertEquals("200 You do not have permission to perform this operation", post("tina", "add_template_to_accounts", "module", "incident_template", "mode", "popup", "templateId", "2003", "accountIds", "2"));
        // Two accountIds map template 2003 to accounts 2 and 3 in one call.
        assertEquals("200 Popup Success", post("admin", "add_template_to_accounts", "module", "incident_template", "mode", "popup", "templateId", "2003", "accountIds", "2", "accountIds", "3"));
        assertEquals(List.of(2L, 3L), Sample020.column("SELECT ACCOUNTID FROM ReqtempAccountMapping WHERE TEMPLATEID = 2003 ORDER BY 1"));
        // An account list that cannot be read leaves the mappings as they were.
        post("admin", "add_template_to_accounts", "module", "incident_template", "mode", "popup", "templateId", "2003", "accountIds", "2", "accountIds", "x");
        assertEquals(List.of(2L, 3L), Sample020.column("SELECT ACCOUNTID FROM ReqtempAccountMapping WHERE TEMPLATEID = 2003 ORDER BY 1"));
        // Mapping clears the template's site, queue and owner; Arrays.asList is used because
        // List.of rejects null elements.
        assertEquals(List.of(java.util.Arrays.asList(null, null, null)), TestServer.rows("SELECT SITEID, QUEUEID, OWNERID FROM RequestTemplate_List WHERE TEMPLATEID = 2003"));
    }

    @Test
    void siteDropdownsWithTheirStaticEntriesWithinTheUsersAccounts() throws Exception {
        // allSites adds an All Sites option whose value is the string "null"; defaultSettings with
        // dependentValue 22 marks site 22 selected, and the sites follow by name.
        assertEquals("200 {\"options\":[{\"text\":\"All Sites\",\"value\":\"null\"},{\"text\":\"Acme East\",\"value\":21},{\"text\":\"Acme West\",\"value\":22,\"selected\":\"true\"}]}",
                get("admin", "get_sites_for_account", "persistentAccountId", "2", "dependentValue", "22", "defaultSettings", "true", "allSites", "true"));
        // persistentAccountId 0 lists the sites of every account, labelled "account, site" with
        // the site name as title and sorted by that label, after a "-- Select Site --" entry
        // valued -1 that selectSite adds.
        assertEquals("200 {\"options\":[{\"text\":\"-- Select Site --\",\"value\":\"-1\"},{\"text\":\"Acme, Acme East\",\"title\":\"Acme East\",\"value\":21},"
                + "{\"text\":\"Acme, Acme West\",\"title\":\"Acme West\",\"value\":22},{\"text\":\"Globex, Globex Main\",\"title\":\"Globex Main\",\"value\":31},"
                + "{\"text\":\"MSP Org, Head Office\",\"title\":\"Head Office\",\"value\":11}]}", get("admin", "get_sites_for_account_with_title", "persistentAccountId", "0", "selectSite", "true"));
        // For tina, account 3 is dropped from the comma list without a refusal, leaving only the
        // sites of account 2.
        assertEquals("200 {\"options\":[{\"text\":\"Acme, Acme East\",\"title\":\"Acme East\",\"value\":21},{\"text\":\"Acme, Acme West\",\"title\":\"Acme West\",\"value\":22}]}",
                get("tina", "get_sites_for_accounts", "persistentAccountId", "2,3"));
        // From the admin tab with config 4, a site that refers to another site for its groups is
        // left out.
        assertEquals("200 {\"options\":[{\"text\":\"Acme, Acme East\",\"title\":\"Acme East\",\"value\":21},{\"text\":\"Globex, Globex Main\",\"title\":\"Globex Main\",\"value\":31}]}",
                get("admin", "get_sites_for_accounts", "persistentAccountId", "2,3", "fromAdminTab", "true", "configId", "4"), "Acme West refers to Acme East for its groups");
        assertEquals("200 3", get("admin", "get_account_for_site", "siteId", "31"));
        // get_refer_site_ids answers a map from account id to site id; here account 3 maps to site
        // 31.
        assertEquals("200 {\"3\":31}", get("admin", "get_refer_site_ids", "persistentAccountId", "2"));
    }

    @Test
    void aSiteNameWithQuotesIsAnsweredAsItIs() throws Exception {
        // Site names sort as text, so after the rename 'Acme "West"' comes before 'Acme East'
        // because the quote character sorts before E, and its quotes come back escaped in the
        // JSON.
        TestServer.sql("UPDATE SDOrganization SET NAME = 'Acme \"West\"' WHERE ORG_ID = 22");
        try {
            assertEquals("200 {\"options\":[{\"text\":\"Acme \\\"West\\\"\",\"value\":22},{\"text\":\"Acme East\",\"value\":21}]}",
                    get("admin", "get_sites_for_account", "persistentAccountId", "2"));
        } finally {
            // The database is shared by the whole class, so the name is restored even when the
            // assertion fails.
            TestServer.sql("UPDATE SDOrganization SET NAME = 'Acme West' WHERE ORG_ID = 22");
        }
    }

    @Test
    void sitesOfATemplatesAccountsOrOfTheLinkedRequest() throws Exception {
        String acme = "200 {\"sites\":[{\"sitename\":\"Acme East\",\"siteid\":\"21\"},{\"sitename\":\"Acme West\",\"siteid\":\"22\"}]}";
        // Template 2001 for user 2001 yields the two sites of account 2; tina is denied both for
        // another user, 2, and for template 2002.
        assertEquals(acme, get("tina", "get_sites_for_template", "userId", "2001", "templateId", "2001"));
        assertEquals("200 You do not have permission to perform this operation", get("tina", "get_sites_for_template", "userId", "2", "templateId", "2001"));
        assertEquals("200 You do not have permission to perform this operation", get("tina", "get_sites_for_template", "userId", "2001", "templateId", "2002"));
        // admin reaches template 2002, and with fromAdminTab template 2005 lists the sites of
        // every account, sorted by site name.
        assertEquals("200 {\"sites\":[{\"sitename\":\"Globex Main\",\"siteid\":\"31\"}]}", get("admin", "get_sites_for_template", "userId", "2", "templateId", "2002"));
        assertEquals("200 {\"sites\":[{\"sitename\":\"Acme East\",\"siteid\":\"21\"},{\"sitename\":\"Acme West\",\"siteid\":\"22\"},{\"sitename\":\"Globex Main\",\"siteid\":\"31\"},"
                + "{\"sitename\":\"Head Office\",\"siteid\":\"11\"}]}", get("admin", "get_sites_for_template", "userId", "2", "templateId", "2005", "fromAdminTab", "true"));
        // A linked work order and the change module give the same sites for template 2001.
        assertEquals(acme, get("jane", "get_sites_for_template", "userId", "3", "templateId", "2001", "linkWorkOrderId", "1"));
        assertEquals(acme, get("admin", "get_sites_for_template", "userId", "2", "templateId", "2001", "module", "change"));
    }

    @Test
    void siteOfABusinessRuleInTheAccountOrReferringToItOrTheDefault() throws Exception {
        // A site of the given account comes back as it is.
        assertEquals("200 {\"name\":\"Acme West\",\"id\":22}", get("admin", "getBRSitePersonalization", "siteId", "22", "accountId", "2"));
        assertEquals("200 {\"name\":\"Acme West\",\"id\":22}", get("admin", "getBRSitePersonalization", "siteId", "22", "accountId", "3"), "Acme West refers to Globex Main");
        // A site that is outside the account and does not refer to it gives the account's default
        // site instead, 21 here.
        assertEquals("200 {\"name\":\"Acme East\",\"id\":21}", get("admin", "getBRSitePersonalization", "siteId", "31", "accountId", "2"));
    }

    @Test
    void defaultSitesAndAllTheSitesOfAnAccountAreFlagged() throws Exception {
        // Both outcomes arrive with HTTP status 200; only the status element inside the XML tells
        // 200 from -1.
        String ok = "200 <?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<start>\n<status>200</status>\n</start>";
        String no = "200 <?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<start>\n<status>-1</status>\n</start>";
        // Checking sites 22 and 31 together gives -1, while site 22 alone gives 200.
        assertEquals(no, get("admin", "check_last_or_defaultsite", "checkbox", "22", "checkbox", "31"));
        assertEquals(ok, get("admin", "check_last_or_defaultsite", "checkbox", "22"));
        // For check_account_all_sites, account 2 with both its sites gives 200; account 0 gives -1
        // for site 22 and 200 for site 31.
        assertEquals(ok, get("admin", "check_account_all_sites", "checkbox", "21", "checkbox", "22", "persistentAccountId", "2"));
        assertEquals(no, get("admin", "check_account_all_sites", "checkbox", "22", "persistentAccountId", "0"));
        assertEquals(ok, get("admin", "check_account_all_sites", "checkbox", "31", "persistentAccountId", "0"));
    }

    @Test
    void departmentsAndUsersOfTheAccountsSites() throws Exception {
        // appendSiteName adds ", site name" to each department name.
        assertEquals(rows("    <DepartmentDefinition DEPTID=\"2001\" DEPTNAME=\"Sales, Acme East\" ISDELETED=\"false\" SITEID=\"21\"/>",
                "    <DepartmentDefinition DEPTID=\"2002\" DEPTNAME=\"Field Ops, Acme West\" ISDELETED=\"false\" SITEID=\"22\"/>"),
                get("admin", "get_associated_account_depts", "persistentAccountId", "2", "appendSiteName", "true"));
        assertEquals(rows("    <DepartmentDefinition DEPTID=\"2003\" DEPTNAME=\"Operations\" ISDELETED=\"false\" SITEID=\"31\"/>"), get("admin", "get_associated_site_depts", "siteId", "31"));
        // siteId 0 falls back to the departments of the whole account.
        assertEquals(rows("    <DepartmentDefinition DEPTID=\"2001\" DEPTNAME=\"Sales, Acme East\" ISDELETED=\"false\" SITEID=\"21\"/>",
                "    <DepartmentDefinition DEPTID=\"2002\" DEPTNAME=\"Field Ops, Acme West\" ISDELETED=\"false\" SITEID=\"22\"/>"),
                get("admin", "get_associated_site_depts", "siteId", "0", "persistentAccountId", "2"));
        // Both lists are sorted by first name.
        String acme = rows("    <AaaUser FIRST_NAME=\"Ann\" USER_ID=\"2002\"/>", "    <AaaUser FIRST_NAME=\"Jane\" USER_ID=\"3\"/>");
        String globex = rows("    <AaaUser FIRST_NAME=\"Bob\" USER_ID=\"2003\"/>", "    <AaaUser FIRST_NAME=\"Gus\" USER_ID=\"4\"/>");
        assertEquals(acme, get("admin", "get_associated_account_requesters", "persistentAccountId", "2", "emailMandatory", "true", "activeOnly", "true"));
        assertEquals(rows("    <AaaUser FIRST_NAME=\"Bob\" USER_ID=\"2003\"/>"), get("admin", "get_associated_account_requesters", "persistentAccountId", "3", "emailMandatory", "true"),
                "Gus has no mail address");
        assertEquals(globex, get("admin", "get_associated_dept_users", "deptId", "2003"));
        // deptId 0 falls back to the users of the account, as an empty siteId does further down.
        assertEquals(globex, get("admin", "get_associated_dept_users", "deptId", "0", "persistentAccountId", "3"));
        assertEquals(acme, get("admin", "get_associated_site_users", "siteId", "21"));
        assertEquals(globex, get("admin", "get_associated_site_users", "siteId", "", "persistentAccountId", "3"));
        // The answer maps each name to a user id, with the technicians and requesters of site 21
        // together.
        assertEquals("200 {\"Ann\":2002,\"Admin\":2,\"Jane\":3,\"Tina\":2001}", get("admin", "get_associated_techs_and_requesters", "persistentAccountId", "2", "siteId", "21"));
        String denied = "200 You do not have permission to perform this operation";
        assertEquals(denied, get("tina", "get_associated_account_requesters", "persistentAccountId", "3"), "tina is of Acme only");
        assertEquals(denied, get("tina", "get_associated_site_users", "siteId", "31"));
        assertEquals(denied, get("tina", "get_associated_techs_and_requesters", "persistentAccountId", "3"));
    }

    @Test
    void techniciansOfAccountsSitesAndRoles() throws Exception {
        // The technicians of account 2 include admin, whose id is 2.
        assertEquals("200 {\"techs\":[{\"techName\":\"Tina\",\"techId\":2001},{\"techName\":\"Admin\",\"techId\":2}]}", get("admin", "get_technicians_for_account", "persistentAccountId", "2"));
        assertEquals("200 {\"techs\":[{\"techName\":\"Tina\",\"techId\":2001}]}", get("tina", "get_changemanagers_for_site", "siteID", "21"));
        assertEquals("200 You do not have permission to perform this operation", get("tina", "get_changemanagers_for_site", "siteID", "31"));
        assertEquals("200 {\"techs\":[]}", get("admin", "get_changemanagers_for_site"), "no site: no change managers");
        assertEquals("200 {\"Admin\":2,\"Tina\":2001}", get("admin", "get_techs_for_Sites", "siteId", "21"));
        // By account 3 only admin is found.
        assertEquals("200 {\"Admin\":2}", get("admin", "get_techs_for_Sites", "persistentAccountId", "3"));
        // An inactive technician is left out.
        TestServer.sql("UPDATE SDUser SET STATUS = 'INACTIVE' WHERE USERID = 2001");
        try {
            // The finally block sets the status back so the remaining tests see an active
            // technician.
            assertEquals("200 {\"Admin\":2}", get("admin", "get_techs_for_Sites", "siteId", "21"));
        } finally {
            TestServer.sql("UPDATE SDUser SET STATUS = 'ACTIVE' WHERE USERID = 2001");
        }
        // accIDs takes a comma list and answers name, id pairs.
        assertEquals("200 [{\"name\":\"Admin\",\"id\":2},{\"name\":\"Tina\",\"id\":2001}]", get("admin", "getTechniciansForSolOwner", "accIDs", "2,3"));
        assertEquals("200 [{\"name\":\"Admin\",\"id\":2}]", get("admin", "approveReqTechList"));
    }

    @Test
    void assetsAndSoftwareLicenceCompliance() throws Exception {
        String ws2 = rows("    <Resources RESOURCEID=\"2002\" RESOURCENAME=\"acme-ws2\"/>");
        // Workstation 2001, given as workstationId, is not in the answer, so only acme-ws2 of
        // account 2 remains.
        assertEquals(ws2, get("admin", "get_associated_account_assets", "accountId", "2", "workstationId", "2001"));
        // licenseOption 1 lists the users of account 2 whose installation of the product is not
        // licensed.
        assertEquals(rows("    <AaaUser FIRST_NAME=\"Ann\" USER_ID=\"2002\"/>"), get("admin", "get_unlicensed_sw_installations", "licenseID", "2001", "swId", "2001",
                "serverSWProduct", "2001", "licenseOption", "1", "persistentAccountId", "2"), "Jane's installation is licensed");
        // licenseOption 2 with searchText ws2 narrows the answer to matching workstations.
        assertEquals(ws2, get("admin", "search_user_or_workstation", "licenseID", "2001", "swId", "2001", "serverSWProduct", "2001", "licenseOption", "2", "site", "0",
                "persistentAccountId", "2", "searchText", "ws2"));
        // Server software is refused for this search with a text answer instead of XML.
        assertEquals("200 Server software not allowed to search!!!", get("admin", "search_user_or_workstation", "licenseID", "2001", "swId", "2002", "serverSWProduct", "2002",
                "persistentAccountId", "2"));
        // With compId the answer lists workstations of site 31 and department 2003; compId 2002
        // finds nothing and answers a text message instead of empty XML.
        assertEquals(rows("    <Resources RESOURCEID=\"2003\" RESOURCENAME=\"globex-ws1\"/>"), get("admin", "get_unlicensed_sw_installations", "licenseID", "2001", "compId", "2001",
                "site", "31", "department", "2003"));
        assertEquals("200 No data found!!!", get("admin", "get_unlicensed_sw_installations", "licenseID", "2001", "compId", "2002", "site", "31"));
        assertEquals(rows("    <Resources RESOURCEID=\"2001\" RESOURCENAME=\"acme-ws1\"/>", "    <Resources RESOURCEID=\"2002\" RESOURCENAME=\"acme-ws2\"/>"),
                get("admin", "get_installed_ws", "productId", "2001", "siteId", "0", "persistentAccountId", "2"), "site 0: all sites of the account");
        // The compliance types are a fixed list, and the comparison is exact text, including the
        // spaces after the colons.
        assertEquals("200 {\"options\": [{ \"value\":\"0\", \"text\":\"All\"},{ \"value\":\"1\", \"text\":\"Under Licensed\"},{ \"value\":\"2\", \"text\":\"Compliant\"}]}",
                get("admin", "get_software_compliance_types"));
    }

    @Test
    void categoriesOfPermittedAccountsOnly() throws Exception {
        // Categories of account 2, sorted by name.
        assertEquals(rows("    <CategoryDefinition CATEGORYID=\"2002\" CATEGORYNAME=\"Acme ERP\"/>", "    <CategoryDefinition CATEGORYID=\"2001\" CATEGORYNAME=\"Network\"/>"),
                get("admin", "get_associated_account_categories", "accountId", "2"));
        // One unauthorized id in the list refuses the whole request with an error text.
        assertEquals("200 Error --- Restricted from accessing data of unauthorized account", get("tina", "get_associated_account_categories", "accountId", "2,3"));
    }
}
