/*
 * Exercises the HA migration pre- and post-processors, their validators, the DR migration checks
 * and the HAMigrationUtil sync helpers on a scratch home from HATestHome, with the peer reached as
 * localhost and installed in a local folder. setUp can add an HADR processor and four
 * HADRNodeDetails rows, two DC and two DR, and restore resets the global settings after each test.
 * A peer is made to look alive by listening on the home's web port or on a peer DB port, and sync
 * failures are routed through the three SyncFailureHandler classes declared below.
 */
package com.zoho.mickey.ha.migration;

import static com.zoho.mickey.ha.HATestHome.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.UpdateManagerUtil;
import com.zoho.mickey.ha.HATestHome;
import com.zoho.mickey.ha.filereplication.FileReplicationHandler;
import com.zoho.toolkit.filesync.SyncFailResult;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.configurations.SyncDirectory;
import com.zoho.toolkit.filesync.configurations.SyncEntities;
import com.zoho.toolkit.filesync.configurations.SyncOperation;
import com.zoho.toolkit.filesync.rsync.RsyncConfig;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HAMigrationTest {
    @TempDir
    Path dir;
    private HATestHome ha;

    /**
     * With dr, the processors file names haClass under both HA and HADR, and node ids 1 and 2 are
     * the DC pair thisnode and localhost while 3 and 4 are DR nodes.
     */
    private void setUp(String haClass, boolean dr) throws Exception {
        ha = new HATestHome(dir, haClass, "");
        if (dr) {
            Files.writeString(ha.home.resolve("conf/Persistence/module-startstop-processors.xml"), "<ModuleStartStopProcessors>"
                    + "<ModuleStartStopProcessor PROCESSOR_NAME=\"HA\" CLASSNAME=\"" + haClass + "\"/>"
                    + "<ModuleStartStopProcessor PROCESSOR_NAME=\"HADR\" CLASSNAME=\"" + haClass + "\"/></ModuleStartStopProcessors>");
            sql("INSERT INTO HADRNodeDetails VALUES (1, 'thisnode', 'DC'), (2, 'localhost', 'DC'), (3, 'drnode1', 'DR'), (4, 'drnode2', 'DR')");
        }
    }

    @AfterEach
    void restore() {
        HATestHome.restore();
    }

    @Test
    void preInstallTakesOverPendingReplicationWhenThePeerServedLast() throws Exception {
        setUp("com.zoho.mickey.ha.HAImpl", false);
        // Appended to the ha.conf that HATestHome wrote, so its other settings stay.
        Files.writeString(ha.home.resolve("conf/ha.conf"), "repl.handler=com.zoho.mickey.ha.filereplication.FileReplicationHandler\n",
                java.nio.file.StandardOpenOption.APPEND);
        FileReplicationHandler.COMPLETED.clear();
        assertEquals(1, new HAPreProcessor().install(ha.props()));
        // localhost served last (SERVING_TIME 2 against 1), so its pending replication is
        // completed and thisnode then becomes the latest server; a second install completes
        // nothing more.
        assertEquals(List.of("localhost"), FileReplicationHandler.COMPLETED);
        assertEquals("thisnode", sql("SELECT IP FROM FOSNodeDetails ORDER BY SERVING_TIME DESC LIMIT 1"));
        assertEquals(1, new HAPreProcessor().install(ha.props()));
        assertEquals(1, FileReplicationHandler.COMPLETED.size());
    }

    @Test
    void withoutHANothingIsDone() throws Exception {
        setUp(null, false);
        // With no HA processor entry both processors return 1 and write no pushChanges.txt.
        assertEquals(1, new HAPreProcessor().install(ha.props()));
        assertEquals(1, new HAPostProcessor().install(ha.props()));
        assertFalse(Files.exists(ha.home.resolve("Patch/15140/pushChanges.txt")));
    }

    @Test
    void postInstallMirrorsThePatchedHomeToThePeerAndRecordsDRMigration() throws Exception {
        setUp("com.zoho.mickey.ha.HAImpl", true);
        // A logs folder that the toExclude property below keeps off the peer, and a peer-only
        // script that the mirror must remove.
        Files.createDirectories(ha.home.resolve("logs"));
        Files.writeString(ha.home.resolve("logs/server.log"), "log");
        Files.createDirectories(ha.peer.resolve("bin"));
        Files.writeString(ha.peer.resolve("bin/stale.sh"), "old");
        // An existing false flag for DR node 3, which post-install must overwrite.
        sql("INSERT INTO HADRNodeProperties VALUES (3, 'IS_MIGRATION_NEEDED', 'false')");
        Properties props = ha.props();
        props.setProperty("toExclude", "logs");
        assertEquals(1, new HAPostProcessor().install(props));

        // The patch folder and conf also reach the peer, while the excluded logs folder and the
        // stale script do not.
        assertEquals("echo new replication", Files.readString(ha.peer.resolve("bin/ReplicateFiles.sh")));
        assertTrue(Files.exists(ha.peer.resolve("Patch/15140/inf.xml")));
        assertTrue(Files.exists(ha.peer.resolve("conf/ha.conf")));
        assertFalse(Files.exists(ha.peer.resolve("logs")));
        assertFalse(Files.exists(ha.peer.resolve("bin/stale.sh")));
        Properties mirror = new Properties();
        mirror.load(Files.newBufferedReader(ha.home.resolve("Patch/15140/pushChanges.txt")));
        // pushChanges.txt records patches and Patch ahead of the caller's logs, plus the peer IP;
        // the sync_patch_dir folder is gone after the install.
        assertEquals("patches,Patch,logs", mirror.getProperty("toExclude"));
        assertEquals("localhost", mirror.getProperty("peerIP"));
        assertFalse(Files.exists(ha.home.resolve("sync_patch_dir")));
        assertEquals(7, UpdateManagerUtil.getStatus());
        // The query prints NODE_ID:KEY, adding :VALUE for the flag; only DR nodes 3 and 4 get
        // rows, each with the flag true and a MIGRATION_PROPERTIES entry, and node 4's entry
        // includes toExcludeFiles=jre.lock,.
        assertEquals("3:IS_MIGRATION_NEEDED:true,3:MIGRATION_PROPERTIES,4:IS_MIGRATION_NEEDED:true,4:MIGRATION_PROPERTIES",
                sql("SELECT NODE_ID || ':' || KEY || CASE WHEN KEY = 'IS_MIGRATION_NEEDED' THEN ':' || VALUE ELSE '' END FROM HADRNodeProperties ORDER BY NODE_ID, KEY"));
        assertTrue(sql("SELECT VALUE FROM HADRNodeProperties WHERE NODE_ID = 4 AND KEY = 'MIGRATION_PROPERTIES'").contains("toExcludeFiles=jre.lock,\n"));
    }

    @Test
    void preRevertPushesTheRevertedHomeAndResetsBuildsAndDREntries() throws Exception {
        setUp("com.zoho.mickey.ha.HAImpl", true);
        // A real post-install runs first, so the revert has DR entries and a mirrored peer to
        // undo.
        assertEquals(1, new HAPostProcessor().install(ha.props()));
        Files.writeString(ha.home.resolve("conf/reverted.txt"), "reverted");
        sql("UPDATE FOSNodeDetails SET BUILD_NUMBER = 15140");
        assertEquals(1, new HAPreProcessor().revert(ha.props()));
        assertEquals("reverted", Files.readString(ha.peer.resolve("conf/reverted.txt")));
        // Both builds go back from 15140 to 15130 and all HADRNodeProperties rows are removed.
        assertEquals("15130,15130", sql("SELECT BUILD_NUMBER FROM FOSNodeDetails"));
        assertEquals("0", sql("SELECT COUNT(*) FROM HADRNodeProperties"));
    }

    @Test
    void postRevertRefusesWhileThePeerIsAlive() throws Exception {
        setUp("com.zoho.mickey.ha.HAImpl", false);
        // A listener on the web port makes the peer at localhost answer; revert gives 9 then and 1
        // after the socket closes.
        try (ServerSocket peerServer = new ServerSocket(ha.webPort)) {
            assertEquals(9, new HAPostProcessor().revert(ha.props()));
        }
        assertEquals(1, new HAPostProcessor().revert(ha.props()));
    }

    @Test
    void databaseHAPostRevertChecksThePeerDatabase() throws Exception {
        setUp("com.zoho.mickey.ha.db.DataBaseHA", false);
        try (ServerSocket peerDB = new ServerSocket(0)) {
            // For database HA the peer check uses peer.db.port, and with a listener there revert
            // returns 9; the setting stays in ha.conf after the socket closes, so the later revert
            // finds that port shut.
            Files.writeString(ha.home.resolve("conf/ha.conf"), "peer.db.port=" + peerDB.getLocalPort() + "\n", java.nio.file.StandardOpenOption.APPEND);
            assertEquals(9, new HAPostProcessor().revert(ha.props()));
        }
        // The second revert runs with the old pg_migrate data folder, a reClone status for the
        // peer and an update manager initialised for install; it then returns 1 and sets the
        // status value to NULL.
        Files.createDirectories(ha.home.resolve("Patch/15140/SERVER/PostInstall/pg_migrate/pgsql_old/data"));
        sql("INSERT INTO DBHAStatus VALUES ('localhost', 'DBStatus', 'reClone')");
        UpdateManagerUtil.initializeForInstall(ha.props());
        assertEquals(1, new HAPostProcessor().revert(ha.props()));
        assertEquals("null", sql("SELECT COALESCE(STATUS_VALUE, 'null') FROM DBHAStatus WHERE IP = 'localhost' AND STATUS_KEY = 'DBStatus'"));
    }

    @Test
    void bothHAPostProcessorsOfTheShippedConfSeeTheShareEncryptionRequestInItsOrder() throws Exception {
        setUp("com.zoho.mickey.ha.HAImpl", false);
        StringBuilder conf = new StringBuilder();
        int step = 0;
        // Rebuilds update-manager.conf from the shipped one: only the HA post-processor lines are
        // kept, renumbered from 1 in their shipped order, and every other pre- or post-processor,
        // validator and state.tracker line is dropped. For example, lines numbered 4 and 9 become
        // 1 and 2, and the substring from '=' keeps the class part.
        for (String line : Files.readAllLines(Path.of(HATestHome.SAVED_HOME, "conf/update-manager.conf"))) {
            if (line.matches("postprocessor\\.\\d+=com\\.zoho\\.mickey\\.ha\\..*HAPostProcessor")) {
                conf.append("postprocessor.").append(++step).append(line.substring(line.indexOf('='))).append('\n');
            } else if (!line.matches("(pre|post)processor\\..*|validator=.*|state\\.tracker=.*")) {
                conf.append(line).append('\n');
            }
        }
        Files.writeString(ha.home.resolve("conf/update-manager.conf"), conf);
        // A minimal patch archive: an inf.xml for the SERVICEDESK context and the one file it
        // lists.
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(ha.home.resolve("15140.ppm")))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("inf.xml"));
            zip.write("<PatchInfo><Context name=\"SERVICEDESK\"><FileGroup><File name=\"conf/x.txt\"/></FileGroup></Context></PatchInfo>".getBytes());
            zip.putNextEntry(new java.util.zip.ZipEntry("SERVICEDESK/conf/x.txt"));
            zip.write("patched".getBytes());
        }
        // The touch file both post-processors should see; the test expects it deleted when the run
        // ends.
        Files.createFile(ha.home.resolve("encrypt_share"));
        // Runs HotSwapUpgradeExample in a child JVM with the same class path, the home as working
        // folder and server.home as ".", so relative paths resolve inside the scratch home; the
        // database url is passed on and stderr is merged so every message can be searched.
        Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Dserver.home=.", "-Ddatabase.url=" + System.getProperty("database.url"),
                "-Ddatabase.username=postgres", "-Ddatabase.password=", "HotSwapUpgradeExample", "15140.ppm").directory(ha.home.toFile()).redirectErrorStream(true).start();
        // Reading the whole output before waitFor keeps the child from blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        // The first processor's message (share null) must come before its install result line, and
        // the second's after it and before the migration processor's result line; first > 0 also
        // requires output before the message.
        int first = output.indexOf("encrypt_share touch file present; share null encrypted: false");
        int second = output.indexOf("encrypt_share touch file present; share encrypted: false");
        assertTrue(first > 0 && first < output.indexOf("com.zoho.mickey.ha.HAPostProcessor.install: 1") && second > first
                && second < output.indexOf("com.zoho.mickey.ha.migration.HAPostProcessor.install: 1"), output);
        assertFalse(Files.exists(ha.home.resolve("encrypt_share")));
    }

    @Test
    void validationAllowsOnlyTheNodeWithTheLatestBuildWhileThePeerIsDown() throws Exception {
        setUp("com.zoho.mickey.ha.HAImpl", false);
        // True with the peer down and equal builds; false while the peer's web port answers, when
        // pre-install also returns 9; false again once the peer has the newer build 15140, even
        // though it is down.
        assertTrue(new HAValidator().validateHA());
        try (ServerSocket peerServer = new ServerSocket(ha.webPort)) {
            assertFalse(new HAValidator().validateHA());
            assertEquals(9, new HAPreProcessor().install(ha.props()));
        }
        sql("UPDATE FOSNodeDetails SET BUILD_NUMBER = 15140 WHERE IP = 'localhost'");
        assertFalse(new HAValidator().validateHA());
    }

    @Test
    void drValidationRefusesADRServerALiveDRNodeAndATakenOverDC() throws Exception {
        setUp("com.zoho.mickey.ha.HAImpl", true);
        // Passes as set up; fails once DR node drnode1 shows up in FOSNodeDetails.
        assertTrue(DRMigration.validateDR());
        sql("INSERT INTO FOSNodeDetails VALUES ('drnode1', 15130, 3)");
        assertFalse(DRMigration.validateDR());
        // DR node 3 is moved to localhost, so a listener on the web port makes it answer, and DC
        // node 2 is renamed so localhost is no longer the DC peer.
        sql("DELETE FROM FOSNodeDetails WHERE IP = 'drnode1'; UPDATE HADRNodeDetails SET IP = 'localhost' WHERE NODE_ID = 3; UPDATE HADRNodeDetails SET IP = 'dcnode2' WHERE NODE_ID = 2");
        try (ServerSocket drServer = new ServerSocket(ha.webPort)) {
            assertFalse(DRMigration.validateDR());
        }
        // With the socket closed, marking this node as DR fails the check too.
        sql("UPDATE HADRNodeDetails SET TYPE = 'DR' WHERE IP = 'thisnode'");
        assertFalse(DRMigration.validateDR());
    }

    @Test
    void haModeComesFromTheHAEntryPreferringConfHA() throws Exception {
        setUp("com.zoho.mickey.ha.db.DataBaseHA", false);
        // The Persistence file names DataBaseHA, so only database HA is on; an HAImpl entry in
        // conf/HA turns isHAEnabled on while that file stays unchanged.
        assertTrue(HAMigrationUtil.isDataBaseHAEnabled());
        assertFalse(HAMigrationUtil.isHAEnabled());
        Files.createDirectories(ha.home.resolve("conf/HA"));
        Files.writeString(ha.home.resolve("conf/HA/module-startstop-processors.xml"),
                "<M><ModuleStartStopProcessor PROCESSOR_NAME=\"HA\" CLASSNAME=\"com.zoho.mickey.ha.HAImpl\"/></M>");
        assertTrue(HAMigrationUtil.isHAEnabled());
    }

    /**
     * Failure handlers are picked by class name through sync.failure.handler, and each returns a
     * fixed action.
     */
    public static class Discontinue implements SyncFailureHandler {
        public SyncResultAction apply(HAMigrationUtil.MigrationType type, SyncFailResult result) {
            return SyncResultAction.DISCONTINUE;
        }
    }

    public static class Proceed implements SyncFailureHandler {
        public SyncResultAction apply(HAMigrationUtil.MigrationType type, SyncFailResult result) {
            return SyncResultAction.CONTINUE_WITHOUT_RETRY;
        }
    }

    public static class Retry implements SyncFailureHandler {
        /**
         * Static so the test can read the count after the call; it is reset before use because the
         * field outlives each test.
         */
        static int calls;

        public SyncResultAction apply(HAMigrationUtil.MigrationType type, SyncFailResult result) {
            calls++;
            return SyncResultAction.CONTINUE_WITH_RETRY;
        }
    }

    @Test
    void aFailedMirrorGoesToTheFailureHandler() throws Exception {
        setUp("com.zoho.mickey.ha.HAImpl", false);
        UpdateManagerUtil.init(ha.props());
        // A file in place of the peer's conf folder makes the mirror of the home fail.
        Files.writeString(ha.peer.resolve("conf"), "a file where the conf folder goes");
        FileSyncConfig config = FileSyncConfig.builder().machineName("localhost").config(RsyncConfig.builder().username("peeruser").build()).build();
        SyncDirectory homeDir = SyncDirectory.builder().name("").build();
        SyncEntities entities = new SyncEntities();
        entities.addDirectory(homeDir, SyncOperation.MIRROR);
        Properties props = new Properties();
        // With no handler configured the failure surfaces as a RuntimeException.
        assertThrows(RuntimeException.class, () -> HAMigrationUtil.migrateToPeerServer(config, ha.peer.toString(), entities, homeDir, props, HAMigrationUtil.MigrationType.INSTALLATION));
        props.setProperty("sync.failure.handler", Discontinue.class.getName());
        assertThrows(Exception.class, () -> HAMigrationUtil.migrateToPeerServer(config, ha.peer.toString(), entities, homeDir, props, HAMigrationUtil.MigrationType.INSTALLATION));
        props.setProperty("sync.failure.handler", Retry.class.getName());
        props.setProperty("sync.retry.count", "2");
        Retry.calls = 0;
        // sync.retry.count 2 gives the first attempt plus two retries, each failing and each
        // passed to Retry, so calls reaches 3; the final error names exit code 23.
        Exception e = assertThrows(Exception.class, () -> HAMigrationUtil.migrateToPeerServer(config, ha.peer.toString(), entities, homeDir, props, HAMigrationUtil.MigrationType.INSTALLATION));
        assertEquals("Error in mirroring files. ErrorCode :[ 23 ]", e.getMessage());
        assertEquals(3, Retry.calls);
        props.setProperty("sync.failure.handler", Proceed.class.getName());
        // CONTINUE_WITHOUT_RETRY lets the call return normally, and the rest of the home still
        // reaches the peer.
        HAMigrationUtil.migrateToPeerServer(config, ha.peer.toString(), entities, homeDir, props, HAMigrationUtil.MigrationType.INSTALLATION);
        assertTrue(Files.exists(ha.peer.resolve("tools/ha/bin/ha_restore.sh")));
    }

    @Test
    void pushOverSshFailsWithoutAReachablePeer() throws Exception {
        setUp("com.zoho.mickey.ha.HAImpl", false);
        UpdateManagerUtil.init(ha.props());
        Files.createDirectories(ha.home.resolve("bin"));
        // Only the message prefix is fixed, not the exit code; sync.sh shows each exclude as its
        // own argument, in order, before the ssh options, and the user as a prefix of the target.
        Exception e = assertThrows(Exception.class, () -> HAMigrationUtil.pushChanges("localhost", ha.peer.toString(), "conf", List.of("logs"), List.of("*.log"), false, "nosuchuser"));
        assertTrue(e.getMessage().startsWith("Error in mirroring Files. ErrorCode :[ "));
        String command = Files.readString(ha.home.resolve("sync.sh"));
        assertTrue(command.contains("'--exclude=logs' '--exclude=*.log' '-e' 'ssh -T -c aes128-ctr -o Compression=no -x' '../conf/' 'nosuchuser@localhost:" + ha.peer + "/conf/'"), command);
    }

    @Test
    void shareEncryptionAndCredentialRules() throws Exception {
        assertFalse(HAMigrationUtil.isWinShareEncryptionSupported());
        assertFalse(HAMigrationUtil.encryptWindowsShare("share"));
        assertEquals("pa\"\"ss", HAMigrationUtil.sanitizeCredential("pa\"ss"));
        assertFalse(HAMigrationUtil.validateCredential("us\"er"));
        assertTrue(HAMigrationUtil.validateCredential("user"));
        assertThrows(NullPointerException.class, () -> HAMigrationUtil.validateCredential(null));
        assertEquals("a.xml,c", HAMigrationUtil.categorizeFiles("a.xml,conf/*.xml,c", new java.util.ArrayList<>()));
    }
}
