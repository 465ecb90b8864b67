/*
 * Runs admin settings, lookups and pass-through actions of the AJAX servlet against one
 * TestServer, which Sample020b starts for the class under a temporary home. Each test calls
 * Sample020b.ajax with a method, a login and name, value pairs. It compares the answer string of
 * status, space and body, and checks stored effects through rows or the single-value helper value.
 * The server and its database outlive each test, so the test that switches the mail OTP mode sets
 * it back afterwards.
 */
package com.adventnet.mspdesk.servlet;

import static com.adventnet.mspdesk.servlet.Sample020b.ajax;
import static com.adventnet.mspdesk.servlet.Sample020b.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.server.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MSPAjaxServlet through /servlets/AJaxServlet: admin settings, lookups, the platform's actions and the query hooks it calls. */
class MSPAjaxServletAdminTest {
    /**
     * Static so JUnit creates it once, before the BeforeAll method uses it as the server home.
     */
    @TempDir
    static Path home;
    private static TestServer server;
    /**
     * The refusal body that several actions answer with status 200 rather than an error status.
     */
    private static final String DENIED = "200 You do not have permission to perform this operation";

    @BeforeAll
    static void start() throws Exception {
        server = Sample020b.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        Sample020b.stop(server);
    }

    /**
     * Every stored row as a list of column values, typed by the database, such as Long for ids.
     */
    private static List<List<Object>> rows(String sql) throws Exception {
        return TestServer.rows(sql);
    }

    @Test
    void enabledJobSheetsByNameAsLinksOrOptions() throws Exception {
        // The POST answers one link per job sheet, each calling inserJobSheet with its id; the
        // fromListView form answers option elements with the first one selected.
        assertEquals("200 <a href='javascript:void(0);' class='a07' onclick='inserJobSheet(\"1\")'>Onsite visit</a>"
                + "<a href='javascript:void(0);' class='a07' onclick='inserJobSheet(\"2\")'>Remote session</a>", ajax(server, "POST", "admin", "getJobSheets"));
        assertEquals("200 <option value='1' selected >Onsite visit</option><option value='2'>Remote session</option>", ajax(server, "GET", "admin", "getJobSheets", "fromListView", "true"));
    }

    @Test
    void parentContractOfAnAccountForThoseWhoMayViewContracts() throws Exception {
        // An empty contractID is sent, and the answer is XML holding the account's contract.
        String xml = ajax(server, "GET", "admin", "get_account_parent_contract", "accountId", "2", "contractID", "");
        assertTrue(xml.contains("<MaintenanceContract CONTRACTID=\"1\" CONTRACTNAME=\"Printer lease\"/>"), xml);
        // Account 3 gives an empty body.
        assertEquals("200 ", ajax(server, "GET", "admin", "get_account_parent_contract", "persistentAccountId", "3", "contractID", ""));
        // A login not allowed to view contracts is redirected with 302 to the error page.
        assertEquals("302 jsp/AuthError.jsp", ajax(server, "GET", "tess", "get_account_parent_contract", "accountId", "2", "contractID", ""));
    }

    @Test
    void accountFieldsOfTheRequestFormAreSavedInOrder() throws Exception {
        // fieldsSelected is a comma list saved with FIELDORDER counted from 0 in the given order:
        // "city,name" stores city 0 and name 1.
        assertEquals("200 {\"statusmessage\":\"success\",\"description\":\"Account fields saved.\"}", ajax(server, "POST", "admin", "saveAccFieldsForRequest", "fieldsSelected", "city,name"));
        assertEquals(List.of(List.of("city", 0), List.of("name", 1)), rows("SELECT FIELDNAME, FIELDORDER FROM AccountFieldsConfig ORDER BY FIELDORDER"));
    }

