// Stand-in for the framework's RelationalAPI: only the members this code calls.
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.adapter.postgres.PostgresDBAdapter;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.conf.Configuration;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Raw access to the product database. The connection comes from conf/database_params.conf of
 * the server home (url, username, encrypted password); the system properties database.url,
 * database.username and database.password override it. On the first connection the schema
 * file (schema.sql on the class path) is applied.
 */
public class RelationalAPI {
    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
    private static RelationalAPI instance = null;
    private boolean schemaApplied = false;
    private final Map<String, List<String>> columnCache = new HashMap<>();
    private final Map<String, List<String>> primaryKeyCache = new HashMap<>();
    private final Map<String, String> sequenceCache = new HashMap<>();
    private final Map<String, List<String>> generatedColumnCache = new HashMap<>();
    private String url;
    private String user;
    private String password;
    private DBAdapter adapter;

    public static synchronized RelationalAPI getInstance() {
        if (instance == null) {
            instance = new RelationalAPI();
        }
        return instance;
    }

    /** Forgets the connection settings and cached columns and keys, so that the next connection reads the conf again. */
    public static synchronized void reset() {
        instance = null;
    }

    /** The adapter of the database the persistence conf names (DBName): PostgreSQL's, or the stand-in for SQL Server. */
    public synchronized DBAdapter getDBAdapter() {
        if (adapter == null) {
            adapter = "mssql".equals(PersistenceInitializer.getConfigurationValue("DBName")) ? new MssqlDBAdapter() : new PostgresDBAdapter();
        }
        return adapter;
    }

    public void alterTable(AlterTableQuery query) throws SQLException {
        try (Connection conn = getConnection()) {
            getDBAdapter().alterTable(conn, query);
        }
    }

