/*
 * Creates the update steps directly and calls them in-process against a temporary home shared by
 * the class and the database reached through UpgradeHome.sql. @BeforeAll points the home at the
 * temp directory, sets backUpDir and registers patch 15140 for context SERVICEDESK; @AfterAll
 * clears the property and restores the home. Each test seeds rows, writes the files its step
 * reads, calls the step with props() and checks return values, rows and files. Because the home
 * and database are shared, tests clear what they rely on and some tidy up after themselves.
 */
package com.calvodex.servicedesk.updatemgr.util;

import static com.calvodex.servicedesk.updatemgr.util.UpgradeHome.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.MSPStartDBPreProcessor;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.servicedesk.updatemgr.util.MSPPostProcessor;
import com.adventnet.servicedesk.updatemgr.util.MSPPreProcessor;
import com.adventnet.servicedesk.updatemgr.util.SDBackupHandler;
import com.adventnet.tools.update.installer.PatchInstallationState;
import com.zoho.postgres.PGLauncher;
import com.zoho.update.state.StateKeeper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The steps the update manager runs for a patch, each created and called as the update manager does. */
class UpdateManagerStepsTest {
    /**
     * Static, so one directory serves the whole class, as UpgradeHome.use and setPatch need it
     * before any test.
     */
    @TempDir
    static Path home;

    @BeforeAll
    static void home() throws Exception {
        UpgradeHome.use(home);
        // A path relative to the home; the data-dictionary test writes its old copies there and
        // expects new backups to appear under it.
        System.setProperty("backUpDir", "Patch/15140/backup");
        UpdateManagerUtil.setPatch(home.resolve("15140.ppm").toFile(), "15140", "SERVICEDESK");
    }

    @AfterAll
    static void restore() {
        System.clearProperty("backUpDir");
        UpgradeHome.restore();
    }

    @BeforeEach
    void installedBuild() throws Exception {
        // Clears build numbers, status and upgrade history and leaves one IT helpdesk, so the
        // values each test reads come from the step it runs.
        sql("DELETE FROM GlobalConfig WHERE CATEGORY IN ('BuildNumber', 'AEBuildInfo'); DELETE FROM ServerStatus; DELETE FROM UpgradeHistory;"
                + "DELETE FROM HelpDeskDetails; INSERT INTO HelpDeskDetails (ID, TYPEID, NAME) VALUES (1, 1, 'IT Helpdesk'); DELETE FROM HelpDeskTypeDefinition; INSERT INTO HelpDeskTypeDefinition VALUES (1, 'it', 'IT')");
    }

    /**
     * The two properties every step receives; tests add more where a step needs them.
     */
    private static Properties props() {
        Properties props = new Properties();
        props.setProperty("patchversion", "15140");
        props.setProperty("context", "SERVICEDESK");
        return props;
    }

    @Test
    void stateTrackerLocksAHotfixWhileItIsAppliedAndStampsItsBuildAfterwards() throws Exception {
        MSPPatchInstallationStateTracker tracker = new MSPPatchInstallationStateTracker();
        // The first notice, PRE_PROCESSOR_EXECUTION_STARTED, is expected to create
        // Patch/upgrade.lock, set status 6, record OLD_BUILD_NO 15130 and store the ppm path.
        tracker.onNotify("/patches/15130-fix.ppm", PatchInstallationState.PRE_PROCESSOR_EXECUTION_STARTED);
        assertTrue(Files.exists(home.resolve("Patch/upgrade.lock")));
        assertEquals("6 15130", sql("SELECT (SELECT STATUS FROM ServerStatus) || ' ' || (SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = 'OLD_BUILD_NO')"));
        assertEquals("/patches/15130-fix.ppm", StateKeeper.getStateValue("ppmPath"));
        // A different path on purpose, to show the stored ppmPath is not overwritten.
        tracker.onNotify("/patches/other.ppm", PatchInstallationState.PATCH_INSTALLATION_COMPLETED);
        assertFalse(Files.exists(home.resolve("Patch/upgrade.lock")));
        // Completion removes the lock, sets status 7 and stamps all four build values with 15130.
        assertEquals("7 AE_BUILDNUMBER=15130,NEW_BUILD_NO=15130,OLD_BUILD_NO=15130,REMOTESERVER_BUILD=15130", sql("SELECT (SELECT STATUS FROM ServerStatus) || ' ' || "
                + "(SELECT string_agg(PARAMETER || '=' || PARAMVALUE, ',' ORDER BY PARAMETER) FROM GlobalConfig WHERE CATEGORY IN ('BuildNumber', 'AEBuildInfo'))"));
        assertEquals("/patches/15130-fix.ppm", StateKeeper.getStateValue("ppmPath"), "the first patch path is kept");
        // The final state is also written to Patch/upgradeStatus.properties.
        assertTrue(Files.readString(home.resolve("Patch/upgradeStatus.properties")).contains("state=PATCH_INSTALLATION_COMPLETED"));
    }

