/*
 * Provides migration helpers used during upgrades. A lazily created singleton is either this class
 * or, when the inherited isMSP flag is false, an instance obtained by reflection from another
 * class. The helpers read and rewrite GlobalConfig parameters, AaaRole and AaaImpliedRole links,
 * UVHValues and ConfFile rows, and the XML diff DataObject carried by an XmlChangeNotifyObject.
 * Each query is built from Criteria and run through DataAccess. Apart from the singleton, only
 * getMSPOrganization keeps state, caching its answer in a static field after the first call. The
 * GlobalConfig readers return the PARAMVALUE of the first matching row or null, and the writers
 * only update rows that already exist.
 */
package com.calvodex.servicedesk.updatemgr.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;
import com.adventnet.persistence.xml.DynamicValueHandlerRepositry;
import com.adventnet.persistence.xml.Xml2DoConverter;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class MSPMigrationUtil extends SDMigrationUtil {

    private static Logger logger = Logger.getLogger(MSPMigrationUtil.class.getName());

    /**
     * Holds the single shared instance. It stays null until the first getInstance call and is
     * never reset, so the choice made then lasts for the life of the class.
     */
    private static MSPMigrationUtil mspMigrationUtil = null;

    /**
     * When isMSP is false, SCPMigrationUtil is loaded by name and its own static getInstance is
     * called through reflection. The result is cast to MSPMigrationUtil, so it must be this class
     * or a subclass, or a ClassCastException is thrown; reflection failures reach the caller as
     * checked exceptions.
     */
    public static MSPMigrationUtil getInstance() throws Exception {
        if (mspMigrationUtil == null) {
            if (isMSP) {
                mspMigrationUtil = new MSPMigrationUtil();
            } else {
                String className = "com.calvodex.servicedesk.updatemgr.util.SCPMigrationUtil";
                Method getInstance = Class.forName(className).getMethod("getInstance");
                mspMigrationUtil = (MSPMigrationUtil) getInstance.invoke(null);
                logger.log(Level.INFO, "mspMigrationUtil.getClass().getName() : " + mspMigrationUtil.getClass().getName());
            }
        }
        return mspMigrationUtil;
    }

    /**
     * Parses the build number string from SDDataManager as an int; a non-numeric value throws
     * NumberFormatException.
     */
    @Override
    public int getToBuildNumer() {
        return Integer.parseInt(SDDataManager.getInstance().getBuildNumber());
    }

    /**
     * Looks up GlobalConfig by exact CATEGORY and PARAMETER and returns the PARAMVALUE of the
     * first matching row, or null when nothing matches. The row null check covers a non-empty
     * DataObject that still yields no GlobalConfig row.
     */
    private static String getGlobalConfigValue(String category, String paramter) throws DataAccessException {
        logger.log(Level.INFO, " Category {0}\n Parameter {1}", new Object[]{category, paramter});
        Criteria searchCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),category,QueryConstants.EQUAL); 
        searchCriteria = searchCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),paramter,QueryConstants.EQUAL));
        DataObject dObject = DataAccess.get("GlobalConfig",searchCriteria);
        String value = null;
        if(!dObject.isEmpty()) {
            Row row = dObject.getRow("GlobalConfig");
            value = row == null ? null : (String) row.get("PARAMVALUE");
        }
        logger.log(Level.INFO, " Value {0}", value);
        return value;
    }
    
    /**
     * Overwrites PARAMVALUE on every GlobalConfig row that matches both category and parameter. If
     * none match, nothing is written, because an update query never inserts.
     */
    private static void updateGlobalConfig(String category, String parameter, String value) throws DataAccessException {
        Criteria update_criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),category,QueryConstants.EQUAL); 
        update_criteria = update_criteria.and(Column.getColumn("GlobalConfig", "PARAMETER"),parameter,QueryConstants.EQUAL);
        UpdateQuery updateQuery = new UpdateQueryImpl("GlobalConfig");
        updateQuery.setCriteria(update_criteria);
        updateQuery.setUpdateColumn("PARAMVALUE", value);
        DataAccess.update(updateQuery);
    }
    
    /**
     * Copies the value stored under (oldCategory, oldParam) onto the existing (newCategory,
     * newParam) row. A missing source value leaves the target untouched rather than writing null
     * into it.
     */
    private static void migrateGC(String oldCategory, String oldParam, String newCategory, String newParam) throws DataAccessException {
        String value = getGlobalConfigValue(oldCategory, oldParam);
        if(value != null) {
            updateGlobalConfig(newCategory, newParam, value);
        }
    }
    
    /**
     * Deletes every GlobalConfig row that matches the category and parameter; DataAccess.delete
     * receives only the criteria, so the table is taken from the columns it names.
     */
    private static void deleteGlobalConfig(String category, String parameter) throws DataAccessException {
        Criteria deleteCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),category,QueryConstants.EQUAL); 
        deleteCriteria = deleteCriteria.and(Column.getColumn("GlobalConfig", "PARAMETER"),parameter,QueryConstants.EQUAL);
        DataAccess.delete(deleteCriteria);
    }
    
    /**
     * Makes a pending XML upgrade keep the current database value of one GlobalConfig parameter by
     * copying the stored PARAMVALUE over the diff row for that parameter, so applying the diff
     * leaves the value as it was. Matching uses PARAMETER alone, not CATEGORY. Any exception,
     * including a parameter with no row in the database, is logged and not rethrown, and
     * setXMLDiffDO is then skipped.
     */
    private static void retainOldValueForGC(XmlChangeNotifyObject doXmlObject, String parameter) throws Exception {
        try {
            DataObject diffDO = doXmlObject.getXMLDiffDO(); 
            logger.log(Level.INFO, "retainOldValueForGC - diffDO before old value retention" +diffDO);
            if(diffDO != null && diffDO.containsTable("GlobalConfig")) {
                Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),parameter,QueryConstants.EQUAL);
                DataObject dobj = DataAccess.get("GlobalConfig", crit);
                String oldValue = (String)dobj.getRow("GlobalConfig").get("PARAMVALUE");
                Row diffRow = diffDO.getRow("GlobalConfig", crit);
                if(diffRow != null) {
                    diffRow.set("PARAMVALUE", oldValue);
                    diffDO.updateRow(diffRow);
                }
                logger.log(Level.INFO, "retainOldValueForGC - diffDO after old value retention" +diffDO);
            }
            doXmlObject.setXMLDiffDO(diffDO);
        } catch (Exception ex) {
            logger.log(Level.SEVERE, " Exception occurred while retaining old value {0}", ex.getMessage());
        }
    }
    
    /**
     * Returns the GENVALUES of every UVHValues row whose PATTERN is in patterns, as Long values in
     * an Object array. The array follows the order of the returned rows rather than the input
     * order. Equal GENVALUES from different rows each appear, and no match gives an empty array.
     */
    public Object[] getGenvalueofmultiplepattern(String[] patterns) throws Exception {
        java.util.ArrayList<Long> columnids = new java.util.ArrayList<>(); 
        SelectQuery sql = new SelectQueryImpl(Table.getTable("UVHValues"));
        
        Criteria cr = new Criteria(Column.getColumn("UVHValues", "PATTERN"), patterns, QueryConstants.IN);
        
        sql.setCriteria(cr);
        sql.addSelectColumn(Column.getColumn("UVHValues", "UVHID"));
        sql.addSelectColumn(Column.getColumn("UVHValues", "GENVALUES"));

        DataObject dObj = DataAccess.get(sql);
        if (dObj != null && !dObj.isEmpty() && dObj.containsTable("UVHValues")) {
            Iterator rowsItr = dObj.getRows("UVHValues");
            while (rowsItr.hasNext()) {
                Row row = (Row) rowsItr.next();
                columnids.add((Long)row.get("GENVALUES"));
            }
        }
        
        return columnids.toArray();
    }
    
    /**
     * Cache for getMSPOrganization, shared by all instances; null means the lookup has not run
     * yet.
     */
    private static Long mspAccountId = null;

    /**
     * Returns the smallest ORG_ID in AccountDefinition, because rows are sorted ascending and the
     * first one is taken. On any exception, including when no row comes back, the fallback 1 is
     * returned. That fallback is cached like a real result, so later calls do not query again.
     */
    public Long getMSPOrganization() {    
        if (mspAccountId != null) {
            return mspAccountId;
        }
        Long mspAccId = new Long(1l);
        try {
            //Get the MSPAccount Id
            SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
            Column accountIdColumn = Column.getColumn("AccountDefinition", "ORG_ID");
            query.addSelectColumn(accountIdColumn);
            query.addSortColumn(new SortColumn(accountIdColumn, true));
            // The left join keeps every AccountDefinition row whether or not PortalAccounts has a
            // matching ACCOUNTID, so it does not exclude any account.
            query.addJoin(new Join("AccountDefinition","PortalAccounts", new String[]{"ORG_ID"}, new String[]{"ACCOUNTID"}, Join.LEFT_JOIN));
            DataObject dObject = DataAccess.get(query);
            Row accountRow = dObject.getFirstRow("AccountDefinition");
            mspAccId = (Long)accountRow.get("ORG_ID");
    	} catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while fetching account list.", ex);
        }
        mspAccountId = mspAccId;
    	return mspAccId;
    }
    
    /**
     * Adds an AaaImpliedRole row linking roleId to impliedRoleId only when isRoleImplied finds no
     * such link, so repeated calls leave one row. The new row goes into a fresh DataObject, and
     * DataAccess.update persists it.
     */
    public void checkAndUpdateImpliedRolesForRole(Long roleId, Long impliedRoleId) throws Exception { 
        if(isRoleImplied(roleId, impliedRoleId)) {
            logger.log(Level.INFO, "the provided RoleId is implied already");
            return;
        }  
        DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
        Row row = new Row("AaaImpliedRole");
        row.set("ROLE_ID", roleId);
        row.set("IMPLIEDROLE_ID", impliedRoleId);
        dataObject.addRow(row);
        logger.log(Level.INFO, "Updated [{1}] for [{0}]", new Object[] {impliedRoleId, roleId});
        
        DataAccess.update(dataObject);
    }

    /**
     * Returns the ROLE_ID of the first AaaRole whose NAME equals role; the trailing false is the
     * Criteria case-sensitivity flag, so the comparison ignores case.
     */
    public Long getRoleIdByRoleName(String role) throws DataAccessException {
        SelectQueryImpl sqlImp = new SelectQueryImpl(new Table("AaaRole"));
        sqlImp.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
        sqlImp.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), role, QueryConstants.EQUAL, false));
        return (Long) DataAccess.get(sqlImp).getFirstRow("AaaRole").get("ROLE_ID");
    }
    
    /**
     * Does the same lookup for many names at once through an IN match. Names with no role are
     * simply absent, so the list can be shorter than roles and follows row order, not input order.
     */
    public List<Long> getRoleIdsForRoleNames(String[] roles) throws DataAccessException {
        SelectQueryImpl sqlImp = new SelectQueryImpl(new Table("AaaRole"));
        sqlImp.addSelectColumn(Column.getColumn("AaaRole", "ROLE_ID"));
        sqlImp.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), roles, QueryConstants.IN, false));
        return DataAccess.get(sqlImp).getRowsAsStream("AaaRole")
                    .map(row -> row.getLong("ROLE_ID"))
                    .collect(Collectors.toList());
    }
    
    /**
     * True when at least one AaaImpliedRole row links exactly this roleId and this impliedRoleId.
     */
    public boolean isRoleImplied(Long roleId, Long impliedRoleId) throws DataAccessException {
        SelectQueryImpl sqlImp = new SelectQueryImpl(new Table("AaaImpliedRole"));
        Criteria crit = new Criteria(Column.getColumn("AaaImpliedRole", "ROLE_ID"), roleId, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("AaaImpliedRole", "IMPLIEDROLE_ID"), impliedRoleId, QueryConstants.EQUAL));
        sqlImp.addSelectColumn(Column.getColumn("AaaImpliedRole", "*"));
        sqlImp.setCriteria(crit);
        if(DataAccess.get(sqlImp).size("AaaImpliedRole") > 0) {
            return true;
        } else {
            return false;
        }        
    }
 
    /**
     * Per-helpdesk version of migrateGC. It reads the value under the old category and parameter
     * for helpdeskid and, when one exists, writes it into the new category and parameter row for
     * the same helpdeskid. Rows belonging to other helpdesks are not touched.
     */
    private static void updateGlobalConfiginPortal(String oldCategory, String oldParam, String newCategory, String newParam, Long helpdeskid) throws DataAccessException {
        String value = getGlobalConfigValue(oldCategory, oldParam, helpdeskid);
        if(value != null) {
            Criteria update_criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),newCategory,QueryConstants.EQUAL); 
            update_criteria = update_criteria.and(Column.getColumn("GlobalConfig", "PARAMETER"),newParam,QueryConstants.EQUAL);
            update_criteria = update_criteria.and(Column.getColumn("GlobalConfig", "HELPDESKID"),helpdeskid, QueryConstants.EQUAL);
            UpdateQuery updateQuery = new UpdateQueryImpl("GlobalConfig");
            updateQuery.setCriteria(update_criteria);
            updateQuery.setUpdateColumn("PARAMVALUE", value);
            DataAccess.update(updateQuery);
        }
    }
    
    /**
     * Works like the two-key reader, but also requires HELPDESKID to equal helpdeskID, and it logs
     * only the inputs, not the value found.
     */
    private static String getGlobalConfigValue(String category, String paramter, Long helpdeskID) throws DataAccessException {
        logger.log(Level.INFO, " Category {0}\n Parameter {1}", new Object[]{category, paramter});
        Criteria searchCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),category,QueryConstants.EQUAL); 
        searchCriteria = searchCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"),paramter,QueryConstants.EQUAL));
        searchCriteria = searchCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "HELPDESKID"),helpdeskID,QueryConstants.EQUAL));
        DataObject dObject = DataAccess.get("GlobalConfig",searchCriteria);
        String value = null;
        if(!dObject.isEmpty()) {
            Row row = dObject.getRow("GlobalConfig");
            value = row == null ? null : (String) row.get("PARAMVALUE");
        }
        return value;
    }
    
    /**
     * Convenience overload that passes a null pre-process hook.
     */
    public void populateDummyXML(String source , String dest) throws Exception{
        populateDummyXML(source, dest, null);
    }
    
    /**
     * Loads conf/<source> into the database, then hands its UVHValues rows over to the ConfFile
     * entry for dest. The steps run in a fixed order: the dvh.xml handlers are parsed, the source
     * XML is converted and added, and the FILEIDs for dest and source are looked up. The UVHValues
     * rows are then moved from the source FILEID to the dest FILEID, and last the source ConfFile
     * rows are deleted.
     */
    public void populateDummyXML(String source , String dest,String dataObjectPreProcessHook) throws Exception{
        try {
            //Parsing the conf file to make "Value" in xml convert to database vice versa
            URL dynValURL =  SDMigrationUtil.class.getClassLoader().getResource("conf/dvh.xml");
            logger.log(Level.INFO,"test the url-----"+dynValURL);
            DynamicValueHandlerRepositry dynValRep = new DynamicValueHandlerRepositry();
            dynValRep.parse(dynValURL);
            logger.log(Level.INFO,"test the dynValRep-----"+dynValRep);
            
            //Populating all the rows the the database
            URL url = SDMigrationUtil.class.getClassLoader().getResource("conf/" + source);
            logger.log(Level.INFO,"test the url-----"+url);
            DataObject dObj = Xml2DoConverter.transform(url);
            DataAccess.add(dObj);
            logger.log(Level.INFO,"test the url-----"+dObj);
            
            Long destFile = null;
            Long srcFile = null;
            //Changing the FileId of the value to new
            Criteria crit = new Criteria(Column.getColumn("ConfFile", "URL"),"*"+dest,QueryConstants.LIKE);
            DataObject dob = DataAccess.get("ConfFile",crit);
            if (dob.containsTable("ConfFile")) {
                destFile = (Long)dob.getRow("ConfFile").get("FILEID");
            }
            
            crit = new Criteria(Column.getColumn("ConfFile", "URL"),"*"+source,QueryConstants.LIKE);
            dob = DataAccess.get("ConfFile",crit);
            if (dob.containsTable("ConfFile")) {
                srcFile = (Long)dob.getRow("ConfFile").get("FILEID");
            }
            
            // Points every UVHValues row that carries the source FILEID at the dest FILEID; rows
            // belonging to other files keep their FILEID.
            UpdateQueryImpl updateQuery = new UpdateQueryImpl("UVHValues");
            updateQuery.setCriteria(new Criteria(Column.getColumn("UVHValues", "FILEID"), srcFile, QueryConstants.EQUAL));
            updateQuery.setUpdateColumn("FILEID", destFile);
            DataAccess.update(updateQuery);
            
            // The source ConfFile entries are deleted only after the UVHValues rows have been
            // moved to dest, so no value row still carries the deleted file's id.
            DataAccess.delete("ConfFile",new Criteria(Column.getColumn("ConfFile", "URL"),"*"+source,QueryConstants.LIKE));
            
        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }
    }
    
    /**
     * When a TimecardType named Release already exists in the database, removes the Release
     * entries from the XML upgrade diff so the upgrade does not insert them again. It drops each
     * TimecardType insert action whose NAME is Release and deletes the diff's EntityDefinition row
     * named Release. The EntityDefinition row is only removed when the diff has TimecardType
     * inserts; otherwise the diff is left unchanged. Exceptions are printed, logged and rethrown.
     */
    public void handleChangeTimeCard(XmlChangeNotifyObject doXmlObject) throws Exception {
        try {
            if(!isReleaseTimeCardExists()) {
                return;
            }
            DataObject diffDO = doXmlObject.getXMLDiffDO(); 
            // getActionsFor is reached through WritableDataObject, so a diff of any other type
            // fails the cast with ClassCastException.
            Map<String, List<ActionInfo>> tableNameVsActionInfo = ((WritableDataObject)diffDO).getActionsFor("insert");        
            if (tableNameVsActionInfo != null && !tableNameVsActionInfo.isEmpty()) {
                List<ActionInfo> changes = tableNameVsActionInfo.get("TimecardType");
                logger.log(Level.INFO, "handleChangeTimecard - start");
                if (changes != null) {
                    logger.log(Level.INFO, ":::::::::::::::::::::::::::::::::::::::::: Before " + changes.size());
                    // Edits the returned list in place. The sizes logged before and after show how
                    // many Release inserts were dropped, e.g. 5 before and 4 after when there was
                    // one.
                    changes.removeIf(actionInfo -> actionInfo.getValue().getString("NAME").equals("Release"));
                    logger.log(Level.INFO, ":::::::::::::::::::::::::::::::::::::::::: After " + changes.size());
                    Criteria cri = new Criteria(Column.getColumn("EntityDefinition", "NAME"), "Release", QueryConstants.EQUAL);
                    Row insertRow = diffDO.getRow("EntityDefinition", cri);
                    if (insertRow != null) {
                        diffDO.deleteRow(insertRow);
                    }
                }
            }

            logger.log(Level.INFO, "===========================> XML diffDO : "+diffDO); 
            logger.log(Level.INFO, "===========================> XML doXmlObject.getXMLDiffDO() : "+doXmlObject.getXMLDiffDO()); 
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO,"Exception during handleChangeTimecard.");
            throw e;
        }
    }

    /**
     * True when any TimecardType row has the NAME Release.
     */
    private boolean isReleaseTimeCardExists() throws Exception {
        SelectQueryImpl sq  = new SelectQueryImpl(Table.getTable("TimecardType"));
        sq.addSelectColumn(Column.getColumn("TimecardType", "*"));
        Criteria crit = new Criteria(Column.getColumn("TimecardType", "NAME"), "Release", QueryConstants.EQUAL);
        sq.setCriteria(crit);

        DataObject dob = DataAccess.get(sq);
        if(!dob.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * Fills in CREATEDTIME for organizations that are also accounts. A sub-query feeds the
     * AccountDefinition ORG_IDs into an IN criteria, and matching SDOrganization rows whose
     * CREATEDTIME is null or 0 receive a fixed value. Rows that already hold a time keep it, so a
     * second run matches nothing.
     */
    public void updateCreatedTimeForAccountsIfEmpty() throws Exception {
        logger.log(Level.INFO,"Entered into updateCreatedTimeForAccountsIfEmpty");
        SelectQuery sql = new SelectQueryImpl(Table.getTable("AccountDefinition"));
        sql.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
        DerivedColumn derivedColumn = new DerivedColumn("ORG_ID", sql);
        UpdateQuery upd = new UpdateQueryImpl("SDOrganization");
        Criteria criteria = new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), derivedColumn, QueryConstants.IN);
        Criteria createdTimeCrit = new Criteria(Column.getColumn("SDOrganization", "CREATEDTIME"), null, QueryConstants.EQUAL);
        // Null and 0 both count as empty. The two tests are OR-ed together and then AND-ed with
        // the account match, giving ORG_ID IN (sub-query) AND (CREATEDTIME null OR CREATEDTIME =
        // 0).
        createdTimeCrit = createdTimeCrit.or(new Criteria(Column.getColumn("SDOrganization", "CREATEDTIME"), 0L, QueryConstants.EQUAL));
        
        criteria = criteria.and(createdTimeCrit);
        upd.setCriteria(criteria);
        // The same fixed value, passed as a string, is written to every matched row.
        upd.setUpdateColumn("CREATEDTIME", "1096278444000");
        DataAccess.update(upd);
        logger.log(Level.INFO,"Exiting updateCreatedTimeForAccountsIfEmpty");
    }
    
    /**
     * Single-column name arrays in the shape Join takes for its column lists, as in the
     * PortalAccounts join above; each holds exactly one column name.
     */
    private static final String[] WORKORDERID = new String[]{"WORKORDERID"};
    private static final String[] SITEID = new String[]{"SITEID"};
    private static final String[] WORKORDER_REQUESTERID = new String[] {"REQUESTERID"};
    private static final String[] SDUSER_USERID = new String[] {"USERID"};
    private static final String[] SLAID = new String[] {"SLAID"};
    private static final String[] ORG_ID = new String[]{"ORG_ID"};
    private static final String[] SUBCATEGORYID = new String[]{"SUBCATEGORYID"};
    private static final String[] ITEMID = new String[]{"ITEMID"};
    private static final String[] CHARGEID = new String[]{"CHARGEID"};
    private static final String[] CIID = new String[]{"CIID"};
    private static final String[] COMPONENTID = new String[]{"COMPONENTID"};
    private static final String[] COMPONENTTYPEID = new String[]{"COMPONENTTYPEID"};
    private static final String[] RESOURCETYPEID = new String[]{"RESOURCETYPEID"};
    private static final String[] QUEUEID = new String[]{"QUEUEID"};
    private static final String[] WORKORDERSTATES_OWNERID = new String[] {"OWNERID"};
    private static final String[] ACCOUNTID = new String[]{"ACCOUNTID"};
    private static final String[] DEPTID = new String[]{"DEPTID"};
    private static final String[] INSTANCE_ID = new String[]{"INSTANCE_ID"};

    private static final String REQUEST_ENTITY_CATEGORY = "request";
    public static final Integer MSP_SDP_14900_CATCHUP = 14900;
    public static final Integer ACCOUNT_REVAMP_BUILD_NUMBER = 15100;
}
