// Stand-in for the framework's SQLGenerator: only the members this code calls.
package com.adventnet.db.adapter;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.ds.query.AlterTableQuery;

import java.util.ArrayList;
import java.util.List;

/** The SQL text of schema changes, for PostgreSQL; MssqlSQLGenerator gives SQL Server's. */
public class SQLGenerator {

    public String getDBSpecificTableName(String tableName) {
        return RelationalAPI.checkName(tableName);
    }

    public String getDBSpecificColumnName(String columnName) {
        return RelationalAPI.checkName(columnName);
    }

    /** The database type of the column: VARCHAR(n) (or TEXT without a length) for CHAR and NCHAR. */
    public String getDBDataType(ColumnDefinition cd) {
        switch (cd.getDataType()) {
            case "CHAR":
            case "NCHAR":
                return cd.getMaxLength() > 0 ? "VARCHAR(" + cd.getMaxLength() + ")" : "TEXT";
            default:
                return RelationalAPI.checkName(cd.getDataType());
        }
    }

    /** The statements of the change, separated by ";\n". */
    public String getSQLForAlterTable(AlterTableQuery query) {
        String table = getDBSpecificTableName(query.getTableName());
        List<String> sql = new ArrayList<>();
        for (Object[] op : query.getOperations()) {
            String kind = (String) op[0];
            switch (kind) {
                case AlterTableQuery.MODIFY_COLUMN:
                    sql.add(modifyColumn(table, (ColumnDefinition) op[2]));
                    break;
                case AlterTableQuery.ADD_COLUMN:
                    ColumnDefinition added = (ColumnDefinition) op[2];
                    sql.add("ALTER TABLE " + table + " ADD COLUMN " + getDBSpecificColumnName(added.getColumnName()) + " " + getDBDataType(added)
                            + (added.isNullable() ? "" : " NOT NULL"));
                    break;
                case AlterTableQuery.REMOVE_COLUMN:
                    sql.add("ALTER TABLE " + table + " DROP COLUMN " + getDBSpecificColumnName((String) op[1]));
                    break;
                case AlterTableQuery.REMOVE_UNIQUE_KEY:
                case AlterTableQuery.REMOVE_FOREIGN_KEY:
                    sql.add("ALTER TABLE " + table + " DROP CONSTRAINT " + RelationalAPI.checkName((String) op[1]));
                    break;
                case AlterTableQuery.ADD_UNIQUE_KEY:
                    UniqueKeyDefinition ukd = (UniqueKeyDefinition) op[2];
                    sql.add("ALTER TABLE " + table + " ADD CONSTRAINT " + RelationalAPI.checkName(ukd.getName()) + " UNIQUE (" + columns(ukd.getColumns()) + ")");
                    break;
                case AlterTableQuery.ADD_FOREIGN_KEY:
                    ForeignKeyDefinition fk = (ForeignKeyDefinition) op[2];
                    String[] rules = {"", " ON DELETE CASCADE", " ON DELETE SET NULL", " ON DELETE SET DEFAULT"};
                    sql.add("ALTER TABLE " + table + " ADD CONSTRAINT " + RelationalAPI.checkName(fk.getName()) + " FOREIGN KEY (" + columns(fk.childColumnNames())
                            + ") REFERENCES " + getDBSpecificTableName(fk.getMasterTableName()) + " (" + columns(fk.getFkRefColumns()) + ")" + rules[fk.getConstraints()]);
                    break;
                case AlterTableQuery.ADD_INDEX:
                    IndexDefinition idx = (IndexDefinition) op[2];
                    sql.add("CREATE INDEX " + RelationalAPI.checkName(idx.getName()) + " ON " + table + " (" + columns(idx.getColumns()) + ")");
                    break;
                default:
                    sql.add(dropIndex(table, (String) op[1]));
            }
        }
        return String.join(";\n", sql);
    }

    protected String modifyColumn(String table, ColumnDefinition cd) {
        String column = "ALTER COLUMN " + getDBSpecificColumnName(cd.getColumnName());
        Object def = cd.getDefaultValue();
        return "ALTER TABLE " + table + " " + column + " TYPE " + getDBDataType(cd) + ", " + column
                + (def == null ? " DROP DEFAULT" : " SET DEFAULT " + literal(def)) + ", " + column + (cd.isNullable() ? " DROP NOT NULL" : " SET NOT NULL");
    }

    protected String dropIndex(String table, String indexName) {
        return "DROP INDEX " + RelationalAPI.checkName(indexName);
    }

    protected String columns(List<String> names) {
        List<String> cols = new ArrayList<>();
        for (String name : names) {
            cols.add(getDBSpecificColumnName(name));
        }
        return String.join(", ", cols);
    }

    /** A value as an SQL literal (DDL takes no parameters). */
    protected static String literal(Object value) {
        return (value instanceof Number || value instanceof Boolean) ? value.toString() : "'" + value.toString().replace("'", "''") + "'";
    }
}
