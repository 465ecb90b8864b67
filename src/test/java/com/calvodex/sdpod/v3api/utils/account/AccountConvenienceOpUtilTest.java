/*
 * Runs account sub-operations against one AccountsServer that is started in a temporary home and
 * loaded once with sample SQL. Each test calls an operation through v3 or server.client. It then
 * checks the JSON reply, the code returned by failure, or database rows read with q. All tests
 * share one database. Inserts use ON CONFLICT DO NOTHING so they can run again. Tests that move a
 * mapping, edit the endpoint-manager file or add configuration put it back, so later tests see the
 * sample state.
 */
package com.calvodex.sdpod.v3api.utils.account;

import static com.calvodex.sdpod.v3api.AccountsServer.failure;
import static com.calvodex.sdpod.v3api.AccountsServer.q;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.server.TestServer;
import com.calvodex.sdpod.v3api.AccountsServer;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The account sub-operations (/api/v3/account[/{id}]/_...) of the started program, with their history and audit. */
class AccountConvenienceOpUtilTest {
    @TempDir
    static Path home;
    /**
     * Set in start and used by every test through v3, so tests must not stop or replace it.
     */
    static AccountsServer server;

    @BeforeAll
    static void start() throws Exception {
        // The SQL is resolved from the server.home system property, one level up, into examples.
        // If that property is unset, Path.of receives null and throws before the server starts.
        String data = Files.readString(Path.of(System.getProperty("server.home"), "..", "examples", "sample-data-010.sql"));
        server = new AccountsServer(home);
        // The data is loaded after the server is built, so the inserts go into the database that
        // server uses.
        TestServer.sql(data);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Adds the "account/" prefix, so "2/_technicians" becomes "account/2/_technicians" and
     * "_sold_products" becomes "account/_sold_products", which has no account id.
     */
    static JSONObject v3(String method, String path, String login, String input) throws Exception {
        return server.v3(method, "account/" + path, login, input);
    }

    /**
     * Joins the "name" of each element with commas. If inner is null, the element holds the name
     * itself; otherwise the name is read from the nested object under inner. For example,
     * [{"site":{"name":"A"}},{"site":{"name":"B"}}] with "site" gives "A,B", and an empty array
     * gives "". A missing key throws JSONException.
     */
    static String names(JSONArray list, String inner) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            JSONObject item = (inner == null) ? list.getJSONObject(i) : list.getJSONObject(i).getJSONObject(inner);
            names.append(names.length() == 0 ? "" : ",").append(item.getString("name"));
        }
        return names.toString();
    }

    @Test
    void theTechniciansOfAnAccountOrOfOneOfItsSites() throws Exception {
        assertEquals("Tess", names(v3("GET", "2/_technicians", "admin", null).getJSONArray("associated_techs"), "technician"));
        // The site_id input narrows the list to site 22, which has no associated technician, so
        // the joined names are empty.
        assertEquals("", names(v3("GET", "2/_technicians", "admin", "{\"site_id\":22}").getJSONArray("associated_techs"), "technician"));
    }

    @Test
    void theContractsOfAnAccountWithItsDefaultOne() throws Exception {
        JSONObject contracts = v3("GET", "2/_contracts", "admin", null).getJSONObject("accountcontracts");
        assertEquals("Acme Support", names(contracts.getJSONArray("contracts_list"), null));
        assertTrue(contracts.getBoolean("is_contract_enabled"));
        assertEquals(1, contracts.getInt("default_contract"));
        // The same call made as jane is refused with 4002, while admin gets the list.
        assertEquals(4002, failure(v3("GET", "2/_contracts", "jane", null)));
    }

    @Test
    void sitesConfiguredFieldsAndSoldProductsOfAnAccount() throws Exception {
        assertEquals("Acme » Acme East,Acme » Acme West", names(v3("GET", "2/_sites", "admin", null).getJSONArray("associated_sites"), "site"));
        assertEquals("Acme", v3("GET", "2/_conf_fields", "admin", null).getJSONObject("account").getString("name"));
        // Unlike _mark_as_active, this operation takes no account id and still succeeds.
        assertEquals(0, failure(v3("GET", "_sold_products", "admin", null)));
    }

    @Test
    void accountsAreMarkedInactiveAndActiveWithTheirHistory() throws Exception {
        // Adds request 9401 under account 3. ON CONFLICT DO NOTHING lets the test run again
        // without a duplicate-key error.
        TestServer.sql("INSERT INTO WorkOrder (WORKORDERID, TITLE, SITEID) VALUES (9401, 'Globex outage', 31) ON CONFLICT DO NOTHING;"
                + " INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (9401, 3) ON CONFLICT DO NOTHING");
        // Checks first that the request is listed, so the assertFalse after deactivation shows a
        // change rather than a request that was never listed.
        assertTrue(server.v3("GET", "request", "admin", null).getJSONArray("requests").toString().contains("\"id\":\"9401\""));
        assertEquals(0, failure(v3("PUT", "3/_mark_as_inactive", "admin", null)));
        assertEquals("true", q("SELECT INACTIVE FROM AccountDefinition WHERE ORG_ID = 3"));
        // The account's requests are flagged (conf/AccountMappingConfig.json) and left out of the request list.
        assertEquals("false", q("SELECT IS_ACCOUNT_ACTIVE FROM WorkOrder WHERE WORKORDERID = 9401"));
        assertFalse(server.v3("GET", "request", "admin", null).getJSONArray("requests").toString().contains("\"id\":\"9401\""));
        assertEquals(0, failure(v3("PUT", "3/_mark_as_active", "admin", null)));
        assertEquals("false", q("SELECT INACTIVE FROM AccountDefinition WHERE ORG_ID = 3"));
        assertEquals("true", q("SELECT IS_ACCOUNT_ACTIVE FROM WorkOrder WHERE WORKORDERID = 9401"));
        // Each mark writes a history row with a diff of the inactive column. q joins columns with
        // "," and rows with ";", and HISTORYID order puts the deactivation first.
        assertEquals("mark_as_inactive,inactive,false,true;mark_as_active,inactive,true,false", q("SELECT h.OPERATION, d.COLUMNNAME, d.PREV_VALUE, d.CURRENT_VALUE"
                + " FROM AccountHistory h JOIN AccountHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE h.ORG_ID = 3 AND h.OPERATION LIKE 'mark%' ORDER BY h.HISTORYID"));
        // Without an account id the operation fails with 4000. With an unknown id (999) it fails
        // with 4007.
        assertEquals(4000, failure(v3("PUT", "_mark_as_active", "admin", null)));
        assertEquals(4007, failure(v3("PUT", "999/_mark_as_inactive", "admin", null)));
    }

    @Test
    void aSubAccountMarkedInactiveLeavesTheAccountsAsTheyWere() throws Exception {
        // A sub-account's id is an organization's id, not one of its own table's (which starts at 1, the MSP organization's).
        TestServer.sql("SELECT setval(pg_get_serial_sequence('subaccountdefinition', 'org_id'), 1, false)");
        // Creates the sub-account under account 2 and reads the generated id from the reply. After
        // the sequence reset, that id can equal an account's organization id.
        String id = server.v3("POST", "subaccount", "admin", "{\"subaccount\":{\"name\":\"Acme Labs\",\"account\":{\"id\":\"2\"}}}").getJSONObject("subaccount").getString("id");
        assertEquals(0, failure(server.v3("PUT", "subaccount/" + id + "/_mark_as_inactive", "admin", null)));
        // Accounts 1 to 3 all still read INACTIVE false, so deactivating the sub-account did not
        // touch an account that shares its id.
        assertEquals("1,false;2,false;3,false", q("SELECT ORG_ID, INACTIVE FROM AccountDefinition WHERE ORG_ID <= 3 ORDER BY 1"));
    }

    @Test
    void archiveAndMergeAccounts() throws Exception {
        // Organizations 70 and 72 become accounts, and 71 becomes a site of 70. Account 70 is
        // merged later and 72 is archived.
        TestServer.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (70, 'Initech'), (71, 'Initech Site'), (72, 'Hooli') ON CONFLICT DO NOTHING;"
                + " INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (70, 'Initech'), (72, 'Hooli') ON CONFLICT DO NOTHING;"
                + " INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (71, 70) ON CONFLICT DO NOTHING");
        // Site 73 of account 72 gets the group 73, whose deletion is checked after archiving.
        TestServer.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (73, 'Hooli HQ') ON CONFLICT DO NOTHING; INSERT INTO SiteDefinition (SITEID, ISACTIVE) VALUES (73, TRUE) ON CONFLICT DO NOTHING;"
                + " INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID) VALUES (73, 72) ON CONFLICT DO NOTHING; INSERT INTO QueueDefinition (QUEUEID, QUEUENAME, SITEID) VALUES (73, 'Hooli desk', 73) ON CONFLICT DO NOTHING");
        assertEquals(0, failure(v3("PUT", "72/_archive", "admin", null)));
        // Archiving sets both flags, so an archived account also reads as inactive.
        assertEquals("true,true", q("SELECT INACTIVE, ISARCHIVED FROM AccountDefinition WHERE ORG_ID = 72"));
        // Its sites are deactivated and their groups deleted (MSPSiteUtil).
        assertEquals("false,true", q("SELECT s.ISACTIVE, g.ISDELETED FROM SiteDefinition s JOIN QueueDefinition g ON g.SITEID = s.SITEID WHERE s.SITEID = 73"));
        assertEquals("archive,Active,Archived", q("SELECT h.OPERATION, d.PREV_VALUE, d.CURRENT_VALUE FROM AccountHistory h JOIN AccountHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE h.ORG_ID = 72"));
        // Merges account 70 into account 2. The site of the merged account moves to account 2, and
        // account 2's history describes the merge.
        JSONObject merged = v3("PUT", "2/_merge", "admin", "{\"child_account_ids\":[\"70\"]}");
        assertEquals("The accounts are merged.", merged.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getString("message"));
        assertEquals("2", q("SELECT ACCOUNTID FROM AccountSiteMapping WHERE SITEID = 71"));
        assertEquals("Initech is merged with this account", q("SELECT DESCRIPTION FROM AccountHistory WHERE ORG_ID = 2 AND OPERATION = 'merge'"));
        // Account 1 cannot be merged as a child; the call fails with 4000.
        assertEquals(4000, failure(v3("PUT", "2/_merge", "admin", "{\"child_account_ids\":[\"1\"]}")));
        // Puts site 71 back under account 70. The ON CONFLICT insert above would otherwise leave
        // it under account 2 on a rerun.
        TestServer.sql("UPDATE AccountSiteMapping SET ACCOUNTID = 70 WHERE SITEID = 71");
    }

    @Test
    void allAccountsForTheWebClientOnly() throws Exception {
        // The web client path returns the full list. startsWith leaves room for accounts that
        // other tests add after the sample ones.
        assertTrue(names(server.client("GET", "account/_all_accounts", "admin", null).getJSONArray("accounts"), null).startsWith("Acme,Globex"));
        // The same operation through the v3 path fails with 4007.
        assertEquals(4007, failure(v3("GET", "_all_accounts", "admin", null)));
    }

    @Test
    void accountsAndCustomersOfTheEndpointManagerNotMappedToEachOther() throws Exception {
        // Maps account 2 to customer 501, which takes account 2 off the unmapped-accounts list.
        TestServer.sql("INSERT INTO DCAssociation (ACCOUNTID, DCCUSTOMERID) VALUES (2, 501) ON CONFLICT DO NOTHING");
        assertFalse(names(v3("GET", "_dc_unmapped_accounts", "admin", null).getJSONArray("accounts"), null).contains("Acme"));
        // Keeps the file's original contents so the finally block can restore them for later
        // tests.
        String shipped = Files.readString(home.resolve("conf/endpoint-manager.json"));
        Files.delete(home.resolve("conf/endpoint-manager.json"));
        try {
            // Without the file the call fails with 7001.
            assertEquals(7001, failure(v3("GET", "_dc_unmapped_customers", "admin", null)));
            Files.writeString(home.resolve("conf/endpoint-manager.json"), "{\"customers\":{\"501\":\"Acme GmbH\",\"502\":\"Initrode\"}}");
            // Of the two customers written, 501 is already mapped, so only 502's name is returned.
            assertEquals("Initrode", names(v3("GET", "_dc_unmapped_customers", "admin", null).getJSONArray("accounts"), null));
        } finally {
            Files.writeString(home.resolve("conf/endpoint-manager.json"), shipped);
        }
    }

    @Test
    void theLoginWebURLIsUpdatedByAnAdministratorOnly() throws Exception {
        assertEquals(0, failure(v3("PUT", "3/_update_login_web_url", "admin", "{\"account\":{\"loginweburl\":\"globex-desk\"}}")));
        // tess is refused with 4002, so the stored value stays the one admin set.
        assertEquals(4002, failure(v3("PUT", "3/_update_login_web_url", "tess", "{\"account\":{\"loginweburl\":\"other\"}}")));
        assertEquals("globex-desk", q("SELECT LOGINWEBURL FROM AccountDefinition WHERE ORG_ID = 3"));
    }

    @Test
    void theSummaryOfAnAccount() throws Exception {
        JSONObject summary = v3("GET", "2/_config_for_ui", "admin", null).getJSONObject("account");
        // All five values are joined into one string so a single assert reports them together. The
        // IT category id is read from the database rather than fixed, because it depends on the
        // loaded data.
        assertEquals("1,1,1," + q("SELECT MIN(RESOURCECATEGORYID) FROM ResourceCategory WHERE CATEGORY = 'IT'") + ",1", summary.getInt("IT_ASSET_COUNT") + "," + summary.getInt("NON_IT_ASSET_COUNT") + "," + summary.getInt("TECHNICIAN_COUNT")
                + "," + summary.getInt("IT_ASSET_CAT_ID") + "," + summary.getInt("request_view_id"));
        // Account id 0 is rejected with 4007.
        assertEquals(4007, failure(v3("GET", "0/_config_for_ui", "admin", null)));
    }

    @Test
    void solutionsAndNotificationsOfAccounts() throws Exception {
        // A solution id of "-1" maps every solution to account 3, so the mapping count equals the
        // Solution count. The next call with an empty list removes them all.
        assertEquals(0, failure(v3("PUT", "_assign_solutions", "admin", "{\"account_ids\":[\"3\"],\"solution_ids\":[\"-1\"],\"topic_group_ids\":[]}")));
        assertEquals(q("SELECT COUNT(*) FROM Solution"), q("SELECT COUNT(*) FROM SolutionAccountMapping WHERE ACCOUNTID = 3"));
        assertEquals(0, failure(v3("PUT", "_assign_solutions", "admin", "{\"account_ids\":[\"3\"],\"solution_ids\":[],\"topic_group_ids\":[]}")));
        assertEquals("0", q("SELECT COUNT(*) FROM SolutionAccountMapping WHERE ACCOUNTID = 3"));
        // With the topic-group setting on, the same "-1" request is stored as a topic-group
        // mapping instead. The finally block removes the setting again.
        TestServer.sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SOLUTION', 'TOPICGROUP', 'true') ON CONFLICT DO NOTHING");
        try {
            assertEquals(0, failure(v3("PUT", "_assign_solutions", "admin", "{\"account_ids\":[\"3\"],\"solution_ids\":[\"-1\"],\"topic_group_ids\":[]}")));
            assertEquals("-1,3", q("SELECT TOPICGROUPID, ACCOUNTID FROM TopicGroupAccountMapping"));
        } finally {
            TestServer.sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'SOLUTION'");
        }
        assertEquals(0, failure(v3("PUT", "_assign_notifications", "admin", "{\"account_ids\":[\"3\"],\"notif_names\":[\"Reply to a request\"],\"global\":false,\"mode\":\"both\"}")));
        // The submitted notification name is stored as the key REQREPLY.
        assertEquals("REQREPLY,3", q("SELECT NOTIFYNAME, ACCOUNTID FROM NotificationAccountMapping"));
    }

    @Test
    void everySuccessfulSubOperationIsAudited() throws Exception {
        // The replies are ignored: only the audit rows matter here. The first call succeeds and
        // the second fails on unknown account 999.
        v3("GET", "3/_sites", "admin", null);
        v3("PUT", "999/_archive", "admin", null);
        // The successful call is audited under module account, action sites, for user 2. The
        // failed call on 999 leaves no audit row.
        assertEquals("account,sites,2", q("SELECT MODULE, ACTION, USERID FROM UserAudit WHERE MODULEID = 3 AND ACTION = 'sites'"));
        assertEquals("0", q("SELECT COUNT(*) FROM UserAudit WHERE MODULEID = 999"));
    }
}
