/*
 * Drives the Select2 dropdown servlet end to end against a single TestServer, which is started in
 * a temporary home before all tests and stopped after them. Each test posts a JSON "params" form
 * field through select() as a chosen login and compares the whole "status body" answer. The
 * "module" in params picks the dropdown, while query parameters such as WF_ACCOUNTID,
 * accountsList, searchText and callback narrow the rows or wrap the JSON in a callback call.
 * Database rows and the session are shared across tests, and nothing here undoes the inserted
 * preference or the sign-out.
 */
package com.adventnet.mspdesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mspdesk.server.TestServer;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dropdowns of 017_adventnet's Select2 servlet, through the built MSPSelect2Servlet at /servlets/Select2Servlet, on the sample data. */
class MSPSelect2ServletTest {
    /**
     * Static so that JUnit makes one directory for the whole class and the single server can live
     * in it.
     */
    @TempDir
    static Path home;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(home);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Sends one form field, "params", holding the JSON. The query is appended to the path as it
     * stands, so it must be empty or start with "?". A null login makes the call without signing
     * in.
     */
    private static String select(String login, String query, String params) throws Exception {
        Map<String, String> form = new LinkedHashMap<>();
        form.put("params", params);
        return server.call("POST", "/servlets/Select2Servlet" + query, login, form);
    }

    @Test
    void groupsOfAllAccountsButTheRestrictedOnesAndAllGroupsThroughTheBase() throws Exception {
        // Given restrictAccountIds and restrictSiteIds, the answer is a bare array of name/id
        // objects with numeric ids, and groups 3 and 4 are left out. Given selectAllGroups and a
        // callback, the answer switches to the pagination/results shape with string ids, lists all
        // four groups in id order, and is wrapped as cb(...).
        assertEquals("200 [{\"name\":\"Acme Desk\",\"id\":2},{\"name\":\"MSP Network\",\"id\":1}]",
                select("admin", "", "{\"module\":\"group\",\"restrictAccountIds\":\"3\",\"restrictSiteIds\":\"22\"}"));
        assertEquals("200 cb({\"pagination\":{\"more\":false},\"results\":[{\"id\":\"1\",\"text\":\"MSP Network\"},{\"id\":\"2\",\"text\":\"Acme Desk\"},"
                + "{\"id\":\"3\",\"text\":\"Acme Field\"},{\"id\":\"4\",\"text\":\"Globex Desk\"}]})",
                select("admin", "?callback=cb", "{\"module\":\"group\",\"selectAllGroups\":true}"));
    }

    @Test
    void sitesOfAnAccountOrOfAllWithTheAllSitesEntryFirst() throws Exception {
        // WF_ACCOUNTID=0 with showAllSite puts the -1 entry first and labels each site "account,
        // site". Restricting account 1 leaves out site 11, which does appear in the custom-filter
        // list below.
        assertEquals("200 cb([{\"id\":-1,\"text\":\"-- All Sites --\"},{\"id\":21,\"text\":\"Acme, Acme East\"},{\"id\":22,\"text\":\"Acme, Acme West\"},"
                + "{\"id\":31,\"text\":\"Globex, Globex Main\"}])",
                select("admin", "?WF_ACCOUNTID=0&callback=cb", "{\"module\":\"site\",\"showAllSite\":true,\"restrictAccountIds\":\"1\"}"));
        // For a single account, the sites carry bare names and come without the "All Sites" entry
        // or any wrapping.
        assertEquals("200 [{\"id\":21,\"text\":\"Acme East\"},{\"id\":22,\"text\":\"Acme West\"}]", select("admin", "?WF_ACCOUNTID=2", "{\"module\":\"site\"}"));
    }

    @Test
    void autoActionSitesAreAnsweredWithTheCallbackOnlyWhenOneIsGiven() throws Exception {
        // With two accounts, searchText "w" keeps only site 22, and the label carries the account
        // name. With one account (next assert) both of its sites come back with bare names.
        assertEquals("200 {\"pagination\":{\"more\":false},\"results\":[{\"id\":\"22\",\"text\":\"Acme, Acme West\"}]}",
                select("admin", "?accountsList=2,3&searchText=w", "{\"module\":\"site\",\"forautoaction\":true}"));
        assertEquals("200 {\"pagination\":{\"more\":false},\"results\":[{\"id\":\"21\",\"text\":\"Acme East\"},{\"id\":\"22\",\"text\":\"Acme West\"}]}",
                select("admin", "?accountsList=2", "{\"module\":\"site\",\"forautoaction\":true}"));
        assertEquals("200 cb({\"pagination\":{\"more\":false},\"results\":[{\"id\":\"22\",\"text\":\"Acme, Acme West\"}]})",
                select("admin", "?accountsList=2,3&searchText=w&callback=cb", "{\"module\":\"site\",\"forautoaction\":true}"));
    }

    @Test
    void accountsArePagedAndARequesterSeesOnlyTheirs() throws Exception {
        // "AC" matches account 2 regardless of case.
        assertEquals("200 [{\"id\":2,\"text\":\"Acme\"}]", select("admin", "?searchText=AC", "{\"module\":\"account\"}"));
        // The requester login gets only account 2, even though there is no search text.
        assertEquals("200 [{\"id\":2,\"text\":\"Acme\"}]", select("jane", "", "{\"module\":\"account\"}"));
    }

