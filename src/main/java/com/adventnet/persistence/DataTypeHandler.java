/*
 * Converts column types in an MS SQL Server schema. When treat.char.as.nchar is true and
 * SeqGenState.SEQNAME is not yet NVARCHAR, each CHAR column stored as VARCHAR or TEXT in a
 * creatable, non-template table is switched to NCHAR. The foreign keys and indexes on such a
 * column are dropped first and recreated at the end. When the adapter reports TEXT as deprecated,
 * the TEXT and NTEXT columns listed in INFORMATION_SCHEMA, including those of archive tables, are
 * altered again from their metadata. Template tables go to an optional SchemaChangeListener loaded
 * by class name, and every step reads the one static RelationalAPI and Connection that initialize
 * opens and start's finally block closes.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.adapter.mssql.MssqlSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.archive.TableArchiverUtil;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.QueryConstructionException;
import com.zoho.update.state.StateKeeper;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All members are static, so every helper called during a run reads the same connection, adapter
 * and listener fields below.
 */
class DataTypeHandler {
    private static final Logger OUT = Logger.getLogger(DataTypeHandler.class.getName());
    /**
     * Set lazily by initialize and kept after a run ends, unlike the connection.
     */
    private static RelationalAPI relationalAPI = null;
    /**
     * Opened by initialize and reset to null by closeConnection, so each call to start works on a
     * fresh connection.
     */
    private static Connection con = null;
    /**
     * Stays null unless start(String) loads a class; while null, template tables are passed over
     * without any conversion.
     */
    private static SchemaChangeListener schemaChangeListener = null;

    /**
     * The listener is loaded before the run starts. A bad class name is only logged, so the
     * conversion still goes ahead.
     */
    static void start(String schemaChangeListener) throws SQLException, QueryConstructionException, MetaDataException, DataAccessException, CloneNotSupportedException {
        initializeSchemaChangeListener(schemaChangeListener);
        start();
    }

    /**
     * dbName must be non-null because equals is called on it. Only "mssql" triggers any
     * conversion, and the CHAR step runs before the TEXT step.
     */
    static void start() throws SQLException, QueryConstructionException, MetaDataException, DataAccessException, CloneNotSupportedException 
    {
    	String dbName = PersistenceInitializer.getConfigurationValue("DBName");
        try {
            // Must run before any helper, since they all read con and relationalAPI without
            // checking them.
            initialize();
            if (dbName.equals("mssql")) 
            {
                Properties dbProperties = PersistenceInitializer.getDefaultDBProps();
                // The property defaults to false when it is absent, which skips the CHAR
                // conversion entirely.
                if (Boolean.parseBoolean(dbProperties.getProperty("treat.char.as.nchar", "false"))) 
                {
                    // SEQNAME already being NVARCHAR is taken as proof that an earlier run
                    // converted everything, so the whole CHAR pass is skipped.
                    if (isCharColumnCreatedAsNCHAR()) 
                    {
                        OUT.log(Level.INFO, "CHAR columns were already created as NVARCHAR/NTEXT type column in DB.");
                    }
                    else 
                    {
                    	convertAllCHARColumnsAsNCHARColumns();
                    }
                }
                else {
                    OUT.log(Level.WARNING, "Since the property \"treat.char.as.nchar\" is set as false. CHAR to NCHAR type conversion of CHAR columns is skipped.");
                }
                // The cast relies on the adapter being the MS SQL one, matching the DBName checked
                // above.
                if (((MssqlDBAdapter) (RelationalAPI.getInstance().getDBAdapter())).isTextDataTypeDeprecated()) {
                	convertTextDataType();
                	OUT.log(Level.INFO, "NTEXT columns are converted to NVARCHAR(MAX) and TEXT columns are converted to VARCHAR(MAX)");
                }
            }
            else {
                OUT.log(Level.INFO, "DB is not postgres neither mssql.");
            }
            // Reached only when nothing above threw, and for any DBName, including those where no
            // conversion ran.
            StateKeeper.set("CHAR_CONVERTED_TO_NCHAR");
        }
        finally {
            // Runs even on failure. It nulls con so that a later start opens a new connection.
            closeConnection();
        }
    }

