/*
 * On an MSSQL database, converts the unique-key constraints in the meta-data into unique indexes,
 * and rebuilds the triggers of tables that have self-referencing foreign keys. The static block
 * keeps the MSSQL adapter and SQL generator only when the database type is mssql; otherwise both
 * stay null. The main path is recreateUniqueKeyIfApplicable, then changeUniqueKeyToUniqueIndex,
 * then exeucteDropAndCreate for each table. For each unique key, exeucteDropAndCreate drops the
 * foreign keys that depend on it, drops the old constraint or trigger, creates the unique index
 * and adds the foreign keys back. uniqueConstraintOrTriggerToUniqueIndex converts a single table,
 * and recreateSelfRefFKTriggers handles the trigger rebuild.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.adapter.mssql.MssqlSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.persistence.internal.AppResources;
import com.adventnet.persistence.template.TemplateUtil;
import com.zoho.update.state.StateKeeper;

import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConstraintHandler {

    private static final Logger LOGGER = Logger.getLogger(ConstraintHandler.class.getName());

    /**
     * Null on any non-MSSQL database; recreateUniqueKeyIfApplicable and recreateSelfRefFKTriggers
     * check it before doing any database work.
     */
    private static MssqlDBAdapter DB_ADAPTER;
    private static MssqlSQLGenerator SQL_GENERATOR;

    static {
        DBAdapter dbAdapter = RelationalAPI.getInstance().getDBAdapter();
        // The database type is compared ignoring case, so "MSSQL" and "mssql" both select the
        // MSSQL adapter.
        if (dbAdapter.getDBType().equalsIgnoreCase("mssql")) {
            DB_ADAPTER = (MssqlDBAdapter) dbAdapter;
            SQL_GENERATOR = (MssqlSQLGenerator) dbAdapter.getSQLGenerator();
        } else {
            DB_ADAPTER = null;
            SQL_GENERATOR = null;
        }
    }

    /**
     * Runs the conversion only when filtered unique indexes are supported, and skips it if the
     * marker index already exists. The state key is set on every path that does not throw, even on
     * non-MSSQL databases where nothing is converted.
     */
    protected static void recreateUniqueKeyIfApplicable(String schemachangeListenerClassName) throws Exception {
        if (DB_ADAPTER != null) {
            if (DB_ADAPTER.isFilteredUniqueIndexSupported()) {
		try(Connection conn = RelationalAPI.getInstance().getConnection()) {
		    try(Statement stmt = conn.createStatement()) {
                        // The index SB_Applications_UK0 on SB_Applications serves as the marker
                        // that the conversion already ran for the whole schema.
                        boolean isUniqueIndexCreated = DB_ADAPTER.isUniqueIndexCreated(stmt, "SB_Applications", "SB_Applications_UK0");
                        if (isUniqueIndexCreated) {
                            LOGGER.info("Unique Indexes were already created");
                        } else {
                            changeUniqueKeyToUniqueIndex(stmt, schemachangeListenerClassName);
                        }
		    }
		}
	    } else {
		LOGGER.info("FilteredUniqueIndex not supported");
	    }
	}
	// Not reached if the conversion throws, so a failed run leaves the state unset.
	StateKeeper.set("UNIQUE_INDEX_CREATED");
    }

    /**
     * The listener class is loaded through the context class loader and built with its no-arg
     * constructor. A null class name means there is no listener, and then template tables are
     * skipped.
     */
    private static void changeUniqueKeyToUniqueIndex(Statement stmt, String schemachangeListenerClassName) throws Exception {
	SchemaChangeListener schemaChangeListener = null;
	if(schemachangeListenerClassName != null) {
	    schemaChangeListener = (SchemaChangeListener) Thread.currentThread().getContextClassLoader().loadClass(schemachangeListenerClassName).newInstance();
	}
        LOGGER.log(Level.INFO, "Going to create Unique index for Unique key in DB"); //No I18N
	List<String> tables = new ArrayList<>(MetaDataUtil.getTableNamesInDefinedOrder());
	// Tables are walked in the reverse of the meta-data's defined order; the list is copied first
	// so the reverse does not touch the list MetaDataUtil returned.
	Collections.reverse(tables);
        for (String tableName : tables) {
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            // Only creatable tables are converted here.
            if(!td.creatable()) {
                continue;
            }
            List<UniqueKeyDefinition> ukList = td.getUniqueKeys();
            if(ukList == null || ukList.isEmpty()) {
                continue;
            }
            // Template tables are not converted here; the listener gets the table name and does
            // the work itself.
            if(td.isTemplate()) {
                if(schemaChangeListener == null) {
		    LOGGER.log(Level.SEVERE, "Skipping UK alter for template table [{0}] since SchemaChangeListener is not present", tableName); //No I18N
                    continue;
                }
		LOGGER.log(Level.INFO, "Invoking SchemaChangeListener for template table [{0}]", tableName); //No I18N
                schemaChangeListener.alterUniqueConstraintOrTriggerToUniqueIndexForTemplateTables(tableName);
                continue;
            }
                // Foreign keys are dropped and recreated around each key, because a referring
                // foreign key blocks dropping the unique constraint.
                exeucteDropAndCreate(stmt, td, schemaChangeListener, true);
        }
    }

    /**
     * Picks its query by the same rule as the drop step: a single nullable column means a trigger
     * named table_uk, and anything else means a unique constraint in sys.indexes. It returns true
     * when the query finds no row. For table Foo and key Foo_UK0, it looks for the trigger
     * "Foo_Foo_UK0".
     */
    private static boolean isUniqueConstraintDropped(Statement stmt, TableDefinition td, UniqueKeyDefinition ukd) throws SQLException {
        String sql;
        if(ukd.getColumns().size() == 1 && td.getColumnDefinitionByName(ukd.getColumns().get(0)).isNullable()) {
            String triggerName = td.getTableName()+"_"+ukd.getName(); //No I18N
            sql = "select * from sysobjects where type = 'TR' and name like '"+triggerName+"'"; //No I18N
        } else {
            sql = "SELECT OBJECT_NAME(object_id) as table_name, name as index_name, is_unique_constraint, is_unique, is_primary_key FROM sys.indexes WHERE is_unique = 1 AND is_unique_constraint = 1 AND object_id = OBJECT_ID('"+td.getTableName()+"') AND name = '"+ukd.getName()+"'"; //No I18N
        }
        try (ResultSet rs = stmt.executeQuery(sql)) {
            return !rs.next(); // next() returns false if not present
        }
    }

    /**
     * Keeps the foreign keys that refer to this table and whose referenced columns include every
     * column of the unique key. Extra referenced columns are allowed because containsAll is used.
     * It returns an empty list when nothing refers to the table.
     */
    private static List<ForeignKeyDefinition> getParticipatingFKDs(TableDefinition td, UniqueKeyDefinition ukd) throws MetaDataException {
        List<ForeignKeyDefinition> fkds = MetaDataUtil.getReferringForeignKeyDefinitions(td.getTableName());
        if (fkds != null && !fkds.isEmpty()) {
            List<ForeignKeyDefinition> newFkds = new ArrayList<>(fkds.size());
            for (ForeignKeyDefinition fk : fkds) {
                if (fk.getFkRefColumns().containsAll(ukd.getColumns())) {//No I18N
                    newFkds.add(fk);
                }
            }
            return newFkds;
        } else {
            return Collections.emptyList();
        }
    }

    static void dropUKConstraint(Statement stmt, String tableName, String ukName) throws SQLException {
        // The table name goes through the generator, and the constraint name is double-quoted as
        // given.
        String query = "ALTER TABLE " + SQL_GENERATOR.getDBSpecificTableName(tableName) + " DROP  CONSTRAINT \"" + ukName + "\""; // No I18N
        LOGGER.info("Drop unique constraint sql is :: " + query); // No I18N;
        DB_ADAPTER.executeAndcheck(stmt, query);
    }
    
    /**
     * Reads JDBC index meta-data with unique=true and approximate=true on its own connection,
     * separate from the caller's Statement. It compares index names ignoring case.
     */
    private static boolean isUKIndexPresentInDB(String tableName, String ukConstraintName) throws SQLException {
            RelationalAPI rel = RelationalAPI.getInstance();
            try (Connection c = rel.getConnection()) {
                    DatabaseMetaData dbmd = c.getMetaData();
                    try (ResultSet rs = dbmd.getIndexInfo(null, null, tableName, false, true)) {
                            while(rs.next()) {
                                    String constrintName = rs.getString("INDEX_NAME"); //No i18n
                                    if(constrintName != null && constrintName.equalsIgnoreCase(ukConstraintName)) {
                                            return true;
                                    }
                            }
                    }
            }
            return false;
    }
		
    /**
     * First drops the unique index if the meta-data shows one. A QueryConstructionException while
     * building that SQL is only logged. Then it always drops the trigger named table_uk, and any
     * SQLException from either step reaches the caller.
     */
    static void dropTriggerForUK(Statement stmt, String tableName, String ukName) throws SQLException {
            try {
                    if(isUKIndexPresentInDB(tableName, ukName)) {
                            final String dropIdxSql = SQL_GENERATOR.getSQLForDropIndex(tableName, ukName);
                            LOGGER.log(Level.FINER, "Dropping for {0} in table {1} : {2}", new Object[]{ukName,tableName,dropIdxSql}); //No I18N
                            DB_ADAPTER.executeAndcheck(stmt, dropIdxSql);
                    }
            } catch(QueryConstructionException qce) {
                    LOGGER.log(Level.WARNING, "Error during drop index for Unique Constraint {0} in table {1}", new Object[]{ukName,tableName}); //No I18N
            }

            String triggerName = tableName+"_"+ukName; //No I18N
            String dropTriggerSql = SQL_GENERATOR.getSQLForDeleteTrigger(triggerName);
            LOGGER.log(Level.FINER, "Drop trigger SQL is {0}", dropTriggerSql); //No I18N
            DB_ADAPTER.executeAndcheck(stmt, dropTriggerSql);
    }

    /**
     * Converts one table with no listener and no foreign-key handling, so any drop or create
     * failure reaches the caller directly. It throws IllegalArgumentException for a name that is
     * not in the meta-data.
     */
    public static void uniqueConstraintOrTriggerToUniqueIndex(String tableName) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            try (Statement stmt = conn.createStatement()) {
                TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
                if(td == null) {
                    throw new IllegalArgumentException("Given table "+tableName+" is not present in meta-data");
                }
		if(td.isTemplate()) {
		    // The given name may be a template instance name; the template id is worked out from
		    // the template name and the given name, and the definition is rebuilt for that
		    // instance.
		    td = TemplateUtil.createTableDefnForTemplateInstance(td, TemplateUtil.getTemplateInstaceId(td.getTableName(), tableName));
		}
                exeucteDropAndCreate(stmt, td, null, false);
            }
        }
    }

    /**
     * Handles each unique key on its own. A key is skipped if it matches a single-column primary
     * key or its index already exists. When dropAndCreateFK is true, the foreign keys dropped for
     * a key are added back after success, or on failure before the exception is rethrown.
     */
    public static void exeucteDropAndCreate(Statement stmt, TableDefinition td, SchemaChangeListener schemaChangeListener, boolean dropAndCreateFK) throws Exception {
        List<UniqueKeyDefinition> ukList = td.getUniqueKeys();
        if (ukList == null || ukList.isEmpty()) {
            return;
        }

        for (UniqueKeyDefinition ukd : ukList) {
            LOGGER.log(Level.INFO, "Going to create unique index [{0}] for table [{1}]", new Object[] {ukd.getName(), td.getTableName()}); //No I18N
            // A key equal to a single-column primary key is already enforced by the primary key,
            // so no index is made for it.
            if (wasUniqueConstraintCreated(td, ukd)) //already created, as primary keys are also unique constraint
                {
                    LOGGER.log(Level.INFO, "Skipping Unique Index Creation because column {0} participating are same as that of PKs columns", ukd.getColumns()); //No I18N
                    continue;
                }
            //already created
            if (DB_ADAPTER.isUniqueIndexCreated(stmt, td.getTableName(), ukd.getName()))
                {
                    LOGGER.log(Level.INFO, "Skipping Unique Index Creation because already unique index was created"); //No I18N
                    continue;
                }

            // Starts empty so that the restore loops below do nothing when dropAndCreateFK is
            // false.
            List<ForeignKeyDefinition> fkds = Collections.emptyList();
            if (dropAndCreateFK) {
                fkds = getParticipatingFKDs(td, ukd);
                for (ForeignKeyDefinition fk : fkds) {
                    AlterTableQuery atq = new AlterTableQueryImpl(fk.getSlaveTableName());
                    atq.removeForeignKey(fk.getName());
                    LOGGER.log(Level.INFO, "Going to execute :: "+RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq)); //No I18N
                    RelationalAPI.getInstance().alterTable(atq);
                }
            }

            // This try covers the listener's pre-hook, the drop and the index creation; any
            // exception in it restores the dropped foreign keys.
            try {
	    if(schemaChangeListener != null) {
		schemaChangeListener.preInvokeForUniqueKeyRecreation(td.getTableName(), ukd);
	    }
            try {
                // A single nullable column is enforced by a trigger, and possibly an index,
                // instead of a constraint. Every other shape, including multi-column keys, uses a
                // constraint.
                if(ukd.getColumns().size() == 1 && td.getColumnDefinitionByName(ukd.getColumns().get(0)).isNullable()) {
                    dropTriggerForUK(stmt, td.getTableName(), ukd.getName());
                } else {
                    dropUKConstraint(stmt, td.getTableName(), ukd.getName());
                }
            }
		catch(Exception e) {
		    // Without a listener the failure is rethrown. With one, the listener tries to drop the
		    // constraint, and the original exception is rethrown only if the constraint or trigger
		    // is still there.
		    if(schemaChangeListener == null) {
			throw e;
		    }
		    LOGGER.log(Level.SEVERE, "Problem while dropping unique constraint [{0}] for table [{1}]. Invoking handleExceptionForUniqueConstraintDeletion to drop the constraint", new Object[] {ukd.getName(), td.getTableName()}); //No I18N
			schemaChangeListener.handleExceptionOnUniqueConstraintDeletion(td.getTableName(), ukd, e);
		    if(!isUniqueConstraintDropped(stmt, td, ukd)) {
			LOGGER.log(Level.SEVERE, "Unique Constraint or trigger still not dropped from handleExceptionForUniqueConstraintDeletion for {0}.", ukd.getName());
			throw e;
		    }
		}
            try {
                DB_ADAPTER.createUniqueIndex(stmt, td, ukd);
            }
		catch(Exception e) {
		    // Same pattern for creation: the listener's recovery counts as success only if the
		    // index now exists.
		    if(schemaChangeListener == null) {
			throw e;
		    }
                    LOGGER.log(Level.SEVERE, "Problem while creating unique index [{0}] for table [{1}]. Invoking handleExceptionForUniqueIndexCreation for creating unique index.", new Object[] {ukd.getName(), td.getTableName()}); //No I18N
			schemaChangeListener.handleExceptionOnUniqueIndexCreation(td.getTableName(), ukd, e);
		    	if(!DB_ADAPTER.isUniqueIndexCreated(stmt, td.getTableName(), ukd.getName())) {
				LOGGER.log(Level.SEVERE, "Unique Index {0} is not created from handleExceptionForUniqueIndexCreation", ukd.getName());
				throw e;
		    	}
		}
            } catch (Exception e) {
                if (dropAndCreateFK) {
                    try {
                        // Adds back every foreign key dropped for this key.
                        for (ForeignKeyDefinition fk : fkds) {
                            AlterTableQuery atq = new AlterTableQueryImpl(fk.getSlaveTableName());
                            atq.addForeignKey(fk);
                            RelationalAPI.getInstance().alterTable(atq);
                        }
                    } catch (Exception re) {
                        // A failure while restoring is attached to the original exception, so the
                        // original cause is what propagates.
                        e.addSuppressed(re);
                    }
                }
                throw e;
            }

            // On success the foreign keys are recreated from their saved definitions before the
            // next key is handled.
            if (dropAndCreateFK) {
                for (ForeignKeyDefinition fk : fkds) {
                    AlterTableQuery atq = new AlterTableQueryImpl(fk.getSlaveTableName());
                    atq.addForeignKey(fk);
                    LOGGER.log(Level.INFO, "Going to execute :: "+RelationalAPI.getInstance().getDBAdapter().getSQLGenerator().getSQLForAlterTable(atq)); //No I18N
                    RelationalAPI.getInstance().alterTable(atq);
                }
            }
        }
    }

    /**
     * Returns true only when the key and the primary key each have exactly one column with the
     * same name, compared case-sensitively. For example, UK [ID] and PK [ID] give true, while UK
     * [A,B] and PK [A,B] give false.
     */
    private static boolean wasUniqueConstraintCreated(TableDefinition td, UniqueKeyDefinition ukd) {
        List<String> ukColumns = ukd.getColumns();
        List<String> pkColumns = td.getPrimaryKey().getColumnList();

        if (ukColumns.size() == 1 && pkColumns.size() == 1) {
            return ukColumns.get(0).equals(pkColumns.get(0));
        }
        return false;
    }

	/**
	 * Lists every table in the database and looks at tables with more than one referring foreign
	 * key. If any of those keys is self-referencing with constraint value 1 or 2, the table's
	 * trigger is rebuilt from all of its referring foreign keys.
	 */
	public static void recreateSelfRefFKTriggers() throws Exception {
		if(DB_ADAPTER != null && SQL_GENERATOR != null){
			List tables;
			try (Connection conn = getRelationalAPI().getConnection()) {
				// The connection is closed right after listing, before any trigger work.
				tables = DB_ADAPTER.getTables(conn, null);
			}
			if(tables != null && !tables.isEmpty()) {
				for (Object table : tables) {
				    String tableName = (String) table;
				    List<ForeignKeyDefinition> fkds = getReferringFKDefs(tableName);
				    if (fkds != null && !fkds.isEmpty() && fkds.size() > 1) {
					for (ForeignKeyDefinition fkd : fkds) {
					    // constraint values 1 and 2 on a self-referencing FK need the trigger
					    if ((fkd.getConstraints() == 1 || fkd.getConstraints() == 2) && fkd.getSlaveTableName().equals(fkd.getMasterTableName())){
						// One rebuild covers all of the table's foreign keys, so the loop stops at
						// the first match.
						recreateTrigger(tableName, fkds);
						break;
					    }
					}
				    }
				}
			}
		}
	}

	/**
	 * Initializes RelationalAPI from SERVER_HOME/conf when no instance exists yet.
	 */
	private static RelationalAPI getRelationalAPI() throws Exception{
		if(RelationalAPI.getInstance()==null){
			PersistenceInitializer.initializeRelationalAPI(Paths.get(AppResources.SERVER_HOME,"conf").toString());
		}
		return RelationalAPI.getInstance();
	}

	/**
	 * Returns a copy of the referring foreign keys with the first self-referencing one moved to
	 * the end. For example, [A->T, T->T, B->T] becomes [A->T, B->T, T->T]. A MetaDataException is
	 * wrapped in an unchecked exception so it can be used inside the loop.
	 */
	private static List<ForeignKeyDefinition> getReferringFKDefs(String tableName) {
		try {
			List<ForeignKeyDefinition> refFKs = MetaDataUtil.getReferringForeignKeyDefinitions(tableName);
			List<ForeignKeyDefinition> fkds = new ArrayList<>();
			if (refFKs != null && !refFKs.isEmpty()) {
				fkds.addAll(refFKs);
				ForeignKeyDefinition selfRef = refFKs.stream().filter(fd -> fd.getSlaveTableName().equals(tableName)).findFirst().orElse(null);
				if (selfRef != null) {
					fkds.remove(selfRef);
					fkds.add(selfRef);
				}
			}
			return fkds;
		} catch (MetaDataException mde) {
			throw new RuntimeException("Exception occurred while fetching the referring FKDefinitions for the tableName :: ["+tableName+"]",mde);
		}
	}

	/**
	 * Drops the table's trigger and creates it again from the given foreign keys, in list order,
	 * on its own connection. An empty list leaves the trigger as it is.
	 */
	public static void recreateTrigger(String tableName,List<ForeignKeyDefinition> fkds) throws Exception {
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			try (Statement stmt = connection.createStatement()) {
				if (!fkds.isEmpty()) {
					String dropTriggerSQL = SQL_GENERATOR.getSQLForDeleteTrigger(SQL_GENERATOR.getTriggerName(tableName));
					LOGGER.log(Level.FINE, "Drop trigger SQL is : {0}", dropTriggerSQL);
					DB_ADAPTER.execute(stmt, dropTriggerSQL);
					String createTriggerSQL = SQL_GENERATOR.getSQLForCreateTrigger(tableName, fkds);
					LOGGER.log(Level.FINE, "Create trigger SQL constructed is : {0}", createTriggerSQL);
					DB_ADAPTER.execute(stmt, createTriggerSQL);
				}
			}
		}
	}
}