    @Test
    void preProcessorRecordsTheOldBuildDropsExtraViewsAndRenamesOldBotButtons() throws Exception {
        // The view and the old button name are what the pre-processor is expected to remove and
        // rename.
        sql("CREATE OR REPLACE VIEW extra_report_view AS SELECT 1 AS one; DELETE FROM ZiaBot_ButtonDetails; INSERT INTO ZiaBot_ButtonDetails (NAME) VALUES ('Ask for a resource / service')");
        // The view is listed under extraViewsList in the StateKeeper; that list is what the step
        // drops.
        StateKeeper.set("extraViewsList", "extra_report_view");
        MSPPreProcessor pre = new MSPPreProcessor();
        assertEquals(1, pre.install(props()));
        // Trace: view count 0, OLD_BUILD_NO 15130 recorded, and the button name with _old
        // appended.
        assertEquals("0 15130 Ask for a resource / service_old", sql("SELECT (SELECT COUNT(*) FROM information_schema.views WHERE table_name = 'extra_report_view') || ' '"
                + " || (SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = 'OLD_BUILD_NO') || ' ' || (SELECT NAME FROM ZiaBot_ButtonDetails)"));
        assertTrue(Files.exists(home.resolve("logs/upgradeHistory.html")));
        // The step also names conf/FailOver.xml first among the files it modifies.
        assertEquals("conf/FailOver.xml", pre.getFilesToModify()[0]);
    }

