/*
 * Checks billing against one server that Sample004 starts for the whole class, using HTTP calls
 * through TestServer.call alongside direct calls into the billing, entity and workflow classes in
 * the same JVM. Before each test the worklog totals and billing status are emptied, test-added
 * charges are removed, consumed units and allowances are set to zero, blocking is turned off,
 * every contract is made active and the strike settings are dropped, so one test's bookings never
 * reach another. After each test the thread-local user is cleared, because several tests set it
 * for their direct calls. Results are read back from the database through TestServer.rows and
 * Sample004.value.
 */
package com.calvodex.sdpod.v3api;

import static com.adventnet.mspdesk.Sample004.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.Sample004;
import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.workflow.WorkFlowExecutionIO;
import com.calvodex.sdpod.v3api.workflow.action.ActionDetail;
import com.calvodex.sdpod.v3api.workflow.action.MSPRequestFieldUpdateActionDispatcher;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Billing in the started program: the worklog listener and the bulk worklog actions of
 * WorkLogListView.do, the contract and request answers of the V3 API, the workflow's contract
 * field.
 */
class MSPBillingV3Test {
    /**
     * This static temporary directory is the server's home; the server is started once in start,
     * so every test shares it.
     */
    @TempDir
    static Path home;
    /**
     * Set by start and stopped by stop; shared by every test and helper.
     */
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = Sample004.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        Sample004.stop(server);
    }

    @BeforeEach
    void billing() throws Exception {
        // Runs before each test. It removes charges from id 100 up, which covers the rows tests
        // add (such as 150) and leaves lower ids in place. Dropping the StrikeBillingRequests rows
        // restores the default striking that requestsAreStruckWhenTheirContractIsUsedUpOrExpired
        // expects at its start.
        TestServer.sql("TRUNCATE WorkOrderWorklogMeta, WorklogBillingStatus; DELETE FROM ChargesTable WHERE CHARGEID >= 100; UPDATE AccountContract SET CONSUMEDUNITS = 0;"
                + " UPDATE ServicePlan SET ALLOWEDUNITS = 0, BLOCKREQUEST = FALSE; UPDATE AccountContract SET ISACTIVECONTRACT = TRUE;"
                + " DELETE FROM GlobalConfig WHERE CATEGORY = 'StrikeBillingRequests'");
    }

    @AfterEach
    void thread() {
        // Tests that call code directly set a user with MDHThreadLocal.setUserId; clearing it here
        // keeps that user from carrying over to the next test on the same thread.
        MDHThreadLocal.clear();
    }

    private static JSONObject call(String method, String path, String login, String input) throws Exception {
        // A null input sends no form parameters; otherwise the JSON is sent as the single
        // input_data parameter.
        String reply = server.call(method, path, login, (input == null) ? Map.of() : Map.of("input_data", input));
        // The reply starts with the three-digit HTTP status and a space (as in "200 "), which
        // substring(4) removes before the body is parsed, so error bodies are parsed as well.
        return new JSONObject(reply.substring(4));
    }

    private static long addWorklog(long request, long timeSpent) throws Exception {
        // Adds a worklog as admin with owner 2 and time_spent in milliseconds (3600000 is one
        // hour), and returns the new worklog's id, which later queries use as CHARGEID.
        JSONObject reply = call("POST", "/api/v3/request/" + request + "/worklogs", "admin",
                "{\"worklog\":{\"owner\":{\"id\":\"2\"},\"description\":\"Cabling\",\"time_spent\":" + timeSpent + "}}");
        return reply.getJSONObject("worklog").getLong("id");
    }

    @Test
    void worklogWritesKeepTheRequestsTotalsAndWhoChangedTheBillingStatus() throws Exception {
        long id = addWorklog(2, 3600000);
        // The meta row holds count, total time and billable time: one billable hour gives 1,
        // 3600000, 3600000.
        assertEquals(List.of(List.of(1L, 3600000L, 3600000L)), TestServer.rows("SELECT WORKLOGCOUNT, TIMESPENT, BILLABLETIME FROM WorkOrderWorklogMeta WHERE WORKORDERID = 2"));
        // The billing status row is keyed by the worklog id and records 2 as its updater.
        assertEquals(2L, value("SELECT UPDATEDBY FROM WorklogBillingStatus WHERE CHARGEID = ?", id));
        // Adding a worklog also stamps the request's last update time.
        assertTrue(value("SELECT LASTUPDATEDTIME FROM WorkOrder WHERE WORKORDERID = 2") != null);
        // An update counts the old worklog out and the new one in; a billing status unchanged keeps UPDATEDBY.
        TestServer.sql("UPDATE WorklogBillingStatus SET UPDATEDBY = NULL");
        // UPDATEDBY was cleared just before this call, so the assertion two lines down checks that
        // this PUT does not write it back.
        call("PUT", "/api/v3/request/2/worklogs/" + id, "admin", "{\"worklog\":{\"time_spent\":7200000,\"is_billable\":false}}");
        // Two hours that are not billable give 1, 7200000, 0: the old hour was replaced, not added
        // to.
        assertEquals(List.of(List.of(1L, 7200000L, 0L)), TestServer.rows("SELECT WORKLOGCOUNT, TIMESPENT, BILLABLETIME FROM WorkOrderWorklogMeta WHERE WORKORDERID = 2"));
        assertNull(value("SELECT UPDATEDBY FROM WorklogBillingStatus WHERE CHARGEID = ?", id));
        call("DELETE", "/api/v3/request/2/worklogs/" + id, "admin", null);
        // Deleting the only worklog brings all three totals back to zero, and the row itself
        // stays.
        assertEquals(List.of(List.of(0L, 0L, 0L)), TestServer.rows("SELECT WORKLOGCOUNT, TIMESPENT, BILLABLETIME FROM WorkOrderWorklogMeta WHERE WORKORDERID = 2"));
    }

    @Test
    void aWorklogOnAContractBooksItsHoursWhereTheContractBillsThemAndTakesThemBack() throws Exception {
        // An unsaved worklog bean for request 3 on contract 2 with one hour, handed straight to
        // MSPBillingUtil with no HTTP call.
        MSPWorklogBean worklog = (MSPWorklogBean) EntityBeanObject.getNewBeanObject(Entity.getByName("worklog"),
                new JSONObject().put("request", new JSONObject().put("id", "3")).put("accountcontract", new JSONObject().put("id", "2")).put("time_spent", 3600000L));
        // Acme Hourly bills unclosed requests; Globex Flex rounds: its billable time counts.
        MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklog, true);
        // true books the hour: contract 2 goes from the reset 0 to 3600000.
        assertEquals(3600000L, value("SELECT CONSUMEDUNITS FROM AccountContract WHERE CONTRACTID = 2"));
        MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklog, false);
        // false takes back the same amount, returning contract 2 to 0.
        assertEquals(0L, value("SELECT CONSUMEDUNITS FROM AccountContract WHERE CONTRACTID = 2"));
        worklog.put("accountcontract", new JSONObject().put("id", "3")).put("billable_time", 5400000L);
        MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklog, true);
        // Contract 3 receives 5400000, the billable 1.5 hours, and not the 3600000 of time spent.
        assertEquals(5400000L, value("SELECT CONSUMEDUNITS FROM AccountContract WHERE CONTRACTID = 3"));
        // Acme Support bills closed requests only: request 1 is open.
        worklog.put("request", new JSONObject().put("id", "1")).put("accountcontract", new JSONObject().put("id", "1"));
        MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklog, true);
        // Nothing is booked to contract 1 for this request.
        assertEquals(0L, value("SELECT CONSUMEDUNITS FROM AccountContract WHERE CONTRACTID = 1"));
    }

    private static String listView(String login, String action, String ids) throws Exception {
        // The bulk actions are sent as a GET with the worklog ids comma-separated in checkbox. The
        // raw reply, status prefix included, is returned because these replies are status and
        // message lines, not JSON.
        return server.call("GET", "/WorkLogListView.do?action=" + action + "&checkbox=" + ids, login, Map.of());
    }

    @Test
    void bulkWorklogActionsMarkBillableOrBilledOrDeleteAndReportFailures() throws Exception {
        long first = addWorklog(2, 3600000);
        long second = addWorklog(2, 1800000);
        // Marks every NoBillRequestCharges row as not billable, so the Billable action has
        // something to change.
        TestServer.sql("UPDATE NoBillRequestCharges SET ISBILLABLEWORKLOG = FALSE");
        assertTrue(listView("admin", "Billable", first + "," + second).contains("<status>200</status>\n<message>The time entries are marked as billable.</message>"));
        // Both new worklogs, whose ids are 100 or more, are now billable.
        assertEquals(2L, value("SELECT COUNT(*) FROM NoBillRequestCharges WHERE ISBILLABLEWORKLOG AND REQUESTCHARGEID >= 100"));
        assertTrue(listView("admin", "Billed", String.valueOf(first)).contains("<status>200</status>"));
        // Billed stores MSPBillingUtil.BILLED as the worklog's status in WorklogToContract.
        assertEquals(MSPBillingUtil.BILLED, value("SELECT BILLINGSTATUS FROM WorklogToContract WHERE CHARGEID = ?", first));
        // Jane may not mark worklogs billed.
        assertTrue(listView("jane", "Billed", String.valueOf(second)).startsWith("500 "));
        // A worklog of no request nor task cannot be reached: the reply says so.
        TestServer.sql("INSERT INTO ChargesTable (CHARGEID, DESCRIPTION, TIMESPENT) VALUES (150, 'Loose', 60000)");
        // Charge 150 is linked to no request or task, so the reply has status -1.
        assertTrue(listView("admin", "Billable", "150").contains("<status>-1</status>\n<message>The operation failed.</message>"));
        assertTrue(listView("admin", "delete", first + "," + second).contains("<status>200</status>"));
        // delete removes both worklogs' links to request 2.
        assertEquals(0L, value("SELECT COUNT(*) FROM WorkOrderToCharge WHERE WORKORDERID = 2"));
    }

    @Test
    void aContractAnswersItsConsumedUnitsRemainingAllowanceAndBlock() throws Exception {
        // Plan 4 allows one hour and blocks further usage; contract 3 has used half an hour. The
        // assertions below show that plan 4 governs contract 3.
        TestServer.sql("UPDATE ServicePlan SET ALLOWEDUNITS = 3600000, BLOCKREQUEST = TRUE WHERE SERVICEPLANID = 4; UPDATE AccountContract SET CONSUMEDUNITS = 1800000 WHERE CONTRACTID = 3");
        JSONObject contract = call("GET", "/api/v3/account_contract/3", "admin", null).getJSONObject("account_contract");
        // Remaining is 3600000 - 1800000 = 1800000, and there is no block while allowance is left.
        assertEquals(List.of(1800000L, 1800000L, false), List.of(contract.getLong("consumedunits"), contract.getLong("remainingallowance"), contract.getBoolean("block_further_usage")));
        assertTrue(contract.getJSONObject("serviceplan").getBoolean("allowTechOverwriteTime"));
        assertFalse(contract.getJSONObject("serviceplan").getBoolean("allowTechAddCharges"));
        TestServer.sql("UPDATE AccountContract SET CONSUMEDUNITS = 3600000 WHERE CONTRACTID = 3");
        contract = call("GET", "/api/v3/account_contract/3", "admin", null).getJSONObject("account_contract");
        // Once consumed equals the allowance, remaining is 0 and block_further_usage turns true.
        assertEquals(List.of(0L, true), List.of(contract.getLong("remainingallowance"), contract.getBoolean("block_further_usage")));
    }

    private static Map<String, Boolean> struck() throws Exception {
        // The flag is requested by name in fields_required; the method returns a map from request
        // id to its is_contract_consumed value.
        JSONArray requests = call("GET", "/api/v3/request", "admin", "{\"list_info\":{\"fields_required\":[\"is_contract_consumed\"]}}").getJSONArray("requests");
        Map<String, Boolean> struck = new java.util.TreeMap<>();
        for (int i = 0; i < requests.length(); i++) {
            struck.put(requests.getJSONObject(i).getString("id"), requests.getJSONObject(i).getBoolean("is_contract_consumed"));
        }
        return struck;
    }

    @Test
    void requestsAreStruckWhenTheirContractIsUsedUpOrExpired() throws Exception {
        assertEquals(Map.of("1", false, "2", false, "3", false, "4", false), struck());
        TestServer.sql("UPDATE ServicePlan SET BLOCKREQUEST = TRUE WHERE SERVICEPLANID = 2; UPDATE AccountContract SET ISACTIVECONTRACT = FALSE WHERE CONTRACTID = 3");
        // With plan 2 blocking and contract 3 inactive, requests 1 and 4 are struck and 2 and 3
        // are not.
        assertEquals(Map.of("1", true, "2", false, "3", false, "4", true), struck());
        // Both strike settings set to false turn striking off entirely; the reset before each test
        // deletes them again.
        TestServer.sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('StrikeBillingRequests', 'StrikeUsageBlocked', 'false'), ('StrikeBillingRequests', 'StrikeExpired', 'false')");
        assertEquals(Map.of("1", false, "2", false, "3", false, "4", false), struck());
        // Without the field asked for, no flag is answered.
        assertFalse(call("GET", "/api/v3/request", "admin", null).getJSONArray("requests").getJSONObject(0).has("is_contract_consumed"));
    }

    @Test
    void aRequestReadShowsItsSignOffAndHidesBillingFromThoseWhoMayNotSeeIt() throws Exception {
        JSONObject request = call("GET", "/api/v3/request/1", "admin", null).getJSONObject("request");
        // A single-request read includes the sign-off's requester name.
        assertEquals("Jane", request.getJSONObject("closure_info").getJSONObject("signoff").getString("requester_name"));
        // The list answer leaves signoff out of closure_info.
        assertFalse(call("GET", "/api/v3/request", "admin", null).getJSONArray("requests").getJSONObject(0).getJSONObject("closure_info").has("signoff"));
        // For the "tess" login, the read has no accountcontract key.
        assertFalse(call("GET", "/api/v3/request/1", "tess", null).getJSONObject("request").has("accountcontract"));
        MDHThreadLocal.setUserId(5L);
        // An in-process call as user 5 with the true flag does carry the contract, whose id is 1.
        APIRequest internal = SDPAPIUtil.invokeAPICall("request", 1L, EntityOperation.GET, null, null, true, null);
        assertEquals("1", internal.er.getResultJSON(EntityOperation.GET).getJSONObject("request").getJSONObject("accountcontract").getString("id"));
    }

    private static void updateContractField(long request, String contractName, boolean override) throws Exception {
        // The workflow action runs as user 2 through the thread-local, which is cleared after each
        // test.
        MDHThreadLocal.setUserId(2L);
        // Dispatches the field update action that sets the request's contract by name; the
        // override flag goes into ActionDetail.
        new MSPRequestFieldUpdateActionDispatcher(new WorkFlowExecutionIO(Entity.getByName("request"), request),
                new ActionDetail(new JSONObject().put("accountcontract", new JSONObject().put("name", contractName)), override)).dispatch();
    }

    @Test
    void theWorkflowSetsTheActiveContractOfTheRequestsAccountByName() throws Exception {
        // Request 3 (Acme) has Acme Hourly: kept unless the action overrides.
        updateContractField(3, "Acme Support", false);
        // Without override, the request keeps contract 2.
        assertEquals(2L, value("SELECT CONTRACTID FROM WorkorderToContract WHERE WORKORDERID = 3"));
        updateContractField(3, "Acme Support", true);
        // With override, the named contract (id 1) replaces it.
        assertEquals(1L, value("SELECT CONTRACTID FROM WorkorderToContract WHERE WORKORDERID = 3"));
        // Puts contract 2 back on request 3.
        TestServer.sql("UPDATE WorkorderToContract SET CONTRACTID = 2 WHERE WORKORDERID = 3");
        // A name that gives no contract is refused, by the workflow and by the V3 update: request 4 keeps its contract.
        updateContractField(4, "No such", true);
        // The V3 update answers status code 4001 for a name that matches no contract.
        assertTrue(call("PUT", "/api/v3/request/4", "admin", "{\"request\":{\"accountcontract\":{\"name\":\"No such\"}}}").toString().contains("\"status_code\":4001"));
        // Request 4 still has contract 3 after both attempts.
        assertEquals(3L, value("SELECT CONTRACTID FROM WorkorderToContract WHERE WORKORDERID = 4"));
    }
}
