/*
 * Starts a test server on a temporary home, loads the accounts and billing sample data from the
 * examples folder, and checks which request templates the V3 list call returns for each login and
 * query parameter. Every lookup goes through templates(), which signs out first so the given login
 * is the one answered for. The GlobalConfig change made by the second test is undone in a finally
 * block, and the sample-data logins are deleted when the class ends.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mspdesk.server.TestServer;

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
 * The request-template list of the started program through the
 * template query of REQUEST_TEMPLATE_QUERY_UTIL, per selected account, user and page.
 */
class MSPRequestTemplateQueryUtilTest {
    @TempDir
    static Path home;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(home);
        for (String data : new String[]{"sample-data-accounts.sql", "sample-data-billing.sql"}) {
            // The path is resolved against the working folder of the test run, two levels up into
            // examples; the accounts file runs before the billing file.
            TestServer.sql(Files.readString(Path.of("../../examples", data)));
        }
    }

    @AfterAll
    static void stop() throws Exception {
        // The logins of sample-data-accounts.sql go: the classes that follow expect those of sample-data.sql.
        TestServer.sql("DELETE FROM AaaLogin WHERE NAME IN ('gus', 'tess')");
        server.stop();
    }

    /** The names of the templates listed for the login in a session of its own. */
    private static List<String> templates(String login, String query) throws Exception {
        // Clears the session left by the previous call, so the server answers for the login passed
        // here.
        server.signOut();
        // The first four characters of the body are dropped before parsing, since the JSON object
        // starts after them.
        JSONArray list = new JSONObject(server.call("GET", "/api/v3/request_template" + query, login, Map.of()).substring(4)).getJSONArray("request_templates");
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            names.add(list.getJSONObject(i).getString("name"));
        }
        return names;
    }

    @Test
    void templatesFollowTheSelectedAccountAndTheUsersAccounts() throws Exception {
        // With no account selected, admin gets all four templates, in this order.
        assertEquals(List.of("Acme Laptop", "Default Request", "Globex Only", "Internal only"), templates("admin", ""));
        // Selecting account 3 drops Acme Laptop and keeps Globex Only and the templates open to
        // all.
        assertEquals(List.of("Default Request", "Globex Only", "Internal only"), templates("admin", "?persistentAccountId=3"));
        // tess does not get Globex Only on her own, but with fromRequestCustomMenu=true she gets
        // the full list.
        assertEquals(List.of("Acme Laptop", "Default Request", "Internal only"), templates("tess", ""));
        assertEquals(List.of("Acme Laptop", "Default Request", "Globex Only", "Internal only"), templates("tess", "?fromRequestCustomMenu=true"));
    }

    @Test
    void requestersSeeTheTemplatesShownToThemAndNoDisabledDefault() throws Exception {
        assertEquals(List.of("Acme Laptop", "Default Request"), templates("jane", ""));
        // Once the default template is disabled, jane loses Default Request, and gus is left with
        // Globex Only.
        TestServer.sql("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE PARAMETER = 'DISABLE_DEFAULT_REQUEST_TEMPLATE'");
        try {
            assertEquals(List.of("Acme Laptop"), templates("jane", ""));
            assertEquals(List.of("Globex Only"), templates("gus", ""));
        } finally {
            // The flag lives in the shared database, so it is set back to false even when an
            // assertion fails.
            TestServer.sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE PARAMETER = 'DISABLE_DEFAULT_REQUEST_TEMPLATE'");
        }
    }
}
