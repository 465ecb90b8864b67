/*
 * Drives the account, site, advisory, attachment, metadata and department endpoints of one
 * AccountsServer started for the whole class. Calls go out as admin, tess or jane, and each result
 * is checked either by the failure code from failure() or by rows read back with q(). All tests
 * share the server's database, so rows that one test adds stay for the tests after it.
 */
package com.calvodex.sdpod.v3api.utils.account;

import static com.calvodex.sdpod.v3api.AccountsServer.failure;
import static com.calvodex.sdpod.v3api.AccountsServer.q;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.server.TestServer;
import com.calvodex.sdpod.v3api.AccountsServer;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The account API util and transformer as the V3 calls of the started program reach them (admin, tess: technician of Acme, jane: contact of Acme). */
class AccountAPIUtilTest {
    @TempDir
    static Path home;
    static AccountsServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new AccountsServer(home);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @Test
    void aSiteTakesAnAccountOfItsTechnicianByIdOrName() throws Exception {
        // Tess names the account in lowercase, and the site still resolves to account 2, Acme; a
        // site on Globex is refused with 4001.
        assertEquals("2", server.v3("POST", "site", "tess", "{\"site\":{\"name\":\"Acme North\",\"account\":{\"name\":\"acme\"}}}").getJSONObject("site").getJSONObject("account").getString("id"));
        assertEquals(4001, failure(server.v3("POST", "site", "tess", "{\"site\":{\"name\":\"Globex North\",\"account\":{\"name\":\"Globex\"}}}")));
    }

    @Test
    void aSiteNeedsItsAccountAndKeepsIt() throws Exception {
        // A site without an account is refused with 4012; moving site 21 to account 3 is refused
        // with 4001, and its mapping stays on account 2.
        assertEquals(4012, failure(server.v3("POST", "site", "admin", "{\"site\":{\"name\":\"Nowhere\"}}")));
        assertEquals(4001, failure(server.v3("PUT", "site/21", "admin", "{\"site\":{\"account\":{\"id\":\"3\"}}}")));
        assertEquals("2", q("SELECT ACCOUNTID FROM AccountSiteMapping WHERE SITEID = 21"));
    }

    @Test
    void anAccountIsStoredWithItsOrganizationAddressContactAndPortalRows() throws Exception {
        JSONObject added = server.v3("POST", "account", "admin", "{\"account\":{\"name\":\"Initech\",\"country\":{\"name\":\"India\"},\"city\":\"Pune\",\"emailid\":\"it@initech.test\"}}");
        String id = added.getJSONObject("account").getString("id");
        // Joins the account to its organization, postal address, contact info and portal rows, so
        // one string checks all four stores.
        String sql = "SELECT o.NAME, a.COUNTRY, a.CITY, c.EMAILID, (SELECT COUNT(*) FROM PortalAccounts WHERE ACCOUNTID = d.ORG_ID) FROM AccountDefinition d JOIN SDOrganization o ON o.ORG_ID = d.ORG_ID"
                + " JOIN SDOrgPostalAddr sp ON sp.ORG_ID = d.ORG_ID JOIN AaaPostalAddress a ON a.POSTALADDR_ID = sp.POSTALADDR_ID"
                + " JOIN SDOrgContactInfo sc ON sc.ORG_ID = d.ORG_ID JOIN AaaContactInfo c ON c.CONTACTINFO_ID = sc.CONTACTINFO_ID WHERE d.ORG_ID = " + id;
        assertEquals("Initech,India,Pune,it@initech.test,1", q(sql));
        server.v3("PUT", "account/" + id, "admin", "{\"account\":{\"name\":\"Initrode\",\"country\":{\"name\":\"Germany\"}}}");
        // The update changes only the name and country; the city and email keep their stored
        // values.
        assertEquals("Initrode,Germany,Pune,it@initech.test,1", q(sql));
    }

    @Test
    void accountCallsNeedTheRolesAndTheAccount() throws Exception {
        // Tess is refused with 4002 on another account and on creating accounts, while her own
        // account 2 accepts an update, which failure() reports as 0.
        assertEquals(4002, failure(server.v3("GET", "account/3", "tess", null)));
        assertEquals(4002, failure(server.v3("POST", "account", "tess", "{\"account\":{\"name\":\"Tess Co\"}}")));
        assertEquals(4002, failure(server.v3("PUT", "account/3", "tess", "{\"account\":{\"name\":\"Globex\"}}")));
        assertEquals(0, failure(server.v3("PUT", "account/2", "tess", "{\"account\":{\"city\":\"Springfield\"}}")));
    }

