/*
 * Calls the customer portal servlet anonymously on a TestServer built in the class's own temporary
 * home, created once and stopped after all tests. The action and its parameters go in the query
 * string; the second get helper also passes input_data, which call appends to the URL because the
 * method is GET. Replies are "code body" strings, so JSON bodies are parsed after cutting the four
 * characters of "200 ". Tests that change CustomerPortal, GlobalConfig or system properties undo
 * the change in finally blocks, because every test shares this one server and database.
 */
package com.adventnet.mspdesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The customer portal through /servlets/AjaxPortalServlet of the started program, with no sign-in. */
class AjaxPortalServletTest {
    /**
     * A refused operation still answers with status 200, so tests compare this whole string
     * instead of the status code.
     */
    private static final String DENIED = "200 You do not have permission to perform this operation";
    @TempDir
    static Path home;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(home);
        // Clears any session cookie; no call below passes a login name either.
        server.signOut();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    private static String get(String query) throws Exception {
        return server.call("GET", "/servlets/AjaxPortalServlet?" + query, null, Map.of());
    }

    private static String get(String query, String inputData) throws Exception {
        // With a GET, input_data ends up in the URL after the query given here, joined by "&".
        return server.call("GET", "/servlets/AjaxPortalServlet?" + query, null, Map.of("input_data", inputData));
    }

    @Test
    void portalConfigurationsWithTheHeaderLogoOrPermissionFailure() throws Exception {
        JSONObject config = new JSONObject(get("action=getPortalConfigurations&portalId=1").substring(4));
        assertEquals("/images/header-logo.png", config.getString("header_logo"));
        assertEquals("Welcome", config.getJSONObject("portal_configurations").getString("welcome_text"));
        // An unknown portal id gets the same refusal as any other missing permission.
        assertEquals(DENIED, get("action=getPortalConfigurations&portalId=7"));
        // Only the parameter of that very name counts.
        assertEquals(DENIED, get("action=getPortalConfigurations&portalId=7&portalIdX=1"));
    }

    @Test
    void topicsOfTheHelpdesk() throws Exception {
        assertEquals("200 {\"topics\":[{\"name\":\"Printers\",\"description\":null,\"id\":\"1\"}]}", get("action=getTopics&helpdeskID=1"));
    }

    @Test
    void publicSolutionsOnly() throws Exception {
        JSONObject list = new JSONObject(get("action=getSolutions&PORTALID=1", "{\"list_info\":{\"row_count\":10}}").substring(4));
        assertEquals(1, list.getJSONArray("solutions").length());
        assertEquals("Restart the spooler", list.getJSONArray("solutions").getJSONObject(0).getString("title"));
        String detail = new JSONObject(get("action=getSolutionDetails&PORTALID=1&solutionId=1").substring(4)).getJSONObject("solution").getString("description");
        assertTrue(detail.contains("<img src=\"/inline/1.png?entity=solution&id=1&token="), detail);
        assertEquals(DENIED, get("action=getSolutionDetails&PORTALID=1&solutionId=2"));
        // With solutions switched off for the portal, even the list is refused. The finally block
        // switches them back on for the other tests.
        TestServer.sql("UPDATE CustomerPortal SET SOLUTIONS_ENABLED = FALSE");
        try {
            assertEquals(DENIED, get("action=getSolutions&PORTALID=1", "{\"list_info\":{}}"));
        } finally {
            TestServer.sql("UPDATE CustomerPortal SET SOLUTIONS_ENABLED = TRUE");
        }
    }

    @Test
    void announcementsShowingNowUnlessAllAreShown() throws Exception {
        assertEquals(1, new JSONObject(get("action=getAnnouncements&PORTALID=1", "{\"list_info\":{}}").substring(4)).getJSONArray("announcements").length());
        // ON CONFLICT DO NOTHING keeps the insert from failing when the row already exists; the
        // finally block deletes every CxPortal row.
        TestServer.sql("INSERT INTO GlobalConfig VALUES ('CxPortal', 'show_all_announcements', 'true') ON CONFLICT DO NOTHING");
        try {
            assertEquals(2, new JSONObject(get("action=getAnnouncements&PORTALID=1", "{\"list_info\":{}}").substring(4)).getJSONArray("announcements").length());
        } finally {
            TestServer.sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'CxPortal'");
        }
        assertEquals("Maintenance tonight", new JSONObject(get("action=getAnnouncementDetails&PORTALID=1&announcementId=1").substring(4)).getJSONObject("announcement").getString("title"));
        assertEquals(DENIED, get("action=getAnnouncementDetails&PORTALID=1&announcementId=2"));
    }

