/*
 * Tests the MSP and SDP data-dictionary and conf-XML change listeners by driving MigrationUtil
 * over small XML files written into the temporary home. Before each test, the build number is set
 * back to 15100, only helpdesks 1 and 3 are kept, and the SDP listener's static pending alter and
 * drop lists are emptied. Those static lists are shared state: applyDDLChanges fills them with
 * deferred changes and SDMigrationUtil.completePendingDataModel carries them out later. The dd,
 * table and column helpers build data-dictionary XML, confXml writes data-object files, and
 * results are read back with SQL on information_schema and the application tables.
 */
package com.calvodex.servicedesk.updatemgr.util;

import static com.calvodex.servicedesk.updatemgr.util.UpgradeHome.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.MSPDDChangeListener;
import com.adventnet.persistence.SDPDDChangeListener;
import com.adventnet.persistence.migration.MigrationUtil;
import com.adventnet.servicedesk.updatemgr.util.MSPDOXMLChangeListener;
import com.adventnet.servicedesk.updatemgr.util.SDPDOXMLChangeListener;
import com.calvodex.mdh.MDHThreadLocal;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The data-dictionary and conf-XML change listeners, as the persistence migration calls them for a patch. */
class ChangeListenersTest {
    @TempDir
    static Path home;

    @BeforeAll
    static void home() throws Exception {
        // Points the upgrade code at the temporary home; the AfterAll method undoes this with
        // UpgradeHome.restore.
        UpgradeHome.use(home);
    }

    @AfterAll
    static void restore() {
        UpgradeHome.restore();
    }

    @BeforeEach
    void oldBuild() throws Exception {
        // Resets the build and login settings and the helpdesk rows, so every test starts from
        // build 15100 with helpdesks 1 and 3.
        sql("DELETE FROM GlobalConfig WHERE CATEGORY IN ('BuildNumber', 'Login'); INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('BuildNumber', 'OLD_BUILD_NO', '15100');"
                + "DELETE FROM HelpDeskDetails; INSERT INTO HelpDeskDetails (ID, TYPEID, NAME) VALUES (1, 1, 'IT Helpdesk'), (3, 3, 'HR')");
        // These lists are static and outlive a test, so they are cleared here to make the size
        // check below count only this test's deferred changes.
        SDPDDChangeListener.pendingAlterTableList.clear();
        SDPDDChangeListener.pendingDropTableList.clear();
    }

    /**
     * Writes the dictionary into the home and returns its file URL, since MigrationUtil takes
     * dictionaries as URL arrays; the name attribute becomes the module name recorded for helpdesk
     * tables.
     */
    private static URL dd(String name, String tables) throws Exception {
        Path file = home.resolve(name);
        Files.writeString(file, "<data-dictionary name=\"MSPDesk\">" + tables + "</data-dictionary>");
        return file.toUri().toURL();
    }

    /**
     * Names are pasted into the XML unescaped, so callers pass plain identifiers.
     */
    private static String table(String name, String columns, String foreignKeys) {
        return "<table name=\"" + name + "\"><columns>" + columns + "</columns><foreign-keys>" + foreignKeys + "</foreign-keys></table>";
    }

    private static String column(String name, String type, int size) {
        return "<column name=\"" + name + "\"><data-type>" + type + "</data-type><max-size>" + size + "</max-size></column>";
    }

