// Stand-in for the help desk platform's MDHSettings (multiple help desks): only the members this code calls.
package com.calvodex.mdh;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The help desks of this install are the rows of HelpDeskDetails; they share one database, so
 * the data of all help desks is the data of that database. The default help desk is the first
 * one (lowest ID); a user's portals are those where a PortalUsers row holds the user. No help
 * desk is created or updated while a request runs. A table holding a HELPDESKID column keeps each
 * row for its help desk; ESMSequenceConfig gives each help desk its ranges of generated values.
 */
public class MDHSettings {
    private static MDHSettings instance = null;

    public static synchronized MDHSettings getInstance() {
        if (instance == null) {
            instance = new MDHSettings();
        }
        return instance;
    }

    public DataObject getAllHelpdeskData(SelectQuery query) throws Exception {
        return DataAccess.get(query);
    }

    public void updateAllHelpdeskData(UpdateQuery query) throws Exception {
        DataAccess.update(query);
    }

    /** The signed-in user administers the organisation (role SDOrgAdmin). */
    public boolean isOrganizationAdmin() throws Exception {
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
    }

    /** Help desk id to name, of the portals where the user is a portal user. */
    public Map<Long, String> getAvailablePortals(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
        query.addJoin(new Join("HelpDeskDetails", "PortalUsers", new String[]{"ID"}, new String[]{"HELPDESKID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("HelpDeskDetails", "*"));
        query.setCriteria(new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, Criteria.EQUAL));
        Map<Long, String> portals = new TreeMap<>();
        Iterator rows = DataAccess.get(query).getRows("HelpDeskDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            portals.put((Long) row.get("ID"), (String) row.get("NAME"));
        }
        return new LinkedHashMap<>(portals);
    }

    /** The PortalUsers rows of the user, of the thread's help desk when one is set. */
    public DataObject getPortalUserDO(Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, Criteria.EQUAL);
        if (MDHThreadLocal.getHelpdesk() != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), Criteria.EQUAL));
        }
        return DataAccess.get("PortalUsers", criteria);
    }

    public boolean isDefaultHelpdesk(Long helpdeskId) throws Exception {
        return helpdeskId != null && helpdeskId.equals(getDefaultHelpdesk());
    }

    public Long getDefaultHelpdesk() throws Exception {
        Long first = null;
        Iterator rows = DataAccess.get("HelpDeskDetails", (Criteria) null).getRows("HelpDeskDetails");
        while (rows.hasNext()) {
            Long id = (Long) ((Row) rows.next()).get("ID");
            first = (first == null || id < first) ? id : first;
        }
        return first;
    }

    /** More than one help desk is set up. */
    public boolean isMDHSetup() throws Exception {
        Iterator rows = DataAccess.get("HelpDeskDetails", (Criteria) null).getRows("HelpDeskDetails");
        return rows.hasNext() && rows.next() != null && rows.hasNext();
    }

    public boolean isHelpDeskCreationInProcess() {
        return false;
    }

    public boolean isHelpDeskUpdateInProcess() {
        return false;
    }

    public boolean isValidHelpdeskId(Long helpdeskId) throws Exception {
        return helpdeskId != null && !DataAccess.get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), helpdeskId, Criteria.EQUAL)).isEmpty();
    }

    /** The help desks: HelpDeskDetails rows (kept as read, no cache here). */
    public DataObject getHelpDeskDetailsDOCache() throws Exception {
        return DataAccess.get("HelpDeskDetails", (Criteria) null);
    }

    /** The thread's help desk is an IT help desk: its type (HelpDeskDetails.TYPEID, HelpDeskTypeDefinition) is short-named it, or it has none. */
    public boolean isITHelpdesk() throws Exception {
        Row row = DataAccess.get("HelpDeskDetails", new Criteria(Column.getColumn("HelpDeskDetails", "ID"), MDHThreadLocal.getHelpdesk(), Criteria.EQUAL)).getRow("HelpDeskDetails");
        if (row == null || row.get("TYPEID") == null) {
            return row != null;
        }
        Row type = DataAccess.get("HelpDeskTypeDefinition", new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), row.get("TYPEID"), Criteria.EQUAL)).getRow("HelpDeskTypeDefinition");
        return type != null && "it".equalsIgnoreCase(type.getString("SHORT_NAME"));
    }

    /** The users of the thread's help desk, as a condition on a table holding USERID (all users without one). */
    public Criteria getUserCriteria(String tableName) throws Exception {
        SelectQuery portalUsers = new SelectQueryImpl(Table.getTable("PortalUsers"));
        portalUsers.addSelectColumn(Column.getColumn("PortalUsers", "USERID"));
        Long helpdesk = MDHThreadLocal.getHelpdesk();
        portalUsers.setCriteria((helpdesk == null) ? new Criteria(Column.getColumn("PortalUsers", "USERID"), null, Criteria.NOT_EQUAL)
                : new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdesk, Criteria.EQUAL));
        return (helpdesk == null) ? new Criteria(Column.getColumn(tableName, "USERID"), null, Criteria.NOT_EQUAL)
                : new Criteria(Column.getColumn(tableName, "USERID"), new DerivedColumn("USERID", portalUsers), Criteria.IN);
    }

    /** The users holding the role SDOrgAdmin. */
    public ArrayList getAllOrganizationAdmins() {
        try {
            return organizationAdmins();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the organization admins", e);
        }
    }

    private ArrayList organizationAdmins() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDOrgAdmin", Criteria.EQUAL));
        ArrayList<Long> admins = new ArrayList<>();
        Iterator rows = DataAccess.get(query).getRows("AaaLogin");
        while (rows.hasNext()) {
            admins.add(((Row) rows.next()).getLong("USER_ID"));
        }
        return admins;
    }

    /** The user is a technician of some help desk. */
    public boolean isPortalTechnicianInAnyHelpdesk(Long userId) throws Exception {
        return !DataAccess.get("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, Criteria.EQUAL)).isEmpty();
    }

    /** Help desk id to name, in id order. */
    public Map<Long, String> getAllHelpdeskNames() throws Exception {
        Map<Long, String> names = new TreeMap<>();
        Iterator rows = DataAccess.get("HelpDeskDetails", (Criteria) null).getRows("HelpDeskDetails");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            names.put(row.getLong("ID"), row.getString("NAME"));
        }
        return names;
    }

    /** Help desk id to name, in id order; failing unchecked when the help desks cannot be read. */
    public Map<Long, String> getHelpdeskDetails() {
        try {
            return getAllHelpdeskNames();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the help desks", e);
        }
    }

    /** The default help desk (getDefaultHelpdesk), failing unchecked when the help desks cannot be read. */
    public Long getDefaultHelpdeskId() {
        try {
            return getDefaultHelpdesk();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the help desks", e);
        }
    }

    /** A table whose rows each belong to a help desk: it has a HELPDESKID column. */
    public boolean isDirectMDHTable(String tableName) {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            return RelationalAPI.getInstance().getColumnNames(conn, tableName).contains("HELPDESKID");
        } catch (Exception e) {
            return false;
        }
    }

    /** The value lies in a range of the current help desk (ESMSequenceConfig); a help desk without ranges has no limit. */
    public boolean isInAllowedRange(long value) throws Exception {
        DataObject ranges = DataAccess.get("ESMSequenceConfig", new Criteria(Column.getColumn("ESMSequenceConfig", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), Criteria.EQUAL));
        Iterator rows = ranges.getRows("ESMSequenceConfig");
        if (!rows.hasNext()) {
            return true;
        }
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (row.getLong("START_SEQUENCE") <= value && value <= row.getLong("END_SEQUENCE")) {
                return true;
            }
        }
        return false;
    }

    /** Help desk id to name of the portals the signed-in user may open. */
    public Map<Long, String> getAccessiblePortals() throws Exception {
        return getAvailablePortals(ServiceDeskUtil.getInstance().getUserId());
    }

    /** Adds the rows in the database that all help desks share; answers them with their generated ids. */
    public DataObject addAllHelpdeskData(DataObject dataObject) throws Exception {
        return DataAccess.add(dataObject);
    }

    /** Writes the changes of the rows that all help desks share. */
    public void updateAllHelpdeskData(DataObject dataObject) throws Exception {
        DataAccess.update(dataObject);
    }

    /** Help-desk data may be written from this help desk: always, as no help desk is being created or updated. */
    public boolean canAllowHelpdeskDBOperations() throws Exception {
        return !isHelpDeskCreationInProcess() && !isHelpDeskUpdateInProcess();
    }
}
