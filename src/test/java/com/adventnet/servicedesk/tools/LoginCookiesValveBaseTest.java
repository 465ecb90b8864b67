/*
 * Checks the account-cookie valve in two ways: end to end over HTTP against a started test server,
 * and directly on an instance fed mocked Catalina requests and sessions. The HTTP helpers send a
 * GET, collect the Set-Cookie headers, reduce them to the four account cookies (cli, limg, himg,
 * oname), and pull out the JSESSIONID so that a second request can reuse the session. The direct
 * tests back the mocked session with a map so that attributes the valve stores survive from one
 * invoke to the next.
 */
package com.adventnet.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.adventnet.mspdesk.server.TestServer;

import java.net.HttpURLConnection;
import java.net.URL;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.catalina.Valve;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The valve that conf/server.xml names, in the pipeline of the started program. */
class LoginCookiesValveBaseTest {
    @TempDir
    static Path home;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // One server is started for the whole class, so accounts created by one test stay for the
        // others.
        server = new TestServer(home);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /** The Set-Cookie headers of a GET with the headers ("Name: value"). */
    static List<String> get(String path, String... headers) throws Exception {
        // Each header is split at its first colon, and the value is trimmed. getResponseCode is
        // what actually sends the request before the headers are read.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + server.port + path).openConnection();
        for (String header : headers) {
            conn.setRequestProperty(header.substring(0, header.indexOf(':')), header.substring(header.indexOf(':') + 1).trim());
        }
        conn.getResponseCode();
        return conn.getHeaderFields().getOrDefault("Set-Cookie", List.of());
    }

    /** The account cookies, name to value ("" for an expired one). */
    static Map<String, String> cookies(List<String> setCookies) {
        // JSESSIONID is dropped. The name is the text before the first '=', and the value runs up
        // to the first ';'. A header with Max-Age=0 maps to "", so an expired cookie and an empty
        // one look the same. Two headers with the same name would make toMap throw.
        return setCookies.stream().filter(c -> !c.startsWith("JSESSIONID"))
                .collect(Collectors.toMap(c -> c.substring(0, c.indexOf('=')), c -> c.contains("Max-Age=0") ? "" : c.substring(c.indexOf('=') + 1, c.indexOf(';'))));
    }

    static String session(List<String> setCookies) {
        // Builds a "Cookie: JSESSIONID=..." header from the first session cookie. It throws
        // NoSuchElementException when the reply set none.
        return "Cookie: " + setCookies.stream().filter(c -> c.startsWith("JSESSIONID")).findFirst().get().split(";")[0];
    }

    @Test
    void aRequestToAnAccountsLoginUrlGetsThatAccountsCookiesOnce() throws Exception {
        // Creating the account returns its id, and that id becomes the value of the cli cookie.
        // oname carries the login URL path.
        long account = server.v3("POST", "account", null, "admin", "{\"name\":\"Initech\",\"loginurl\":\"initech\",\"log_logo\":\"/l.png\",\"head_logo\":\"/h.png\"}");
        List<String> first = get("/initech");
        assertEquals(Map.of("cli", "" + account, "limg", "/l.png", "himg", "/h.png", "oname", "initech"), cookies(first));
        // The same session asking again gets no account cookies, and neither does the status
        // servlet.
        assertEquals(Map.of(), cookies(get("/initech", session(first))));
        assertEquals(Map.of(), cookies(get("/servlets/SDServerStatusServlet")));
    }

    @Test
    void aSignedInRequesterGetsTheCookiesOfItsOwnAccountOnce() throws Exception {
        server.v3("PUT", "account", 2L, "admin", "{\"log_logo\":\"/acme.png\"}");
        // The first request only signs in and opens the session. The cookies are looked for on the
        // next request in that session.
        String session = session(get("/api/v3/request", "X-Login-Name: jane"));
        // himg and oname come back as "", because this account has no head logo or login URL, or
        // they are expired.
        assertEquals(Map.of("cli", "2", "limg", "/acme.png", "himg", "", "oname", ""), cookies(get("/api/v3/request", session)));
        assertEquals(Map.of(), cookies(get("/api/v3/request", session)));
    }

