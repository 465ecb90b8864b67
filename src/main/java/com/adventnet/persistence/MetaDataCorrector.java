/*
 * Removes unique keys that only repeat a table's primary key, from the meta-data and, where the
 * key exists there, from the database. removePrimaryKeyDuplicatingUniqueKeys first collects the
 * duplicate key names. For each one it builds an alter-table query that drops the key.
 * isConstraintPresentInDB checks JDBC index info to decide whether that query really runs SQL or
 * only updates meta-data. On MSSQL, foreign keys that reference the key are dropped before the
 * change and added back after it, and dropUKConstraint issues a raw DROP CONSTRAINT when the key
 * exists as a constraint rather than as a unique index.
 */
package com.adventnet.persistence;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class MetaDataCorrector {
  private static final Logger OUT = Logger.getLogger(MetaDataCorrector.class.getName());

  public static void removePrimaryKeyDuplicatingUniqueKeys(TableDefinition td)
      throws MetaDataException, QueryConstructionException, DataAccessException, SQLException {
    List<UniqueKeyDefinition> ukds = td.getUniqueKeys();
    if (ukds == null) {
      return;
    }
    RelationalAPI rel = RelationalAPI.getInstance();
    DBAdapter dbAdapter = rel.getDBAdapter();
    String dbType = dbAdapter.getDBType();
    List<String> pkColumns = td.getPrimaryKey().getColumnList();
    // List equality depends on order, so primary key [A, B] matches unique key [A, B] but not [B,
    // A].
    List<String> duplicateUKNames =
        ukds
            .stream()
            .filter(ukd -> pkColumns.equals(ukd.getColumns()))
            .map(ukd -> ukd.getName())
            .collect(Collectors.toList());
    // With a composite primary key on Postgres, a unique key defined here with one primary-key
    // column may have several column rows in the stored meta-data, so those rows are compared as
    // well.
    if (dbType.equalsIgnoreCase("postgres") && pkColumns.size() > 1) {
      // Single-column UKs are checked against the UK columns stored in the meta-data tables
      List<String> tableNames = new ArrayList<>();
      tableNames.add("ColumnDetails");
      tableNames.add("TableDetails");
      SelectQuery sq1 =
          QueryConstructor.get(
              tableNames,
              new Criteria(Column.getColumn("TableDetails", "TABLE_NAME"), td.getTableName(),
                  Criteria.EQUAL));
      // All column rows of the table are loaded once, then used in the loop to turn each COLUMN_ID
      // into a column name.
      DataObject columnRows = DataAccess.get(sq1);
      for (UniqueKeyDefinition uk : ukds) {

        if (uk.getColumns().size() == 1 && pkColumns.contains(uk.getColumns().get(0))) {
          tableNames = new ArrayList<>();
          tableNames.add("UniqueKeyDefinition");
          tableNames.add("ConstraintDefinition");
          SelectQuery sq =
              QueryConstructor.get(
                  tableNames,
                  new Criteria(Column.getColumn("ConstraintDefinition", "CONSTRAINT_NAME"),
                      uk.getName(), Criteria.EQUAL));
          DataObject dobj = DataAccess.get(sq);
          // A single stored row means the key has just one column, so it cannot equal a composite
          // primary key.
          if (dobj.size("UniqueKeyDefinition") > 1) {
            Iterator rows = dobj.getRows("UniqueKeyDefinition");
            List<String> ukColumnNames = new ArrayList<>();
            while (rows.hasNext()) {
              Row row = (Row) rows.next();
              Row columnRow =
                  columnRows.getRow(
                      "ColumnDetails",
                      new Criteria(Column.getColumn("ColumnDetails", "COLUMN_ID"),
                          row.get("COLUMN_ID"), Criteria.EQUAL));
              String columnName = (String) columnRow.get("COLUMN_NAME");
              ukColumnNames.add(columnName);
            }
            // Checking containment both ways compares the names as sets and ignores order; e.g.
            // stored columns [B, A] match primary key [A, B].
            if (ukColumnNames.containsAll(pkColumns) && pkColumns.containsAll(ukColumnNames)) {
              duplicateUKNames.add(uk.getName());
            }
          }
        }
      }
    }
    for (String ukName : duplicateUKNames)
    {
      OUT
          .log(
              Level.INFO,
              "Going to remove entry for Unique-key \"{0}\".\"{1}\" from meta-data cache and from meta-data table entry in DB, as it is duplicate of primary-key of table.",
              new Object[] {td.getTableName(), ukName});
      AlterTableQuery atq = new AlterTableQueryImpl(td.getTableName());
      atq.removeUniqueKey(ukName);
      // When this is false, the alter query only changes meta-data, because there is nothing to
      // drop in the database.
      boolean isConstraintPresentInDB = isConstraintPresentInDB(td.getTableName(), ukName);
      List<ForeignKeyDefinition> list1 = new ArrayList<ForeignKeyDefinition>();
      if (dbType.equalsIgnoreCase("mssql")) {
        if (isConstraintPresentInDB) {
          // Foreign keys whose referenced columns equal the key's columns as a set are collected,
          // dropped before the key goes and added back once it is gone.
          List list = MetaDataUtil.getReferringForeignKeyDefinitions(td.getTableName());
          if (list != null && !list.isEmpty()) {
            for (Object obj : list) {
              ForeignKeyDefinition fdk = (ForeignKeyDefinition) obj;

              List<String> uniqueColumnName =
                  td.getUniqueKeyDefinitionByName(ukName).getColumns();
              if (fdk.getFkRefColumns().containsAll(uniqueColumnName)
                  && uniqueColumnName.containsAll(fdk.getFkRefColumns())) {
                list1.add(fdk);
              }
            }
          }
          for (ForeignKeyDefinition fkd : list1) {
            String fkName = fkd.getName();
            String tableName = fkd.childTableName();

            AlterTableQuery alter = new AlterTableQueryImpl(tableName);
            alter.removeForeignKey(fkName);
            DataAccess.alterTable(alter);
          }
          try (Connection c = rel.getConnection();
              Statement st = c.createStatement()) {
            // If the key is not a unique index, it is dropped as a UNIQUE constraint by direct
            // SQL, and the alter query is set not to execute, so only meta-data changes.
            if (!((MssqlDBAdapter) dbAdapter).isUniqueIndexCreated(st, td.getTableName(), ukName)) {
              OUT.log(Level.INFO,
                  "Constraint present in DB as UNIQUE constraint. " + "So, executing direct query to remove it."); // No I18N
              /* To remove constraint present in DB as UNIQUE */
              dropUKConstraint(st, td.getTableName(), ukName, dbAdapter,
                  dbAdapter.getSQLGenerator());
              atq.setIsExecutable(false);
            }
          }
        } else {
          // The key is absent from the database here; for a single nullable column, the trigger
          // tied to the key is dropped through ConstraintHandler.
          UniqueKeyDefinition uk = td.getUniqueKeyDefinitionByName(ukName);
          if (uk.getColumns().size() == 1) {
            String ukColumnName = (String) uk.getColumns().get(0);
            ColumnDefinition cd = td.getColumnDefinitionByName(ukColumnName);
            if (cd.isNullable()) {
              try (Connection c = rel.getConnection();
                  Statement st = c.createStatement();) {
                ConstraintHandler.dropTriggerForUK(st, td.getTableName(), ukName);
              }
            }
          }
        }
      }
      if (!isConstraintPresentInDB) {
        OUT.log(Level.INFO, "Constraint not present in DB.");
        atq.setIsExecutable(false);
      }
      // Applied for every duplicate key so its meta-data entry is removed; setIsExecutable(false)
      // set above keeps it from running SQL.
      DataAccess.alterTable(atq);

      // list1 is empty unless the constraint was found on MSSQL; its foreign keys are re-added on
      // their child tables.
      if (dbType.equalsIgnoreCase("mssql")) {
        for (ForeignKeyDefinition fkd : list1) {
          String fkName = fkd.getName();
          String tableName = fkd.childTableName();

          AlterTableQuery alter = new AlterTableQueryImpl(tableName);
          alter.addForeignKey(fkd);
          DataAccess.alterTable(alter);
        }
      }
    }
  }

  /**
   * Builds ALTER TABLE with the DB-specific table name and DROP CONSTRAINT, with the key name in
   * double quotes so its case is kept, and runs it through the adapter's executeAndcheck on the
   * caller's statement.
   */
  private static void dropUKConstraint(
      Statement stmt, String tableName, String ukName, DBAdapter adapter, SQLGenerator gen)
      throws SQLException {
    String query =
        "ALTER TABLE " + gen.getDBSpecificTableName(tableName) + " DROP  CONSTRAINT \"" + ukName
            + "\"";
    OUT.log(Level.INFO, "Drop unique constraint sql is :: {0}", query);
    adapter.executeAndcheck(stmt, query);
  }

  /**
   * Returns true when getIndexInfo, asked for unique indexes only with approximate data allowed,
   * lists an INDEX_NAME equal to ukConstraintName ignoring case; returns false otherwise.
   */
  private static boolean isConstraintPresentInDB(String tableName, String ukConstraintName)
      throws SQLException {
    RelationalAPI rel = RelationalAPI.getInstance();
    DBAdapter dbAdapter = rel.getDBAdapter();
    SQLGenerator sqlGen = dbAdapter.getSQLGenerator();
    String dbType = dbAdapter.getDBType();
    try (Connection c = rel.getConnection()) {
      DatabaseMetaData metaData = c.getMetaData();
      // For Postgres DB, the table name should match with that in DB.
      String dbSpecificTableName = tableName;
      if (dbType.equalsIgnoreCase("postgres")) {
        dbSpecificTableName = sqlGen.getDBSpecificTableName(tableName);
        // A name the generator left unchanged is lowercased, matching how Postgres stores unquoted
        // identifiers; e.g. AaaUser becomes aaauser.
        if (dbSpecificTableName.equals(tableName)) {
          dbSpecificTableName = dbSpecificTableName.toLowerCase(Locale.ENGLISH);
        }
      }
      try (ResultSet rs = metaData.getIndexInfo(null, null, dbSpecificTableName, true, true)) // UK's
                                                                                              // are
                                                                                              // unique
      {
        while (rs.next()) {
          String constrintName = rs.getString("INDEX_NAME"); // No I18N
          if (dbType.equalsIgnoreCase("mssql")) {
            // On MSSQL, index-info rows with a null INDEX_NAME, such as table statistics rows, are
            // skipped before the comparison.
            if (constrintName == null) {
              continue;
            }
          }
          if (constrintName.equalsIgnoreCase(ukConstraintName)) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