    @Test
    void endpointServicesOfAnAuthorizedAccountAreSwitchedByPost() throws Exception {
        assertEquals("200 {\"statusmessage\":\"success\",\"description\":\"Endpoint-manager services are disabled for the account.\"}",
                ajax(server, "POST", "admin", "saveServicesStatus", "accID", "3", "isEnabled", "true"));
        assertEquals(false, value("SELECT DCSERVICES_ENABLED FROM AccountDefinition WHERE ORG_ID = 3"));
        // The GET form is redirected and tess is denied, and neither changes the stored flag.
        assertEquals("302 /jsp/AuthError.jsp", ajax(server, "GET", "admin", "saveServicesStatus", "accID", "3", "isEnabled", "false"));
        assertEquals(DENIED, ajax(server, "POST", "tess", "saveServicesStatus", "accID", "3", "isEnabled", "false"));
        assertEquals(false, value("SELECT DCSERVICES_ENABLED FROM AccountDefinition WHERE ORG_ID = 3"));
    }

    @Test
    void requestersAreUnblockedAndExcludedDomainsSynced() throws Exception {
        // Only user 3 is unblocked; user 4 stays in BlockedRequester.
        assertEquals("200 {\"statusmessage\":\"success\",\"description\":\"Requesters unblocked successfully!\"}", ajax(server, "POST", "admin", "unblockRequester", "userIds", "3"));
        assertEquals(List.of(List.of(4L)), rows("SELECT USERID FROM BlockedRequester"));
        // Each save replaces the whole list: after the second call gmail.com is gone, the empty
        // item between commas is dropped, and the repeated acme.test is kept once.
        assertEquals("200 success", ajax(server, "POST", "admin", "updateRequesterAssociatonExcludedDomains", "excludedDomains", "gmail.com, yahoo.com"));
        assertEquals("200 success", ajax(server, "POST", "admin", "updateRequesterAssociatonExcludedDomains", "excludedDomains", "yahoo.com,acme.test,,acme.test"));
        assertEquals(List.of(List.of("acme.test"), List.of("yahoo.com")), rows("SELECT DOMAINNAME FROM RequesterAssociationExcludedDomains ORDER BY 1"));
    }

    @Test
    void attachmentsAreShownOnThePortalOneOrAllAtATimeForAuthorizedTechnicians() throws Exception {
        // attID 1 is switched alone; the all-at-once form works per module, here for account 2
        // with isGlobal false and for entity 3 of module AccContDetail.
        assertEquals("200 Success", ajax(server, "POST", "admin", "changeAttachmentDisplayStatus", "attID", "1", "module", "Account"));
        assertEquals("200 Success", ajax(server, "POST", "admin", "changeAllAttachmentsDisplayStatus", "type", "Enable", "module", "Account", "accId", "2", "isGlobal", "false", "PORTALID", "1"));
        assertEquals("200 Success", ajax(server, "POST", "admin", "changeAllAttachmentsDisplayStatus", "type", "Enable", "module", "AccContDetail", "entityId", "3"));
        // Tess is no technician of Globex, Jane no technician.
        assertEquals(DENIED, ajax(server, "POST", "tess", "changeAttachmentDisplayStatus", "attID", "4", "module", "Account"));
        assertEquals(DENIED, ajax(server, "POST", "jane", "changeAttachmentDisplayStatus", "attID", "2", "module", "Account"));
        // Attachments 1, 3 and 5 are now displayed, and the refused calls changed nothing for 4 or
        // 2.
        assertEquals(List.of(List.of(1L), List.of(3L), List.of(5L)), rows("SELECT ATTACHMENTID FROM SDeskAttachment WHERE DISPLAYINPORTAL ORDER BY 1"));
        // Disabling for account 2 with isGlobal true hides attachment 1 and leaves 3 and 5 shown.
        assertEquals("200 Success", ajax(server, "POST", "admin", "changeAllAttachmentsDisplayStatus", "type", "Disable", "module", "Account", "accId", "2", "isGlobal", "true"));
        assertEquals(List.of(List.of(3L), List.of(5L)), rows("SELECT ATTACHMENTID FROM SDeskAttachment WHERE DISPLAYINPORTAL ORDER BY 1"));
    }

