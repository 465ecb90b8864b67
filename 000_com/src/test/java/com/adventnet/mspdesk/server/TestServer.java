package com.adventnet.mspdesk.server;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.ChangeWebPort;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.catalina.startup.Tomcat;

/**
 * Test support: the program started by ServerStart on a copy of the server home (a free port),
 * the tables of the sample data (examples/sample-data.sql) laid anew, and HTTP calls signed in
 * by login name (header X-Login-Name), or with a session cookie.
 */
public final class TestServer {
    private static final String TABLES = "AaaUser, AaaLogin, AaaAccount, AaaRole, AaaAuthorizedRole, AaaContactInfo, AaaUserContactInfo, SDUser,"
            + " RequesterEMailIDs, UserPreference, SystemLog, HelpDeskDetails, PortalUsers, PortalTechnicians, AccountDefinition, PortalAccounts,"
            + " SDOrganization, AccountSiteMapping, QueueDefinition, RequesterAccountMapping, ValidateRegisterList, WorkOrder, WorkOrderAccountMapping,"
            + " Task_Input, SReqTask_Input, CustomerPortal, TopicDefinition, Solution, Announcement";
    private final String savedHome = System.getProperty("server.home");
    private final Tomcat tomcat;
    public final Path home;
    public final int port;
    private String cookie;

    public TestServer(Path home) throws Exception {
        this.home = home;
        Path server = Path.of(savedHome);
        copy(server.resolve("conf"), home.resolve("conf"));
        copy(server.resolve("webapp"), home.resolve("webapp"));
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ChangeWebPort.updatePortInServerXml(home.resolve("conf/server.xml").toString(), port);
        sql("SELECT 1");
        sql("TRUNCATE " + TABLES);
        sql(new String(Files.readAllBytes(Path.of(savedHome, "..", "examples", "sample-data.sql")), StandardCharsets.UTF_8));
        tomcat = ServerStart.start(home.toString());
    }

    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
    }

    public void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        System.setProperty("server.home", savedHome);
    }

    public static void sql(String statements) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute(statements);
        }
    }

    /** Signs in as the login name for the calls that follow without one (keeps the session cookie). */
    public void signIn(String loginName) throws Exception {
        signOut();
        call("GET", "/servlets/SDServerStatusServlet", loginName, Map.of());
    }

    /** Forgets the session: the calls that follow without a login name have no user. */
    public void signOut() {
        cookie = null;
    }

    /** The status code and body of a call: "200 body". */
    public String call(String method, String path, String loginName, Map<String, String> params) throws Exception {
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
        }
        boolean body = !"GET".equals(method);
        String sep = path.contains("?") ? "&" : "?";
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path + (body || query.length() == 0 ? "" : sep + query)).openConnection();
        conn.setRequestMethod(method);
        conn.setInstanceFollowRedirects(false);
        if (loginName != null) {
            conn.setRequestProperty("X-Login-Name", loginName);
        }
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        if (body) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.getOutputStream().write(query.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        String setCookie = conn.getHeaderField("Set-Cookie");
        if (setCookie != null) {
            cookie = setCookie.split(";")[0];
        }
        if (code == 302) {
            return code + " " + conn.getHeaderField("Location");
        }
        try (InputStream in = (code < 400) ? conn.getInputStream() : conn.getErrorStream()) {
            return code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
        }
    }
}