    /**
     * Builds raw ALTER COLUMN SQL for an archive table from the actual table's column definition,
     * since the archive name has no metadata of its own. For a NOT NULL column with a default, the
     * result has the form "ALTER TABLE <t>  ALTER COLUMN <col><type> NOT NULL<default> ; ".
     */
    private static String getModifyColumnSqlForArchivedTable(String archivedTableName, ColumnDefinition cd) throws QueryConstructionException
    {
        StringBuilder query = new StringBuilder() ;
        SQLGenerator sqGen = relationalAPI.getDBAdapter().getSQLGenerator() ;

        query.append("ALTER TABLE ").append(sqGen.getDBSpecificTableName(archivedTableName)).append(" ") ;
        query.append(" ALTER COLUMN ") ;
        query.append(sqGen.getDBSpecificColumnName(cd.getColumnName())) ;
        query.append(sqGen.getDBDataType(cd)) ;
        if(!cd.isNullable()) { query.append(" NOT NULL") ; }
        Object newDefVal = cd.getDefaultValue();
        if(null != newDefVal) {
            // The cast holds on this path because the method is only called from
            // convertTextDataType, which start reaches only for mssql.
            query.append(((MssqlSQLGenerator) sqGen).getDefaultValue(cd.getDataType(), newDefVal, cd));
        }
        query.append(" ; ") ;
        return query.toString();
    }
    /**
     * Reads every TEXT or NTEXT column from INFORMATION_SCHEMA and re-applies each one's metadata
     * definition through the adapter. Template tables go to the listener instead, and archive
     * tables take the definition of their actual table.
     */
    private static void convertTextDataType() throws MetaDataException, DataAccessException, SQLException, QueryConstructionException{
           String sql = "SELECT table_name [Table Name], column_name [Column Name] FROM INFORMATION_SCHEMA.COLUMNS where DATA_TYPE = 'TEXT' OR DATA_TYPE = 'NTEXT' ";
           PreparedStatement pstmt = null;
           ResultSet rs = null;
           // The query returns one row per column, so this list keeps a template table with three
           // TEXT columns to a single listener call.
           List<String> templateTables = new ArrayList<>();
           try
           {
               pstmt = con.prepareStatement(sql);
               rs = pstmt.executeQuery();
               String tableName = null;
               String colName = null;
               TableDefinition td = null;
               ColumnDefinition cd = null;
               String alterSql = null ;
               String actualTableName = null ;
               AlterTableQuery atq = null;
               while (rs.next())
               {
            	   tableName = rs.getString(1);
            	   colName = rs.getString(2);
                   // A null result means the name is not a known table, which sends the row to the
                   // archive check below.
                   td = MetaDataUtil.getTableDefinitionByName(tableName); //No I18N
                   if (td != null) {
                       String tempTableName = td.getTableName();
                       if (td.isTemplate()) {
                           if (!templateTables.contains(tempTableName)) {
                           if (schemaChangeListener != null) {
                               try {
                                   schemaChangeListener.handleDataTypeConversionForTemplateTables(td.getTableName());
                               } catch (Exception e) {
                                   OUT.log(Level.WARNING, e.getMessage(), e);
                               }
                           }
                           // Recorded even when the listener is null or threw, so later rows of
                           // the same table are skipped.
                           templateTables.add(tempTableName);
                           }
                       }
                       else {
                           cd = td.getColumnDefinitionByName(colName);
                           OUT.info("Going to change the datatype of column : "+colName+" in the table: "+tableName);
                           // A column present in the DB but absent from metadata throws here,
                           // ending the loop and propagating out of start.
                           if(cd == null) {
                               throw new IllegalArgumentException("The column "+ colName+ " information is missing in the metadata of the table "+tableName); //No I18N
                           }
                           // The definition is passed unchanged, so the new SQL type comes from
                           // how the adapter's generator renders the metadata type.
                           atq = getATQForModifyColumn(tableName, cd);
                           OUT.info("Going to execute the alter sql: " + getAlterQuey(atq));                  
                           // Runs on the shared con rather than through DataAccess, unlike the
                           // CHAR conversion.
                           relationalAPI.getDBAdapter().alterTable(con, atq);
                           OUT.info("Changed the datatype of column : "+colName+" in the table: "+tableName);
                       }
                   }
                   else if (TableArchiverUtil.isArchiveTableExists(tableName)) {
                       // An archive table mirrors its actual table, so the actual table's metadata
                       // supplies the column definition.
                       actualTableName = TableArchiverUtil.getActualTable(tableName);
                       td = MetaDataUtil.getTableDefinitionByName(actualTableName);
                       if(td == null) {
                           throw new IllegalArgumentException("Metadata of the table "+ actualTableName+ " is not present for the archieved table "+tableName); //No I18N
                       }

                       cd = td.getColumnDefinitionByName(colName);
                       OUT.info("Going to change the datatype of column : "+colName+" in the table: "+tableName);
                       if(cd == null) {
                           throw new IllegalArgumentException("The column "+ colName+ " information is missing in the metadata of the table "+actualTableName); //No I18N
                       }
                 
                       alterSql = getModifyColumnSqlForArchivedTable(tableName, cd);
                       OUT.info("The alter sql formed for archive table is " +alterSql);
                       // Executed as plain SQL text on the shared connection, because this path
                       // has no AlterTableQuery.
                       relationalAPI.execute(con , alterSql);
				OUT.info("Changed the column datatype of column : " + colName + " in the table: " + tableName);

                   }
               }
           }
           finally
           {
               if (rs != null)
               {
                   rs.close();
               }
               if (pstmt != null)
               {
                   pstmt.close();
               }
           }
    }
 