    @Test
    void accountsOfTheirCiAreCopiedToAPortal() throws Exception {
        // accountIds names CI 100, and the account of that CI, 2, is added to portal 2.
        assertEquals("200 Success", ajax(server, "POST", "admin", "copy_Accounts_to_Portals", "accountIds", "100", "portalID", "2"));
        assertEquals(List.of(List.of(2L)), rows("SELECT ACCOUNTID FROM PortalAccounts WHERE HELPDESKID = 2"));
    }

    @Test
    void googleAnalyticsSettingsAreKeptInOneRow() throws Exception {
        // items is a JSON object string; the second save overwrites the first in the single row,
        // script code included.
        assertEquals("200 true", ajax(server, "POST", "admin", "save_googleanalytics", "items", "{\"is_enabled\":\"true\",\"script_code\":\"<script>a()</script>\"}"));
        assertEquals("200 true", ajax(server, "POST", "admin", "save_googleanalytics", "items", "{\"is_enabled\":\"false\",\"script_code\":\"b()\"}"));
        assertEquals(List.of(List.of(false, "b()")), rows("SELECT ISENABLED, SCRIPT_CODE FROM GoogleAnalytics"));
        // The GET form is refused.
        assertEquals("200 You are not authorized to access this page.", ajax(server, "GET", "admin", "save_googleanalytics", "items", "{}"));
    }

    @Test
    void themesNeedTheMspLicenceWhichNoneHolds() throws Exception {
        // Without the licence the save fails with 400, and no stylesheet is written under the home
        // directory.
        assertTrue(ajax(server, "POST", "admin", "saveThemes", "persistentAccId", "2", "input_data", "{\"color\":\"red\"}").startsWith("400 "));
        assertFalse(Files.exists(home.resolve("custom/themes/account_2.css")));
    }

    @Test
    void topicGroupsOfAnAccountOrOfAll() throws Exception {
        // Account 2 has the default group and account 3 none, while the literal "null" as account
        // answers every group.
        assertEquals("200 {\"topic_groups\":[{\"topics\":[1],\"name\":\"Default group\",\"id\":1}]}", ajax(server, "GET", "admin", "get_topicgroup_account", "persistentAccountId", "2"));
        assertEquals("200 {\"topic_groups\":[]}", ajax(server, "GET", "admin", "get_topicgroup_account", "persistentAccountId", "3"));
        assertEquals("200 {\"topic_groups\":[{\"topics\":[1],\"name\":\"Default group\",\"id\":1}]}", ajax(server, "GET", "admin", "get_topicgroup_account", "persistentAccountId", "null"));
    }

    @Test
    void purchaseVendorsAndItemsOfTheAccountAndVendorCurrencies() throws Exception {
        // The answer holds the vendor ids and item names of account 2; the currency comes per
        // vendor, "$" for vendor 2.
        assertEquals("200 {\"vendors\":[1,2],\"items\":[\"Toner\",\"Cable\"]}", ajax(server, "GET", "admin", "getSimilarRequestVendorsAndItems", "account", "2"));
        assertEquals("200 EUR", ajax(server, "GET", "admin", "getVendorCurrency", "vendorId", "1"));
        assertEquals("200 $", ajax(server, "GET", "admin", "getVendorCurrency", "vendorId", "2"));
    }

    @Test
    void cachesOfTablesAreDroppedAndCsrfTablesReloaded() throws Exception {
        // Resolving the names reads TableDetails through the cache, which the drop of TableDetails then drops.
        assertEquals("200 [TableDetailsDO]", ajax(server, "GET", "admin", "dropCache", "tableNames", "tabledetails"));
        // A table that drops nothing gives an empty list, and an unknown name gives an empty body.
        assertEquals("200 []", ajax(server, "GET", "admin", "dropCache", "tableNames", "Attributes"));
        assertEquals("200 ", ajax(server, "GET", "admin", "dropCache", "tableNames", "NoSuchTable"));
        assertEquals("200 success", ajax(server, "GET", "admin", "reloadCSRFTables"));
    }