    public void execute(Connection conn, String sql) throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            getDBAdapter().executeAndcheck(stmt, sql);
        }
    }

    /** The JDBC URL of the database. */
    public synchronized String getURL() throws SQLException {
        if (url == null) {
            loadSettings();
        }
        return url;
    }

    public synchronized Connection getConnection() throws SQLException {
        Connection inTransaction = com.adventnet.persistence.TransactionManagerImpl.current();
        if (inTransaction != null) {
            return inTransaction;
        }
        if (url == null) {
            loadSettings();
        }
        Properties props = new Properties();
        if (user != null) {
            props.setProperty("user", user);
        }
        if (password != null) {
            props.setProperty("password", password);
        }
        if (url.startsWith("jdbc:postgresql:")) {
            // Values given as text (request values) go to a column of any type, as the framework converts them.
            props.setProperty("stringtype", "unspecified");
        }
        Connection conn = DriverManager.getConnection(url, props);
        if (!schemaApplied) {
            applySchema(conn);
            schemaApplied = true;
        }
        return conn;
    }

    /** Reads the connection settings once: the conf, then the system properties over it. */
    private void loadSettings() throws SQLException {
        Properties props = new Properties();
        File conf = new File(Configuration.getString("server.home"), "conf" + File.separator + "database_params.conf");
        if (conf.isFile()) {
            try (InputStream in = new FileInputStream(conf)) {
                props.load(in);
            } catch (Exception e) {
                throw new SQLException("Cannot read " + conf, e);
            }
        }
        String password = System.getProperty("database.password");
        if (password == null && props.getProperty("password") != null) {
            try {
                password = CryptoUtil.decrypt(props.getProperty("password"));
            } catch (Exception e) {
                throw new SQLException("Cannot decrypt the password of " + conf, e);
            }
        }
        String url = System.getProperty("database.url", props.getProperty("url"));
        if (url == null) {
            throw new SQLException("No database url in " + conf);
        }
        this.user = System.getProperty("database.username", props.getProperty("username"));
        this.password = password;
        this.url = url;
    }

    private void applySchema(Connection conn) throws SQLException {
        InputStream in = RelationalAPI.class.getResourceAsStream("/schema.sql");
        if (in == null) {
            return;
        }
        StringBuilder sql = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().startsWith("--")) {
                    sql.append(line).append('\n');
                }
            }
        } catch (Exception e) {
            throw new SQLException("Cannot read schema.sql", e);
        }
        try (Statement stmt = conn.createStatement()) {
            for (String statement : sql.toString().split(";")) {
                if (!statement.trim().isEmpty()) {
                    stmt.execute(statement);
                }
            }
        }
        LOGGER.log(Level.INFO, "Schema applied");
    }

    /** The column names of a table, upper case, in table order. */
    public synchronized List<String> getColumnNames(Connection conn, String tableName) throws SQLException {
        String key = tableName.toLowerCase(Locale.ROOT);
        List<String> columns = columnCache.get(key);
        if (columns == null) {
            columns = new ArrayList<>();
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT * FROM " + checkName(tableName) + " WHERE 1 = 0")) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    columns.add(md.getColumnName(i).toUpperCase(Locale.ROOT));
                }
            }
            columnCache.put(key, columns);
        }
        return columns;
    }

    /** Forgets what is cached of the table's columns, keys and sequence, after its schema changed. */
    public synchronized void forgetTable(String tableName) {
        String key = tableName.toLowerCase(Locale.ROOT);
        columnCache.remove(key);
        primaryKeyCache.remove(key);
        sequenceCache.remove(key);
        generatedColumnCache.remove(key);
    }

    /** The primary key columns of a table, upper case; empty when it has none. */
    public synchronized List<String> getPrimaryKey(Connection conn, String tableName) throws SQLException {
        String key = tableName.toLowerCase(Locale.ROOT);
        List<String> keys = primaryKeyCache.get(key);
        if (keys == null) {
            keys = new ArrayList<>();
            try (ResultSet rs = conn.getMetaData().getPrimaryKeys(null, null, key)) {
                while (rs.next()) {
                    keys.add(rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT));
                }
            }
            primaryKeyCache.put(key, keys);
        }
        return keys;
    }

    /**
     * For a new row of the table: the column of its one-column primary key and the next value of
     * the sequence that fills it, or null when no sequence fills the key (or there is no such table).
     */
    public String[] nextGeneratedValue(String tableName) {
        try (Connection conn = getConnection()) {
            String key = tableName.toLowerCase(Locale.ROOT);
            String sequence = sequenceCache.get(key);
            if (sequence == null) {
                sequence = "";
                List<String> pk = getPrimaryKey(conn, tableName);
                if (pk.size() == 1) {
                    try (java.sql.PreparedStatement ps = conn.prepareStatement("SELECT pg_get_serial_sequence(?, ?)")) {
                        ps.setString(1, key);
                        ps.setString(2, pk.get(0).toLowerCase(Locale.ROOT));
                        try (ResultSet rs = ps.executeQuery()) {
                            if (rs.next() && rs.getString(1) != null) {
                                sequence = pk.get(0) + " " + rs.getString(1);
                            }
                        }
                    }
                }
                sequenceCache.put(key, sequence);
            }
            if (sequence.isEmpty()) {
                return null;
            }
            String[] parts = sequence.split(" ");
            try (java.sql.PreparedStatement ps = conn.prepareStatement("SELECT nextval(?)")) {
                ps.setString(1, parts[1]);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    return new String[]{parts[0], String.valueOf(rs.getLong(1))};
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The columns of a table whose values the database generates (serial or identity), upper case. */
    public synchronized List<String> getGeneratedColumns(String tableName) throws SQLException {
        String key = tableName.toLowerCase(Locale.ROOT);
        List<String> columns = generatedColumnCache.get(key);
        if (columns == null) {
            columns = new ArrayList<>();
            try (Connection conn = getConnection(); ResultSet rs = conn.getMetaData().getColumns(null, null, key, null)) {
                while (rs.next()) {
                    if ("YES".equals(rs.getString("IS_AUTOINCREMENT"))) {
                        columns.add(rs.getString("COLUMN_NAME").toUpperCase(Locale.ROOT));
                    }
                }
            }
            generatedColumnCache.put(key, columns);
        }
        return columns;
    }

    /** Expands Table.* (or alias.*) into the table's columns; returns the columns to select, in order. */
    public List<Column> getSelectColumns(Connection conn, SelectQuery query) throws SQLException {
        List<Column> columns = new ArrayList<>();
        List<Column> given = query.getSelectColumns();
        if (given.isEmpty()) {
            given = new ArrayList<>();
            for (Table table : query.getTableList()) {
                given.add(Column.getColumn(table.getTableName(), "*"));
            }
        }
        for (Column column : given) {
            if ("*".equals(column.getColumnName()) && column.getFunction() == null) {
                String tableName = column.getTableAlias();
                for (Table table : query.getTableList()) {
                    if (table.getTableAlias().equalsIgnoreCase(column.getTableAlias())) {
                        tableName = table.getTableName();
                    }
                }
                for (String name : getColumnNames(conn, tableName)) {
                    columns.add(Column.getColumn(column.getTableAlias(), name));
                }
            } else {
                columns.add(column);
            }
        }
        return columns;
    }

    /** The SELECT statement for the query with its values as parameters. */
    public String getSelectSQL(SelectQuery query, List<Column> columns, List<Object> params) {
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            sql.append(i == 0 ? "" : ", ").append(columns.get(i).toSelectSQL(params));
        }
        Table from = query.getTableList().get(0);
        sql.append(" FROM ").append(checkName(from.getTableName()));
        if (!from.getTableAlias().equals(from.getTableName())) {
            sql.append(" ").append(checkName(from.getTableAlias()));
        }
        // A join whose referenced table the query holds already, and its base table not, brings in its base table.
        java.util.Set<String> joined = new java.util.HashSet<>(java.util.List.of(from.getTableAlias().toLowerCase(Locale.ROOT)));
        for (Join join : query.getJoins()) {
            String referenced = join.getReferencedTableAlias().toLowerCase(Locale.ROOT);
            String base = join.getBaseTableAlias().toLowerCase(Locale.ROOT);
            boolean reversed = joined.contains(referenced) && !joined.contains(base) && join.getBaseColumns().length > 0;
            sql.append(reversed ? join.toReversedSQL() : join.toSQL(params));
            joined.add(reversed ? base : referenced);
        }
        if (query.getCriteria() != null) {
            sql.append(" WHERE ");
            query.getCriteria().toSQL(sql, params);
        }
        if (query.getGroupByClause() != null) {
            query.getGroupByClause().toSQL(sql, params);
        }
        for (int i = 0; i < query.getSortColumns().size(); i++) {
            sql.append(i == 0 ? " ORDER BY " : ", ").append(query.getSortColumns().get(i).toSQL());
        }
        if (query.getRange() != null) {
            sql.append(" LIMIT ").append(query.getRange().getNumberOfObjects())
               .append(" OFFSET ").append(Math.max(0, query.getRange().getStartIndex() - 1));
        }
        return sql.toString();
    }

    /** The SELECT statement for the query with its values written in as SQL literals. */
    public String getSelectSQL(Query query) throws SQLException {
        SelectQuery select = (SelectQuery) query;
        List<Column> columns = select.getSelectColumns();
        if (columns.isEmpty()) {
            try (Connection conn = getConnection()) {
                columns = getSelectColumns(conn, select);
            }
        }
        List<Object> params = new ArrayList<>();
        String sql = getSelectSQL(select, columns, params);
        StringBuilder out = new StringBuilder();
        int p = 0;
        for (char c : sql.toCharArray()) {
            if (c == '?') {
                Object value = params.get(p++);
                out.append(value instanceof Number || value instanceof Boolean ? value.toString()
                        : "'" + value.toString().replace("'", "''") + "'");
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** A copy of the query whose select list names each column (Table.* expanded). */
    public SelectQuery getModifiedQuery(SelectQuery query) throws SQLException {
        SelectQuery modified = (SelectQuery) query.clone();
        List<Column> columns;
        try (Connection conn = getConnection()) {
            columns = getSelectColumns(conn, query);
        }
        modified.getSelectColumns().clear();
        for (Column column : columns) {
            modified.addSelectColumn(column);
        }
        return modified;
    }

    /** Runs the query on the connection; the caller closes the DataSet. */
    public com.adventnet.ds.query.DataSet executeQuery(SelectQuery query, Connection conn) throws SQLException {
        List<Object> params = new ArrayList<>();
        java.sql.PreparedStatement ps = conn.prepareStatement(getSelectSQL(query, getSelectColumns(conn, query), params));
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return new com.adventnet.ds.query.DataSet(ps);
    }

    /** A table or column name, refused unless it is a plain identifier. */
    public static String checkName(String name) {
        if (name == null || !name.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new IllegalArgumentException("Not a table or column name: " + name);
        }
        return name;
    }
}
