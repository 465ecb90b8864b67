/*
 * Drives the billing actions end to end against one TestServer. Sample020b starts that server once
 * in a JUnit temporary directory, and each test sends an action through the ajax helper and checks
 * the "status body" text that comes back. Every test shares the same server and database, so a
 * test that empties a table puts the rows back in a finally block. The top-up test leaves its
 * mapping and allowance changes in place. JSON answers are parsed from index 4 onward, which cuts
 * off the three-digit status and its space, and refusals must match the DENIED text exactly.
 */
package com.adventnet.mspdesk.servlet;

import static com.adventnet.mspdesk.servlet.Sample020b.ajax;
import static com.adventnet.mspdesk.servlet.Sample020b.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mspdesk.server.TestServer;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** MSPAjaxServlet's billing actions through /servlets/AJaxServlet, on the sample plans, bill rules, contracts and top-up plans. */
class MSPAjaxServletBillingTest {
    /**
     * Because the field is static, JUnit makes one directory for the whole class, and start hands
     * it to Sample020b as the server's home.
     */
    @TempDir
    static Path home;
    /**
     * Set once in start and shared by every test, so database changes made by one test can be seen
     * by the tests that run after it.
     */
    private static TestServer server;
    /**
     * A refused action still answers with status 200, and the refusal appears only as this text in
     * the body.
     */
    private static final String DENIED = "200 You do not have permission to perform this operation";

    /**
     * Runs once before any test, because every test needs the server and its sample data to be up.
     */
    @BeforeAll
    static void start() throws Exception {
        server = Sample020b.start(home);
    }

    /**
     * Stops the shared server after the last test; per-test teardown would break the tests that
     * still follow.
     */
    @AfterAll
    static void stop() throws Exception {
        Sample020b.stop(server);
    }

