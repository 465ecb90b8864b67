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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;

/** Test support: the program as ServerStart runs it, from a copy of the server home on a free port, and SQL on its database. */
public final class StartedServer {
    private final Tomcat tomcat;
    private final int port;
    private final String savedHome;

    private StartedServer(Tomcat tomcat, int port, String savedHome) {
        this.tomcat = tomcat;
        this.port = port;
        this.savedHome = savedHome;
    }

    public static StartedServer start(Path home) throws Exception {
        String saved = System.getProperty("server.home");
        for (String dir : new String[]{"conf", "webapp/WEB-INF"}) {
            Files.createDirectories(home.resolve(dir));
            try (Stream<Path> files = Files.list(Path.of(saved, dir))) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Files.copy(file, home.resolve(dir).resolve(file.getFileName()));
                }
            }
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ChangeWebPort.updatePortInServerXml(home.resolve("conf/server.xml").toString(), port);
        return new StartedServer(ServerStart.start(home.toString()), port, saved);
    }

    public void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        System.setProperty("server.home", savedHome);
    }

    /** The answer to a request: status, headers and body. */
    public static final class Reply {
        public int status;
        public Map<String, List<String>> headers;
        public String body;

        public JSONObject json() {
            return new JSONObject(body);
        }

        public List<String> cookies() {
            return headers.getOrDefault("Set-Cookie", new ArrayList<>());
        }
    }

    /** Sends the request with the form (name, value, ...) as its body, or as its query for GET; headers "Name: value". */
    public Reply call(String method, String path, String[] headers, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i + 1 < form.length; i += 2) {
            body.append(body.length() == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
        }
        boolean get = "GET".equals(method);
        URL url = new URL("http://localhost:" + port + path + (get && body.length() > 0 ? "?" + body : ""));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setInstanceFollowRedirects(false);
        for (String header : headers) {
            conn.setRequestProperty(header.substring(0, header.indexOf(':')), header.substring(header.indexOf(':') + 1).trim());
        }
        if (!get) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        Reply reply = new Reply();
        reply.status = conn.getResponseCode();
        reply.headers = conn.getHeaderFields();
        try (InputStream in = reply.status < 400 ? conn.getInputStream() : conn.getErrorStream()) {
            reply.body = (in == null) ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        return reply;
    }

    /** A V3 add (POST) or update (PUT, id given) of the entity as the login, with more request parameters; answers the entity's id. */
    public long v3(String method, String entity, Long id, String login, String json, String... params) throws Exception {
        String[] form = new String[params.length + 2];
        form[0] = "input_data";
        form[1] = "{\"" + entity + "\":" + json + "}";
        System.arraycopy(params, 0, form, 2, params.length);
        Reply reply = call(method, "/api/v3/" + entity + (id == null ? "" : "/" + id), new String[]{"X-Login-Name: " + login}, form);
        if (reply.status != 200) {
            throw new AssertionError(reply.status + " " + reply.body);
        }
        return reply.json().getJSONObject(entity).getLong("id");
    }

    /** The rows the query answers, each as its values in column order. */
    public static List<List<Object>> rows(String sql, Object... params) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            if (!ps.execute()) {
                return rows;
            }
            try (ResultSet rs = ps.getResultSet()) {
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        row.add(rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** A new technician of the default portal, signed in by its login name (the name given), holding the roles. */
    public static long technician(String name, String... roles) throws Exception {
        long userId = (Long) rows("INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", name).get(0).get(0);
        long loginId = (Long) rows("INSERT INTO AaaLogin (USER_ID, NAME) VALUES (?, ?) RETURNING LOGIN_ID", userId, name).get(0).get(0);
        long accountId = (Long) rows("INSERT INTO AaaAccount (LOGIN_ID) VALUES (?) RETURNING ACCOUNT_ID", loginId).get(0).get(0);
        for (String role : roles) {
            rows("INSERT INTO AaaRole (NAME) VALUES (?) ON CONFLICT (NAME) DO NOTHING", role);
            rows("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) SELECT ?, ROLE_ID FROM AaaRole WHERE NAME = ?", accountId, role);
        }
        rows("INSERT INTO PortalUsers (USERID, STATUS) VALUES (?, 'ACTIVE')", userId);
        rows("INSERT INTO PortalTechnicians (ID, USERID) VALUES (?, ?) ON CONFLICT DO NOTHING", userId, userId);
        return userId;
    }
}
