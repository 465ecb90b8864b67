/*
 * Checks the asset, contract and domain handlers and validators, the /sdpapi entry point and V3
 * calls, on an AccountsServer with the 010 sample data applied on top of the accounts data. Most
 * checks go through HTTP, where failure() turns an answer into 0 or its first status code and q()
 * turns a query into comma- and semicolon-joined text; others call handlers and validators
 * directly in the same JVM. Tests that change sharing, sales reps or assets undo those changes at
 * their end, so that the others see the sample state.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import static com.calvodex.sdpod.v3api.AccountsServer.failure;
import static com.calvodex.sdpod.v3api.AccountsServer.q;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.mspdesk.validator.MSPV3AssetValidator;
import com.adventnet.mspdesk.validator.MSPV3DataBaseModelValidator;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AccountsServer;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The asset, contract and Entra ID domain handlers and validators and the MSP API, as the started program reaches them. */
class MSPAssetContractDomainTest {
    /**
     * The server's home, shared by every test.
     */
    @TempDir
    static Path home;
    /**
     * Shared by every test; its server field reaches the raw /sdpapi calls.
     */
    static AccountsServer server;

    @BeforeAll
    static void start() throws Exception {
        // The file is read before the server is built, and its SQL runs after AccountsServer has
        // laid down the accounts data.
        String data = Files.readString(Path.of(System.getProperty("server.home"), "..", "examples", "sample-data-010.sql"));
        server = new AccountsServer(home);
        TestServer.sql(data);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Joins the ids of the array under key with commas, in answer order, giving "" for an empty
     * array, so order is part of every comparison.
     */
    static String ids(JSONObject answer, String key) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < answer.getJSONArray(key).length(); i++) {
            ids.append(ids.length() == 0 ? "" : ",").append(answer.getJSONArray(key).getJSONObject(i).getString("id"));
        }
        return ids.toString();
    }

    @Test
    void anMSPAssetIsSharedWithTheAccountsGivenAndNoOtherAsset() throws Exception {
        // 0 means success; account 3 becomes the only row for asset 2.
        assertEquals(0, failure(server.v3("PUT", "asset/2/_share_asset_to_accounts", "admin", "{\"account_ids\":[\"3\"]}")));
        assertEquals("3", q("SELECT ACCOUNTID FROM ShareAssetsToAccountMapping WHERE RESOURCEID = 2"));
        // A list that cannot be read leaves the sharing as it was.
        assertEquals(4000, failure(server.v3("PUT", "asset/2/_share_asset_to_accounts", "admin", "{\"account_ids\":[\"2\",\"x\"]}")));
        assertEquals("3", q("SELECT ACCOUNTID FROM ShareAssetsToAccountMapping WHERE RESOURCEID = 2"));
        // An empty list is answered with 4012.
        assertEquals(4012, failure(server.v3("PUT", "asset/2/_share_asset_to_accounts", "admin", "{\"account_ids\":[]}")));
        // Asset 3 cannot be shared (4001), and no row is written for it.
        assertEquals(4001, failure(server.v3("PUT", "asset/3/_share_asset_to_accounts", "admin", "{\"account_ids\":[\"2\"]}")));
        assertEquals("", q("SELECT ACCOUNTID FROM ShareAssetsToAccountMapping WHERE RESOURCEID = 3"));
        // Restores the sample state: asset 2 shared with account 2 only.
        TestServer.sql("DELETE FROM ShareAssetsToAccountMapping; INSERT INTO ShareAssetsToAccountMapping VALUES (2, 2)");
    }

    @Test
    void aRequesterPicksTheAssetsOfTheirAccountAndSite() throws Exception {
        JSONObject answer = server.v3("GET", "request/_allowed_values", "admin", "{\"field_name\":\"assets\",\"request\":{\"requester\":{\"id\":\"3\"}}}");
        // Requester 3's choices are assets 1 and 4, in that order.
        assertEquals("1,4", ids(answer, "assets"));
    }

    @Test
    void theAccountOfAnAssetIsOptionalAndAssetsList() throws Exception {
        assertFalse(server.v3("GET", "asset/_metadata", "admin", null).getJSONObject("metainfo").getJSONObject("fields").getJSONObject("account").getBoolean("mandatory"));
        // The list begins with assets 1 to 4.
        assertTrue(ids(server.v3("GET", "asset", "admin", null), "assets").startsWith("1,2,3,4"));
    }

    @Test
    void anMSPAssetGivenToAnotherAccountsUserDropsTheAccountTermsOfTheUserChoice() throws Exception {
        // Builds by hand a base criteria for the user choice: active users mapped as requesters to
        // account 1, and technicians mapped to account 1.
        SelectQueryImpl users = new SelectQueryImpl(Table.getTable("RequesterAccountMapping"));
        users.addSelectColumn(Column.getColumn("RequesterAccountMapping", "USERID"));
        Criteria status = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", Criteria.EQUAL);
        users.setCriteria(new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), 1L, Criteria.EQUAL).and(status));
        Criteria base = new Criteria(Column.getColumn("AaaUser", "USER_ID"), new DerivedColumn("USERS", users), Criteria.IN)
                .and(new Criteria(Column.getColumn("TechnicianAccountMapping", "ACCOUNTID"), 1L, Criteria.EQUAL));
        Entity asset = Entity.getByName("asset");
        MSPAssetHandler handler = new MSPAssetHandler(asset);
        // An update of asset 2, with site 11, user 3 and state 1 as its current values.
        APIRequest request = new APIRequest(asset, 2L, EntityOperation.UPDATE, "_allowed_values", new JSONObject(), 2L);
        request.inputData.setCurrent(EntityBeanObject.getNewBeanObject(asset, new JSONObject("{\"site\":{\"id\":\"11\"},\"user\":{\"id\":\"3\"},\"state\":{\"id\":\"1\"}}")), 2L);
        Criteria changed = handler.modifyCriteriaForReferEntityAllowedValues(base, Entity.getByName("user"), 2L, asset.getField("user"), null, new ArrayList<>(), request);
        // With state 1, only the status term is left; both account terms are dropped.
        assertEquals(status.toString(), changed.toString());
        // The user of the same account, or a state without an owner: the criteria stay.
        request.inputData.setCurrent(EntityBeanObject.getNewBeanObject(asset, new JSONObject("{\"site\":{\"id\":\"11\"},\"user\":{\"id\":\"3\"},\"state\":{\"id\":\"2\"}}")), 2L);
        // With state 2, the base criteria come back unchanged.
        assertEquals(base.toString(), handler.modifyCriteriaForReferEntityAllowedValues(base, Entity.getByName("user"), 2L, asset.getField("user"), null, new ArrayList<>(), request).toString());
    }

    @Test
    void theUserChoiceOfAnAssetIsOfItsAccountButForAnMSPAssetGivenToAnotherAccountsUser() throws Exception {
        String path = "asset/_allowed_values";
        // Account 3 offers user 4, whether it is given in the input or taken from asset 3.
        assertEquals("4", ids(server.v3("GET", path, "admin", "{\"field_name\":\"user\",\"asset\":{\"account\":{\"id\":\"3\"}}}"), "users"));
        assertEquals("4", ids(server.v3("GET", "asset/3/_allowed_values", "admin", "{\"field_name\":\"user\"}"), "users"));
        // With account 1, user 4 and state 1 the choices are 3 and 4; with state 2 there are none.
        assertEquals("3,4", ids(server.v3("GET", path, "admin", "{\"field_name\":\"user\",\"asset\":{\"account\":{\"id\":\"1\"},\"user\":{\"id\":\"4\"},\"state\":{\"id\":\"1\"}}}"), "users"));
        assertEquals("", ids(server.v3("GET", path, "admin", "{\"field_name\":\"user\",\"asset\":{\"account\":{\"id\":\"1\"},\"user\":{\"id\":\"4\"},\"state\":{\"id\":\"2\"}}}"), "users"));
    }

    @Test
    void aSalesRepsUserChoiceOfAnMSPAssetGivenToAnotherAccountsUserDropsTheAccountsOfTheRep() throws Exception {
        // Grants role 4 to user account 5 and makes it sales rep of account 2; the finally block
        // undoes both.
        TestServer.sql("INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (5, 4); UPDATE PortalAccounts SET SALESREP_ID = 5 WHERE ACCOUNTID = 2");
        try {
            // As "tess", user 3 is offered, and 3 and 4 for the asset of account 1 given to user
            // 4.
            assertEquals("3", ids(server.v3("GET", "asset/_allowed_values", "tess", "{\"field_name\":\"user\"}"), "users"));
            assertEquals("3,4", ids(server.v3("GET", "asset/_allowed_values", "tess", "{\"field_name\":\"user\",\"asset\":{\"account\":{\"id\":\"1\"},\"user\":{\"id\":\"4\"},\"state\":{\"id\":\"1\"}}}"), "users"));
        } finally {
            TestServer.sql("DELETE FROM AaaAuthorizedRole WHERE ACCOUNT_ID = 5 AND ROLE_ID = 4; UPDATE PortalAccounts SET SALESREP_ID = NULL");
        }
    }

    @Test
    void aNewAssetTakesTheAccountOfItsSite() throws Exception {
        JSONObject added = server.v3("POST", "asset", "admin", "{\"asset\":{\"name\":\"Globex Phone\",\"site\":{\"id\":\"31\"}}}").getJSONObject("asset");
        // The account is 3, taken from site 31 since none was given; the row is then deleted.
        assertEquals("3", added.getJSONObject("account").getString("id"));
        TestServer.sql("DELETE FROM Resources WHERE RESOURCENAME = 'Globex Phone'");
    }

    @Test
    void anAssetSharedWithTheAccountPassesTheRuleThatTheBaseValidatorRefuses() throws Exception {
        // The rule checks assets against $(account) by left-joining Resources to
        // ResourceAccountMapping on RESOURCEID and comparing ACCOUNTID.
        JSONObject rule = new JSONObject("{\"field\": \"assets\", \"validator\": {\"target_values\": [\"$(account)\"], \"base_table\": {"
                + "\"name\": \"Resources\", \"field_column\": \"RESOURCEID\", \"child\": {\"name\": \"ResourceAccountMapping\", \"join_type\": \"LEFT_JOIN\","
                + " \"join_columns\": {\"base\": \"RESOURCEID\", \"child\": \"RESOURCEID\"}, \"criteria_column\": \"ACCOUNTID\"}}}}");
        Map<String, Boolean> results = new HashMap<>();
        for (String asset : new String[]{"2", "3"}) {
            EntityBeanObject bean = EntityBeanObject.getNewBeanObject(Entity.getByName("request"),
                    new JSONObject("{\"requester\": {\"id\": \"3\"}, \"account\": {\"id\": \"2\"}, \"assets\": [{\"id\": \"" + asset + "\"}]}"));
            // The database-model validator refuses both assets for requester 3 of account 2.
            assertFalse(new MSPV3DataBaseModelValidator().validate(rule, new HashMap<>(), null, bean));
            results.put(asset, new MSPV3AssetValidator().validate(rule, new HashMap<>(), null, bean));
        }
        // The asset validator passes asset 2, which is shared with account 2, and refuses asset 3.
        assertEquals(Map.of("2", true, "3", false), results);
    }

    @Test
    void aContractOfAnotherAccountIsHiddenFromATechnicianOfOneAccount() throws Exception {
        // The admin sees 1, 2 and 3, while "tess" sees 1 and 3, reads 3, gets 4002 for 2, and is
        // offered 1 and 3 as parent.
        assertEquals("1,2,3", ids(server.v3("GET", "contract", "admin", null), "contracts"));
        assertEquals("1,3", ids(server.v3("GET", "contract", "tess", null), "contracts"));
        assertEquals(0, failure(server.v3("GET", "contract/3", "tess", null)));
        assertEquals(4002, failure(server.v3("GET", "contract/2", "tess", null)));
        assertEquals("1,3", ids(server.v3("GET", "contract/3/_allowed_values", "tess", "{\"field_name\":\"parent_contract\"}"), "contracts"));
    }

    @Test
    void entraDomainsListUnmappedAccountsAndKeepTheirAccount() throws Exception {
        // Creates a domain mapped to account 2.
        String id = server.v3("POST", "azure_domain", "admin", "{\"azure_domain\":{\"name\":\"acme.example\",\"account\":{\"id\":\"2\"}}}").getJSONObject("azure_domain").getString("id");
        // With the client header, the unmapped accounts come back as 3 and 1, in that order, and 2
        // is now missing.
        assertEquals("3,1", ids(server.client("GET", "azure_domain/_get_unmapped_accounts", "admin", null), "account"));
        // Without the client header, the same call is answered with 4005.
        assertEquals(4005, failure(server.v3("GET", "azure_domain/_get_unmapped_accounts", "admin", null)));
        // Moving the domain to account 3 is refused with 4001, while a tenant_id edit succeeds.
        assertEquals(4001, failure(server.v3("PUT", "azure_domain/" + id, "admin", "{\"azure_domain\":{\"account\":{\"id\":\"3\"}}}")));
        assertEquals(0, failure(server.v3("PUT", "azure_domain/" + id, "admin", "{\"azure_domain\":{\"tenant_id\":\"t-1\"}}")));
        // The domain still maps to account 2 and holds the new tenant.
        assertEquals("2,t-1", q("SELECT m.ACCOUNTID, d.TENANT_ID FROM AzureDomain d JOIN AzureDomainAccountMapping m ON m.DOMAINID = d.ID"));
    }

    private static JSONObject mspAPI(String method, String path, String... params) throws Exception {
        Map<String, String> form = new java.util.LinkedHashMap<>();
        // params are taken as name and value pairs in order; a trailing odd one is ignored.
        for (int i = 0; i + 1 < params.length; i += 2) {
            form.put(params[i], params[i + 1]);
        }
        String reply = server.server.call(method, "/sdpapi/" + path, "admin", form);
        // Removes the status prefix and returns the reply's operation object.
        return new JSONObject(reply.substring(4)).getJSONObject("operation");
    }

    @Test
    void aRequestOfTheMSPAPITakesTheAccountAndSiteByName() throws Exception {
        // The account and site are given by name, not id.
        JSONObject added = mspAPI("POST", "request", "format", "json", "accountName", "Globex", "siteName", "Globex Main",
                "data", "{\"operation\":{\"details\":{\"subject\":\"Server down\"}}}");
        assertEquals("POST", added.getString("name"));
        // Both names are resolved and returned in the details.
        assertEquals("Globex,Globex Main", added.getJSONObject("details").getJSONObject("account").getString("name") + "," + added.getJSONObject("details").getJSONObject("site").getString("name"));
        // An operation the servlet API does not name is the HTTP method; a PUT's form parameters are read.
        assertEquals("PUT", mspAPI("PUT", "request/" + added.getJSONObject("details").getString("id"), "format", "json", "OPERATION_NAME", "EDIT_REQUEST",
                "INPUT_DATA", "{\"operation\":{\"details\":{\"subject\":\"Server up\"}}}").getString("name"));
        // The PUT's INPUT_DATA changed the stored title.
        assertEquals("Server up", q("SELECT TITLE FROM WorkOrder WHERE WORKORDERID = " + added.getJSONObject("details").getString("id")));
        // The name of another account's site is no site of the account.
        JSONObject acme = mspAPI("POST", "request", "format", "json", "accountName", "Acme", "siteName", "Globex Main",
                "data", "{\"operation\":{\"details\":{\"subject\":\"Printer jam\"}}}").getJSONObject("details");
        // The site's name belongs to another account, so the account is set and the site is null.
        assertEquals("Acme,true", acme.getJSONObject("account").getString("name") + "," + acme.isNull("site"));
    }

    @Test
    void otherModulesTakeTheAccountAndSiteByIdInJsonAndXmlAndChangesTheirOperation() throws Exception {
        JSONObject site = mspAPI("POST", "site", "format", "json", "accountId", "3", "data", "{\"operation\":{\"details\":{\"name\":\"Globex North\"}}}");
        // The account is set from the accountId parameter.
        assertEquals("3", site.getJSONObject("details").getJSONObject("account").getString("id"));
        // XML input with a DOCTYPE that declares an external entity, referenced inside the name.
        String xml = server.server.call("POST", "/sdpapi/asset", "admin", Map.of("accountId", "2", "siteId", "22",
                "INPUT_DATA", "<!DOCTYPE d [<!ENTITY x SYSTEM \"file:///etc/passwd\">]><operation><details><name>Acme Pad&x;</name></details></operation>"));
        // The stored name is the literal text alone; the entity reference adds nothing to it.
        assertTrue(xml.contains("<name>Acme Pad</name>"), xml);
        // The asset gets site 22 and account 2.
        assertEquals("22,2", q("SELECT r.SITEID, m.ACCOUNTID FROM Resources r JOIN ResourceAccountMapping m ON m.RESOURCEID = r.RESOURCEID WHERE r.RESOURCENAME = 'Acme Pad'"));
        // With no operation named, a POST is reported as ADD and a GET as GET_ALL.
        assertEquals("ADD", mspAPI("POST", "change", "format", "json").getString("name"));
        assertEquals("GET_ALL", mspAPI("GET", "change", "format", "json").getString("name"));
    }
}
