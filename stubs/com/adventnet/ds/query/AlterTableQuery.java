// Stand-in for the persistence framework's AlterTableQuery: only the members this code calls.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;

import java.util.List;

/** Schema changes of one table, each an AlterOperation. */
public interface AlterTableQuery extends Query {
    String getTableName();

    List getAlterOperations();

    void modifyColumn(String columnName, ColumnDefinition columnDefinition);
}
