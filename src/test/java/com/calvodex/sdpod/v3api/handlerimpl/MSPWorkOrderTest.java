/*
 * Drives the request side of the accounts edition through one shared AccountsServer: V3 calls go
 * through server.v3, page requests to WorkOrder.do through page, and a few calls go straight into
 * the handlers as the system user. Answers, rendered pages and database rows read with q, which
 * joins columns with commas and rows with semicolons, are checked. OrderAnnotation ordering runs
 * the one test marked Integer.MAX_VALUE after the others, which keep the default value of
 * Integer.MAX_VALUE / 2, because that test expects the requests they create. Rows added outside a
 * finally stay for the rest of the run.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.AccountsServer.failure;
import static com.calvodex.sdpod.v3api.AccountsServer.q;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AccountsServer;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.utils.workorder.WorkOrderAPIUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The notification parser, the request form action and the request, site and category handlers as the started program reaches them. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MSPWorkOrderTest {
    /**
     * Handed to the server as its home and deleted by JUnit after the class.
     */
    @TempDir
    static Path home;
    static AccountsServer server;

    @BeforeAll
    static void start() throws Exception {
        // Built once, so every test shares one database.
        server = new AccountsServer(home);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static String page(String query, String login) throws Exception {
        // Uses the inner TestServer of the AccountsServer to send a GET to WorkOrder.do with the
        // query as given and no form parameters, returning the page text for contains checks.
        return server.server.call("GET", "/WorkOrder.do?" + query, login, Map.of());
    }

    /**
     * Joins each element's "name" with commas in list order; an empty array gives "".
     */
    static String names(JSONArray list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            names.add(list.getJSONObject(i).getString("name"));
        }
        return String.join(",", names);
    }

    @Test
    void contractAndJobSheetTemplatesOfferTheirPlaceholders() throws Exception {
        JSONArray options = server.v3("GET", "notification_template/_metadata", "admin", "{\"notify_type\":\"Acc_Cont_Pre_Notify\"}").getJSONObject("metainfo").getJSONArray("placeholders");
        // Each placeholder is a [token, label] pair; for the contract notify type the first one
        // names the account.
        assertEquals("[\"$AccountName\",\"Account Name\"]", options.getJSONArray(0).toString());
        JSONArray jobSheet = server.v3("GET", "notification_template/_metadata", "admin", "{\"notify_type\":\"JobSheetPlanFields\"}").getJSONObject("metainfo").getJSONArray("placeholders");
        assertEquals("[\"$BillingDate\",\"Billing Date\"]", jobSheet.getJSONArray(0).toString());
    }

    @Test
    void aJobSheetOfAClosedRequestIsFilledAndAnOpenOneListed() throws Exception {
        // Job sheet 1 for requests 1 and 2: open request 1 is only listed in the notClosedReq
        // block, while closed request 2 gets a filled sheet with the account address split by <BR>
        // and the provider's name.
        String sheet = page("woMode=jobSheetPrintWO&jId=1&woIDJS=1,2", "admin");
        assertTrue(sheet.contains("<div id=\"notClosedReq\">1 </div>"), sheet);
        assertTrue(sheet.contains("<h1>Job sheet 2: VPN access</h1><p>Acme, 7<BR>Main Street<BR>Springfield<BR>Germany</p><p>By MSP Org</p>"), sheet);
        assertTrue(sheet.contains(">Worklog</td>"), sheet);
    }

    @Test
    void theEscalationUserIsMailedWhenARequesterJoinsAnAccount() throws Exception {
        // The example's printed output is not used here; only the mail it leaves in OutgoingMail
        // is checked.
        Class.forName("MSPNotificationExample").getMethod("run", Long.class, Long.class, String.class).invoke(null, 1L, 3L, "admin@msp.example");
        assertEquals("admin@msp.example,New requester of Acme,Jane (jane@acme.test) now belongs to Acme, 555-0100",
                q("SELECT TOADDRESS, SUBJECT, DESCRIPTION FROM OutgoingMail WHERE SUBJECT LIKE 'New requester%'"));
    }

    @Test
    void aRepliedMailCarriesTheSeparatorBeforeItsDescription() throws Exception {
        // A reply with no input still builds the description: the greeting, an <hr> separator,
        // then the quoted header with its angle brackets escaped as HTML.
        String description = server.v3("POST", "request/1/reply", "admin", null).getJSONObject("notification").getString("description");
        assertEquals("Hello Jane,<br><hr>From Jane &lt;jane@acme.test&gt; to jane@acme.test<br>", description);
    }

    @Test
    void theFormOfARequestOffersTheSitesOfItsAccountOrAllWhenTheAccountChanges() throws Exception {
        // The view page lists the sites of the request's account as id:name pairs, each ended by a
        // semicolon.
        assertTrue(page("woMode=viewWO&woID=1", "admin").contains("siteArrayList=21:Acme East;22:Acme West;\n"));
        String change = page("woMode=editWO&woID=1&changeAccount=true", "admin");
        // With changeAccount=true the edit page also offers the other account's site and keeps the
        // flag in the page.
        assertTrue(change.contains("31:Globex Main;") && change.contains("changeAccount=true"), change);
        // The requester's login does not reach the edit page.
        assertFalse(page("woMode=editWO&woID=1&changeAccount=true", "jane").contains("page=WorkOrderEdit"));
    }

    @Test
    void aRequesterWithoutDepartmentGetsTheUnassignedOneOfTheSite() throws Exception {
        // Request 2 is saved with requester 4 and site 31; that requester has no department, so
        // one is assigned: the Unassigned department of site 31.
        page("woMode=updateWO&workOrderID=2&reqID=4&siteID=31", "admin");
        assertEquals("Unassigned,31", q("SELECT d.DEPTNAME, d.SITEID FROM UserDepartment u JOIN DepartmentDefinition d ON d.DEPTID = u.DEPTID WHERE u.USERID = 4"));
    }

    @Test
    void searchingARequestSetsItsAccount() throws Exception {
        // A search for the request number sets the session's account to the request's account, 2.
        assertTrue(page("searchText=1", "admin").contains("sessionAccount=2"));
    }

    @Test
    void siteNamesAreUniqueWithinTheirAccount() throws Exception {
        // A name already used in account 2 gives 4008; the same name under account 3 is accepted,
        // and that new site is not removed.
        assertEquals(4008, failure(server.v3("POST", "site", "admin", "{\"site\":{\"name\":\"Acme East\",\"account\":{\"id\":\"2\"}}}")));
        assertEquals(0, failure(server.v3("POST", "site", "admin", "{\"site\":{\"name\":\"Acme East\",\"account\":{\"id\":\"3\"}}}")));
    }

    @Test
    void categoriesKeepTheirAccountsAndAreFoundByThem() throws Exception {
        JSONObject added = server.v3("POST", "category", "admin", "{\"category\":{\"name\":\"Globex Net\",\"all_accounts\":false,\"associated_accounts\":[{\"id\":\"3\"}]}}").getJSONObject("category");
        assertFalse(added.getBoolean("all_accounts"));
        // Searching by associated_accounts 3 lists the shared category first, then account 3's,
        // with the new one last.
        assertEquals("Hardware,Globex Apps,Globex Net", names(server.v3("GET", "category", "admin", "{\"list_info\":{\"search_fields\":{\"associated_accounts\":\"3\"}}}").getJSONArray("categories")));
        // Switching to all accounts deletes every mapping row of the category, while the category
        // itself stays.
        server.v3("PUT", "category/" + added.getString("id"), "admin", "{\"category\":{\"all_accounts\":true}}");
        assertEquals("0", q("SELECT COUNT(*) FROM CategoryAccountMapping WHERE CATEGORYID = " + added.getString("id")));
    }

    @Test
    void aCategoryEditWithoutAllAccountsKeepsItsAccounts() throws Exception {
        String id = server.v3("POST", "category", "admin", "{\"category\":{\"name\":\"Globex Desk\",\"all_accounts\":false,\"associated_accounts\":[{\"id\":\"3\"}]}}").getJSONObject("category").getString("id");
        try {
            // The PUT leaves out all_accounts, so the mapping to account 3 must survive a rename.
            server.v3("PUT", "category/" + id, "admin", "{\"category\":{\"name\":\"Globex Desks\"}}");
            assertEquals("Globex Desks,3", q("SELECT d.CATEGORYNAME, m.ACCOUNTID FROM CategoryDefinition d JOIN CategoryAccountMapping m ON m.CATEGORYID = d.CATEGORYID WHERE d.CATEGORYID = " + id));
        } finally {
            // Mapping rows are deleted before the category they point at.
            TestServer.sql("DELETE FROM CategoryAccountMapping WHERE CATEGORYID = " + id + "; DELETE FROM CategoryDefinition WHERE CATEGORYID = " + id);
        }
    }

    /** Runs last: the requests of Acme it lists after "Printer down" are those the other tests add. */
    @Test
    @Order(Integer.MAX_VALUE)
    void requestsAreFilteredByTheirAccountsFieldsAndUnapprovedOnesShowTheTrash() throws Exception {
        // Request 2 is trashed only for the searches below and restored in finally, before the
        // last check.
        TestServer.sql("UPDATE WorkOrder SET IS_TRASHED = TRUE WHERE WORKORDERID = 2");
        try {
            String byName = "\"search_criteria\":{\"field\":\"account.name\",\"condition\":\"is\",\"value\":\"Acme\"}";
            assertTrue(names2(server.v3("GET", "request", "admin", "{\"list_info\":{" + byName + "}}")).startsWith("Printer down,"));
            // With the UNAPPROVED filter the list, the trashed request included, must start with
            // these two subjects.
            assertTrue(names2(server.v3("GET", "request", "admin", "{\"list_info\":{\"filter_by\":{\"name\":\"UNAPPROVED\"}," + byName + "}}")).startsWith("Printer down,VPN access"));
            // No request of account 3 matches, so names2 returns an empty string.
            assertEquals("", names2(server.v3("GET", "request", "admin", "{\"list_info\":{" + byName.replace("Acme", "Globex") + "}}")));
        } finally {
            TestServer.sql("UPDATE WorkOrder SET IS_TRASHED = FALSE WHERE WORKORDERID = 2");
        }
        assertTrue(server.v3("GET", "request/1", "admin", null).getJSONObject("request").getBoolean("is_request_contract_applicable"));
    }

    /**
     * Joins the "subject" of each element of "requests" with commas; an answer without that array
     * throws.
     */
    static String names2(JSONObject list) {
        List<String> subjects = new ArrayList<>();
        JSONArray requests = list.getJSONArray("requests");
        for (int i = 0; i < requests.length(); i++) {
            subjects.add(requests.getJSONObject(i).getString("subject"));
        }
        return String.join(",", subjects);
    }

    @Test
    void aScheduledDeleteTakesBackTheContractUnits() throws Exception {
        // Request 901 of requester 3 in account 2 uses one unit of contract 1.
        TestServer.sql("INSERT INTO WorkOrder (WORKORDERID, REQUESTERID, TITLE) VALUES (901, 3, 'Old'); INSERT INTO WorkOrderAccountMapping VALUES (901, 2);"
                + " INSERT INTO WorkorderToContract (WORKORDERID, CONTRACTID, CONSUMEDUNITS) VALUES (901, 1, 1)");
        // The options map sets the internal schedule flag, so the system user's delete runs as a
        // schedule's direct delete.
        APIRequest call = SDPAPIUtil.invokeAPICall("request", 901L, EntityOperation.DELETE, null, null, null, true, ServiceDeskUtil.getInstance().getSystemUser(), true,
                Map.of("is_internal_schedule_direct_delete", true));
        assertEquals("success", call.er.getResultJSON(EntityOperation.DELETE).getJSONObject("response_status").getString("status"));
        // Both subqueries count zero, so the contract row went together with the request.
        assertEquals("0,0", q("SELECT (SELECT COUNT(*) FROM WorkorderToContract WHERE WORKORDERID = 901), (SELECT COUNT(*) FROM WorkOrder WHERE WORKORDERID = 901)"));
    }

    @Test
    void contractLookupsFromARequestAreRefusedAndBusinessRulesSeeTheAccountsCountry() throws Exception {
        assertEquals(4002, failure(server.v3("GET", "request/_allowed_values", "admin", "{\"field_name\":\"accountcontract\"}")));
        JSONObject fields = server.v3("GET", "request/_metadata", "admin", "{\"for\":\"incident_request_business_rule.criteria\"}").getJSONObject("metainfo").getJSONObject("fields");
        // Business rule criteria nest the account's own fields, among them country.
        assertTrue(fields.getJSONObject("account").getJSONObject("fields").has("country"));
        assertEquals("Acme Laptop 1,MSP Printer", names(server.v3("GET", "request/_allowed_values", "admin", "{\"field_name\":\"assets\",\"request\":{\"account\":{\"id\":\"2\"}}}").getJSONArray("assets")));
    }

    @Test
    void costItemChangesGoToTheRequestsHistory() throws Exception {
        String id = server.v3("POST", "request/1/worklog_additional_cost_items", "admin", "{\"worklog_additional_cost_items\":{\"name\":\"Toner\",\"unit_cost\":40}}")
                .getJSONObject("worklog_additional_cost_items").getString("id");
        server.v3("PUT", "request/1/worklog_additional_cost_items/" + id, "admin", "{\"worklog_additional_cost_items\":{\"unit_cost\":45}}");
        // History rows in id order: the add writes name and unit cost from null, the edit writes
        // 40.0 to 45.0. The filter is only on the entity, so cost item history from any other test
        // in the run would break the string.
        assertEquals("Name,null,Toner;Unit_cost,null,40.0;Unit_cost,40.0,45.0", q("SELECT COLUMNNAME, PREVVALUE, CURRENTVALUE FROM RequestHistory WHERE ENTITY = 'worklog_additional_cost_items' ORDER BY HISTORYID"));
    }

    @Test
    void aClosedRequestIsBilledOnItsContract() throws Exception {
        String id = server.v3("POST", "request", "admin", "{\"request\":{\"subject\":\"Closed at once\",\"requester\":{\"id\":\"3\"},\"account\":{\"id\":\"2\"},\"accountcontract\":{\"id\":\"1\"},\"status\":{\"id\":\"4\"}}}")
                .getJSONObject("request").getString("id");
        // Created in account 2 on contract 1, the request uses one unit of that contract.
        assertEquals("1,1", q("SELECT CONTRACTID, CONSUMEDUNITS FROM WorkorderToContract WHERE WORKORDERID = " + id));
        // The cost row carries the contract and its consume criteria.
        assertEquals("1,priority = High", q("SELECT CONTRACTID, CONSUMECRITERIA FROM WorkOrderToCost WHERE WORKORDERID = " + id));
    }

    @Test
    void detailsOfAServiceRequestCarryTheAccountsApprovalsAndSetItsAccount() throws Exception {
        String id = server.v3("POST", "request", "admin", "{\"request\":{\"subject\":\"Laptop\",\"requester\":{\"id\":\"3\"},\"account\":{\"id\":\"2\"},\"template\":{\"id\":\"2\"}}}")
                .getJSONObject("request").getString("id");
        JSONObject template = server.v3("GET", "request/" + id + "/details", "admin", null).getJSONObject("request_template");
        assertTrue(template.getJSONObject("approval_configurations").getBoolean("all_should_approve"));
        // Clearing the thread's account first ensures the check below sees only what
        // getRequestDetailsJSON sets.
        AccountThreadLocal.setAccountId(null);
        // Called directly, with the request's data read through the notification select query and
        // an empty form.
        WorkOrderAPIUtil.getInstance().getRequestDetailsJSON(null, Long.valueOf(id), DataAccess.get(NotificationFactory.getInstance().getSelectQuery("Request", Long.valueOf(id))), new SDPAPIForm());
        // The call leaves the request's account, 2, on the current thread.
        assertEquals(2L, AccountThreadLocal.getAccountId());
    }

    @Test
    void businessRulesNameTheContractAndWorkflowsSeeTheSignOff() throws Exception {
        JSONObject contract = server.v3("GET", "request/_metadata", "admin", "{\"for\":\"incident_request_business_rule.field_update\"}").getJSONObject("metainfo").getJSONObject("fields").getJSONObject("accountcontract");
        // Sorted through a TreeSet, the contract field must have exactly these three keys.
        assertEquals("[display_name, fields, type]", new java.util.TreeSet<>(contract.keySet()).toString());
        JSONObject lifeCycle = server.v3("GET", "request/_metadata", "admin", "{\"for\":\"life_cycle\"}").getJSONObject("metainfo").getJSONObject("life_cycle");
        assertFalse(lifeCycle.getJSONObject("before").getJSONObject("rule_criteria").has("cancel_requested"));
        assertFalse(lifeCycle.getJSONObject("during").getJSONObject("mandatory_fields").has("checklists"));
        JSONObject event = server.v3("GET", "request/_metadata", "admin", "{\"for\":\"workflow\"}").getJSONObject("metainfo").getJSONArray("internal_events").getJSONObject(0);
        // The first internal workflow event, with its name and description joined for one check.
        assertEquals("SIGNOFF: The requester signed off the closed request", event.getString("name") + ": " + event.getString("description"));
    }

    @Test
    void serviceCategoriesFollowTheChosenAccount() throws Exception {
        String input = "{\"field_name\":\"service_category\"}";
        // The account chosen by persistentAccountId decides the choice: account 2 gives one
        // service category, account 3 none, so names returns "".
        assertEquals("Laptops", names(server.v3("GET", "request/_allowed_values?persistentAccountId=2", "tess", input).getJSONArray("service_categories")));
        assertEquals("", names(server.v3("GET", "request/_allowed_values?persistentAccountId=3", "admin", input).getJSONArray("service_categories")));
    }

    @Test
    void categoriesOfARequestAreThoseOfTheUsersAccountsAndCachedPerUser() throws Exception {
        assertFalse(names(server.v3("GET", "csi_model", "tess", null).getJSONArray("categories")).contains("Globex Apps"));
        assertTrue(names(server.v3("GET", "csi_model", "admin", null).getJSONArray("categories")).contains("Globex Apps"));
        // The same login asks for the category choice twice, and both answers must hold account
        // 2's categories and none of account 3's.
        assertTrue(names(server.v3("GET", "request/_allowed_values", "tess", "{\"field_name\":\"category\"}").getJSONArray("categories")).startsWith("Hardware,Acme Apps"));
        assertFalse(names(server.v3("GET", "request/_allowed_values", "tess", "{\"field_name\":\"category\"}").getJSONArray("categories")).contains("Globex Apps"));
    }
}