    @Test
    void schemaChangesRunExceptTheDeferredOnesWhichTheMigrationUtilCompletesLater() throws Exception {
        // Sets up the old state: HrNote absent, AccountCI and AI_Module present, the NOTE column
        // present and the foreign key dropped; WorkOrderToDescription is emptied so adding the key
        // later cannot fail on orphan rows.
        sql("DROP TABLE IF EXISTS HrNote; CREATE TABLE IF NOT EXISTS AccountCI (CIID BIGINT); ALTER TABLE PortalAccounts ADD COLUMN IF NOT EXISTS NOTE VARCHAR(20);"
                + "CREATE TABLE IF NOT EXISTS AI_Module (MODULEID BIGINT PRIMARY KEY, ACTIONNAME VARCHAR(100), ACTION_ENABLED BOOLEAN, HELPDESKID BIGINT);"
                + "ALTER TABLE WorkOrderToDescription DROP CONSTRAINT IF EXISTS WorkOrderToDescription_FK1; DELETE FROM WorkOrderToDescription");
        String workOrder = column("WORKORDERID", "BIGINT", 0) + column("ATTACHMENTID", "BIGINT", 0);
        URL old = dd("old-dd.xml", table("WorkOrderToDescription", workOrder, "") + table("PortalAccounts", column("NOTE", "CHAR", 20), "")
                + table("AccountCI", column("CIID", "BIGINT", 0), "") + table("AI_Module", column("MODULEID", "BIGINT", 0), ""));
        // Against the old dictionary, the new one adds the foreign key, widens NOTE from 20 to
        // 200, adds HrNote, and leaves out AccountCI and AI_Module.
        URL changed = dd("new-dd.xml", table("WorkOrderToDescription", workOrder, "<foreign-key name=\"WorkOrderToDescription_FK1\" reference-table-name=\"SDeskAttachment\">"
                + "<fk-columns><fk-column><fk-local-column>ATTACHMENTID</fk-local-column><fk-reference-column>ATTACHMENTID</fk-reference-column></fk-column></fk-columns></foreign-key>")
                + table("PortalAccounts", column("NOTE", "CHAR", 200), "") + table("HrNote", column("NOTEID", "BIGINT", 0) + column("TEXT", "CHAR", 100), ""));
        MigrationUtil.applyDDLChanges(new URL[]{old}, new URL[]{changed}, new MSPDDChangeListener());
        // Right after the listener runs, HrNote exists (1), the key does not (0), AccountCI and
        // AI_Module remain (1, 1) and NOTE is still 20 wide; only the table creation took effect
        // at once.
        assertEquals("1 0 1 1 20", sql("SELECT (SELECT COUNT(*) FROM information_schema.tables WHERE table_name = 'hrnote') || ' '"
                + " || (SELECT COUNT(*) FROM information_schema.table_constraints WHERE constraint_name = 'workordertodescription_fk1') || ' '"
                + " || (SELECT COUNT(*) FROM information_schema.tables WHERE table_name = 'accountci') || ' '"
                + " || (SELECT COUNT(*) FROM information_schema.tables WHERE table_name = 'ai_module') || ' '"
                + " || (SELECT character_maximum_length FROM information_schema.columns WHERE table_name = 'portalaccounts' AND column_name = 'note')"));
        // Two alter changes, the key and the widening, wait in the static list.
        assertEquals(2, SDPDDChangeListener.pendingAlterTableList.size());
        SDMigrationUtil.getInstance().completePendingDataModel();
        // After completion, the key exists (1), AccountCI is gone (0) and NOTE is 200 wide.
        assertEquals("1 0 200", sql("SELECT (SELECT COUNT(*) FROM information_schema.table_constraints WHERE constraint_name = 'workordertodescription_fk1') || ' '"
                + " || (SELECT COUNT(*) FROM information_schema.tables WHERE table_name = 'accountci') || ' '"
                + " || (SELECT character_maximum_length FROM information_schema.columns WHERE table_name = 'portalaccounts' AND column_name = 'note')"));
        // Undoes the schema changes, so a later run against the same database starts from the same
        // state.
        sql("ALTER TABLE PortalAccounts DROP COLUMN NOTE; ALTER TABLE WorkOrderToDescription DROP CONSTRAINT WorkOrderToDescription_FK1");
    }

    @Test
    void tablesMadeForAHelpdeskAreRecorded() throws Exception {
        sql("DROP TABLE IF EXISTS HrNote_3; DELETE FROM HelpdeskDynamicTables");
        // With helpdesk 3 set on the thread, creating HrNote_3 records a row of helpdesk id,
        // dictionary name and table name, and dropping it deletes that row; the finally block
        // clears the thread-local for other tests.
        MDHThreadLocal.setHelpdeskId(3L);
        try {
            MigrationUtil.applyDDLChanges(new URL[0], new URL[]{dd("hr-dd.xml", table("HrNote_3", column("NOTEID", "BIGINT", 0), ""))}, new SDPDDChangeListener());
            assertEquals("3:MSPDesk:HrNote_3", sql("SELECT HELPDESKID || ':' || MODULENAME || ':' || TABLENAME FROM HelpdeskDynamicTables"));
            MigrationUtil.applyDDLChanges(new URL[]{dd("hr-dd.xml", table("HrNote_3", column("NOTEID", "BIGINT", 0), ""))}, new URL[0], new SDPDDChangeListener());
            assertEquals("0", sql("SELECT COUNT(*) FROM HelpdeskDynamicTables"));
        } finally {
            MDHThreadLocal.remove();
        }
    }

    private static void confXml(String dir, String name, String rows) throws Exception {
        Path folder = Files.createDirectories(home.resolve(dir));
        Files.writeString(folder.resolve(name), "<data-object>" + rows + "</data-object>");
    }

