// Stand-in for the framework's DBAdapter: only the members this code calls.
package com.adventnet.db.adapter;

import java.sql.Connection;
import java.sql.SQLException;

/** Gives connections to the database the adapter was set up for. */
public interface DBAdapter {
    Connection getConnection() throws SQLException;
}