    @Test
    void aRequesterOfARemovedAccountHasTheAccountCookiesCleared() throws Exception {
        // Account 999 is created nowhere here, so the requester's account cannot be found.
        TestServer.sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (301, 'Gone'); INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (301, 301, 'gone');"
                + " INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (301, 999)");
        String session = session(get("/api/v3/request", "X-Login-Name: gone"));
        assertEquals(Map.of("cli", "", "limg", "", "himg", "", "oname", ""), cookies(get("/api/v3/request", session)));
    }

    @Test
    void aSessionThatOnlyPollsEndsAfterItsMaxInactiveInterval() throws Exception {
        Map<String, Object> attributes = new HashMap<>();
        HttpSession session = mock(HttpSession.class);
        // An inactive interval of 1 is what the pushed-back start time below is measured against.
        when(session.getMaxInactiveInterval()).thenReturn(1);
        when(session.getAttribute(anyString())).thenAnswer(a -> attributes.get(a.getArgument(0)));
        doAnswer(a -> attributes.put(a.getArgument(0), a.getArgument(1))).when(session).setAttribute(anyString(), any());
        LoginCookiesValveBase valve = new LoginCookiesValveBase();
        valve.setNext(mock(Valve.class));
        // The first notifications poll stamps sessionStartTime in the session without invalidating
        // it.
        valve.invoke(request("/servlet/getNotifications", session), mock(Response.class));
        assertNotNull(attributes.get("sessionStartTime"));
        verify(session, never()).invalidate();
        // Moving the stamp back by 1000 makes the next poll find the session past its interval,
        // and that poll invalidates it.
        attributes.put("sessionStartTime", (Long) attributes.get("sessionStartTime") - 1000);
        valve.invoke(request("/servlet/getNotifications", session), mock(Response.class));
        verify(session).invalidate();
        // A request that is not a poll removes the stamp.
        valve.invoke(request("/WorkOrder.do", session), mock(Response.class));
        assertNull(attributes.get("sessionStartTime"));
    }

    @Test
    void aSessionThatNeverExpiresIsNotEndedByPolling() throws Exception {
        Map<String, Object> attributes = new HashMap<>();
        HttpSession session = mock(HttpSession.class);
        // A negative interval means the session never expires, so repeated polls must not
        // invalidate it.
        when(session.getMaxInactiveInterval()).thenReturn(-1);
        when(session.getAttribute(anyString())).thenAnswer(a -> attributes.get(a.getArgument(0)));
        doAnswer(a -> attributes.put(a.getArgument(0), a.getArgument(1))).when(session).setAttribute(anyString(), any());
        LoginCookiesValveBase valve = new LoginCookiesValveBase();
        valve.setNext(mock(Valve.class));
        valve.invoke(request("/servlet/getNotifications", session), mock(Response.class));
        valve.invoke(request("/servlet/getNotifications", session), mock(Response.class));
        verify(session, never()).invalidate();
    }

    static Request request(String uri, HttpSession session) {
        // The URI and both servlet paths are the same value, and the context path is "/other". The
        // facade returned by getRequest also answers getServletPath.
        Request request = mock(Request.class);
        HttpServletRequest facade = mock(HttpServletRequest.class);
        when(request.getRequestURI()).thenReturn(uri);
        when(request.getSession()).thenReturn(session);
        when(request.getServletPath()).thenReturn(uri);
        when(request.getServerName()).thenReturn("localhost");
        when(request.getContextPath()).thenReturn("/other");
        when(request.getRequest()).thenReturn(facade);
        when(facade.getServletPath()).thenReturn(uri);
        return request;
    }
}
