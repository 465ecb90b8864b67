/*
 * Starts its own TestServer, empties the change, problem, release and solution tables, then loads
 * three sample SQL files in order, and checks what the 009 handlers answer for each login, mostly
 * through a V3 GET helper. Replies are parsed after their status prefix, and status() reduces an
 * answer to the first message's status code, or 2000 when there are no messages. stop deletes the
 * rows that the sample data put into tables the truncation does not cover, then stops the server.
 * One test also looks at the job queue to see which scripts a request write queues.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.server.TestServer;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobQueue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 009's V3 handlers of changes, problems, releases and solutions (015_com's solution handler's
 * too) and the script observer through the started program, on examples/sample-data-009.sql (mia: a
 * requester of the MSP organization; ted: a technician without roles; jane: a requester of Acme).
 */
class MSP009V3Test {
    /**
     * The server's home, shared by all tests because the server starts once.
     */
    @TempDir
    static Path home;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(home);
        // Runs before the sample files load, so their rows go into tables that hold no earlier
        // rows.
        TestServer.sql("TRUNCATE ChangeTemplate, ChangeTempAccMapping, ChangeDetails, ChangeAccountMapping, ChangeHistory, Problem, ProblemAccountMapping,"
                + " ProblemHistory, ProblemTempAccMapping, ChangeToProblem, ReleaseDetails, ReleaseAccountMapping, ReleaseHistory, ReleaseTempAccMapping, SolutionHistory");
        // Loaded in this order, from a path relative to the working directory.
        for (String data : new String[]{"sample-data-accounts", "sample-data-billing", "sample-data-009"}) {
            TestServer.sql(Files.readString(Path.of("../../examples/" + data + ".sql")));
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // The truncation at start does not cover these rows, so they are deleted here before the
        // server stops; mail ports tied to any account are removed too.
        TestServer.sql("DELETE FROM AaaLogin WHERE NAME IN ('mia', 'ted'); DELETE FROM PortalTechnicians WHERE USERID = 92;"
                + " DELETE FROM OutgoingMailServer WHERE SERVERID IN (91, 92); DELETE FROM OutgoingMailAliases WHERE SERVERID IN (91, 92);"
                + " DELETE FROM OutgoingMailAccountMapping; DELETE FROM MailPortDetails WHERE PORTID IN (91, 92) OR ACCOUNTID IS NOT NULL");
        server.stop();
    }

    private static JSONObject get(String path, String login, String input) throws Exception {
        // A null input sends no parameters; substring(4) removes the "200 "-style status prefix
        // before parsing.
        String reply = server.call("GET", "/api/v3/" + path, login, (input == null) ? Map.of() : Map.of("input_data", input));
        return new JSONObject(reply.substring(4));
    }

