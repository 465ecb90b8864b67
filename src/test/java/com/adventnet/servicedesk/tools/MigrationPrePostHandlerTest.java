/*
 * Runs the migration pre- and post-handlers against a throwaway PostgreSQL database named after
 * the process id, with server.home and server.dir pointed at a temp directory. Before every test,
 * the conf files are recopied, DestDb.conf and a cleanup properties file are written, and the
 * metadata and four mig_ tables are reseeded. The seed gives mig_known and mig_extra one orphaned
 * foreign key each. postHandle runs are checked through the step names that MigrationRestoreUtil
 * records in its static STEPS list. Properties and static flags are reset after each test, and the
 * database is dropped after all of them.
 */
package com.adventnet.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.calvodex.servicedesk.tools.CreateDestDbGUI;
import com.calvodex.servicedesk.tools.MigrationRestoreUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MigrationPrePostHandlerTest {
    @TempDir
    static Path home;
    /**
     * Read at class load, before any test changes them, so that they can be restored. A null URL
     * means the property is cleared again afterwards.
     */
    private static final String savedHome = System.getProperty("server.home");
    private static final String savedUrl = System.getProperty("database.url");
    /**
     * The pid suffix keeps concurrent runs from using the same database name.
     */
    private static final String DB = "migprepost_test_" + ProcessHandle.current().pid();
    private static String savedRoot;

    @BeforeAll
    static void useTempServerHomeAndDatabase() throws Exception {
        savedRoot = SDDataManager.getInstance().getRootDir();
        System.setProperty("server.dir", home.toString());
        SDDataManager.setStandAlone(true);
        ChangeDBServerTest.sql("postgres", "CREATE DATABASE " + DB);
        System.setProperty("database.url", "jdbc:postgresql://localhost:5432/" + DB);
        // reset makes RelationalAPI drop its previous setup. Opening and closing a connection here
        // sets it up against the new database.url before the per-test seed writes to its tables.
        RelationalAPI.reset();
        RelationalAPI.getInstance().getConnection().close();
    }

    @BeforeEach
    void freshConfAndData() throws Exception {
        Path conf = Files.createDirectories(home.resolve("conf"));
        try (var files = Files.list(Path.of(savedHome, "conf"))) {
            for (Path file : files.toList()) {
                Files.copy(file, conf.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // DestDb.conf is written fresh each time so that preHandle's removal of it can be checked.
        Files.writeString(conf.resolve("DestDb.conf"), "url=jdbc:postgresql://localhost:5432/dest\n");
        // All three module keys name mig_parent as a parent table, and mig_parent lists mig_known
        // as its known child.
        Files.writeString(conf.resolve("sdp_dbmigration_cleanup.properties"), "asset.module.parent.table.keys=mig_parent\n"
                + "request.module.parent.table.keys=mig_parent\nother.module.parent.table.keys=mig_parent\nmig_parent=mig_known\n");
        System.setProperty("server.home", home.toString());
        // The metadata registers foreign keys 10, 11 and 12 from the PARENT_ID columns of
        // mig_child, mig_known and mig_extra to mig_parent.ID. NOT VALID lets the keys be added
        // over the orphan rows 2 in mig_known and 3 in mig_extra.
        ChangeDBServerTest.sql(DB, """
                DELETE FROM ServerStatus; INSERT INTO ServerStatus VALUES (1);
                DELETE FROM GlobalConfig; INSERT INTO GlobalConfig VALUES ('BuildNumber', 'NEW_BUILD_NO', '15130');
                DELETE FROM SB_Applications; INSERT INTO SB_Applications VALUES (1, 'Persistence'), (2, 'Helpdesk');
                DELETE FROM TableDetails; INSERT INTO TableDetails VALUES (1, 'mig_parent', 2), (2, 'mig_child', 2), (3, 'mig_known', 2), (4, 'mig_extra', 2);
                DELETE FROM ColumnDetails; INSERT INTO ColumnDetails VALUES (1, 1, 'ID'), (2, 2, 'PARENT_ID'), (3, 3, 'PARENT_ID'), (4, 4, 'PARENT_ID');
                DELETE FROM FKDefinition; INSERT INTO FKDefinition VALUES (10, 1), (11, 1), (12, 1);
                DELETE FROM FKColumnDefinition; INSERT INTO FKColumnDefinition VALUES (10, 2, 1), (11, 3, 1), (12, 4, 1);
                DROP TABLE IF EXISTS mig_child, mig_known, mig_extra, mig_parent;
                CREATE TABLE mig_parent (ID INTEGER PRIMARY KEY); INSERT INTO mig_parent VALUES (1);
                CREATE TABLE mig_child (PARENT_ID INTEGER REFERENCES mig_parent (ID)); INSERT INTO mig_child VALUES (1);
                CREATE TABLE mig_known (PARENT_ID INTEGER); INSERT INTO mig_known VALUES (1), (2);
                ALTER TABLE mig_known ADD FOREIGN KEY (PARENT_ID) REFERENCES mig_parent (ID) NOT VALID;
                CREATE TABLE mig_extra (PARENT_ID INTEGER); INSERT INTO mig_extra VALUES (1), (3);
                ALTER TABLE mig_extra ADD FOREIGN KEY (PARENT_ID) REFERENCES mig_parent (ID) NOT VALID""");
    }

    @AfterEach
    void restoreSettings() {
        // postHandle reads these properties and static flags. Clearing them keeps one test's
        // settings out of the next.
        System.clearProperty("sdp.skiptable.val");
        System.clearProperty("handleColTables");
        CreateDestDbGUI.isProduction = false;
        CreateDestDbGUI.isServerMigration = false;
    }

    @AfterAll
    static void restore() throws Exception {
        if (savedUrl == null) {
            System.clearProperty("database.url");
        } else {
            System.setProperty("database.url", savedUrl);
        }
        // RelationalAPI is reset before the drop, and FORCE ends any open sessions so that the
        // database can be dropped.
        RelationalAPI.reset();
        ChangeDBServerTest.sql("postgres", "DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
        System.setProperty("server.home", savedHome);
        System.setProperty("server.dir", savedRoot.substring(0, savedRoot.length() - 1));
        SDDataManager.setStandAlone(true);
        System.clearProperty("server.dir");
    }

    @Test
    void preHandlePassesAConsistentDatabaseAndRemovesKnownOrphans() throws Exception {
        // preHandle must finish without throwing while mig_extra is named as a table to skip.
        System.setProperty("sdp.skiptable.val", "mig_extra");
        new MigrationPrePostHandler().preHandle();
        assertFalse(Files.exists(home.resolve("conf").resolve("DestDb.conf")));
        // Each table is expected to end with only PARENT_ID 1. The orphans 2 in mig_known and 3 in
        // mig_extra are gone, and mig_child is unchanged.
        assertEquals("1 1 1", ChangeDBServerTest.sql(DB, "SELECT (SELECT string_agg(PARENT_ID::text, ',') FROM mig_child) || ' '"
                + " || (SELECT string_agg(PARENT_ID::text, ',') FROM mig_known) || ' ' || (SELECT string_agg(PARENT_ID::text, ',') FROM mig_extra)"));
    }

    @Test
    void preHandleRefusesAnUnknownTableToSkip() {
        // The names are separated by a comma and a space. mig_extra is registered, so only
        // no_such_table appears in the message.
        System.setProperty("sdp.skiptable.val", "mig_extra, no_such_table");
        Exception e = assertThrows(Exception.class, () -> new MigrationPrePostHandler().preHandle());
        assertEquals("Given table name in sdp.skiptable.val is invalid: no_such_table", e.getMessage());
    }

    @Test
    void postHandleRunsTheRestoreStepsAndBacksUpFilesOfAServerMigration() throws Exception {
        // A file already in the backup directory must be gone after postHandle, and a new .ezip
        // archive must be created there.
        Path backup = Files.createDirectories(home.resolve("dbMigrationFileBackup"));
        Files.writeString(backup.resolve("old.txt"), "old");
        System.setProperty("handleColTables", "true");
        CreateDestDbGUI.isServerMigration = true;
        // STEPS is static and accumulates entries, so it is cleared before each postHandle run.
        MigrationRestoreUtil.STEPS.clear();
        new MigrationPrePostHandler().postHandle();
        assertEquals(List.of("handleCollationDuplicates", "updateReportFunctionsStatus POSTGRES", "restoreRoUserConfiguration", "disableFOS",
                "removeMailServerSettings", "removeCustomTrustStoreDBEntriesForTestSetup"), MigrationRestoreUtil.STEPS);
        assertTrue(MigrationRestoreUtil.isdbMigration);
        assertTrue(Files.exists(backup.resolve("dbMigrationFileBackup.ezip")));
        assertFalse(Files.exists(backup.resolve("old.txt")));

        // Making the MSSQL variant the active conf changes the step names from POSTGRES to MSSQL
        // and adds createMssqlIndex. The collation step and the last two steps of the first run
        // drop out once handleColTables is cleared and isServerMigration is false.
        Files.copy(home.resolve("conf").resolve("database_params.conf_mssql"), home.resolve("conf").resolve("database_params.conf"),
                StandardCopyOption.REPLACE_EXISTING);
        System.clearProperty("handleColTables");
        CreateDestDbGUI.isProduction = true;
        CreateDestDbGUI.isServerMigration = false;
        MigrationRestoreUtil.STEPS.clear();
        new MigrationPrePostHandler().postHandle();
        assertEquals(List.of("updateReportFunctionsStatus MSSQL", "restoreRoUserConfiguration", "disableFOS", "createMssqlIndex"),
                MigrationRestoreUtil.STEPS);
        assertTrue(MigrationRestoreUtil.isProduction);
    }
}
