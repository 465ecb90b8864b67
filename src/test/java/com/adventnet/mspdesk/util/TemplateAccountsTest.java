/*
 * Checks how templates, SLA associations and account groups are scoped to accounts, both over the
 * V3 API of a server started from the 004 sample data and by calling the MSP utility singletons
 * directly. API calls go through get(), which splits each reply into status code and JSON body;
 * direct calls that need a caller first set the thread's user and V3 request through inAPICall,
 * and thread() clears the user, request and account after every test. Most tests that add mappings
 * or rows delete or reset them at the end, since all tests share one database and assert
 * sample-data ids.
 */
package com.adventnet.mspdesk.util;

import static com.adventnet.mspdesk.Sample004.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.Sample004;
import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.nio.file.Path;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Templates shared with accounts (change templates and SLA associations through
 * the V3 API of the started program; the accounts picker, a template's validation), the account
 * groups of templates and their lookups.
 */
class TemplateAccountsTest {
    @TempDir
    static Path home;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // One server is started for the whole class and handed back to Sample004.stop in stop().
        server = Sample004.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        Sample004.stop(server);
    }

    @AfterEach
    void thread() {
        // All three thread locals are cleared because the utilities read the caller from them, and
        // a value left by one test would change the account scope of the next.
        MDHThreadLocal.clear();
        APIContext.setAPIRequest(null);
        AccountThreadLocal.setAccountId(null);
    }

    /** Runs the code that follows as inside a V3 call (an add of a request) by the user, as the framework does. */
    private static void inAPICall(Long userId) {
        // User and API request are set to the same id, so code reading either sees one caller; the
        // request is an ADD on the request entity.
        MDHThreadLocal.setUserId(userId);
        APIContext.setAPIRequest(new APIRequest(Entity.getByName("request"), null, EntityOperation.ADD, null, null, userId));
    }

    private static JSONObject get(String login, String path) throws Exception {
        String reply = server.call("GET", path, login, java.util.Map.of());
        // A reply is a three-digit status, one separator character, then a JSON object; e.g. "400
        // {...}" parses the body and adds "code": 400, so errors must carry an object body too.
        return new JSONObject(reply.substring(4)).put("code", Integer.parseInt(reply.substring(0, 3)));
    }

    private static List<String> names(JSONObject reply, String plural, String field) {
        // Names are kept in reply order, which the list asserts compare as is.
        List<String> names = new java.util.ArrayList<>();
        JSONArray beans = reply.getJSONArray(plural);
        for (int i = 0; i < beans.length(); i++) {
            names.add(beans.getJSONObject(i).getString(field));
        }
        return names;
    }

    @Test
    void changeTemplatesListAndReadWithinTheCallersAccounts() throws Exception {
        // Jane (Acme): Acme's template and the global one; an admin sees all but the one of no account.
        assertEquals(List.of("Acme change", "Global change"), names(get("jane", "/api/v3/change_template"), "change_templates", "name"));
        assertEquals(List.of("Acme change", "Global change"), names(get("admin", "/api/v3/change_template"), "change_templates", "name"));
        assertEquals(200, get("jane", "/api/v3/change_template/1").getInt("code"));
        // Template 3 belongs to none of this user's accounts, so reading it is refused with 400.
        assertEquals(400, get("jane", "/api/v3/change_template/3").getInt("code"));
        // Tess works for Acme and Globex.
        TestServer.sql("INSERT INTO ChangeTempAccMapping (TEMPLATEID, ACCOUNTID) VALUES (3, 3)");
        assertEquals(List.of("Acme change", "Global change", "Orphan change"), names(get("tess", "/api/v3/change_template"), "change_templates", "name"));
        TestServer.sql("DELETE FROM ChangeTempAccMapping WHERE TEMPLATEID = 3");
        // list_info account_id becomes the thread's account; 0 leaves it.
        MSPChangeTemplateUtil.getInstance().setListInfoAccountInThreadLocal(new ListInfo(new JSONObject().put("account_id", 3)));
        MSPChangeTemplateUtil.getInstance().setListInfoAccountInThreadLocal(new ListInfo(new JSONObject().put("account_id", 0)));
        assertEquals(3L, AccountThreadLocal.getAccountId());
    }

    @Test
    void aTemplateAddedOrSetToAllAccountsHasNoAccountMappings() throws Exception {
        // With all_accounts false the one listed account becomes one mapping row.
        server.v3("PUT", "change_template", 2L, "admin", "{\"all_accounts\": false, \"accounts\": [{\"id\": \"2\"}]}");
        assertEquals(1L, value("SELECT COUNT(*) FROM ChangeTempAccMapping WHERE TEMPLATEID = 2"));
        // Setting all_accounts true removes every mapping of the template and sets its flag.
        server.v3("PUT", "change_template", 2L, "admin", "{\"all_accounts\": true}");
        assertEquals(0L, value("SELECT COUNT(*) FROM ChangeTempAccMapping WHERE TEMPLATEID = 2"));
        assertEquals(true, value("SELECT ALL_ACCOUNTS FROM ChangeTemplate WHERE TEMPLATEID = 2"));
        // The flag wins over the accounts list on add as well: no mapping is written for account
        // 2; v3 returns the new id.
        long added = server.v3("POST", "change_template", null, "admin", "{\"name\": \"All new\", \"all_accounts\": true, \"accounts\": [2]}");
        assertEquals(0L, value("SELECT COUNT(*) FROM ChangeTempAccMapping WHERE TEMPLATEID = ?", added));
        TestServer.sql("DELETE FROM ChangeTemplate WHERE TEMPLATEID = " + added);
    }

    @Test
    void theAccountsPickerOfATemplateFollowsItsMappingsAndTheirChanges() throws Exception {
        // As user 2 in an API call, template 1 lists account 2 as associated, two accounts as
        // available and checkall false.
        inAPICall(2L);
        JSONObject picker = MSPChangeTemplateUtil.getInstance().getTemplateAccountJSON(1L);
        assertEquals("[{\"name\":\"Acme\",\"id\":2}]", picker.getJSONArray("associated_accounts").toString());
        assertEquals(2, picker.getJSONArray("available_accounts").length());
        assertFalse(picker.getBoolean("checkall"));
        // A mapping written drops the cached accounts of the template.
        TestServer.sql("INSERT INTO ChangeTempAccMapping (TEMPLATEID, ACCOUNTID) VALUES (1, 3)");
        // After the plain SQL insert, the mapping rows are written once more through DataAccess,
        // after which template 1's accounts read 2 and 3.
        DataAccess.update(DataAccess.get("ChangeTempAccMapping", (Criteria) null));
        // Sorted because the order of the returned ids is not part of what is checked.
        assertEquals(List.of(2L, 3L), sorted(MSPChangeTemplateUtil.getInstance().getAccountsForTemplate(1L)));
        TestServer.sql("DELETE FROM ChangeTempAccMapping WHERE TEMPLATEID = 1 AND ACCOUNTID = 3");
        // A new template (no id) and a global one list every account as available, the default one associated.
        JSONObject global = MSPAnnouncementUtil.getInstance().getTemplateAccountJSON(null, 3L);
        assertEquals("[{\"name\":\"Globex\",\"id\":3}]", global.getJSONArray("associated_accounts").toString());
        // A template flagged for all accounts reports the single id -1 instead of account ids.
        assertEquals(List.of(-1L), MSPCommonTemplateUtil.getInstance("template").getAccountsForTemplate(insertAllAccountsTemplate()));
    }

    private static Long insertAllAccountsTemplate() throws Exception {
        // ON CONFLICT DO NOTHING lets the helper run more than once; id 7 is returned whether or
        // not the row was new.
        TestServer.sql("INSERT INTO TemplateDefinition (TEMPLATE_ID, TEMPLATE_NAME, ALL_ACCOUNTS) VALUES (7, 'Everyone', TRUE) ON CONFLICT DO NOTHING");
        return 7L;
    }

    private static List<Long> sorted(List<Long> ids) {
        List<Long> copy = new java.util.ArrayList<>(ids);
        java.util.Collections.sort(copy);
        return copy;
    }

    @Test
    void aTemplateOfAnotherAccountIsRefusedOnTheRequestField() throws Exception {
        inAPICall(2L);
        // The request-template util is fetched through MSPAGMappingUtil and used as an
        // MSPTemplateUtil.
        MSPTemplateUtil requestTemplates = MSPAGMappingUtil.getInstance("request_template");
        EntityBeanObject byName = EntityBeanObject.getNewBeanObject(Entity.getByName("request_template"), new JSONObject().put("name", "Globex Only"));
        // A bean given only by name is refused for account 2 with status 4001 on field "template".
        SDPAPIException refused = assertThrows(SDPAPIException.class, () -> requestTemplates.validateAccountAndTemplate(2L, byName, Entity.getByName("request")));
        assertEquals(List.of(4001, "template"), List.of(refused.getStatusCode(), refused.getField()));
        // The id is resolved from the name on the bean itself even though validation threw.
        assertEquals(3L, byName.getId());
        // The same bean passes for account 3, the template's own account.
        requestTemplates.validateAccountAndTemplate(3L, byName, Entity.getByName("request"));
        // The default template is shared with all accounts.
        requestTemplates.validateAccountAndTemplate(2L, EntityBeanObject.getNewBeanObject(Entity.getByName("request_template"), new JSONObject().put("id", "1")), Entity.getByName("request"));
    }

    @Test
    void slaAssociationsListWithinTheRequesterAndTheirRequestTemplate() throws Exception {
        // Renames association 2 so the two associations can be told apart by sla_name.
        TestServer.sql("UPDATE SCTemplateSLAAssociation SET SLANAME = 'Globex SLA' WHERE ID = 2");
        assertEquals(List.of("Gold SLA"), names(get("jane", "/api/v3/service_template_sla_association"), "service_template_sla_associations", "sla_name"));
        assertEquals(List.of("Gold SLA", "Globex SLA"), names(get("tess", "/api/v3/service_template_sla_association"), "service_template_sla_associations", "sla_name"));
        // The template of Globex is not Jane's: her list of its SLAs is refused.
        assertEquals(400, get("jane", "/api/v3/service_template_sla_association?input_data=" + java.net.URLEncoder.encode("{\"template\":{\"id\":\"3\"}}", "UTF-8")).getInt("code"));
        assertEquals(200, get("tess", "/api/v3/service_template_sla_association?input_data=" + java.net.URLEncoder.encode("{\"template\":{\"id\":\"3\"}}", "UTF-8")).getInt("code"));
        // An SLA of all accounts has the accounts of its request template.
        assertEquals(List.of(-1L), MSPSCSLAAssociationUtil.getInstance().getAccountsForTemplate(1L));
        TestServer.sql("UPDATE SCTemplateSLAAssociation SET TEMPLATE = 3 WHERE ID = 1");
        assertEquals(List.of(3L), MSPSCSLAAssociationUtil.getInstance().getAccountsForTemplate(1L));
        TestServer.sql("UPDATE SCTemplateSLAAssociation SET TEMPLATE = 1 WHERE ID = 1");
    }

    @Test
    void aDefaultSlaGivenByTheUserIsForAllAccounts() throws Exception {
        // A name change keeps association 2's single account mapping.
        server.v3("PUT", "service_template_sla_association", 2L, "admin", "{\"sla_name\": \"Globex SLA 2\"}");
        assertEquals(1L, value("SELECT COUNT(*) FROM SCTemplateSLAAccMapping WHERE ID = 2"));
        // Marking it the default SLA clears its mappings and sets ALL_ACCOUNTS.
        server.v3("PUT", "service_template_sla_association", 2L, "admin", "{\"is_default_sla\": true}");
        assertEquals(0L, value("SELECT COUNT(*) FROM SCTemplateSLAAccMapping WHERE ID = 2"));
        assertEquals(true, value("SELECT ALL_ACCOUNTS FROM SCTemplateSLAAssociation WHERE ID = 2"));
        // Resets both flags and the mapping to account 3 that the first PUT kept.
        TestServer.sql("UPDATE SCTemplateSLAAssociation SET ALL_ACCOUNTS = FALSE, IS_DEFAULT_SLA = FALSE WHERE ID = 2; INSERT INTO SCTemplateSLAAccMapping (ID, ACCOUNTID) VALUES (2, 3)");
    }

    @Test
    void accountGroupMappingsOfARecordAreAddedChangedAndDeleted() throws Exception {
        MSPTemplateAccountGroupUtil groups = MSPTemplateAccountGroupUtil.getInstance("request_template");
        DataObject template = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), 4L, Criteria.EQUAL));
        // The duplicate "1" yields one row, so groups 1 and 3 are mapped; nothing is stored until
        // DataAccess.update.
        groups.mapEntityToAccountGroup(template, new String[]{"1", "3", "1"}, "request_template", false);
        DataAccess.update(template);
        assertEquals(List.of(List.of(1L), List.of(3L)), TestServer.rows("SELECT GROUPID FROM ReqTemplateAGMapping WHERE TEMPLATEID = 4 ORDER BY 1"));
        // Re-read so the second call works on the stored mappings.
        template = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), 4L, Criteria.EQUAL));
        // With true the new list replaces the old: group 1 is dropped, 3 kept and 2 added, giving
        // 2 and 3.
        groups.mapEntityToAccountGroup(template, new String[]{"3", "2"}, "request_template", true);
        DataAccess.update(template);
        assertEquals(List.of(List.of(2L), List.of(3L)), TestServer.rows("SELECT GROUPID FROM ReqTemplateAGMapping WHERE TEMPLATEID = 4 ORDER BY 1"));
        // No DataAccess.update follows this call, yet the count is 0 straight after it.
        groups.deleteAccountGroupMapping(template, "request_template");
        assertEquals(0L, value("SELECT COUNT(*) FROM ReqTemplateAGMapping WHERE TEMPLATEID = 4"));
    }

    @Test
    void reSavingATemplateKeepsItsUserGroupsWithinItsGroupsAccounts() throws Exception {
        // Template 3 starts with user groups 1 and 3.
        TestServer.sql("DELETE FROM ReqTemplateUGMapping WHERE TEMPLATEID = 3; INSERT INTO ReqTemplateUGMapping (TEMPLATEID, USERGROUPID) VALUES (3, 1), (3, 3)");
        MDHThreadLocal.setUserId(2L);
        // Re-saving template 3 as user 2 drops user group 3 and keeps group 1.
        MSPTemplateAccountGroupUtil.getInstance("request_template").invokeUpdateAPI("request_template", 3L);
        assertEquals(List.of(List.of(1L)), TestServer.rows("SELECT USERGROUPID FROM ReqTemplateUGMapping WHERE TEMPLATEID = 3"));
        // Saved through the data handlers, it has the accounts of its group (Acme and Globex); Globex alone again.
        assertEquals(List.of(List.of(2L), List.of(3L)), TestServer.rows("SELECT ACCOUNTID FROM ReqtempAccountMapping WHERE TEMPLATEID = 3 ORDER BY 1"));
        // Removes the account 2 mapping added by the re-save, leaving account 3 alone as before.
        DataAccess.delete(new Criteria(Column.getColumn("ReqtempAccountMapping", "TEMPLATEID"), 3L, Criteria.EQUAL).and(new Criteria(Column.getColumn("ReqtempAccountMapping", "ACCOUNTID"), 2L, Criteria.EQUAL)));
        // A template that cannot be read is only logged.
        MSPTemplateAccountGroupUtil.getInstance("request_template").invokeUpdateAPI("request_template", 999L);
    }

    @Test
    void accountGroupLookupsAndTheGlobalGroupsAsBeans() throws Exception {
        MSPAccountGroupUtil groups = MSPAccountGroupUtil.getInstance();
        // Groups 1 and 3 give accounts 2 and 3 with no duplicate, even though account 2 would come
        // from both groups.
        assertEquals(List.of(2L, 3L), sorted(List.of(groups.getAccountIdsOfAccountGroups(new Long[]{1L, 3L}))));
        assertEquals(java.util.Map.of(1L, "Acme group", 2L, "Everyone", 3L, "Acme and Globex"), groups.getAllAccountGroups(true));
        // True when the array holds group 2, the global group returned below; group 1 alone gives
        // false.
        assertTrue(groups.isContainsAllAccAgs(new Long[]{3L, 2L}));
        assertFalse(groups.isContainsAllAccAgs(new Long[]{1L}));
        inAPICall(2L);
        // getGlobalAGs runs inside the API call set up just above and returns the groups as beans.
        JSONArray global = groups.getGlobalAGs();
        assertEquals(1, global.length());
        assertEquals("Everyone", global.getJSONObject(0).getString("name"));
        // A group deleted leaves the cached lists.
        DataObject acme = DataAccess.get("AccountGroupsDefinition", new Criteria(Column.getColumn("AccountGroupsDefinition", "GROUPID"), 1L, Criteria.EQUAL));
        // Group 1 is marked deleted through a DataObject update, so the cached group lists drop
        // it; the SQL below sets the flag back.
        acme.getRow("AccountGroupsDefinition").set("ISDELETED", true);
        acme.updateRow(acme.getRow("AccountGroupsDefinition"));
        DataAccess.update(acme);
        assertFalse(groups.getAllAccountGroups(false).containsKey(1L));
        TestServer.sql("UPDATE AccountGroupsDefinition SET ISDELETED = FALSE WHERE GROUPID = 1");
    }
}
