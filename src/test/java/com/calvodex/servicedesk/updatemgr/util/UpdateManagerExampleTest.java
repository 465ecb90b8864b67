/*
 * Runs HotSwapUpgradeExample in a child JVM on a fresh copy of the server home's conf tree and a
 * patch archive built in the test. It then checks the exit value, the order of lines in the
 * combined output, and the rows and files left behind. @BeforeEach builds the home: the copied
 * conf, an installed MSPDesk data dictionary and settings file, a 15140.ppm holding newer versions
 * of both, and seed rows. Each test picks the update-manager.conf to run with, either the shipped
 * one or an edited copy, and feeds answers on standard input.
 */
package com.calvodex.servicedesk.updatemgr.util;

import static com.calvodex.servicedesk.updatemgr.util.UpgradeHome.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update manager's example on a copy of the server home, in a process of its own started in
 * the home, with the steps of conf/update-manager.conf.
 */
class UpdateManagerExampleTest {
    /**
     * Not static, so each test gets its own copy of the home.
     */
    @TempDir
    Path home;

    /**
     * A one-table data dictionary for AccountNote. The %s slot takes extra column XML: empty for
     * the installed copy, and a TEXT CHAR(250) column for the patch copy, so installing the patch
     * has one column to add.
     */
    private static final String DD = "<data-dictionary name=\"MSPDesk\"><table name=\"AccountNote\"><columns><column name=\"NOTEID\"><data-type>BIGINT</data-type></column>%s"
            + "</columns><primary-key name=\"AccountNote_PK\"><primary-key-column>NOTEID</primary-key-column></primary-key></table></data-dictionary>";

