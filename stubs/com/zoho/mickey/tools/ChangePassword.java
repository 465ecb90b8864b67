// Stand-in for the framework's ChangePassword tool: only the members this code calls.
package com.zoho.mickey.tools;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;
import java.sql.Statement;

public class ChangePassword {
    /** Sets the database user's password (PostgreSQL ALTER USER). */
    public static void changePassword(DBAdapter adapter, String user, String oldPassword, String newPassword) throws Exception {
        try (Connection conn = adapter.getConnection(); Statement stmt = conn.createStatement()) {
            stmt.execute("ALTER USER " + RelationalAPI.checkName(user) + " WITH PASSWORD '" + newPassword.replace("'", "''") + "'");
        }
    }
}
