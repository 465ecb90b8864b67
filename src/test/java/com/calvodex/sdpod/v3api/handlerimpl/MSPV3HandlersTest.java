/*
 * Exercises worklogs under requests and the site endpoints through the V3 API of a TestServer
 * started once in a temporary home and loaded with two sample SQL files. Its own v3 helper signs
 * out before every call, so each call runs as exactly the login it names. Before each test the
 * charge tables are emptied and the DefaultNonBillable setting removed, so worklogs start out
 * billable unless a test sets otherwise.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.server.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The V3 calls through the started program: worklogs under requests
 * (the billable flag, its default and who may set it, the refusal on contract requests), the
 * refused top-level worklogs, and the sites' referring accounts and names.
 */
class MSPV3HandlersTest {
    @TempDir
    static Path home;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(home);
        // Read relative to the working directory, from an examples folder two levels up, and run
        // in this order: the accounts file first, then billing.
        for (String data : new String[]{"sample-data-accounts.sql", "sample-data-billing.sql"}) {
            TestServer.sql(Files.readString(Path.of("../../examples", data)));
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // The logins of sample-data-accounts.sql go: the classes that follow expect those of sample-data.sql.
        TestServer.sql("DELETE FROM AaaLogin WHERE NAME IN ('gus', 'tess')");
        server.stop();
    }

    @BeforeEach
    void data() throws Exception {
        // Runs before each test; TRUNCATE ... CASCADE also empties tables whose rows refer to
        // these, and deleting the setting restores the billable default that
        // aWorklogWithoutTheFlagGetsTheConfiguredDefault changes.
        TestServer.sql("TRUNCATE ChargesTable, WorkOrderToCharge, WorkLogCharges CASCADE; DELETE FROM GlobalConfig WHERE PARAMETER = 'DefaultNonBillable'");
    }

    private static JSONObject v3(String method, String path, String login, String input) throws Exception {
        // Signing out first keeps the session of an earlier login from carrying over into this
        // call.
        server.signOut();
        // Without input no form parameter is sent; otherwise the JSON goes in input_data. The
        // first four characters of the answer are dropped before parsing, so a shorter answer
        // throws.
        return new JSONObject(server.call(method, "/api/v3/" + path, login, (input == null) ? Map.of() : Map.of("input_data", input)).substring(4));
    }

    private static int failure(JSONObject answer) {
        // Reads the status code of the first message only; an answer without messages throws
        // instead of returning a code.
        return answer.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
    }

    @Test
    void aWorklogWithoutTheFlagGetsTheConfiguredDefault() throws Exception {
        // No is_billable is given, so the stored worklog takes the default, which is billable
        // here.
        JSONObject added = v3("POST", "request/2/worklogs", "admin", "{\"worklog\":{\"owner\":{\"id\":\"2\"},\"time_spent\":1800000}}").getJSONObject("worklog");
        assertTrue(added.getBoolean("is_billable"));
        // The worklog's id is the CHARGEID that ties the charge to request 2.
        assertEquals(List.of(2L), TestServer.rows("SELECT WORKORDERID FROM WorkOrderToCharge WHERE CHARGEID = ?", added.getLong("id")).get(0));
        // With this setting the default flips, so the next worklog without the flag comes back not
        // billable.
        TestServer.sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('WorkLog', 'DefaultNonBillable', 'true')");
        assertFalse(v3("POST", "request/2/worklogs", "tess", "{\"worklog\":{\"owner\":{\"id\":\"5\"},\"time_spent\":600000}}").getJSONObject("worklog").getBoolean("is_billable"));
    }

