package com.adventnet.servicedesk.tools;

import static com.adventnet.mspdesk.server.StartedServer.rows;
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

import com.adventnet.mspdesk.server.StartedServer;
import com.adventnet.mspdesk.server.StartedServer.Reply;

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
    static StartedServer server;
    static String admin = "admin" + System.nanoTime();

    @BeforeAll
    static void start() throws Exception {
        server = StartedServer.start(home);
        StartedServer.technician(admin, "SDAdmin");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /** The cookies of the reply, name to value ("" for an expired one). */
    static Map<String, String> cookies(Reply reply) {
        return reply.cookies().stream().filter(c -> !c.startsWith("JSESSIONID"))
                .collect(Collectors.toMap(c -> c.substring(0, c.indexOf('=')), c -> c.contains("Max-Age=0") ? "" : c.substring(c.indexOf('=') + 1, c.indexOf(';'))));
    }

    static String session(Reply reply) {
        return reply.cookies().stream().filter(c -> c.startsWith("JSESSIONID")).findFirst().get().split(";")[0];
    }

    static long requester(String login, long account) throws Exception {
        long user = (Long) rows("INSERT INTO AaaUser (FIRST_NAME) VALUES (?) RETURNING USER_ID", login).get(0).get(0);
        rows("INSERT INTO AaaLogin (USER_ID, NAME) VALUES (?, ?)", user, login);
        rows("INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (?, ?)", user, account);
        return user;
    }

    @Test
    void aRequestToAnAccountsLoginUrlGetsThatAccountsCookies() throws Exception {
        String url = "acme" + System.nanoTime();
        long account = server.v3("POST", "account", null, admin, "{\"name\":\"" + url + "\",\"loginurl\":\"" + url + "\",\"log_logo\":\"/l.png\",\"head_logo\":\"/h.png\"}");
        Reply first = server.call("GET", "/" + url, new String[0]);
        assertEquals(Map.of("cli", "" + account, "limg", "/l.png", "himg", "/h.png", "oname", url), cookies(first));
        assertEquals(Map.of(), cookies(server.call("GET", "/" + url, new String[]{"Cookie: " + session(first)})));
        assertEquals(Map.of(), cookies(server.call("GET", "/servlets/SDServerStatusServlet", new String[0])));
    }

    @Test
    void aSignedInRequesterGetsTheCookiesOfItsOwnAccountOnce() throws Exception {
        String login = "req" + System.nanoTime();
        long account = server.v3("POST", "account", null, admin, "{\"name\":\"" + login + "\",\"log_logo\":\"/own.png\"}");
        requester(login, account);
        Reply signIn = server.call("GET", "/api/v3/request", new String[]{"X-Login-Name: " + login});
        String[] session = {"Cookie: " + session(signIn)};
        assertEquals(Map.of("cli", "" + account, "limg", "/own.png", "himg", "", "oname", ""), cookies(server.call("GET", "/api/v3/request", session)));
        assertEquals(Map.of(), cookies(server.call("GET", "/api/v3/request", session)));
    }

    @Test
    void aRequesterOfARemovedAccountHasTheAccountCookiesCleared() throws Exception {
        String login = "gone" + System.nanoTime();
        requester(login, -1);
        Reply signIn = server.call("GET", "/api/v3/request", new String[]{"X-Login-Name: " + login});
        Reply next = server.call("GET", "/api/v3/request", new String[]{"Cookie: " + session(signIn)});
        assertEquals(Map.of("cli", "", "limg", "", "himg", "", "oname", ""), cookies(next));
    }

    @Test
    void aSessionThatOnlyPollsEndsAfterItsMaxInactiveInterval() throws Exception {
        Map<String, Object> attributes = new HashMap<>();
        HttpSession session = mock(HttpSession.class);
        when(session.getMaxInactiveInterval()).thenReturn(0);
        when(session.getAttribute(anyString())).thenAnswer(a -> attributes.get(a.getArgument(0)));
        doAnswer(a -> attributes.put(a.getArgument(0), a.getArgument(1))).when(session).setAttribute(anyString(), any());
        LoginCookiesValveBase valve = new LoginCookiesValveBase();
        valve.setNext(mock(Valve.class));
        valve.invoke(request("/servlet/getNotifications", session), mock(Response.class));
        assertNotNull(attributes.get("sessionStartTime"));
        verify(session, never()).invalidate();
        valve.invoke(request("/servlet/getNotifications", session), mock(Response.class));
        verify(session).invalidate();
        valve.invoke(request("/WorkOrder.do", session), mock(Response.class));
        assertNull(attributes.get("sessionStartTime"));
    }

    static Request request(String uri, HttpSession session) {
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
