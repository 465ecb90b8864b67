/*
 * Tests the V3 API of the accounts edition end to end. One AccountsServer is started in a
 * temporary home before all tests and stopped after them. Each test calls it with a login and JSON
 * input, then checks the answer, or a database row read with q. Some tests add rows straight
 * through TestServer.sql: those using try/finally remove them again, and the others leave them for
 * later tests in the class. Expected names and ids come from the sample data the server loads, so
 * the assertions depend on its account, site and user ids.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.AccountsServer.failure;
import static com.calvodex.sdpod.v3api.AccountsServer.q;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AccountsServer;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Transformers, handlers, notification factory, reports and CSI lists as the V3 calls of the started program reach them. */
class MSPEntityHandlersTest {
    /**
     * JUnit creates this directory once for the class and deletes it after the last test; it is
     * handed to the server as its home.
     */
    @TempDir
    static Path home;
    static AccountsServer server;

    @BeforeAll
    static void start() throws Exception {
        // Built once, so every test shares the same running server and the same database state,
        // including rows earlier tests left behind.
        server = new AccountsServer(home);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Joins the "name" of each element with commas in list order, so a whole list can be compared
     * in one string; an empty array gives "" and an element without "name" throws.
     */
    static String names(JSONArray list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            names.add(list.getJSONObject(i).getString("name"));
        }
        return String.join(",", names);
    }

    @Test
    void onlyUsersWhoMayViewRestrictedAttachmentsSeeTheirVisibility() throws Exception {
        // Attachment 911 is marked restricted on request 1 and stays in the table; both calls
        // below read the first attachment of the list and expect it to be this one.
        TestServer.sql("INSERT INTO SDeskAttachment (ATTACHMENTID, FILENAME, MODULE, MODULEID, VISIBILITY_STATUS) VALUES (911, 'log.txt', 'request', 1, 'restricted')");
        assertEquals("restricted", server.v3("GET", "request/1/attachments", "admin", null).getJSONArray("attachments").getJSONObject(0).getString("visibility_status"));
        // The second login gets the attachment without the visibility_status key at all, not with
        // a null value.
        assertFalse(server.v3("GET", "request/1/attachments", "jane", null).getJSONArray("attachments").getJSONObject(0).has("visibility_status"));
    }

    @Test
    void aSolutionTellsWhetherItIsGlobalAndHidesSuperGroups() throws Exception {
        JSONObject solution = server.v3("GET", "solution/1", "admin", null).getJSONObject("solution");
        assertFalse(solution.getBoolean("is_global"));
        // The mapping must hold exactly one group name, so any further group in the answer breaks
        // the equality.
        assertEquals("Acme Users", names(solution.getJSONArray("user_group_mapping")));
    }

    @Test
    void topicGroupsAreRefusedOutsideSCPAndTheirAccountsSkipTheReferenceCheck() throws Exception {
        // Over the REST path, adding a topic group gives code 4002; the direct call below reaches
        // the same entity as the system user with its positional flags set, and succeeds.
        assertEquals(4002, failure(server.v3("POST", "topic_group", "admin", "{\"topic_group\":{\"name\":\"Acme topics\"}}")));
        JSONObject input = new JSONObject().put("name", "Internal topics").put("accounts", new JSONArray().put(new JSONObject().put("id", "999")));
        APIRequest call = SDPAPIUtil.invokeAPICall("topic_group", null, EntityOperation.ADD, input, null, null, true, ServiceDeskUtil.getInstance().getSystemUser(), true, null);
        assertEquals("success", call.er.getResultJSON(EntityOperation.ADD).getJSONObject("response_status").getString("status"));
        // The account id 999 from the input is stored as given; it is read back through the
        // mapping joined to the group by its name.
        assertEquals("999", q("SELECT m.ACCOUNTID FROM TopicGroupAccMapping m JOIN KB_TopicGroup t ON t.TOPICGROUPID = m.TOPICGROUPID WHERE t.NAME = 'Internal topics'"));
    }

    @Test
    void contractChoicesCarryTheirPlanAndContractAttachmentsNeedTheContractRole() throws Exception {
        JSONObject contract = server.v3("GET", "account/_allowed_values", "admin", "{\"field_name\":\"contracts\"}").getJSONArray("account_contracts").getJSONObject(0);
        // The keys go through a TreeSet so the check does not depend on JSONObject key order;
        // exactly these six keys may be present.
        assertEquals("[contractname, currency, id, isactivecontract, roundoffvalue, serviceplan]", new java.util.TreeSet<>(contract.keySet()).toString());
        assertEquals("Per Incident", contract.getJSONObject("serviceplan").getString("name"));
        // Contract 1's attachments give code 4002 for the second login and 0, no failure, for
        // admin.
        assertEquals(4002, failure(server.v3("GET", "account_contract/1/attachments", "jane", null)));
        assertEquals(0, failure(server.v3("GET", "account_contract/1/attachments", "admin", null)));
    }

    @Test
    void withoutTheMSPLicenceTemplatesAreNotNarrowedByAccount() throws Exception {
        // Template 901 is mapped to account 3 only and is not removed; a search on the REQREPLY
        // type must still list it after the standard reply template.
        TestServer.sql("INSERT INTO NotifyTemplate (TEMPLATEID, NAME, NOTIFYTYPE, MODULE) VALUES (901, 'Globex reply', 'REQREPLY', 'request'); INSERT INTO NotifyRulesAccountMapping VALUES (901, 3)");
        assertEquals("Reply,Globex reply", names(server.v3("GET", "notification_template", "admin", "{\"list_info\":{\"search_fields\":{\"notify_type\":\"REQREPLY\"}}}").getJSONArray("notification_templates")));
    }

