/*
 * Checks the data handlers as the running server applies them to V3 adds, plus one handler called
 * directly. A new account is mapped to its admin technician. A new site gets a General department
 * with its CI chain and the technicians of its account. An LDAP domain is mapped to the account
 * given by persistentAccountId and its name kept in AllDomainInfo. The direct call sets the thread
 * context that the handler reads the account and request from, then clears it so later tests do
 * not see it.
 */
package com.adventnet.mspdesk.persistence;

import static com.adventnet.mspdesk.server.TestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The 001 data handlers as the program runs them: V3 adds of the started program pass the interceptor chain to the handlers of conf/data-handlers.xml. */
class MSPDataHandlersTest {
    /**
     * Static because JUnit creates it for the BeforeAll method that starts the server.
     */
    @TempDir
    static Path home;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // Users 201 and 202 get role 19, and user 203 gets role 1. The tests below map only 201
        // explicitly.
        server = new TestServer(home);
        // admin holds ViewAssociatedAccountData (role 19) in the sample data.
        TestServer.sql("INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (201, 'Tech'), (202, 'Other'), (203, 'Plain');"
                + " INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (201, 201, 'tech'), (202, 202, 'other'), (203, 203, 'plain');"
                + " INSERT INTO AaaAccount (ACCOUNT_ID, LOGIN_ID) VALUES (201, 201), (202, 202), (203, 203);"
                + " INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (201, 19), (202, 19), (203, 1);"
                + " INSERT INTO PortalUsers (ID, USERID, HELPDESKID) VALUES (201, 201, 1), (202, 202, 1), (203, 203, 1)");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * The nanoTime suffix keeps account names distinct, since every test shares one server.
     */
    static long account() throws Exception {
        return server.v3("POST", "account", null, "admin", "{\"name\":\"Account " + System.nanoTime() + "\"}");
    }

    @Test
    void aNewAccountIsGivenToTheAdminsWhoViewAssociatedAccountData() throws Exception {
        long account = account();
        // Exactly one row is expected, for user 2 in both columns, so none of the inserted users
        // is mapped by the add itself.
        assertEquals(List.of(List.of(2L, 2L)), rows("SELECT TECHNICIANID, TECHNICIANID_AUTOID FROM TechnicianAccountMapping WHERE ACCOUNTID = ?", account));
    }

    @Test
    void aNewSiteGetsTheGeneralDepartmentAndTheTechniciansOfItsAccount() throws Exception {
        long account = account();
        // RETURNING 1 gives the insert a result row for rows() to read.
        rows("INSERT INTO TechnicianAccountMapping (TECHNICIANID, ACCOUNTID) VALUES (201, ?) RETURNING 1", account);
        long site = server.v3("POST", "site", null, "admin", "{\"name\":\"HQ\",\"account\":{\"id\":\"" + account + "\"}}", "persistentAccountId", "" + account);
        // One joined row proves the whole chain: department, CI of type 1 on the same site, its
        // DepartmentCI and BaseElement rows, and the site's account mapping.
        assertEquals(List.of(List.of("General", "General", 1L, account)), rows("SELECT d.DEPTNAME, c.CINAME, c.CITYPEID, a.ACCOUNTID FROM DepartmentDefinition d"
                + " JOIN PortalDepartments p ON p.DEPTID = d.DEPTID JOIN CI c ON c.CIID = p.CIID AND c.SITEID = d.SITEID JOIN DepartmentCI dc ON dc.CIID = c.CIID"
                + " JOIN BaseElement b ON b.CIID = c.CIID JOIN AccountSiteMapping a ON a.SITEID = d.SITEID WHERE d.SITEID = ?", site));
        // User 2 comes from the account's creation and user 201 from the insert above; both are
        // given the site.
        assertEquals(List.of(List.of(2L), List.of(201L)), rows("SELECT USERID FROM UserSiteMapping WHERE SITEID = ? ORDER BY 1", site));
    }

    @Test
    void anLdapDomainIsMappedToTheAccountAndItsNameKeptInAllDomainInfo() throws Exception {
        long account = account();
        long ldap = server.v3("POST", "ldap_domain", null, "admin", "{\"name\":\"ldap.example\"}", "persistentAccountId", "" + account);
        assertEquals(List.of(List.of(account)), rows("SELECT ACCOUNTID FROM LDAPAccountMapping WHERE LDAPID = ?", ldap));
        // The rename is sent without persistentAccountId.
        server.v3("PUT", "ldap_domain", ldap, "admin", "{\"name\":\"ldap2.example\"}");
        // The LDAP row is the one that has this LDAP_ID and no AD_ID.
        assertEquals(List.of(List.of("ldap2.example")), rows("SELECT DOMAIN_NAME FROM AllDomainInfo WHERE LDAP_ID = ? AND AD_ID IS NULL", ldap));
    }

    @Test
    void theDomainMappingHandlerMapsANewDomainToTheThreadAccountAndTheSelectedOnes() throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getParameter("selectedAccounts")).thenReturn("6#----#7");
        HashMap context = new HashMap();
        // Key "1" holds the current account as text, and key "15" holds the request the handler
        // reads selectedAccounts from.
        context.put("1", "5");
        context.put("15", request);
        MSPThreadLocal.set(context);
        try {
            DataObject dobj = new WritableDataObject();
            Row domain = new Row("DomainInfo");
            domain.set("DOMAINNAME", "CORP");
            dobj.addRow(domain);
            // The handler adds its mapping rows to the same data object it is given.
            new DomainAccountMappingHandler().handleDataObject(dobj);
            Row mapping = dobj.getRow("DomainAccountMapping");
            // assertSame requires the very object held by the domain row's DOMAINID, not an equal
            // copy.
            assertSame(domain.get("DOMAINID"), mapping.get("DOMAINID"));
            // The account text "5" arrives as the Long 5.
            assertEquals(5L, mapping.get("ACCOUNTID"));
            Iterator shared = dobj.getRows("SharedDomainAccMapping");
            assertEquals(6L, ((Row) shared.next()).get("ACCOUNTID"));
            assertEquals(7L, ((Row) shared.next()).get("ACCOUNTID"));
            assertFalse(shared.hasNext());
        } finally {
            // Cleared in finally so that a failure above cannot leave the context for other tests.
            MSPThreadLocal.set(null);
        }
    }
}
