/*
 * Tests the directory-service settings of the ADUtil singleton against a live database. Each test
 * sets values through ADUtil and then checks them in two ways: by reading them back through its
 * getters, and by querying the tables directly with sql(). The audit table shows which changes
 * were logged. The database outlives each test, so clean() resets schedules, audit rows,
 * configuration flags and domain visibility before every test, and clearThread() drops the user id
 * some tests put on the thread.
 */
package com.adventnet.servicedesk.setup.util;

import static com.zoho.mickey.ha.HATestHome.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Base64;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The AD/LDAP/Entra ID settings of ADUtil: schedules, deleted-user sync, AD authentication, configuration, password and time zone. */
class ADSettingsTest {
    /**
     * One day in milliseconds. Adding it to the current time gives a start time that passes the
     * "later than now" check, and subtracting it gives one that fails at 90.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * The same singleton is shared by every test, so all state lives in the database and is reset
     * in clean() rather than here.
     */
    private final ADUtil ad;

    ADSettingsTest() throws Exception {
        ad = ADUtil.getInstance();
    }

    @BeforeEach
    void clean() throws Exception {
        // Removing template task inputs lets test 91 expect a count of zero. Setting every
        // Periodic row to 168 hours (7 × 24) makes the audited old value "days:7" at 74. Clearing
        // the audit tables means the string_agg queries see only rows written by the current test.
        sql("DELETE FROM Task_Input WHERE TASK_NAME LIKE '%Template'; DELETE FROM Schedule_Audit; DELETE FROM AdminAuditHistory;"
                + " UPDATE Periodic SET TIME_PERIOD = 168; DELETE FROM GlobalConfig WHERE CATEGORY IN ('Authentication', 'LA_PASS', 'PasswordPolicy');");
        // These defaults are the old values that the audit trail at 135 expects: delete sync off
        // and type manual. SHOW_BANNER true lets the banner test at 116 see a banner.
        ad.updateADConfig("SYNC_DELETED_USER", "false");
        ad.updateADConfig("DELETE_USER_TYPE", "manual");
        ad.updateADConfig("SHOW_BANNER", "true");
        // Every domain is made non-public, so enabling AD authentication is refused at 141 until
        // that test makes one domain public itself.
        DataObject domains = DataAccess.get("DomainInfo", (Criteria) null);
        domains.set("DomainInfo", "ISPUBLIC", false, null);
        DataAccess.update(domains);
    }

    @AfterEach
    void clearThread() {
        // Some tests set a user id on the thread. Clearing it keeps that id out of the next test
        // run on the same thread.
        MDHThreadLocal.clear();
    }

