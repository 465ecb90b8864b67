// Stand-in for the framework's MssqlDBAdapter: only the members this code calls.
package com.adventnet.db.adapter.mssql;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.PersistenceInitializer;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * No SQL Server runs on this machine. This adapter stands for one: the statements it is given to
 * run are kept, in order, in STATEMENTS (the server's state as far as these steps change it); the
 * tables, columns and keys it reads are those of the configured (PostgreSQL) database. It stands
 * for a server with filtered unique indexes. The conversion of TEXT/NTEXT columns reads SQL
 * Server's own catalogue in T-SQL, which the PostgreSQL connection cannot answer, so this
 * stand-in reports text types as not deprecated and that step is left out.
 */
public class MssqlDBAdapter implements DBAdapter {
    private static final Logger LOGGER = Logger.getLogger(MssqlDBAdapter.class.getName());
    public static final List<String> STATEMENTS = Collections.synchronizedList(new ArrayList<>());

    public Connection getConnection() throws SQLException {
        return RelationalAPI.getInstance().getConnection();
    }

    public String getDBType() {
        return "mssql";
    }

    public SQLGenerator getSQLGenerator() {
        return new MssqlSQLGenerator();
    }

    public Properties getDBProps() {
        return PersistenceInitializer.getDefaultDBProps();
    }

    public void execute(Statement stmt, String sql) {
        LOGGER.info("SQL Server statement: " + sql);
        STATEMENTS.add(sql);
    }

    public void executeAndcheck(Statement stmt, String sql) {
        execute(stmt, sql);
    }

    public void alterTable(Connection conn, AlterTableQuery query) {
        execute(null, getSQLGenerator().getSQLForAlterTable(query));
    }

    public boolean isFilteredUniqueIndexSupported() {
        return true;
    }

    public boolean isTextDataTypeDeprecated() {
        return false;
    }

    /** Whether the statements kept so far created the unique index on the table and did not drop it again. */
    public boolean isUniqueIndexCreated(Statement stmt, String tableName, String indexName) {
        boolean created = false;
        String create = ("CREATE UNIQUE INDEX " + indexName + " ON " + tableName + " ").toLowerCase();
        String drop = ("DROP INDEX " + indexName + " ON " + tableName).toLowerCase();
        synchronized (STATEMENTS) {
            for (String sql : STATEMENTS) {
                String s = sql.toLowerCase();
                created = s.startsWith(create) || (created && !s.equals(drop));
            }
        }
        return created;
    }

    /** A unique index on the key's columns that, like the unique key, leaves rows with nulls out. */
    public void createUniqueIndex(Statement stmt, TableDefinition td, UniqueKeyDefinition ukd) {
        SQLGenerator gen = getSQLGenerator();
        List<String> cols = new ArrayList<>();
        List<String> notNull = new ArrayList<>();
        for (String column : ukd.getColumns()) {
            cols.add(gen.getDBSpecificColumnName(column));
            ColumnDefinition cd = td.getColumnDefinitionByName(column);
            if (cd == null || cd.isNullable()) {
                notNull.add(gen.getDBSpecificColumnName(column) + " IS NOT NULL");
            }
        }
        execute(stmt, "CREATE UNIQUE INDEX " + ukd.getName() + " ON " + gen.getDBSpecificTableName(td.getTableName()) + " (" + String.join(", ", cols) + ")"
                + (notNull.isEmpty() ? "" : " WHERE " + String.join(" AND ", notNull)));
    }

    /** The tables of the database, named as the meta-data names them. */
    public List<String> getTables(Connection conn, Object unused) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (Connection c = conn) {
            Map<String, Boolean> meta = MetaDataUtil.tables(c);
            try (ResultSet rs = c.getMetaData().getTables(null, c.getSchema(), "%", new String[]{"TABLE"})) {
                while (rs.next()) {
                    tables.add(MetaDataUtil.metaName(meta, rs.getString("TABLE_NAME")));
                }
            }
        }
        return tables;
    }
}
