package com.calvodex.servicedesk.updatemgr.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.servicedesk.server.utils.ServerHomeCopy;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Test support: a copy of the server home as the update manager's home (server.dir, user.dir;
 * server.home back as it was after the steps that set it), and SQL on the test database.
 */
public final class UpgradeHome {
    private static final String SAVED_USER_DIR = System.getProperty("user.dir");
    private static final String SAVED_SERVER_HOME = System.getProperty("server.home");
    private static String savedRoot;

    private UpgradeHome() {
    }

    public static Path use(Path home) throws Exception {
        savedRoot = ServerHomeCopy.use(home);
        System.setProperty("server.dir", home.toString());
        System.setProperty("user.dir", home.toString());
        return home;
    }

    public static void restore() {
        System.clearProperty("server.dir");
        System.setProperty("user.dir", SAVED_USER_DIR);
        System.setProperty("server.home", SAVED_SERVER_HOME);
        ServerHomeCopy.restore(savedRoot);
    }

    /** Runs the statements; returns the first column of the first row a query gives, else null. */
    public static String sql(String statements) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement()) {
            String result = null;
            boolean isQuery = stmt.execute(statements);
            while (true) {
                if (isQuery) {
                    try (ResultSet rs = stmt.getResultSet()) {
                        result = rs.next() ? rs.getString(1) : null;
                    }
                } else if (stmt.getUpdateCount() == -1) {
                    return result;
                }
                isQuery = stmt.getMoreResults();
            }
        }
    }
}
