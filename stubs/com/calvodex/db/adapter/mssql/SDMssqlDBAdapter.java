// Stand-in for the help desk platform's SQL Server DB adapter: only the members this code calls.
package com.calvodex.db.adapter.mssql;

import com.zoho.mickey.exception.DataBaseException;

import java.sql.Connection;
import java.sql.Statement;
import java.util.Properties;

/** Prepares a SQL Server database: creates its master key with the configured password when it has none. */
public class SDMssqlDBAdapter {
    private Properties props = new Properties();

    public void initialize(Properties props) {
        this.props = props;
    }

    public void prepareDatabase(Connection conn) throws DataBaseException {
        try (Statement stmt = conn.createStatement()) {
            execute(stmt, "IF NOT EXISTS (SELECT * FROM sys.symmetric_keys WHERE name = '##MS_DatabaseMasterKey##') "
                    + "CREATE MASTER KEY ENCRYPTION BY PASSWORD = '" + props.getProperty("masterkey.password", "").replace("'", "''") + "'");
        } catch (DataBaseException e) {
            throw new DataBaseException(1003, e.getMessage(), e);
        } catch (Exception e) {
            throw new DataBaseException(1016, e.getMessage(), e);
        }
    }

    public void execute(Statement stmt, String sql) throws DataBaseException {
        try {
            stmt.execute(sql);
        } catch (Exception e) {
            throw new DataBaseException(0, e.getMessage(), e);
        }
    }
}
