package com.calvodex.servicedesk.updatemgr.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Migration helpers. Several methods switch the current helpdesk in MDHThreadLocal, so each one
 * captures the caller's helpdesk first and restores it in finally.
 */
public class CommonMigrationUtil extends BaseMigrationUtil {
     private static Logger logger = Logger.getLogger(CommonMigrationUtil.class.getName());
     
     /**
      * Runs only when an upgrade row exists for build 15100 (SDP) or 7700 (otherwise) and its
      * patch number is exactly 7 or 6. Every other install returns without touching data.
      */
     public void removeInvalidEntityFieldMappingEntries() throws DataAccessException { 
         try {
             Long buildNumber = isSDP ? 15100L : 7700L;
             Row upgradeRow = getUpgradeRow(buildNumber);
             if(upgradeRow== null){
                return ;
            }
            String patchNumberStr = (String) upgradeRow.getString("PATCH_NUMBER");
            // A null PATCH_NUMBER counts as 0, which never matches the target. A non-numeric value
            // throws, and the error is logged and rethrown.
            int patchNumber = 0;
            if (patchNumberStr != null) {
                patchNumber = Integer.parseInt(patchNumberStr);
            }
            // Only runs when the upgrade was made to this specific patch of the build
            int targetPatchNumber = isSDP ? 7 : 6;
            if (targetPatchNumber != patchNumber) {
                return;
            }
            logger.log(Level.INFO, "Starting to remove invalid entity field mapping entries");
            Long entityId = getEntityId("asset_asset");
            Long columnAliasesId = getColumnAliasesId("Resources", "LOCATION", "location");     
            // If either lookup fails (null), nothing is deleted and the completion message is not
            // logged.
            if(entityId!=null && columnAliasesId!=null){
               SelectQuery sq = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
               sq.addSelectColumn(Column.getColumn("EntityFieldMapping", "ENTITY_ID"));
               sq.addSelectColumn(Column.getColumn("EntityFieldMapping", "FIELD_ID"));
               sq.addSelectColumn(Column.getColumn("EntityFieldMapping", "HELPDESKID"));

               // Comparator 1 is not-equal. Rows in helpdesk 1 that map the Resources.LOCATION
               // alias to any entity other than asset_asset are treated as invalid.
               Criteria cri = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityId, 1, false);
               cri = cri.and(new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), columnAliasesId, 0));
               cri = cri.and(new Criteria(Column.getColumn("EntityFieldMapping", "HELPDESKID"), 1L, 0));//NO I18N
               sq.setCriteria(cri);
               DataObject dObj = DataAccess.get(sq);
               if (dObj.containsTable("EntityFieldMapping")) {
                   // A null criteria deletes every fetched row, so the select criteria above are
                   // the only limit on what gets removed.
                   dObj.deleteRows("EntityFieldMapping", (Criteria) null);
                   DataAccess.update(dObj);
               }
               logger.log(Level.INFO, "Completed removing invalid entity field mapping entries");
            }
            
         } catch (Exception e) {
             logger.log(Level.SEVERE, "Error while removing invalid entity field mapping entries", e);
             e.printStackTrace();
             throw e;
         }
     }
     
     /**
      * Looks the alias up in helpdesk 1 only. If several rows match, the first wins. Returns null
      * when nothing matches or on any error, and callers treat null as "skip".
      */
     public Long getColumnAliasesId(String tableName, String columnName, String api_name) {
         try {
             SelectQuery sq = new SelectQueryImpl(Table.getTable("ColumnAliases"));
             sq.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
             sq.addSelectColumn(Column.getColumn("ColumnAliases", "TABLENAME"));
             sq.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNNAME"));
             sq.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
             sq.addSelectColumn(Column.getColumn("ColumnAliases", "HELPDESKID"));
             
             Criteria cri = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, 0, false);
             cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"), columnName, 0, false));
             cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), api_name, 0, false));
             cri = cri.and(new Criteria(Column.getColumn("ColumnAliases", "HELPDESKID"), 1L, 0));//NO I18N
             sq.setCriteria(cri);
             
             DataObject dObj = DataAccess.get(sq);
             if (!dObj.containsTable("ColumnAliases")) {
                 return null;
             }
             
             Row columnAliasesRow = dObj.getFirstRow("ColumnAliases");
             return columnAliasesRow.getLong("COLUMNALIASESID");
         } catch (Exception e) {
             logger.log(Level.SEVERE, "Error while fetching column aliases id for table: " + tableName + ", column: " + columnName, e);
             return null;
         }
     }
     
     /**
      * Gets the entity ID from the EntityDefinition table based on entity name (API name)
      * @param entityName The API name of the entity
      * @return The entity ID, or null if not found or on error
      */
     public Long getEntityId(String entityName) {
         try {
             SelectQuery sq = new SelectQueryImpl(Table.getTable("EntityDefinition"));
             sq.addSelectColumn(Column.getColumn("EntityDefinition", "ENTITY_ID"));
             sq.addSelectColumn(Column.getColumn("EntityDefinition", "API_NAME"));
             sq.addSelectColumn(Column.getColumn("EntityDefinition", "DISPLAY_NAME"));
             sq.addSelectColumn(Column.getColumn("EntityDefinition", "HELPDESKID"));
             
             Criteria cri = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), entityName, 0, false);
             cri = cri.and(new Criteria(Column.getColumn("EntityDefinition", "HELPDESKID"), 1L, 0));//NO I18N
             sq.setCriteria(cri);
             
             DataObject dObj = DataAccess.get(sq);
             if (!dObj.containsTable("EntityDefinition")) {
                 return null;
             }
             
             // With more than one matching entity, only the first row's id is returned.
             Row entityRow = dObj.getFirstRow("EntityDefinition");
             return entityRow.getLong("ENTITY_ID");
         } catch (Exception e) {
             logger.log(Level.SEVERE, "Error while fetching entity id for entity name: " + entityName, e);
             return null;
         }
     }
     
     
    /**
     * For each module, drops its Lucene index directory and queues every base-table row for
     * indexing. It then makes sure the PendingIndexRecords.RECORDID sequence of every helpdesk is
     * past the largest queued key. Errors are logged here rather than thrown, despite the throws
     * clause.
     */
    public void reIndexModule(String[] modules) throws Exception {
        String indexPath = System.getProperty("server.dir") + File.separator + "LuceneIndex"; //No I18N
        ResultSet rs = null;
        Connection conn = null;
        PreparedStatement stmt = null;
        Statement upStmt = null;
        Statement delStmt = null;

        Long portalID = null;
        try{
            portalID = com.calvodex.mdh.MDHThreadLocal.getHelpdesk();
            conn = RelationalAPI.getInstance().getConnection();
            // NAME is matched with LIKE, so wildcard characters in a module name match other
            // modules too. Only the first matching row is used.
            stmt = conn.prepareStatement("SELECT MODULEID,BASETABLE FROM SearchModule WHERE NAME like ?");
            upStmt = conn.createStatement();
            delStmt = conn.createStatement();
            HashMap<String, String> tableDetails = new HashMap<>();
            for (String module : modules) {
                try{
                    String moduleIndexPath = indexPath + File.separator + module + "_index";
                    File indexDir = new File(moduleIndexPath);
                    if(indexDir.exists() && indexDir.isDirectory()){
                        FileUtils.deleteDirectory(indexDir);
                    }
                    stmt.setString(1, module);
                    rs = stmt.executeQuery(); 
                    if(rs.next()){
                        Long moduleID = (Long) rs.getLong("MODULEID"); 
                        // Pending records for the module are cleared first, so a rerun does not
                        // queue the same keys twice.
                        delStmt.executeUpdate("DELETE FROM PendingIndexRecords WHERE MODULEID = "+moduleID);
                        String tableName = (String) rs.getString("BASETABLE");
                        TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(tableName);
                        // Only the first primary-key column is used, so tables with composite keys
                        // are indexed by that column alone.
                        String primaryKeyColName = (String) baseTableObj.getPrimaryKey().getColumnList().get(0);
                        tableDetails.put(tableName, primaryKeyColName);
                        // RECORDID is filled with the primary-key value, which is why the RECORDID
                        // sequence has to be advanced below. Operation 1 is used for every queued
                        // row.
                        String query = "INSERT INTO PendingIndexRecords(RECORDID,MODULEID,PKCOLUMNVALUE,OPERATIONID, HELPDESKID) SELECT "
                                +primaryKeyColName+","+moduleID+","+primaryKeyColName+",1 , HELPDESKID FROM "+tableName ;
                        logger.log(Level.INFO, "LuceneIndex Query {0}", query);     
                        upStmt.executeUpdate(query);
                    }
                }catch(Exception e){
                    // A failure in one module is logged without its exception, and the loop
                    // continues with the next module.
                    logger.log(Level.SEVERE, "Exception while reIndexing {0} module", new Object[]{module});   //No I18N
                }
            }
            
            // Per helpdesk, takes the largest primary key across all queued base tables while that
            // helpdesk is current. Tables with no rows or a null max contribute nothing, so
            // maxCount can stay 0.
            java.util.Set<Long> helpdeskIDs = com.calvodex.mdh.MDHSettings.getInstance().getHelpdeskDetails().keySet();
            for (Long helpdeskID : helpdeskIDs) {
                com.calvodex.mdh.MDHThreadLocal.setHelpdeskId(helpdeskID);

                long maxCount = 0;
                for (String tableName : tableDetails.keySet()) {
                    String primaryKeyColName = tableDetails.get(tableName);
                    com.adventnet.ds.query.SelectQueryImpl sql = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable(tableName));//No I18N
                    sql.addSelectColumn(com.adventnet.ds.query.Column.getColumn(tableName, primaryKeyColName).maximum());
                    DataObject countDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
                    if (countDO == null || countDO.isEmpty() || !countDO.containsTable(tableName)) {
                    } else {
                        Row r = countDO.getFirstRow(tableName);
                        if (r != null && r.getLong(primaryKeyColName) != null) {
                            long count = (long) r.getLong(primaryKeyColName);
                            if (maxCount < count) {
                                maxCount = count;
                            }
                        }
                    }
                }

                String seqName = "PendingIndexRecords.RECORDID";//NO I18N
                String seqGenTable = "SDSeqGenState";//No I18N
                String seqNameColumn = "SEQNAME";//No I18N
                String currentBatchEndColumn = "CURRENTBATCHEND";//No I18N

                // The default helpdesk keeps its sequence in SeqGenState and the others use
                // SDSeqGenState. Column names are the same in both.
                if (helpdeskID.equals(com.calvodex.mdh.MDHSettings.getInstance().getDefaultHelpdeskId())) {
                    seqGenTable = "SeqGenState";//No I18N
                    seqNameColumn = "SEQNAME";//No I18N
                    currentBatchEndColumn = "CURRENTBATCHEND";//No I18N
                }
                com.adventnet.ds.query.SelectQueryImpl sql = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable(seqGenTable));
                sql.addSelectColumn(com.adventnet.ds.query.Column.getColumn(seqGenTable, "*"));//No I18N
                com.adventnet.ds.query.Criteria cri = new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(seqGenTable, seqNameColumn), seqName, 0);
                sql.setCriteria(cri);
                DataObject seqGenDO = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get(sql);
                if (seqGenDO.isEmpty() || !seqGenDO.containsTable(seqGenTable)) {
                    Row r = new Row(seqGenTable);
                    r.set(seqNameColumn, seqName);
                    // When maxCount + 1000 is in the allowed range, the batch end becomes maxCount
                    // + 300. Example: maxCount 5000 checks 6000 and sets 5300.
                    if (com.calvodex.mdh.MDHSettings.getInstance().isInAllowedRange(maxCount + 1000L)) {
                        r.set(currentBatchEndColumn, maxCount + 300L);
                    } else {
                        // Otherwise a new ESMSequenceConfig block is appended after the highest
                        // END_SEQUENCE, and the batch end starts at that block. Example: a max END
                        // of 200000000 gives the block 200000001..300000000 and a batch end of
                        // 200000001. If ESMSequenceConfig has no rows, the new sequence row is
                        // added without a batch end.
                        SelectQuery esmSeqQuery = new SelectQueryImpl(Table.getTable("ESMSequenceConfig"));//No I18N
                        esmSeqQuery.addSelectColumn(Column.getColumn("ESMSequenceConfig", "END_SEQUENCE").maximum());//No I18N
                        DataObject esmSeqDO = DataAccess.get(esmSeqQuery);
                        if (esmSeqDO != null && !esmSeqDO.isEmpty() && esmSeqDO.containsTable("ESMSequenceConfig")) {//No I18N
                            Row esmSeqRow = esmSeqDO.getFirstRow("ESMSequenceConfig");//No I18N
                            long endSequence = esmSeqRow.getLong("END_SEQUENCE");//No I18N
                            Row esmSeqConfigRow = new Row("ESMSequenceConfig");//No I18N
                            esmSeqConfigRow.set("START_SEQUENCE", endSequence + 1);//No I18N
                            esmSeqConfigRow.set("END_SEQUENCE", endSequence + 100000000);//No I18N
                            esmSeqDO.addRow(esmSeqConfigRow);
                            DataAccessUtil.getInstance().add(esmSeqDO);
                            r.set(currentBatchEndColumn, endSequence + 1);
                        }
                    }
                    seqGenDO.addRow(r);
                    com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().add(seqGenDO);
                } else {
                    // Uses the same criteria as the query, so it returns the row just fetched.
                    Row seqGenRow = seqGenDO.getRow(seqGenTable, cri);
                    // An existing sequence is only moved forward. A batch end equal to or above
                    // maxCount is left unchanged.
                    if (((long) seqGenRow.getLong(currentBatchEndColumn)) < maxCount) {
                        if (com.calvodex.mdh.MDHSettings.getInstance().isInAllowedRange(maxCount + 1000L)) {
                            seqGenRow.set(currentBatchEndColumn, maxCount + 300L);
                        } else {
                            SelectQuery esmSeqQuery = new SelectQueryImpl(Table.getTable("ESMSequenceConfig"));//No I18N
                            esmSeqQuery.addSelectColumn(Column.getColumn("ESMSequenceConfig", "END_SEQUENCE").maximum());//No I18N
                            DataObject esmSeqDO = DataAccess.get(esmSeqQuery);
                            if (esmSeqDO != null && !esmSeqDO.isEmpty() && esmSeqDO.containsTable("ESMSequenceConfig")) {//No I18N
                                Row esmSeqRow = esmSeqDO.getFirstRow("ESMSequenceConfig");//No I18N
                                long endSequence = esmSeqRow.getLong("END_SEQUENCE");//No I18N
                                Row esmSeqConfigRow = new Row("ESMSequenceConfig");//No I18N
                                esmSeqConfigRow.set("START_SEQUENCE", endSequence + 1);//No I18N
                                esmSeqConfigRow.set("END_SEQUENCE", endSequence + 100000000);//No I18N
                                esmSeqDO.addRow(esmSeqConfigRow);
                                DataAccessUtil.getInstance().add(esmSeqDO);
                                seqGenRow.set(currentBatchEndColumn, endSequence + 1);
                            }
                        }
                        seqGenDO.updateRow(seqGenRow);
                        com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(seqGenDO);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while reIndexing", ex);  //No I18N
        } finally{
            // Restores the helpdesk that was current on entry, even after a failure, before
            // closing the JDBC resources.
            com.calvodex.mdh.MDHThreadLocal.setHelpdeskId(portalID);
            if(rs!=null){
                rs.close();
            }
            if(stmt!=null){
                stmt.close();
            }
            if(upStmt!=null){
                upStmt.close();
            }
            if(delStmt!=null){
                delStmt.close();
            }
            if(conn!=null){
                conn.close();
            }
        }
    }

    /*
    * To remove the inconsistent data from the UserSiteMapping table 
    * */

    public void removeInconsistentDataFromUserSiteMapping() throws Exception {
        logger.log(Level.INFO, "removeInconsistentDataFromUserSiteMapping Started");
        Long recordsCount = 0L;
        Long oldHelpDeskId = MDHThreadLocal.getHelpdesk();
        Map helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
        try {
            // Keys are cast to Long because they are set as the current helpdesk id.
            for (Object keyObj : helpdeskDetails.keySet()) {
                SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
                selectQuery.addSelectColumn(Column.getColumn("UserSiteMapping", "*"));
                Join technicianJoin = new Join("UserSiteMapping", "PortalTechnicians", new String[]{"USERID"}, new String[]{"USERID"}, 1);
                selectQuery.addJoin(technicianJoin);
                Join portalUserJoin = new Join("UserSiteMapping", "PortalUsers", new String[]{"USERID", "HELPDESKID"}, new String[]{"USERID", "HELPDESKID"}, 1);
                selectQuery.addJoin(portalUserJoin);
                Criteria technicianNullCriteria = new Criteria(Column.getColumn("PortalTechnicians", "USERID"), null, 0);
                selectQuery.setCriteria(technicianNullCriteria);
                // The helpdesk must be set before the get and delete calls below, since both run
                // under the current helpdesk.
                MDHThreadLocal.setHelpdeskId((Long) keyObj);
                DataObject dataObject = com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().get(selectQuery);
                if (dataObject.containsTable("UserSiteMapping")) {
                    Iterator itr = dataObject.getRows("UserSiteMapping");
                    while (itr.hasNext()) {
                        recordsCount++;
                        Row row = (Row) itr.next();
                        logger.log(Level.INFO, row.toString());
                    }
                }
                if (recordsCount > 0) {
                    SelectQuery deleteSubQuery = new SelectQueryImpl(Table.getTable("UserSiteMapping"));
                    deleteSubQuery.addSelectColumn(Column.getColumn("UserSiteMapping", "USERSITEMAPPINGID"));
                    deleteSubQuery.addJoin(technicianJoin);
                    deleteSubQuery.addJoin(portalUserJoin);
                    deleteSubQuery.setCriteria(technicianNullCriteria);
                    // Comparator 8 is IN. The delete reuses the same joins and criteria as a
                    // subquery, so it targets the rows logged above.
                    com.calvodex.sdpod.v3api.utils.DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("UserSiteMapping", "USERSITEMAPPINGID"), new DerivedColumn("USERSITEMAPPINGID", deleteSubQuery), 8));// No I18N
                    // Reset so the next helpdesk deletes only when it has orphan rows of its own.
                    recordsCount = 0L;
                }
            }
            logger.log(Level.INFO, "removeInconsistentDataFromUserSiteMapping Completed.");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception occurred while deleting the usersitemapping table");
            e.printStackTrace();
            throw e;
        } finally {
            MDHThreadLocal.setHelpdeskId(oldHelpDeskId);
        }
        
    }

    /**
     * Clears pending index records of the Assets and CMDB modules for helpdesks where those
     * modules are disabled. Errors are logged and not rethrown.
     */
    public void deleteInvalidLicenseRecords() {
        java.lang.Long portalID = com.calvodex.mdh.MDHThreadLocal.getHelpdesk();
        try {
            SelectQuery sql = new SelectQueryImpl(Table.getTable("SearchModule"));
            sql.addSelectColumn(Column.getColumn("SearchModule", "MODULEID"));
            sql.addSelectColumn(Column.getColumn("SearchModule", "NAME"));

            // Module ids are read once, before the loop, under the caller's helpdesk, and are
            // reused for every helpdesk.
            Criteria criteria = new Criteria(Column.getColumn("SearchModule", "NAME"), new String[]{"asset_asset", "cmdb"}, 8);
            sql.setCriteria(criteria);

            DataObject dataObject = DataAccessUtil.getInstance().get(sql);

            Long assetID = null;
            Long cmdbID = null;

            // If SearchModule returns no rows, both ids stay null and the deletes below run with a
            // null MODULEID.
            if (dataObject != null && !dataObject.isEmpty() && dataObject.containsTable("SearchModule")) {
                assetID = dataObject.getRow("SearchModule", new Criteria(Column.getColumn("SearchModule", "NAME"), "asset_asset", 0)).getLong("MODULEID");
                cmdbID = dataObject.getRow("SearchModule", new Criteria(Column.getColumn("SearchModule", "NAME"), "cmdb", 0)).getLong("MODULEID");
            }

            Set<Long> helpdeskIDs = MDHSettings.getInstance().getHelpdeskDetails().keySet();
            for (Long helpdeskID : helpdeskIDs) {
                // Module enablement is checked, and the delete runs, with this helpdesk set as
                // current.
                MDHThreadLocal.setHelpdeskId(helpdeskID);
                if (!ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) {
                    logger.log(Level.INFO, "deleting asset records in pending index records for helpdesk id : {0}", new Object[]{helpdeskID});
                    DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), assetID, 0));
                }
                if (!ServiceDeskUtil.getInstance().isModuleEnabled("CMDBModule")) {
                    logger.log(Level.INFO, "deleting cmdb records in pending index records for helpdesk id : {0}", new Object[]{helpdeskID});
                    DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("PendingIndexRecords", "MODULEID"), cmdbID, 0));
                }
            }

        } catch (Exception e) {
            logger.log(Level.SEVERE, "Error while deleting invalid license records", e);
        } finally {
            MDHThreadLocal.setHelpdeskId(portalID);
        }
    }
    
    
}
