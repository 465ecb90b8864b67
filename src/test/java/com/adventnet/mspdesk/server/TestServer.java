/*
 * Builds the environment in a set order: the constructor copies the server home and chooses a
 * port, then resets the database tables. Only after that does it start the program, so the program
 * reads the copied configuration and the sample data. sql and rows are static and take their
 * connection from RelationalAPI, so tests can query the shared database without an instance. v3,
 * call, signIn and signOut go over HTTP to the instance's port and share one cookie field, which a
 * later call sends again. stop shuts the program down and sets server.home back to the value read
 * when the instance was made.
 */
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
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.catalina.startup.Tomcat;
import org.json.JSONObject;

/**
 * Test support: the program started by ServerStart on a copy of the server home (a free port),
 * the tables of the sample data (examples/sample-data.sql) laid anew, and HTTP calls signed in
 * by login name (header X-Login-Name), or with a session cookie.
 */
public final class TestServer {
    /**
     * All of these tables are emptied in one TRUNCATE before the sample script runs, so each new
     * TestServer starts from the same rows in them.
     */
    private static final String TABLES = "AaaUser, AaaLogin, AaaAccount, AaaRole, AaaAuthorizedRole, AaaContactInfo, AaaUserContactInfo, SDUser,"
            + " RequesterEMailIDs, UserPreference, SystemLog, HelpDeskDetails, PortalUsers, PortalTechnicians, AccountDefinition, PortalAccounts,"
            + " SDOrganization, AccountSiteMapping, QueueDefinition, RequesterAccountMapping, ValidateRegisterList, WorkOrder, WorkOrderAccountMapping,"
            + " Task_Input, SReqTask_Input, CustomerPortal, TopicDefinition, Solution, Announcement,"
            + " TechnicianAccountMapping, UserSiteMapping, SiteDefinition, DepartmentDefinition, CI, DepartmentCI, BaseElement, PortalDepartments,"
            + " OrgRoles, RoleToUserMapping, RoleToUserAccountMapping, RuleData, RuleAccountMapping, DomainInfo, DomainAccountMapping,"
            + " SharedDomainAccMapping, LDAPAdapter, LDAPAccountMapping, AllDomainInfo, RequestTemplate_List, ReqtempAccountMapping,"
            + " ServiceTempAccMapping, DefaultAccountTemplate,"
            + " SharedDomainOUMapping,"
            + " AaaPostalAddress, SDOrgPostalAddr, SDOrgContactInfo, AccountAdditionalFields, UserAdditionalFields,"
            + " ColumnAliases, AccountFieldsConfig, AccountAttachments, AccountAdvisory, SubAccountDefinition, Country,"
            + " UserDepartment, BlockedRequester, CategoryDefinition, CategoryAccountMapping, UserGroupDefinition,"
            + " UserGroupsAccMapping, SolutionUGMapping, KB_TopicGroup, TopicGroupAccMapping, SDeskAttachment, ServicePlan,"
            + " AccountContract, WorkorderToContract, WorkOrderToCost, MaintenanceContract, ContractAccountMapping,"
            + " ProjectAccMapping, PurchaseRequest, PurchaseOrder, NotifyTemplate, NotifyRulesAccountMapping, OutgoingMail,"
            + " Notification, Conversation, conversationrecipients, notification_recipients, workorder_recipients,"
            + " WorkOrderStates, WorkOrderToAsset, WorkOrderSignoff, ArchivedWorkOrder, Notes, RequestHistory,"
            + " WorklogAdditionalCostItems, RequestMaintenance, ChargesTable, WorkOrderToCharge, WorkLogTypeDefinition,"
            + " WorkLogCharges, JobSheetTemplate, JobSheetConfirmation, TempAccToApproveMapping, ServiceDefinition, Resources,"
            + " ResourceType, ResourceLocation, ResourceAccountMapping, ResourceOwner, ShareAssetsToAccountMapping, Attributes,"
            + " CIAttributeValues, CIRelationships, CustomReports, ReportFolder, UserReportProperties,"
            + " NoBillRequestCharges, DiffRequestCharges, AddRequestCharges, WorklogToContract, SPBillRule, WorkOrderWorklogMeta,"
            + " RequestHistoryDiff, WLAdditionalCostItemConfig, TaskDetails, TaskToCharge, ProblemToCharge, ChangeToCharge, HoursOfOperation,"
            + " DaysOfOperation, SiteHolidays, ServiceDefinitionSort, SiteConfigSettings, CustomReport_Folder, ReportSubModules, ReportColumnDetails";
    /**
     * Read when the instance is built, before ServerStart runs. It is the source of the copied
     * folders and of the sample script's path, and stop restores it.
     */
    private final String savedHome = System.getProperty("server.home");
    private final Tomcat tomcat;
    public final Path home;
    public final int port;
    /**
     * The last JSESSIONID cookie a reply set, without its attributes; every later call sends it
     * until signOut clears it.
     */
    private String cookie;

