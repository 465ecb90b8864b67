/*
 * Exercises the site helper through a running test server: one database seed is shared by all
 * tests, site deletes go through the V3 delete endpoint, and archive helpers are called directly
 * on the singleton. The seed makes one site the only one of its account, one site mapped to no
 * account, and one site whose users and settings point at a site that gets deleted. Database rows
 * changed by one test stay for the next, because the server and seed are created once per class.
 */
package com.adventnet.servicedesk.setup.util;

import static com.adventnet.mspdesk.Sample004.value;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.Sample004;
import com.adventnet.mspdesk.server.TestServer;
import com.calvodex.mdh.MDHThreadLocal;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A site's delete through the V3 API and its checks, the users of sites referring to it, an account's sites archived. */
class MSPSiteUtilTest {
    @TempDir
    static Path home;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = Sample004.start(home);
        // Each insert uses ON CONFLICT DO NOTHING, so the seed can run against rows that already
        // exist. Site 91 is the only site mapped to account 9, site 99 is mapped to no account,
        // and user 5 holds sites 22 and 21. Site 31's setting 6 refers to site 22; this is the
        // link that deleting 22 must rewrite.
        TestServer.sql("INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (41, 'SDAccountAdmin') ON CONFLICT DO NOTHING; INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (5, 41) ON CONFLICT DO NOTHING;"
                + " INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (9, 'Initech') ON CONFLICT DO NOTHING;"
                + " INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (91, 'Initech HQ'), (23, 'Acme North'), (99, 'Nowhere') ON CONFLICT DO NOTHING;"
                + " INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (91, 9), (23, 2) ON CONFLICT DO NOTHING;"
                + " INSERT INTO SiteDefinition (SITEID, ISACTIVE) VALUES (21, TRUE), (22, TRUE), (23, TRUE), (91, TRUE), (99, TRUE) ON CONFLICT DO NOTHING;"
                + " INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (5, 22), (5, 21) ON CONFLICT DO NOTHING;"
                + " INSERT INTO SiteConfigSettings (SITEID, CONFIGID, SETTINGDETAIL, REFER_TO_SITE_ID) VALUES (31, 6, 'refer', 22) ON CONFLICT DO NOTHING");
    }

    @AfterAll
    static void stop() throws Exception {
        Sample004.stop(server);
    }

    @AfterEach
    void thread() {
        // Clears the thread-local context after each test so that a value set during one call
        // cannot carry over into the next test.
        MDHThreadLocal.clear();
    }

    /**
     * Sends DELETE /api/v3/site/{id} as the given login and parses the reply from its fifth
     * character on. It returns the first message when the response_status has messages, and
     * otherwise the bare status, such as "success".
     */
    private static String delete(String login, long siteId) throws Exception {
        String reply = server.call("DELETE", "/api/v3/site/" + siteId, login, Map.of());
        JSONObject status = new JSONObject(reply.substring(4)).getJSONObject("response_status");
        return status.has("messages") ? status.getJSONArray("messages").getJSONObject(0).getString("message") : status.getString("status");
    }

    @Test
    void aSiteIsDeletedOnlyWhenItHasNoAssetsIsNotADefaultOrLastSiteAndIsTheCallersAccounts() throws Exception {
        // Site 21 still has assets, so the asset rule refuses it first.
        assertEquals("The site cannot be deleted: assets are located at it. (Acme East)", delete("admin", 21));
        // Removing site 31's asset locations here means the next refusal has to come from the
        // default-site rule and not from the asset rule.
        TestServer.sql("DELETE FROM ResourceLocation WHERE SITEID = 31");
        assertEquals("The default site of an account cannot be deleted. (Globex Main)", delete("admin", 31));
        // Per the seed, 91 is account 9's only mapped site.
        assertEquals("The last site of an account cannot be deleted. (Initech HQ)", delete("admin", 91));
        // Tess, account admin of Acme and Globex, may not delete the MSP's site nor one of no account.
        assertEquals("You are not allowed to do this. (Head Office)", delete("tess", 11));
        // Site 99 has no AccountSiteMapping row, so the account admin is refused as for a site of
        // another account.
        assertEquals("You are not allowed to do this. (Nowhere)", delete("tess", 99));
        assertEquals("success", delete("tess", 22));
        assertEquals(0L, value("SELECT COUNT(*) FROM SDOrganization WHERE ORG_ID = 22"));
        // Its users lose it; the sites that referred to its settings refer to the default ones.
        assertEquals(List.of(List.of(21L)), TestServer.rows("SELECT SITEID FROM UserSiteMapping WHERE USERID = 5"));
        // The setting of site 31 that had REFER_TO_SITE_ID 22 must now have a null reference and
        // the detail "default".
        assertEquals(List.of(List.of("default")), TestServer.rows("SELECT SETTINGDETAIL FROM SiteConfigSettings WHERE SITEID = 31 AND CONFIGID = 6 AND REFER_TO_SITE_ID IS NULL"));
    }

    @Test
    void theLastSiteLeftAfterAnotherWasDeletedIsKept() throws Exception {
        // A second site, 92, is mapped to account 9, so the account has two sites and 92 may be
        // deleted. After that, 91 is the last site again and is refused.
        TestServer.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (92, 'Initech Annex') ON CONFLICT DO NOTHING;"
                + " INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (92, 9) ON CONFLICT DO NOTHING; INSERT INTO SiteDefinition (SITEID, ISACTIVE) VALUES (92, TRUE) ON CONFLICT DO NOTHING");
        assertEquals("success", delete("admin", 92));
        assertEquals("The last site of an account cannot be deleted. (Initech HQ)", delete("admin", 91));
    }

    @Test
    void anArchivedAccountsSitesAreDeactivatedAndTheirGroupsMarkedDeleted() throws Exception {
        MSPSiteUtil sites = MSPSiteUtil.getInstance();
        // The site ids are passed as Long values inside an Object array.
        sites.deactivateSitesForAccountArchive(new Object[]{23L});
        assertEquals(false, value("SELECT ISACTIVE FROM SiteDefinition WHERE SITEID = 23"));
        // The queue is added only after deactivation, so the child-entity step is checked on its
        // own.
        TestServer.sql("INSERT INTO QueueDefinition (QUEUEID, QUEUENAME, SITEID) VALUES (9, 'North Desk', 23) ON CONFLICT DO NOTHING");
        sites.deleteChildEntitiesForAccountArchive(new Object[]{23L});
        assertEquals(true, value("SELECT ISDELETED FROM QueueDefinition WHERE QUEUEID = 9"));
        // A bad id is swallowed, the queues left as they are.
        TestServer.sql("UPDATE QueueDefinition SET ISDELETED = FALSE WHERE QUEUEID = 9");
        // The id "23" is a String, not a Long. No exception reaches the test, and the queue keeps
        // ISDELETED false.
        sites.deleteChildEntitiesForAccountArchive(new Object[]{"23"});
        assertEquals(false, value("SELECT ISDELETED FROM QueueDefinition WHERE QUEUEID = 9"));
        // Without the MSP licence the sites to delete are the base's: those of the ids and the criteria.
        assertEquals(1, sites.getSiteDOForDeleteForMSP(new Long[]{21L, 23L}, new Criteria(Column.getColumn("SDOrganization", "NAME"), "Acme North", Criteria.EQUAL)).size("SDOrganization"));
    }
}
