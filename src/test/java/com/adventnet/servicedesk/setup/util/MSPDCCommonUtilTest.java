/*
 * Starts a test server from the temp home and a local HTTP server whose /dcapi context stands in
 * for the endpoint manager. It records each call's decoded query and raw body in CALLS and replies
 * with the JSON held in answer. A config file in the home points the program at that context, with
 * an API key and a build number. Tests drive MSPDCCommonUtil directly or through the server's REST
 * API, then inspect the recorded calls. Because CALLS, answer and the config file are static and
 * shared, configure() resets all three before each test.
 */
package com.adventnet.servicedesk.setup.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.Sample004;
import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.mdh.MDHThreadLocal;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the MSP sends the endpoint manager (003_com's copy of MSPDCCommonUtil too, through this
 * built one), here a plug-in servlet on this machine that records each call.
 */
class MSPDCCommonUtilTest {
    /**
     * The directory is static, so one temp home is created before start() and shared by the whole
     * class.
     */
    @TempDir
    static Path home;
    private static TestServer server;
    private static HttpServer endpointManager;
    /**
     * Each entry is [URL-decoded query string, request body as received].
     */
    private static final List<String[]> CALLS = new ArrayList<>();
    /**
     * The endpoint manager's reply. Tests set a failure status to check that the util then returns
     * false.
     */
    private static String answer = "{\"status\":\"success\"}";

