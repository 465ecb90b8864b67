/*
 * Checks MSPSolutionUtil from getInstance() against the Sample004 server, which is started once
 * per class and never reloaded. Tests that add rows therefore use ON CONFLICT, and several remove
 * what they added. The calling user comes from MDHThreadLocal. For the details page, a mocked
 * HttpServletRequest is placed in MSPThreadLocal under key "15". Both thread locals are cleared
 * after each test. Other tests go through the server's HTTP API with server.call, and its replies
 * have their first four characters cut off before JSON parsing.
 */
package com.adventnet.servicedesk.kbase.util;

import static com.adventnet.mspdesk.Sample004.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.adventnet.mspdesk.Sample004;
import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.servicedesk.kbase.form.MSPSolutionForm;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.mdh.MDHThreadLocal;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Solutions with their accounts, their access, approvers, input and the accounts going inactive. */
class MSPSolutionUtilTest {
    @TempDir
    static Path home;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = Sample004.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        Sample004.stop(server);
    }

    @AfterEach
    void thread() {
        // Clearing both thread locals keeps a user id or a mocked request from reaching the next
        // test.
        MDHThreadLocal.clear();
        MSPThreadLocal.set(null);
    }

    private static MSPSolutionUtil util() {
        return MSPSolutionUtil.getInstance();
    }

    @Test
    void aSolutionsDetailsNameItsAccountsForTheFormAndThePage() throws Exception {
        // Solution 1 gets account 3 in addition to its sample mapping.
        TestServer.sql("INSERT INTO SolutionAccountMapping (SOLUTIONID, ACCOUNTID) VALUES (1, 3) ON CONFLICT DO NOTHING");
        MDHThreadLocal.setUserId(2L);
        HttpServletRequest page = mock(HttpServletRequest.class);
        HashMap context = new HashMap();
        // The mocked request sits under key "15" of the thread map, where getSolutionDetails finds
        // it to set page attributes.
        context.put("15", page);
        MSPThreadLocal.set(context);
        MSPSolutionForm form = (MSPSolutionForm) util().getSolutionDetails(1L);
        assertEquals("Restart the spooler", form.getTitle());
        // Account names are joined with a comma and a space, and the same string goes to the page
        // attribute.
        assertEquals("Acme, Globex", form.getAccounts());
        // Set by both of MSPSolutionUtil's getSolutionDetails, the platform's going through the other.
        verify(page, atLeastOnce()).setAttribute("__msp__module", "Solution");
        verify(page, atLeastOnce()).setAttribute("solutionAccounts", "Acme, Globex");
        // Removes the mapping added above, since the database is shared across tests.
        TestServer.sql("DELETE FROM SolutionAccountMapping WHERE SOLUTIONID = 1 AND ACCOUNTID = 3");
        // A solution of no account keeps the form's accounts unset.
        assertEquals(null, ((MSPSolutionForm) util().getSolutionDetails(2L)).getAccounts());
    }

    /** The platform's solution details read the solution's rows and fill the form through the protected hook, which MSPSolutionUtil extends. */
    @Test
    void theDetailsPageFillsTheFormThroughTheHookOfTheSolutionsRows() throws Exception {
        TestServer.sql("INSERT INTO SolutionAccountMapping (SOLUTIONID, ACCOUNTID) VALUES (1, 2) ON CONFLICT DO NOTHING");
        MDHThreadLocal.setUserId(2L);
        List<Object> hooked = new java.util.ArrayList<>();
        // The anonymous subclass overrides the protected hook and calls super first, so what it
        // records is what the real hook filled.
        MSPSolutionUtil util = new MSPSolutionUtil() {
            protected com.adventnet.servicedesk.kbase.form.SolutionForm getSolutionDetails(com.adventnet.persistence.DataObject kbDO,
                    com.adventnet.servicedesk.kbase.form.SolutionForm form, Long solutionID) throws Exception {
                com.adventnet.servicedesk.kbase.form.SolutionForm filled = super.getSolutionDetails(kbDO, form, solutionID);
                hooked.add(kbDO.getFirstValue("Solution", "TITLE"));
                hooked.add(((MSPSolutionForm) filled).getAccounts());
                return filled;
            }
        };
        // The public one-argument method reaches the overridden hook through ordinary dynamic
        // dispatch.
        util.getSolutionDetails(1L);
        // The hook ran exactly once, recording the title from the solution's rows and then the
        // form's accounts.
        assertEquals(List.of("Restart the spooler", "Acme"), hooked);
    }

    @Test
    void theSolutionsOfAnAccountComeThroughItsUserGroups() throws Exception {
        // Puts solution 2 in user group 3, which account 1 then reaches.
        TestServer.sql("INSERT INTO SolutionUGMapping (SOLUTIONID, USERGROUPID) VALUES (2, 3) ON CONFLICT DO NOTHING");
        MDHThreadLocal.setUserId(2L);
        // Each account's solutions come back as a set of ids: account 2 gets solution 1 and
        // account 1 gets solution 2.
        assertEquals(Set.of(1L), util().getSolutionsForAccount(2L));
        assertEquals(Set.of(2L), util().getSolutionsForAccount(1L));
        // All accounts, for an admin: every solution whatever its groups.
        assertEquals(Set.of(1L, 2L), util().getSolutionsForAccount(0L));
        // Removes the group mapping added above.
        TestServer.sql("DELETE FROM SolutionUGMapping WHERE SOLUTIONID = 2");
    }

    @Test
    void salesRepsMayNotReadSolutionsAndOnlyPermittedUsersGetASummary() throws Exception {
        MDHThreadLocal.setUserId(3L);
        // User 3 can read solutions until its TYPEID is changed, after which the check fails; the
        // type is then set back.
        assertTrue(util().checkRequesterCanAccessSolution());
        TestServer.sql("UPDATE SDUser SET TYPEID = 3 WHERE USERID = 3");
        assertFalse(util().checkRequesterCanAccessSolution());
        TestServer.sql("UPDATE SDUser SET TYPEID = 1 WHERE USERID = 3");
        String summary = server.call("GET", "/api/v3/solution/1/summary", "tess", Map.of());
        // substring(4) drops the four-character prefix so the rest parses as JSON.
        assertEquals("Restart the spooler", new JSONObject(summary.substring(4)).getJSONObject("summary").getString("title"));
        // The second login is refused: the reply carries an error status code instead of a
        // summary.
        assertTrue(server.call("GET", "/api/v3/solution/1/summary", "jane", Map.of()).contains("\"status_code\":4002"));
    }

    @Test
    void theApproversOfASolutionAreTheTechniciansOfItsAccountsWithTheRole() throws Exception {
        // Role 40 is created and granted to user 5.
        TestServer.sql("INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (40, 'SolutionsApprove') ON CONFLICT DO NOTHING; INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (5, 40) ON CONFLICT DO NOTHING");
        Map approvers = util().getTechniciansWithSolutionsApproveRole(1L);
        // The map is keyed by user id, and each value is a map of that technician's details such
        // as EMAILID.
        assertEquals(Set.of(5L), approvers.keySet());
        assertEquals("tess@msp.example", ((Map) approvers.get(5L)).get("EMAILID"));
        // Solution 2 yields an empty map.
        assertTrue(util().getTechniciansWithSolutionsApproveRole(2L).isEmpty());
    }

    @Test
    void superUserGroupsStayOutOfASolutionsInput() throws Exception {
        String reply = server.call("POST", "/api/v3/solution", "admin", Map.of("input_data",
                "{\"solution\":{\"title\":\"VPN\",\"user_group_mapping\":[{\"id\":\"1\"},{\"name\":\"All Staff\"}]}}"));
        long id = new JSONObject(reply.substring(4)).getJSONObject("solution").getLong("id");
        assertEquals(List.of(List.of(1L)), TestServer.rows("SELECT USERGROUPID FROM SolutionUGMapping WHERE SOLUTIONID = ?", id));
        // A solution given only group 2 ends with no group mapping.
        server.call("POST", "/api/v3/solution", "admin", Map.of("input_data", "{\"solution\":{\"title\":\"Staff only\",\"user_group_mapping\":[{\"id\":\"2\"}]}}"));
        assertEquals(0L, value("SELECT COUNT(*) FROM SolutionUGMapping m JOIN Solution s ON s.SOLUTIONID = m.SOLUTIONID WHERE s.TITLE = 'Staff only'"));
        // Deletes mappings before solutions for every SOLUTIONID of 100 or more, the range this
        // cleanup expects the created solutions to occupy.
        TestServer.sql("DELETE FROM SolutionUGMapping WHERE SOLUTIONID >= 100; DELETE FROM Solution WHERE SOLUTIONID >= 100");
    }

    @Test
    void accountsGoingInactiveUnapproveUnsharedSolutionsAndDropTheirProblemsLinks() throws Exception {
        // Solution 1 loses its account-2 mapping and solution 2 is marked for all accounts, then
        // account 2 goes inactive.
        TestServer.sql("DELETE FROM SolutionAccountMapping WHERE SOLUTIONID = 1 AND ACCOUNTID = 2; UPDATE Solution SET ALL_ACCOUNTS = TRUE WHERE SOLUTIONID = 2");
        util().handleAccountInactiveForSolutions(new Long[]{2L});
        // Afterwards solution 1 has STATUSID 2 and the all-accounts solution 2 has 1.
        assertEquals(List.of(List.of(1L, 2L), List.of(2L, 1L)), TestServer.rows("SELECT SOLUTIONID, STATUSID FROM Solution WHERE SOLUTIONID IN (1, 2) ORDER BY 1"));
        // The workaround link from solution 1 to problem 2 remains, while every resolution link is
        // gone.
        assertEquals(List.of(List.of(1L, 2L)), TestServer.rows("SELECT SOLUTIONID, PROBLEMID FROM SolutionToWorkAround"));
        assertEquals(0L, value("SELECT COUNT(*) FROM SolutionToResolution"));
    }
}