    @BeforeEach
    void homeAndPatch() throws Exception {
        // Files.walk visits each directory before its entries, so target directories exist before
        // files are copied into them.
        try (Stream<Path> files = Files.walk(Path.of(System.getProperty("server.home"), "conf"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                // Relativising against server.home and resolving the result against the temp home
                // mirrors each path, e.g. <server.home>/conf/a.xml becomes <home>/conf/a.xml.
                Path target = home.resolve(Path.of(System.getProperty("server.home")).relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        Files.createDirectories(home.resolve("conf/MSPDesk"));
        Files.createDirectories(home.resolve("server/default/log"));
        // The installed state: no TEXT column and the setting list; the patch below carries the
        // TEXT column and grid, which the install test reads back.
        Files.writeString(home.resolve("conf/MSPDesk/data-dictionary.xml"), String.format(DD, ""));
        Files.writeString(home.resolve("conf/MSPDesk/account-settings.xml"), "<data-object><GlobalConfig CATEGORY=\"Account\" PARAMETER=\"TAB\" PARAMVALUE=\"list\"/></data-object>");
        // The entries sit under SERVICEDESK/ and otherwise mirror the home paths they replace; the
        // install test expects both files reported as updated.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(home.resolve("15140.ppm")))) {
            zip.putNextEntry(new ZipEntry("SERVICEDESK/conf/MSPDesk/data-dictionary.xml"));
            zip.write(String.format(DD, "<column name=\"TEXT\"><data-type>CHAR</data-type><max-size>250</max-size></column>").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("SERVICEDESK/conf/MSPDesk/account-settings.xml"));
            zip.write("<data-object><GlobalConfig CATEGORY=\"Account\" PARAMETER=\"TAB\" PARAMVALUE=\"grid\"/></data-object>".getBytes(StandardCharsets.UTF_8));
        }
        // The database is seeded to match the installed files: Account TAB list, AccountNote
        // without TEXT, and module 900009 for MSPDesk. AssetRI rows go in under
        // session_replication_role = replica, which in PostgreSQL skips triggers and so
        // foreign-key checks; the role is reset afterwards. The install test expects one of the
        // two rows to remain.
        sql("DELETE FROM GlobalConfig WHERE CATEGORY IN ('BuildNumber', 'Account'); INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Account', 'TAB', 'list');"
                + "DROP TABLE IF EXISTS AccountNote; CREATE TABLE AccountNote (NOTEID BIGINT PRIMARY KEY); DELETE FROM Module; INSERT INTO Module VALUES (900009, 'MSPDesk');"
                + "DELETE FROM HelpDeskDetails; INSERT INTO HelpDeskDetails (ID, TYPEID, NAME) VALUES (1, 1, 'IT Helpdesk'); DELETE FROM CalendarSchedule; DELETE FROM ZiaBot_Properties;"
                + "CREATE TABLE IF NOT EXISTS AI_Module (MODULEID BIGINT PRIMARY KEY, ACTIONNAME VARCHAR(100), ACTION_ENABLED BOOLEAN, HELPDESKID BIGINT);"
                + "DELETE FROM AssetRI; DELETE FROM RecentItems; INSERT INTO RecentItems VALUES (1, 1); SET session_replication_role = replica;"
                + "INSERT INTO AssetRI VALUES (1), (2); SET session_replication_role = DEFAULT");
    }

    /** Runs the example in the home with the conf's steps and the given answers; returns its exit value and output. */
    private String[] run(String conf, String answers, String... options) throws Exception {
        Files.writeString(home.resolve("conf/update-manager.conf"), conf);
        // The child uses this JVM's class path and server.home '.', which resolves against the
        // working directory set below, the temp home; the database URL is passed on from this
        // process.
        List<String> command = new ArrayList<>(Arrays.asList("java", "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true", "-Dserver.home=.",
                "-Ddatabase.url=" + System.getProperty("database.url"), "-Ddatabase.username=postgres", "-Ddatabase.password="));
        command.addAll(Arrays.asList(options));
        command.addAll(Arrays.asList("HotSwapUpgradeExample", "15140.ppm"));
        // Standard error is merged into standard output, so inOrder sees lines from both.
        Process process = new ProcessBuilder(command).directory(home.toFile()).redirectErrorStream(true).start();
        process.getOutputStream().write(answers.getBytes(StandardCharsets.UTF_8));
        // Closing stdin after writing the answers means any further read in the child gets end of
        // stream.
        process.getOutputStream().close();
        // readAllBytes returns only when the child closes its output, so waitFor then just
        // collects the exit value.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return new String[]{String.valueOf(process.waitFor()), output};
    }

    private static String shippedConf() throws Exception {
        return Files.readString(Path.of(System.getProperty("server.home"), "conf/update-manager.conf"));
    }

    /**
     * Each part must be found at or after the end of the previous match, so order is checked, not
     * mere presence. E.g. output "abc" with parts "a","c": at goes 0, then 1, then "c" is found at
     * 2. A miss reports the position and the whole output.
     */
    private static void inOrder(String output, String... parts) {
        int at = 0;
        for (String part : parts) {
            int next = output.indexOf(part, at);
            assertTrue(next >= 0, part + " after position " + at + " in:\n" + output);
            at = next + part.length();
        }
    }

    @Test
    void theValidatorOfTheConfRefusesThePatchOnTheMaintenanceCheck() throws Exception {
        // The shipped conf and no answers: the validator refuses the patch.
        String[] result = run(shippedConf(), "");
        assertEquals("1", result[0], result[1]);
        inOrder(result[1], "Hot swap patch upgrade of 15140.ppm allowed: false", "annual maintenance", "MSPPatchValidator: false", "State: PATCH_VALIDATION_FAILED");
        // Every step reports as "<Step>.install:", so its absence shows that no pre- or
        // post-processor ran.
        assertFalse(result[1].contains(".install:"));
        // The Account setting is still the installed value.
        assertEquals("list", sql("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'Account'"));
    }

    @Test
    void behindTheValidatorThePatchIsInstalledStepByStepWithItsSchemaAndConfChanges() throws Exception {
        // With this row present the post-processor succeeds; the failure test below empties the
        // table and expects it to return 9.
        sql("DELETE FROM SoftwareManufacturer; INSERT INTO SoftwareManufacturer VALUES (5, 'Others')");
        // (?m) makes ^ and $ match at each line, so every validator= line is blanked and no
        // validator runs; "y" answers the backup prompt.
        String[] result = run(shippedConf().replaceAll("(?m)^validator=.*$", ""), "y\n");
        assertEquals("0", result[0], result[1]);
        inOrder(result[1], "State: PATCH_VALIDATION_COMPLETED", "State: PRE_PROCESSOR_EXECUTION_STARTED", "PGLauncher.install: 1", "MSPStartDBPreProcessor.install: 1",
                "backup", "SDBackupHandler.install: 1", "SDCleanUpOrphanEntries.install: 1", "MSPPreProcessor.install: 1", "State: FILE_BACKUP_STARTED",
                "Files updated: [conf/MSPDesk/data-dictionary.xml, conf/MSPDesk/account-settings.xml]", "MSPPostProcessor.install: 1", "State: PATCH_INSTALLATION_COMPLETED");
        // Trace: the new text column, grid from the patched settings, one of the two AssetRI rows
        // left, both build numbers at 15130, and server status 7.
        assertEquals("text grid 1 NEW_BUILD_NO=15130,OLD_BUILD_NO=15130 7", sql("SELECT (SELECT column_name FROM information_schema.columns WHERE table_name = 'accountnote' AND column_name = 'text')"
                + " || ' ' || (SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'Account') || ' ' || (SELECT COUNT(*) FROM AssetRI) || ' '"
                + " || (SELECT string_agg(PARAMETER || '=' || PARAMVALUE, ',' ORDER BY PARAMETER) FROM GlobalConfig WHERE CATEGORY = 'BuildNumber') || ' ' || (SELECT STATUS FROM ServerStatus)"));
        // The backup under Patch/15140/backup holds the settings as they were before, with list.
        assertTrue(Files.readString(home.resolve("Patch/15140/backup/conf/MSPDesk/account-settings.xml")).contains("list"));
        // Exactly one backup, from the y answer.
        assertEquals(1, home.resolve("backup").toFile().list().length);
        assertFalse(Files.exists(home.resolve("Patch" + File.separator + "upgrade.lock")));
    }

    @Test
    void aPreProcessorFailingBeforeAnyFileIsBackedUpRevertsTheHAStepBeforeIt() throws Exception {
        // An HA node (conf/Persistence/module-startstop-processors.xml, ha.conf, FOSNodeDetails); the bundled PostgreSQL's
        // upgrade fails for want of its persistence configuration, before the patch's files are backed up.
        Files.writeString(home.resolve("conf/Persistence/module-startstop-processors.xml"),
                "<ModuleStartStopProcessors><ModuleStartStopProcessor PROCESSOR_NAME=\"HA\" CLASSNAME=\"com.zoho.mickey.ha.HAImpl\"/></ModuleStartStopProcessors>");
        // ha.conf calls this node thisnode and its peer localhost, matching the two FOSNodeDetails
        // rows below; the peer's install directory is a local folder.
        Files.writeString(home.resolve("conf/ha.conf"), "ipaddr=thisnode\npeer.ip=localhost\nrepl.username=peeruser\nrepl.remoteinstallationDir=" + Files.createDirectories(home.resolve("peer")) + "\n");
        Files.delete(home.resolve("conf/Persistence/persistence-configurations.xml"));
        sql("DELETE FROM FOSNodeDetails; INSERT INTO FOSNodeDetails VALUES ('thisnode', 15130, 1), ('localhost', 15130, 2)");
        // The bundled archive's PG_VERSION (14) differs from the home's data directory (13).
        java.io.ByteArrayOutputStream pgsql = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(pgsql)) {
            zip.putNextEntry(new ZipEntry("pgsql/data/PG_VERSION"));
            zip.write("14\n".getBytes(StandardCharsets.UTF_8));
        }
        Files.createDirectories(home.resolve("pgsql/data"));
        Files.writeString(home.resolve("pgsql/data/PG_VERSION"), "13\n");
        // Replaces the archive built in @BeforeEach with one that has its own inf.xml listing one
        // file, plus the PostgreSQL archive under PreInstall.
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(home.resolve("15140.ppm")))) {
            zip.putNextEntry(new ZipEntry("inf.xml"));
            zip.write("<PatchInfo><Context name=\"SERVICEDESK\"><FileGroup><File name=\"conf/x.txt\"/></FileGroup></Context></PatchInfo>".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("SERVICEDESK/PreInstall/pgsql_patch/pgsql.zip"));
            zip.write(pgsql.toByteArray());
        }
        // A conf with only two pre-processors, HA first, so the expected order is: HA installs,
        // PGLauncher returns 9, the state turns failed, and HA is reverted.
        String[] result = run("version=2060\nhotswap.handler=com.zoho.delta.agent.HotSwapHandlerImpl\npatch.context=SERVICEDESK\n"
                + "preprocessor.1=com.zoho.mickey.ha.HAPreProcessor\npreprocessor.2=com.zoho.postgres.PGLauncher\n", "");
        assertEquals("1", result[0], result[1]);
        inOrder(result[1], "HAPreProcessor.install: 1", "PGLauncher.install: 9", "State: PRE_PROCESSOR_EXECUTION_FAILED", "HAPreProcessor.revert: 1");
        // Removes the node rows so they do not reach later tests on the same database.
        sql("DELETE FROM FOSNodeDetails");
    }

    @Test
    void aFailedPostProcessorRevertsThroughItsFailureExit() throws Exception {
        // With SoftwareManufacturer empty, MSPPostProcessor is expected to return 9.
        sql("DELETE FROM SoftwareManufacturer");
        // The two -D options pass the product's skip key and its confirmation, so no answer is
        // needed and no backup is taken.
        String[] result = run(shippedConf().replaceAll("(?m)^validator=.*$", ""), "", "-DSkipBackUp=ntr6bfprda73wc02l9uyzc7w8gaz6f3i", "-DSkipBackUpConfirm=true");
        // The exit value is 0 even though the post-processor failed; the failure shows only in the
        // printed link.
        assertEquals("0", result[0], result[1]);
        inOrder(result[1], "SDBackupHandler.install: 1", "MSPPostProcessor.install: 9", "Failure , Please check the link", "upgrade-failure.html?build=");
        // No backup directory, since the skip key was accepted.
        assertFalse(Files.exists(home.resolve("backup")));
    }
}
