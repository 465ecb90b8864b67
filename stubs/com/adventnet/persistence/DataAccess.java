// Stand-in for the persistence framework's DataAccess: only the members this code calls.
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.persistence.interceptor.CreatePersistenceRequest;
import com.adventnet.persistence.interceptor.ModifyPersistenceRequest;
import com.adventnet.persistence.interceptor.PersistenceInterceptor;
import com.adventnet.persistence.interceptor.PersistenceRequest;
import com.adventnet.persistence.internal.Operation;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.zoho.conf.Configuration;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.transaction.TransactionManager;

/**
 * Reads and writes DataObjects over JDBC on the product database (RelationalAPI). Reads turn a
 * SelectQuery into SQL with its values as parameters and split each result row into one Row
 * per table. Writes add the rows not yet stored and update the changed columns of the others,
 * found by the table's primary key. Each add and update passes through the interceptor chain
 * that conf/persistence.conf names (interceptors: class names, in order) within an Operation;
 * the chain's last link writes the rows. A row's UniqueValueHolders are written as the values
 * generated for the rows they stand for, which are written first.
 * A written row's UniqueValueHolders hold their values after. After a DataObject is written, each
 * observer that conf/persistence.conf names (observer.<class>=the modules it watches, comma
 * separated; made with that set, else with no argument) is told of it: the DataObject, its
 * changes still pending on it, and the tables it changed.
 */
public class DataAccess {

    /** The thread's transactions; outside one, each write commits on its own. */
    public static TransactionManager getTransactionManager() {
        return TransactionManagerImpl.getInstance();
    }

    public static DataObject constructDataObject() {
        return new WritableDataObject();
    }

