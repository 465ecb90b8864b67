/*
 * Runs as an update-manager pre/post-process step that deletes orphan rows. install starts the
 * persistence layer in standalone mode from the local conf directory. For each table in a fixed
 * list, plus any named in the sdp.skiptable.val system property, it removes child rows whose
 * foreign key points at a missing parent row. The database is stopped afterwards whether or not
 * the cleanup succeeded, revert does nothing, and the remaining interface methods return fixed
 * values.
 */
package com.calvodex.servicedesk.updatemgr.util;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDCleanUpOrphanEntries implements PrePostProcessInterface
{
    private static final String CLASS_NAME = SDCleanUpOrphanEntries.class.getName();
    private static Logger logger = Logger.getLogger(CLASS_NAME);
    String error;

    /**
     * Returns 1 after a successful cleanup and 9 when it throws. The exception is logged, not
     * rethrown, so the caller learns of the failure only through the code. The finally block stops
     * the database on both paths, and an error while stopping is logged at INFO without changing
     * the result.
     */
    @Override
    public int install(Properties properties)
    {
        try
        {
            removeKnownOrphanEntries();
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exception has occured when installing a patch {0}", ex);
            return 9;
        }
        finally
        {
            try
            {
                UpdateManagerUtil.stopDB();
            }
            catch (Throwable ex)
            {
                logger.log(Level.INFO, "Exception has occured when stopdb", ex);
            }
        }
        return 1;
    }

    /**
     * Attempts no undo and always reports 1.
     */
    @Override
    public int revert(Properties properties)
    {
        return 1;
    }

    @Override
    public String getErrorMsg()
    {
        return error;
    }

    /**
     * Declares no files to modify, while isFilesToBeBackedUp still asks for a backup.
     */
    @Override
    public Object[] getFilesToModify()
    {
        return null;
    }

    @Override
    public boolean isFilesToBeBackedUp()
    {
        return true;
    }

    /**
     * Builds the table list, starts persistence, then cleans each table's foreign keys in list
     * order. A name with no table definition aborts the run with an exception, after the tables
     * earlier in the list have already been cleaned.
     */
    private void removeKnownOrphanEntries() throws Exception
    {
        List knownTables = new ArrayList();
        knownTables.add("RecentItems");
        knownTables.add("AssetRI");
        knownTables.add("ChangeRI");
        knownTables.add("CIRI");
        knownTables.add("ContractRI");
        knownTables.add("ProblemRI");
        knownTables.add("PurchaseOrderRI");
        knownTables.add("PurchaseRequestRI");
        knownTables.add("ReportRI");
        knownTables.add("RequestRI");
        knownTables.add("SolutionRI");
        knownTables.add("WorkStationRI");
        knownTables.add("SwAuditHistory");
        knownTables.add("AuditOperation");
        knownTables.add("PendingUploadRecords");
        knownTables.add("PendingUniquePKModuleRecords");
        knownTables.add("PendingIndexRecords");
        knownTables.add("PendingIndexRecords");
        knownTables.add("CIHistoryDetails");
        knownTables.add("AaaAccSession");
        knownTables.add("AaaAccSessionAudit");
        knownTables.add("AaaAccHttpSession");
        knownTables.add("AaaAccSessionProp");
        knownTables.add("AuditRecord");
        knownTables.add("OperationAuditRecord");
        knownTables.add("AuditResultProperty");
        knownTables.add("AuditResourceProp");
        knownTables.add("AuditOperProperty");

        // Extra table names come from a comma-separated system property, each one trimmed; e.g.
        // "TableA, TableB" adds TableA and TableB. An empty item, as in "a,,b", gives an empty
        // name, which then fails the table lookup.
        String additionalTables = System.getProperty("sdp.skiptable.val");
        if (additionalTables != null)
        {
            String[] strArray = additionalTables.split(",");
            for (int i = 0; i < strArray.length; i++)
            {
                
                knownTables.add(strArray[i].trim());
            }
        }
        
        // These properties and standalone mode are set before SDDataManager.getInstance is called
        // here; that instance supplies the root directory whose conf folder is used to initialize
        // the database.
        System.setProperty("server.dir", "." + File.separator);
        SDDataManager.setStandAlone(true);
        System.setProperty("server.home", "." + File.separator);
        String productHome = SDDataManager.getInstance().getRootDir();
        String confDir = productHome + File.separator + "conf";
        // The database and persistence layer must be up before the loop, which reads table
        // metadata through MetaDataUtil and deletes rows through PersistenceUtil.
        PersistenceInitializer.initializeDB(confDir);
        PersistenceInitializer.initializeMickey(false);
        for (int i = 0; i < knownTables.size(); i++)
        {
            
            String tableName = (String) knownTables.get(i);
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            if (td == null)
            {
                throw new Exception("Given table name in sdp.skiptable.val is invalid: "+tableName);
            }
            // Each foreign key of the table is handled on its own; a self-referencing key, whose
            // master and slave tables are the same, is skipped.
            List fks = td.getForeignKeyList();
            if (fks != null)
            {
                Iterator fkIterator = fks.iterator();
                int noOfRowGotdeleted = 0;
                while (fkIterator.hasNext())
                {
                    
                    ForeignKeyDefinition fkd = (ForeignKeyDefinition) fkIterator.next();
                    String childTableName = fkd.getSlaveTableName();
                    String parentTableName = fkd.getMasterTableName();
                    if (!parentTableName.equals(childTableName))
                    {
                        // removeOrphanRows returns how many slave rows it deleted for this key. A
                        // nonzero count is logged at SEVERE with both table names, and a zero
                        // count logs nothing.
                        noOfRowGotdeleted = PersistenceUtil.removeOrphanRows(fkd);
                        if (noOfRowGotdeleted != 0)
                        {
                            logger.log(Level.SEVERE, "{0} has some Data that are not present in {1}. Number of Entries found and deleted={2}", new Object[]
                            {
                                childTableName, parentTableName, noOfRowGotdeleted
                            });
                        }
                    }
                }
            }
        }
    }
}