    @Test
    void mailOtpLoginNeedsTheSettingAndAMailMode() throws Exception {
        // The setting reads as enabled while its mode is e-mail; switching the mode to sms turns
        // it off, and the last statement sets e-mail back for the other tests.
        assertEquals("200 {\"is_mail_otp_login_enabled\":true}", ajax(server, "GET", "admin", "is_mail_otp_login_enabled"));
        TestServer.sql("UPDATE GlobalConfig SET PARAMVALUE = 'sms' WHERE CATEGORY = 'OTPBasedLogin' AND PARAMETER = 'ModeToSend'");
        assertEquals("200 {\"is_mail_otp_login_enabled\":false}", ajax(server, "GET", "admin", "is_mail_otp_login_enabled"));
        TestServer.sql("UPDATE GlobalConfig SET PARAMVALUE = 'e-mail' WHERE CATEGORY = 'OTPBasedLogin' AND PARAMETER = 'ModeToSend'");
    }

    @Test
    void accountsOfAModuleRecordOrTheAccountItself() throws Exception {
        // By id the answer is the account of Category record 2; with from=account it is the
        // account given by accId.
        assertEquals("200 {\"accounts\":[{\"name\":\"Acme\",\"id\":2}]}", ajax(server, "GET", "admin", "get_acc_json_for_module", "id", "2", "module", "Category"));
        assertEquals("200 {\"accounts\":[{\"name\":\"Globex\",\"id\":3}]}", ajax(server, "GET", "admin", "get_acc_json_for_module", "module", "Category", "from", "account", "accId", "3"));
    }

    @Test
    void otherActionsPassToThePlatformServlet() throws Exception {
        // Actions the servlet does not handle itself go to the platform servlet, and an unknown
        // action there answers 400.
        assertEquals("200 {\"userType\":\"Technician\",\"userName\":\"Admin\",\"userId\":2}", ajax(server, "POST", "admin", "GetHeaderDetails"));
        assertEquals("200 [7]", ajax(server, "GET", "admin", "GetRecentItems"));
        assertTrue(ajax(server, "GET", "admin", "healthmeter").contains("freeMemory"));
        assertEquals("200 {\"provider\":\"sms.example\"}", ajax(server, "GET", "admin", "getSMSConfigJSON"));
        assertEquals("200 success", ajax(server, "GET", "admin", "deleteSwInstallation", "installationId", "1"));
        // Deleting installation 1 leaves the table empty.
        assertEquals(0L, value("SELECT COUNT(*) FROM SoftwareInstallation"));
        assertTrue(ajax(server, "POST", "admin", "noSuchAction").startsWith("400 "));
        // An export asked with the extra parameter query is refused and not made.
        server.signIn("admin");
        // Here the login argument is null and the calls run between signIn and signOut; the export
        // info reads {} until an export is made, and then it names the exported view.
        assertEquals("200 The parameter query is not allowed.", ajax(server, "GET", null, "exportMickeyList", "viewName", "Requests", "query", "x"));
        assertEquals("200 {}", ajax(server, "GET", null, "getMickeyListExportInfo"));
        assertEquals("200 export of Requests", ajax(server, "GET", null, "exportMickeyList", "viewName", "Requests"));
        assertTrue(ajax(server, "GET", null, "getMickeyListExportInfo").contains("\"viewName\":\"Requests\""));
        server.signOut();
    }

