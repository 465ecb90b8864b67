/*
 * Builds a scratch server home and peer folder for HA tests, points the JVM-wide server.home,
 * server.dir, backUpDir and db.home settings and AppResources.SERVER_HOME at it, and resets the
 * database rows the HA processors read. restore must run after each test to undo those globals.
 * props hands the processors the home and patch number, and sql runs statements through
 * RelationalAPI against the shared database.
 */
package com.zoho.mickey.ha;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.internal.AppResources;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * Test support: a server home (a copy of server/conf with a free web port) of the HA node "thisnode",
 * whose peer "localhost" has its installation in the folder peer; patch 15140 with an inf.xml.
 */
public final class HATestHome {
    /**
     * Read once when the class loads, before any constructor moves server.home, so it keeps the
     * real home whose conf is copied and which restore puts back.
     */
    public static final String SAVED_HOME = System.getProperty("server.home");
    public final Path home;
    public final Path peer;
    public final int webPort;

    public HATestHome(Path dir, String haClass, String extraHaConf) throws Exception {
        home = Files.createDirectories(dir.resolve("home"));
        peer = Files.createDirectories(dir.resolve("peer"));
        Path conf = Files.createDirectories(home.resolve("conf"));
        // Only regular files are copied; subfolders of the real conf are skipped, and Persistence
        // is created afresh below.
        try (Stream<Path> files = Files.list(Path.of(SAVED_HOME, "conf"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                if (Files.isRegularFile(file)) {
                    Files.copy(file, conf.resolve(file.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Port 0 lets the system pick a free port; the socket closes at once so tests can later
        // listen on it to make the peer at localhost answer.
        try (ServerSocket socket = new ServerSocket(0)) {
            webPort = socket.getLocalPort();
        }
        // Only the literal port="8080" attribute is replaced; a server.xml without it keeps its
        // own port.
        Files.writeString(conf.resolve("server.xml"), Files.readString(conf.resolve("server.xml")).replace("port=\"8080\"", "port=\"" + webPort + "\""));
        Files.createDirectories(conf.resolve("Persistence"));
        // A null haClass writes an empty processor list, which the tests use for a server without
        // HA.
        Files.writeString(conf.resolve("Persistence/module-startstop-processors.xml"), "<ModuleStartStopProcessors>"
                + (haClass == null ? "" : "<ModuleStartStopProcessor PROCESSOR_NAME=\"HA\" CLASSNAME=\"" + haClass + "\"/>") + "</ModuleStartStopProcessors>");
        // The peer's installation folder is the peer path, so syncs to localhost land there;
        // extraHaConf is appended as given.
        Files.writeString(conf.resolve("ha.conf"), "ipaddr=thisnode\npeer.ip=localhost\nrepl.username=peeruser\nrepl.remoteinstallationDir=" + peer + "\n" + extraHaConf);
        Files.createDirectories(home.resolve("Patch/15140/backup"));
        // Lists two scripts under the SERVER context, matching the context that props passes.
        Files.writeString(home.resolve("Patch/15140/inf.xml"), "<PatchInfo><Context name=\"SERVER\"><FileGroup>"
                + "<File name=\"tools/ha/bin/ReplicateFiles.sh\"/><File name=\"tools/ha/bin/ha_restore.sh\"/></FileGroup></Context></PatchInfo>");
        Files.createDirectories(home.resolve("tools/ha/bin"));
        Files.writeString(home.resolve("tools/ha/bin/ReplicateFiles.sh"), "echo new replication");
        Files.writeString(home.resolve("tools/ha/bin/ha_restore.sh"), "echo restore");
        System.setProperty("server.home", home.toString());
        System.setProperty("server.dir", home.toString());
        System.setProperty("backUpDir", "Patch/15140/backup");
        System.setProperty("db.home", home.resolve("pgsql").toString());
        // Every global is set before the persistence configurations are loaded and RelationalAPI
        // is reset; restore undoes the same set.
        AppResources.SERVER_HOME = home.toString();
        PersistenceInitializer.loadPersistenceConfigurations();
        RelationalAPI.reset();
        // Both nodes start on build 15130, with localhost holding 2 in the third column, which the
        // tests order by as SERVING_TIME.
        sql("DELETE FROM FOSNodeDetails; DELETE FROM HADRNodeDetails; DELETE FROM HADRNodeProperties; DELETE FROM DBHAStatus;"
                + " INSERT INTO FOSNodeDetails VALUES ('thisnode', 15130, 1), ('localhost', 15130, 2)");
    }

    /** The properties the update manager gives the processors for patch 15140. */
    public Properties props() {
        Properties props = new Properties();
        props.setProperty("home", home.toString());
        props.setProperty("patchversion", "15140");
        props.setProperty("context", "SERVER");
        return props;
    }

    public static void restore() {
        System.setProperty("server.home", SAVED_HOME);
        System.clearProperty("server.dir");
        System.clearProperty("backUpDir");
        System.clearProperty("db.home");
        AppResources.SERVER_HOME = SAVED_HOME;
        RelationalAPI.reset();
    }

    /** Runs the statements; returns the first column of the last query's rows, joined by ','. */
    public static String sql(String sql) throws Exception {
        List<String> values = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            // A multi-statement string yields several results; the loop walks them with
            // getMoreResults and stops when a result is not a query and the update count is -1,
            // which marks the end.
            boolean isQuery = stmt.execute(sql);
            while (true) {
                if (isQuery) {
                    // Cleared for each query so only the last query's rows are returned; for
                    // example "DELETE ...; SELECT BUILD_NUMBER FROM FOSNodeDetails" over two rows
                    // gives "15130,15130", and a string with no query gives an empty string.
                    values.clear();
                    try (ResultSet rs = stmt.getResultSet()) {
                        while (rs.next()) {
                            values.add(rs.getString(1));
                        }
                    }
                } else if (stmt.getUpdateCount() == -1) {
                    break;
                }
                isQuery = stmt.getMoreResults();
            }
        }
        return String.join(",", values);
    }
}
