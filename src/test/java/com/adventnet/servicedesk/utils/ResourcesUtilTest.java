/*
 * Exercises the resources helper singleton against the database and server home given by the JVM's
 * system properties. Class-wide setup creates two small tables if they are missing and reseeds a
 * handful of rows: time format and timezone settings, one user profile, a task, and two languages.
 * It deletes the rows before inserting them so that reruns do not add duplicates. The tests cover
 * input cleaning on add and update, locale mapping, language labels, per-user date format and
 * timezone, task lookups, and static page and list-view helpers. A final case runs a separate
 * example program in a child JVM.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ResourcesUtilTest {

    @BeforeAll
    static void data() throws Exception {
        // The connection comes from RelationalAPI, so the tables are created in the same database
        // that the helper reads.
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute("CREATE TABLE IF NOT EXISTS Notes (NOTESID BIGSERIAL PRIMARY KEY, NOTESTEXT VARCHAR(500), TITLE VARCHAR(100))");
            stmt.execute("CREATE TABLE IF NOT EXISTS ReportColumnDetails (ID BIGSERIAL PRIMARY KEY, DISPLAY_NAME VARCHAR(100))");
            stmt.execute("DELETE FROM GlobalConfig WHERE CATEGORY IN ('TIME_FORMAT', 'TIMEZONE', 'Server_Properties')");
            // The overwrite flags are false and the server timezone is Asia/Kolkata. A user
            // without a profile falls back to these settings.
            stmt.execute("INSERT INTO GlobalConfig VALUES ('TIME_FORMAT', 'IS_OVERWRITE', 'false'), ('TIMEZONE', 'IS_PERSONALIZE_OVERWRITE', 'false'),"
                    + " ('TIMEZONE', 'IS_SITE_OVERWRITE', 'false'), ('Server_Properties', 'Server_Timezone', 'Asia/Kolkata')");
            stmt.execute("DELETE FROM SDUserProfile WHERE USERID IN (901, 902)");
            stmt.execute("DELETE FROM TimeZoneDefinition WHERE TIMEZONEID = 71");
            // User 901 gets a profile with its own format and timezone 71. User 902 is deleted so
            // that it has no profile.
            stmt.execute("INSERT INTO TimeZoneDefinition VALUES (71, 'Europe/Berlin')");
            stmt.execute("INSERT INTO SDUserProfile VALUES (901, 'dd/MM/yyyy HH:mm', 71)");
            stmt.execute("DELETE FROM TaskEngine_Task WHERE TASK_NAME = 'MSPBillingTask'");
            stmt.execute("INSERT INTO TaskEngine_Task VALUES ('MSPBillingTask', 'com.adventnet.mspdesk.billing.BillingTask')");
            stmt.execute("DELETE FROM LanguageDetails WHERE LOCALE IN ('fr_FR', 'zh_CN')");
            // The French entry's name contains markup so that the language-chooser test can check
            // that it is escaped.
            stmt.execute("INSERT INTO LanguageDetails VALUES ('fr_FR', 'sdp.admin.language.en_US', 'Fran<b>cais'), ('zh_CN', 'sdp.admin.language.en_US', 'Chinese')");
        }
    }

    @Test
    void addTrimsValuesCleansListedHtmlAndTurnsBackslashes() throws Exception {
        ResourcesUtil util = ResourcesUtil.getInstance();
        DataObject dataObject = util.constructDataObject();
        Row note = new Row("Notes");
        // add must strip the event attribute and the script element but keep the bold tag. It also
        // trims the surrounding spaces, which gives "<b>hello</b>".
        note.set("NOTESTEXT", "  <b onclick=\"steal()\">hello</b><script>alert(1)</script>  ");
        note.set("TITLE", "  <i>kept</i> ");
        dataObject.addRow(note);
        Row column = new Row("ReportColumnDetails");
        // A backslash in this column is stored as a forward slash.
        column.set("DISPLAY_NAME", "Cost\\Hour");
        dataObject.addRow(column);
        util.add(dataObject);

        // add fills the generated NOTESID back into the row object, and the lookups below rely on
        // that.
        Row stored = util.get("Notes", new Criteria(Column.getColumn("Notes", "NOTESID"), note.get("NOTESID"), 0)).getFirstRow("Notes");
        assertEquals("<b>hello</b>", stored.get("NOTESTEXT"));
        assertEquals("<i>kept</i>", stored.get("TITLE"));
        assertEquals("Cost/Hour", util.get("ReportColumnDetails", column).getFirstRow("ReportColumnDetails").get("DISPLAY_NAME"));

        DataObject again = util.get("Notes", stored);
        // Values are trimmed on update too, so " changed " is stored as "changed".
        again.getFirstRow("Notes").set("TITLE", " changed ");
        util.update(again);
        assertEquals("changed", util.get("Notes", new Criteria(Column.getColumn("Notes", "NOTESID"), note.get("NOTESID"), 0)).getFirstRow("Notes").get("TITLE"));
        UpdateQueryImpl query = new UpdateQueryImpl("Notes");
        query.setUpdateColumn("TITLE", "queried");
        query.setCriteria(new Criteria(Column.getColumn("Notes", "NOTESID"), note.get("NOTESID"), 0));
        util.update(query);
        assertEquals("queried", util.get("Notes", query.getCriteria()).getFirstRow("Notes").get("TITLE"));
        util.delete(query.getCriteria());
        assertTrue(util.get("Notes", query.getCriteria()).isEmpty());
        assertTrue(util.getEscapeColumns().contains("AccountContract.DESCRIPTION"), "MSP columns are cleaned in an MSP install");
        // getForPersonality is expected to throw for this table and row.
        assertThrows(Exception.class, () -> util.getPersistenceLite().getForPersonality("Notes", stored));
    }

    @Test
    void localeIsUSWithoutALocalisationLicence() throws Exception {
        ResourcesUtil util = ResourcesUtil.getInstance();
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getLocale()).thenReturn(Locale.FRANCE);
        // Without a localisation licence, both a French request and user 5 resolve to Locale.US.
        assertEquals(Locale.US, util.getLocale(request));
        assertEquals(Locale.US, util.getLocale(5L));
        assertEquals("English", util.getLocalisedValue(5L, "sdp.admin.language.en_US"));
    }

    @Test
    void localeStringsMapToSelectedLanguagesAndKnownLocales() throws Exception {
        ResourcesUtil util = ResourcesUtil.getInstance();
        // Only en_US maps to its own locale. de_DE, which is not a selected language, and the bare
        // "de" both give the JVM default. null and "default" give null.
        assertEquals(Locale.US, util.getLocaleFromString("en_US"));
        assertEquals(Locale.getDefault(), util.getLocaleFromString("de_DE"), "a language not selected");
        assertEquals(Locale.getDefault(), util.getLocaleFromString("de"));
        assertNull(util.getLocaleFromString(null));
        assertNull(util.getLocaleFromString("default"));

        assertEquals(Locale.US, util.convertLocaleForSDP(Locale.US));
        // Regional variants fold onto the supported locale of their language: zh_SG becomes zh_CN,
        // pt_AO becomes pt_PT, and fr_CA becomes fr_FR. Japanese falls back to US.
        assertEquals(new Locale("zh", "CN"), util.convertLocaleForSDP(new Locale("zh", "SG")));
        assertEquals(new Locale("pt", "PT"), util.convertLocaleForSDP(new Locale("pt", "AO")));
        assertEquals(Locale.FRANCE, util.convertLocaleForSDP(Locale.CANADA_FRENCH));
        assertEquals(Locale.US, util.convertLocaleForSDP(Locale.JAPAN));
    }

    @Test
    void languageChooserListsEveryLanguageEncoded() throws Exception {
        Hashtable languages = ResourcesUtil.getInstance().setLanguages(mock(HttpServletRequest.class));
        // Each value is the label of its key wrapped around the escaped native name: "English
        // &lrm;[ name ]&lrm;". Both seeded rows use the en_US key, which is why the French entry
        // is labelled English and its "<b>" is escaped.
        assertEquals("English &lrm;[ English ]&lrm;", languages.get("en_US"));
        assertEquals("English &lrm;[ Fran&lt;b&gt;cais ]&lrm;", languages.get("fr_FR"));
    }

    @Test
    void dateFormatAndTimeZoneComeFromTheProfileOrTheServer() throws Exception {
        ResourcesUtil util = ResourcesUtil.getInstance();
        // User 901 gets its profile's format and the Berlin zone. User 902 falls back to the
        // default format and the server timezone from GlobalConfig.
        assertEquals("dd/MM/yyyy HH:mm", util.getUserDateFormat(901L));
        assertEquals("Europe/Berlin", util.getUserTimeZone(901L));
        assertEquals("MMM d, yyyy hh:mm a", util.getUserDateFormat(902L), "a user without a profile gets the default");
        assertEquals("Asia/Kolkata", util.getUserTimeZone(902L));
        assertNull(util.getSDUserProfileRow(902L), "the cached marker of a missing profile is no row");
        assertNull(util.getSDUserProfileRow(null));
    }

    @Test
    void frameworkBeansAndTaskClasses() throws Exception {
        ResourcesUtil util = ResourcesUtil.getInstance();
        assertNotNull(util.getCustomViewManager());
        assertNotNull(util.getTaskEngine());
        assertEquals("com.adventnet.mspdesk.billing.BillingTask", util.getTaskClassName("MSPBillingTask"));
        // An unknown task name gives "", not null.
        assertEquals("", util.getTaskClassName("NoSuchTask"));
    }

    @Test
    void marketingPageLinkIsThePlainPageWithoutLocalisation() throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        ResourcesUtil.getInstance().setMarketingPage("ADManager Plus", request);
        // The link is set as the admLoginUrl request attribute and points at the page without a
        // locale.
        verify(request).setAttribute("admLoginUrl", "javascript:NewWindow('html/admp/admanagerMkg.html','selectsw','800','600','yes','center')");
    }

    @Test
    void serverHelpersReadTheServerHome() throws Exception {
        // The port and the restore status are read from files under server.home.
        assertEquals("8080", ResourcesUtil.getWebServerPort());
        assertTrue(ResourcesUtil.isRestoreComplete());
        File marker = new File(System.getProperty("server.home"), "conf/restorestatus.txt");
        // While conf/restorestatus.txt exists, the restore is reported as incomplete. The marker
        // is deleted in finally so that other tests still see the restore as complete.
        Files.writeString(marker.toPath(), "restoring");
        try {
            assertFalse(ResourcesUtil.isRestoreComplete());
        } finally {
            marker.delete();
        }
        // Each placeholder {n} becomes {n:value}, for example {0} with 7 becomes {0:7}.
        assertEquals("User {0:7} in {1:MSP}", ResourcesUtil.formatLogMsg("User {0} in {1}", new Object[]{7, "MSP"}));
    }

    @Test
    void theExampleShowsTheWebServerPortAUserTransactionAndATasksClass() throws Exception {
        // Starts the example class in a child JVM with the same class path and database settings.
        // The error stream is merged into the output so that the output can be used as the failure
        // message.
        Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Dserver.home=..", "-Ddatabase.url=" + System.getProperty("database.url"),
                "-Ddatabase.username=postgres", "-Ddatabase.password=", "ResourcesUtilExample", "2", "MSP*Task", "RequestsView", "Title", "OpManager").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        assertTrue(output.contains("class of task MSP*Task: com.adventnet.mspdesk.billing.BillingTask,") && output.contains(", web server port: 8080, ")
                && output.contains("user transaction: active after begin true, open after rollback false"), output);
    }

    @Test
    void listViewHelpers() {
        // Widths depend on both the column and the view. With a null view, the result carries a
        // "px" unit, as in "31px".
        assertEquals("200", ResourcesUtil.setReqListviewColumnWidth("Title", "RequestsView"));
        assertEquals("31", ResourcesUtil.setReqListviewColumnWidth("checkbox", "RequestsView"));
        assertEquals("120", ResourcesUtil.setReqListviewColumnWidth("Priority", "RequestsView"));
        assertEquals("380", ResourcesUtil.setReqListviewColumnWidth("TITLE", "SDSolutionsListView"));
        assertEquals("220", ResourcesUtil.setReqListviewColumnWidth("TASKDATE", "ShowRemindersList"));
        assertEquals("31px", ResourcesUtil.setReqListviewColumnWidth("Title", null));
        assertEquals(-1, ResourcesUtil.indexOfColumnName(new String[]{"A", "B"}, "c"));

        PageContext page = mock(PageContext.class);
        // The search row is present but has no value, so endHeaderContent writes it with the hide
        // class. It also sets ACTABLE_MENUITEMS to an empty string on the page.
        when(page.getAttribute("isSearchPresent")).thenReturn(true);
        when(page.getAttribute("isSearchValPresent")).thenReturn(false);
        StringBuffer searchRow = new StringBuffer();
        ResourcesUtil.endHeaderContent(new StringBuffer(), new StringBuffer("<td/>"), searchRow, page, "u", "req");
        assertEquals("<TR id='req_SearchRow'  class='searchRow hide'><td/></TR>", searchRow.toString());
        verify(page).setAttribute("ACTABLE_MENUITEMS", "");
    }
}