    public TestServer(Path home) throws Exception {
        this.home = home;
        // server.home has to be set: Path.of throws on null, so the constructor fails before
        // anything is copied.
        Path server = Path.of(savedHome);
        copy(server.resolve("conf"), home.resolve("conf"));
        copy(server.resolve("webapp"), home.resolve("webapp"));
        copy(server.resolve("custom"), home.resolve("custom"));
        // Port 0 lets the operating system choose a free port. The socket is closed at once, so
        // the started program can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Only the copied server.xml is changed; the files under the original home are left as
        // they were.
        ChangeWebPort.updatePortInServerXml(home.resolve("conf/server.xml").toString(), port);
        // A trivial query first, so a database that cannot be reached fails the constructor before
        // any table is emptied.
        sql("SELECT 1");
        sql("TRUNCATE " + TABLES);
        // The sample script sits in examples beside the server home, one level up. It is sent as a
        // single string in one execute call.
        sql(new String(Files.readAllBytes(Path.of(savedHome, "..", "examples", "sample-data.sql")), StandardCharsets.UTF_8));
        tomcat = ServerStart.start(home.toString());
    }

    /**
     * Copies a directory tree. Files.walk yields each directory before its contents, so a folder
     * is created before any file is copied into it. Files.copy without REPLACE_EXISTING throws if
     * the target exists, so the new home must not already hold these files.
     */
    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // The relative part is resolved as a string, so the source and the target can lie
                // on different file systems.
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
        // Each call opens and closes its own connection and statement, so tests can call it at any
        // time without an instance.
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute(statements);
        }
    }

    /** The rows the query answers, each as its values in column order. */
    public static List<List<Object>> rows(String sql, Object... params) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            // JDBC parameters are 1-based: params[0] binds to the first "?".
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    List<Object> row = new ArrayList<>();
                    // Each column is read in query order, so row i of the result holds the values
                    // of the i-th result row.
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        row.add(rs.getObject(c));
                    }
                    rows.add(row);
                }
            }
        }
        return rows;
    }

    /** A V3 add (POST) or update (PUT, of the id) of the entity by the login name, with more parameters (name, value, ...); answers the entity's id. */
    public long v3(String method, String entity, Long id, String loginName, String json, String... params) throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        // The JSON is wrapped under the entity name: request_template with {"name":"Groups"} gives
        // {"request_template":{"name":"Groups"}}.
        form.put("input_data", "{\"" + entity + "\":" + json + "}");
        // Reads params as name/value pairs; an odd last element has no value and is ignored, e.g.
        // ["a","1","b"] sends only a=1.
        for (int i = 0; i + 1 < params.length; i += 2) {
            form.put(params[i], params[i + 1]);
        }
        // With no id the path is /api/v3/request_template; with id 5 it is
        // /api/v3/request_template/5.
        String reply = call(method, "/api/v3/" + entity + (id == null ? "" : "/" + id), loginName, form);
        // Any reply other than status 200 fails the calling test, with the whole reply as its
        // message.
        if (!reply.startsWith("200 ")) {
            throw new AssertionError(reply);
        }
        // substring(4) drops the "200 " prefix, leaving the JSON whose entity object carries the
        // id.
        return new JSONObject(reply.substring(4)).getJSONObject(entity).getLong("id");
    }

    /** Signs in as the login name for the calls that follow without one (keeps the session cookie). */
    public void signIn(String loginName) throws Exception {
        // The cookie is cleared first, so the status call is made only with the login name, and
        // the JSESSIONID from its reply becomes the session for later calls.
        signOut();
        call("GET", "/servlets/SDServerStatusServlet", loginName, Map.of());
    }

    /** Forgets the session: the calls that follow without a login name have no user. */
    public void signOut() {
        cookie = null;
    }

    /** The status code and body of a call: "200 body". */
    public String call(String method, String path, String loginName, Map<String, String> params) throws Exception {
        // Joins the parameters as name=value pairs separated by "&". Only the values are
        // URL-encoded, and the map's iteration order is kept.
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
        }
        // A GET carries the parameters in the URL; any other method sends them as a form body.
        boolean body = !"GET".equals(method);
        // Parameters are added with "&" when the path already has a query: "/x?action=a" becomes
        // "/x?action=a&input_data=...".
        String sep = path.contains("?") ? "&" : "?";
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + path + (body || query.length() == 0 ? "" : sep + query)).openConnection();
        conn.setRequestMethod(method);
        // Redirects are not followed, so a 302 can be reported with its Location instead of the
        // target page's body.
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
        // Only the JSESSIONID cookie is kept; split(";")[0] keeps "JSESSIONID=value" and drops
        // attributes such as Path.
        for (String setCookie : conn.getHeaderFields().getOrDefault("Set-Cookie", new ArrayList<>())) {
            if (setCookie.startsWith("JSESSIONID=")) {
                cookie = setCookie.split(";")[0];
            }
        }
        // For a redirect the reply is "302 " plus the target, e.g. "302 /custom/login/Login.html".
        if (code == 302) {
            return code + " " + conn.getHeaderField("Location");
        }
        // Bodies of codes below 400 come from the input stream, the rest from the error stream.
        // getErrorStream can answer null when there is no body, which gives just "code ".
        try (InputStream in = (code < 400) ? conn.getInputStream() : conn.getErrorStream()) {
            return code + " " + (in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8).trim());
        }
    }
}