    @Test
    void assetsOfferedForARequestAreTheAccountsAndTheSharedOnes() throws Exception {
        // For account 2 the asset choice holds the account's own asset and then the shared one.
        assertEquals("Acme Laptop 1,MSP Printer", names(server.v3("GET", "request/_allowed_values", "admin", "{\"field_name\":\"assets\",\"request\":{\"account\":{\"id\":\"2\"}}}").getJSONArray("assets")));
    }

    @Test
    void accountManagersMayPlaceAssetsInEverySite() throws Exception {
        // Before the role is granted, the site list for this login starts with account 2's two
        // sites.
        assertTrue(names(server.v3("GET", "asset/_allowed_values", "tess", "{\"field_name\":\"site\"}").getJSONArray("sites")).startsWith("Acme East,Acme West"));
        // Role 12 is created and granted to user 5; finally removes only the grant, so the role
        // row itself stays for the rest of the run.
        TestServer.sql("INSERT INTO AaaRole VALUES (12, 'SDAccountManager'); INSERT INTO AaaAuthorizedRole VALUES (5, 12)");
        try {
            assertTrue(names(server.v3("GET", "asset/_allowed_values", "tess", "{\"field_name\":\"site\"}").getJSONArray("sites")).contains("Globex Main"));
        } finally {
            TestServer.sql("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID = 12");
        }
    }

    @Test
    void theContractMailCarriesItsAccountAndTheReasonStaysOnTheCall() throws Exception {
        // MSPNotificationExample lives in the default package and is reached by reflection; its
        // static run takes two Long ids and a mail address and returns its printed output, which
        // the asserts search.
        String out = (String) Class.forName("MSPNotificationExample").getMethod("run", Long.class, Long.class, String.class).invoke(null, 1L, 3L, "admin@msp.example");
        assertTrue(out.contains("contract mail: Contract Acme ends | Dear Acme, your contract ends. See http://localhost:"), out);
        assertTrue(out.contains("from-address reason: {\"reason\":\"account support address\"}"), out);
        // q joins the selected columns with commas; the stored mail must point at module contract
        // and id 1.
        assertEquals("admin@msp.example,contract,1", q("SELECT TOADDRESS, MODULE, MODULEID FROM OutgoingMail WHERE SUBJECT = 'Contract Acme ends'"));
    }

    @Test
    void mailsSkipBlockedRequesters() throws Exception {
        // Requester 3 is blocked for this test only; finally empties the whole table.
        TestServer.sql("INSERT INTO BlockedRequester VALUES (3)");
        try {
            // The reply goes to two recipients; the returned message id is the mail id with a
            // fixed suffix, which is cut off to look up the stored row.
            String id = server.v3("POST", "request/1/reply", "admin", "{\"reply\":{\"to\":\"jane@acme.test,admin@msp.example\"}}").getJSONObject("notification").getString("message_id");
            assertEquals("admin@msp.example", q("SELECT TOADDRESS FROM OutgoingMail WHERE MAILID = " + id.replace("@mspdesk", "")));
        } finally {
            TestServer.sql("DELETE FROM BlockedRequester");
        }
    }

    @Test
    void aQueryReportRunsForTheAccountGiven() throws Exception {
        assertEquals("[[1],[2]]", server.v3("GET", "report/1/execute", "admin", "{\"account\":{\"id\":\"2\"}}").getJSONObject("report").getJSONArray("rows").toString());
        // The account is given by name here: ${account_id} becomes its id 3, and ${site_id}, with
        // no site in the input, becomes null, so the single row reads [3,null].
        assertEquals("[[3,null]]", server.v3("GET", "report/execute_query", "admin", "{\"account\":{\"name\":\"Globex\"},\"query\":\"SELECT ${account_id}, ${site_id}\"}").getJSONObject("report").getJSONArray("rows").toString());
        // The same report run by the second login for account 3 is refused with code 4001.
        assertEquals(4001, failure(server.v3("GET", "report/1/execute", "tess", "{\"account\":{\"id\":\"3\"}}")));
    }

    @Test
    void reportsOfAnotherUsersPrivateFolderAreNotListed() throws Exception {
        // Folder 901 belongs to user 5 and is not shared, while the report in it is marked public;
        // the folder decides, so admin does not see the report but the second login does. Neither
        // row is removed.
        TestServer.sql("INSERT INTO ReportFolder (FOLDERID, NAME, OWNERID, IS_SHARED) VALUES (901, 'Tess only', 5, FALSE);"
                + " INSERT INTO CustomReports (REPORTID, REPORTNAME, QUERY, FOLDERID, IS_PUBLIC) VALUES (901, 'Private', 'SELECT 1', 901, TRUE)");
        assertFalse(names(server.v3("GET", "report", "admin", null).getJSONArray("reports")).contains("Private"));
        assertTrue(names(server.v3("GET", "report", "tess", null).getJSONArray("reports")).contains("Private"));
    }

    @Test
    void categoriesToPickAreThoseOfTheUsersAccounts() throws Exception {
        // The second login gets account 2's category and the shared one; admin gets every
        // account's category, in name order in both answers.
        assertEquals("Acme Apps,Hardware", names(server.v3("GET", "csi_model", "tess", null).getJSONArray("categories")));
        assertEquals("Acme Apps,Globex Apps,Hardware", names(server.v3("GET", "csi_model", "admin", null).getJSONArray("categories")));
    }
}