    @Test
    void postProcessorMigratesTheDataOfAnOldBuildAndStampsTheNewOne() throws Exception {
        // OLD_BUILD_NO 15100 is the older build whose data is migrated; AI_Module exists so that
        // its expected drop can be seen, and the organisation has no created time.
        sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('BuildNumber', 'OLD_BUILD_NO', '15100');"
                + "DELETE FROM SoftwareManufacturer; INSERT INTO SoftwareManufacturer VALUES (5, 'Others'); DELETE FROM ZiaBot_Properties;"
                + "CREATE TABLE IF NOT EXISTS AI_Module (MODULEID BIGINT PRIMARY KEY, ACTIONNAME VARCHAR(100), ACTION_ENABLED BOOLEAN, HELPDESKID BIGINT);"
                + "DELETE FROM AccountDefinition; INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (2, 'Acme'); DELETE FROM SDOrganization; INSERT INTO SDOrganization (ORG_ID, NAME) VALUES (2, 'Acme');"
                + "DELETE FROM UserPersonalize; INSERT INTO UserPersonalize VALUES (1, 'softwares'); DELETE FROM CalendarSchedule; DELETE FROM CommonMailProperties");
        Files.createDirectories(home.resolve("Patch"));
        // A lock file as the tracker would leave it; the post-processor must delete it.
        Files.writeString(home.resolve("Patch/upgrade.lock"), "");
        assertEquals(1, new MSPPostProcessor().install(props()));
        // Trace: NEW_BUILD_NO 15130 next to the kept 15100, the default created time on the
        // account, the softwares personalisation row removed, and ai_module gone.
        assertEquals("NEW_BUILD_NO=15130,OLD_BUILD_NO=15100 1096278444000 0 0", sql("SELECT (SELECT string_agg(PARAMETER || '=' || PARAMVALUE, ',' ORDER BY PARAMETER) FROM GlobalConfig"
                + " WHERE CATEGORY = 'BuildNumber') || ' ' || (SELECT CREATEDTIME FROM SDOrganization) || ' ' || (SELECT COUNT(*) FROM UserPersonalize)"
                + " || ' ' || (SELECT COUNT(*) FROM information_schema.tables WHERE table_name = 'ai_module')"));
        assertFalse(Files.exists(home.resolve("Patch/upgrade.lock")));
    }

    @Test
    void eachHelpdeskGetsItsDataDictionaryChangesAndItsConfXmlsMadeAgain() throws Exception {
        // Adds helpdesk 2 of type hr with its own table HrTicket_2, and conf file 900701 as
        // helpdesk 2's generated settings in module Helpdesk.
        sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('BuildNumber', 'OLD_BUILD_NO', '15130');"
                + "INSERT INTO HelpDeskTypeDefinition VALUES (2, 'hr', 'HR'); INSERT INTO HelpDeskDetails (ID, TYPEID, NAME) VALUES (2, 2, 'People');"
                + "DROP TABLE IF EXISTS HrTicket_2; CREATE TABLE HrTicket_2 (TICKETID BIGINT PRIMARY KEY);"
                + "DELETE FROM ConfFile; DELETE FROM ConfFileToModule; DELETE FROM ConfFileToHelpdesk; DELETE FROM Module; DELETE FROM ESMSequenceConfig;"
                + "INSERT INTO Module VALUES (900007, 'Helpdesk'); INSERT INTO ConfFile VALUES (900701, 'conf/Helpdesk/dynamic_config_files/2/hr-settings.xml');"
                + "INSERT INTO ConfFileToModule VALUES (900701, 900007); INSERT INTO ConfFileToHelpdesk VALUES (900701, 2)");
        // The %s slot is empty in the backed-up copy and holds a TOPIC CHAR(80) column in the
        // shipped copy, so the two differ by one column.
        String dd = "<data-dictionary name=\"Helpdesk\"><table name=\"HrTicket\"><columns><column name=\"TICKETID\"><data-type>BIGINT</data-type></column>%s</columns>"
                + "<primary-key name=\"HrTicket_PK\"><primary-key-column>TICKETID</primary-key-column></primary-key></table></data-dictionary>";
        Path backup = Files.createDirectories(home.resolve("Patch/15140/backup/conf/Helpdesk"));
        Path conf = Files.createDirectories(home.resolve("conf/Helpdesk/dynamic_config_files/2"));
        Files.writeString(backup.resolve("mdh-hr-data-dictionary.xml"), String.format(dd, ""));
        Files.writeString(home.resolve("conf/Helpdesk/mdh-hr-data-dictionary.xml"), String.format(dd, "<column name=\"TOPIC\"><data-type>CHAR</data-type><max-size>80</max-size></column>"));
        // Three versions of the settings: the old shipped one (red) in the backup, the new shipped
        // one (green), and helpdesk 2's generated copy (red, HELPDESKID 2).
        Files.writeString(backup.resolve("hr-settings.xml"), "<data-object><GlobalConfig CATEGORY=\"HR\" PARAMETER=\"COLOR\" PARAMVALUE=\"red\"/></data-object>");
        Files.writeString(home.resolve("conf/Helpdesk/hr-settings.xml"), "<data-object><GlobalConfig CATEGORY=\"HR\" PARAMETER=\"COLOR\" PARAMVALUE=\"green\"/></data-object>");
        Files.writeString(conf.resolve("hr-settings.xml"), "<data-object><GlobalConfig CATEGORY=\"HR\" PARAMETER=\"COLOR\" PARAMVALUE=\"red\" HELPDESKID=\"2\"/></data-object>");
        // Lists hr-settings.xml as a conf file of helpdesk 2's dynamic directory.
        Files.writeString(conf.resolve("conf-files.xml"), "<data-object><ConfFile URL=\"hr-settings.xml\"/></data-object>");
        sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'HR'; INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE, HELPDESKID) VALUES ('HR', 'COLOR', 'red', 2)");
        new ESMPostProcessor().installPatch(props());
        // The new column lands on helpdesk 2's own table, with CHAR mapped to PostgreSQL's
        // character varying of length 80.
        assertEquals("character varying 80", sql("SELECT data_type || ' ' || character_maximum_length FROM information_schema.columns WHERE table_name = 'hrticket_2' AND column_name = 'topic'"));
        // The contains check depends on the rewritten file writing attributes as HELPDESKID,
        // PARAMETER, PARAMVALUE; the value changes to green while the helpdesk id stays.
        assertTrue(Files.readString(conf.resolve("hr-settings.xml")).contains("HELPDESKID=\"2\" PARAMETER=\"COLOR\" PARAMVALUE=\"green\""));
        // The generated copy as it was (red) is kept under the backup's dynamic_config_files/2.
        assertTrue(Files.readString(backup.resolve("dynamic_config_files/2/hr-settings.xml")).contains("red"));
        assertEquals("green 2", sql("SELECT PARAMVALUE || ' ' || HELPDESKID FROM GlobalConfig WHERE CATEGORY = 'HR'"));
        // The step must not leave newdd.xml behind.
        assertFalse(Files.exists(home.resolve("conf/Helpdesk/newdd.xml")));
    }

    @Test
    void dataDictionaryNamesAreMadeThoseOfTheHelpdesk() throws Exception {
        Path dd = home.resolve("portal-dd.xml");
        Files.writeString(dd, "<data-dictionary name=\"Helpdesk\"><table name=\"Note\"><primary-key name=\"Note_PK\"/><uniquevalue-generation><generator-name>Note.NOTEID</generator-name>"
                + "</uniquevalue-generation><foreign-keys><foreign-key name=\"x\" reference-table-name=\"Ticket\"/><foreign-key name=\"y\" reference-table-name=\"AaaUser\"/></foreign-keys>"
                + "<unique-keys><unique-key name=\"u\"/></unique-keys></table><table name=\"Ticket\"><primary-key name=\"Ticket_PK\"/></table></data-dictionary>");
        // Renames everything in the file for portal 4, writing the file back in place.
        ESMPostProcessorUtil.getInstance().updatePortalIdInDDs(dd.toString(), 4L);
        String xml = Files.readString(dd);
        // Foreign and unique keys are renumbered by position (FK1, FK2, UK1) instead of keeping x,
        // y and u; only references to tables defined in this file, like Ticket, get the _4 suffix,
        // while AaaUser keeps its name.
        for (String part : new String[]{"name=\"Note_4\"", "name=\"Note_4_PK\"", "Note_4.NOTEID", "name=\"Note_4_FK1\" reference-table-name=\"Ticket_4\"",
                "name=\"Note_4_FK2\" reference-table-name=\"AaaUser\"", "name=\"Note_4_UK1\"", "name=\"Ticket_4_PK\""}) {
            assertTrue(xml.contains(part), part);
        }
    }

    @Test
    void databaseStartWaitsForTheDatabaseWithUpdateManagerErrorsInALogFile() throws Exception {
        Path log = Files.createDirectories(home.resolve("server/default/log"));
        // System.err is saved and restored because the step is expected to send update-manager
        // errors to an upmgrerrlog- file in server/default/log.
        PrintStream err = System.err;
        try {
            assertEquals(1, new MSPStartDBPreProcessor().install(props()));
        } finally {
            System.setErr(err);
        }
        // The step also sets jboss.home.dir to the home and DBStartupRetries to 300.
        assertEquals(home.toString(), System.getProperty("jboss.home.dir"));
        assertEquals("300", System.getProperty("DBStartupRetries"));
        assertEquals(1, log.toFile().list((dir, name) -> name.startsWith("upmgrerrlog-")).length);
    }

    @Test
    void backupTakenWhenTheUserAgreesAndSkippedOnlyWithTheProductSkipKey() throws Exception {
        InputStream in = System.in;
        try {
            // Standard input scripts the answers: "y" takes a backup and "n" declines.
            System.setIn(new ByteArrayInputStream("y\n".getBytes()));
            assertTrue(new SDBackupHandler().handleBackup(true));
            assertEquals(1, home.resolve("backup").toFile().list().length);
            System.setIn(new ByteArrayInputStream("n\n".getBytes()));
            assertFalse(new SDBackupHandler().handleBackup(true));
            // The product skip key with its confirmation also makes handleBackup return false.
            System.setProperty("SkipBackUp", "ntr6bfprda73wc02l9uyzc7w8gaz6f3i");
            System.setProperty("SkipBackUpConfirm", "true");
            assertFalse(new SDBackupHandler().handleBackup(true));
            // Still one entry, so neither refusal created a backup.
            assertEquals(1, home.resolve("backup").toFile().list().length);
        } finally {
            // Stdin and both properties are reset so later tests do not see them.
            System.setIn(in);
            System.clearProperty("SkipBackUp");
            System.clearProperty("SkipBackUpConfirm");
        }
    }

    @Test
    void bundledPostgresUpgradeDumpsTheDatabaseWithoutTheDeprecatedFunctions() throws Exception {
        // A SQL function that pg_migration.properties lists under remove_functions, so the dump
        // must not contain it.
        sql("CREATE OR REPLACE FUNCTION legacy_concat(a TEXT, b TEXT) RETURNS TEXT AS 'SELECT a || b' LANGUAGE SQL");
        Path preInstall = Files.createDirectories(home.resolve("Patch/15140/SERVICEDESK/PreInstall"));
        Files.createDirectories(preInstall.resolve("pgsql_patch"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(preInstall.resolve("pgsql_patch/pgsql.zip")))) {
            zip.putNextEntry(new ZipEntry("pgsql/data/PG_VERSION"));
            zip.write("15\n".getBytes());
        }
        Files.createDirectories(preInstall.resolve("conf"));
        // The assertion on the dump looks for the same "legacy_concat(" text.
        Files.writeString(preInstall.resolve("conf/pg_migration.properties"), "remove_functions=legacy_concat(\n");
        Files.createDirectories(home.resolve("pgsql/data"));
        Files.writeString(home.resolve("pgsql/data/PG_VERSION"), "13\n");
        // The persistence configuration the server home ships, with its blowfish entry.
        Files.createDirectories(home.resolve("conf/Persistence"));
        Files.copy(Path.of(System.getProperty("server.home"), "conf/Persistence/persistence-configurations.xml"), home.resolve("conf/Persistence/persistence-configurations.xml"),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Precondition: the copied configuration has the blowfish entry, which the step is
        // expected to remove.
        assertTrue(Files.readString(home.resolve("conf/Persistence/persistence-configurations.xml")).contains("EnDecryptBlowfishImpl"));
        Properties props = props();
        props.setProperty("privilege.handlers", "com.zoho.postgres.ProdPrivilegeHandler");
        assertEquals(1, new PGLauncher().install(props));
        // The dump is written under PreInstall/pg_migrate and still holds the globalconfig table.
        String dump = Files.readString(preInstall.resolve("pg_migrate/dump.sql"));
        assertTrue(dump.contains("CREATE TABLE public.globalconfig"));
        assertFalse(dump.contains("legacy_concat("));
        assertFalse(Files.readString(home.resolve("conf/Persistence/persistence-configurations.xml")).contains("EnDecryptBlowfishImpl"));
        // The migration properties are copied into the home's conf, and Patch/ppm.err is left
        // until revert.
        assertTrue(Files.exists(home.resolve("conf/pg_migration.properties")));
        assertTrue(Files.exists(home.resolve("Patch/ppm.err")));
        // Revert returns 1 and removes Patch/ppm.err.
        assertEquals(1, new PGLauncher().revert(props));
        assertFalse(Files.exists(home.resolve("Patch/ppm.err")));
        // Drops the function so it does not reach later tests on the shared database.
        sql("DROP FUNCTION legacy_concat(TEXT, TEXT)");
    }
}
