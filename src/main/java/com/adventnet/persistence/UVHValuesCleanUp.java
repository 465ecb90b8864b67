/*
 * Brings the unique keys on the UVHValues table in line with the schema metadata. recreateUK
 * compares each metadata unique key with the unique indexes that getUKsInTable reads through JDBC
 * metadata. When a metadata key's name is absent but an index covers the same columns in the same
 * order, that index is dropped, the metadata key is added, and its UniqueKeyDefinition rows are
 * renumbered. The pass ends by recording RECREATE_UK_FOR_UVHVALUES with StateKeeper.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.zoho.update.state.StateKeeper;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class UVHValuesCleanUp {

    private static final Logger LOGGER = Logger.getLogger(UVHValuesCleanUp.class.getName());

    /**
     * This method check and recreate the UK for UVHValues
     * @throws Exception
     */
    static void recreateUK() throws Exception {

        List<UniqueKeyDefinition> ukdsInMeta = SchemaBrowserUtil.getTableDefinition("UVHValues").getUniqueKeys();
        // The map is case-insensitive, so the name check below ignores case.
        Map<String, List<String>> uksInTable = getUKsInTable();

        RelationalAPI rAPI = RelationalAPI.getInstance();
        DBAdapter dbAdapter = rAPI.getDBAdapter();
        SQLGenerator sqlGenerator = dbAdapter.getSQLGenerator();

        for (int i = 0; i < ukdsInMeta.size(); i++) {
            UniqueKeyDefinition ukdInMeta = ukdsInMeta.get(i);
            if (!uksInTable.containsKey(ukdInMeta.getName())) {
                /* A UK on the same columns may be present under a different name than in meta. So, need
                 * to add the UK after dropping the old one. */
                for (Map.Entry<String, List<String>> entries : uksInTable.entrySet()) {
                    String ukName = entries.getKey();
                    // The column lists are lowercased and compared with List.equals, so order
                    // matters: [A, B] matches [a, b] but not [b, a].
                    if (getValuesInLowerCase(entries.getValue()).equals(getValuesInLowerCase(ukdInMeta.getColumns()))) {
                        try(Connection conn = rAPI.getConnection(); Statement statement = conn.createStatement()) {
                            String removeQuery = sqlGenerator.getSQLForAlterTable(getAlterQuery(null, ukName, "remove"));
                            String addQuery = sqlGenerator.getSQLForAlterTable(getAlterQuery(ukdInMeta, null, "add"));

                            // When isUniqueIndexSupported is false, ConstraintHandler drops the
                            // old key as a constraint. Otherwise the generated ALTER remove SQL is
                            // run.
                            if (!isUniqueIndexSupported()) {
                                ConstraintHandler.dropUKConstraint(statement, "UVHValues", ukName);
                            } else {
                                dbAdapter.executeAndcheck(statement, removeQuery);
                            }

                            dbAdapter.executeAndcheck(statement, addQuery);
                            // The POSITION values are renumbered only after the new key has been
                            // added.
                            updatePositionInUKDefinition(ukdInMeta);
                        }
                    }
                }
            }
        }
        // The state is recorded even when no key needed recreating.
        StateKeeper.set("RECREATE_UK_FOR_UVHVALUES");
    }

    static Map<String, List<String>> getUKsInTable() throws Exception {
        Map<String, List<String>> uksInTable = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String dbName = PersistenceInitializer.getConfigurationValue("DBName");
        // The table name is lowercased only for postgres.
        String tableName = dbName.equals("postgres") ? "UVHValues".toLowerCase(Locale.ENGLISH) : "UVHValues";
        // unique=true limits the rows to unique indexes. Under JDBC, the rows come ordered by
        // index name and then ordinal position, so each column list is built in key order.
        try( Connection conn = RelationalAPI.getInstance().getConnection();
             ResultSet rs = conn.getMetaData().getIndexInfo(null, null, tableName, true, false);
        ) {
            while (rs.next()) {
                String indexName = rs.getString("INDEX_NAME");
                String columnName = rs.getString("COLUMN_NAME");
                // Rows with a null INDEX_NAME are skipped, since they do not belong to any index.
                if (indexName != null && !uksInTable.containsKey(indexName)) {
                    List<String> ukCols = new ArrayList<>();
                    ukCols.add(columnName);
                    uksInTable.put(indexName, ukCols);
                } else if (indexName != null) {
                    uksInTable.get(indexName).add(columnName);
                }
            }
        }
        return uksInTable;
    }

    private static boolean isUniqueIndexSupported() throws SQLException {
        RelationalAPI rAPI = RelationalAPI.getInstance();
        DBAdapter dbAdapter = rAPI.getDBAdapter();
    
        // The && short-circuits, so the MssqlDBAdapter cast is only reached when DBName is mssql.
        if (PersistenceInitializer.getConfigurationValue("DBName").equals("mssql") && ((MssqlDBAdapter) dbAdapter).isFilteredUniqueIndexSupported()) {
    
            try( Connection connection = rAPI.getConnection();
                 Statement stmt = connection.createStatement())
            {
                return ((MssqlDBAdapter) dbAdapter).isUniqueIndexCreated(stmt, "SB_Applications", "SB_Applications_UK0");
            }
        }
        // Every database other than mssql, and mssql without filtered unique index support, counts
        // as supporting unique indexes.
        return true;
    }

    private static List<String> getValuesInLowerCase(List<String> ukCols) {
        return ukCols.stream().map(String::toLowerCase).collect(Collectors.toList());
    }

    private static AlterTableQuery getAlterQuery(UniqueKeyDefinition ukd, String ukName, String operation) throws Exception {
        AlterTableQuery atq = new AlterTableQueryImpl("UVHValues");
        // Any operation other than "remove" adds ukd.
        if (operation.equals("remove")) {
            atq.removeUniqueKey(ukName);
        } else {
            atq.addUniqueKey(ukd);
        }
        return atq;
    }

    private static void updatePositionInUKDefinition(UniqueKeyDefinition ukd) throws DataAccessException {
        DataObject constraintDO = getConstraintDO(ukd);
        if (constraintDO != null && !constraintDO.isEmpty()) {
            Iterator iterator = constraintDO.getRows("UniqueKeyDefinition");
            // Rows arrive in ascending COLUMN_ID order. For example, three rows get POSITION 1, 2
            // and 3.
            int i = 1;
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                row.set("POSITION", i);
                constraintDO.updateRow(row);
                i++;
            }
        }
        LOGGER.log(Level.INFO, "ConstraintDO obtained during UVHValues Table UK cleanup :: {0}", constraintDO);
        // An empty DataObject is still passed to DataAccess.update. Only null is skipped.
        if (constraintDO != null) {
            DataAccess.update(constraintDO);
        }
    }

    private static DataObject getConstraintDO(UniqueKeyDefinition ukd) throws DataAccessException {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("UniqueKeyDefinition"));
        sq.addSelectColumn(Column.getColumn("UniqueKeyDefinition", "*"));
        sq.addJoin(new Join("UniqueKeyDefinition", "ConstraintDefinition", new String[]{"UNIQUE_CONS_ID"},
                new String[]{"CONSTRAINT_ID"}, Join.INNER_JOIN));
        sq.setCriteria(new Criteria(Column.getColumn("ConstraintDefinition", "CONSTRAINT_NAME"), ukd.getName(), Criteria.EQUAL));
        // This ascending COLUMN_ID sort sets the order in which POSITION values are assigned.
        sq.addSortColumn(new SortColumn(Column.getColumn("UniqueKeyDefinition", "COLUMN_ID"), true));
        return DataAccess.get(sq);
    }


}
