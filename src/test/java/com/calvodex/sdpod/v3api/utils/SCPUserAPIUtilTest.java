/*
 * Exercises SCPUserAPIUtil in two ways: through V3 HTTP calls on a started test server, and
 * through direct calls on its singleton with thread-local user and helpdesk ids. Before each test,
 * data() resets users 3 (Jane, account 2) and 4 (Gus) to active type-1 users and adds requests 1
 * and 2 from user 3 and request 3 from user 4, all on account 2. Tests compare database rows
 * through query(), and lists of names through names(). After each test, the thread-local is
 * cleared. Rows that a test adds outside the tables data() resets are deleted by that test itself.
 */
package com.calvodex.sdpod.v3api.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.server.TestServer;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Users: the V3 API of the started program reaching SCPUserAPIUtil's hooks, and the members other classes call. */
class SCPUserAPIUtilTest {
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

    @BeforeEach
    void data() throws Exception {
        // Gives each test the same starting state: users above id 4 are removed, the
        // RequesterFeatures config is dropped so contacts are not organization users, and all
        // three requests start on account 2, which the expected strings below depart from.
        TestServer.sql("TRUNCATE WorkOrder, WorkOrderAccountMapping, PortalAccounts, ValidateRegisterList, SystemLog; DELETE FROM GlobalConfig WHERE CATEGORY = 'RequesterFeatures';"
                + " DELETE FROM AaaUser WHERE USER_ID > 4; DELETE FROM SDUser WHERE USERID > 4; DELETE FROM RequesterAccountMapping WHERE USERID > 4;"
                + " UPDATE RequesterAccountMapping SET ACCOUNTID = 2 WHERE USERID = 3; UPDATE SDUser SET TYPEID = 1, STATUS = 'ACTIVE' WHERE USERID IN (3, 4);"
                + " INSERT INTO WorkOrder (WORKORDERID, REQUESTERID, HELPDESKID) VALUES (1, 3, 1), (2, 3, 1), (3, 4, 1);"
                + " INSERT INTO WorkOrderAccountMapping (WORKORDERID, ACCOUNTID) VALUES (1, 2), (2, 2), (3, 2)");
    }

    @AfterEach
    void thread() {
        // Several tests set the user or helpdesk id directly on the thread-local; clearing it
        // keeps those ids out of the next test.
        MDHThreadLocal.clear();
    }

    private static void contactsAsOrgUsers() throws Exception {
        // A value of 'All' turns contacts into organization users for the rest of the test only,
        // since data() deletes this category before each test.
        TestServer.sql("INSERT INTO GlobalConfig VALUES ('RequesterFeatures', 'ContactSearch', 'All')");
    }

    /**
     * The input JSON travels as the input_data parameter, and a null input sends no parameters.
     * The answer's first four characters are dropped before the rest is parsed.
     */
    private static JSONObject v3(String method, String path, String login, String input) throws Exception {
        String answer = server.call(method, "/api/v3/" + path, login, input == null ? Map.of() : Map.of("input_data", input));
        return new JSONObject(answer.substring(4));
    }

