// Stand-in for the framework's MssqlSQLGenerator: only the members this code calls.
package com.adventnet.db.adapter.mssql;

import com.adventnet.db.adapter.SQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.QueryConstructionException;

import java.util.ArrayList;
import java.util.List;

/** The SQL Server (T-SQL) text of schema changes, indexes and the delete triggers of foreign keys. */
public class MssqlSQLGenerator extends SQLGenerator {

    public String getDBDataType(ColumnDefinition cd) {
        String size = cd.getMaxLength() > 0 ? "(" + cd.getMaxLength() + ")" : "(MAX)";
        switch (cd.getDataType()) {
            case "CHAR":
                return "VARCHAR" + size;
            case "NCHAR":
                return "NVARCHAR" + size;
            case "INTEGER":
                return "INT";
            case "BOOLEAN":
                return "BIT";
            default:
                return RelationalAPI.checkName(cd.getDataType());
        }
    }

    protected String modifyColumn(String table, ColumnDefinition cd) {
        return "ALTER TABLE " + table + " ALTER COLUMN " + getDBSpecificColumnName(cd.getColumnName()) + " " + getDBDataType(cd)
                + (cd.isNullable() ? " NULL" : " NOT NULL");
    }

    protected String dropIndex(String table, String indexName) {
        return "DROP INDEX " + RelationalAPI.checkName(indexName) + " ON " + table;
    }

    public String getSQLForDropIndex(String tableName, String indexName) throws QueryConstructionException {
        if (indexName == null || !indexName.matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new QueryConstructionException("Not an index name: " + indexName);
        }
        return dropIndex(getDBSpecificTableName(tableName), indexName);
    }

    public String getTriggerName(String tableName) {
        return tableName + "_FK_TRIGGER";
    }

    public String getSQLForDeleteTrigger(String triggerName) {
        return "DROP TRIGGER IF EXISTS " + RelationalAPI.checkName(triggerName);
    }

    public String getDefaultValue(String dataType, Object value, ColumnDefinition cd) {
        return " DEFAULT " + literal(value);
    }

    /**
     * An INSTEAD OF DELETE trigger that does what SQL Server cannot declare on these keys: for each
     * referring key, in order, deletes (constraints 1) or clears (2) the referring rows, then deletes the rows.
     */
    public String getSQLForCreateTrigger(String tableName, List<ForeignKeyDefinition> fkds) throws Exception {
        String table = getDBSpecificTableName(tableName);
        StringBuilder sql = new StringBuilder("CREATE TRIGGER " + getTriggerName(tableName) + " ON " + table + " INSTEAD OF DELETE AS BEGIN\n");
        for (ForeignKeyDefinition fk : fkds) {
            String child = getDBSpecificTableName(fk.getSlaveTableName());
            String match = match("deleted", fk.getFkRefColumns(), child, fk.childColumnNames());
            if (fk.getConstraints() == 1) {
                sql.append("DELETE FROM ").append(child).append(" WHERE ").append(match).append(";\n");
            } else if (fk.getConstraints() == 2) {
                List<String> sets = new ArrayList<>();
                for (String column : fk.childColumnNames()) {
                    sets.add(getDBSpecificColumnName(column) + " = NULL");
                }
                sql.append("UPDATE ").append(child).append(" SET ").append(String.join(", ", sets)).append(" WHERE ").append(match).append(";\n");
            }
        }
        List<String> pk = MetaDataUtil.getTableDefinitionByName(tableName).getPrimaryKey().getColumnList();
        sql.append("DELETE FROM ").append(table).append(" WHERE ").append(match("deleted", pk, table, pk)).append(";\nEND");
        return sql.toString();
    }

    private String match(String from, List<String> fromColumns, String table, List<String> columns) {
        List<String> pairs = new ArrayList<>();
        for (int i = 0; i < columns.size(); i++) {
            pairs.add(from + "." + getDBSpecificColumnName(fromColumns.get(i)) + " = " + table + "." + getDBSpecificColumnName(columns.get(i)));
        }
        return "EXISTS (SELECT 1 FROM " + from + " WHERE " + String.join(" AND ", pairs) + ")";
    }
}
