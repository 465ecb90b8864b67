// Stand-in for the persistence framework's default data-dictionary change listener: only the members this code calls.
package com.adventnet.persistence.migration;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterTableQuery;

/**
 * Hears each schema change that a patch's data dictionaries bring: a pre-invoke answering false
 * keeps the change from being made; a failed change goes to handleException, which fails the
 * patch.
 */
public class DefaultDDChangeListener {
    public boolean preInvokeForAlterTable(AlterTableQuery alterTableQuery) throws Exception {
        return true;
    }

    public void postInvokeForAlterTable(AlterTableQuery alterTableQuery) throws Exception {
    }

    public boolean preInvokeForCreateTable(TableDefinition tableDefinition) throws Exception {
        return true;
    }

    public void postInvokeForCreateTable(TableDefinition tableDefinition) throws Exception {
    }

    public boolean preInvokeForDropTable(TableDefinition tableDefinition) throws Exception {
        return true;
    }

    public void postInvokeForDropTable(TableDefinition tableDefinition) throws Exception {
    }

    public void handleExceptionForAlterTable(AlterTableQuery alterTableQuery, Exception e) throws Exception {
        throw e;
    }

    public void handleExceptionForCreateTable(TableDefinition tableDefinition, Exception e) throws Exception {
        throw e;
    }

    public void handleExceptionForDropTable(TableDefinition tableDefinition, Exception e) throws Exception {
        throw e;
    }
}