    /**
     * Converts CHAR columns to NCHAR table by table, collecting the dropped foreign keys in fks
     * and the dropped indexes in del_indexes. These are recreated only after every table is done.
     */
    private static void convertAllCHARColumnsAsNCHARColumns() throws DataAccessException, MetaDataException, QueryConstructionException, SQLException, CloneNotSupportedException {
        List<String> sortedTableNames = getSortedTableNames();
        List<ForeignKeyDefinition> fks = new ArrayList<ForeignKeyDefinition>();
        Map<String, List<IndexDefinition>> del_indexes = new HashMap<String, List<IndexDefinition>>();
        // Walks the list from sortTables from its last entry to its first.
        for(int i=sortedTableNames.size()-1;i>=0;i--) {
            String tableName = sortedTableNames.get(i);
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            // Tables that are not creatable are skipped entirely, including any template table
            // among them.
            if(td.creatable()) {
                if (td.isTemplate()) {
                    if (schemaChangeListener != null) {
                        try {
                            schemaChangeListener.handleDataTypeConversionForTemplateTables(td.getTableName());
                        } catch (Exception e) {
                            OUT.log(Level.WARNING, e.getMessage(), e);
                        }
                    }
                }
                else {
                    // Iterates over a copy of the column list, so the list is not read while
                    // alterTable runs on the same table.
                    List<ColumnDefinition> columns = new ArrayList<ColumnDefinition>(td.getColumnList());
                    for(ColumnDefinition cd : columns) {
                        // This throws IllegalArgumentException if the DB has no such column, which
                        // aborts the whole conversion.
                        String dbType = getDBType(tableName, cd.getColumnName());
                        // For example, a CHAR column stored as varchar is converted, while one
                        // already stored as nvarchar matches neither test and is left alone.
                        if(cd.getDataType().equals("CHAR") && (dbType.equalsIgnoreCase("VARCHAR") || dbType.equalsIgnoreCase("TEXT"))) { //No I18N
                            // These are foreign keys in other tables that point at this column.
                            // Each is dropped now and kept in fks so it can be re-added at the
                            // end.
                            List<ForeignKeyDefinition> referringFKs = new ArrayList<ForeignKeyDefinition>(MetaDataUtil.getReferringForeignKeyDefinitions(tableName, cd.getColumnName()));
                            for(ForeignKeyDefinition fk : referringFKs) {
                                fks.add(fk);
                                AlterTableQuery atq = getATQForDropFK(fk);
                                OUT.log(Level.INFO, "Going to execute :: " + getAlterQuey(atq));
                                DataAccess.alterTable(atq);
                            }
                            // Next come this table's own foreign keys whose child columns include
                            // the column being converted.
                            referringFKs = new ArrayList<ForeignKeyDefinition>(td.getForeignKeyList());
                            for(ForeignKeyDefinition fk : referringFKs) {
                                if(fk.childColumnNames().contains(cd.getColumnName())) {
                                    fks.add(fk);
                                    AlterTableQuery atq = getATQForDropFK(fk);
                                    OUT.log(Level.INFO, "Going to execute :: " + getAlterQuey(atq));
                                    DataAccess.alterTable(atq);
                                }
                            }
                            // Each index covering the column is dropped and remembered under its
                            // table name for recreation.
                            if(td.getIndexes() != null) {
                                List<IndexDefinition> indexes = new ArrayList<IndexDefinition>(td.getIndexes());
                                List<IndexDefinition> idxs = new ArrayList<IndexDefinition>();
                                for(IndexDefinition idx : indexes){
                                    if(idx.getColumns().contains(cd.getColumnName()))     {
                                        idxs.add(idx);
                                        AlterTableQuery atq = getATQForDropIDX(tableName,idx);
                                        OUT.log(Level.INFO, "Going to execute :: " + getAlterQuey(atq));
                                        DataAccess.alterTable(atq);
                                    }
                                }
                                if(!idxs.isEmpty()) {
                                    // Indexes are merged per table, so several converted columns
                                    // of one table all end up in the same list.
                                    if(!del_indexes.containsKey(tableName)) {
                                        del_indexes.put(tableName, idxs);
                                    }
                                    else {
                                        del_indexes.get(tableName).addAll(idxs);
                                    }
                                }
                            }
                            // Working on a clone leaves cd, the table's own definition, still
                            // typed CHAR.
                            ColumnDefinition newColDef = (ColumnDefinition)cd.clone();
                            newColDef.setDataType("NCHAR");
                            AlterTableQuery atq = getATQForModifyColumn(tableName, newColDef);
                            OUT.log(Level.INFO, "Going to execute :: " + getAlterQuey(atq));
                            // This alter is the one that changes the column's DB type to NCHAR.
                            DataAccess.alterTable(atq);
                            // The same clone is set back to CHAR and sent through
                            // DataAccess.alterTable with the executable flag cleared. The
                            // definition passed on after the NCHAR change therefore names CHAR
                            // again.
                            newColDef.setDataType("CHAR");
                            AlterTableQuery atq2 = getATQForModifyColumn(tableName, newColDef);
                            atq2.setIsExecutable(false);
                            OUT.log(Level.INFO, "Going to execute with IsExecutable as FALSE :: " + getAlterQuey(atq2));
                            DataAccess.alterTable(atq2);
                        }
                    }
                }
            }
        }
        // Runs only after all tables are converted. Indexes are re-added first, per table, and
        // foreign keys after them.
        for(String tableName : del_indexes.keySet()) {
            for(IndexDefinition idx : del_indexes.get(tableName)) {
                AlterTableQuery atq = getATQForAddIDX(tableName, idx);
                OUT.log(Level.INFO, "Going to execute :: " + getAlterQuey(atq));
                DataAccess.alterTable(atq);
            }
        }
        for(ForeignKeyDefinition fk : fks) {
            AlterTableQuery atq = getATQForAddFK(fk);
            OUT.log(Level.INFO, "Going to execute :: " + getAlterQuey(atq));
            DataAccess.alterTable(atq);
        }
    }

