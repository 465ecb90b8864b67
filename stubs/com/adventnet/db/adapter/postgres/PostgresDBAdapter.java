// Stand-in for the framework's PostgresDBAdapter: only the members this code calls.
package com.adventnet.db.adapter.postgres;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/** The PostgreSQL database of conf/database_params.conf: statements are run on it. */
public class PostgresDBAdapter implements DBAdapter {

    public Connection getConnection() throws SQLException {
        return RelationalAPI.getInstance().getConnection();
    }

    public String getDBType() {
        return "postgres";
    }

    public SQLGenerator getSQLGenerator() {
        return new SQLGenerator();
    }

    public void executeAndcheck(Statement stmt, String sql) throws SQLException {
        stmt.execute(sql);
    }

    public void alterTable(Connection conn, AlterTableQuery query) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(getSQLGenerator().getSQLForAlterTable(query));
        }
    }

    public Properties getDBProps() {
        return PersistenceInitializer.getDefaultDBProps();
    }

    /** Whether the role has the boolean attribute of pg_roles (rolcanlogin, rolsuper, ...). */
    public boolean isRole(Connection conn, String attribute, String role) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT " + RelationalAPI.checkName(attribute) + " FROM pg_roles WHERE rolname = ?")) {
            ps.setString(1, role);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() && rs.getBoolean(1);
            }
        }
    }
}
