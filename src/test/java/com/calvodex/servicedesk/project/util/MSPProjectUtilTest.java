/*
 * Exercises the MSP project utility and project-permission utility against a test server seeded
 * with three projects, 9701, 9702 and 9703, mapped to accounts 2, 3 and 1. Each test sets the
 * acting user through MDHThreadLocal and, where needed, a chosen account through the
 * MSPThreadLocal context map. It then checks what is saved, listed, validated or permitted.
 * Membership rows added in the middle of a test are deleted again before that test ends. The
 * per-test cleanup resets all three thread-local contexts, so a user, account or API request from
 * one test cannot reach the next.
 */
package com.calvodex.servicedesk.project.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.Sample004;
import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.project.form.MSPProjectForm;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Projects: MSPProjectUtil (015_com's copy is the same) and 004_com's MSPProjectPermissionUtil,
 * through the platform's project logic calling the MSP hooks.
 * Users: admin (2, technician of the MSP organization), jane (3, requester of Acme).
 */
class MSPProjectUtilTest {
    /**
     * Shared by every test in the class because it is static; the server keeps its home here for
     * the whole run.
     */
    @TempDir
    static Path home;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // Starts the server in the temporary home, and the BeforeAll method then reuses it for the
        // seed SQL below.
        server = Sample004.start(home);
        // Truncation leaves only the three seeded projects, so the ids 9701 to 9703 and their
        // accounts (9701 to 2, 9702 to 3, 9703 to 1) are what the assertions below rely on.
        TestServer.sql("TRUNCATE ProjectDetails, ProjectAccMapping, ProjectMembers, ProjectUserRole, ProjectRolePermission;"
                + " INSERT INTO ProjectDetails (PROJECTID, TITLE) VALUES (9701, 'Acme rollout'), (9702, 'Globex audit'), (9703, 'Internal');"
                + " INSERT INTO ProjectAccMapping (PROJECTID, ACCOUNTID) VALUES (9701, 2), (9702, 3), (9703, 1)");
    }

    @AfterAll
    static void stop() throws Exception {
        Sample004.stop(server);
    }

    @AfterEach
    void thread() {
        // Without these resets, a user id, account context or API request set by one test could
        // still be in place when the next test runs on the same thread.
        MDHThreadLocal.clear();
        MSPThreadLocal.set(null);
        APIContext.setAPIRequest(null);
    }

    private static MSPProjectUtil util() throws Exception {
        // The cast throws ClassCastException if the singleton is not the MSP implementation, so
        // each test also confirms which utility the platform hands out.
        return (MSPProjectUtil) ProjectUtil.getInstance();
    }

    /**
     * Runs the query and collects the PROJECTID of each ProjectDetails row into a set, so row
     * order is ignored and duplicates collapse.
     */
    private static Set<Object> projects(SelectQuery query) throws Exception {
        Set<Object> ids = new HashSet<>();
        Iterator rows = DataAccess.get(query).getRows("ProjectDetails");
        while (rows.hasNext()) {
            ids.add(((Row) rows.next()).get("PROJECTID"));
        }
        return ids;
    }

    @Test
    void aRequestersProjectIsSavedUnderTheirAccountAndLosesItWhenCleared() throws Exception {
        MDHThreadLocal.setUserId(3L);
        MSPProjectForm form = (MSPProjectForm) util().getProjectForm();
        form.setTitle("Office move");
        form.setAccountId(2L);
        Long id = util().addProjectToDB(form, null).getProjectId();
        // The save itself fills the thread-local context, since the test set none; the entry under
        // key "1" holds the form's account 2 as the string "2".
        assertEquals("2", MSPThreadLocal.get().get("1"));
        MSPProjectForm loaded = (MSPProjectForm) util().getProjectDetails(id);
        assertEquals(2L, loaded.getAccountId());
        assertEquals("Office move", loaded.getTitle());
        // Reads the new project's existing rows, which updateProjectToDB takes together with the
        // changed form.
        SelectQueryImpl query = util().getProjectSelectQuery();
        query.setCriteria(new Criteria(Column.getColumn("ProjectDetails", "PROJECTID"), id, Criteria.EQUAL));
        DataObject rows = DataAccess.get(query);
        // Saving the form with a null account drops the mapping, so the account map below has no
        // entry for this id.
        loaded.setAccountId(null);
        util().updateProjectToDB(rows, loaded, null);
        assertNull(util().getProjectAccountDMap(new Long[]{id}).get(id));
    }

    @Test
    void projectListsKeepToTheChosenAccountOrTheUsersOwn() throws Exception {
        MDHThreadLocal.setUserId(2L);
        HashMap context = new HashMap();
        // The chosen account is stored as the string "2" under key "1", the same form that the
        // save in the first test produced; with it, the title map holds only 9701.
        context.put("1", "2");
        MSPThreadLocal.set(context);
        assertEquals(Set.of(9701L), util().getProjectTitleMap(null).keySet());
        // A requester (no ViewAllProjects): member projects and those of the user's accounts.
        MDHThreadLocal.setUserId(3L);
        // ON CONFLICT DO NOTHING keeps the insert harmless if the membership row is already there.
        TestServer.sql("INSERT INTO ProjectMembers (PROJECTID, USERID) VALUES (9702, 3) ON CONFLICT DO NOTHING");
        SelectQuery query = new SelectQueryImpl(com.adventnet.ds.query.Table.getTable("ProjectDetails"));
        query.addSelectColumn(Column.getColumn("ProjectDetails", "PROJECTID"));
        util().modifyProjectScopeSQL(query, "0");
        // Keeps only ids between 9701 and 9799, so projects created by other tests cannot change
        // the compared set; 9701 comes from the account and 9702 from membership.
        assertEquals(Set.of(9701L, 9702L), projects(query).stream().filter(p -> (Long) p > 9700L && (Long) p < 9800L).collect(java.util.stream.Collectors.toSet()));
        TestServer.sql("DELETE FROM ProjectMembers WHERE PROJECTID = 9702");
        // Id 9799 has no project, and it is left out of the map rather than mapped to null, as the
        // two-entry Map.of shows.
        Map<Long, Long> accounts = util().getProjectAccountDMap(new Long[]{9701L, 9702L, 9799L});
        assertEquals(Map.of(9701L, 2L, 9702L, 3L), accounts);
    }

    @Test
    void requestersSitesAndDepartmentsMustBelongToTheAccount() throws Exception {
        MDHThreadLocal.setUserId(2L);
        // User 3 passes with account 2 and fails with account 3.
        assertTrue(util().validateRequesterAndAccount(3L, 2L));
        assertFalse(util().validateRequesterAndAccount(3L, 3L));
        // For user 2, the outcome with account 2 changes with the extra flags: false with (false,
        // false) and true with (false, true).
        assertFalse(util().validateRequesterAndAccount(2L, 2L, false, false));
        assertTrue(util().validateRequesterAndAccount(2L, 2L, false, true));
        assertTrue(util().validateRequesterAndAccount(5L, 2L, true));
        assertTrue(util().validateAccountAndSite(22L, 2L));
        assertFalse(util().validateAccountAndSite(31L, 2L));
        assertTrue(util().validateAccountAndDepartment(1L, 2L));
        assertFalse(util().validateAccountAndDepartment(3L, 2L));
        // The department name is looked up within account 3: "Unassigned" gives id 3, and a name
        // the account lacks gives null rather than an exception.
        assertEquals(3L, util().getDeptIDWithAccountIDandDeptName(3L, "Unassigned"));
        assertNull(util().getDeptIDWithAccountIDandDeptName(3L, "Sales"));
    }

    @Test
    void projectMembersComeFromTheProjectsAccountAndTheMSP() throws Exception {
        // Project 9701 belongs to account 2, and the allowed set must include users 2 and 3 while
        // leaving out user 4.
        Criteria allowed = util().getAllowedProjectMembersCriteria(9701L);
        Set<Object> users = new HashSet<>();
        Iterator rows = DataAccess.get("SDUser", allowed).getRows("SDUser");
        while (rows.hasNext()) {
            users.add(((Row) rows.next()).get("USERID"));
        }
        // The collected ids are the failure message, so a failing run shows the whole set.
        assertTrue(users.contains(2L) && users.contains(3L) && !users.contains(4L), users.toString());
        Criteria viewAll = util().modifyViewAllProjectsRoleCriteria(null, new Criteria(Column.getColumn("SDUser", "USERID"), 0L, Criteria.NOT_EQUAL), 9703L);
        // The right-hand part of the returned criteria compares against 1, the account mapped to
        // project 9703 in the seed data.
        assertEquals(1L, viewAll.getRightCriteria().getValue());
    }

    /** The project pages' part as ProjectExample does it: each member where the platform calls it. */
    @Test
    void projectExampleChecksSavesListsAndClearsTheAccountWhereThePagesWould() throws Exception {
        // Gives user 2 role 1 with ViewAllProjects, so the example's list of users who see every
        // project is [2]; the last statement of the test removes these rows.
        TestServer.sql("INSERT INTO ProjectUserRole (USERID, ROLEID) VALUES (2, 1) ON CONFLICT DO NOTHING; INSERT INTO ProjectRolePermission (ROLEID, PERMISSION) VALUES (1, 'ViewAllProjects') ON CONFLICT DO NOTHING");
        // ProjectExample is loaded by name and its static run(String[]) is invoked; casting the
        // array to Object passes it as the single argument instead of spreading it as varargs.
        String out = (String) Class.forName("ProjectExample").getMethod("run", String[].class).invoke(null, (Object) new String[]{"2", "Acme cabling", "2", "3", "31", "Unassigned"});
        assertTrue(out.startsWith("input checked: site 31 of account 2: false, department 'Unassigned' of account 2: 1 (in the account: true)"), out);
        // Pulls the new project's id out of the output line "project <id> ..."; (?s) lets .* cross
        // the line breaks before it.
        String id = out.replaceAll("(?s).*\nproject (\\d+) .*", "$1");
        // A technician working in Acme: only Acme's projects, in the title map and in the list view (getProjectRestrictionCriteria).
        String acme = new java.util.TreeMap<>(Map.of(9701L, "Acme rollout", Long.valueOf(id), "Acme cabling")).toString();
        assertTrue(out.contains("projects listed in account 2: " + acme + ", list view: " + acme + "\n"), out);
        // Admin (MSP organization, a technician) holds the view-all role: listed for the Acme project.
        assertTrue(out.contains("users who see every project through their role: [2]"), out);
        assertTrue(out.contains("account cleared: project " + id + "'s account null, mapping {}"), out);
        // Reads the mapping table directly, so the check does not depend on the utility's own
        // cache or query.
        assertNull(Sample004.value("SELECT ACCOUNTID FROM ProjectAccMapping WHERE PROJECTID = " + id));
        TestServer.sql("DELETE FROM ProjectDetails WHERE PROJECTID = " + id + "; DELETE FROM ProjectUserRole; DELETE FROM ProjectRolePermission");
    }

    @Test
    void aRequesterSeesOnlyProjectsOfTheirAccountOrMembership() throws Exception {
        MSPProjectPermissionUtil permissions = (MSPProjectPermissionUtil) ProjectPermissionUtil.getInstance();
        // The requester can view 9701, which is mapped to account 2, but not 9702, which is mapped
        // to account 3, until a membership row for 9702 is added.
        assertTrue(permissions.isUserPermittedTo(3L, "view", 9701L, null, null));
        assertFalse(permissions.isUserPermittedTo(3L, "view", 9702L, null, null));
        TestServer.sql("INSERT INTO ProjectMembers (PROJECTID, USERID) VALUES (9702, 3) ON CONFLICT DO NOTHING");
        assertTrue(permissions.isUserPermittedTo(3L, "view", 9702L, null, null));
        TestServer.sql("DELETE FROM ProjectMembers WHERE PROJECTID = 9702");
        // View-all comes with the technician's default project role.
        APIContext.setAPIRequest(new APIRequest(null, null, null, null, null, 2L));
        // User 2 has no project role yet, so view-all is refused; after the role and permission
        // rows are inserted, the same call allows it.
        assertFalse(permissions.checkAccessForViewAllProjects());
        TestServer.sql("INSERT INTO ProjectUserRole (USERID, ROLEID) VALUES (2, 1) ON CONFLICT DO NOTHING; INSERT INTO ProjectRolePermission (ROLEID, PERMISSION) VALUES (1, 'ViewAllProjects') ON CONFLICT DO NOTHING");
        assertTrue(permissions.checkAccessForViewAllProjects());
        // Clearing the API request sends the next call through the non-API path, which reads the
        // user and account from the thread locals.
        APIContext.setAPIRequest(null);
        // A technician outside the API with an account chosen: that account's projects.
        MDHThreadLocal.setUserId(2L);
        HashMap context = new HashMap();
        context.put("1", "3");
        MSPThreadLocal.set(context);
        Criteria accessible = permissions.getAccessibleProjectsCriteria(2L, "ProjectDetails");
        // With account "3" chosen, the criteria's value array holds only 9702, the single project
        // mapped to account 3.
        assertEquals(java.util.List.of(9702L), java.util.Arrays.asList((Object[]) accessible.getValue()));
    }
}
