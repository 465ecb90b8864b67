// Stand-in for the framework's ModifyPostgresAlgorithm tool: only the members this code calls.
package com.zoho.mickey.tools.postgres;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/** Stores a role's password again under another hashing algorithm (password_encryption), as the superuser. */
public class ModifyPostgresAlgorithm {
    public static void modifyAlgorithmForUser(String superUser, String superUserPassword, String user, String password, String algorithm) throws Exception {
        if (!algorithm.matches("[a-z0-9-]+")) {
            throw new IllegalArgumentException("Not a password algorithm: " + algorithm);
        }
        try (Connection conn = DriverManager.getConnection(RelationalAPI.getInstance().getURL(), superUser, superUserPassword);
             Statement stmt = conn.createStatement()) {
            stmt.execute("SET password_encryption = '" + algorithm + "'");
            stmt.execute("ALTER ROLE " + RelationalAPI.checkName(user) + " PASSWORD '" + password.replace("'", "''") + "'");
        }
    }
}