    @Test
    void advisoriesOfTheUsersAccountAreUpdatedInBulk() throws Exception {
        TestServer.sql("INSERT INTO AccountAdvisory (ADVISORYID, ACCOUNTID, ADVISORY_MESSAGE) VALUES (901, 2, 'Old'), (902, 2, 'Old')");
        // One PUT with two ids sets the same message on both advisories of account 2.
        assertEquals(0, failure(server.v3("PUT", "account/2/advisory", "tess", "{\"ids\":[901,902],\"account_advisory\":{\"advisory_message\":\"Maintenance\"}}")));
        assertEquals("Maintenance;Maintenance", q("SELECT ADVISORY_MESSAGE FROM AccountAdvisory WHERE ADVISORYID IN (901, 902) ORDER BY ADVISORYID"));
    }

    @Test
    void withoutSCPTheGlobalFilterLeavesAttachmentListsWhole() throws Exception {
        TestServer.sql("INSERT INTO SDeskAttachment (ATTACHMENTID, FILENAME, HELPDESKID) VALUES (901, 'global.pdf', NULL), (902, 'desk.pdf', 1)");
        // The global flag still returns both attachments, the one without a helpdesk and the one
        // on helpdesk 1.
        assertEquals(2, server.v3("GET", "attachment", "admin", "{\"list_info\":{\"search_fields\":{\"global\":true}}}").getJSONArray("attachments").length());
    }

    @Test
    void metadataListsPartialFieldsAndOnlyConfiguredFieldsForInfoViewers() throws Exception {
        JSONObject meta = server.v3("GET", "account/_metadata", "admin", "{\"for\":\"advanced_search_filter\"}").getJSONObject("metainfo");
        // The partial fields are compared as a string, so their order matters, with street last.
        assertEquals("[\"city\",\"country\",\"doornumber\",\"emailid\",\"fax\",\"landline\",\"postalcode\",\"state\",\"weburl\",\"street\"]", meta.getJSONArray("partial_fields").toString());
        // Tess's metadata offers only city, emailid and name.
        assertEquals("[city, emailid, name]", new java.util.TreeSet<>(server.v3("GET", "account/_metadata", "tess", null).getJSONObject("metainfo").getJSONObject("fields").keySet()).toString());
    }

    @Test
    void aDepartmentPickedForARequestShowsItsAccountAndSite() throws Exception {
        // The client call adds a text joining account, site and department; the V3 call for the
        // same department has no text.
        JSONObject first = server.client("GET", "request/1/department", "admin", null).getJSONArray("departments").getJSONObject(0);
        assertEquals("Acme > Acme East > Unassigned", first.getString("text"));
        assertFalse(server.v3("GET", "request/1/department", "admin", null).getJSONArray("departments").getJSONObject(0).has("text"));
    }

    @Test
    void placeholdersOfAnAccountAreListedAndFilled() throws Exception {
        // Loads MSPNotificationExample by name and calls its static run(Long, Long, String)
        // through reflection; the output must list the account placeholders and the filled
        // contract mail.
        String out = (String) Class.forName("MSPNotificationExample").getMethod("run", Long.class, Long.class, String.class).invoke(null, 1L, 3L, "admin@msp.example");
        assertTrue(out.contains("account placeholders: {${account.account_manager.name}=account_manager, ${account.emailid}=Account emailid,"), out);
        assertTrue(out.contains("contract mail: Contract Acme ends | Dear Acme, your contract ends."), out);
    }

    @Test
    void techniciansReadTheAccountsCIAttributes() throws Exception {
        assertEquals("{\"udf_sline_301\":\"Gold\"}", server.v3("GET", "account/2", "admin", null).getJSONObject("account").getJSONObject("ci_accountci_fields").toString());
    }

    @Test
    void aNewAccountGetsItsDefaultSite() throws Exception {
        // The default site is saved as a site organization mapped to the new account.
        String id = server.v3("POST", "account", "admin", "{\"account\":{\"name\":\"Umbrella\",\"default_site\":{\"name\":\"Umbrella HQ\"}}}").getJSONObject("account").getString("id");
        assertEquals("Umbrella HQ," + id, q("SELECT o.NAME, m.ACCOUNTID FROM AccountDefinition d JOIN SDOrganization o ON o.ORG_ID = d.DEFAULTSITEID JOIN AccountSiteMapping m ON m.SITEID = d.DEFAULTSITEID WHERE d.ORG_ID = " + id));
    }

    @Test
    void aReadShowsWhatTheRolesAllow() throws Exception {
        // Jane reads only account 2's name and id; tess reads five keys, including ciid.
        assertEquals("{\"name\":\"Acme\",\"id\":\"2\"}", server.v3("GET", "account/2", "jane", null).getJSONObject("account").toString());
        assertEquals("[ciid, city, emailid, id, name]", new java.util.TreeSet<>(server.v3("GET", "account/2", "tess", null).getJSONObject("account").keySet()).toString());
    }
}
