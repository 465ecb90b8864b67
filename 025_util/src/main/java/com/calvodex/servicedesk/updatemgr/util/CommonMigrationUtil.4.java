package com.calvodex.servicedesk.updatemgr.util;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHSettings;
import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommonMigrationUtil extends BaseMigrationUtil {

    private static Logger logger = Logger.getLogger(CommonMigrationUtil.class.getName());

    /**
     * Adds an SNMP section for the entity into the caller's DataObject. Nothing is written until
     * the caller persists that DataObject.
     */
    private void createSNMPSectionRow(Long entityId, String entityName, DataObject dataObject) throws DataAccessException {
        Row snmpSection = new Row("SectionConfig");
        snmpSection.set("NAME", entityName);
        snmpSection.set("FIELDATTRIBUTES", buildSNMPFieldAttributes());
        // The value "2" matches the field positions, which use only columns 1 and 2.
        snmpSection.set("COLUMNCOUNT", "2");
        snmpSection.set("IS_COMMON", false);
        snmpSection.set("IS_SUBFORM", false);
        snmpSection.set("ENTITY_ID", entityId);
        dataObject.addRow(snmpSection);
    }

    /**
     * Five fields laid out on a two-column grid: rows 1 and 2 are full and row 3 holds only
     * sys_description in column 1. Any new position must stay within COLUMNCOUNT.
     */
    private String buildSNMPFieldAttributes() {
        JSONArray fieldArray = new JSONArray()
            .put(new JSONObject()
                .put("name", "sys_uptime")
                .put("position", new JSONObject().put("col", 1).put("row", 1)))
            .put(new JSONObject()
                .put("name", "sys_location")
                .put("position", new JSONObject().put("col", 2).put("row", 1)))
            .put(new JSONObject()
                .put("name", "discovered_serial_number")
                .put("position", new JSONObject().put("col", 1).put("row", 2)))
            .put(new JSONObject()
                .put("name", "sys_name")
                .put("position", new JSONObject().put("col", 2).put("row", 2)))
            .put(new JSONObject()
                .put("name", "sys_description")
                .put("position", new JSONObject().put("col", 1).put("row", 3)));
        return fieldArray.toString();
    }

    /**
     * Mapping rows go into sectionDO itself, so they are saved together with the sections. A
     * section with no entity, no id or no mapped layout gets no mapping.
     */
    private void createLayoutSectionMappings(DataObject sectionDO, DataObject layoutMappingDO) throws Exception {
        Iterator<Row> sectionRows = sectionDO.getRows("SectionConfig");
        while (sectionRows.hasNext()) {
            Row sectionRow = sectionRows.next();
            Long sectionId = (Long) sectionRow.get("SECTION_ID");
            Long entityId = (Long) sectionRow.get("ENTITY_ID");
            if (entityId != null) {
                Long layoutId = getLayoutIdFromExistingData(entityId, layoutMappingDO);
                if (layoutId != null && sectionId != null) {
                    addLayoutSectionMappingRow(layoutId, sectionId, sectionDO);
                }
            }
        }
    }

    /**
     * Filters rows already loaded in layoutMappingDO without querying the database. Returns the
     * first matching layout only, or null when the DataObject is null or empty or has no match.
     */
    private Long getLayoutIdFromExistingData(Long entityId, DataObject layoutMappingDO) throws Exception {
        if (layoutMappingDO != null && !layoutMappingDO.isEmpty()) {
            Criteria criteria = new Criteria(Column.getColumn("EntityLayoutMapping", "ENTITY_ID"), entityId, 0);
            Iterator<Row> rows = layoutMappingDO.getRows("EntityLayoutMapping", criteria);
            if(rows.hasNext()){
                Row row = rows.next();
                return (Long) row.get("LAYOUT_ID");
            }
        }
        return null;
    }

    /**
     * Every mapping gets the same fixed position, row 9501 and column 1, and starts expanded.
     * Errors are logged and swallowed, so a failed mapping does not stop the other sections.
     */
    private void addLayoutSectionMappingRow(Long layoutId, Long sectionId, DataObject dataObject) {
        try {
            if (dataObject != null) {
                Row layoutSectionMappingRow = new Row("LayoutSectionMapping");
                layoutSectionMappingRow.set("LAYOUT_ID", layoutId);
                layoutSectionMappingRow.set("SECTION_ID", sectionId);
                layoutSectionMappingRow.set("POSITION", new JSONObject().put("row", 9501).put("col", 1).toString());
                layoutSectionMappingRow.set("COLLAPSED_STATE", "expanded");
                layoutSectionMappingRow.set("FORM_TYPE", "none");
                dataObject.addRow(layoutSectionMappingRow);
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.SEVERE, "Error while adding layout section mapping row", e);
        }
    }

    public void increaseMaxSizeOfAdditionalFields() {
        try {
            // Which upgrade build is checked depends on isSDP. If getUpgradeRow returns no row for
            // that build, nothing is altered.
            Long upgradeBuildNumber = isSDP ? 15100L : 7700L ;
            Row upgradeRow = getUpgradeRow(upgradeBuildNumber);
            if (upgradeRow == null) {
                return;
            }
            logger.log(Level.INFO, "Starting to increase the size of Asset Additional Fields");
            SelectQuery sq = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            sq.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            sq.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
            sq.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
            // With comparator 2 and the trailing *, this covers every AssetAdditionalFields table,
            // not just one. Only user-defined columns are selected.
            Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "AssetAdditionalFields*", 2, false);
            cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), (Object)true, 0, false));
            sq.setCriteria(cri);
            DataObject dObj = DataAccess.get(sq);
            if (dObj.containsTable("ColumnAliases")) {
                Iterator itr = dObj.getRows("ColumnAliases");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String tableName = row.getString("TABLENAME");
                    String columnName = row.getString("COLUMNNAME");
                    if (tableName != null && columnName != null) {
                        logger.log(Level.INFO, "Updating tablename " + tableName + " columnname " + columnName + " max length constraint to -1");
                        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                        ColumnDefinition columnDefinition = tableDefinition.getColumnDefinitionByName(columnName);
                        if (columnDefinition == null) {
                            logger.log(Level.WARNING, "Column definition not found for table: " + tableName + ", column: " + columnName);
                            continue;
                        }
                        // A max length of -1 is written back through ALTER TABLE for each column
                        // separately. A failure on one column ends the whole method through the
                        // catch. Columns altered before it stay altered, and the error is not
                        // rethrown.
                        columnDefinition.setMaxLength(-1);
                        AlterTableQuery alterTable = new AlterTableQueryImpl(tableName);
                        alterTable.modifyColumn(columnName, columnDefinition);
                        DataAccess.alterTable(alterTable);
                        logger.log(Level.INFO, "Updated tablename " + tableName + " columnname " + columnName + " max length constraint to -1");
                    }
                }
            }
            // Second pass over the department (and, in SDP, support group) additional-field
            // tables, using the same widening steps as the asset pass.
            sq = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            sq.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            sq.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
            sq.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
            // The OR is built before the IS_UDF condition is chained on, so IS_UDF applies to both
            // table names. In SDP this matches UDF columns of DepartmentAdditionalFields or
            // SupportGroupAdditionalFields; otherwise it matches only DepartmentAdditionalFields.
            cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "DepartmentAdditionalFields", 0, false);
            if(BaseMigrationUtil.isSDP) {
                cri = cri.or(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "SupportGroupAdditionalFields", 0, false));
            }
            cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "IS_UDF"), (Object)true, 0, false));
            sq.setCriteria(cri);
            dObj = DataAccess.get(sq);
            if (dObj.containsTable("ColumnAliases")) {
                Iterator itr = dObj.getRows("ColumnAliases");
                while (itr.hasNext()) {
                    Row row = (Row) itr.next();
                    String tableName = row.getString("TABLENAME");
                    String columnName = row.getString("COLUMNNAME");
                    if (tableName != null && columnName != null) {
                        logger.log(Level.INFO, "Updating tablename " + tableName + " columnname " + columnName + " max length constraint to -1");
                        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                        ColumnDefinition columnDefinition = tableDefinition.getColumnDefinitionByName(columnName);
                        if (columnDefinition == null) {
                            logger.log(Level.WARNING, "Column definition not found for table: " + tableName + ", column: " + columnName);
                            continue;
                        }
                        columnDefinition.setMaxLength(-1);
                        AlterTableQuery alterTable = new AlterTableQueryImpl(tableName);
                        alterTable.modifyColumn(columnName, columnDefinition);
                        DataAccess.alterTable(alterTable);
                        logger.log(Level.INFO, "Updated tablename " + tableName + " columnname " + columnName + " max length constraint to -1");
                    }
                }
            }
        } catch (Exception e) {
            logger.log(java.util.logging.Level.SEVERE, "Error while increasing the size of Asset Additional Fields", e);
            e.printStackTrace();
        }
    }

    public void switchPortTupleProperty() {
        try{
            logger.log(Level.INFO, "Switch Port Tuple Property Update Started");
            JSONObject tupleProperties = new JSONObject();
            tupleProperties.put("limit", 1000);
            UpdateQuery query = new UpdateQueryImpl("SubEntityMapping");
            // This replaces the whole TUPLE_PROPERTIES value with {"limit":1000} and does not
            // merge it with existing keys.
            query.setUpdateColumn("TUPLE_PROPERTIES", tupleProperties.toString());
            Criteria c = new Criteria(new Column("SubEntityMapping", "NAME"), "switch_ports", 0);
            c = c.and( new Criteria(new Column("SubEntityMapping", "DISPLAY_NAME"), "sdp.inventory.switch.port", 0));
            c = c.and(new Criteria(new Column("SubEntityMapping", "SINGULAR_NAME"), "switch_port", 0));
            c = c.and(new Criteria(new Column("SubEntityMapping", "RELATIONAL_MAPPING"), "SwitchPort.SWITCHPORTID", 0));
            // All five columns must match, so only the switch_ports mapping of the default
            // helpdesk is changed. Mappings in other helpdesks are left as they are.
            c = c.and(new  Criteria(new Column("SubEntityMapping", "HELPDESKID"), MDHSettings.getInstance().getDefaultHelpdeskId(), 0));
            query.setCriteria(c);
            DataAccess.update(query);
            logger.log(Level.INFO, "Switch Port Tuple Property Update Completed");
        }catch(Exception e){
            logger.log(Level.SEVERE, "Exception occurred while Switch Port Tuple Property Update", e);
            e.printStackTrace();
        }
    }

    public void changeMaxLenConstraintForAdditionalFields() throws Exception{
        logger.log(java.util.logging.Level.INFO, "Inside changeMaxLenConstraintForAdditionalFields method");
        try {
            HashSet<String> defaultColumns = new HashSet<>(Arrays.asList("INSTANCE_ID", "SOURCE_INSTANCE_ID", "DESTINATION_INSTANCE_ID", "ASSOCIATION_TYPEID", "MODULE_RELATIONSHIPID", "HELPDESKID"));
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("EntityCategories"));
            selectQuery.addSelectColumn(Column.getColumn("EntityCategories", "CATEGORY_ID"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("EntityCategories", "NAME"), "cmdb", 0));
            DataObject entityCategoriesDO = DataAccess.get(selectQuery);
            if(entityCategoriesDO.isEmpty()){
                logger.log(java.util.logging.Level.INFO, "No entity categories found for cmdb");
                return;
            }
            Long cmdbCategoryId = entityCategoriesDO.getFirstRow("EntityCategories").getLong("CATEGORY_ID");

            // The same query is reused with only its criteria swapped. Both the cmdb and
            // ci_type_association categories must exist, or the method returns without altering
            // anything. If several categories share a name, only the first row's id is used.
            selectQuery.setCriteria(new Criteria(Column.getColumn("EntityCategories", "NAME"), "ci_type_association", 0));
            entityCategoriesDO = DataAccess.get(selectQuery);
            if(entityCategoriesDO.isEmpty()){
                logger.log(java.util.logging.Level.INFO, "No entity categories found for ci_type_association");
                return;
            }
            Long ciTypeAssociationCategoryId = entityCategoriesDO.getFirstRow("EntityCategories").getLong("CATEGORY_ID");
            selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
            selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
            selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
            selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
            Criteria cmdbCriteria = new Criteria(Column.getColumn("ColumnAliases","CATEGORY_ID"), cmdbCategoryId, 0);
            cmdbCriteria = cmdbCriteria.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "CIAdditionalFields*", 2));

            Criteria relationshipCriteria = new Criteria(Column.getColumn("ColumnAliases","CATEGORY_ID"), ciTypeAssociationCategoryId, 0);
            relationshipCriteria = relationshipCriteria.and(new Criteria(Column.getColumn("ColumnAliases","TABLENAME"), "InstanceRelationship", 0));
            Criteria criteria = cmdbCriteria.or(relationshipCriteria);
            selectQuery.setCriteria(criteria);
            DataObject columnAliasesDO = DataAccess.get(selectQuery);
            if(columnAliasesDO.isEmpty()){
                logger.log(java.util.logging.Level.INFO, "No column aliases found for cmdb or ci_type_association");
                return;
            }else{
                Iterator iterator = columnAliasesDO.getRows("ColumnAliases");
                while(iterator.hasNext()){
                    Row row = (Row) iterator.next();
                    String tableName = row.getString("TABLENAME");
                    String columnName = row.getString("COLUMNNAME");
                    // CIID and the columns in defaultColumns are excluded, so only user-added
                    // value columns are widened. A row from the query can only name a
                    // CIAdditionalFields* table or InstanceRelationship, so every other row is
                    // skipped.
                    boolean isCIAdditionalField = tableName.startsWith("CIAdditionalFields") && !columnName.equals("CIID");
                    boolean isInstanceRelationship = tableName.startsWith("InstanceRelationship") && !defaultColumns.contains(columnName);

                    if(isCIAdditionalField || isInstanceRelationship) {
                        logger.log(java.util.logging.Level.INFO, "Updating tablename " + tableName + " columnname " + columnName + " max length constraint to -1");

                        TableDefinition tableDefinition = MetaDataUtil.getTableDefinitionByName(tableName);
                        ColumnDefinition columnDefinition = tableDefinition.getColumnDefinitionByName(columnName);
                        if (columnDefinition == null) {
                            logger.log(java.util.logging.Level.WARNING, "Column definition not found for table: " + tableName + ", column: " + columnName);
                            continue;
                        }
                        columnDefinition.setMaxLength(-1);

                        AlterTableQuery alterTable = new AlterTableQueryImpl(tableName);
                        alterTable.modifyColumn(columnName, columnDefinition);
                        DataAccess.alterTable(alterTable);

                        logger.log(java.util.logging.Level.INFO, "Updated tablename " + tableName + " columnname " + columnName + " max length constraint to -1");
                    }
                }
            }

        } catch(Exception e){
            logger.log(java.util.logging.Level.INFO, "Exception occurred while changing max length constraint for additional fields", e);
            // Unlike the other column-widening step, this one rethrows, so the caller sees the
            // failure. Columns altered before the failure keep their new length.
            throw new Exception("Error while altering table", e);
        }
    }

    public void updateLastModifiedSource(){
        try {
            logger.log(java.util.logging.Level.INFO, "Inside updateLastModifiedSource method");
            UpdateQuery uq = new UpdateQueryImpl("Resources");
            // The update has no criteria, so every Resources row reached through the SystemInfo
            // join gets the SCAN source id.
            uq.addJoin(new Join("Resources", "SystemInfo", new String[]{"RESOURCEID"}, new String[]{"WORKSTATIONID"}, 2));
            // The operation source named SCAN must exist. If this lookup fails, the exception is
            // only logged and no row is updated.
            Long scanSourceId =  (Long) DataAccessUtil.getInstance().get("OperationSource",new Criteria(Column.getColumn("OperationSource","NAME"),"SCAN",0)).getFirstRow("OperationSource").get("SOURCEID");
            uq.setUpdateColumn("PRODUCT_TYPE_LAST_MODIFIED_SOURCE", scanSourceId);
            DataAccess.update(uq);
        }catch(Exception e ){
            logger.log(Level.INFO,"updateLastModifiedSource: problem while performing it" );
            e.printStackTrace();
        }
    }

    public void modifyWrapperAndRunForMetrack() throws Exception {
        logger.log(java.util.logging.Level.INFO, "Inside modifyWrapperAndRunForMetrack method");
        String filePath;
        String osName = System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH);
        String[] oldString = {"-Djava.locale.providers=JRE"};
        // The replacement keeps the original locale option and puts the --add-opens flag in front
        // of it.
        String[] newString = {"--add-opens=jdk.management/com.sun.management.internal=ALL-UNNAMED -Djava.locale.providers=JRE"};
        if (osName.indexOf("windows") != -1) {
            filePath = System.getProperty("server.dir") + File.separator + "bin" + File.separator + "run.bat";
        } else {
            filePath = System.getProperty("server.dir") + File.separator + "bin" + File.separator + "run.sh";
        }
        modifyScriptFile(filePath,oldString, newString,false, true);
        logger.log(java.util.logging.Level.INFO, "Updated JVM options (METrack) in " + filePath);

        // On Windows the wrapper config also gets the flag as a wrapper.java.additional entry.
        // initialize must run before the parameter is added, and writeToFile must run last or the
        // change is not written.
        if(osName.indexOf("windows") != -1) {
            UpdateEnvironmentVariables updateEnvironmentVariables = UpdateEnvironmentVariables.getInstance();
            updateEnvironmentVariables.initialize();
                updateEnvironmentVariables.addWrapperParameter("wrapper.java.additional",
                    "--add-opens=jdk.management/com.sun.management.internal", "ALL-UNNAMED", false);
            updateEnvironmentVariables.writeToFile();
        }
    }

    public void addCustomErrorCodeForGenKeyInWrapper() throws Exception {
        logger.log(java.util.logging.Level.INFO, "Inside addCustomErrorCodeForGenKeyInWrapper");
        String osName = System.getProperty("os.name");
        // A missing os.name is treated as non-Windows, and nothing is changed.
        if (osName == null || !osName.toLowerCase(Locale.ENGLISH).contains("windows")) {
            return;
        }

        String wrapperConfPath = System.getProperty("server.dir") + File.separator + "conf" + File.separator + "wrapper.conf";
        String runBatchPath = System.getProperty("server.dir") + File.separator + "bin" + File.separator + "run.bat";

        modifyScriptFile(wrapperConfPath,
            new String[] {"wrapper.event.jvm_prelaunch.command.on_exit.1=SHUTDOWN"},
            new String[] {"wrapper.event.jvm_prelaunch.command.on_exit.1=SHUTDOWN\n" +
                "# value 400 returned by prepare.bat on failure in genKey failure, logs will be present in jvm_prelaunch_genkey.log\n" +
                "wrapper.event.jvm_prelaunch.command.on_exit.400=SHUTDOWN"}, true, false);

        modifyScriptFile(runBatchPath,
            new String[] {"call .\\genKey.bat https"},
            new String[] {"call .\\genKey.bat https\n" +
                "if !errorlevel! NEQ 0 goto END_NO_PAUSE"}, true, false);

        logger.log(java.util.logging.Level.INFO, "Updated wrapper.conf and run.bat with custom error code 400 for genKey failure");
    }

    public void updateSWManufacturerAndProductVersion() throws Exception {
        try {
            // This step does not run for SCP.
            if(BaseMigrationUtil.isSCP){
                return;
            }
            logger.log(java.util.logging.Level.INFO, "Started software manufacturer, product and file version update");
            SelectQuery selectQuery = new SelectQueryImpl(new Table("SoftwareManufacturer"));
            selectQuery.addSelectColumn(new Column("SoftwareManufacturer", "SWMANUFACTURERID"));
            Criteria OthersIdCrit = new Criteria(new Column("SoftwareManufacturer", "NAME"), "Others", 0);
            selectQuery.setCriteria(OthersIdCrit);
            // This requires a manufacturer row named Others. If the lookup fails, the exception is
            // rethrown through the catch below.
            Long othersId = DataAccess.get(selectQuery).getFirstRow("SoftwareManufacturer").getLong("SWMANUFACTURERID");
            logger.log(java.util.logging.Level.INFO, "Software manufacturer id of 'Others' is fetched");
            if (othersId != null) {
                UpdateQuery swMfUpdateQuery = new UpdateQueryImpl("SoftwareList");
                // Only SoftwareList rows with a null manufacturer are moved to Others; rows that
                // already have a manufacturer are kept.
                Criteria manufacturerCrit = new Criteria(new Column("SoftwareList", "SWMANUFACTURERID"), (Object)null, 0);
                swMfUpdateQuery.setCriteria(manufacturerCrit);
                swMfUpdateQuery.setUpdateColumn("SWMANUFACTURERID", othersId);
                DataAccess.update(swMfUpdateQuery);
                logger.log(java.util.logging.Level.INFO, "Software manufacturer is updated to others");
            }else{
                logger.log(java.util.logging.Level.INFO, "Software manufacturer others id is null");
            }

            UpdateQuery swProductVersionUQ = new UpdateQueryImpl("SoftwareList");
            // Only versions equal to the empty string are replaced with "-".
            Criteria pvCrit = new Criteria(new Column("SoftwareList", "PRODUCTVERSION"), "", 0);
            swProductVersionUQ.setCriteria(pvCrit);
            swProductVersionUQ.setUpdateColumn("PRODUCTVERSION", "-");
            DataAccess.update(swProductVersionUQ);
            logger.log(java.util.logging.Level.INFO, "Software product version updated as '-' for null values");

            UpdateQuery swFileVersionUQ = new UpdateQueryImpl("SoftwareList");
            Criteria fvCrit = new Criteria(new Column("SoftwareList", "FILEVERSION"), "", 0);
            swFileVersionUQ.setCriteria(fvCrit);
            swFileVersionUQ.setUpdateColumn("FILEVERSION", "-");
            DataAccess.update(swFileVersionUQ);
            logger.log(java.util.logging.Level.INFO, "Software file version updated as '-' for null values");
        }catch (Exception e){
            // The error is rethrown to the caller after logging, so updates already run above are
            // not undone here.
            logger.log(Level.SEVERE, "Exception occurred while update software manufacturer or version", e);
            throw e;
        }
    }
}
