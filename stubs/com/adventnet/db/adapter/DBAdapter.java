// Stand-in for the framework's DBAdapter: only the members this code calls.
package com.adventnet.db.adapter;

import com.adventnet.ds.query.AlterTableQuery;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/** Gives connections to the database the adapter was set up for, and runs its DDL. */
public interface DBAdapter {
    Connection getConnection() throws SQLException;

    /** "postgres" or "mssql". */
    String getDBType();

    SQLGenerator getSQLGenerator();

    void executeAndcheck(Statement stmt, String sql) throws SQLException;

    void alterTable(Connection conn, AlterTableQuery query) throws SQLException;

    /** The database settings of conf/database_params.conf. */
    Properties getDBProps();
}
