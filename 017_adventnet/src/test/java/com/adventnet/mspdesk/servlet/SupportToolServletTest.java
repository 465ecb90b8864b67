package com.adventnet.mspdesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.server.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** 017's jobs 7 and 8 through /servlets/SupportToolServlet of the started program. */
class SupportToolServletTest {
    @TempDir
    static Path home;
    private static TestServer server;

    /** A hot-fix class as support sends one: a public no-arg constructor and debugPrint(). */
    public static class PatchedClass {
        public String debugPrint() {
            return "patch 42 applied";
        }
    }

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(home);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static JSONObject debugInfo(String className) throws Exception {
        return new JSONObject(server.call("GET", "/servlets/SupportToolServlet", "admin", Map.of("action", "getDebugInfo", "className", className)).substring(4));
    }

    @Test
    void debugInfoAnswersWhatThePatchedClassPrints() throws Exception {
        assertEquals("{\"status\":\"patch 42 applied\"}", debugInfo(PatchedClass.class.getName()).toString());
    }

    @Test
    void debugInfoTellsAMissingClassOrMethodAndJarsInTheWrongPlace() throws Exception {
        assertTrue(debugInfo("com.example.Nothing").getString("status").startsWith("Could not find class com.example.Nothing"));
        assertTrue(debugInfo("java.lang.Object").getString("status").startsWith("Could not Find debug print"));
        Files.createFile(Files.createDirectories(home.resolve("bin")).resolve("fix-42.jar"));
        try {
            assertTrue(debugInfo(PatchedClass.class.getName()).getString("message").endsWith(": bin/fix-42.jar"));
        } finally {
            Files.delete(home.resolve("bin").resolve("fix-42.jar"));
        }
    }

    @Test
    void scheduledRequestsAreEnabledByAnOrganizationAdminOnly() throws Exception {
        assertEquals("200 {\"status\" : \"Only SDOrgAdmins can enable the Scheduled Requests post migration\"}",
                server.call("GET", "/servlets/SupportToolServlet", "jane", Map.of("action", "enableSReqAfterMigration")));
        assertEquals("1,1,1", statuses());
        assertEquals("200 {\"status\" : \"Scheduled Requests enabled successfully\"}",
                server.call("GET", "/servlets/SupportToolServlet", "admin", Map.of("action", "enableSReqAfterMigration")));
        assertEquals("3,3,1", statuses());
    }

    private static String statuses() throws Exception {
        StringBuilder out = new StringBuilder();
        try (Connection conn = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
             ResultSet rs = conn.createStatement().executeQuery("SELECT ADMIN_STATUS FROM Task_Input ORDER BY INSTANCE_ID")) {
            while (rs.next()) {
                out.append(out.length() == 0 ? "" : ",").append(rs.getLong(1));
            }
        }
        return out.toString();
    }
}