    @Test
    void onlyPermittedUsersSetTheFlagAgainstTheDefault() throws Exception {
        // The second login sending is_billable gets code 4014, while admin may add a worklog with
        // it set to false.
        assertEquals(4014, failure(v3("POST", "request/2/worklogs", "tess", "{\"worklog\":{\"owner\":{\"id\":\"5\"},\"is_billable\":false}}")));
        JSONObject added = v3("POST", "request/2/worklogs", "admin", "{\"worklog\":{\"owner\":{\"id\":\"2\"},\"is_billable\":false}}").getJSONObject("worklog");
        assertFalse(added.getBoolean("is_billable"));
        // From that login a change of the flag is refused on edit too, but an edit of the time
        // alone succeeds with status code 2000.
        assertEquals(4014, failure(v3("PUT", "request/2/worklogs/" + added.getString("id"), "tess", "{\"worklog\":{\"is_billable\":true}}")));
        assertEquals(2000, v3("PUT", "request/2/worklogs/" + added.getString("id"), "tess", "{\"worklog\":{\"time_spent\":60000}}").getJSONObject("response_status").getInt("status_code"));
    }

    @Test
    void topLevelWorklogsAreRefused() throws Exception {
        assertEquals(4002, failure(v3("GET", "worklogs", "admin", null)));
    }

    @Test
    void worklogsOfContractRequestsAreNotAddedOrChangedThroughTheAPI() throws Exception {
        String text = "Worklogs of a request billed under a contract cannot be added or changed through the API";
        // Request 3 is billed under a contract, so adding a worklog to it is refused with this
        // message.
        assertEquals(text, v3("POST", "request/3/worklogs", "admin", "{\"worklog\":{\"owner\":{\"id\":\"2\"}}}").getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
        // Charge 500 is made a worklog of request 3 and tied to contract 2, so the edit below
        // meets the same refusal.
        TestServer.sql("INSERT INTO ChargesTable (CHARGEID, TECHNICIANID, TIMESPENT) VALUES (500, 2, 60000); INSERT INTO WorkOrderToCharge VALUES (500, 3);"
                + " INSERT INTO NoBillRequestCharges VALUES (500, TRUE); INSERT INTO WorklogToContract (CHARGEID, CONTRACTID) VALUES (500, 2)");
        assertEquals(text, v3("PUT", "request/3/worklogs/500", "admin", "{\"worklog\":{\"time_spent\":1}}").getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
        // The time is still 60000, so the refused edit wrote nothing.
        assertEquals(List.of(60000L), TestServer.rows("SELECT TIMESPENT FROM ChargesTable WHERE CHARGEID = 500").get(0));
    }

    @Test
    void referringAccountsOfASiteArePagedAndSorted() throws Exception {
        JSONArray all = v3("GET", "site/21/referring_accounts", "admin", null).getJSONArray("referring_accounts");
        // Without list_info every referring account comes back, as name and id only.
        assertEquals("[{\"name\":\"Acme\",\"id\":\"2\"},{\"name\":\"Globex\",\"id\":\"3\"}]", all.toString());
        // Sorted by name, row_count 1 with start_index 2 returns only the second of the two
        // accounts, which shows start_index counts from 1.
        JSONArray second = v3("GET", "site/21/referring_accounts", "admin", "{\"list_info\":{\"row_count\":1,\"start_index\":2,\"sort_field\":\"name\"}}").getJSONArray("referring_accounts");
        assertEquals("Globex", second.getJSONObject(0).getString("name"));
        // A site no account refers to gives an empty array rather than an error; leaving out the
        // site id fails with code 4007.
        assertEquals(0, v3("GET", "site/22/referring_accounts", "admin", null).getJSONArray("referring_accounts").length());
        assertEquals(4007, failure(v3("GET", "site/referring_accounts", "admin", null)));
    }

    @Test
    void siteNamesCarryTheirAccountUnlessAnAccountIsSelected() throws Exception {
        // With no account chosen, the site name is prefixed by its account's name and a » sign;
        // with persistentAccountId=2 the bare name comes back.
        assertEquals("Acme \u00bb Acme East", v3("GET", "site/21", "admin", null).getJSONObject("site").getString("name"));
        assertEquals("Acme East", v3("GET", "site/21?persistentAccountId=2", "admin", null).getJSONObject("site").getString("name"));
    }
}
