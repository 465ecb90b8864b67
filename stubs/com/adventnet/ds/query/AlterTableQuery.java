// Stand-in for the persistence framework's AlterTableQuery: only the members this code calls.
package com.adventnet.ds.query;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.util.List;

/** A schema change of one table; one not executable changes the meta-data only. */
public interface AlterTableQuery extends Query {
    String MODIFY_COLUMN = "MODIFY_COLUMN";
    String REMOVE_UNIQUE_KEY = "REMOVE_UNIQUE_KEY";
    String ADD_UNIQUE_KEY = "ADD_UNIQUE_KEY";
    String REMOVE_FOREIGN_KEY = "REMOVE_FOREIGN_KEY";
    String ADD_FOREIGN_KEY = "ADD_FOREIGN_KEY";
    String ADD_INDEX = "ADD_INDEX";
    String DROP_INDEX = "DROP_INDEX";
    String ADD_COLUMN = "ADD_COLUMN";
    String REMOVE_COLUMN = "REMOVE_COLUMN";

    void modifyColumn(String columnName, ColumnDefinition cd);

    void modifyDynamicColumn(String columnName, ColumnDefinition cd);

    void removeUniqueKey(String name);

    void addUniqueKey(UniqueKeyDefinition ukd);

    void removeForeignKey(String name);

    void addForeignKey(ForeignKeyDefinition fkd);

    void addIndex(IndexDefinition idx);

    void dropIndex(String name);

    void setIsExecutable(boolean executable);

    boolean isExecutable();

    String getTableName();

    /** The changes in order: {kind, name, definition}. */
    List<Object[]> getOperations();

    /** The changes in order, as AlterOperations. */
    List getAlterOperations();
}
