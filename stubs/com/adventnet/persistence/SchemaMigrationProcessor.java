// Stand-in for the persistence framework's schema migration step of an upgrade: only what runs this code's steps.
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.update.state.StateKeeper;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The framework's part of an upgrade that brings the database schema in line, run by the update
 * manager after a patch: the UVHValues unique keys under their meta names, unique keys that
 * repeat a primary key removed, and on SQL Server unique keys as filtered unique indexes, the
 * triggers of self-referencing foreign keys and CHAR columns as NCHAR. A step that records a
 * StateKeeper flag runs once. The SchemaChangeListener class is the one the persistence conf names.
 */
public class SchemaMigrationProcessor implements PrePostProcessInterface {
    private static final Logger LOGGER = Logger.getLogger(SchemaMigrationProcessor.class.getName());

    public int install(Properties props) {
        try {
            UpdateManagerUtil.initializeForInstall(props);
            String listener = PersistenceInitializer.getConfigurationValue("SchemaChangeListener");
            if (!StateKeeper.isSet("RECREATE_UK_FOR_UVHVALUES")) {
                UVHValuesCleanUp.recreateUK();
            }
            for (TableDefinition td : MetaDataUtil.getTableDefinitions()) {
                MetaDataCorrector.removePrimaryKeyDuplicatingUniqueKeys(td);
            }
            if (!StateKeeper.isSet("UNIQUE_INDEX_CREATED")) {
                ConstraintHandler.recreateUniqueKeyIfApplicable(listener);
            }
            ConstraintHandler.recreateSelfRefFKTriggers();
            if (!StateKeeper.isSet("CHAR_CONVERTED_TO_NCHAR")) {
                DataTypeHandler.start(listener);
            }
            return 1;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Schema migration failed", e);
            return 9;
        } finally {
            PersistenceInitializer.stopDB();
        }
    }

    /** The schema steps are not undone. */
    public int revert(Properties props) {
        return 1;
    }

    public String getErrorMsg() {
        return null;
    }

    public Object[] getFilesToModify() {
        return null;
    }

    public boolean isFilesToBeBackedUp() {
        return false;
    }
}
