/*
 * Stores, removes and detects per-node migration markers in the HADRNodeProperties table for the
 * servers returned by DRConfig.getOtherDC. Adding builds one properties string from four exclude
 * keys and pairs it with an IS_MIGRATION_NEEDED value of "true" for each node. Nodes with no rows
 * of either key get both rows staged in a fresh data object. Other nodes have their rows merged
 * into the data object fetched at the start. Both objects are persisted at the end. Deletion and
 * the existence check filter by the same two keys across all nodes, and every failure is logged
 * and rethrown unchecked.
 */
package com.zoho.mickey.ha.migration;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.zoho.mickey.ha.dr.DRConfig;
import com.zoho.mickey.ha.dr.DRUtil;
import com.zoho.mickey.ha.dr.migration.MigrationAttributes;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility to perform migration operations.
 */
class DRMigrationUtil {

    private static final Logger LOGGER = Logger.getLogger(DRMigrationUtil.class.getName());


    /**
     * Method to add migration properties for DR servers.
     *
     * @param properties — mirror properties.
     */
    protected static void addMigrationEntryForDRSevers(Properties properties) {
        try {
            /* Getting dr server ips */
            DRConfig drConfig = new DRConfig();
            // initialize must run before initializeNodeDetails, which fills in the node data that
            // getOtherDC reads.
            drConfig.initialize();
            drConfig.initializeNodeDetails();
            Set<String> drServers = drConfig.getOtherDC();

            /* Get migration properties */
            String toExclude = properties.getProperty("toExclude", "");
            // A missing key defaults to an empty string.
            String toExcludeFiles = properties.getProperty("toExcludeFiles", "");
            // jre.lock is always prepended. For example, "a.txt" becomes "jre.lock,a.txt", and a
            // missing key becomes "jre.lock," with a trailing comma.
            toExcludeFiles = "jre.lock," + toExcludeFiles;
            String toExcludeInPeer = properties.getProperty("toExcludeInPeer", "");
            String toExcludeFilesInPeer = properties.getProperty("toExcludeFilesInPeer", "");

            /* Generating properties object */
            Properties migrationProps = new Properties();
            // Only these four keys are carried over; any other input keys are dropped. Every node
            // receives the same exclude lists.
            migrationProps.put("toExclude", toExclude);
            migrationProps.put("toExcludeFiles", toExcludeFiles);
            migrationProps.put("toExcludeInPeer", toExcludeInPeer);
            migrationProps.put("toExcludeFilesInPeer", toExcludeFilesInPeer);

            DataObject dataObject = new WritableDataObject();
            // Fetched once for all nodes, filtered by key only. Per-node selection then happens in
            // memory on this object.
            Criteria criteria = new Criteria(new Column("HADRNodeProperties", "KEY"), new Object[] {MigrationAttributes.IS_MIGRATION_NEEDED.name(), MigrationAttributes.MIGRATION_PROPERTIES.name()}, QueryConstants.IN);
            DataObject dob = DataAccess.get("HADRNodeProperties", criteria);
            for (String server : drServers) {
                int nodeID = DRUtil.getNodeID(server);
                Criteria nodeCriteria = new Criteria(new Column("HADRNodeProperties", "NODE_ID"), nodeID , QueryConstants.EQUAL);
                // Filters the already-fetched rows by NODE_ID without another database query. An
                // empty result means the node has neither key.
                DataObject tempDob = dob.getDataObject("HADRNodeProperties", nodeCriteria);

                Row isMigrationNeededRow = new Row("HADRNodeProperties");
                isMigrationNeededRow.set("NODE_ID", nodeID);
                isMigrationNeededRow.set("KEY", MigrationAttributes.IS_MIGRATION_NEEDED.name());
                isMigrationNeededRow.set("VALUE", String.valueOf(true));
                Row migrationPropertiesRow = new Row("HADRNodeProperties");
                migrationPropertiesRow.set("NODE_ID", nodeID);
                migrationPropertiesRow.set("KEY", MigrationAttributes.MIGRATION_PROPERTIES.name());
                // Properties.store always writes a timestamp comment line, so the stored text
                // starts with that line before the key=value pairs.
                migrationPropertiesRow.set("VALUE", propertiesToString(migrationProps));

                // A node having only one of the two keys takes the else branch. There, setValue
                // adds the missing row to dob and updates the existing one.
                if (tempDob.isEmpty()) {
                    dataObject.addRow(isMigrationNeededRow);
                    dataObject.addRow(migrationPropertiesRow);
                } else {
                    setValue(dob, nodeCriteria, isMigrationNeededRow);
                    setValue(dob, nodeCriteria, migrationPropertiesRow);
                }
            }

            /* Updating to persistence. */
            DataAccess.add(dataObject);
            // Follows the insert of rows for nodes that had none. If that insert throws, this
            // update of changed and added rows in dob is skipped.
            DataAccess.update(dob);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occurred while adding migration entry for DR servers.");
            throw new RuntimeException("Exception occurred while adding migration entry for DR servers.", exception);
        }
    }

    /** Sets the value of the node's stored row of the key, or adds the row when the node lacks it. */
    private static void setValue(DataObject dob, Criteria nodeCriteria, Row row) throws Exception {
        // Looks up the single stored row for this node and this row's KEY, for example node 3 with
        // IS_MIGRATION_NEEDED.
        Row stored = dob.getRow("HADRNodeProperties", nodeCriteria.and(new Criteria(new Column("HADRNodeProperties", "KEY"), row.get("KEY"), QueryConstants.EQUAL)));
        if (stored == null) {
            dob.addRow(row);
        } else {
            // Only VALUE changes, because NODE_ID and KEY already match the lookup.
            stored.set("VALUE", row.get("VALUE"));
            dob.updateRow(stored);
        }
    }

    /**
     * Removes both migration keys for every node, not just those returned by getOtherDC.
     */
    protected static void deleteDRMigrationEntries() {
        try {
            Criteria criteria = new Criteria(new Column("HADRNodeProperties", "KEY"), new String[] {MigrationAttributes.IS_MIGRATION_NEEDED.name(), MigrationAttributes.MIGRATION_PROPERTIES.name()}, QueryConstants.IN);
            DataAccess.delete("HADRNodeProperties", criteria);
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occurred while deleting migration entry for DR servers.");
            throw new RuntimeException("Exception occurred while deleting migration entry for DR servers.", exception);
        }
    }

    /**
     * Uses the standard properties text format, which escapes special characters and ends each
     * line with the platform line separator.
     */
    private static String propertiesToString(Properties properties) throws IOException {
        StringWriter writer = new StringWriter();
        properties.store(writer, null);
        return writer.toString();
    }

    /**
     * Returns true as soon as any node has either key, even when its partner row is missing.
     */
    protected static boolean isMigrationPropertiesExists() {
        try {
            Criteria criteria = new Criteria(new Column("HADRNodeProperties", "KEY"), new String[] {MigrationAttributes.IS_MIGRATION_NEEDED.name(), MigrationAttributes.MIGRATION_PROPERTIES.name()}, QueryConstants.IN);
            DataObject dataObject = DataAccess.get("HADRNodeProperties", criteria);
            return !dataObject.isEmpty();
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking migration entry for DR servers.");
            throw new RuntimeException("Exception occurred while checking migration entry for DR servers.", exception);
        }
    }
}
