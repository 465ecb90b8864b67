/*
 * Runs the program's V3 worklog endpoints against a test server started in a temporary home, with
 * the charge tables rebuilt so that request 3 holds one worklog billed under contract 2 and
 * request 2 holds one plain worklog. The first two tests read those worklogs over HTTP under
 * different logins and check which fields the answer carries. The third test calls APIServlet
 * directly with a thread-local user and compares the bean left on the request with the filtered
 * JSON result. The role rows added in setup are removed after all tests, before the server stops.
 */
package com.calvodex.sdpod.v3api.transformer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.server.TestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The worklogs of a request answered by the started program's V3 API through
 * MSPWorklogTransformer: contract fields only on contract worklogs, an account manager's
 * allowed fields, and the full bean kept on the call as "newBean".
 */
class MSPWorklogTransformerTest {
    @TempDir
    static Path home;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(home);
        // The two example SQL files are read from a path relative to the working directory and run
        // in this order, accounts before billing.
        for (String data : new String[]{"sample-data-accounts.sql", "sample-data-billing.sql"}) {
            TestServer.sql(Files.readString(Path.of("../../examples", data)));
        }
        // Truncating first leaves each request exactly one charge: charge 500 (3600000 ms, total
        // 60) on request 3 and charge 501 (60000 ms, total 1) on request 2. Only charge 500 gets a
        // WorklogToContract row (contract 2) and a WorkLogCharges row, whose 3600000 is the
        // billable_time the first test expects. Role 50, named SDAccountManager, is granted to
        // account 5.
        TestServer.sql("TRUNCATE ChargesTable, WorkOrderToCharge, WorkLogCharges CASCADE;"
                + " INSERT INTO ChargesTable (CHARGEID, TECHNICIANID, TIMESPENT, TOTAL_CHARGE) VALUES (500, 2, 3600000, 60), (501, 2, 60000, 1);"
                + " INSERT INTO WorkOrderToCharge VALUES (500, 3), (501, 2); INSERT INTO NoBillRequestCharges VALUES (500, TRUE), (501, TRUE);"
                + " INSERT INTO WorklogToContract (CHARGEID, CONTRACTID) VALUES (500, 2); INSERT INTO WorkLogCharges (REQUESTCHARGEID, TIMESPENT) VALUES (500, 3600000);"
                + " INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (50, 'SDAccountManager'); INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (5, 50)");
    }

    @AfterAll
    static void stop() throws Exception {
        // The logins of sample-data-accounts.sql go: the classes that follow expect those of sample-data.sql.
        TestServer.sql("DELETE FROM AaaLogin WHERE NAME IN ('gus', 'tess')");
        // Removes the role rows this class inserted, in the same way the logins are removed above.
        TestServer.sql("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID = 50; DELETE FROM AaaRole WHERE ROLE_ID = 50");
        server.stop();
    }

    /**
     * Signs out before each call, so successive calls under different logins do not share a
     * session. The answer's first four characters are dropped before the rest is parsed as JSON.
     * Index 0 is the request's only worklog given the charges set up in start.
     */
    private static JSONObject worklog(String login, long request) throws Exception {
        server.signOut();
        return new JSONObject(server.call("GET", "/api/v3/request/" + request + "/worklogs", login, Map.of()).substring(4)).getJSONArray("worklogs").getJSONObject(0);
    }

    @Test
    void contractFieldsStandOnlyOnWorklogsBilledUnderAContract() throws Exception {
        // Request 3 carries charge 500, which has the contract row and the WorkLogCharges time.
        JSONObject billed = worklog("admin", 3);
        assertEquals("2", billed.getJSONObject("accountcontract").getString("id"));
        assertEquals(3600000, billed.getLong("billable_time"));
        // Request 2 carries charge 501, which has no contract row, so neither contract field may
        // appear, although total_charge still does.
        JSONObject plain = worklog("admin", 2);
        assertFalse(plain.has("accountcontract") || plain.has("billable_time"));
        assertTrue(plain.has("total_charge"));
    }

    @Test
    void anAccountManagerSeesTheAllowedFieldsAndTheRequest() throws Exception {
        // Comparing two TreeSets ignores key order but requires exactly these eight keys, so any
        // extra field such as total_charge fails the test.
        assertEquals(new TreeSet<>(java.util.List.of("id", "owner", "description", "time_spent", "start_time", "end_time", "is_billable", "request")), new TreeSet<>(worklog("tess", 3).keySet()));
    }

    @Test
    void theUntransformedBeanIsKeptOnTheCall() throws Exception {
        // The thread-local user is set before the direct call and cleared in finally, so it does
        // not leak into other tests that run on the same thread.
        MDHThreadLocal.setUserId(5L);
        try {
            APIRequest request = new APIRequest(Entity.getByName("worklog"), 500L, EntityOperation.GET, null, null, 5L);
            // Places worklog 500 under request 3, as a call to requests/3/worklogs/500 would.
            request.navigationInfo = new NavigationInfo(Entity.getByName("request"), 3L);
            request.firstTokenInPath = "requests";
            APIServlet.invoke(request);
            // The kept bean still holds contract 2 and total_charge, while the GET result for user
            // 5 lacks total_charge, so the bean is stored before the result's fields are filtered.
            MSPWorklogBean kept = (MSPWorklogBean) request.getTransientValue("newBean");
            assertEquals(2L, kept.getContractID());
            assertTrue(kept.has("total_charge"));
            assertFalse(request.er.getResultJSON(EntityOperation.GET).getJSONObject("worklog").has("total_charge"));
        } finally {
            MDHThreadLocal.clear();
        }
    }
}
