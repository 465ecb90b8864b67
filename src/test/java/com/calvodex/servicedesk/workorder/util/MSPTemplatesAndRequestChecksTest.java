/*
 * Exercises request templates and the account checks on requests through V3 calls to an
 * AccountsServer started once for the class on a temporary home. Template reads go through
 * template(). add() always posts as admin with requester 3 and account 2 and returns the
 * response's failure code, which is 0 for a valid request. The tests rely on the data the server
 * starts with: account 2 with sites 21 and 22, account 3, and the logins admin and jane. Some
 * tests create requests or insert rows, and later tests see that data in the shared database.
 */
package com.calvodex.servicedesk.workorder.util;

import static com.calvodex.sdpod.v3api.AccountsServer.failure;
import static com.calvodex.sdpod.v3api.AccountsServer.q;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.server.TestServer;
import com.calvodex.sdpod.v3api.AccountsServer;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Request templates with their accounts and the account checks of a request, through the V3 calls of the started program. */
class MSPTemplatesAndRequestChecksTest {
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

    static JSONObject template(String path, String login, String input) throws Exception {
        // path goes after request_template/, so "2" reads template 2 and
        // "2/approval_configurations" reads its approval settings; only the request_templates
        // object of the reply is returned.
        return server.v3("GET", "request_template/" + path, login, input).getJSONObject("request_templates");
    }

    @Test
    void withoutTheMSPLicenceATemplateIsForAllAccounts() throws Exception {
        // For admin, without the MSP licence, template 2 is marked for all accounts with an empty
        // account list, and jane's view of it lacks the select_allaccounts key.
        JSONObject details = template("2", "admin", null);
        assertTrue(details.getBoolean("select_allaccounts"));
        assertEquals("[]", details.getJSONArray("associated_accounts").toString());
        assertFalse(template("2", "jane", null).has("select_allaccounts"));
    }

    @Test
    void theAllowedValuesOfATemplateAreThoseOfItsAccount() throws Exception {
        // Template 2's site choices are the two sites of account 2, ids 21 and 22, in that order.
        assertEquals("[{\"name\":\"Acme East\",\"id\":\"21\"},{\"name\":\"Acme West\",\"id\":\"22\"}]", template("2", "admin", null).getJSONObject("allowed_values").getJSONArray("site").toString());
    }

    @Test
    void approvalSettingsAreKeptPerAccount() throws Exception {
        // The input names account 2, whose approval settings are the ones read back.
        JSONObject read = template("2/approval_configurations", "admin", "{\"account\":{\"id\":\"2\"}}");
        assertTrue(read.getJSONObject("approval_configurations").getBoolean("all_should_approve"));
        String update = "{\"approval_accountid\":2,\"approval_configurations\":{\"any_one_can_approve\":true},"
                + "\"approval_levels\":[{\"display_name\":\"Manager\",\"approvers\":{\"org_roles\":[],\"users\":[{\"id\":\"3\"}]}}]}";
        // approval_accountid 2 stores the levels for account 2. The single level has no org roles
        // and user 3 as its approver.
        assertEquals(0, failure(server.v3("PUT", "request_template/2/approval_configurations", "admin", update)));
        // q returns the row's columns joined by commas: account 2, stage 1, stage name Manager,
        // approver 3.
        assertEquals("2,1,Manager,3", q("SELECT ACCOUNTID, STAGEID, STAGENAME, APPROVERS FROM TempAccToApproveMapping WHERE TEMPLATEID = 2"));
        read = template("2/approval_configurations", "admin", "{\"account\":{\"id\":\"2\"}}");
        assertTrue(read.getJSONObject("approval_configurations").getBoolean("any_one_can_approve"));
        assertEquals("Manager", read.getJSONArray("approval_levels").getJSONObject(0).getString("display_name"));
    }

    @Test
    void aCopyTakesTheAccountChoiceOfItsTemplate() throws Exception {
        // copy_count 2 makes two copies, and the second is named with the suffix " - copy 2".
        JSONObject copies = server.v3("POST", "request_template/3/copy", "admin", "{\"copy_count\":2}");
        assertEquals("Globex Only - copy 2", copies.getJSONArray("request_templates").getJSONObject(1).getString("name"));
        // Without the MSP licence the template is for all accounts, and so are its copies.
        assertEquals("0", q("SELECT COUNT(*) FROM ReqtempAccountMapping m JOIN RequestTemplate_List t ON t.TEMPLATEID = m.TEMPLATEID WHERE t.TEMPLATENAME LIKE 'Globex Only - copy%'"));
    }

    @Test
    void fieldsLeaveOutAssetsWithoutTheModuleAndUserGroupsAreTheTemplateAccounts() throws Exception {
        // Without the asset module, template 3's field list has no asset entry.
        assertFalse(template("3", "admin", null).getJSONArray("fields").toList().contains("asset"));
        // Template 3's user groups come from its account, and here that is only All Staff with id
        // 2.
        assertEquals("[{\"name\":\"All Staff\",\"id\":\"2\"}]", server.v3("GET", "request_template/3/user_groups", "admin", null).getJSONArray("user_groups").toString());
    }

