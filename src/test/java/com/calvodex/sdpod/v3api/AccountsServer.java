package com.calvodex.sdpod.v3api;

import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.persistence.cache.CacheManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Test support for 013_com and 015_com: the started program (TestServer) with the accounts' sample
 * data (examples/sample-data-accounts.sql) laid over the shared one, V3 calls answered as JSON and
 * query results as text.
 */
public final class AccountsServer {
    public final TestServer server;

    public AccountsServer(Path home) throws Exception {
        String data = Files.readString(Path.of(System.getProperty("server.home"), "..", "examples", "sample-data-accounts.sql"));
        server = new TestServer(home);
        TestServer.sql(data);
        // The tables were laid anew behind the persistence layer: values cached by an earlier server of this JVM are gone.
        CacheManager.reset();
    }

    /** A V3 call as the login name (input_data may be null); the answer's JSON, whatever its status. */
    public JSONObject v3(String method, String path, String login, String input) throws Exception {
        return call(method, path, login, input, false);
    }

    /** The same call made by the web client (header X-Requested-With). */
    public JSONObject client(String method, String path, String login, String input) throws Exception {
        return call(method, path, login, input, true);
    }

    private JSONObject call(String method, String path, String login, String input, boolean fromClient) throws Exception {
        String query = (input == null) ? "" : "input_data=" + URLEncoder.encode(input, StandardCharsets.UTF_8);
        boolean body = !"GET".equals(method);
        URL url = new URL("http://localhost:" + server.port + "/api/v3/" + path + (body || query.isEmpty() ? "" : (path.contains("?") ? "&" : "?") + query));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setRequestProperty("X-Login-Name", login);
        if (fromClient) {
            conn.setRequestProperty("X-Requested-With", "XMLHttpRequest");
        }
        if (body) {
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.getOutputStream().write(query.getBytes(StandardCharsets.UTF_8));
        }
        int code = conn.getResponseCode();
        try (var in = (code < 400) ? conn.getInputStream() : conn.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The first failure code of an answer, or 0 when it succeeded. */
    public static int failure(JSONObject answer) {
        JSONObject status = answer.getJSONObject("response_status");
        return "success".equals(status.getString("status")) ? 0 : status.getJSONArray("messages").getJSONObject(0).getInt("status_code");
    }

    /** The rows a query answers: values joined by ",", rows by ";". */
    public static String q(String sql, Object... params) throws Exception {
        List<String> rows = new ArrayList<>();
        for (List<Object> row : TestServer.rows(sql, params)) {
            List<String> values = new ArrayList<>();
            row.forEach(v -> values.add(String.valueOf(v)));
            rows.add(String.join(",", values));
        }
        return String.join(";", rows);
    }

    public void stop() throws Exception {
        server.stop();
    }
}