    @Test
    void userSearchesOfThePlatformAreScopedToTheAccount() throws Exception {
        // Expected answer: an HTML list with the user's name, mail and "account, site"; no match
        // gives a list with one empty item.
        String jane = "200 <ul><li>Jane<span class=\"informal\">jane@acme.test</span><span class=\"informal\">Acme, Acme East</span></li></ul>";
        // constructSQL: the users of the account of persistentAccountId (and of the MSP organization); a requester's own account.
        assertEquals(jane, ajax(server, "GET", "admin", "searchRequester", "search", "J", "persistentAccountId", "2"));
        assertEquals("200 <ul><li></li></ul>", ajax(server, "GET", "admin", "searchRequester", "search", "J", "persistentAccountId", "3"));
        // For a requester, an empty search still finds jane within her own account.
        assertEquals(jane, ajax(server, "GET", "jane", "searchRequester", "search", ""));
        // getSiteCriteria and getModifiedQueryForUserSearch: the account's sites the technician sees.
        assertEquals(jane, ajax(server, "GET", "tess", "searchAllUsers", "search", "", "persistentAccountId", "2"));
        assertEquals("200 <ul><li></li></ul>", ajax(server, "GET", "tess", "searchAllUsers", "search", "", "persistentAccountId", "3"));
        // getModifiedQueryForOBOUserSearch: a requester picks users of their own account.
        assertEquals(jane, ajax(server, "GET", "jane", "searchOBOUser", "search", ""));
        // gus finds no user starting with J in his own account.
        assertEquals("200 <ul><li></li></ul>", ajax(server, "GET", "gus", "searchOBOUser", "search", "J"));
        // getReportingTOSQL: a technician who sees no site finds nobody; getModifiedCriteriaForDeptSiteList: departments of the account.
        assertEquals("200 <ul><li>Admin<span class=\"informal\">admin@msp.example</span><span class=\"informal\">MSP Org</span></li></ul>", ajax(server, "GET", "admin", "searchReportingTo", "search", "ad"));
        assertEquals("200 <ul><li></li></ul>", ajax(server, "GET", "tess", "searchReportingTo", "search", ""));
        assertEquals("200 <ul><li>Unassigned, Globex Main</li></ul>", ajax(server, "GET", "admin", "searchDeptSite", "search", "u", "persistentAccountId", "3"));
    }

    @Test
    void userDetailsCarryTheAccountAndReferSitesTheirAccount() throws Exception {
        // getUserDetails answers a JSON text whose last four members use unquoted names and single
        // quotes, so it is compared as text.
        assertEquals("200 {\"USER_USERID\":3,\"USER_EMAIL\":\"jane@acme.test\",\"USER_DEPTID\":\"1\",\"USER_SITEID\":\"21\",\"USER_NAME\":\"Jane\",\"USER_DEPTNAME\":\"Unassigned\","
                + "\"USER_SITENAME\":\"Acme East\", USER_ACCOUNTID: '2', USER_ACCOUNT_INACTIVE: 'false', USER_ACCOUNTNAME: 'Acme'}", ajax(server, "GET", "admin", "getUserDetails", "search", "Jane"));
        assertEquals("200 User does not have permission to view.", ajax(server, "GET", "gus", "getUserDetails", "search", "Jane"));
        // checkReferSite answers a JSON object after the four-character "200 " prefix, so it is
        // parsed and compared as a map, which ignores member order: site 31 under config 5 refers
        // to site 21 of account 2.
        assertEquals(Map.of("SITEREFERID", 21, "SITEREFERACCID", 2, "SITEREFERACCNAME", "Acme"),
                new JSONObject(ajax(server, "GET", "admin", "checkReferSite", "siteId", "31", "configId", "5").substring(4)).toMap());
        // A site that refers to no other answers SITEREFERID -1.
        assertEquals("200 {\"SITEREFERID\":-1}", ajax(server, "GET", "admin", "checkReferSite", "siteId", "21", "configId", "5"));
        // Without an account checkUser goes to the platform, which asks getUserIdToFetchUserDetails and getValueForCheckUser.
        assertEquals("200 { \"USER_PRESENT\": \"true\", \"IN_SITE\": \"true\" }", ajax(server, "GET", "admin", "checkUser", "search", "Jane"));
        // An unknown user gives USER_PRESENT false with ADD_REQUESTER false.
        assertEquals("200 { \"USER_PRESENT\": \"false\", \"ADD_REQUESTER\": \"false\" }", ajax(server, "GET", "admin", "checkUser", "search", "Nobody"));
    }
}
