package com.calvodex.servicedesk.updatemgr.util;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommonMigrationUtil extends BaseMigrationUtil {

    private static Logger logger = Logger.getLogger(CommonMigrationUtil.class.getName());

    /**
     * Each index is added in its own try block, so a failure on SwAuditHistory does not stop the
     * HwAuditHistory index.
     */
    public void addingIndexToAuditHistoryColumns() {

        // Adding index in AUDITID for SwAuditHistory
        try {
            CustomModuleUtil.addIndexColumn("SwAuditHistory", "AUDITID");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occured during addingIndexToAuditHistoryColumns in SwAuditHistory table");
            e.printStackTrace();
        }

        // Adding index in AUDITID for HwAuditHistory
        try {
            CustomModuleUtil.addIndexColumn("HwAuditHistory", "AUDITID");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error Occured during addingIndexToAuditHistoryColumns in HwAuditHistory table");
            e.printStackTrace();
        }
    }

    public void sectionHandlingForITandNonITProductTypes() {
        // The current helpdesk is saved and restored in finally, so the thread keeps its earlier
        // helpdesk even when a layout step throws. Both steps run under the default helpdesk.
        Long oldHelpdesk = MDHThreadLocal.getHelpdesk();
        try {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            nonITProductTypeLayout();
            itProductTypeLayout();
        } finally {
            MDHThreadLocal.setHelpdeskId(oldHelpdesk);
        }
    }

    private void nonITProductTypeLayout() {
        // Every exception is logged and swallowed here, so a failed Non-IT cleanup does not stop
        // the caller from going on to the next step.
        try {
            logger.log(Level.INFO, "Starting Non-IT Product Type Layout cleanup");

            List<Long> nonITProductTypeIDs = fetchMigratedNonITProductTypeIDs();
            logger.log(Level.INFO, "Found " + nonITProductTypeIDs.size() + " Non-IT Product Types");

            if (!nonITProductTypeIDs.isEmpty()) {
                // The returned mappingDO is the one fetched for these entities before the network
                // adapter rows were deleted from it. removeSNMPSections reads its section IDs from
                // that same object, so this call must come first.
                DataObject mappingDO = removeNetworkAdapterMappings(nonITProductTypeIDs);
                removeSNMPSections(mappingDO);
                removeNetworkAdapterSubEntityMappings(nonITProductTypeIDs);
            }
            logger.log(Level.INFO, "Non-IT Product Type Layout cleanup completed successfully");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while Non-IT Product Type Layout cleanup", e);
        }
    }

    private List<Long> fetchMigratedNonITProductTypeIDs() throws Exception {
        SelectQueryImpl componentTypeSelectQuery = new SelectQueryImpl(new Table("ComponentType"));
        componentTypeSelectQuery.addSelectColumn(Column.getColumn("ComponentType", "*"));
        // The criteria from buildNonITCriteria filter on ResourceType and ResourceCategory
        // columns, so both joins must be on the query.
        addComponentTypeJoins(componentTypeSelectQuery);

        Criteria criteria = buildNonITCriteria();
        componentTypeSelectQuery.setCriteria(criteria);

        DataObject componentTypeDO = DataAccessUtil.getInstance().get(componentTypeSelectQuery);
        List<Long> nonITProductTypeIDs = extractComponentTypeIDs(componentTypeDO);
        return nonITProductTypeIDs;
    }

    private void addComponentTypeJoins(SelectQueryImpl query) {
        Join resourceTypeJoin = new Join("ComponentType", "ResourceType", new String[]{"RESOURCETYPEID"},
                new String[]{"RESOURCETYPEID"}, 1);
        Join resourceCategoryJoin = new Join("ComponentType", "ResourceCategory", new String[]{"RESOURCECATEGORYID"},
                new String[]{"RESOURCECATEGORYID"}, 1);

        query.addJoin(resourceTypeJoin);
        query.addJoin(resourceCategoryJoin);
    }

    public void showMsgForO365() throws Exception {
        SelectQueryImpl accountId = new SelectQueryImpl(new Table("O365Account"));
        accountId.addSelectColumn(new Column("O365Account", "ACCOUNTID"));
        DataObject dobj = DataAccess.get(accountId);

        // The message is shown only when at least one O365Account row exists.
        if (dobj != null && dobj.containsTable("O365Account")) {
            showMessage("We are migrating to Microsoft Graph API for Microsoft 365 integration due to the retirement of "
                            + "MSOnline Module.",
                    "showMessageDialog", "Microsoft 365 over Graph API");
        }
    }

    public void removeO365OldDependencies() throws Exception {
        SelectQueryImpl accountId = new SelectQueryImpl(new Table("O365Account"));
        accountId.addSelectColumn(new Column("O365Account", "ACCOUNTID"));
        ArrayList<Long> accIds = new ArrayList<Long>();
        DataObject dobj = DataAccess.get(accountId);

        if (dobj != null && dobj.containsTable("O365Account")) {
            Iterator itr = dobj.getRows("O365Account");
            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                Long acc = (Long) row.get("ACCOUNTID");
                accIds.add(acc);
            }
        }

        DeleteQuery deleteQuery = new DeleteQueryImpl("Credentials");
        // The collected ACCOUNTID values are matched directly against CREDENTIALID, so the account
        // IDs must be read before this delete runs.
        deleteQuery.setCriteria(new Criteria(Column.getColumn("Credentials", "CREDENTIALID"), accIds.toArray(), 8));
        DataAccess.delete(deleteQuery);

        DeleteQuery deleteGlobalConfig = new DeleteQueryImpl("GlobalConfig");
        deleteGlobalConfig.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "O365PrerequisiteCheck", 0, false));
        DataAccess.delete(deleteGlobalConfig);

        DeleteQuery deleteProtocol = new DeleteQueryImpl("Protocols");
        deleteProtocol.setCriteria(new Criteria(Column.getColumn("Protocols", "PROTOCOLNAME"), "Office 365", 0, false));
        DataAccess.delete(deleteProtocol);

        DeleteQuery deleteUVHProtocol = new DeleteQueryImpl("UVHValues");
        deleteUVHProtocol.setCriteria(new Criteria(Column.getColumn("UVHValues", "PATTERN"), "Protocols:protocolid:9", 0, false));
        DataAccess.delete(deleteUVHProtocol);

        DeleteQuery deleteUVHLicenseSKU = new DeleteQueryImpl("UVHValues");
        // Unlike the exact-match deletes above, this one uses a different comparison on a pattern
        // prefix, to cover the UVHValues rows for O365 license SKUs.
        deleteUVHLicenseSKU.setCriteria(new Criteria(Column.getColumn("UVHValues", "PATTERN"), "O365LicenseSKU:skuid:", 12, false));
        DataAccess.delete(deleteUVHLicenseSKU);

        // The log file is looked up under the logs folder of the process working directory.
        String filePath = System.getProperty("user.dir") + File.separator + "logs" + File.separator + "O365Logs.txt";
        File file = new File(filePath);
        if (file.exists()) {
            try {
                file.delete();
                logger.log(Level.INFO, "O365Logs File deleted successfully.");
            } catch (Exception e) {
                logger.log(Level.INFO, "O365Logs Failed to delete the file.{0}", new String[]{filePath});
                e.printStackTrace();
            }
        } else {
            logger.log(Level.INFO, "O365Logs File not found. {0}", new String[]{filePath});
        }

        // Collections.max throws on an empty list, so the sequence update is skipped when no
        // accounts were read.
        if (!accIds.isEmpty() && accIds != null) {
            logger.log(Level.INFO, "Started Updating SeqGenState and SdSeqGenState Table");
            String seqName = "O365Account.ACCOUNTID";

            try {
                Long accountMax = Collections.max(accIds);
                SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("SeqGenState"));
                sql.addSelectColumn(Column.getColumn("SeqGenState", "*"));
                Criteria cri = new Criteria(Column.getColumn("SeqGenState", "SEQNAME"), seqName, 0);
                sql.setCriteria(cri);
                DataObject seqGenDO = DataAccessUtil.getInstance().get(sql);
                if (!seqGenDO.isEmpty() && seqGenDO.containsTable("SeqGenState")) {
                    Row r = seqGenDO.getRow("SeqGenState", cri);
                    logger.log(Level.INFO, "Existing SeqGenState batchend for O365Account {0}", new Long[]{r.getLong("CURRENTBATCHEND")});
                    // The row is only raised, never lowered; a batch end equal to accountMax is
                    // left unchanged.
                    if (r.getLong("CURRENTBATCHEND") < accountMax) {
                        // Rounds up to the next multiple of 300 that is strictly above the highest
                        // account ID, e.g. 450 gives 750 / 300 * 300 = 600 and 600 gives 900. The
                        // batch end therefore always lands past every existing ACCOUNTID.
                        r.set("CURRENTBATCHEND", ((accountMax + 300L) / 300L) * 300L);//nosonar
                        seqGenDO.updateRow(r);
                        logger.log(Level.INFO, "Updated SeqGenState batchend for O365Account {0}", new Long[]{r.getLong("CURRENTBATCHEND")});
                        ResourcesUtil.getInstance().update(seqGenDO);
                    }
                } else {//nosonar
                    logger.log(Level.INFO, "No SeqGenState Row for O365Account");
                    Row r = new Row("SeqGenState");
                    r.set("SEQNAME", seqName);
                    r.set("CURRENTBATCHEND", ((accountMax + 300L) / 300L) * 300L);//nosonar
                    seqGenDO.addRow(r);
                    logger.log(Level.INFO, "Inserted SeqGenState Row with batchend for O365Account {0}", new Long[]{r.getLong("CURRENTBATCHEND")});
                    ResourcesUtil.getInstance().add(seqGenDO);
                }
                logger.log(Level.INFO, "Completed Updating SeqGenState and SdSeqGenState Table");
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception is getting while update O365Account {0}", ex);
            }
        }
    }

    public void skipActionInfoForM365(XmlChangeNotifyObject doXmlObject, String fileName, int operation, List<String> patterns) throws Exception {
        try {
            logger.log(Level.INFO, "Inside method of skipActionInfoFromDO-Patterns : fileName : {0} ; operation : {1} ; ", new Object[]{fileName, operation});
            DataObject diffDO = (WritableDataObject) doXmlObject.getXMLDiffDO();
            logger.log(Level.INFO, "DO Before Skipping : {0};", new Object[]{doXmlObject.getXMLDiffDO()});
            List<String> tableList = new ArrayList<>();
            Criteria con = new Criteria(Column.getColumn("UVHValues", "PATTERN"), patterns.toArray(), 8);
            Iterator<Row> iter = diffDO.getRows("UVHValues", con);
            while (iter.hasNext()) {
                Row row = iter.next();
                tableList.add(MetaDataUtil.getDefinedTableName(row.getString("TABLE_NAME")));
            }
            // Only operation 3 removes actions; for any other operation the method only logs.
            if (operation == 3) {
                logger.log(Level.INFO, "Skipping Delete For : fileName : {0};", new Object[]{fileName});
                // getActionsFor is called on WritableDataObject, so getXMLDiffDO must return that
                // type, or the cast above throws.
                Map<?, ?> tableNameVsActionInfo = ((WritableDataObject) diffDO).getActionsFor("delete");
                if (tableNameVsActionInfo == null) {
                    logger.log(Level.INFO, "tableNameVsActionInfo is null");
                    return;
                }
                ArrayList<?> uvhValuesActionInfo = (ArrayList<?>) tableNameVsActionInfo.get("UVHValues");
                if (uvhValuesActionInfo != null) {
                    Iterator<?> itr = uvhValuesActionInfo.iterator();
                    String tableName = null;
                    // For each UVHValues delete action, this looks up the delete actions of the
                    // table it names. It removes the first one whose generated column equals
                    // GENVALUES, and only when the action's PATTERN is in patterns.
                    while (itr.hasNext()) {
                        ActionInfo actionInfo = (ActionInfo) itr.next();
                        tableName = MetaDataUtil.getDefinedTableName((String) actionInfo.getValue().get("TABLE_NAME"));
                        ArrayList<?> TableActionInfo = (ArrayList<?>) tableNameVsActionInfo.get(tableName);
                        if (TableActionInfo != null) {
                            Iterator<?> iterator = TableActionInfo.iterator();
                            while (iterator.hasNext()) {
                                ActionInfo table_info = (ActionInfo) iterator.next();
                                String columnName = MetaDataUtil.getDefinedColumnName(tableName, (String) actionInfo.getValue().get("COLUMN_NAME"));
                                Long genValue = (Long) actionInfo.getValue().get("GENVALUES");
                                if (patterns.contains(actionInfo.getValue().get("PATTERN")) && (table_info.getValue().get(columnName)).equals(genValue)) {
                                    // Both actions are removed through their own iterators so the
                                    // two walks can go on without a concurrent modification error.
                                    // The break ends the inner walk after a single match.
                                    itr.remove();
                                    iterator.remove();
                                    logger.log(Level.INFO, "Pattern : {0} with genvalue : {1} is skipped", new Object[]{actionInfo.getValue().get("PATTERN"), genValue});
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            logger.log(Level.INFO, "DO After Skipping : {0};", new Object[]{doXmlObject.getXMLDiffDO()});
            logger.log(Level.INFO, "skipActionInfoFromDO-Pattern Executed");
            return;
        } catch (Exception e) {
            logger.log(Level.INFO, "Error In skipActionInfoFromDO-Pattern");
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * All four conditions are ANDed, so a product type must match every one of them to be cleaned
     * up.
     */
    private Criteria buildNonITCriteria() {
        Criteria resourceTypeCriteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset", 0);
        Criteria resourceCategoryCriteria = new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"), "Non-IT", 0);
        Criteria isCustomProductTypeCriteria = new Criteria(Column.getColumn("ComponentType", "INTERNALNAME"), null, 0);
        Criteria isMigratedProductType = new Criteria(Column.getColumn("ComponentType", "OLD_COMPONENTTYPE_ID"), null, 1);

        return resourceTypeCriteria
                .and(resourceCategoryCriteria)
                .and(isCustomProductTypeCriteria)
                .and(isMigratedProductType);
    }

    private List<Long> extractComponentTypeIDs(DataObject componentTypeDO) {
        List<Long> ids = new ArrayList<>();
        if (componentTypeDO == null || componentTypeDO.isEmpty()) {
            return ids;
        }

        try {
            Iterator<Row> rows = componentTypeDO.getRows("ComponentType");
            while (rows.hasNext()) {
                Row row = rows.next();
                Long id = (Long) row.get("COMPONENTTYPEID");
                if (id != null) {
                    ids.add(id);
                }
            }
        } catch (DataAccessException e) {
            throw new RuntimeException(e);
        }
        return ids;
    }

    private DataObject removeNetworkAdapterMappings(List<Long> entityIDs) throws Exception {
        // Fetch layout section mappings of the given entities
        DataObject mappingDO = fetchLayoutSectionMappings(entityIDs);

        // Extract network adapter mapping IDs
        List<Long> networkAdapterMappingIDs = extractNetworkAdapterMappingIDs(mappingDO);

        // Delete mappings
        if (!networkAdapterMappingIDs.isEmpty()) {
            deleteLayoutSectionMappings(mappingDO, networkAdapterMappingIDs);
        } else {
            logger.log(Level.INFO, "No Network Adapter mappings found to remove");
        }

        return mappingDO;
    }

    private DataObject fetchLayoutSectionMappings(List<Long> entityIDs) throws Exception {

        SelectQueryImpl layoutSectionMappingSelectQuery = new SelectQueryImpl(new Table("LayoutSectionMapping"));
        layoutSectionMappingSelectQuery.addJoin(new Join("LayoutSectionMapping", "EntityLayoutMapping", new String[]{"LAYOUT_ID"}, new String[]{"LAYOUT_ID"}, 1));
        layoutSectionMappingSelectQuery.addJoin(new Join("EntityLayoutMapping", "EntityDefinition", new String[]{"ENTITY_ID"}, new String[]{"ENTITY_ID"}, 1));
        layoutSectionMappingSelectQuery.addSelectColumn(Column.getColumn("LayoutSectionMapping", "*"));
        layoutSectionMappingSelectQuery.addSelectColumn(Column.getColumn("EntityLayoutMapping", "*"));
        layoutSectionMappingSelectQuery.addSelectColumn(Column.getColumn("EntityDefinition", "*"));
        // The component type IDs are used as ENTITY_ID values. Mappings are reached through the
        // chain LayoutSectionMapping to EntityLayoutMapping to EntityDefinition.
        Criteria layoutSectionMappingCriteria = new Criteria(Column.getColumn("EntityLayoutMapping", "ENTITY_ID"), entityIDs.toArray(), 8);
        layoutSectionMappingSelectQuery.setCriteria(layoutSectionMappingCriteria);

        DataObject mappingDO = DataAccessUtil.getInstance().get(layoutSectionMappingSelectQuery);
        return mappingDO;
    }

    private List<Long> extractNetworkAdapterMappingIDs(DataObject mappingDO) {
        List<Long> networkAdapterMappingIDs = new ArrayList<>();
        if (mappingDO == null || mappingDO.isEmpty()) {
            return networkAdapterMappingIDs;
        }

        try {
            Iterator<Row> layoutSectionMappingRows = mappingDO.getRows("LayoutSectionMapping");
            while (layoutSectionMappingRows.hasNext()) {
                Row layoutSectionMappingRow = layoutSectionMappingRows.next();

                if (isNetworkAdapterReferrer(layoutSectionMappingRow)) {
                    Long networkAdapterMappingID = (Long) layoutSectionMappingRow.get("SECTION_MAPPING_ID");
                    if (networkAdapterMappingID != null) {
                        networkAdapterMappingIDs.add(networkAdapterMappingID);
                    }
                }
            }
        } catch (DataAccessException e) {
            throw new RuntimeException(e);
        }
        return networkAdapterMappingIDs;
    }

    private boolean isNetworkAdapterReferrer(Row row) {
        if (row == null) {
            return false;
        }
        Object referrer = row.get("REFERRER");
        // The match ignores case, and a missing REFERRER never counts as a network adapter
        // mapping.
        return referrer != null && "network_adapters".equalsIgnoreCase(referrer.toString());
    }

    private void deleteLayoutSectionMappings(DataObject mappingDO, List<Long> mappingIDs) throws Exception {
        if (mappingDO == null || mappingIDs == null || mappingIDs.isEmpty()) {
            return;
        }

        // The rows are deleted inside the fetched DataObject first, and the following update
        // writes that change to the database.
        Criteria deleteCriteria = new Criteria(Column.getColumn("LayoutSectionMapping", "SECTION_MAPPING_ID"), mappingIDs.toArray(), 8);
        mappingDO.deleteRows("LayoutSectionMapping", deleteCriteria);
        DataAccessUtil.getInstance().update(mappingDO);
    }

    private void removeSNMPSections(DataObject mappingDO) throws Exception {
        // Extract all section IDs
        List<Long> sectionIDs = extractAllSectionIDs(mappingDO);

        if (!sectionIDs.isEmpty()) {
            // Fetch and process sections
            DataObject sectionConfigDO = fetchSectionConfigs(sectionIDs);
            List<Long> snmpSectionIDs = extractSNMPSectionIDsFromDO(sectionConfigDO);

            if (!snmpSectionIDs.isEmpty()) {
                deleteSNMPSections(snmpSectionIDs, sectionConfigDO);
            }
        }
    }

    private List<Long> extractAllSectionIDs(DataObject mappingDO) {
        List<Long> sectionIDs = new ArrayList<>();
        if (mappingDO == null || mappingDO.isEmpty()) {
            return sectionIDs;
        }

        try {
            Iterator<Row> layoutSectionMappingRows = mappingDO.getRows("LayoutSectionMapping");
            while (layoutSectionMappingRows.hasNext()) {
                Row layoutSectionMappingRow = layoutSectionMappingRows.next();
                Long layoutSectionID = (Long) layoutSectionMappingRow.get("SECTION_ID");
                if (layoutSectionID != null) {
                    sectionIDs.add(layoutSectionID);
                }
            }
        } catch (DataAccessException e) {
            throw new RuntimeException(e);
        }
        return sectionIDs;
    }

    private List<Long> extractSNMPSectionIDsFromDO(DataObject sectionDO) throws Exception {
        List<Long> snmpSectionIDs = new ArrayList<>();

        if (sectionDO == null || sectionDO.isEmpty()) {
            return snmpSectionIDs;
        }

        Iterator<Row> layoutSectionRows = sectionDO.getRows("SectionConfig");
        while (layoutSectionRows.hasNext()) {
            Row layoutSectionRow = layoutSectionRows.next();
            if (containsSNMPFields(layoutSectionRow)) {
                Long sectionID = (Long) layoutSectionRow.get("SECTION_ID");
                if (sectionID != null) {
                    snmpSectionIDs.add(sectionID);
                }
            }
        }
        return snmpSectionIDs;
    }

    private DataObject fetchSectionConfigs(List<Long> sectionIDs) throws Exception {
        if (sectionIDs == null || sectionIDs.isEmpty()) {
            // Returns null for an empty ID list; extractSNMPSectionIDsFromDO treats null as no
            // sections.
            return null;
        }

        SelectQueryImpl layoutSectionSelectQuery = new SelectQueryImpl(new Table("SectionConfig"));
        layoutSectionSelectQuery.addSelectColumn(Column.getColumn("SectionConfig", "*"));

        Criteria layoutSectionCriteria = new Criteria(Column.getColumn("SectionConfig", "SECTION_ID"), sectionIDs.toArray(), 8);
        layoutSectionSelectQuery.setCriteria(layoutSectionCriteria);

        DataObject sectionConfigDO = DataAccessUtil.getInstance().get(layoutSectionSelectQuery);
        return sectionConfigDO;
    }

}