    @BeforeAll
    static void start() throws Exception {
        // The server must be running before any TestServer.sql call, including the setup at 263.
        server = Sample004.start(home);
        // Port 0 picks a free port; configure() later reads the actual port from getAddress().
        endpointManager = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        endpointManager.createContext("/dcapi", exchange -> {
            // The body is kept undecoded because the mail settings are form-encoded and are
            // decoded in the test at 349 and 362.
            CALLS.add(new String[]{URLDecoder.decode(exchange.getRequestURI().getRawQuery(), StandardCharsets.UTF_8), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)});
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte length of the UTF-8 reply, so the client reads
            // exactly that body.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        endpointManager.start();
        // Account 2 gets a support email and a DCAssociation row. ON CONFLICT DO NOTHING lets this
        // run again against an existing database.
        TestServer.sql("UPDATE AccountDefinition SET SUPPORT_EMAIL = 'help@acme.example' WHERE ORG_ID = 2; INSERT INTO DCAssociation (ACCOUNTID, DCCUSTOMERID) VALUES (2, 900) ON CONFLICT DO NOTHING");
    }

    @AfterAll
    static void stop() throws Exception {
        // A delay of 0 stops the recorder immediately.
        endpointManager.stop(0);
        TestServer.sql("DELETE FROM DCAssociation");
        Sample004.stop(server);
    }

    @BeforeEach
    void configure() throws Exception {
        // Some tests delete the config file, so it is written again before every test. The
        // recorder's reply and the thread's user are reset at the same time.
        configure(101223201);
        CALLS.clear();
        answer = "{\"status\":\"success\"}";
        MDHThreadLocal.setUserId(2L);
    }

    @AfterEach
    void thread() {
        MDHThreadLocal.clear();
    }

    private static void configure(int build) throws Exception {
        Files.writeString(home.resolve("conf/endpoint-manager.json"), "{\"pluginServletURL\": \"http://localhost:" + endpointManager.getAddress().getPort()
                + "/dcapi\", \"apiKey\": \"k1\", \"buildNumber\": " + build + "}");
    }

    @Test
    void allLinkedAccountsGoToTheEndpointManagerInOneCall() throws Exception {
        // All accounts travel in a single addAccount call, as a JSON array in the body. The API
        // key goes in the query.
        assertTrue(MSPDCCommonUtil.getMSPInstance().syncronizeAllAccountstoDC(null));
        assertEquals(1, CALLS.size());
        assertTrue(CALLS.get(0)[0].contains("action=addAccount") && CALLS.get(0)[0].contains("apiKey=k1"));
        JSONArray sent = new JSONArray(CALLS.get(0)[1]);
        assertEquals("Acme", sent.getJSONObject(0).getString("accountName"));
        assertEquals("help@acme.example", sent.getJSONObject(0).getString("supportEmail"));
        // integratedCustomerId is the account's own id (2), sent as a string. It is not the 900
        // customer id from DCAssociation.
        assertEquals("2", sent.getJSONObject(0).getString("integratedCustomerId"));
        // An old endpoint manager also gets every account as a parameter (account ids are Longs).
        configure(100000);
        CALLS.clear();
        assertTrue(MSPDCCommonUtil.getMSPInstance().syncronizeAllAccountstoDC(null));
        assertTrue(CALLS.get(0)[0].contains("\"accountName\":\"Globex\""));
        assertFalse(CALLS.get(0)[0].contains("integratedCustomerId"));
    }

    @Test
    void anAccountAddedOrRenamedIsSentWithItsOldName() throws Exception {
        DataObject account = DataAccess.get("AccountDefinition", new Criteria(com.adventnet.ds.query.Column.getColumn("AccountDefinition", "ORG_ID"), 2L, Criteria.EQUAL));
        // The overload that takes an old name adds oldAccountName to the query. The overload at
        // 315 sends none.
        assertTrue(MSPDCCommonUtil.addOrUpdateAccountsToDC(account, "Acme Old"));
        assertTrue(CALLS.get(0)[0].contains("\"oldAccountName\":\"Acme Old\""));
        // The endpoint manager refusing is a failure.
        answer = "{\"status\":\"failure\"}";
        assertFalse(MSPDCCommonUtil.addOrUpdateAccountsToDC(account));
    }

    @Test
    void sitesOfLinkedAccountsGoAsRemoteOffices() throws Exception {
        assertTrue(MSPDCCommonUtil.getMSPInstance().syncronizeAllSites(null));
        JSONArray sent = new JSONArray(CALLS.get(0)[1]);
        assertTrue(CALLS.get(0)[0].contains("action=addRemoteOffice"));
        // Two sites are sent; only the first is marked as default.
        assertEquals(2, sent.length());
        assertEquals("Acme East", sent.getJSONObject(0).getString("remoteOfficeName"));
        assertEquals("true", sent.getJSONObject(0).getString("defaultSite"));
        assertEquals("false", sent.getJSONObject(1).getString("defaultSite"));
        CALLS.clear();
        // 22 is the site id. Renaming it sends the new name as a plain parameter and the old name
        // inside the JSON.
        assertTrue(MSPDCCommonUtil.getMSPInstance().updateSitesToDC("Acme North", "Acme West", 22L));
        assertTrue(CALLS.get(0)[0].contains("\"oldRemoteOfficeName\":\"Acme West\"") && CALLS.get(0)[0].contains("remoteOfficeName=Acme North"));
        // A site of an account the endpoint manager does not know renamed: its mapping is updated.
        CALLS.clear();
        // Renaming site 31 sends updateMapping with the new name instead of a remote-office
        // rename.
        assertTrue(MSPDCCommonUtil.getMSPInstance().updateSitesToDC("Globex Centre", "Globex Main", 31L));
        assertTrue(CALLS.get(0)[0].contains("action=updateMapping") && CALLS.get(0)[0].contains("\"remoteOfficeName\":\"Globex Centre\""));
        answer = "{\"status\":\"failure\"}";
        assertFalse(MSPDCCommonUtil.getMSPInstance().synchronizeSiteToDC(2L));
    }

    @Test
    void aDeletedSiteMappingAndTheMailServerGoToTheEndpointManager() throws Exception {
        assertTrue(MSPDCCommonUtil.getMSPInstance().deleteMappingDetailsToDC(2L, 22L));
        // The deleted site's id goes out as the string "22" in integratedROId.
        assertTrue(CALLS.get(0)[0].contains("action=deleteMapping") && CALLS.get(0)[0].contains("\"integratedROId\":\"22\""));
        TestServer.sql("INSERT INTO MailPortDetails (PORTID, PORT, EMAILTYPE, TLSENABLED) VALUES (1, 587, 'SMTP', TRUE) ON CONFLICT DO NOTHING;"
                + " INSERT INTO OutgoingMailServer (SERVERID, HOSTNAME, PORTID) VALUES (1, 'smtp.msp.example', 1) ON CONFLICT DO NOTHING;"
                + " INSERT INTO OutgoingMailAliases (SERVERID, SENDERNAME, FROMEMAILID) VALUES (1, 'Help Desk', 'help@msp.example') ON CONFLICT DO NOTHING");
        CALLS.clear();
        assertTrue(MSPDCCommonUtil.getMSPInstance().updateMailServerSettings(null));
        // The settings go in the body, not in the URL.
        assertEquals("action=updateMailSettings", CALLS.get(0)[0]);
        String body = URLDecoder.decode(CALLS.get(0)[1], StandardCharsets.UTF_8);
        assertTrue(body.contains("smtpHost=smtp.msp.example") && body.contains("smtpPort=587")
                && body.contains("tlsEnabled=true") && body.contains("smtpsEnabled=false") && body.contains("senderAddress=help@msp.example")
                && body.contains("needAuthentication=false"), body);
        // A server with a login: its password too.
        TestServer.sql("INSERT INTO SMTPAuthLoginInfo (SERVERID, LOGINNAME, PASSWORDID) VALUES (1, 'mailer', 7); INSERT INTO PasswordInfo VALUES (7, 'mailer', 's3cret')");
        CALLS.clear();
        try {
            assertTrue(MSPDCCommonUtil.getMSPInstance().updateMailServerSettings(null));
        } finally {
            TestServer.sql("DELETE FROM SMTPAuthLoginInfo WHERE SERVERID = 1; DELETE FROM PasswordInfo WHERE DOMAINID = 7");
        }
        assertEquals("action=updateMailSettings", CALLS.get(0)[0]);
        assertTrue(URLDecoder.decode(CALLS.get(0)[1], StandardCharsets.UTF_8).contains("smtpUserName=mailer&smtpPassword=s3cret&needAuthentication=true"), CALLS.get(0)[1]);
        // Without an endpoint manager nothing is sent.
        Files.delete(home.resolve("conf/endpoint-manager.json"));
        CALLS.clear();
        assertFalse(MSPDCCommonUtil.getMSPInstance().syncronizeAllSitestoDC(null));
        assertTrue(CALLS.isEmpty());
    }

    @Test
    void theProgramSendsALinkedAccountsRenameAndItsSitesAddRenameAndDelete() throws Exception {
        // The account is renamed and then renamed back, so later tests still find its first name.
        // Each rename sends addAccount.
        server.call("PUT", "/api/v3/account/2", "admin", Map.of("input_data", "{\"account\":{\"name\":\"Acme Corp\"}}"));
        server.call("PUT", "/api/v3/account/2", "admin", Map.of("input_data", "{\"account\":{\"name\":\"Acme\"}}"));
        String added = server.call("POST", "/api/v3/site", "admin", Map.of("input_data", "{\"site\":{\"name\":\"Acme Depot\",\"account\":{\"id\":\"2\"}}}"));
        // server.call returns the status followed by the body, such as "200 {...}", so dropping
        // the first four characters leaves the JSON.
        String site = new JSONObject(added.substring(4)).getJSONObject("site").getString("id");
        server.call("PUT", "/api/v3/site/" + site, "admin", Map.of("input_data", "{\"site\":{\"name\":\"Acme Store\"}}"));
        server.call("DELETE", "/api/v3/site/" + site, "admin", Map.of());
        List<String> actions = new ArrayList<>();
        for (String[] call : CALLS) {
            // The greedy regex reduces each query to the last action name in it, for example
            // "apiKey=k1&action=deleteMapping&..." becomes "deleteMapping".
            actions.add(call[0].replaceAll(".*action=([A-Za-z]+).*", "$1"));
        }
        // Adding a site and renaming it both send addRemoteOffice, and deleting it sends
        // deleteMapping.
        assertEquals(List.of("addAccount", "addAccount", "addRemoteOffice", "addRemoteOffice", "deleteMapping"), actions);
        assertTrue(CALLS.get(0)[0].contains("\"accountName\":\"Acme Corp\"") && CALLS.get(0)[0].contains("\"oldAccountName\":\"Acme\""), CALLS.get(0)[0]);
        assertTrue(CALLS.get(3)[0].contains("\"remoteOfficeName\":\"Acme Store\"") && CALLS.get(3)[0].contains("\"oldRemoteOfficeName\":\"Acme Depot\""), CALLS.get(3)[0]);
        assertTrue(CALLS.get(4)[0].contains("\"integratedROId\":\"" + site + "\""), CALLS.get(4)[0]);
    }

    @Test
    void anAccountAddedThroughTheProgramGoesToTheEndpointManager() throws Exception {
        String added = server.call("POST", "/api/v3/account", "admin", Map.of("input_data", "{\"account\":{\"name\":\"Initech\"}}"));
        String id = new JSONObject(added.substring(4)).getJSONObject("account").getString("id");
        assertEquals(1, CALLS.size(), CALLS.toString());
        String query = CALLS.get(0)[0];
        assertTrue(query.contains("action=addAccount") && query.contains("\"accountName\":\"Initech\"") && query.contains("\"integratedCustomerId\":\"" + id + "\"")
                && !query.contains("oldAccountName"), query);
        // Without an endpoint manager the account is added all the same, and nothing is sent.
        Files.delete(home.resolve("conf/endpoint-manager.json"));
        CALLS.clear();
        // Adding an account still succeeds with status 200 when there is no endpoint manager.
        assertTrue(server.call("POST", "/api/v3/account", "admin", Map.of("input_data", "{\"account\":{\"name\":\"Umbrella\"}}")).startsWith("200 "));
        assertTrue(CALLS.isEmpty());
        // The two accounts added here are deleted so they do not appear in other tests' account
        // syncs.
        TestServer.sql("DELETE FROM AccountDefinition WHERE ORG_NAME IN ('Initech', 'Umbrella')");
    }

    @Test
    void listsMenusAndStatusOfTheEndpointManagerAreScopedToTheRequestsAccount() throws Exception {
        // Work order 9601 is placed in site 21 and mapped to account 2. The account lookups below
        // resolve through it.
        TestServer.sql("INSERT INTO WorkOrder (WORKORDERID, TITLE, SITEID) VALUES (9601, 'Printer', 21) ON CONFLICT DO NOTHING;"
                + " INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (9601, 2) ON CONFLICT DO NOTHING");
        MSPDCCommonUtil util = MSPDCCommonUtil.getMSPInstance();
        SelectQueryImpl query = util.getWorkstationListQuery(new SelectQueryImpl(Table.getTable("SystemInfo")));
        // The workstation list query gains two joins for the account scoping.
        assertEquals(2, query.getJoins().size());
        Criteria criteria = util.getAccountCrit(new Criteria(com.adventnet.ds.query.Column.getColumn("SystemInfo", "WORKSTATIONID"), 1L, Criteria.EQUAL), 9601L);
        // The left side of the combined criteria compares against 2, the account of work order
        // 9601.
        assertEquals(2L, criteria.getLeftCriteria().getValue());
        assertEquals("Acme", util.getAccountName("9601"));
        // The known message maps to its status key; any other text falls back to "usernot
        // available".
        assertEquals("Customer_ID_isnotassociated", util.getSDPStatus("Customer ID value is not Associated to this user"));
        assertEquals("usernot available", util.getSDPStatus("anything else"));
        Criteria menus = MSPDCCommonUtil.excludeUnimplementedMenus(null);
        // The returned criteria excludes the "Run Script" menu, using comparator code 3.
        assertEquals("Run Script", menus.getValue());
        assertEquals(3, menus.getComparator());
        // User 2 cannot see the dashboard until role 960 is authorized for account 2. The role row
        // is removed afterwards so the test starts out denied again.
        assertFalse(MSPDCCommonUtil.isUserPermittedToViewDcDashBoard());
        TestServer.sql("INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (960, 'DCRole') ON CONFLICT DO NOTHING; INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (2, 960) ON CONFLICT DO NOTHING");
        assertTrue(MSPDCCommonUtil.isUserPermittedToViewDcDashBoard());
        TestServer.sql("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID = 960");
    }
}