    /**
     * Flattens a result set into a string: columns are joined by commas and rows by semicolons,
     * and append(Object) writes a SQL NULL as null. For example, the rows (1,3) and (2,3) give
     * "1,3;2,3", and no rows give an empty string.
     */
    private static String query(String sql) throws Exception {
        StringBuilder out = new StringBuilder();
        try (Connection conn = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // A row's first column adds a semicolon unless the output is still empty;
                    // every later column adds a comma.
                    out.append(i == 1 ? (out.length() == 0 ? "" : ";") : ",").append(rs.getObject(i));
                }
            }
        }
        return out.toString();
    }

    @Test
    void aContactsNewAccountIsCopiedToTheirPortalAndTheirRequests() throws Exception {
        // Moving user 3 to account 3 answers with that account's name, Globex.
        assertEquals("Globex", v3("PUT", "user/3", "admin", "{\"user\":{\"account\":{\"id\":\"3\"}}}").getJSONObject("user").getJSONObject("account").getString("name"));
        // Jane's requests follow her (the system user's update skips the request checks that refuse an account change, 20005); Gus's stays.
        assertEquals("1,3;2,3;3,2", query("SELECT WORKORDERID, ACCOUNTID FROM WorkOrderAccountMapping ORDER BY 1"));
        // No SystemLog line says that user 3's requests failed to update.
        assertEquals("0", query("SELECT COUNT(*) FROM SystemLog WHERE MESSAGE LIKE '%requests of the userID 3 could not be updated%'"));
        // The new account also gets a portal row for helpdesk 1.
        assertEquals("3,1", query("SELECT ACCOUNTID, HELPDESKID FROM PortalAccounts"));
        // A null account is refused by the request's pre-processing (4001), which is not skipped: the requests keep theirs.
        v3("PUT", "user/3", "admin", "{\"user\":{\"account\":null}}");
        assertEquals("1,3;2,3;3,2", query("SELECT WORKORDERID, ACCOUNTID FROM WorkOrderAccountMapping ORDER BY 1"));
    }

    @Test
    void aMergeMovesTheRequestsOnAnotherAccountEvenWhenTheAccountStays() throws Exception {
        // ON CONFLICT DO NOTHING lets the insert pass if user 4 already has a portal row; the row
        // is deleted at the end of the test.
        TestServer.sql("INSERT INTO PortalUsers (ID, USERID, HELPDESKID, STATUS) VALUES (4, 4, 1, 'ACTIVE') ON CONFLICT DO NOTHING");
        MDHThreadLocal.setUserId(2L);
        // A direct update of user 4 by user 2, with isUserMerge true in the extra map, while the
        // name is the only field sent.
        APIRequest request = SDPAPIUtil.invokeAPICall("user", 4L, EntityOperation.UPDATE, new JSONObject().put("name", "Gus"), null, null, true, 2L, true, Map.of("isUserMerge", true));
        assertEquals("success", request.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status").getString("status"));
        // The merge moves request 3 onto Gus's account (Globex), the request checks skipped.
        assertEquals("3,3", query("SELECT WORKORDERID, ACCOUNTID FROM WorkOrderAccountMapping WHERE WORKORDERID = 3"));
        assertEquals("0", query("SELECT COUNT(*) FROM SystemLog WHERE MESSAGE LIKE '%requests of the userID 4 could not be updated%'"));
        // The thread-local user is still 2 after the call, so the update leaves the caller's id as
        // it found it.
        assertEquals(2L, MDHThreadLocal.getUserId());
        TestServer.sql("DELETE FROM PortalUsers WHERE USERID = 4");
    }

    @Test
    void metadataHidesFieldsByWhoIsAsked() throws Exception {
        // Admin viewing contact 3: the four fields are hidden and the account stays editable.
        JSONObject contact = v3("GET", "user/3/_metadata", "admin", null).getJSONObject("metainfo").getJSONObject("fields");
        assertFalse(contact.has("jobtitle") || contact.has("domain") || contact.has("enable_telephony") || contact.has("can_generate_authtoken"));
        assertTrue(contact.getJSONObject("account").getBoolean("editable"));
        // Jane viewing herself: account, subaccount and requester_allowed_to_view are all
        // read-only.
        JSONObject self = v3("GET", "user/3/_metadata", "jane", null).getJSONObject("metainfo").getJSONObject("fields");
        assertFalse(self.getJSONObject("account").getBoolean("editable") || self.getJSONObject("subaccount").getBoolean("editable")
                || self.getJSONObject("requester_allowed_to_view").getBoolean("editable"));
        // Once contacts are organization users, user 2's metadata shows jobtitle but a read-only
        // account.
        contactsAsOrgUsers();
        JSONObject orgUser = v3("GET", "user/2/_metadata", "admin", null).getJSONObject("metainfo").getJSONObject("fields");
        assertTrue(orgUser.has("jobtitle"));
        assertFalse(orgUser.getJSONObject("account").getBoolean("editable"));
        // With TYPEID 3, user 3's own metadata drops first_name and account and keeps name.
        TestServer.sql("UPDATE SDUser SET TYPEID = 3 WHERE USERID = 3");
        JSONObject manager = v3("GET", "user/3/_metadata", "jane", null).getJSONObject("metainfo").getJSONObject("fields");
        assertFalse(manager.has("first_name") || manager.has("account"));
        assertTrue(manager.has("name"));
    }

    @Test
    void registeredUsersAwaitApprovalAndApprovalClearsTheList() throws Exception {
        // A user created as REGISTERED is stored as type 1, UNAPPROVED, with one
        // ValidateRegisterList row.
        JSONObject user = v3("POST", "user", "admin", "{\"user\":{\"name\":\"Ria\",\"org_user_status\":\"REGISTERED\"}}").getJSONObject("user");
        String id = user.getString("id");
        assertEquals("1,UNAPPROVED,1", query("SELECT TYPEID, STATUS, (SELECT COUNT(*) FROM ValidateRegisterList WHERE USERID = " + id + ") FROM SDUser WHERE USERID = " + id));
        v3("PUT", "user/" + id, "admin", "{\"user\":{\"org_user_status\":\"ACTIVE\"}}");
        // The count covers the whole table, which data() truncated, so 0 means activation removed
        // the user's entry.
        assertEquals("ACTIVE,0", query("SELECT STATUS, (SELECT COUNT(*) FROM ValidateRegisterList) FROM SDUser WHERE USERID = " + id));
    }

    @Test
    void withContactsAsOrgUsersTheMSPOrganizationMakesOrganizationUsers() throws Exception {
        // With contacts as organization users, a new user on account 1 gets TYPEID 2, and user 4
        // keeps type 2 when moved to account 1 and then on to account 3.
        contactsAsOrgUsers();
        String id = v3("POST", "user", "admin", "{\"user\":{\"name\":\"Olaf\",\"account\":{\"id\":\"1\"}}}").getJSONObject("user").getString("id");
        assertEquals("2", query("SELECT TYPEID FROM SDUser WHERE USERID = " + id));
        v3("PUT", "user/4", "admin", "{\"user\":{\"account\":{\"id\":\"1\"}}}");
        assertEquals("2", query("SELECT TYPEID FROM SDUser WHERE USERID = 4"));
        v3("PUT", "user/4", "admin", "{\"user\":{\"account\":{\"id\":\"3\"}}}");
        assertEquals("2", query("SELECT TYPEID FROM SDUser WHERE USERID = 4"));
    }

    /**
     * Names come in the list's own order, so comparisons check the order as well as the members.
     */
    private static String names(JSONObject list, String key) {
        ArrayList<String> names = new ArrayList<>();
        JSONArray users = list.getJSONArray(key);
        for (int i = 0; i < users.length(); i++) {
            names.add(users.getJSONObject(i).getString("name"));
        }
        return String.join(",", names);
    }

    @Test
    void userListsAreScopedByTypeStatusAndRole() throws Exception {
        // With Gus unapproved, admin's list shows only Jane, while the system user's list also
        // shows him.
        TestServer.sql("UPDATE SDUser SET STATUS = 'UNAPPROVED' WHERE USERID = 4");
        JSONObject users = v3("GET", "user", "admin", null);
        assertEquals("Jane", names(users, "users"));
        assertTrue(users.getJSONArray("users").getJSONObject(0).has("subaccount"));
        // The system user's list adds the unapproved users to the others.
        assertEquals("Jane,Gus", names(v3("GET", "user", "system", null), "users"));
        assertEquals("System,Admin", names(v3("GET", "technician", "admin", null), "technicians"));
        TestServer.sql("UPDATE SDUser SET STATUS = 'ACTIVE' WHERE USERID = 4");
        contactsAsOrgUsers();
        // Orla, an active type-2 user, joins the admin list once contacts are organization users.
        TestServer.sql("INSERT INTO AaaUser VALUES (5, 'Orla'); INSERT INTO SDUser VALUES (5, 2, 'ACTIVE')");
        assertEquals("Jane,Gus,Orla", names(v3("GET", "user", "admin", null), "users"));
    }

    @Test
    void allowedRequestersKeepTheCurrentUserAndASalesRepSeesTheirAccounts() throws Exception {
        // Admin comes first as the current user, then Jane and Gus.
        assertEquals("Admin,Jane,Gus", names(v3("GET", "request/_allowed_values", "admin", "{\"field_name\":\"requester\"}"), "users"));
        TestServer.sql("INSERT INTO AaaAuthorizedRole VALUES (2, 4); INSERT INTO PortalAccounts (ACCOUNTID, HELPDESKID, SALESREP_ID) VALUES (3, 1, 2)");
        try {
            // Role 4 for user 2, plus account 3's sales rep set to user 2, narrows the list to
            // Admin and the user on account 3; the role is removed in finally, and data()
            // truncates PortalAccounts.
            assertEquals("Admin,Gus", names(v3("GET", "request/_allowed_values", "admin", "{\"field_name\":\"requester\"}"), "users"));
        } finally {
            TestServer.sql("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID = 4");
        }
    }

    @Test
    void changeAsTechnicianNeedsALicenceAndChangeAsUserContactsAsOrgUsers() throws Exception {
        // Changing contact 3 into a technician is refused with 7001, and changing technician 1
        // into a user is refused with 4007 until contacts are organization users.
        JSONObject refused = v3("PUT", "user/3/change_as_technician", "admin", null);
        assertEquals(7001, refused.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
        assertEquals(4007, v3("PUT", "technician/1/change_as_user", "admin", null).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
        contactsAsOrgUsers();
        assertEquals("success", v3("PUT", "technician/1/change_as_user", "admin", null).getJSONObject("response_status").getString("status"));
        // After the change, user 1 has no PortalTechnicians row and is mapped to account 1; the
        // next line restores the original rows.
        assertEquals("0,1", query("SELECT (SELECT COUNT(*) FROM PortalTechnicians WHERE USERID = 1), ACCOUNTID FROM RequesterAccountMapping WHERE USERID = 1"));
        TestServer.sql("DELETE FROM RequesterAccountMapping WHERE USERID = 1; INSERT INTO PortalTechnicians VALUES (1, 1)");
    }

    @Test
    void portalAssociationAndOwnerLicenceCount() throws Exception {
        contactsAsOrgUsers();
        // Otto, id 6, is an active type-2 user with no portal row yet.
        TestServer.sql("INSERT INTO AaaUser VALUES (6, 'Otto'); INSERT INTO SDUser VALUES (6, 2, 'ACTIVE')");
        MDHThreadLocal.setHelpdeskId(1L);
        MDHThreadLocal.setUserId(2L);
        SCPUserAPIUtil util = SCPUserAPIUtil.getInstance();
        // False before the association and true after it, for helpdesk 1 set on the thread-local.
        assertFalse(util.isOrgContactExistInThreadLocalPortal());
        assertEquals(6L, util.associateUserToInstanceFromOutside(6L));
        // Associating Otto returns his id and gives him an active portal row on helpdesk 1 and
        // account 1.
        assertEquals("1,ACTIVE,1", query("SELECT HELPDESKID, STATUS, (SELECT ACCOUNTID FROM RequesterAccountMapping WHERE USERID = 6) FROM PortalUsers WHERE USERID = 6"));
        assertTrue(util.isOrgContactExistInThreadLocalPortal());
        assertEquals("{\"associated_roles\":[{\"id\":1}]}", util.getInputJSONForPortalOwner().toString());
        // Two technicians; owner Otto added (no technician yet), owner Admin removed and no longer matching.
        assertEquals(2L, util.updatePortalOwnerLicenseValidation(new ArrayList<>(Arrays.asList(2L)), new ArrayList<>(), new ArrayList<>(Arrays.asList(6L)), 1L));
        assertTrue(util.isPortalCriteriaExist());
        // A second helpdesk, 2, is added and removed in finally together with Otto's portal row.
        TestServer.sql("INSERT INTO HelpDeskDetails VALUES (2, 'Second', TRUE)");
        try {
            MDHThreadLocal.setHelpdeskId(2L);
            // On helpdesk 2 the portal criteria no longer hold; user 3 may not send a reset link
            // for Otto, but may for id 3.
            assertFalse(util.isPortalCriteriaExist());
            MDHThreadLocal.setUserId(3L);
            assertFalse(util.isAllowedtoSendPwdResetLink(6L));
            assertTrue(util.isAllowedtoSendPwdResetLink(3L));
        } finally {
            TestServer.sql("DELETE FROM HelpDeskDetails WHERE ID = 2; DELETE FROM PortalUsers WHERE USERID = 6");
        }
    }

    @Test
    void aUserIsDeletedOnlyByWhoMayDissociateAndAPortalOwnerNeedsATechnicianLicence() throws Exception {
        // Vera, id 7, is an active type-1 user.
        TestServer.sql("INSERT INTO AaaUser VALUES (7, 'Vera'); INSERT INTO SDUser VALUES (7, 1, 'ACTIVE')");
        // Admin's delete is refused with 4002, the system user's delete succeeds, and the AaaUser
        // row is gone.
        assertEquals(4002, v3("DELETE", "user/7", "admin", null).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
        assertEquals("success", v3("DELETE", "user/7", "system", null).getJSONObject("response_status").getString("status"));
        assertEquals("0", query("SELECT COUNT(*) FROM AaaUser WHERE USER_ID = 7"));

        // Making user 4 a portal owner with role 1 is refused with 7001, and no portal row is
        // written.
        JSONObject owner = v3("POST", "user/4/associate_to_instance?PORTALID=1", "admin", "{\"user\":{\"associated_roles\":[{\"id\":\"1\"}]}}");
        assertEquals(7001, owner.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code"));
        assertEquals("0", query("SELECT COUNT(*) FROM PortalUsers WHERE USERID = 4"));
    }

    @Test
    void partialDataOfAUser() throws Exception {
        JSONObject partial = SCPUserAPIUtil.getInstance().getUserPartialData(3L);
        // similar() compares the two objects regardless of key order; the actual JSON is printed
        // if it fails.
        assertTrue(partial.similar(new JSONObject("{\"org_user_status\":\"ACTIVE\",\"name\":\"Jane\",\"mobile\":\"555-0103\",\"id\":\"3\",\"email_id\":\"jane@acme.test\",\"account\":{\"name\":\"Acme\",\"id\":\"2\"}}")), partial.toString());
        // An unknown user id gives an empty object.
        assertEquals("{}", SCPUserAPIUtil.getInstance().getUserPartialData(99L).toString());
    }

    @Test
    void permissionAndUniquenessChecks() throws Exception {
        SCPUserAPIUtil util = SCPUserAPIUtil.getInstance();
        MDHThreadLocal.setUserId(2L);
        // User 2 is not authorized to dissociate at first; a request with 1L as its last argument
        // is. Granting role 3 to account 2 authorizes user 2 and is undone in finally.
        assertFalse(util.isAuthorizedForDissociateUser());
        APIRequest asSystem = new APIRequest(null, null, EntityOperation.GET, null, null, 1L);
        assertTrue(util.isAuthorizedForDissociateUser(asSystem));
        TestServer.sql("INSERT INTO AaaAuthorizedRole VALUES (2, 3)");
        try {
            assertTrue(util.isAuthorizedForDissociateUser());
        } finally {
            TestServer.sql("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID = 3");
        }
        // Jane's address is found in RequesterEMailIDs, so it is not unique; an unused address in
        // AaaContactInfo is.
        assertFalse(util.isEmailUnique(new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), "jane@acme.test", Criteria.EQUAL)));
        assertTrue(util.isEmailUnique(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "nobody@acme.test", Criteria.EQUAL)));
        assertFalse(util.isOrganizationUserAsContact());
        // Even with the lowercase value 'all', isOrganizationUserAsContact stays false.
        TestServer.sql("INSERT INTO GlobalConfig VALUES ('RequesterFeatures', 'ContactSearch', 'all')");
        assertFalse(util.isOrganizationUserAsContact());
    }
}
