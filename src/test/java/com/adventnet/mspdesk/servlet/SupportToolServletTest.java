/*
 * Exercises the support tool servlet through a TestServer shared by the class. getDebugInfo loads
 * a class by name, calls its debugPrint() and answers the string as "status", or answers an error
 * text there. It also adds a "message" when a jar lies in the home's bin folder. One test builds a
 * separate install tree, starts it through run.sh on a free port, and polls until a jar placed in
 * its fixes folder answers. enableSReqAfterMigration is checked by reading the Task_Input admin
 * statuses before and after each call.
 */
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

/** The support tool's debug info and hot-fix jars, and scheduled requests, through /servlets/SupportToolServlet of the started program. */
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
        // Drops the four-character "200 " prefix before parsing, so a non-200 status would fail
        // the JSON parse.
        return new JSONObject(server.call("GET", "/servlets/SupportToolServlet", "admin", Map.of("action", "getDebugInfo", "className", className)).substring(4));
    }

    @Test
    void debugInfoAnswersWhatThePatchedClassPrints() throws Exception {
        // A single-key JSONObject prints in exactly this form, so the whole answer is compared.
        assertEquals("{\"status\":\"patch 42 applied\"}", debugInfo(PatchedClass.class.getName()).toString());
    }

    @Test
    void debugInfoTellsAMissingClassOrMethodAndJarsInTheWrongPlace() throws Exception {
        assertTrue(debugInfo("com.example.Nothing").getString("status").startsWith("Could not find class com.example.Nothing"));
        // Object loads fine but has no debugPrint(), which gives the second error text.
        assertTrue(debugInfo("java.lang.Object").getString("status").startsWith("Could not Find debug print"));
        // An empty file is enough: only its place under bin matters for the warning, and the path
        // is reported relative to the home.
        Files.createFile(Files.createDirectories(home.resolve("bin")).resolve("fix-42.jar"));
        try {
            assertTrue(debugInfo(PatchedClass.class.getName()).getString("message").endsWith(": bin/fix-42.jar"));
        } finally {
            // Deleted in finally so that other tests never see the warning.
            Files.delete(home.resolve("bin").resolve("fix-42.jar"));
        }
    }

    @Test
    void aHotFixJarInTheFixesFolderIsSeenByTheProgramStartedByItsScript() throws Exception {
        // The product's folders: server (a copy of the home, on a port of its own) beside target (classes and class path).
        Path root = home.resolve("install");
        // Files.walk yields each directory before its contents, so createDirectories always runs
        // before any copy into it.
        for (String folder : new String[]{"conf", "webapp"}) {
            try (java.util.stream.Stream<Path> files = Files.walk(home.resolve(folder))) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path target = root.resolve("server").resolve(home.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(file, target);
                    }
                }
            }
        }
        // Copies the script from the test's working directory into the server/bin folder of the
        // tree.
        Files.copy(Path.of("run.sh"), Files.createDirectories(root.resolve("server/bin")).resolve("run.sh"));
        Files.createDirectories(root.resolve("target/classes"));
        // Records this JVM's class path for the started program.
        Files.writeString(root.resolve("target/classpath.txt"), System.getProperty("java.class.path"));
        Path params = root.resolve("server/conf/database_params.conf");
        // The pattern stops at the line end, so only the url line is pointed at the test database
        // from the database.url property.
        Files.writeString(params, Files.readString(params).replaceFirst("url=.*", "url=" + System.getProperty("database.url")));
        int port;
        // Port 0 asks the system for a free port. The socket is closed before the program binds
        // it, so the port is only free as of this check.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Writes the free port into the copied server.xml so the second program does not collide
        // with the test server.
        com.adventnet.servicedesk.server.utils.ChangeWebPort.updatePortInServerXml(root.resolve("server/conf/server.xml").toString(), port);
        // A hot-fix jar as support sends one, in the fixes folder of the server home.
        Path source = Files.writeString(Files.createDirectories(home.resolve("src")).resolve("HotFix.java"), "public class HotFix { public String debugPrint() { return \"hot fix 7 applied\"; } }");
        // Without -d the compiler writes HotFix.class next to its source in home/src, and a result
        // of 0 means success.
        assertEquals(0, javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, source.toString()));
        try (java.util.jar.JarOutputStream jar = new java.util.jar.JarOutputStream(Files.newOutputStream(Files.createDirectories(root.resolve("server/fixes")).resolve("hotfix-7.jar")))) {
            // A default-package class, so its entry sits at the jar's root.
            jar.putNextEntry(new java.util.jar.JarEntry("HotFix.class"));
            jar.write(Files.readAllBytes(home.resolve("src/HotFix.class")));
        }
        // Output and errors both go to run.log for inspection.
        Process process = new ProcessBuilder("sh", root.resolve("server/bin/run.sh").toString()).redirectErrorStream(true).redirectOutput(home.resolve("run.log").toFile()).start();
        try {
            String answer = "";
            // Polls every 500 ms for up to 120 tries, about 60 seconds, until the body starts with
            // "{". Connection errors while the program is still starting are swallowed.
            for (int i = 0; i < 120 && !answer.startsWith("{"); i++) {
                Thread.sleep(500);
                try {
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL("http://localhost:" + port + "/servlets/SupportToolServlet?action=getDebugInfo&className=HotFix").openConnection();
                    // Sends the admin login name as a request header.
                    conn.setRequestProperty("X-Login-Name", "admin");
                    answer = new String(conn.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
                } catch (java.io.IOException notYet) {
                }
            }
            // If the program never answered, answer is still "", and parsing it fails the test.
            assertEquals("hot fix 7 applied", new JSONObject(answer).getString("status"));
        } finally {
            // Waits for the process to end after destroying it, before the temporary directory is
            // cleaned.
            process.destroy();
            process.waitFor();
        }
    }

    @Test
    void scheduledRequestsAreEnabledByAnOrganizationAdminOnly() throws Exception {
        // The requester login is refused, and the next check shows that all three statuses are
        // unchanged.
        assertEquals("200 {\"status\" : \"Only SDOrgAdmins can enable the Scheduled Requests post migration\"}",
                server.call("GET", "/servlets/SupportToolServlet", "jane", Map.of("action", "enableSReqAfterMigration")));
        assertEquals("1,1,1", statuses());
        assertEquals("200 {\"status\" : \"Scheduled Requests enabled successfully\"}",
                server.call("GET", "/servlets/SupportToolServlet", "admin", Map.of("action", "enableSReqAfterMigration")));
        // Only the first two task instances change from 1 to 3; the third stays at 1.
        assertEquals("3,3,1", statuses());
    }

    /**
     * Joins the ADMIN_STATUS values in instance order with commas, giving "" when there are no
     * rows.
     */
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
