/*
 * Starts one test server on a temporary home for the whole class through Sample004, then checks
 * the MSP admin settings. The tests cover which setting ids the admin home page lists for a user,
 * how Settings.do filters them by role, and how switching to topic groups empties
 * SolutionUGMapping. Each test writes its own conf/admin-settings.properties, so the list it sees
 * depends only on that file. The current user id is held in MDHThreadLocal and is cleared before
 * the server stops.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import com.adventnet.mspdesk.Sample004;
import com.adventnet.mspdesk.server.TestServer;
import com.calvodex.mdh.MDHThreadLocal;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Admin settings: the MSP admin home page list and switching solutions to topic groups. */
class MSPAdminSettingsUtilTest {
    @TempDir
    static Path home;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = Sample004.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        // The tests set a user id on this thread, and clearing it keeps that id from reaching
        // whatever runs next on the thread.
        MDHThreadLocal.clear();
        Sample004.stop(server);
    }

    @Test
    void anAdminGetsTheMSPSettingsAndHiddenOnesGo() throws Exception {
        // The file names four settings. The checks expect mailserver to stay and the other three
        // to be hidden, while the MSP ids mspsites, jobSheet and configureReqAccTab appear even
        // though the file does not name them.
        Files.writeString(home.resolve("conf/admin-settings.properties"), "webhooks=\nchats=\nsolarwindssettings=\nmailserver=\n");
        MDHThreadLocal.setUserId(2L);
        // The instance is cast to the MSP subclass to reach this method. The request is an
        // unstubbed Mockito mock, so its getters return null or default values.
        List<Object> ids = ((MSPAdminSettingsUtil) AdminSettingsUtil.getInstance()).getAdminHomePageDetails(mock(HttpServletRequest.class)).getJSONArray("admin_settings").toList();
        assertTrue(ids.contains("mailserver") && ids.contains("mspsites") && ids.contains("jobSheet") && ids.contains("configureReqAccTab"), ids.toString());
        assertFalse(ids.contains("webhooks") || ids.contains("chats") || ids.contains("solarwindssettings"), ids.toString());
        // A requester passes none of the checks: the platform's list, filtered.
        MDHThreadLocal.setUserId(3L);
        JSONArray requester = ((MSPAdminSettingsUtil) AdminSettingsUtil.getInstance()).getAdminHomePageDetails(mock(HttpServletRequest.class)).getJSONArray("admin_settings");
        assertEquals(List.of("mailserver"), requester.toList());
    }

    @Test
    void throughSettingsDoTheUsersRolesCount() throws Exception {
        // technicians is tied to SDAdmin. The admin login's page includes it, and jane's page
        // keeps only mailserver.
        Files.writeString(home.resolve("conf/admin-settings.properties"), "technicians=SDAdmin\nmailserver=\n");
        String admin = server.call("GET", "/Settings.do", "admin", Map.of("mode", "view"));
        assertTrue(admin.contains("\"technicians\""), admin);
        String jane = server.call("GET", "/Settings.do", "jane", Map.of("mode", "view"));
        assertTrue(jane.contains("\"mailserver\"") && !jane.contains("\"technicians\""), jane);
    }

    @Test
    void switchingToTopicGroupsDropsSolutionUserGroups() throws Exception {
        // ON CONFLICT DO NOTHING lets the insert pass if the row already exists, so the table has
        // at least one row for the switch to drop.
        TestServer.sql("INSERT INTO SolutionUGMapping (SOLUTIONID, USERGROUPID) VALUES (1, 1) ON CONFLICT DO NOTHING");
        ((MSPAdminSettingsUtil) AdminSettingsUtil.getInstance()).switchUserGroupToTopicGroup();
        // The count covers the whole table and not just the inserted row, so the switch must clear
        // every mapping.
        assertEquals(0L, Sample004.value("SELECT COUNT(*) FROM SolutionUGMapping"));
    }
}