    public static DataObject get(SelectQuery query) throws DataAccessException {
        RelationalAPI api = RelationalAPI.getInstance();
        try (Connection conn = api.getConnection()) {
            List<Column> columns = api.getSelectColumns(conn, query);
            List<Object> params = new ArrayList<>();
            String sql = api.getSelectSQL(query, columns, params);
            DataObject dataObject = new WritableDataObject();
            List<Table> partial = new ArrayList<>();
            for (Table table : query.getTableList()) {
                if (!query.getSelectColumns().isEmpty() && query.getSelectColumns().stream()
                        .noneMatch(c -> "*".equals(c.getColumnName()) && c.getFunction() == null && c.getTableAlias().equalsIgnoreCase(table.getTableAlias()))) {
                    partial.add(table);
                }
            }
            try (PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    List<Row> read = new ArrayList<>();
                    for (Table table : query.getTableList()) {
                        Row row = new Row(table.getTableAlias());
                        boolean found = false;
                        for (int i = 0; i < columns.size(); i++) {
                            Column column = columns.get(i);
                            if (table.getTableAlias().equalsIgnoreCase(column.getTableAlias())) {
                                Object value = rs.getObject(i + 1);
                                found = found || value != null;
                                row.set(valueName(column, columns), value);
                                if (column.getFunction() == null && !column.getColumnAlias().equalsIgnoreCase(column.getColumnName())) {
                                    row.set(column.getColumnName(), value);
                                }
                            }
                        }
                        if (found) {
                            row.markStored();
                            row.partial = partial.contains(table);
                            read.add(row);
                        }
                    }
                    if (query.getTableList().size() > 1) {
                        ((WritableDataObject) dataObject).addReadTogether(read);
                    } else {
                        for (Row row : read) {
                            dataObject.addRow(row);
                        }
                    }
                }
            }
            return dataObject;
        } catch (SQLException e) {
            throw new DataAccessException("Query failed: " + e.getMessage(), e);
        }
    }

    /** An aggregate's value goes under its column's name, unless the query selects that column as well; an aliased column's value goes under its alias (and under its own name too). */
    private static String valueName(Column column, List<Column> columns) {
        if (column.getFunction() != null) {
            for (Column other : columns) {
                if (other.getFunction() == null && other.toSQL().equalsIgnoreCase(Column.getColumn(column.getTableAlias(), column.getColumnName()).toSQL())) {
                    return column.toSQL();
                }
            }
        }
        return column.getColumnAlias();
    }

    /** Gives each new row's generated keys their values now, before the rows are written; answers the same DataObject. */
    public static DataObject fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().fillGeneratedValues(dataObject);
        return dataObject;
    }

    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, "*"));
        query.setCriteria(criteria);
        return get(query);
    }

    public static DataObject get(String tableName, Row instance) throws DataAccessException {
        return get(tableName, criteriaOf(instance));
    }

    public static DataObject get(String tableName, List instances) throws DataAccessException {
        return get(list(tableName), instances);
    }

    public static DataObject get(List tableNames, Row instance) throws DataAccessException {
        return get(tableNames, null, criteriaOf(instance));
    }

    public static DataObject get(List tableNames, List instances) throws DataAccessException {
        DataObject result = new WritableDataObject();
        for (Object instance : instances) {
            DataObject part = get(tableNames, (Row) instance);
            for (Object tableName : part.getTableNames()) {
                Iterator rows = part.getRows((String) tableName);
                while (rows.hasNext()) {
                    result.addRow((Row) rows.next());
                }
            }
        }
        return result;
    }

    public static DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
        return get(tableNames, null, criteria);
    }

    /**
     * The rows of the tables, joined on the foreign keys between them: an inner join for each
     * table of tableNames after the first, a left join for each optional table.
     */
    public static DataObject get(List tableNames, List optionalTableNames, Criteria criteria) throws DataAccessException {
        String base = (String) tableNames.get(0);
        SelectQuery query = new SelectQueryImpl(Table.getTable(base));
        List<String> joined = new ArrayList<>();
        joined.add(base);
        List<Object[]> others = new ArrayList<>();
        for (int i = 1; i < tableNames.size(); i++) {
            others.add(new Object[]{tableNames.get(i), Join.INNER_JOIN});
        }
        if (optionalTableNames != null) {
            for (Object name : optionalTableNames) {
                others.add(new Object[]{name, Join.LEFT_JOIN});
            }
        }
        for (Object[] other : others) {
            query.addJoin(joinTo(joined, (String) other[0], (Integer) other[1]));
            joined.add((String) other[0]);
        }
        for (String tableName : joined) {
            query.addSelectColumn(Column.getColumn(tableName, "*"));
        }
        query.setCriteria(criteria);
        return get(query);
    }

    static Join joinTo(List<String> joined, String tableName, int joinType) throws DataAccessException {
        try {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            for (String done : joined) {
                TableDefinition other = MetaDataUtil.getTableDefinitionByName(done);
                List<ForeignKeyDefinition> fks = new ArrayList<>();
                if (td != null) {
                    fks.addAll(td.getForeignKeyList());
                }
                if (other != null) {
                    fks.addAll(other.getForeignKeyList());
                }
                for (ForeignKeyDefinition fk : fks) {
                    if (fk.getSlaveTableName().equalsIgnoreCase(done) && fk.getMasterTableName().equalsIgnoreCase(tableName)) {
                        return new Join(done, tableName, fk.getSlaveColumns(), fk.getMasterColumns(), joinType);
                    }
                    if (fk.getSlaveTableName().equalsIgnoreCase(tableName) && fk.getMasterTableName().equalsIgnoreCase(done)) {
                        return new Join(done, tableName, fk.getMasterColumns(), fk.getSlaveColumns(), joinType);
                    }
                }
            }
        } catch (Exception e) {
            throw new DataAccessException("Cannot read the foreign keys of " + tableName, e);
        }
        throw new DataAccessException("No foreign key joins " + tableName + " to " + joined);
    }

    public static DataObject add(DataObject dataObject) throws DataAccessException {
        return pass(new CreatePersistenceRequest(dataObject), dataObject);
    }

    public static DataObject update(DataObject dataObject) throws DataAccessException {
        completeChangedRows(dataObject);
        return pass(new ModifyPersistenceRequest(dataObject), dataObject);
    }

    /**
     * Gives each changed row that was read with some of its table's columns only the others as
     * stored (found by its primary key), so that the interceptors (the data handlers) see the whole
     * row; the columns added are not changes.
     */
    private static void completeChangedRows(DataObject dataObject) throws DataAccessException {
        List<Row> changed = new ArrayList<>();
        for (Object tableName : dataObject.getTableNames()) {
            dataObject.getRowsAsStream((String) tableName).filter(r -> r.partial && !r.getOriginalValues().equals(r.getValues())).forEach(changed::add);
        }
        if (changed.isEmpty()) {
            return;
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            for (Row row : changed) {
                List<String> keys = RelationalAPI.getInstance().getPrimaryKey(conn, row.getTableName());
                if (!keys.isEmpty() && row.getOriginalValues().keySet().containsAll(keys)) {
                    Row key = new Row(row.getTableName());
                    for (String column : keys) {
                        key.set(column, row.getOriginalValues().get(column));
                    }
                    Row whole = get(row.getTableName(), key).getRow(row.getTableName());
                    if (whole != null) {
                        row.addStored(whole.getValues());
                    }
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Cannot read the stored rows of " + dataObject.getTableNames() + ": " + e.getMessage(), e);
        }
    }

    private static String chainHome;
    private static PersistenceInterceptor chain;

    private static DataObject pass(PersistenceRequest request, DataObject dataObject) throws DataAccessException {
        Operation.start();
        if (dataObject instanceof WritableDataObject) {
            Operation.setDataObject((WritableDataObject) dataObject);
        }
        try {
            chain().process(request);
            return dataObject;
        } finally {
            Operation.clear();
        }
    }

    /** The interceptors of conf/persistence.conf of the server home, made once per home, before the writer. */
    private static synchronized PersistenceInterceptor chain() throws DataAccessException {
        String home = Configuration.getString("server.home");
        if (chain == null || !String.valueOf(home).equals(chainHome)) {
            PersistenceInterceptor next = new Writer();
            List<String> names = new ArrayList<>();
            for (String name : PersistenceInitializer.getPersistenceConf().getProperty("interceptors", "").split(",")) {
                if (!name.trim().isEmpty()) {
                    names.add(name.trim());
                }
            }
            Collections.reverse(names);
            for (String name : names) {
                try {
                    PersistenceInterceptor interceptor = (PersistenceInterceptor) Class.forName(name).getDeclaredConstructor().newInstance();
                    interceptor.setNextInterceptor(next);
                    next = interceptor;
                } catch (ReflectiveOperationException e) {
                    throw new DataAccessException("Cannot make the persistence interceptor " + name, e);
                }
            }
            chain = next;
            chainHome = String.valueOf(home);
        }
        return chain;
    }

    private static String observersHome;
    private static List<com.calvodex.servicedesk.service.Observer> observers;

    /** The observers of conf/persistence.conf of the server home, made once per home. */
    private static synchronized List<com.calvodex.servicedesk.service.Observer> observers() throws DataAccessException {
        String home = Configuration.getString("server.home");
        if (observers == null || !String.valueOf(home).equals(observersHome)) {
            List<com.calvodex.servicedesk.service.Observer> made = new ArrayList<>();
            Properties conf = PersistenceInitializer.getPersistenceConf();
            for (String key : conf.stringPropertyNames()) {
                if (key.startsWith("observer.")) {
                    java.util.HashSet<String> modules = new java.util.HashSet<>();
                    for (String module : conf.getProperty(key).split(",")) {
                        if (!module.trim().isEmpty()) {
                            modules.add(module.trim());
                        }
                    }
                    try {
                        Class<?> cls = Class.forName(key.substring("observer.".length()));
                        try {
                            made.add((com.calvodex.servicedesk.service.Observer) cls.getConstructor(java.util.HashSet.class).newInstance(modules));
                        } catch (NoSuchMethodException e) {
                            made.add((com.calvodex.servicedesk.service.Observer) cls.getDeclaredConstructor().newInstance());
                        }
                    } catch (ReflectiveOperationException e) {
                        throw new DataAccessException("Cannot make the persistence observer " + key, e);
                    }
                }
            }
            observers = made;
            observersHome = String.valueOf(home);
        }
        return observers;
    }

    /** Tells each observer of the written DataObject (the tables it changed, the modules the observer watches); an observer's failure is logged. */
    private static void publish(DataObject dataObject) throws DataAccessException {
        ArrayList<String> tables = new ArrayList<>();
        for (Object action : dataObject.getOperations()) {
            String table = ((ActionInfo) action).getValue().getTableName();
            if (!tables.contains(table)) {
                tables.add(table);
            }
        }
        if (tables.isEmpty()) {
            return;
        }
        for (com.calvodex.servicedesk.service.Observer observer : observers()) {
            try {
                observer.publish(new OperationInfo(dataObject, tables), new java.util.LinkedHashSet<>(observer.getModules()), false);
            } catch (Exception e) {
                java.util.logging.Logger.getLogger(DataAccess.class.getName()).log(java.util.logging.Level.SEVERE, "Observer " + observer.getClass().getName() + " failed", e);
            }
        }
    }

    /** The chain's last link: writes the rows of the request's DataObject. */
    private static class Writer implements PersistenceInterceptor {
        public Object process(PersistenceRequest request) throws DataAccessException {
            DataObject dataObject = (request instanceof CreatePersistenceRequest) ? ((CreatePersistenceRequest) request).getDataObject()
                    : ((ModifyPersistenceRequest) request).getDataObject();
            return write(dataObject);
        }

        public void setNextInterceptor(PersistenceInterceptor next) {
        }

        public String getInterceptorName() {
            return "Writer";
        }

        public void setBeanConfiguration(DataObject beanDO) {
        }

        public void cleanup() {
        }
    }

    /**
     * In one transaction: deletes the stored rows taken out of the DataObject, adds the rows not
     * yet stored (reading back generated values; of a table whose pending inserts the DataObject
     * lists, only those listed) and updates the changed ones. A row that refers
     * to a row not yet written waits until that one is.
     */
    private static DataObject write(DataObject dataObject) throws DataAccessException {
        List<String> changed = new ArrayList<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            conn.setAutoCommit(false);
            try {
                writeRows(conn, dataObject, changed);
                conn.commit();
            } catch (SQLException | DataAccessException e) {
                conn.rollback();
                throw e;
            }
            publish(dataObject);
            if (dataObject instanceof WritableDataObject) {
                ((WritableDataObject) dataObject).clearOperations();
            }
            return dataObject;
        } catch (SQLException e) {
            throw new DataAccessException("Write failed: " + e.getMessage(), e);
        } finally {
            CacheManager.tablesChanged(changed);
        }
    }

    private static void writeRows(Connection conn, DataObject dataObject, List<String> changed) throws SQLException, DataAccessException {
        for (Object action : dataObject.getOperations()) {
            Row row = ((ActionInfo) action).getValue();
            if (((ActionInfo) action).getOperation() == ActionInfo.DELETE && row.getOriginalValues() != null) {
                StringBuilder sql = new StringBuilder("DELETE FROM ").append(RelationalAPI.checkName(row.getTableName())).append(" WHERE ");
                List<Object> params = new ArrayList<>();
                identify(conn, row, sql, params);
                try (PreparedStatement ps = prepare(conn, sql.toString(), params)) {
                    ps.executeUpdate();
                }
                changed.add(row.getTableName());
            }
        }
        changed.addAll(dataObject.getTableNames());
        Map<String, List<ActionInfo>> inserts = (dataObject instanceof WritableDataObject) ? ((WritableDataObject) dataObject).getActionsFor("insert") : Collections.emptyMap();
        List<Row> pending = new ArrayList<>();
        for (Object tableName : dataObject.getTableNames()) {
            Iterator rows = dataObject.getRows((String) tableName);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                if (row.getOriginalValues() != null || !inserts.containsKey(tableName) || inserts.get(tableName).stream().anyMatch(a -> a.getValue() == row)) {
                    pending.add(row);
                }
            }
        }
        while (!pending.isEmpty()) {
            int before = pending.size();
            for (Iterator<Row> rows = pending.iterator(); rows.hasNext(); ) {
                Row row = rows.next();
                if (!holdsUnwrittenKey(row)) {
                    if (row.getOriginalValues() == null) {
                        insert(conn, row);
                    } else {
                        updateRow(conn, row);
                    }
                    rows.remove();
                }
            }
            if (pending.size() == before) {
                throw new DataAccessException("Rows refer to keys that no row of this DataObject generates: " + pending);
            }
        }
    }

    /** Whether the row holds the key of a row not written yet (other than its own generated key). */
    private static boolean holdsUnwrittenKey(Row row) {
        for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
            if (entry.getValue() instanceof UniqueValueHolder && ((UniqueValueHolder) entry.getValue()).getValue() == null
                    && !isOwnKey(row, entry.getKey(), (UniqueValueHolder) entry.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static boolean isOwnKey(Row row, String column, UniqueValueHolder holder) {
        return holder.getTableName().equalsIgnoreCase(row.getTableName()) && holder.getColumnName().equalsIgnoreCase(column);
    }

    private static void insert(Connection conn, Row row) throws SQLException {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(RelationalAPI.checkName(row.getTableName())).append(" (");
        StringBuilder marks = new StringBuilder();
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
            Object value = entry.getValue();
            if (value instanceof UniqueValueHolder) {
                value = ((UniqueValueHolder) value).getValue();
            }
            if (value != null) {
                sql.append(params.isEmpty() ? "" : ", ").append(RelationalAPI.checkName(entry.getKey()));
                marks.append(params.isEmpty() ? "?" : ", ?");
                params.add(value);
            }
        }
        sql.append(") VALUES (").append(marks).append(")");
        String statement = params.isEmpty() ? "INSERT INTO " + RelationalAPI.checkName(row.getTableName()) + " DEFAULT VALUES" : sql.toString();
        try (PreparedStatement ps = conn.prepareStatement(statement, Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, params);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                if (keys.next()) {
                    ResultSetMetaData md = keys.getMetaData();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        Object held = row.get(md.getColumnName(i));
                        if (held instanceof UniqueValueHolder) {
                            ((UniqueValueHolder) held).setValue(keys.getObject(i));
                        }
                        row.set(md.getColumnName(i), keys.getObject(i));
                    }
                }
            }
        }
        for (Object column : row.getColumns()) {
            if (row.get((String) column) instanceof UniqueValueHolder) {
                row.set((String) column, ((UniqueValueHolder) row.get((String) column)).getValue());
            }
        }
        row.markStored();
    }

    private static void updateRow(Connection conn, Row row) throws SQLException {
        StringBuilder sql = new StringBuilder("UPDATE ").append(RelationalAPI.checkName(row.getTableName())).append(" SET ");
        List<Object> params = new ArrayList<>();
        for (Map.Entry<String, Object> entry : row.getValues().entrySet()) {
            Object old = row.getOriginalValues().get(entry.getKey());
            Object value = (entry.getValue() instanceof UniqueValueHolder) ? ((UniqueValueHolder) entry.getValue()).getValue() : entry.getValue();
            if (old == null ? value != null : !old.equals(value)) {
                sql.append(params.isEmpty() ? "" : ", ").append(RelationalAPI.checkName(entry.getKey())).append(" = ?");
                params.add(value);
            }
        }
        if (params.isEmpty()) {
            return;
        }
        sql.append(" WHERE ");
        identify(conn, row, sql, params);
        try (PreparedStatement ps = prepare(conn, sql.toString(), params)) {
            ps.executeUpdate();
        }
        row.markStored();
    }

    /** Appends the condition that finds the stored row: its primary key, or else (no key, or not read) all its stored values. */
    private static void identify(Connection conn, Row row, StringBuilder sql, List<Object> params) throws SQLException {
        Map<String, Object> stored = (row.getOriginalValues() != null) ? row.getOriginalValues() : row.getValues();
        List<String> keys = RelationalAPI.getInstance().getPrimaryKey(conn, row.getTableName());
        if (keys.isEmpty() || !stored.keySet().containsAll(keys)) {
            keys = new ArrayList<>(stored.keySet());
        }
        for (int i = 0; i < keys.size(); i++) {
            Object value = stored.get(keys.get(i));
            sql.append(i == 0 ? "" : " AND ").append(RelationalAPI.checkName(keys.get(i)));
            if (value == null) {
                sql.append(" IS NULL");
            } else {
                sql.append(" = ?");
                params.add(value);
            }
        }
    }

    /** Updates the rows the query selects; the tables it joins are read in FROM, their join conditions in WHERE. */
    public static int update(UpdateQuery query) throws DataAccessException {
        CacheManager.tablesChanged(java.util.Collections.singletonList(query.getTableName()));
        StringBuilder sql = new StringBuilder("UPDATE ").append(RelationalAPI.checkName(query.getTableName())).append(" SET ");
        List<Object> params = new ArrayList<>();
        boolean first = true;
        for (Map.Entry<String, Object> entry : query.getUpdateColumns().entrySet()) {
            sql.append(first ? "" : ", ").append(RelationalAPI.checkName(entry.getKey()));
            first = false;
            if (entry.getValue() instanceof Column) {
                sql.append(" = ").append(((Column) entry.getValue()).toSQL());
            } else {
                sql.append(" = ?");
                params.add(entry.getValue());
            }
        }
        List<String> conditions = new ArrayList<>();
        for (int i = 0; i < query.getJoins().size(); i++) {
            Join join = query.getJoins().get(i);
            sql.append(i == 0 ? " FROM " : ", ").append(RelationalAPI.checkName(join.getReferencedTable()));
            if (!join.getReferencedTableAlias().equals(join.getReferencedTable())) {
                sql.append(" ").append(RelationalAPI.checkName(join.getReferencedTableAlias()));
            }
            conditions.add(join.getCondition());
        }
        if (query.getCriteria() != null || !conditions.isEmpty()) {
            sql.append(" WHERE ").append(String.join(" AND ", conditions));
            if (query.getCriteria() != null) {
                sql.append(conditions.isEmpty() ? "" : " AND ");
                query.getCriteria().toSQL(sql, params);
            }
        }
        return execute(sql.toString(), params);
    }

    public static int delete(DeleteQuery query) throws DataAccessException {
        return delete(query.getTableName(), query.getCriteria());
    }

    /** Adds the rows the insert query's select gives. */
    public static int add(InsertQueryImpl query) throws DataAccessException {
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(RelationalAPI.checkName(query.getTableName())).append(" (");
        for (int i = 0; i < query.getColumns().length; i++) {
            sql.append(i == 0 ? "" : ", ").append(RelationalAPI.checkName(query.getColumns()[i]));
        }
        List<Object> params = new ArrayList<>();
        SelectQuery select = query.getSelectQuery();
        sql.append(") ").append(RelationalAPI.getInstance().getSelectSQL(select, select.getSelectColumns(), params));
        return execute(sql.toString(), params);
    }

    /** Creates the table of the definition: its columns, primary key and foreign keys. */
    public static void createTable(TableDefinition td) throws DataAccessException {
        StringBuilder sql = new StringBuilder("CREATE TABLE ").append(RelationalAPI.checkName(td.getTableName())).append(" (");
        for (int i = 0; i < td.getColumnList().size(); i++) {
            ColumnDefinition cd = td.getColumnList().get(i);
            sql.append(i == 0 ? "" : ", ").append(RelationalAPI.checkName(cd.getColumnName())).append(" ")
               .append(new SQLGenerator().getDBDataType(cd)).append(cd.isNullable() ? "" : " NOT NULL");
        }
        if (!td.getPrimaryKey().getColumnList().isEmpty()) {
            sql.append(", PRIMARY KEY (").append(String.join(", ", td.getPrimaryKey().getColumnList())).append(")");
        }
        for (Object fk : td.getForeignKeyList()) {
            ForeignKeyDefinition fkd = (ForeignKeyDefinition) fk;
            sql.append(", FOREIGN KEY (").append(String.join(", ", fkd.getSlaveColumns())).append(") REFERENCES ")
               .append(RelationalAPI.checkName(fkd.getMasterTableName())).append(" (").append(String.join(", ", fkd.getMasterColumns())).append(")");
        }
        execute(sql.append(")").toString(), new ArrayList<>());
        RelationalAPI.getInstance().forgetTable(td.getTableName());
        MetaDataUtil.addDefinedTableName(td.getTableName());
    }

    public static int delete(Criteria criteria) throws DataAccessException {
        CacheManager.tablesChanged(java.util.Collections.singletonList(criteria.getTableName()));
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(RelationalAPI.checkName(criteria.getTableName())).append(" WHERE ");
        List<Object> params = new ArrayList<>();
        criteria.toSQL(sql, params);
        return execute(sql.toString(), params);
    }

    public static int delete(Row row) throws DataAccessException {
        CacheManager.tablesChanged(java.util.Collections.singletonList(row.getTableName()));
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            StringBuilder sql = new StringBuilder("DELETE FROM ").append(RelationalAPI.checkName(row.getTableName())).append(" WHERE ");
            List<Object> params = new ArrayList<>();
            identify(conn, row, sql, params);
            try (PreparedStatement ps = prepare(conn, sql.toString(), params)) {
                return ps.executeUpdate();
            }
        } catch (SQLException e) {
            throw new DataAccessException("Delete failed: " + e.getMessage(), e);
        }
    }

    public static int delete(String tableName, Criteria criteria) throws DataAccessException {
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(RelationalAPI.checkName(tableName));
        List<Object> params = new ArrayList<>();
        if (criteria != null) {
            sql.append(" WHERE ");
            criteria.toSQL(sql, params);
        }
        return execute(sql.toString(), params);
    }

    /**
     * Changes the schema: runs the change on the database unless it is marked not executable, then
     * brings the meta tables in line (a removed unique key leaves ConstraintDefinition and
     * UniqueKeyDefinition; the rest of the meta-data is read from the database itself).
     */
    public static void alterTable(AlterTableQuery query) throws DataAccessException {
        try {
            if (query.isExecutable()) {
                RelationalAPI.getInstance().alterTable(query);
            }
            for (Object[] op : query.getOperations()) {
                if (AlterTableQuery.REMOVE_UNIQUE_KEY.equals(op[0])) {
                    List<Object> params = new ArrayList<>();
                    params.add(op[1]);
                    execute("DELETE FROM UniqueKeyDefinition WHERE UNIQUE_CONS_ID IN (SELECT CONSTRAINT_ID FROM ConstraintDefinition WHERE LOWER(CONSTRAINT_NAME) = LOWER(?))", params);
                    execute("DELETE FROM ConstraintDefinition WHERE LOWER(CONSTRAINT_NAME) = LOWER(?)", params);
                }
            }
        } catch (SQLException e) {
            throw new DataAccessException("Alter table failed: " + e.getMessage(), e);
        } finally {
            RelationalAPI.getInstance().forgetTable(query.getTableName());
        }
    }

    public static void dropTable(String tableName) throws DataAccessException {
        execute("DROP TABLE " + RelationalAPI.checkName(tableName), new ArrayList<>());
        RelationalAPI.getInstance().forgetTable(tableName);
    }

    private static int execute(String sql, List<Object> params) throws DataAccessException {
        try (Connection conn = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = prepare(conn, sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new DataAccessException("Statement failed: " + e.getMessage(), e);
        }
    }

    private static Criteria criteriaOf(Row instance) {
        Criteria criteria = null;
        for (Object column : instance.getColumns()) {
            Object value = instance.get((String) column);
            if (value != null) {
                Criteria c = new Criteria(Column.getColumn(instance.getTableName(), (String) column), value, Criteria.EQUAL);
                criteria = (criteria == null) ? c : criteria.and(c);
            }
        }
        return criteria;
    }

    private static List<String> list(String tableName) {
        List<String> names = new ArrayList<>();
        names.add(tableName);
        return names;
    }

    private static PreparedStatement prepare(Connection conn, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
    }
}