    @Test
    void loginPageDetailsAndTheLoginPageToShow() throws Exception {
        assertEquals("Customer Portal", new JSONObject(get("action=getCXPortalLoginDetails&portalId=1").substring(4)).getString("portal_name"));
        // With a portalId the redirect goes to the portal's login template; without one it goes to
        // the general login page.
        assertEquals("302 /custom/login/CustomerPortalLoginTemplate.html", get("action=getPortalHtml&portalId=1"));
        assertEquals("302 /custom/login/Login.html", get("action=getPortalHtml"));
        assertEquals(DENIED, get("action=getPortalHtml&portalId=5"));
    }

    @Test
    void aPortalsOwnLoginPageInTheServerHomeIsShown() throws Exception {
        // The portal's own login page is written into the test home, the only place the redirect
        // below can find it.
        Files.writeString(Files.createDirectories(home.resolve("custom/login")).resolve("CustomerPortal_1_custom.html"), "Acme portal login");
        // Saves the root dir and the current server.dir before server.dir is pointed at the test
        // home.
        String root = SDDataManager.getInstance().getRootDir();
        String serverDir = System.getProperty("server.dir");
        System.setProperty("server.dir", home.toString());
        SDDataManager.setStandAlone(true);
        try {
            assertEquals("302 /custom/login/CustomerPortal_1_custom.html", get("action=getPortalHtml&portalId=1"));
            assertEquals("200 Acme portal login", server.call("GET", "/custom/login/CustomerPortal_1_custom.html", null, Map.of()));
        } finally {
            // server.dir is set to the saved root dir while setStandAlone runs again. Only
            // afterwards is it restored to its own earlier value, or cleared if it had none.
            System.setProperty("server.dir", root);
            SDDataManager.setStandAlone(true);
            if (serverDir == null) {
                System.clearProperty("server.dir");
            } else {
                System.setProperty("server.dir", serverDir);
            }
        }
    }

    @Test
    void requestWithoutLoginNeedsTheCaptcha() throws Exception {
        String input = "{\"portalId\":1,\"captcha_text\":\"%s\",\"email_id\":\"jane@acme.test\",\"subject\":\"Mail down\"}";
        // The captcha servlet answers the text itself after "200 ". It is requested for the form
        // name submit_request and sent back as captcha_text.
        String captcha = server.call("GET", "/servlets/CaptchaServlet?form=submit_request", null, Map.of()).substring(4);
        // A POST, so input_data travels in the form body rather than the URL.
        JSONObject added = new JSONObject(server.call("POST", "/servlets/AjaxPortalServlet?action=submitRequest", null, Map.of("input_data", String.format(input, captcha))).substring(4));
        assertEquals("{\"name\":\"Jane\",\"id\":\"3\"}", added.getJSONObject("request").getJSONObject("requester").toString());
        assertEquals("Acme", added.getJSONObject("request").getJSONObject("account").getString("name"));
        // The captcha is used up.
        assertEquals("200 {\"ERRORMSG\":\"sdp.admin.custom.security.account.lock.invalid.captcha\"}",
                server.call("POST", "/servlets/AjaxPortalServlet?action=submitRequest", null, Map.of("input_data", String.format(input, captcha))));
    }

    @Test
    void selfRegistrationAddsAContactAwaitingApprovalAndUsesUpItsCaptcha() throws Exception {
        String input = "{\"portalId\":1,\"captcha_text\":\"%s\",\"email_id\":\"new@acme.test\",\"name\":\"Newbie\"}";
        // A captcha fetched for the register form is spent by the first registration below.
        String captcha = server.call("GET", "/servlets/CaptchaServlet?form=register", null, Map.of()).substring(4);
        JSONObject user = new JSONObject(server.call("POST", "/servlets/AjaxPortalServlet?action=register", null, Map.of("input_data", String.format(input, captcha))).substring(4)).getJSONObject("user");
        assertEquals("UNAPPROVED", user.getString("org_user_status"));
        assertEquals("200 {\"ERRORMSG\":\"sdp.admin.custom.security.account.lock.invalid.captcha\"}",
                server.call("POST", "/servlets/AjaxPortalServlet?action=register", null, Map.of("input_data", String.format(input, captcha))));
        // A fresh captcha, so the second refusal is about the address already registered and not
        // about the captcha.
        captcha = server.call("GET", "/servlets/CaptchaServlet?form=register", null, Map.of()).substring(4);
        assertEquals("200 {\"ERRORMSG\":\"sdp.customerportal.register.email.exists\"}",
                server.call("POST", "/servlets/AjaxPortalServlet?action=register", null, Map.of("input_data", String.format(input, captcha))));
    }
}