    static int add(String request) throws Exception {
        // The argument is spliced in after the account object, so callers pass a fragment that
        // starts with a quoted key; for example, "site":{"id":"31"} gives
        // …"account":{"id":"2"},"site":{"id":"31"}}}.
        return failure(server.v3("POST", "request", "admin", "{\"request\":{\"subject\":\"Checked\",\"requester\":{\"id\":\"3\"},\"account\":{\"id\":\"2\"}," + request + "}}"));
    }

    @Test
    void aRequestsSiteCategoryTemplateRequesterAndAccountMustAgree() throws Exception {
        // Each code marks one mismatch with account 2: site 31 gives 20001, category 3 gives 20002
        // and template 3 gives 20003.
        assertEquals(20001, add("\"site\":{\"id\":\"31\"}"));
        assertEquals(20002, add("\"category\":{\"id\":\"3\"}"));
        assertEquals(20003, add("\"template\":{\"id\":\"3\"}"));
        // Requester 4 with account 2 is refused with 20004, and moving request 1 to account 3 is
        // refused with 20005.
        assertEquals(20004, failure(server.v3("POST", "request", "admin", "{\"request\":{\"subject\":\"S\",\"requester\":{\"id\":\"4\"},\"account\":{\"id\":\"2\"}}}")));
        assertEquals(20005, failure(server.v3("PUT", "request/1", "admin", "{\"request\":{\"account\":{\"id\":\"3\"}}}")));
        // Site 22 and category 2 both agree with account 2, so the request is created and the code
        // is 0.
        assertEquals(0, add("\"site\":{\"id\":\"22\"},\"category\":{\"id\":\"2\"}"));
    }

    @Test
    void aDeletedSiteGivenAloneStillDecidesTheAccount() throws Exception {
        // Site 32 is mapped to account 3 and marked deleted. The request names no account, so the
        // site decides it, and requester 3 with that account gives 20004.
        TestServer.sql("INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (32, 'Globex Old'); INSERT INTO AccountSiteMapping (SITEID, ACCOUNTID, ISDELETED) VALUES (32, 3, TRUE)");
        assertEquals(20004, failure(server.v3("POST", "request", "admin", "{\"request\":{\"subject\":\"Old site\",\"requester\":{\"id\":\"3\"},\"site\":{\"id\":\"32\"}}}")));
    }

    @Test
    void billingFieldsAreHiddenFromCallersWithoutTheContractView() throws Exception {
        // The bean is filled directly rather than through a V3 call; after the check only subject
        // is left, so accountcontract and is_billable are removed.
        MSPWorkOrder bean = (MSPWorkOrder) Entity.getByName("request").getNewBeanObject();
        bean.put("accountcontract", new JSONObject().put("id", "1")).put("is_billable", true).put("subject", "Kept");
        MSPWorkOrderValidationUtil.getInstance().removeBillingDetailsIfNotAllowed(bean);
        assertEquals("[subject]", bean.keySet().toString());
    }

    @Test
    void accountAndSiteByNameOrFromTheSiteAndNeverNull() throws Exception {
        JSONObject added = server.v3("POST", "request", "admin", "{\"request\":{\"subject\":\"Named\",\"requester\":{\"id\":\"3\"},\"account\":{\"name\":\"Acme\"},\"site\":{\"name\":\"Acme West\"}}}").getJSONObject("request");
        // The account name Acme resolves to id 2 and the site name Acme West to id 22.
        assertEquals("2,22", added.getJSONObject("account").getString("id") + "," + added.getJSONObject("site").getString("id"));
        // Only site 22 is given, so the account is taken from the site.
        added = server.v3("POST", "request", "admin", "{\"request\":{\"subject\":\"By site\",\"requester\":{\"id\":\"3\"},\"site\":{\"id\":\"22\"}}}").getJSONObject("request");
        assertEquals("Acme", added.getJSONObject("account").getString("name"));
        // Clearing the account with null is refused with 4001.
        assertEquals(4001, failure(server.v3("PUT", "request/1", "admin", "{\"request\":{\"account\":null}}")));
    }

    @Test
    void aRequesterNamedIsFoundInTheSiteOrMadeThere() throws Exception {
        // Jane is found in site 21 of account 2, so her existing id 3 comes back.
        String jane = server.v3("POST", "request", "admin", "{\"request\":{\"subject\":\"Found\",\"requester\":{\"name\":\"Jane\"},\"account\":{\"id\":\"2\"},\"site\":{\"id\":\"21\"}}}")
                .getJSONObject("request").getJSONObject("requester").getString("id");
        assertEquals("3", jane);
        // Site 22 has no Jane, so a new requester is made; the query then checks that it is mapped
        // to account 2 and placed in the Unassigned department.
        String made = server.v3("POST", "request", "admin", "{\"request\":{\"subject\":\"Made\",\"requester\":{\"name\":\"Jane\"},\"account\":{\"id\":\"2\"},\"site\":{\"id\":\"22\"}}}")
                .getJSONObject("request").getJSONObject("requester").getString("id");
        assertEquals("2,Unassigned", q("SELECT r.ACCOUNTID, d.DEPTNAME FROM RequesterAccountMapping r JOIN UserDepartment u ON u.USERID = r.USERID JOIN DepartmentDefinition d ON d.DEPTID = u.DEPTID WHERE r.USERID = " + made));
    }
}
