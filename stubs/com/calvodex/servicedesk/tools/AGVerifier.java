// Stand-in for the help desk platform's AGVerifier (SQL Server AlwaysOn check): only the members this code calls.
package com.calvodex.servicedesk.tools;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/** Checks that the database belongs to an AlwaysOn availability group; failures carry an AG error code. */
public class AGVerifier {
    private final String url;
    private final String user;
    private final String password;
    private final String database;

    private AGVerifier(String[] params) {
        this.url = params[1];
        this.user = params[2];
        this.password = params[3];
        this.database = params[4];
    }

    public static AGVerifier getInstance(String[] params) {
        return new AGVerifier(params);
    }

    public void verifyAGConfiguration(boolean isConsole) throws Exception {
        Connection conn;
        try {
            conn = DriverManager.getConnection(url, user, password);
        } catch (Exception e) {
            throw new Exception("AG1001 Cannot connect to the SQL Server: " + e.getMessage(), e);
        }
        try (Connection c = conn;
             PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM sys.availability_databases_cluster WHERE database_name = ?")) {
            ps.setString(1, database);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next() || rs.getInt(1) == 0) {
                    throw new Exception("AG1002 The database " + database + " is not in an availability group");
                }
            }
        }
    }
}
