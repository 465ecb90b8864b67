// Stand-in for the help desk platform's AssetUtil: only the members this code calls.
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;

/**
 * The platform's asset service. getInstance() is the class conf/util-classes.conf names under
 * ASSET_UTIL (the MSP build's), else this one. An asset is a Resources row (its site SITEID, its
 * state RESOURCESTATEID) with its location (ResourceLocation.SITEID). A site read for a user or a
 * department is kept to the account of the thread (MSPThreadLocal "1"), when one is set.
 * Remote-desktop methods are the RdsMethods rows of an OS type.
 */
public class AssetUtil {
    private static AssetUtil instance = null;

    public AssetUtil() throws Exception {
    }

    public static synchronized AssetUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (AssetUtil) ServiceDeskUtil.getUtilClassInstance("ASSET_UTIL", null);
            instance = (instance == null) ? new AssetUtil() : instance;
        }
        return instance;
    }

    /** The site of a department (DepartmentDefinition.SITEID), or null. */
    public Long getSiteDepartment(Long deptId) throws Exception {
        Row row = DataAccess.get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, Criteria.EQUAL)).getRow("DepartmentDefinition");
        return (row == null) ? null : (Long) row.get("SITEID");
    }

    /** The site of the department, else of the user's department; null when it is not of the thread's account. */
    public Long getSiteId(Long userId, Long deptId) throws Exception {
        Long siteId = getSiteDepartment((deptId != null) ? deptId : ServiceDeskUtil.getInstance().getUserDeptID(userId));
        HashMap thread = MSPThreadLocal.get();
        Object account = (thread == null) ? null : thread.get("1");
        if (siteId != null && account != null && !"0".equals(account.toString())) {
            Row mapping = DataAccess.get("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteId, Criteria.EQUAL)).getRow("AccountSiteMapping");
            if (mapping == null || !account.toString().equals(String.valueOf(mapping.get("ACCOUNTID")))) {
                return null;
            }
        }
        return siteId;
    }

    /** Before a department is deleted; the platform's own checks are not rebuilt: it may go. */
    public void handleDepartmentDeletion(Long deptId, Long userId) throws Exception {
    }

    /** An asset given to another user or site: its state (when given) and site change. */
    public void handleAssociationChange(Long resourceId, String asset, Long resourceStateId, Long taskUserId, Long siteId, Long previousSite, String changeComment) throws Exception {
        if (resourceStateId != null) {
            handleState(resourceId, resourceStateId, taskUserId, false);
        }
        handleSiteChange(resourceId, siteId, previousSite, false, false);
    }

    /** Moves the asset to the site: its location, and its own site unless only the location is asked. */
    public void handleSiteChange(Long resourceId, Long siteId, Long previousSite, boolean isUpdateResLocOnly, boolean isCiHistoryForParentNeeded) throws Exception {
        update("ResourceLocation", resourceId, "SITEID", siteId);
        if (!isUpdateResLocOnly) {
            update("Resources", resourceId, "SITEID", siteId);
        }
    }

    /** Puts the asset in the state. */
    public void handleState(Long resourceId, Long resourceStateId, Long userId, boolean isStateChange) throws Exception {
        update("Resources", resourceId, "RESOURCESTATEID", resourceStateId);
    }

    private static void update(String table, Long resourceId, String column, Object value) throws Exception {
        UpdateQuery query = new UpdateQueryImpl(table);
        query.setCriteria(new Criteria(Column.getColumn(table, "RESOURCEID"), resourceId, Criteria.EQUAL));
        query.setUpdateColumn(column, value);
        DataAccess.update(query);
    }

    /** The remote-desktop methods of the OS type: one Hashtable {id: {rdsId, name, dispName}} each. */
    public ArrayList getRDSMethods(String targetOSType) throws Exception {
        ArrayList methods = new ArrayList();
        Iterator rows = DataAccess.get("RdsMethods", new Criteria(Column.getColumn("RdsMethods", "OSTYPE"), targetOSType, Criteria.EQUAL, false)).getRows("RdsMethods");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            Properties method = new Properties();
            method.put("rdsId", row.get("RDSID"));
            method.put("name", row.get("NAME"));
            method.put("dispName", row.get("DISPLAYNAME"));
            Hashtable entry = new Hashtable();
            entry.put(row.get("RDSID"), method);
            methods.add(entry);
        }
        return methods;
    }

    /** The departments of the sites (DepartmentDefinition rows). */
    public DataObject getSiteDeptList(Object[] siteIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
        query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
        query.setCriteria(getSiteCriteriaForDepartment(siteIds));
        return DataAccess.get(query);
    }

    /** The departments of the sites. */
    protected Criteria getSiteCriteriaForDepartment(Object[] siteID) throws Exception {
        return new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteID, Criteria.IN);
    }

    /** Deletes the rows whose column matches the values, a thousand values at a time. */
    public void splitDeleteQuery(String tableName, String columnName, Object[] values, int comparator, boolean isTransactionNeeded) throws Exception {
        for (int from = 0; from < values.length; from += 1000) {
            Object[] part = Arrays.copyOfRange(values, from, Math.min(values.length, from + 1000));
            DataAccess.delete(new Criteria(Column.getColumn(tableName, columnName), part, comparator));
        }
    }

    /** The query of all assets (Resources). */
    public SelectQuery getAllAssetsSQL() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
        query.addSelectColumn(Column.getColumn("Resources", "*"));
        return query;
    }

    /** The domains of an account (DomainAccountMapping, or shared with it: SharedDomainAccMapping): domain id to name. */
    public java.util.Map getAccountDomains(Long accountId) throws Exception {
        java.util.Map domains = new java.util.LinkedHashMap();
        for (String mapping : new String[]{"DomainAccountMapping", "SharedDomainAccMapping"}) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("DomainInfo"));
            query.addJoin(new com.adventnet.ds.query.Join("DomainInfo", mapping, new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, com.adventnet.ds.query.Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("DomainInfo", "*"));
            query.setCriteria(new Criteria(Column.getColumn(mapping, "ACCOUNTID"), accountId, Criteria.EQUAL));
            Iterator rows = DataAccess.get(query).getRows("DomainInfo");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                domains.put(row.get("DOMAINID"), row.get("DOMAINNAME"));
            }
        }
        return domains;
    }

    /** The DomainInfo rows of the domain name. */
    public DataObject getDomainInfo(String domainName) throws Exception {
        return DataAccess.get("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, Criteria.EQUAL));
    }

    /** The assets (Resources RESOURCEID, RESOURCENAME) of the sites, but the given one (0: none left out). */
    public DataObject getSiteAssetList(Object[] siteIds, Long resourceId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
        query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        query.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
        query.setCriteria(new Criteria(Column.getColumn("Resources", "SITEID"), siteIds, Criteria.IN)
                .and(new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, Criteria.NOT_EQUAL)));
        return DataAccess.get(query);
    }

    /** The users (AaaUser USER_ID, FIRST_NAME) of the department, by name. */
    public DataObject getUsersList(Long userId, Object siteId, Long deptId) throws Exception {
        return usersOf(new Criteria(Column.getColumn("UserDepartment", "DEPTID"), deptId, Criteria.EQUAL));
    }

    /** The users (AaaUser USER_ID, FIRST_NAME) of the departments of the sites, by name. */
    public DataObject getSiteUsersList(Long[] siteIds) throws Exception {
        return usersOf(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteIds, Criteria.IN));
    }

    private static DataObject usersOf(Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addJoin(new com.adventnet.ds.query.Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        query.addJoin(new com.adventnet.ds.query.Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        query.setCriteria(criteria);
        return DataAccess.get(query);
    }
}
