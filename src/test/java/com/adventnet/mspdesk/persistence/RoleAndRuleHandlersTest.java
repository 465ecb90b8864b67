/*
 * Checks the handlers that give role assignments and business rules their account rows, mostly
 * through V3 adds on a started server. A site or department assignment takes the account of its
 * site, and a region assignment gets none. An assignment with no entity value must not block the
 * site assignment added beside it. A rule is mapped to its selected accounts, or to one row with
 * no account. Copied rules read a name-to-accounts map from a request attribute in the thread
 * context, which is cleared before the checks.
 */
package com.adventnet.mspdesk.persistence;

import static com.adventnet.mspdesk.server.TestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The 018 handlers of role assignments and business rules, reached from V3 adds of the started program through the interceptor chain. */
class RoleAndRuleHandlersTest {
    /**
     * Static because JUnit creates it for the BeforeAll method that starts the server.
     */
    @TempDir
    static Path home;
    static TestServer server;
    /**
     * The login that issues every V3 call.
     */
    static String admin = "admin";

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(home);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Creates an org role for the entity type and returns its id.
     */
    long role(String entity) throws Exception {
        return server.v3("POST", "org_role", null, admin, "{\"name\":\"" + entity + " role\",\"entity\":\"" + entity + "\"}");
    }

    /**
     * The entity value is inserted into the JSON unquoted, so numbers go in as they are. The
     * assignment is always for user 3.
     */
    List<List<Object>> accountRowOf(String role, Object entityValue) throws Exception {
        long rumId = server.v3("POST", "role_assignment", null, admin, "{\"user\":{\"id\":\"3\"},\"role\":{\"id\":\"" + role + "\"},\"entity_value\":" + entityValue + "}");
        return rows("SELECT ACCOUNTID FROM RoleToUserAccountMapping WHERE RUMID = ?", rumId);
    }

    /**
     * Returns [account id, site id], with the site created under the account.
     */
    long[] accountAndSite() throws Exception {
        long account = server.v3("POST", "account", null, admin, "{\"name\":\"Roles " + System.nanoTime() + "\"}");
        return new long[]{account, server.v3("POST", "site", null, admin, "{\"name\":\"Site\",\"account\":{\"id\":\"" + account + "\"}}", "persistentAccountId", "" + account)};
    }

    @Test
    void siteAndDepartmentRoleAssignmentsGetTheAccountOfTheirSite() throws Exception {
        long[] accountAndSite = accountAndSite();
        Object dept = rows("SELECT DEPTID FROM DepartmentDefinition WHERE SITEID = ?", accountAndSite[1]).get(0).get(0);
        // The site id itself is the entity value, and its account is expected back.
        assertEquals(List.of(List.of(accountAndSite[0])), accountRowOf("" + role("SITE"), accountAndSite[1]));
        // The department is the one the site handler created for the new site.
        assertEquals(List.of(List.of(accountAndSite[0])), accountRowOf("" + role("DEPARTMENT"), dept));
        // Region 3 has no account, so no row is expected.
        assertEquals(List.of(), accountRowOf("" + role("REGION"), 3));
    }

    @Test
    void anAssignmentWithoutEntityValueDoesNotStopTheSiteAssignmentBesideIt() throws Exception {
        long[] accountAndSite = accountAndSite();
        // Both assignments are added in one data object, bypassing V3, so the handler sees them
        // together.
        DataObject dobj = DataAccess.constructDataObject();
        Row orgRole = new Row("RoleToUserMapping");
        orgRole.set("ROLEID", role("ORGANIZATION"));
        Row siteRole = new Row("RoleToUserMapping");
        siteRole.set("ROLEID", role("SITE"));
        siteRole.set("ENTITYVALUE", accountAndSite[1]);
        dobj.addRow(orgRole);
        dobj.addRow(siteRole);
        DataAccess.add(dobj);
        // Exactly one row is expected, for the site assignment; the organization assignment
        // without a value gets none, and it must not stop the row beside it.
        assertEquals(List.of(List.of(siteRole.get("RUMID"), accountAndSite[0])),
                rows("SELECT RUMID, ACCOUNTID FROM RoleToUserAccountMapping WHERE RUMID IN (?, ?)", orgRole.get("RUMID"), siteRole.get("RUMID")));
    }

    @Test
    void aRuleIsMappedToTheSelectedAccountsOrToNoneInParticular() throws Exception {
        long rule = server.v3("POST", "business_rule", null, admin, "{\"name\":\"VIP\"}", "ruleSelAccounts", "3,4");
        // Each selected account gets its own row, with INACTIVE false.
        assertEquals(List.of(List.of(3L, false), List.of(4L, false)), rows("SELECT ACCOUNTID, INACTIVE FROM RuleAccountMapping WHERE RULEID = ? ORDER BY 1", rule));
        long anyRule = server.v3("POST", "business_rule", null, admin, "{\"name\":\"Any\"}");
        // No selection gives one row with a null account; Arrays.asList allows that null.
        assertEquals(Arrays.asList(Arrays.asList(null, false)), rows("SELECT ACCOUNTID, INACTIVE FROM RuleAccountMapping WHERE RULEID = ?", anyRule));
    }

    @Test
    void copiedRulesTakeTheAccountsCopiedUnderTheirNameElseNone() throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        HashMap copied = new HashMap();
        // Maps rule name to the account text to copy. The entry named Unrelated matches no rule
        // added below, so account 9 is used nowhere.
        copied.put("Copied", "7,8");
        copied.put("Unrelated", "9");
        when(request.getAttribute("copyRuleAccs")).thenReturn(copied);
        HashMap context = new HashMap();
        // Key "17" carries the wrapped request that holds the copyRuleAccs attribute.
        context.put("17", new SDRequestWrapper(request));
        MSPThreadLocal.set(context);
        DataObject dobj = DataAccess.constructDataObject();
        Row copiedRule = new Row("RuleData");
        copiedRule.set("RULENAME", "Copied");
        Row otherRule = new Row("RuleData");
        otherRule.set("RULENAME", "Other");
        dobj.addRow(copiedRule);
        dobj.addRow(otherRule);
        try {
            DataAccess.add(dobj);
        } finally {
            // Cleared in finally, before the checks, so a failed add cannot leave the context set.
            MSPThreadLocal.set(null);
        }
        assertEquals(List.of(List.of(7L), List.of(8L)), rows("SELECT ACCOUNTID FROM RuleAccountMapping WHERE RULEID = ? ORDER BY 1", copiedRule.get("RULEID")));
        // A rule with no entry under its name falls back to one account-less row.
        assertEquals(Arrays.asList(Arrays.asList((Object) null)), rows("SELECT ACCOUNTID FROM RuleAccountMapping WHERE RULEID = ?", otherRule.get("RULEID")));
    }
}