    /**
     * Turns a day of the fixed month and an hour into epoch milliseconds in the system's default
     * zone, which is the form getHours expects in startTime and execTime. The zone matters,
     * because the server compares these instants with the site's local working hours.
     */
    private static String at(int day, int hour) {
        return String.valueOf(LocalDateTime.of(2024, 6, day, hour, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    @Test
    void worklogHoursAreSplitByTheSiteHoursForThoseWhoMayOpenTheRequest() throws Exception {
        // Request 3 (Acme East, Mon-Fri 9-17): Monday 16-18 is an operational and a non-operational hour.
        assertEquals("200 3600000#3600000#0#0", ajax(server, "POST", "admin", "getHours", "reqId", "3", "startTime", at(3, 16), "execTime", at(3, 18), "reqCostId", "-1"));
        // Jane's two-hour span is 7200000 ms, and all of it lands in the third of the four
        // #-separated fields, not the operational or non-operational ones.
        assertEquals("200 0#0#7200000#0", ajax(server, "GET", "jane", "getHours", "reqId", "3", "startTime", at(1, 10), "execTime", at(1, 12), "reqCostId", "-1"));
        // Tess sees no site of her own; Gus is not the requester.
        assertEquals(DENIED, ajax(server, "POST", "tess", "getHours", "reqId", "3", "startTime", at(3, 16), "execTime", at(3, 18), "reqCostId", "-1"));
        // A refusal comes back with the same text whether the user can open no site of the request
        // or is not its requester.
        assertEquals(DENIED, ajax(server, "POST", "gus", "getHours", "reqId", "3", "startTime", at(3, 16), "execTime", at(3, 18), "reqCostId", "-1"));
    }

    @Test
    void billRulesOfTheContractPlanPriceTheTechnicianOnlyForTheRequestsAccount() throws Exception {
        // The JSON body holds the matched rule's id, name and the four hourly costs, and toMap
        // lets the whole rule be compared in one assertion.
        JSONObject admin = new JSONObject(ajax(server, "GET", "admin", "runThroughBillRules", "woId", "3", "contId", "2", "currentWLTechId", "2").substring(4));
        assertEquals(Map.of("SPBRID", 1, "NAME", "Admin rate", "OPERATIONALHOURCOST", 100, "NONOPERATIONALHOURCOST", 150, "WEEKENDHOURCOST", 200, "HOLIDAYHOURCOST", 250), admin.toMap());
        // Technician 5 with an empty work-log type and no additional fields falls through to the
        // "Standard" rule, not the "Admin rate" that technician 2 gets.
        assertEquals("Standard", new JSONObject(ajax(server, "GET", "admin", "runThroughBillRules", "woId", "3", "contId", "2", "currentWLTechId", "5",
                "currentWorkLogTypeId", "null", "worklogAddlFields", "{}").substring(4)).get("NAME"));
        // Request 4 on contract 3, with work-log type 2, is priced by that contract plan's "Flat"
        // rule.
        assertEquals("Flat", new JSONObject(ajax(server, "GET", "admin", "runThroughBillRules", "woId", "4", "contId", "3", "currentWLTechId", "2", "currentWorkLogTypeId", "2").substring(4)).get("NAME"));
        // Globex's contract for an Acme request, and a request the user may not open.
        assertEquals(DENIED, ajax(server, "GET", "admin", "runThroughBillRules", "woId", "3", "contId", "3", "currentWLTechId", "2"));
        // Even when the contract does fit the request, a user who may not open the request is
        // refused.
        assertEquals(DENIED, ajax(server, "GET", "tess", "runThroughBillRules", "woId", "3", "contId", "2", "currentWLTechId", "2"));
    }

    @Test
    void costItemsMatchTheTextOfTheNamedParameter() throws Exception {
        // itemToSearchParamName names the parameter that holds the search text, here "item". "ca"
        // matches Cable, and costUnitStr is written in front of the price, giving "EUR 12.0".
        assertEquals("200 <ul><li>Cable (EUR 12.0)</li></ul>", ajax(server, "POST", "admin", "worklogAdditionalCostItem", "itemToSearchParamName", "item", "item", "ca", "costUnitStr", "EUR "));
        // When no item matches, the answer is an empty list element, not an error.
        assertEquals("200 <ul></ul>", ajax(server, "POST", "admin", "worklogAdditionalCostItem", "itemToSearchParamName", "item", "item", "x"));
    }

    @Test
    void billRuleNamesAreFreeUnlessAnotherRuleHoldsThemForAdminsOnly() throws Exception {
        // The answer false means the name is taken. "standard" clashes with the existing
        // "Standard", so the check ignores letter case.
        assertEquals("200 false", ajax(server, "POST", "admin", "billRuleNameCheck", "billRuleName", "standard"));
        // Passing billRuleId 2 makes "Standard" count as free, so the check leaves out the rule
        // with that id.
        assertEquals("200 true", ajax(server, "POST", "admin", "billRuleNameCheck", "billRuleName", "Standard", "billRuleId", "2"));
        assertEquals("200 true", ajax(server, "POST", "admin", "billRuleNameCheck", "billRuleName", "Premium"));
        assertEquals(DENIED, ajax(server, "POST", "tess", "billRuleNameCheck", "billRuleName", "Premium"));
    }

    @Test
    void servicePlansTheirBillCycleAndDetailsForAdmins() throws Exception {
        // The exact text is compared, so the order of the plans by id and the spacing inside the
        // JSON are part of what is checked.
        assertEquals("200 {\"serviceplan\": [{\"spId\":\"1\", \"spName\":\"Gold\"},{\"spId\":\"2\", \"spName\":\"Per Incident\"},{\"spId\":\"3\", \"spName\":\"Hourly\"},"
                + "{\"spId\":\"4\", \"spName\":\"Hourly Flex\"}]}", ajax(server, "GET", "admin", "getServicePlan"));
        assertEquals(Map.of("ERRORMSG", "", "BILLING_PERIOD", "Monthly"), new JSONObject(ajax(server, "POST", "admin", "getSPBillingPeriod", "servicePlanId", "3").substring(4)).toMap());
        JSONObject plan = new JSONObject(ajax(server, "POST", "admin", "getServicePlanDetails", "servicePlanId", "4").substring(4));
        // BILL_RULES is a JSON array, and toString turns it into the text ["Flat"] so it can be
        // compared alongside the plain values.
        assertEquals(java.util.List.of("Hourly Flex", "Quarterly", "[\"Flat\"]"), java.util.List.of(plan.get("SERVICEPLANNAME"), plan.get("TIMEPERIOD"), plan.get("BILL_RULES").toString()));
        // A user without SDAdmin reads the text of the refusal, not its key.
        for (String action : new String[]{"getSPBillingPeriod", "getServicePlanDetails"}) {
            // Both plan actions wrap the refusal text in an ERRORMSG field instead of sending the
            // bare DENIED body.
            assertEquals("200 {\"ERRORMSG\":\"You do not have permission to perform this operation\"}", ajax(server, "POST", "tess", action, "servicePlanId", "3"));
        }
    }

    @Test
    void anEmptyServicePlanListIsValidJson() throws Exception {
        // Copies the plans into a side table before deleting them, so the finally block can
        // restore the rows the other tests depend on.
        TestServer.sql("CREATE TABLE ServicePlanKept AS SELECT * FROM ServicePlan; DELETE FROM ServicePlan");
        try {
            // An empty plan list must still come back as a well-formed object holding an empty
            // array.
            assertEquals("200 {\"serviceplan\": []}", ajax(server, "GET", "admin", "getServicePlan"));
        } finally {
            // Puts the plans back before the side table is dropped; if the order were reversed,
            // the saved rows would be lost.
            TestServer.sql("INSERT INTO ServicePlan SELECT * FROM ServicePlanKept; DROP TABLE ServicePlanKept");
        }
    }

    @Test
    void contractPlansWithTheirRoundOffAndThePromptWhenTechChargesGo() throws Exception {
        JSONObject flex = new JSONObject(ajax(server, "POST", "admin", "getContractServicePlanDetails", "contractId", "3").substring(4));
        // ROUND_OFF_BLOCK_VALUE is in milliseconds, so 1800000 is a half-hour block.
        assertEquals(java.util.List.of("Hourly Flex", true, 1800000), java.util.List.of(flex.get("SERVICEPLANNAME"), flex.get("ROUND_OFF_APPLICABLE"), flex.get("ROUND_OFF_BLOCK_VALUE")));
        assertEquals(false, new JSONObject(ajax(server, "POST", "admin", "getContractServicePlanDetails", "contractId", "2").substring(4)).get("ROUND_OFF_APPLICABLE"));
        // Hourly allows technicians' additional charges, Hourly Flex does not.
        assertEquals("200 {\"SHOW_PROMPT\":true}", ajax(server, "POST", "admin", "showPromptForDropAdditionalItems", "prevContractId", "2", "selectedContractId", "3"));
        // Moving the other way, from Hourly Flex to Hourly, asks for no prompt.
        assertEquals("200 {\"SHOW_PROMPT\":false}", ajax(server, "POST", "admin", "showPromptForDropAdditionalItems", "prevContractId", "3", "selectedContractId", "2"));
        assertEquals("200 {\"ERRORMSG\":\"You do not have permission to perform this operation\"}", ajax(server, "POST", "tess", "getContractServicePlanDetails", "contractId", "3"));
    }

    @Test
    void topUpPlansAreMappedToPlansAndTopUpTheContractsOfThosePlans() throws Exception {
        // servicePlanId is sent twice in the query string because a Map cannot hold two values for
        // one key, while the action and topUpPlanId go in the request body.
        assertEquals("200 {\"message\":\"Service plans mapped\",\"status\":\"success\"}", server.call("POST", "/servlets/AJaxServlet?servicePlanId=3&servicePlanId=4", "admin",
                Map.of("action", "mapServicePlans", "topUpPlanId", "2")));
        // Both plans 3 and 4 are now mapped to top-up plan 2.
        assertEquals(2L, value("SELECT COUNT(*) FROM TopUpPlanServicePlanMapping WHERE TOPUPPLANID = 2"));
        assertEquals("200 {\"message\":\"No service plan 99\",\"status\":\"failure\"}", ajax(server, "POST", "admin", "mapServicePlans", "topUpPlanId", "1", "servicePlanId", "99"));
        assertEquals("200 {\"message\":\"No top-up plan 9\",\"status\":\"failure\"}", ajax(server, "POST", "admin", "mapServicePlans", "topUpPlanId", "9", "servicePlanId", "3"));
        // Using GET instead of POST gets a different refusal text from the permission denial.
        assertEquals("200 You are not authorized to access this page.", ajax(server, "GET", "admin", "mapServicePlans", "topUpPlanId", "2", "servicePlanId", "3"));

        // The allowance is read through the REST API before and after the top-up, so the test
        // checks the difference rather than an absolute value.
        long before = new JSONObject(server.call("GET", "/api/v3/account_contract/2", "admin", Map.of()).substring(4)).getJSONObject("account_contract").getLong("remainingallowance");
        assertEquals("200 {\"TOPUPUNITS\":36000000,\"message\":\"Contract topped up\",\"status\":\"success\"}", ajax(server, "POST", "admin", "performTopUpAction", "contractId", "2", "topUpPlanId", "1"));
        long after = new JSONObject(server.call("GET", "/api/v3/account_contract/2", "admin", Map.of()).substring(4)).getJSONObject("account_contract").getLong("remainingallowance");
        // 36000000 ms is ten hours, the same TOPUPUNITS value that performTopUpAction reported.
        assertEquals(36000000L, after - before);
        // Ten hours is not mapped to Globex's Hourly Flex.
        assertEquals("failure", new JSONObject(ajax(server, "POST", "admin", "performTopUpAction", "contractId", "3", "topUpPlanId", "1").substring(4)).get("status"));

        // Removing plan 4's mapping leaves only plan 3 mapped to top-up plan 2, and that mapping
        // stays in place for any later test.
        assertEquals("200 {\"message\":\"Mapping removed\",\"status\":\"success\"}", ajax(server, "POST", "admin", "deleteServicePlanTopUpPlanMapping", "topUpPlanId", "2", "servicePlanId", "4"));
        assertEquals(1L, value("SELECT COUNT(*) FROM TopUpPlanServicePlanMapping WHERE TOPUPPLANID = 2"));
    }
}