    @Test
    void mspListenerSkipsItsOwnConfFilesAndDropsTheReleaseTimecardWhenItExists() throws Exception {
        // Seeds a Release timecard type and LANG set to en; the old file below lists only LANG.
        sql("DELETE FROM TimecardType; INSERT INTO TimecardType (NAME) VALUES ('Release'); DELETE FROM EntityDefinition WHERE ENTITY_ID = 9001;"
                + "INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Login', 'LANG', 'en')");
        confXml("old/Helpdesk", "servicedesk.xml", "<GlobalConfig CATEGORY=\"Login\" PARAMETER=\"LANG\" PARAMVALUE=\"en\"/>");
        confXml("conf/Helpdesk", "servicedesk.xml", "<GlobalConfig CATEGORY=\"Login\" PARAMETER=\"LANG\" PARAMVALUE=\"fr\"/><TimecardType NAME=\"Release\"/>"
                + "<TimecardType NAME=\"Audit\"/><EntityDefinition ENTITY_ID=\"9001\" NAME=\"Release\"/>");
        MSPDOXMLChangeListener listener = new MSPDOXMLChangeListener();
        // MSPDesk conf files and sample-entries.xml are skipped, while servicedesk.xml is
        // processed.
        assertTrue(listener.skipXML("conf/MSPDesk/threadpools.xml"));
        assertTrue(listener.skipXML("conf/Helpdesk/sample-entries.xml"));
        assertFalse(listener.skipXML("conf/Helpdesk/servicedesk.xml"));
        MigrationUtil.applyDOChanges("Helpdesk", home.resolve("old/Helpdesk").toString(), home.resolve("conf/Helpdesk").toString(), listener);
        // After the diff, LANG is updated to fr, Audit is added next to the existing Release, and
        // EntityDefinition 9001 from the new file is not inserted.
        assertEquals("fr Audit,Release 0", sql("SELECT (SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = 'LANG') || ' ' || (SELECT string_agg(NAME, ',' ORDER BY NAME) FROM TimecardType)"
                + " || ' ' || (SELECT COUNT(*) FROM EntityDefinition WHERE ENTITY_ID = 9001)"));
    }

    @Test
    void sdpListenerKeepsTheLoginFormSettingAndRegistersAHelpdeskConfFile() throws Exception {
        // LOGIN_FORM and GONE are in the old file and missing from the new one; Module 900004 is
        // named Helpdesk so that the conf-file mapping checked at the end can point to it.
        sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Login', 'LOGIN_FORM', 'collapsed'), ('Login', 'GONE', 'x');"
                + "DELETE FROM ConfFile; DELETE FROM ConfFileToModule; DELETE FROM ConfFileToHelpdesk; DELETE FROM Module; INSERT INTO Module VALUES (900004, 'Helpdesk')");
        confXml("old/Asset", "servicedesk.xml", "<GlobalConfig CATEGORY=\"Login\" PARAMETER=\"LOGIN_FORM\" PARAMVALUE=\"collapsed\"/><GlobalConfig CATEGORY=\"Login\" PARAMETER=\"GONE\" PARAMVALUE=\"x\"/>");
        confXml("conf/Asset", "servicedesk.xml", "");
        MigrationUtil.applyDOChanges("Asset", home.resolve("old/Asset").toString(), home.resolve("conf/Asset").toString(), new SDPDOXMLChangeListener());
        // GONE is deleted as a row removed from the conf, and LOGIN_FORM survives although it was
        // removed too.
        assertEquals("LOGIN_FORM", sql("SELECT string_agg(PARAMETER, ',') FROM GlobalConfig WHERE CATEGORY = 'Login'"));

        confXml("conf/Helpdesk/dynamic_config_files/3", "mdh-hr-servicedesk.xml", "<GlobalConfig CATEGORY=\"Login\" PARAMETER=\"HR_THEME\" PARAMVALUE=\"blue\"/>");
        MDHThreadLocal.setHelpdeskId(3L);
        try {
            // The old directory does not exist, so the file's row is inserted as new, tagged with
            // the helpdesk set on the thread.
            MigrationUtil.applyDOChanges("Helpdesk", home.resolve("old/none").toString(), home.resolve("conf/Helpdesk/dynamic_config_files/3").toString(), new SDPDOXMLChangeListener());
        } finally {
            MDHThreadLocal.remove();
        }
        assertEquals("3", sql("SELECT HELPDESKID FROM GlobalConfig WHERE PARAMETER = 'HR_THEME'"));
        // The file is registered by its path relative to the home, linked to module 900004 and to
        // helpdesk 3.
        assertEquals("conf/Helpdesk/dynamic_config_files/3/mdh-hr-servicedesk.xml:900004:3", sql("SELECT f.URL || ':' || m.MODULE_ID || ':' || h.HELPDESKID FROM ConfFile f"
                + " JOIN ConfFileToModule m ON m.FILEID = f.FILEID JOIN ConfFileToHelpdesk h ON h.CONFFILEID = f.FILEID"));
    }

    @Test
    void skipListHoldsTheSampleAndReportXmlsAndTheMspExtras() {
        assertTrue(SkipXml.getList().containsAll(java.util.Arrays.asList("conf/Helpdesk/sample-entries.xml", "conf/Asset/custom_reports.xml", "conf/Helpdesk/mdh-blank-auth-conf.xml")));
        // The non-mdh sample file must stay off the list, so listing the mdh files does not also
        // skip it.
        assertFalse(SkipXml.getList().contains("conf/Helpdesk/non-mdh-blank-sample-entries.xml"));
    }
}
