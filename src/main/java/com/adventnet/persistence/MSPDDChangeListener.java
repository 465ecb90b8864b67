/*
 * Adjusts the inherited schema-change listener for MSP migrations. The constructor reads the old
 * build number and, when MSPMigrationUtil.isSCP is set, converts it to the matching MSP version.
 * Before an alter or drop runs, two named tables are added to the static pending lists declared in
 * SDPDDChangeListener, and false is returned without calling the superclass. All other cases go
 * through the inherited checks, and those lists are shared by every instance.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.calvodex.servicedesk.updatemgr.util.MSPMigrationUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPDDChangeListener extends SDPDDChangeListener{

    private static final String CLASS_NAME = MSPDDChangeListener.class.getName();
    private static Logger logger = Logger.getLogger(CLASS_NAME);
    private MSPMigrationUtil mspMigrationUtil = MSPMigrationUtil.getInstance();

    /**
     * Declaring this again hides the superclass field of the same name, which the superclass
     * constructor fills with the SDP-side value before this constructor runs.
     */
    Integer oldBuildNumber = null;

    /**
     * Initializes the MSPDDChangeListener
     * @throws Exception General Exception
     */
    public MSPDDChangeListener() throws Exception {

        oldBuildNumber = mspMigrationUtil.getOldBuildNumber();

        if (MSPMigrationUtil.isSCP) {
            oldBuildNumber = MSPMigrationUtil.getRespectiveMSPVersion(oldBuildNumber);
        }

        logger.log(Level.INFO, "oldBuildNumber = {0}", oldBuildNumber);
    }

    /**
     * Implementation of Dynamic DDL Execution postInvokeForAlterTable
     * @param alterTableQuery DS object for alter query
     * @throws Exception General Exception
     */
    @Override
    public void postInvokeForAlterTable (AlterTableQuery alterTableQuery) throws Exception{
        super.postInvokeForAlterTable(alterTableQuery);
    }


    /**
     * Implementation of Dynamic DDL Execution preInvokeForAlterTable
     * @param alterTableQuery DS object for alter query
     * @return boolean true/false
     * @throws Exception General Exception
     */
    @Override
    public boolean preInvokeForAlterTable (AlterTableQuery alterTableQuery) throws Exception {

        // Only the first alter operation decides the branch, but the whole query is what gets
        // queued.
        AlterOperation alterOp              = (AlterOperation)alterTableQuery.getAlterOperations().get(0);
        int operation                       = alterOp.getOperationType();
        // Operation type 3 on PortalAccounts, matched ignoring case, is the only alter held back
        // here; every other case still reaches the superclass checks below.
        if(operation == 3) {
            String tableName = alterTableQuery.getTableName();
            if ("PortalAccounts".equalsIgnoreCase(tableName)) {
                pendingAlterTableList.add(alterTableQuery);
                return false;
            }
        }
            return super.preInvokeForAlterTable(alterTableQuery);
    }

    @Override
    public boolean preInvokeForDropTable(TableDefinition tableDefinition) throws Exception {
        // AccountCI is matched ignoring case, and the superclass is never consulted for it.
        if("AccountCI".equalsIgnoreCase(tableDefinition.getTableName())){
            pendingDropTableList.add(tableDefinition);
            return false;
        }
        return super.preInvokeForDropTable(tableDefinition);
    }

    @Override
    public void postInvokeForCreateTable(TableDefinition tableDefinition) throws Exception {
        String tableName = "";
        // A null definition skips the logging and is passed straight on to the superclass.
        if(tableDefinition!=null){
            tableName = tableDefinition.getTableName();
            logger.log(Level.INFO, "MSP Post invoke for create table : {0}", tableName);
        }
        super.postInvokeForCreateTable(tableDefinition);
    }
}