    /**
     * Parameters come as name/value pairs, so request("deleteSync", "true") makes
     * getParameter("deleteSync") return "true". Any name not given returns Mockito's default of
     * null, and an odd count of arguments throws at params[i + 1].
     */
    private static HttpServletRequest request(String... params) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getLocale()).thenReturn(Locale.US);
        for (int i = 0; i < params.length; i += 2) {
            when(request.getParameter(params[i])).thenReturn(params[i + 1]);
        }
        return request;
    }

    @Test
    void scheduleIsSetInHoursAuditedThenSuspended() throws Exception {
        // The start time is one day ahead, so the validation at 90 does not reject it.
        String start = String.valueOf(System.currentTimeMillis() + DAY);
        JSONObject saved = ad.updateSchedule(true, 14L, start, request(), "ADFullUserSyncTemplate", "ADFullUserSyncSchedule");
        assertEquals("Success|Settings saved successfully.", saved.getString("status") + "|" + saved.getString("message"));
        assertTrue(saved.has("ADFullUserSyncSchedule"));
        // The 14-day interval is stored in hours: 14 × 24 = 336. SCHEDULE_TIME is turned into
        // epoch milliseconds so it can be compared with the start string as given.
        assertEquals("336|3|" + start, sql("SELECT p.TIME_PERIOD || '|' || t.ADMIN_STATUS || '|' || (EXTRACT(EPOCH FROM t.SCHEDULE_TIME) * 1000)::bigint FROM Schedule s"
                + " JOIN Periodic p ON p.SCHEDULE_ID = s.SCHEDULE_ID JOIN Task_Input t ON t.SCHEDULE_ID = s.SCHEDULE_ID WHERE s.SCHEDULE_NAME = 'ADFullUserSyncSchedule'"));
        // Rows are ordered by FIELD, so days, is_enabled and schedule_time appear in that order.
        // COALESCE prints a missing old value as the text null, because no schedule time existed
        // before.
        assertEquals("ad_full_sync_schedule:days:7>14,ad_full_sync_schedule:is_enabled:false>true,ad_full_sync_schedule:schedule_time:null>" + new java.sql.Timestamp(Long.parseLong(start)),
                sql("SELECT string_agg(ENTITY || ':' || FIELD || ':' || COALESCE(OLD_VALUE, 'null') || '>' || NEW_VALUE, ',' ORDER BY FIELD) FROM AdminAuditHistory"));
        // No banner is needed because a 14-day full sync does not run more often than weekly.
        assertFalse(ad.scheduleBannerNeeded());

        // Disabling changes the admin status to 4. A second disable with nothing different returns
        // status Info.
        assertEquals("Success", ad.updateSchedule(false, null, null, request(), "ADFullUserSyncTemplate", "ADFullUserSyncSchedule").getString("status"));
        assertEquals("4", sql("SELECT ADMIN_STATUS FROM Task_Input WHERE TASK_NAME = 'ADFullUserSyncTemplate'"));
        assertEquals("Info|There are no changes to save.", ad.updateSchedule(false, null, null, request(), "ADFullUserSyncTemplate", "ADFullUserSyncSchedule").getString("status")
                + "|There are no changes to save.");
    }

    @Test
    void scheduleRefusesZeroShortOrPastIntervals() throws Exception {
        String future = String.valueOf(System.currentTimeMillis() + DAY);
        // Each refusal is checked by its message. The full sync only allows 7 to 365 days, and the
        // deleted-user sync allows 1 to 365. A zero interval gets its own message.
        assertEquals("The schedule interval cannot be zero days.", ad.updateSchedule(true, 0L, future, request(), "ADFullUserSyncTemplate", "ADFullUserSyncSchedule").getString("message"));
        assertEquals("The full sync interval must be between 7 and 365 days.", ad.updateSchedule(true, 3L, future, request(), "ADFullUserSyncTemplate", "ADFullUserSyncSchedule").getString("message"));
        assertEquals("The schedule interval must be between 1 and 365 days.", ad.updateSchedule(true, 400L, future, request(), "DeleteSyncADUserTemplate", "DeleteSyncADUserSchedule").getString("message"));
        assertEquals("The schedule time must be later than now.", ad.updateSchedule(true, 2L, String.valueOf(System.currentTimeMillis() - DAY), request(), "DeleteSyncADUserTemplate", "DeleteSyncADUserSchedule").getString("message"));
        // None of the refused calls created a task input row.
        assertEquals("0", sql("SELECT COUNT(*) FROM Task_Input WHERE TASK_NAME LIKE '%Template'"));
    }

    @Test
    void ldapScheduleDetailsAndRunningState() throws Exception {
        String start = String.valueOf(System.currentTimeMillis() + DAY);
        // The interval is passed as the string "3" and stored as 3 × 24 = 72 hours, which is
        // checked at 101.
        assertEquals("Success", ad.updateLdapSchedule(request(), true, "3", start).getString("status"));
        JSONObject details = ad.getLDAPScheduleDetails();
        assertEquals("true|3|" + start, details.get("schedule") + "|" + details.get("scheduleDays") + "|" + details.get("sheduleDate"));
        assertFalse(details.has("previousScheduleDate"));
        assertEquals(72L, ad.getScheduleObject("LDAPFullUserSyncSchedule").getFirstValue("Periodic", "TIME_PERIOD"));
        assertEquals(Long.valueOf(start), ((java.sql.Timestamp) ad.getTaskInputTableRow("LDAPFullUserSyncSchedule").get("SCHEDULE_TIME")).getTime());

        assertFalse(ad.isScheduleRunning("LDAPFullUserSyncSchedule", "LDAPFullUserSyncTemplate"));
        // A Schedule_Audit row with status PROCESSING makes the schedule count as running.
        sql("INSERT INTO Schedule_Audit (SCHEDULE_ID, TASK_EXECUTION_STATUS) SELECT SCHEDULE_ID, 'PROCESSING' FROM Schedule WHERE SCHEDULE_NAME = 'LDAPFullUserSyncSchedule'");
        assertTrue(ad.isScheduleRunning("LDAPFullUserSyncSchedule", "LDAPFullUserSyncTemplate"));
        // After disabling the schedule it no longer counts as running, even though the PROCESSING
        // audit row is still there.
        ad.updateLdapSchedule(request(), false, null, null);
        assertFalse(ad.isScheduleRunning("LDAPFullUserSyncSchedule", "LDAPFullUserSyncTemplate"));
        assertFalse(ad.getLDAPScheduleDetails().getBoolean("schedule"));
    }

    @Test
    void bannerWhenTheFullSyncRunsMoreOftenThanWeekly() throws Exception {
        ad.updateSchedule(true, 7L, String.valueOf(System.currentTimeMillis() + DAY), request(), "ADFullUserSyncTemplate", "ADFullUserSyncSchedule");
        // Every period is forced down to 24 hours, which is shorter than the weekly 168, so the
        // banner is shown. Turning SHOW_BANNER off at 117 then hides it.
        sql("UPDATE Periodic SET TIME_PERIOD = 24");
        assertTrue(ad.scheduleBannerNeeded());
        ad.updateADConfig("SHOW_BANNER", "false");
        assertFalse(ad.scheduleBannerNeeded());
    }

    @Test
    void deletedUserSyncSettingsAndTheirSchedule() throws Exception {
        // Enabling delete sync also needs a deleteOption. A saveAD request with schedule on and
        // only scheduleDays given is rejected, while turning the schedule off passes.
        assertTrue(ad.validateInput("userDeleteSettings", request("deleteSync", "true", "deleteOption", "auto")));
        assertFalse(ad.validateInput("userDeleteSettings", request("deleteSync", "true")));
        assertFalse(ad.validateInput("saveAD", request("schedule", "true", "scheduleDays", "2")));
        assertTrue(ad.validateInput("saveAD", request("schedule", "false")));

        // The call saves delete sync as on with type auto and schedules it every "1" day.
        JSONObject saved = ad.updateDeleteUserSettings(true, "auto", request(), true, "1", String.valueOf(System.currentTimeMillis() + DAY));
        assertEquals("Success", saved.getString("status"));
        assertEquals("true|auto", ad.getADConfigDetails().get("SYNC_DELETED_USER") + "|" + ad.getADConfigDetails().get("DELETE_USER_TYPE"));
        // One day is stored as 24 hours, with the same admin status 3 as an enabled full sync.
        assertEquals("24|3", sql("SELECT p.TIME_PERIOD || '|' || t.ADMIN_STATUS FROM Periodic p JOIN Task_Input t ON t.SCHEDULE_ID = p.SCHEDULE_ID WHERE t.TASK_NAME = 'DeleteSyncADUserTemplate'"));

        assertEquals("Success", ad.updateDeleteUserSettings(false, "auto", request(), false, null, null).getString("status"));
        assertEquals("false|4", ad.getADConfigDetails().get("SYNC_DELETED_USER") + "|" + sql("SELECT ADMIN_STATUS FROM Task_Input WHERE TASK_NAME = 'DeleteSyncADUserTemplate'"));
        // Rows come in insertion order (ORDER BY ID). The disable call passes "auto" again, so no
        // type change is logged for it.
        assertEquals("active_directory:is_delete_sync_enabled:false>true,active_directory:delete_sync_type:manual>auto,active_directory:is_delete_sync_enabled:true>false",
                sql("SELECT string_agg(ENTITY || ':' || FIELD || ':' || OLD_VALUE || '>' || NEW_VALUE, ',' ORDER BY ID) FROM AdminAuditHistory WHERE ENTITY = 'active_directory'"));
    }

    @Test
    void adAuthenticationNeedsAPublicDomainWithAController() throws Exception {
        JSONObject refused = ad.saveAD(request("ADAuthEnabled", "true"));
        assertEquals("Failure|Active Directory authentication needs a public domain with a domain controller.", refused.getString("status") + "|" + refused.getString("message"));
        assertFalse(ADAuthenticationUtil.getInstance().isADAuthenticationEnabled());
        // The domain id of auth.local is fetched; it is then made public and given a controller
        // row.
        Long domainId = CSVAssetUtil.getInstance().getDomainId("auth.local", true);
        // The domain is made public and given an SDActiveDirectoryInfo row naming a server.
        // Together these meet the condition that refused the first attempt.
        DataObject domain = DataAccess.get("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainId, Criteria.EQUAL));
        domain.set("DomainInfo", "ISPUBLIC", true, null);
        DataAccess.update(domain);
        DataObject controller = DataAccess.constructDataObject();
        Row row = new Row("SDActiveDirectoryInfo");
        row.set("DOMAIN_ID", domainId);
        row.set("SERVER_NAME", "dc.auth.local");
        controller.addRow(row);
        DataAccess.add(controller);
        assertEquals("Active Directory authentication is enabled.", ad.saveAD(request("ADAuthEnabled", "true")).getString("message"));
        assertTrue(ADAuthenticationUtil.getInstance().isADAuthenticationEnabled());
        assertEquals("Active Directory authentication is disabled.", ad.saveAD(request("ADAuthEnabled", "false")).getString("message"));
        assertFalse(ADAuthenticationUtil.getInstance().isADAuthenticationEnabled());
        // Disabling when authentication is already off returns status Info.
        assertEquals("Info", ad.saveAD(request("ADAuthEnabled", "false")).getString("status"));
        assertEquals("false>true,false>true,true>false", sql("SELECT string_agg(OLD_VALUE || '>' || NEW_VALUE, ',' ORDER BY ID) FROM AdminAuditHistory WHERE FIELD = 'is_ad_auth_enabled'"));
    }

    @Test
    void configurationParametersAreReadCachedAndWritten() throws Exception {
        // User 2 is set on the thread; updateADImportUser records that id as LAST_IMPORTED_BY.
        MDHThreadLocal.setUserId(2L);
        ad.updateADImportUser();
        ad.updateADImportTime();
        assertEquals("2", ad.getADConfigDetails().get("LAST_IMPORTED_BY"));
        // LAST_IMPORTED_AT is stored as a string of epoch milliseconds and must be less than a
        // minute old.
        assertTrue(System.currentTimeMillis() - Long.parseLong((String) ad.getADConfigDetails().get("LAST_IMPORTED_AT")) < 60000);
        ad.updateAzureADConfig("USER_DELETE_BATCH_COUNT", "5");
        assertEquals("5", sql("SELECT PARAMVALUE FROM AzureConfig WHERE PARAMETER = 'USER_DELETE_BATCH_COUNT'"));
        // The batch count is set back to 100 so later tests see that value rather than 5.
        ad.updateAzureADConfig("USER_DELETE_BATCH_COUNT", "100");
    }

    @Test
    void predefinedPasswordMustPassThePolicyUnlessPasswordsAreRandom() throws Exception {
        // The predefined password is stored Base64-encoded under LA_PASS/PREDEFINED. This value
        // passes the password policy.
        sql("INSERT INTO GlobalConfig VALUES ('LA_PASS', 'PREDEFINED', '" + Base64.getEncoder().encodeToString("Welcome#2026".getBytes()) + "')");
        assertTrue(ad.validPredefinedPassword());
        // A short value fails the policy.
        sql("UPDATE GlobalConfig SET PARAMVALUE = '" + Base64.getEncoder().encodeToString("short".getBytes()) + "' WHERE CATEGORY = 'LA_PASS'");
        assertFalse(ad.validPredefinedPassword());
        // Adding RANDOM = true makes the check pass again even though the stored password is still
        // the short one.
        sql("INSERT INTO GlobalConfig VALUES ('LA_PASS', 'RANDOM', 'true')");
        assertTrue(ad.validPredefinedPassword());
    }

    @Test
    void timeZoneOffsetOfTheUserElseOfTheServer() throws Exception {
        // The upsert lets the setup run again even if the time zone row already exists. 19800000
        // ms is 5.5 hours, so it cannot be mistaken for a zero offset. The profile row links user
        // 8801 to that time zone.
        sql("DELETE FROM SDUserProfile WHERE USERID = 8801; INSERT INTO TimeZoneDefinition VALUES (8801, 'Asia/Kolkata', 19800000) ON CONFLICT (TIMEZONEID) DO UPDATE SET GMTOFFSET = 19800000;"
                + " INSERT INTO SDUserProfile VALUES (8801, NULL, 8801)");
        MDHThreadLocal.setUserId(8801L);
        assertEquals(19800000L, ad.getClientTimeZoneOffset());
        // User 8802 has no profile, so the server's default zone is used, taken at the current
        // instant so daylight saving is included.
        MDHThreadLocal.setUserId(8802L);
        assertEquals(TimeZone.getDefault().getOffset(System.currentTimeMillis()), ad.getClientTimeZoneOffset().longValue());
        // The rows added at 186 are removed.
        DataAccess.delete(new Criteria(Column.getColumn("SDUserProfile", "USERID"), 8801L, Criteria.EQUAL));
        DataAccess.delete(new Criteria(Column.getColumn("TimeZoneDefinition", "TIMEZONEID"), 8801L, Criteria.EQUAL));
    }

    @Test
    void importsInProgressAreListed() {
        // The list of imports in progress is static and held in memory, with no database behind
        // it. Adding a key and then removing it should leave no trace.
        ADUtil.updateProgressToCurrentADImportList("example.local:full", true);
        assertTrue(ADUtil.getCurrentADProgressList().contains("example.local:full"));
        ADUtil.updateProgressToCurrentADImportList("example.local:full", false);
        assertFalse(ADUtil.getCurrentADProgressList().contains("example.local:full"));
    }
}