    /**
     * Renders the SQL for an AlterTableQuery. Within this class it is used only to build log
     * messages.
     */
    private static String getAlterQuey(AlterTableQuery atq) throws QueryConstructionException, SQLException {
        return relationalAPI.getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq);
    }
    /**
     * A foreign key lives on its child (slave) table, so the drop is issued there by the key's
     * name.
     */
    private static AlterTableQuery getATQForDropFK(ForeignKeyDefinition fk) throws QueryConstructionException {
        AlterTableQuery atq = new AlterTableQueryImpl(fk.getSlaveTableName());
        atq.removeForeignKey(fk.getName());
        return atq;
    }
    /**
     * Re-adds a key from the definition saved at drop time, again on the child table.
     */
    private static AlterTableQuery getATQForAddFK(ForeignKeyDefinition fk) throws QueryConstructionException {
        AlterTableQuery atq = new AlterTableQueryImpl(fk.getSlaveTableName());
        atq.addForeignKey(fk);
        return atq;
    }
    private static AlterTableQuery getATQForAddIDX(String tableName, IndexDefinition id) throws QueryConstructionException {
        AlterTableQuery atq = new AlterTableQueryImpl(tableName);
        atq.addIndex(id);
        return atq;
    }
    /**
     * Indexes are dropped by name on the given table, and getATQForAddIDX above re-creates them
     * from the same definition.
     */
    private static AlterTableQuery getATQForDropIDX(String tableName, IndexDefinition id) throws QueryConstructionException {
        AlterTableQuery atq = new AlterTableQueryImpl(tableName);
        atq.dropIndex(id.getName());
        return atq;
    }
    
    /**
     * Null catalog and schema patterns match every schema, and a null column pattern returns all
     * columns. When the generator leaves the name unchanged, the lookup uses its lower-case form,
     * so "SeqGenState" is searched as "seqgenstate".
     */
    private static ResultSet getTableMetaData(String tableName) throws SQLException {
        DatabaseMetaData databaseMetaData = con.getMetaData();
        String dbSpecificTableName = relationalAPI.getDBAdapter().getSQLGenerator().getDBSpecificTableName(tableName);
        if(dbSpecificTableName.equals(tableName)) {
            return databaseMetaData.getColumns(null,null, tableName.toLowerCase(Locale.ENGLISH),null);
        }
        return databaseMetaData.getColumns(null,null, tableName,null);
    }

    /**
     * Uses SeqGenState.SEQNAME as a sample of every CHAR column. It is true only when that
     * column's DB type is NVARCHAR in any case, and false when the column is not found. The name
     * match is case-sensitive.
     */
    private static boolean isCharColumnCreatedAsNCHAR() throws SQLException {
    	
        ResultSet tableMetaData = null;
        try{
            tableMetaData = getTableMetaData("SeqGenState");
            while (tableMetaData.next()) {
                if (tableMetaData.getString("COLUMN_NAME").equals("SEQNAME")) {
                    String columnType = tableMetaData.getString("TYPE_NAME");
                    OUT.log(Level.INFO, "Type returned from DBMS :: "+columnType);
                    return columnType.equalsIgnoreCase("NVARCHAR") ;
                }
            }
        }
        finally {
            if (tableMetaData != null) {
                tableMetaData.close();
            }
        }
        return false;
    }   

    /**
     * Returns the DB type name of the first column that matches case-insensitively. When none
     * matches it throws instead of returning null, so callers never see a null type.
     */
    private static String getDBType(String tableName, String columnName) throws SQLException {
        ResultSet tableMetaData = null;
        try{
            tableMetaData = getTableMetaData(tableName);
            while (tableMetaData.next()) {
                if (tableMetaData.getString("COLUMN_NAME").equalsIgnoreCase(columnName)) {
                    return tableMetaData.getString("TYPE_NAME");
                }
            }
        }
        finally {
            if (tableMetaData != null) {
                tableMetaData.close();
            }
        }
        throw new IllegalArgumentException("Either the table \""+tableName+"\" or the column \""+tableName+"\".\""+columnName+"\" is missing in DB.");
    }

    /**
     * Each field is created only when null. relationalAPI stays set across runs, while con is
     * rebuilt after closeConnection.
     */
    private static void initialize()  throws SQLException {
        if (relationalAPI == null)
        {
            relationalAPI = RelationalAPI.getInstance();	
        }
        if(con == null) {
            con = relationalAPI.getConnection();
        }
    }

    /**
     * Nulling con after closing is what lets initialize open a new connection on the next run.
     */
    private static void closeConnection() throws SQLException {
        if (con != null)
        {
            con.close();
            con = null;
        }
    }

    /**
     * Dynamic columns need modifyDynamicColumn; all other columns use modifyColumn. Both are keyed
     * by the definition's own column name.
     */
    private static AlterTableQuery getATQForModifyColumn(String tableName, ColumnDefinition columnDefinition) throws QueryConstructionException {
        AlterTableQuery atq = new AlterTableQueryImpl(tableName);
        if(columnDefinition.isDynamic()) {
            atq.modifyDynamicColumn(columnDefinition.getColumnName(), columnDefinition);
        }
        else {
        	atq.modifyColumn(columnDefinition.getColumnName(), columnDefinition);
        }
        return atq;
    }

    /**
     * Collects the names of all table definitions and returns them in the order
     * PersistenceUtil.sortTables gives, which the CHAR conversion then walks backwards.
     */
    @SuppressWarnings("deprecation")
	private static List<String> getSortedTableNames() throws MetaDataException, DataAccessException {
        List<TableDefinition> tables = MetaDataUtil.getTableDefinitions();
        List<String> tableNames = new ArrayList<String>(tables.size());
        for(TableDefinition td : tables){
            tableNames.add(td.getTableName());
        }
        return PersistenceUtil.sortTables(tableNames);
    }

    /**
     * Loads the class through the context class loader and creates it with its no-arg constructor.
     * A null or blank name, a missing class, or a class that is not a SchemaChangeListener leaves
     * the field unchanged, so a listener loaded by an earlier run stays in place.
     */
    private static void initializeSchemaChangeListener(String schemaChangeListenerName) {
        try {
            if (schemaChangeListenerName != null && !schemaChangeListenerName.trim().isEmpty()) {
                schemaChangeListener = (SchemaChangeListener) Thread.currentThread().getContextClassLoader().loadClass(schemaChangeListenerName).newInstance();
            }
        } catch (Exception e) {
            OUT.log(Level.WARNING, "Some exception occurred while initializing schemachange listener", e);
        }
    }
}