    private static List<String> values(JSONArray array, String key) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.getJSONObject(i).get(key);
            // History entries hold an object under diff, which contributes its "field" string; ids
            // contribute their string form, so every list compares as strings.
            values.add((value instanceof JSONObject) ? ((JSONObject) value).getString("field") : value.toString());
        }
        return values;
    }

    /** The owners of all accounts, as the web client asks them (by pages of the technician list). */
    private static List<String> ownersForAccounts() throws Exception {
        // A raw connection is used here so that X-Requested-With can be sent; the test below shows
        // that server.call, which does not send it, gets 4005.
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL("http://localhost:" + server.port + "/api/v3/solution/get_owners_for_accounts").openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("X-Login-Name", "admin");
        conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        conn.setDoOutput(true);
        // The form body is already URL-encoded, with input_data as its only parameter.
        conn.getOutputStream().write("input_data=%7B%22list_info%22%3A%7B%7D%7D".getBytes());
        // Only the success stream is read: an error status makes getInputStream throw rather than
        // return a body.
        return values(new JSONObject(new String(conn.getInputStream().readAllBytes())).getJSONArray("owner"), "id");
    }

    private static int status(JSONObject reply) {
        // A successful reply carries no messages, so 2000 stands for success.
        return reply.getJSONObject("response_status").has("messages")
                ? reply.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code") : 2000;
    }

    @Test
    void aChangeOfAnotherAccountIsReadByARequesterOfTheMspOnly() throws Exception {
        // The "mia" login reads change 2.
        assertEquals("Move servers", get("change/2", "mia", null).getJSONObject("change").getString("title"));
        // The "jane" login gets 4002 for change 2, and also for its history on the next line.
        assertEquals(4002, status(get("change/2", "jane", null)));
        assertEquals(4002, status(get("change/2/history", "jane", null)));
    }

    @Test
    void siteChoicesFollowTheAccountsOfTheTemplateOfEachModule() throws Exception {
        // Template 91 offers sites 21 and 22, template 92 only site 31, and template 93 all three.
        assertEquals(List.of("21", "22"), values(get("change/_allowed_values", "admin", "{\"field_name\":\"site\",\"template\":{\"id\":\"91\"}}").getJSONArray("sites"), "id"));
        assertEquals(List.of("31"), values(get("problem/_allowed_values", "admin", "{\"field_name\":\"site\",\"template\":{\"id\":\"92\"}}").getJSONArray("sites"), "id"));
        assertEquals(List.of("21", "22", "31"), values(get("release/_allowed_values", "admin", "{\"field_name\":\"site\",\"template\":{\"id\":\"93\"}}").getJSONArray("sites"), "id"));
        // A template of no account leaves the sites as they are.
        assertTrue(values(get("change/_allowed_values", "admin", "{\"field_name\":\"site\",\"template\":{\"id\":\"5\"}}").getJSONArray("sites"), "id").contains("31"));
    }

    @Test
    void historyRowsOfBillingFieldsAreLeftOutWithoutTheirPermission() throws Exception {
        // The admin sees the TITLE and CONTRACTID rows, while "ted" sees only TITLE; the problem
        // history likewise hides Total_charge.
        assertEquals(List.of("TITLE", "CONTRACTID"), values(get("change/1/history", "admin", null).getJSONArray("history"), "diff"));
        assertEquals(List.of("TITLE"), values(get("change/1/history", "ted", null).getJSONArray("history"), "diff"));
        assertEquals(List.of("Total_charge", "TITLE"), values(get("problem/1/history", "admin", null).getJSONArray("history"), "diff"));
        assertEquals(List.of("TITLE"), values(get("problem/1/history", "ted", null).getJSONArray("history"), "diff"));
        assertEquals(List.of("TITLE"), values(get("release/1/history", "ted", null).getJSONArray("history"), "diff"));
    }

    @Test
    void onlyTechniciansListTheChangesOfAProblem() throws Exception {
        // The "ted" login lists change 2 for problem 1; both requester logins get 4002.
        assertEquals(List.of("2"), values(get("problem/1/associated_change", "ted", null).getJSONArray("changes"), "id"));
        assertEquals(4002, status(get("problem/1/associated_change", "jane", null)));
        assertEquals(4002, status(get("problem/1/associated_change", "mia", null)));
    }

    @Test
    void aWrittenRequestQueuesTheScriptsOfItsTables() throws Exception {
        // The queue size is taken first, so only the jobs this test queues are examined.
        int before = JobQueue.QUEUED.size();
        long id = server.v3("POST", "request", null, "admin", "{\"subject\":\"Script check\",\"requester\":{\"id\":\"3\"}}");
        JSONObject job = null;
        // The loop keeps the last queued job whose ENTITY_ID is the new request.
        for (JobInput queued : JobQueue.QUEUED.subList(before, JobQueue.QUEUED.size())) {
            job = (queued.getInput().getLong("ENTITY_ID") == id) ? queued.getInput() : job;
        }
        // The job names the request script and carries the request's id in its data.
        assertEquals("scripts/request_changed.sh", job.getString("executorClass"));
        assertEquals(id, job.getJSONObject("data").getLong("id"));
        // So does a rename through the V3 API, and a save of WorkOrder.do.
        int renamed = JobQueue.QUEUED.size();
        server.v3("PUT", "request", id, "admin", "{\"subject\":\"Script check, renamed\"}");
        // Saves the same request through the WorkOrder.do form in updateWO mode.
        server.call("POST", "/WorkOrder.do", "admin", Map.of("woMode", "updateWO", "workOrderID", String.valueOf(id), "reqID", "3"));
        List<Long> changed = new ArrayList<>();
        for (JobInput queued : JobQueue.QUEUED.subList(renamed, JobQueue.QUEUED.size())) {
            if ("scripts/request_changed.sh".equals(queued.getInput().getString("executorClass"))) {
                changed.add(queued.getInput().getLong("ENTITY_ID"));
            }
        }
        // Exactly two request scripts are queued, one for each write, and both are for the new
        // request.
        assertEquals(List.of(id, id), changed);
    }

    @Test
    void solutionsAreScopedToTheAccountsOfTheirUserGroups() throws Exception {
        // "tess" lists solution 1 only, and "ted" lists none.
        assertEquals(List.of("1"), values(get("solution", "tess", null).getJSONArray("solutions"), "id"));
        assertEquals(List.of(), values(get("solution", "ted", null).getJSONArray("solutions"), "id"));
        JSONObject one = get("solution/1", "admin", null).getJSONObject("solution");
        // Solution 1's accounts are [2]; searching by account 2 and reading the solution history
        // agree with that.
        assertEquals(List.of("2"), values(one.getJSONArray("associated_accounts"), "id"));
        assertEquals(List.of("1"), values(get("solution", "admin", "{\"list_info\":{\"search_fields\":{\"associated_accounts\":[\"2\"]}}}").getJSONArray("solutions"), "id"));
        assertEquals(List.of("1"), values(get("solution/history", "admin", null).getJSONArray("history"), "id"));
        assertEquals(List.of(), values(get("solution/history", "ted", null).getJSONArray("history"), "id"));
    }

    @Test
    void solutionAddAndEditLeaveTheAccountsOfItsUserGroupsAlone() throws Exception {
        // Adds a solution mapped to user group 1 while asking for account 3.
        String added = server.call("POST", "/api/v3/solution", "admin", Map.of("input_data",
                "{\"solution\":{\"title\":\"Printer jam\",\"user_group_mapping\":[{\"id\":\"1\"}],\"associated_accounts\":[{\"id\":\"3\"}]}}"));
        // The answer gives account 2, which comes from the user group, not the requested 3; the
        // reply text is the failure message.
        assertEquals(List.of("2"), values(new JSONObject(added.substring(4)).getJSONObject("solution").getJSONArray("associated_accounts"), "id"), added);
        String edited = server.call("PUT", "/api/v3/solution/1", "admin", Map.of("input_data", "{\"solution\":{\"associated_accounts\":[{\"id\":\"3\"}]}}"));
        assertTrue(edited.startsWith("200 "), edited);
        // The edit leaves group 1 mapped to account 2 alone, and so does the empty list sent next.
        assertEquals(List.of(List.of(2L)), TestServer.rows("SELECT ACCOUNTID FROM UserGroupsAccMapping WHERE USERGROUPID = 1"));
        server.call("PUT", "/api/v3/solution/1", "admin", Map.of("input_data", "{\"solution\":{\"associated_accounts\":[]}}"));
        assertEquals(List.of(List.of(2L)), TestServer.rows("SELECT ACCOUNTID FROM UserGroupsAccMapping WHERE USERGROUPID = 1"));
        // Removes the solutions this test added, all with ids from 100 up.
        TestServer.sql("DELETE FROM SolutionUGMapping WHERE SOLUTIONID >= 100; DELETE FROM Solution WHERE SOLUTIONID >= 100");
    }

    @Test
    void aSolutionsAttachmentIsUpdatedByThoseWhoMayViewTheSolution() throws Exception {
        // ON CONFLICT DO NOTHING lets this insert run again without error.
        TestServer.sql("INSERT INTO SDeskAttachment (ATTACHMENTID, FILENAME, MODULE, MODULEID) VALUES (91, 'guide.pdf', 'solution', 1) ON CONFLICT DO NOTHING");
        Map<String, String> input = Map.of("input_data", "{\"attachment\":{\"visibility_status\":\"public\"}}");
        // "tess" is refused with 4002, while the admin's same update succeeds with 2000.
        assertEquals(4002, status(new JSONObject(server.call("PUT", "/api/v3/solution/1/attachments/91", "tess", input).substring(4))));
        assertEquals(2000, status(new JSONObject(server.call("PUT", "/api/v3/solution/1/attachments/91", "admin", input).substring(4))));
    }

    @Test
    void ownersAreTheTechniciansOfTheSolutionsAccounts() throws Exception {
        // Solution 1 offers technician 5 as owner; solution 2's choices include 92.
        assertEquals(List.of("5"), values(get("solution/1/_allowed_values", "admin", "{\"field_name\":\"owner\"}").getJSONArray("technicians"), "id"));
        assertTrue(values(get("solution/2/_allowed_values", "admin", "{\"field_name\":\"owner\"}").getJSONArray("technicians"), "id").contains("92"));
        // The owners of all accounts, asked by the web client only.
        List<String> owners = ownersForAccounts();
        // The web client's call returns owners 2, 5 and 92 among others.
        assertTrue(owners.containsAll(List.of("2", "5", "92")), owners.toString());
        String notWeb = server.call("POST", "/api/v3/solution/get_owners_for_accounts", "admin", Map.of("input_data", "{\"list_info\":{}}"));
        // The same call without the client header is answered with 4005.
        assertTrue(notWeb.contains("\"status_code\":4005"), notWeb);
    }

    @Test
    void ownersOfMoreThanAPageAreEachListedOnce() throws Exception {
        // Ids 9001 to 9105 inclusive make 105 extra technicians, enough to need more than one
        // page.
        String users = "FROM generate_series(9001, 9105) g";
        TestServer.sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) SELECT g, 'T' || g " + users + "; INSERT INTO SDUser (USERID, TYPEID, STATUS) SELECT g, 2, 'ACTIVE' " + users
                + "; INSERT INTO PortalTechnicians (ID, USERID) SELECT g, g " + users);
        // The finally block deletes the added users even when the assertion fails.
        try {
            List<String> owners = ownersForAccounts();
            // More than 105 owners came back and the set has the same size as the list, so no
            // owner is listed twice.
            assertTrue(owners.size() > 105 && owners.size() == new java.util.HashSet<>(owners).size(), owners.toString());
        } finally {
            TestServer.sql("DELETE FROM PortalTechnicians WHERE USERID BETWEEN 9001 AND 9105; DELETE FROM SDUser WHERE USERID BETWEEN 9001 AND 9105; DELETE FROM AaaUser WHERE USER_ID BETWEEN 9001 AND 9105");
        }
    }
}
