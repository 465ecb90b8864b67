package com.calvodex.servicedesk.updatemgr.util;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.InsertQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommonMigrationUtil extends BaseMigrationUtil {

    private static Logger logger = Logger.getLogger(CommonMigrationUtil.class.getName());


    /* START: 7700 */

    public void removeMoveAssetMapping() throws Exception {
        logger.log(Level.INFO, "Removing MoveAssociatedAssets mapping from AD tables");

        // Both deletes remove the mapping by field name: first from SDADFieldMap, then from
        // ADSADSyncObjAttributes.
        DeleteQuery deleteQuery = new DeleteQueryImpl("SDADFieldMap");
        deleteQuery.setCriteria(new Criteria(Column.getColumn("SDADFieldMap", "SDFieldName"), "MoveAssociatedAssetsTo", 0));
        DataAccess.delete(deleteQuery);

        deleteQuery = new DeleteQueryImpl("ADSADSyncObjAttributes");
        deleteQuery.setCriteria(new Criteria(Column.getColumn("ADSADSyncObjAttributes", "ATTRIB_LDAP_NAME"), "MoveAssociatedAssstsTo", 0));
        DataAccess.delete(deleteQuery);

    }

    public void createSyncRules() throws Exception {
        // Runs only when an upgrade row exists for this build (15100 when isSDP, otherwise 7700);
        // if not, nothing is done.
        Long buildNumber =  isSDP ? 15100L : 7700L;
        Row upgradeRow = getUpgradeRow(buildNumber);
        if (upgradeRow == null) {
            return;
        }
        logger.log(Level.INFO, "Method to create sync rule for 2 in 1 tablet, Laptop and desktop to CMDB");
        Long workstationEntityID = getProductTypeID("asset_workstation");
        Long tabletEntityID = getProductTypeID("asset_2in1tablet");
        Long laptopEntityID = getProductTypeID("asset_laptop");
        Long desktopEntityID = getProductTypeID("asset_desktop");

        // Workstation is left out because its rule is the template being copied.
        ArrayList<Long> entityIds = new ArrayList<>(Arrays.asList(tabletEntityID, laptopEntityID, desktopEntityID));

        Row syncRow = getDataSyncRow(workstationEntityID); //gets the first created sync rule for workstation

        // With no workstation rule there is nothing to copy, so no rules are created.
        if (syncRow != null) {

            Long workstationRuleID = syncRow.getLong("DATASYNC_ID"); //getting the workstation DATASYNC id

            DataObject fieldMappingDO = getFieldMappingDO(workstationRuleID); //getting all the field mapping rows related to workstation DATASYNC id

            DataObject fieldRelationshipDO = getFieldRelationshipDO(workstationRuleID); //getting all the field relationship rows related to workstation DATASYNC id

            for (Long entityId : entityIds) {
                Row isRuleCreated = getDataSyncRow(entityId);
                // Product types that already have a rule are skipped, so running this again does
                // not make duplicates.
                if (isRuleCreated == null) { // if rule is not created for the tablet, laptop, desktop

                    DataObject addDO = DataAccessUtil.getInstance().constructDataObject();

                    //1. adding DataSync rules
                    Row row = new Row("DataSync");
                    // Read the fresh row's DATASYNC_ID before setAll overwrites it with the
                    // workstation rule's values, then put it back, so the copy gets its own key.
                    // Swapping these steps would reuse the workstation rule's id.
                    Object pdkID = row.get("DATASYNC_ID");
                    row.setAll(syncRow.getValues());
                    row.set("DATASYNC_ID", pdkID); //generate new DATASYNCID
                    row.set("SUB_MODULE",entityId); //set the laptop, desktop, tablet entity id in DataSync table.
                    addDO.addRow(row);

                    //2. adding FieldMapping rules
                    Iterator itr = fieldMappingDO.getRows("FieldMapping");

                    while (itr.hasNext()) {
                        Row fmRow = ((Row) itr.next());
                        Row newFMRow = new Row("FieldMapping");
                        pdkID = newFMRow.get("FIELDMAPPINGID");
                        newFMRow.setAll(fmRow.getValues());
                        newFMRow.set("FIELDMAPPINGID", pdkID);
                        // Point each copied mapping at the new rule's DATASYNC_ID so it attaches
                        // to the clone, not the workstation rule.
                        newFMRow.set("DATASYNC_ID", row.get("DATASYNC_ID")); //update DATASYNC id
                        addDO.addRow((newFMRow));
                    }

                    //3. adding FieldRelationshipRules
                    itr = fieldRelationshipDO.getRows("FieldRelationships");

                    while (itr.hasNext()) {
                        Row frRow = ((Row) itr.next());
                        Row newFrRow = new Row("FieldRelationships");
                        pdkID = newFrRow.get("FIELDRELATIONSHIP_ID");
                        newFrRow.setAll(frRow.getValues());
                        newFrRow.set("FIELDRELATIONSHIP_ID", pdkID);
                        // Same as for FieldMapping: the copied relationship belongs to the new
                        // rule.
                        newFrRow.set("DATASYNC_ID", row.get("DATASYNC_ID")); //update DATASYNC ID
                        addDO.addRow(newFrRow);
                    }
                    // One add per product type, holding the rule with its mappings and
                    // relationships, so all three are written together.
                    DataAccess.add(addDO);
                }
            }
        }
    }

    private Long getProductTypeID(String entityAPIName) throws Exception {
        Long entityID = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("EntityDefinition"));
        sql.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
        sql.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));

        Criteria cri = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), entityAPIName, QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("EntityDefinition", "HELPDESKID"), MDHSettings.getInstance().getDefaultHelpdeskId(), QueryConstants.EQUAL));
        sql.setCriteria(cri);

        DataObject dObj = DataAccessUtil.getInstance().get(sql);

        // Returns null when no EntityDefinition matches for the default helpdesk; if several
        // match, the first row is used.
        if (dObj != null && dObj.containsTable("EntityDefinition")) {
            Row row = dObj.getFirstRow("EntityDefinition");
            entityID = (Long) row.getLong("ENTITY_ID");
        }
        return entityID;
    }

    private Row getDataSyncRow(Long subModuleID) throws Exception {
        Row row = null;
        SelectQuery sql = new SelectQueryImpl(Table.getTable("DataSync"));
        sql.addSelectColumn(Column.getColumn("DataSync", "*"));

        Criteria cri = new Criteria(Column.getColumn("DataSync", "HELPDESKID"), MDHSettings.getInstance().getDefaultHelpdeskId(), QueryConstants.EQUAL);
        cri = cri.and(new Criteria(Column.getColumn("DataSync", "SUB_MODULE"), subModuleID, QueryConstants.EQUAL));
        sql.setCriteria(cri);
        // Ascending sort makes getFirstRow return the lowest DATASYNC_ID when a product type has
        // several rules.
        sql.addSortColumn(new SortColumn(Column.getColumn("DataSync", "DATASYNC_ID"), true));

        DataObject dObj = DataAccessUtil.getInstance().get(sql);

        if (dObj != null && dObj.containsTable("DataSync")) {
            row = dObj.getFirstRow("DataSync");
        }
        return row;

    }

    private DataObject getFieldMappingDO(Long syncRuleID) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("FieldMapping"));
        sql.addSelectColumn(Column.getColumn("FieldMapping", "*"));

        sql.setCriteria(new Criteria(Column.getColumn("FieldMapping", "DATASYNC_ID"), syncRuleID, QueryConstants.EQUAL));

        DataObject dObj = DataAccessUtil.getInstance().get(sql);

        return dObj;
    }

    private DataObject getFieldRelationshipDO(Long syncRuleID) throws Exception {

        SelectQuery sql = new SelectQueryImpl(Table.getTable("FieldRelationships"));
        sql.addSelectColumn(Column.getColumn("FieldRelationships", "*"));

        sql.setCriteria(new Criteria(Column.getColumn("FieldRelationships", "DATASYNC_ID"), syncRuleID, QueryConstants.EQUAL));

        DataObject dObj = DataAccessUtil.getInstance().get(sql);
        return dObj;

    }

    /* END: 7700 */


    /* Start: for 7750 */


    public void moveSystemInfoDomainData() throws Exception{
        try{
            logger.log(Level.INFO, "SystemInfo Issue fix Started");
            // Adding SystemInfo rows for computer product types that lack them
            logger.log(Level.INFO, "Adding SystemInfo entries Started");
            // The OR criteria keep hierarchy rows where asset_computer is either the parent or the
            // child. CHILD_ID from these rows gives its children, and also asset_computer itself
            // where it appears as a child.
            SelectQuery entitySq = new SelectQueryImpl(Table.getTable("ProductTypeHierarchy","ProductTyeHierarchy"));
            entitySq.addJoin(new Join("ProductTypeHierarchy","EntityDefinition", new String[] {"PARENT_ID"},new String[]{"ENTITY_ID"},"ProductTyeHierarchy","ParentEntityDefinition", Join.LEFT_JOIN));
            entitySq.addJoin(new Join("ProductTypeHierarchy","EntityDefinition", new String[] {"CHILD_ID"},new String[]{"ENTITY_ID"},"ProductTyeHierarchy","ChildEntityDefinition", Join.LEFT_JOIN));
            entitySq.addSelectColumn(com.adventnet.ds.query.Column.getColumn("ProductTyeHierarchy","*"));
            Criteria criteria = new Criteria(Column.getColumn("ParentEntityDefinition","API_NAME"),"asset_computer", QueryConstants.EQUAL);
            criteria = criteria.or(new Criteria(Column.getColumn("ChildEntityDefinition","API_NAME"),"asset_computer", QueryConstants.EQUAL));
            entitySq.setCriteria(criteria);
            DataObject entityDO = DataAccessUtil.getInstance().get(entitySq);
            Collection<Long> childIDs = new ArrayList<>();
            // The insert runs only when hierarchy rows exist, so the IN list below is never empty.
            if(entityDO != null && entityDO.containsTable("ProductTyeHierarchy")){
                Iterator<Row> entityItr = entityDO.getRows("ProductTyeHierarchy");
                while(entityItr.hasNext()){
                    Row entityRow = entityItr.next();
                    Long childID = (Long)entityRow.get("CHILD_ID");
                    childIDs.add(childID);
                }
                SelectQuery sq = new SelectQueryImpl(Table.getTable("Resources"));
                sq.addJoin(new Join("Resources","SystemInfo", new String[] {"RESOURCEID"}, new String[]{"WORKSTATIONID"}, Join.LEFT_JOIN));
                sq.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
                sq.addSelectColumn(Column.getColumn("Resources","RESOURCENAME"));

                // The left join with a null WORKSTATIONID selects resources that have no
                // SystemInfo row yet.
                Criteria cri = new Criteria(Column.getColumn("SystemInfo","WORKSTATIONID"), null, QueryConstants.EQUAL);
                cri = cri.and(new Criteria(Column.getColumn("Resources","ENTITY_ID"), childIDs.toArray(), QueryConstants.IN));

                sq.setCriteria(cri);
                // Selected columns map by position: RESOURCEID to WORKSTATIONID and RESOURCENAME
                // to WORKSTATIONNAME.
                InsertQueryImpl iq =  new InsertQueryImpl("SystemInfo", new String[] {"WORKSTATIONID", "WORKSTATIONNAME"},sq);
                DataAccess.add(iq);
            }
            logger.log(Level.INFO, "Adding SystemInfo entries Completed");
            // Move the domains from SystemInfoDomain into SystemInfo
            logger.log(Level.INFO, "Moving data from SystemInfoDomain table Started");

            // This runs after the insert so the SystemInfo rows just added also get their domain.
            UpdateQuery uq = new UpdateQueryImpl("SystemInfo");
            uq.addJoin(new Join("SystemInfo","SystemInfoDomain",new String[]{"WORKSTATIONID"},new String[]{"WORKSTATIONID"},Join.INNER_JOIN));
            uq.setUpdateColumn("DOMAINID", Column.getColumn("SystemInfoDomain","DOMAINID"));
            // Only empty DOMAINID values are filled, so domains already set are kept. The inner
            // join limits the update to workstations that have a SystemInfoDomain row.
            uq.setCriteria(new Criteria(Column.getColumn("SystemInfo","DOMAINID"),null,QueryConstants.EQUAL));

            DataAccess.update(uq);
            logger.log(Level.INFO, "Moving data from SystemInfoDomain table Completed");
            logger.log(Level.INFO, "SystemInfo issue fix Completed");
        }catch(Exception e){
            logger.log(Level.WARNING,"Exception while breakage issue fixes for 7750", e);
            e.printStackTrace();
            // Rethrown after logging so the caller sees the failure.
            throw new Exception("Exception during SystemInfo Domain changes", e);
        }
    }

    public boolean copyCIhierarchyIsEnabled(){

        // Any exception below leaves this false, so a failed lookup reads as disabled.
        boolean isEnabled = false;

        try {
            Criteria cri = new Criteria(Column.getColumn("CMDBMigrationConfig", "TARGET_PRODUCT_TYPE"), getEntityId("asset_server"), QueryConstants.EQUAL);
            cri = cri.or(new Criteria(Column.getColumn("CMDBMigrationConfig", "TARGET_PRODUCT_TYPE"), getEntityId("asset_workstation"), QueryConstants.EQUAL));
            cri = cri.and(new Criteria(Column.getColumn("CMDBMigrationConfig", "COPY_WHOLE_HIERARCHY"), Boolean.TRUE, QueryConstants.EQUAL));
			// Enabled when at least one matching CMDBMigrationConfig row exists.
			isEnabled = ResourcesUtil.getInstance().get("CMDBMigrationConfig", cri).getFirstRow("CMDBMigrationConfig") != null;
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Problem while performing copyCIhierarchyIsEnabled");
        }

        return isEnabled;

    }


}
