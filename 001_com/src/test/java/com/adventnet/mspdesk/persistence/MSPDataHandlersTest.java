package com.adventnet.mspdesk.persistence;

import static com.adventnet.mspdesk.server.StartedServer.rows;
import static com.adventnet.mspdesk.server.StartedServer.technician;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.mspdesk.server.StartedServer;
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
    @TempDir
    static Path home;
    static StartedServer server;
    static String admin = "admin" + System.nanoTime();
    static long adminId;

    @BeforeAll
    static void start() throws Exception {
        server = StartedServer.start(home);
        adminId = technician(admin, "SDAdmin", "ViewAssociatedAccountData");
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    static long account() throws Exception {
        return server.v3("POST", "account", null, admin, "{\"name\":\"Account " + System.nanoTime() + "\"}");
    }

    @Test
    void aNewAccountIsGivenToTheAdminsWhoViewAssociatedAccountData() throws Exception {
        long plainAdmin = technician("plain" + System.nanoTime(), "SDAdmin");
        long account = account();
        List<List<Object>> mapped = rows("SELECT TECHNICIANID, TECHNICIANID_AUTOID FROM TechnicianAccountMapping WHERE ACCOUNTID = ?", account);
        Object portalUser = rows("SELECT ID FROM PortalUsers WHERE USERID = ?", adminId).get(0).get(0);
        assertTrue(mapped.contains(List.of(adminId, portalUser)));
        assertFalse(mapped.stream().anyMatch(row -> row.get(0).equals(plainAdmin)));
    }

    @Test
    void aNewSiteGetsTheGeneralDepartmentAndTheTechniciansOfItsAccount() throws Exception {
        long account = account();
        long tech = technician("tech" + System.nanoTime(), "ViewAssociatedAccountData");
        long other = technician("other" + System.nanoTime(), "ViewAssociatedAccountData");
        rows("INSERT INTO TechnicianAccountMapping (TECHNICIANID, ACCOUNTID) VALUES (?, ?)", tech, account);
        long site = server.v3("POST", "site", null, admin, "{\"name\":\"HQ\",\"account\":{\"id\":\"" + account + "\"}}", "persistentAccountId", "" + account);
        assertEquals(List.of(List.of("General", "General", 1L, account)), rows("SELECT d.DEPTNAME, c.CINAME, c.CITYPEID, a.ACCOUNTID FROM DepartmentDefinition d"
                + " JOIN PortalDepartments p ON p.DEPTID = d.DEPTID JOIN CI c ON c.CIID = p.CIID AND c.SITEID = d.SITEID JOIN DepartmentCI dc ON dc.CIID = c.CIID"
                + " JOIN BaseElement b ON b.CIID = c.CIID JOIN AccountSiteMapping a ON a.SITEID = d.SITEID WHERE d.SITEID = ?", site));
        List<List<Object>> users = rows("SELECT USERID FROM UserSiteMapping WHERE SITEID = ?", site);
        assertTrue(users.contains(List.of(adminId)) && users.contains(List.of(tech)));
        assertFalse(users.contains(List.of(other)));
    }

    @Test
    void anLdapDomainIsMappedToTheAccountAndItsNameKeptInAllDomainInfo() throws Exception {
        long account = account();
        long ldap = server.v3("POST", "ldap_domain", null, admin, "{\"name\":\"ldap.example\"}", "persistentAccountId", "" + account);
        assertEquals(List.of(List.of(account)), rows("SELECT ACCOUNTID FROM LDAPAccountMapping WHERE LDAPID = ?", ldap));
        server.v3("PUT", "ldap_domain", ldap, admin, "{\"name\":\"ldap2.example\"}");
        assertEquals(List.of(List.of("ldap2.example")), rows("SELECT DOMAIN_NAME FROM AllDomainInfo WHERE LDAP_ID = ? AND AD_ID IS NULL", ldap));
    }

    @Test
    void theDomainMappingHandlerMapsANewDomainToTheThreadAccountAndTheSelectedOnes() throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getParameter("selectedAccounts")).thenReturn("6#----#7");
        HashMap context = new HashMap();
        context.put("1", "5");
        context.put("15", request);
        MSPThreadLocal.set(context);
        try {
            DataObject dobj = new WritableDataObject();
            Row domain = new Row("DomainInfo");
            domain.set("DOMAINNAME", "CORP");
            dobj.addRow(domain);
            new DomainAccountMappingHandler().handleDataObject(dobj);
            Row mapping = dobj.getRow("DomainAccountMapping");
            assertSame(domain.get("DOMAINID"), mapping.get("DOMAINID"));
            assertEquals(5L, mapping.get("ACCOUNTID"));
            Iterator shared = dobj.getRows("SharedDomainAccMapping");
            assertEquals(6L, ((Row) shared.next()).get("ACCOUNTID"));
            assertEquals(7L, ((Row) shared.next()).get("ACCOUNTID"));
            assertFalse(shared.hasNext());
        } finally {
            MSPThreadLocal.set(null);
        }
    }
}
