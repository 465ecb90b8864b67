/*
 * Drives the login-page servlets anonymously on a server set up by Sample020 for the class,
 * through its call helper with an action and name/value parameters. Results are checked in the
 * database with its column helper. Each test compares the whole reply string, then reads the rows
 * or mails that the request left. GlobalConfig rows and account fields changed during a test are
 * set back in finally blocks, because every test shares one server and database.
 */
package com.adventnet.mspdesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.server.TestServer;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The login page of 020_servlet without sign-in: the one-time password and the password link
 * (LoginAjaxServlet) and the domains of a login name (MSPAjaxDomainServlet at
 * /servlets/AJaxDomainServlet), on examples/sample-data-020.sql.
 */
class LoginAjaxServletTest {
    @TempDir
    static Path home;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = Sample020.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        Sample020.stop(server);
    }

    private static String login(String action, String... params) throws Exception {
        return Sample020.call(server, "GET", "/servlets/LoginAjaxServlet", null, action, params);
    }

    private static String domains(String action, String... params) throws Exception {
        return Sample020.call(server, "GET", "/servlets/AJaxDomainServlet", null, action, params);
    }

    /**
     * Mail bodies to the address with the subject, in MAILID order, so the newest mail is last.
     */
    private static List<Object> mails(String address, String subject) throws Exception {
        return Sample020.column("SELECT DESCRIPTION FROM OutgoingMail WHERE TOADDRESS = ? AND SUBJECT = ? ORDER BY MAILID", address, subject);
    }

    @Test
    void aOneTimePasswordIsKeptAndMailedToTheLoginsUser() throws Exception {
        // The login name is sent in upper case and still matches, since the code is then found
        // under that login's user and mailed to its address.
        assertEquals("200 {\"message\":\"A one-time password has been sent to your mail address.\",\"status\":\"success\"}", login("generateOTP", "loginName", "ANN"));
        // The stored one-time password is read back, so the expected mail text can be built from
        // it.
        Object otp = Sample020.column("SELECT OTP FROM LoginOTP WHERE USERID = 2002").get(0);
        assertEquals(List.of("Dear Ann, your one-time password is " + otp + "."), mails("ann@acme.test", "Your one-time password"));
        assertEquals("200 {\"message\":\"No mail address is known for this login name.\",\"status\":\"failure\"}", login("generateOTP", "loginName", "tina"));
        // A blocked address is mailed nothing: the same answer, and no code is kept.
        TestServer.sql("INSERT INTO BlockedRequester (USERID) VALUES (2002)");
        try {
            assertEquals("200 {\"message\":\"No mail address is known for this login name.\",\"status\":\"failure\"}", login("generateOTP", "loginName", "ann"));
            assertEquals(List.of(), Sample020.column("SELECT OTP FROM LoginOTP WHERE USERID = 2002"));
        } finally {
            TestServer.sql("DELETE FROM BlockedRequester WHERE USERID = 2002");
        }
        // With OTPBasedLogin off the request is refused before any lookup; the finally block turns
        // it back on.
        TestServer.sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'OTPBasedLogin'");
        try {
            assertEquals("200 {\"message\":\"Sign-in with a one-time password is not enabled.\",\"status\":\"failure\"}", login("generateOTP", "loginName", "ann"));
        } finally {
            TestServer.sql("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'OTPBasedLogin'");
        }
    }

    @Test
    void aResetLinkReplacesTheUsersOldOnesAndIsMailed() throws Exception {
        // Two requests in a row, the second with an empty dname; both answer success.
        assertEquals("200 {\"success\":\"0\"}", login("forgotpasswordlink", "userName", "jane"));
        assertEquals("200 {\"success\":\"0\"}", login("forgotpasswordlink", "userName", "jane", "dname", ""));
        List<Object> links = Sample020.column("SELECT UUID FROM PasswordResetLink WHERE USERID = 3");
        // Two mails were sent but one link row is left, so the second request replaced the first
        // link.
        assertEquals(1, links.size(), "the earlier link is deleted");
        List<Object> sent = mails("jane@acme.test", "Reset your password");
        assertEquals(2, sent.size());
        // The newer mail, sent.get(1), links to the UUID of the one remaining row.
        assertTrue(sent.get(1).toString().contains("/ResetPassword.sdmsp?uuid=" + links.get(0) + "\">"), sent.get(1).toString());
        assertTrue(sent.get(1).toString().endsWith("The link expires in 30 minutes."));
        // A login name with a domain name is matched too, and exactly one mail goes to its
        // address.
        assertEquals("200 {\"success\":\"0\"}", login("forgotpasswordlink", "userName", "ann", "dname", "ACMEAD"));
        assertEquals(1, mails("ann@acme.test", "Reset your password").size());
        assertEquals("200 {\"success\":\"0\"}", login("forgotpasswordlink", "userName", "ghost"), "the same answer for no such user");
        assertEquals("200 {\"success\":\"0\"}", login("forgotpasswordlink", "userName", "tina"), "and for a user without a mail address");
        assertEquals(List.of(), Sample020.column("SELECT UUID FROM PasswordResetLink WHERE USERID = 2001"));
    }

    @Test
    void domainsOfALoginNameForTheAccountOfTheLoginPage() throws Exception {
        assertEquals("200 globex.local", domains("searchDomain", "search", "bob"));
        // Adding persistentAccountId to the same search makes the servlet answer the literal text
        // null.
        assertEquals("200 null", server.call("GET", "/servlets/AJaxDomainServlet?action=searchDomain&search=bob&persistentAccountId=2", null, Map.of()));
        assertEquals("200 ACMEAD", domains("searchLocalAuthDomain", "search", "ann"));
        assertEquals("200 ACMEAD|GLOBEXAD", domains("searchDomain"), "no name: the platform's list");
        assertEquals("200 ACMEAD|GLOBEXAD", domains("searchOther", "search", "ann"));
        // With LoginInfo false, the local-auth search answers "Not in Domain" followed by every
        // domain, separated by "|".
        TestServer.sql("UPDATE GlobalConfig SET PARAMVALUE = 'false' WHERE CATEGORY = 'LoginInfo'");
        try {
            assertEquals("200 Not in Domain|ACMEAD|GLOBEXAD|acme.local|globex.local", domains("searchLocalAuthDomain", "search", "ann"));
        } finally {
            TestServer.sql("UPDATE GlobalConfig SET PARAMVALUE = 'true' WHERE CATEGORY = 'LoginInfo'");
        }
    }

    @Test
    void ldapDomainsOfAccountsWithoutALoginPath() throws Exception {
        // With LOGINPAGE set to Non_Reference_Accounts, an account drops out of the domain search
        // once it is given a LOGINURL.
        TestServer.sql("UPDATE GlobalConfig SET PARAMVALUE = 'Non_Reference_Accounts' WHERE CATEGORY = 'LOGINPAGE'");
        try {
            assertEquals("200 globex.local", domains("searchDomain", "search", "bob"));
            TestServer.sql("UPDATE AccountDefinition SET LOGINURL = 'globex' WHERE ORG_ID = 3");
            assertEquals("200 null", domains("searchDomain", "search", "bob"));
        } finally {
            // Both settings are reset in one sql call holding two statements.
            TestServer.sql("UPDATE AccountDefinition SET LOGINURL = NULL WHERE ORG_ID = 3; UPDATE GlobalConfig SET PARAMVALUE = 'All_Accounts' WHERE CATEGORY = 'LOGINPAGE'");
        }
    }
}
