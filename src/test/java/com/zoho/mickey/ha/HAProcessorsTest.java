/*
 * Runs the HA pre- and post-processors and HAMigrationUtil helpers against a scratch server home
 * and peer folder made by HATestHome, then checks return codes, the files that reach the peer
 * folder and the rows left in FOSNodeDetails, DBHAStatus and pg_authid. Each test builds its own
 * home in a new temporary folder, and restore puts the system properties, AppResources.SERVER_HOME
 * and RelationalAPI back afterwards. The database, FileReplicationHandler.COMPLETED and the
 * UpdateManagerUtil status are still shared between tests.
 */
package com.zoho.mickey.ha;

import static com.zoho.mickey.ha.HATestHome.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.UpdateManagerUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.ha.filereplication.FileReplicationHandler;
import com.zoho.toolkit.filesync.configurations.FileSyncConfig;
import com.zoho.toolkit.filesync.configurations.SyncEntities;
import com.zoho.toolkit.filesync.rsync.RsyncConfig;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HAProcessorsTest {
    @TempDir
    Path dir;
    private HATestHome ha;

    @AfterEach
    void restore() {
        HATestHome.restore();
    }

    @Test
    void preInstallFinishesPendingReplicationOnce() throws Exception {
        ha = new HATestHome(dir, "com.zoho.mickey.ha.HAImpl", "repl.handler=" + FileReplicationHandler.class.getName() + "\n");
        // COMPLETED is static, so it is emptied here to count only the calls this test makes.
        FileReplicationHandler.COMPLETED.clear();
        assertEquals(1, new HAPreProcessor().install(ha.props()));
        // A second install on the same home must not complete the replication again, so COMPLETED
        // keeps one entry; HATestHome gives localhost SERVING_TIME 2 and thisnode 1, and the query
        // shows thisnode ahead afterwards.
        assertEquals(1, new HAPreProcessor().install(ha.props()));
        assertEquals(1, FileReplicationHandler.COMPLETED.size());
        assertEquals("thisnode", sql("SELECT IP FROM FOSNodeDetails ORDER BY SERVING_TIME DESC LIMIT 1"));
    }

    @Test
    void postInstallSyncsToThePeerAndPreRevertPushesTheRevertBack() throws Exception {
        ha = new HATestHome(dir, "com.zoho.mickey.ha.HAImpl", "");
        // A file only the peer has, so its removal shows that post-install mirrors the home rather
        // than just adding files.
        Files.writeString(ha.peer.resolve("stale.txt"), "old");
        assertEquals(1, new HAPostProcessor().install(ha.props()));
        // The script sits in tools/ha/bin in the home but is expected under bin in the peer.
        assertEquals("echo new replication", Files.readString(ha.peer.resolve("bin/ReplicateFiles.sh")));
        assertTrue(Files.exists(ha.peer.resolve("Patch/15140/pushChanges.txt")));
        assertFalse(Files.exists(ha.peer.resolve("stale.txt")));
        assertEquals("15130", sql("SELECT BUILD_NUMBER FROM FOSNodeDetails WHERE IP = 'thisnode'"));

        // Revert setup: a file that is new since the install, a jre_migrated marker in the patch
        // backup folder, and both builds raised to the patch version.
        Files.writeString(ha.home.resolve("conf/reverted.txt"), "reverted");
        Files.createDirectories(ha.home.resolve("Patch/15140/backup"));
        Files.writeString(ha.home.resolve("Patch/15140/backup/jre_migrated"), "");
        sql("UPDATE FOSNodeDetails SET BUILD_NUMBER = 15140");
        assertEquals(1, new HAPreProcessor().revert(ha.props()));
        assertEquals("reverted", Files.readString(ha.peer.resolve("conf/reverted.txt")));
        // Pre-revert pushes the home again and sets both nodes back to 15130; no use_old_jre file
        // appears in the home even with the marker present, and the update manager status must
        // read 7.
        assertEquals("15130,15130", sql("SELECT BUILD_NUMBER FROM FOSNodeDetails"));
        assertFalse(Files.exists(ha.home.resolve("use_old_jre")));
        assertEquals(7, UpdateManagerUtil.getStatus());
    }

    @Test
    void databaseHAPostInstallMovesTheReplicationUserToScramAndKeepsTheOldScripts() throws Exception {
        ha = new HATestHome(dir, "com.zoho.mickey.ha.db.DataBaseHA", "");
        // The role gets an md5 password by switching password_encryption only while it is created;
        // DBCredentialsAudit is left with a single postgres row.
        sql("DROP ROLE IF EXISTS ha_repl_test; SET password_encryption = 'md5'; CREATE ROLE ha_repl_test LOGIN PASSWORD 'replpass'; RESET password_encryption;"
                + " DELETE FROM DBCredentialsAudit; INSERT INTO DBCredentialsAudit VALUES ('postgres', '')");
        // Appended to the copied database_params.conf, with the password stored through
        // CryptoUtil.encrypt.
        Files.writeString(ha.home.resolve("conf/database_params.conf"), "repl.username=ha_repl_test\nrepl.password=" + CryptoUtil.encrypt("replpass") + "\n",
                StandardOpenOption.APPEND);
        // An old data folder under the patch's pg_migrate step, holding a restore script that
        // differs from the one in tools/ha/bin.
        Path oldData = Files.createDirectories(ha.home.resolve("Patch/15140/SERVER/PostInstall/pg_migrate/pgsql_old/data"));
        Files.writeString(oldData.resolve("ha_restore.sh"), "echo old restore");
        try {
            assertEquals(1, new HAPostProcessor().install(ha.props()));
            assertTrue(sql("SELECT rolpassword FROM pg_authid WHERE rolname = 'ha_repl_test'").startsWith("SCRAM-SHA-256$"));
        } finally {
            sql("DROP ROLE IF EXISTS ha_repl_test");
        }
        // The home's pgsql/data takes the old script while the peer gets the tools/ha/bin one;
        // pg_hba.conf must gain a scram-sha-256 replication line and the peer is marked reClone.
        assertEquals("echo old restore", Files.readString(ha.home.resolve("pgsql/data/ha_restore.sh")));
        assertEquals("echo restore", Files.readString(ha.peer.resolve("pgsql/data/ha_restore.sh")));
        assertTrue(Files.readString(ha.home.resolve("pgsql/data/pg_hba.conf")).contains("host replication all localhost/32 scram-sha-256"));
        assertEquals("reClone", sql("SELECT STATUS_VALUE FROM DBHAStatus WHERE IP = 'localhost'"));
    }

    @Test
    void postRevertRefusesWhileThePeerIsAlive() throws Exception {
        ha = new HATestHome(dir, "com.zoho.mickey.ha.HAImpl", "");
        // The peer is localhost, so listening on the home's web port makes the peer answer; revert
        // returns 9 then, and 1 once the socket is closed.
        try (ServerSocket peerServer = new ServerSocket(ha.webPort)) {
            assertEquals(9, new HAPostProcessor().revert(ha.props()));
        }
        assertEquals(1, new HAPostProcessor().revert(ha.props()));
    }

    @Test
    void haModeAndPatchFilesComeFromTheConfs() throws Exception {
        ha = new HATestHome(dir, "com.zoho.mickey.ha.db.DataBaseHA", "");
        assertTrue(HAMigrationUtil.isDataBaseHAEnabled());
        assertFalse(HAMigrationUtil.isHAEnabled());
        // Reads the patch file list from Patch/15140/inf.xml for the SERVER context given by
        // props; ha_archive_cleanup.sh is not listed there.
        HAMigrationUtil.loadPPMFileList(ha.props());
        assertTrue(HAMigrationUtil.isExistInPPM("tools/ha/bin/ha_restore.sh"));
        assertFalse(HAMigrationUtil.isExistInPPM("tools/ha/bin/ha_archive_cleanup.sh"));
        // With the processors file gone no DataBaseHA entry is found, so database HA reads as off.
        Files.delete(ha.home.resolve("conf/Persistence/module-startstop-processors.xml"));
        assertFalse(HAMigrationUtil.isDataBaseHAEnabled());
    }

    @Test
    void aFailedFilePushReportsItsExitValue() throws Exception {
        ha = new HATestHome(dir, "com.zoho.mickey.ha.HAImpl", "");
        // Initialised with the scratch home before pushChanges, which the test expects to sync
        // from that home into the peer folder.
        UpdateManagerUtil.init(ha.props());
        FileSyncConfig config = FileSyncConfig.builder().machineName("localhost").config(RsyncConfig.builder().username("peeruser").build()).build();
        SyncEntities entities = new SyncEntities();
        entities.addFile("tools/ha/bin/ha_restore.sh");
        HAMigrationUtil.pushChanges(config, ha.peer.toString(), entities);
        assertEquals("echo restore", Files.readString(ha.peer.resolve("tools/ha/bin/ha_restore.sh")));
        SyncEntities missing = new SyncEntities();
        missing.addFile("tools/ha/bin/no_such_file.sh");
        // Pushing a file that does not exist in the home fails with the sync exit code 23 in the
        // message.
        Exception e = assertThrows(Exception.class, () -> HAMigrationUtil.pushChanges(config, ha.peer.toString(), missing));
        assertEquals("Error in mirroring Files. ErrorCode :[ 23 ]", e.getMessage());
        // The eight-argument form with user nosuchuser and a final true fails with the PEM message
        // instead of an exit code.
        e = assertThrows(Exception.class, () -> HAMigrationUtil.pushChanges("localhost", ha.peer.toString(), "conf", null, null, false, "nosuchuser", true));
        assertEquals("PEM file to authenticate with peer server does not exist", e.getMessage());
    }

    @Test
    void aPushAfterAFailedOneWritesOnlyItsOwnCommand() throws Exception {
        ha = new HATestHome(dir, "com.zoho.mickey.ha.HAImpl", "");
        UpdateManagerUtil.init(ha.props());
        Files.createDirectories(ha.home.resolve("bin"));
        // The first call carries excludes and a user, the second neither; both fail, and sync.sh
        // must then hold only the second command, ending with the ssh options, the source and a
        // target with no user prefix.
        assertThrows(Exception.class, () -> HAMigrationUtil.pushChanges("localhost", ha.peer.toString(), "conf", List.of("logs"), List.of("*.log"), false, "peeruser"));
        assertThrows(Exception.class, () -> HAMigrationUtil.pushChanges("localhost", ha.peer.toString(), "conf", null, null));
        String command = Files.readString(ha.home.resolve("sync.sh"));
        assertTrue(command.endsWith("'-e' 'ssh -T -c aes128-ctr -o Compression=no -x' '../conf/' 'localhost:" + ha.peer + "/conf/' "), command);
    }

    @Test
    void shareEncryptionAndCredentialRules() throws Exception {
        assertFalse(HAMigrationUtil.isWinShareEncryptionSupported());
        assertFalse(HAMigrationUtil.encryptWindowsShare("share"));
        // sanitizeCredential doubles a double quote, validateCredential rejects a value containing
        // one, and getList over "", "x,,y" and "" gives only x and y, so empty items are dropped.
        assertEquals("a\"\"b", HAMigrationUtil.sanitizeCredential("a\"b"));
        assertFalse(HAMigrationUtil.validateCredential("a\"b"));
        assertEquals("x,y", String.join(",", HAMigrationUtil.getList("", "x,,y", "")));
    }
}