    @Test
    void supportGroupsOfTheSiteGivenOrOfTheDashboardPreference() throws Exception {
        // siteId "0" gives all support groups of account 2; with a callback the same body is only
        // wrapped.
        assertEquals("200 {\"pagination\":{\"more\":false},\"results\":[{\"id\":\"2\",\"text\":\"Acme Desk\"},{\"id\":\"3\",\"text\":\"Acme Field\"}]}",
                select("admin", "?WF_ACCOUNTID=2", "{\"module\":\"supportGroup\",\"siteId\":\"0\"}"));
        assertEquals("200 cb({\"pagination\":{\"more\":false},\"results\":[{\"id\":\"2\",\"text\":\"Acme Desk\"},{\"id\":\"3\",\"text\":\"Acme Field\"}]})",
                select("admin", "?WF_ACCOUNTID=2&callback=cb", "{\"module\":\"supportGroup\",\"siteId\":\"0\"}"));
        // Stores site 22 as user 2's dashboard site. ON CONFLICT DO NOTHING lets a rerun pass, and
        // the row is not removed afterwards.
        TestServer.sql("INSERT INTO UserPreference VALUES (2, 'DASHBOARD-SITE', '22') ON CONFLICT DO NOTHING");
        // With no siteId in params, the stored preference narrows the groups to those of site 22.
        assertEquals("200 {\"pagination\":{\"more\":false},\"results\":[{\"id\":\"3\",\"text\":\"Acme Field\"}]}",
                select("admin", "?WF_ACCOUNTID=2", "{\"module\":\"supportGroup\"}"));
    }

    @Test
    void siteCustomFilterStartsWithAllMySites() throws Exception {
        // The "$(my_site)" placeholder comes first, followed by every site with account-prefixed
        // labels, including site 11.
        assertEquals("200 {\"pagination\":{\"more\":false},\"results\":[{\"id\":\"$(my_site)\",\"text\":\"All My Sites\"},{\"id\":\"11\",\"text\":\"MSP Org, Head Office\"},"
                + "{\"id\":\"21\",\"text\":\"Acme, Acme East\"},{\"id\":\"22\",\"text\":\"Acme, Acme West\"},{\"id\":\"31\",\"text\":\"Globex, Globex Main\"}]}",
                select("admin", "", "{\"module\":\"customfilter_site\"}"));
        // A search text drops the placeholder and matches "main" regardless of case.
        assertEquals("200 {\"pagination\":{\"more\":false},\"results\":[{\"id\":\"31\",\"text\":\"Globex, Globex Main\"}]}",
                select("admin", "?searchText=main", "{\"module\":\"customfilter_site\"}"));
    }

    @Test
    void usersOfTheListedAccounts() throws Exception {
        // Approvers of account 2 for a Request; a user without an email comes back with a JSON
        // null.
        assertEquals("200 [{\"email_id\":null,\"name\":\"Admin\",\"id\":\"2\"},{\"email_id\":\"jane@acme.test\",\"name\":\"Jane\",\"id\":\"3\"}]",
                select("admin", "?fromModule=Request&WF_ACCOUNTID=2", "{\"module\":\"user\",\"entityName\":\"approvers\"}"));
        assertEquals("200 [{\"email_id\":\"gus@globex.test\",\"name\":\"Gus\",\"id\":\"4\"}]", select("admin", "?fromModule=MSP_Request&WF_ACCOUNTID=3", "{\"module\":\"user\"}"));
    }

    @Test
    void userPickerBranches() throws Exception {
        // A requester is offered no technicians; approvers without an account are those of the MSP organization.
        assertEquals("200 [{\"email_id\":\"jane@acme.test\",\"name\":\"Jane\",\"id\":\"3\"}]",
                select("jane", "?fromModule=Request&WF_ACCOUNTID=2", "{\"module\":\"user\",\"entityName\":\"approvers\"}"));
        assertEquals("200 [{\"email_id\":null,\"name\":\"Admin\",\"id\":\"2\"}]", select("admin", "?fromModule=Request", "{\"module\":\"user\",\"entityName\":\"approvers\"}"));
        // An empty account list offers nobody; all accounts go to the base, which lists every user.
        assertEquals("200 []", select("admin", "?fromModule=forAutoAction&accountsList=", "{\"module\":\"user\"}"));
        // substring(4) strips the "200 " prefix so that only the JSON array is parsed and counted.
        assertEquals(4, new org.json.JSONArray(select("admin", "?fromModule=Survey&accountsList=2&surveyAllAccounts=true", "{\"module\":\"user\"}").substring(4)).length());
    }

    @Test
    void noAnswerWithoutSignIn() throws Exception {
        // Clears the session shared by every later call on this server.
        server.signOut();
        // Only the status code is compared, so the body of the refusal does not matter.
        assertEquals("401", select(null, "", "{\"module\":\"group\"}").substring(0, 3));
    }
}
