// Stand-in for the help desk platform's UserAdminUtil: only the members this code calls.
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Users and technicians: a technician is a user holding a PortalTechnicians row (of a help desk
 * through its PortalUsers row); logins are AaaLogin rows, e-mail addresses RequesterEMailIDs,
 * departments UserDepartment, directory objects ADUserProps.
 */
public class UserAdminUtil {
    /** The manager role (UserManager.MANAGERROLE) of a manager of the requests of their account. */
    public static final Integer MANAGERROLE_ACCOUNT_REQUEST = 3;
    private static UserAdminUtil instance = null;

    public static synchronized UserAdminUtil getInstance() {
        if (instance == null) {
            instance = new UserAdminUtil();
        }
        return instance;
    }

    /** A requester: a user who is no technician. */
    public boolean isRequester(Long userId) throws Exception {
        return userId != null && DataAccess.get("PortalTechnicians", new com.adventnet.ds.query.Criteria(
                com.adventnet.ds.query.Column.getColumn("PortalTechnicians", "USERID"), userId, com.adventnet.ds.query.Criteria.EQUAL)).isEmpty();
    }

    public int getTechnicianCount() throws Exception {
        Set<Object> users = new HashSet<>();
        Iterator rows = DataAccess.get("PortalTechnicians", (com.adventnet.ds.query.Criteria) null).getRows("PortalTechnicians");
        while (rows.hasNext()) {
            users.add(((Row) rows.next()).get("USERID"));
        }
        return users.size();
    }

    public boolean isTechnician(Long userId) throws Exception {
        return !DataAccess.get("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, Criteria.EQUAL)).isEmpty();
    }

    /** The user of the e-mail address (RequesterEMailIDs, compared ignoring case), or null. */
    public Long getUserId(String emailId) throws Exception {
        Row row = DataAccess.get("RequesterEMailIDs", new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), emailId, Criteria.EQUAL, false)).getRow("RequesterEMailIDs");
        return (row == null) ? null : row.getLong("USERID");
    }

    public Long getUserIdToUpdate(String emailId, String loginName, String domainName) throws Exception {
        return getUserIdToUpdate(emailId, loginName, domainName, null, null, null);
    }

    public Long getUserIdToUpdate(String emailId, String loginName, String domainName, Long accountId, String importFrom) throws Exception {
        return getUserIdToUpdate(emailId, loginName, domainName, accountId, importFrom, null);
    }

    /**
     * The existing user an import updates: the one of the login name in the domain ("-" or none:
     * a login without a domain), else the one of the e-mail address; null for a new user.
     */
    public Long getUserIdToUpdate(String emailId, String loginName, String domainName, Long accountId, String importFrom, String userType) throws Exception {
        if (loginName != null) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
            query.addSelectColumn(Column.getColumn("AaaLogin", "*"));
            query.addJoin(new Join("AaaLogin", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("SDUser", "DomainInfo", new String[]{"DOMAIN_ID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, Criteria.EQUAL, false);
            boolean noDomain = domainName == null || "-".equals(domainName);
            criteria = criteria.and(noDomain ? new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), null, Criteria.EQUAL)
                    : new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), domainName, Criteria.EQUAL, false)
                    .or(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domainName, Criteria.EQUAL, false)));
            query.setCriteria(criteria);
            Row row = DataAccess.get(query).getRow("AaaLogin");
            if (row != null) {
                return row.getLong("USER_ID");
            }
        }
        return (emailId == null || emailId.isEmpty()) ? null : getUserId(emailId);
    }

    /** An active user of the e-mail address and/or name (either may be null), or null. */
    public Long getActiveUserId(String emailId, String name) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDUser"));
        query.addSelectColumn(Column.getColumn("SDUser", "*"));
        query.addJoin(new Join("SDUser", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("SDUser", "RequesterEMailIDs", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", Criteria.EQUAL);
        if (emailId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), emailId, Criteria.EQUAL, false));
        }
        if (name != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), name, Criteria.EQUAL, false));
        }
        query.setCriteria(criteria);
        Row row = DataAccess.get(query).getRow("SDUser");
        return (row == null) ? null : row.getLong("USERID");
    }

    /** The user whose directory object GUID (ADUserProps) it is, or null. */
    public static Long getUserIdBasedOnObjectGUID(String objectGUID) throws Exception {
        Row row = DataAccess.get("ADUserProps", new Criteria(Column.getColumn("ADUserProps", "OBJECTGUID"), objectGUID, Criteria.EQUAL)).getRow("ADUserProps");
        return (row == null) ? null : row.getLong("USERID");
    }

    /** The user of the directory distinguished name (a manager), or null when that user is not imported. */
    public static Long checkForReportingTo(String distinguishedName) throws Exception {
        Row row = DataAccess.get("ADUserProps", new Criteria(Column.getColumn("ADUserProps", "DISTINGUISHED_NAME"), distinguishedName, Criteria.EQUAL, false)).getRow("ADUserProps");
        return (row == null) ? null : row.getLong("USERID");
    }

    public Long getUserDepartment(Long userId) throws Exception {
        Row row = DataAccess.get("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, Criteria.EQUAL)).getRow("UserDepartment");
        return (row == null) ? null : row.getLong("DEPTID");
    }

    /** Gives the user the login name in the domain (its AaaLogin row, added or changed). */
    public void addOrUpdateLoginNameforUser(Long userId, String loginName, String domainName) throws Exception {
        DataObject dataObject = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, Criteria.EQUAL));
        Row row = dataObject.getRow("AaaLogin");
        if (row == null) {
            row = new Row("AaaLogin");
            row.set("USER_ID", userId);
            dataObject.addRow(row);
        }
        row.set("NAME", loginName);
        row.set("DOMAINNAME", domainName);
        dataObject.updateRow(row);
        DataAccess.update(dataObject);
    }

    /** Records the user's directory object: GUID, its search form, distinguished name and principal name (ADUserProps). */
    public void addingObjectGUIDForUser(Long userId, String objectGUID, String distinguishedName, String lookupGUID, String userPrincipalName, boolean isUpdatedBasedOnGUID) throws Exception {
        if (userId == null) {
            return;
        }
        DataObject dataObject = DataAccess.get("ADUserProps", new Criteria(Column.getColumn("ADUserProps", "USERID"), userId, Criteria.EQUAL));
        Row row = dataObject.getRow("ADUserProps");
        if (row == null) {
            row = new Row("ADUserProps");
            row.set("USERID", userId);
            dataObject.addRow(row);
        }
        row.set("OBJECTGUID", objectGUID);
        row.set("LOOKUP_OGUID", lookupGUID);
        row.set("DISTINGUISHED_NAME", distinguishedName);
        row.set("USER_PRINCIPAL_NAME", userPrincipalName);
        dataObject.updateRow(row);
        DataAccess.update(dataObject);
    }

    /**
     * Deletes the requesters (ids as text) with their login, department, e-mail and directory rows;
     * a technician is not deleted. Answers {response_status: [{status success|failed, id}]}.
     */
    public JSONObject deleteRequestersFromAD(ArrayList userIds) throws Exception {
        JSONArray statuses = new JSONArray();
        for (Object id : userIds) {
            Long userId = Long.valueOf(id.toString());
            boolean deleted = !isTechnician(userId) && DataAccess.delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, Criteria.EQUAL)) > 0;
            if (deleted) {
                for (String[] table : new String[][]{{"AaaLogin", "USER_ID"}, {"SDUser", "USERID"}, {"UserDepartment", "USERID"}, {"RequesterEMailIDs", "USERID"}, {"ADUserProps", "USERID"}}) {
                    DataAccess.delete(new Criteria(Column.getColumn(table[0], table[1]), userId, Criteria.EQUAL));
                }
            }
            statuses.put(new JSONObject().put("status", deleted ? "success" : "failed").put("id", id.toString()));
        }
        return new JSONObject().put("response_status", statuses);
    }

    /** The users of the list (ids as text) who are technicians of the thread's help desk. */
    public ArrayList isTechList(ArrayList userIds) throws Exception {
        ArrayList<String> techs = new ArrayList<>();
        Long helpdesk = MDHThreadLocal.getHelpdesk();
        for (Object id : userIds) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
            query.addSelectColumn(Column.getColumn("PortalTechnicians", "*"));
            query.addJoin(new Join("PortalTechnicians", "PortalUsers", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));
            Criteria criteria = new Criteria(Column.getColumn("PortalTechnicians", "USERID"), Long.valueOf(id.toString()), Criteria.EQUAL);
            if (helpdesk != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdesk, Criteria.EQUAL));
            }
            query.setCriteria(criteria);
            if (!DataAccess.get(query).isEmpty()) {
                techs.add(id.toString());
            }
        }
        return techs;
    }

    /** The users of the list (ids as text) who are technicians of any help desk. */
    public ArrayList getTechList(ArrayList userIds) throws Exception {
        ArrayList<String> techs = new ArrayList<>();
        for (Object id : userIds) {
            if (isTechnician(Long.valueOf(id.toString()))) {
                techs.add(id.toString());
            }
        }
        return techs;
    }

    /** Counts the active users and technicians no longer in the directory (SDUser.IS_IN_AD false) into GlobalConfig AD/DELETED_USER_COUNT and DELETED_TECH_COUNT. */
    public void updateDeletedUserAndTechCount() throws Exception {
        Criteria gone = new Criteria(Column.getColumn("SDUser", "IS_IN_AD"), "false", Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", Criteria.EQUAL));
        ArrayList<String> users = new ArrayList<>();
        Iterator rows = DataAccess.get("SDUser", gone).getRows("SDUser");
        while (rows.hasNext()) {
            users.add(String.valueOf(((Row) rows.next()).get("USERID")));
        }
        int techs = getTechList(users).size();
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("DELETED_USER_COUNT", "AD", String.valueOf(users.size() - techs));
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("DELETED_TECH_COUNT", "AD", String.valueOf(techs));
    }

    /** Adds the requester of the form (see updateRequester); the answer holds its rows, AaaUser first. */
    public DataObject addRequester(RequesterDefForm form) throws Exception {
        DataObject dataObject = DataAccess.constructDataObject();
        Row user = new Row("AaaUser");
        dataObject.addRow(user);
        setRequesterRows(form, dataObject, user);
        DataAccess.add(dataObject);
        form.setUserID(String.valueOf(user.get("USER_ID")));
        return dataObject;
    }

    /**
     * Writes the form's name, login (in its domain, "-" for none), job title, employee id, e-mail,
     * user-defined fields (of the user category, by api or display name) and department (an id) to
     * the requester form.getUserID().
     */
    public void updateRequester(RequesterDefForm form) throws Exception {
        Long userId = Long.valueOf(form.getUserID());
        DataObject dataObject = DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, Criteria.EQUAL));
        setRequesterRows(form, dataObject, dataObject.getFirstRow("AaaUser"));
        DataAccess.update(dataObject);
    }

    private void setRequesterRows(RequesterDefForm form, DataObject dataObject, Row user) throws Exception {
        Object userId = user.get("USER_ID");
        set(dataObject, user, "FIRST_NAME", form.getFullName());
        if (form.getUserName() != null) {
            Row login = row(dataObject, "AaaLogin", "USER_ID", userId);
            set(dataObject, login, "NAME", form.getUserName());
            set(dataObject, login, "DOMAINNAME", (form.getUserDomain() == null || form.getUserDomain().isEmpty()) ? "-" : form.getUserDomain());
        }
        Row sdUser = row(dataObject, "SDUser", "USERID", userId);
        set(dataObject, sdUser, "STATUS", "ACTIVE");
        set(dataObject, sdUser, "JOBTITLE", form.getJobTitle());
        set(dataObject, sdUser, "EMPLOYEEID", form.getEmployeeID());
        if (form.getEmail() != null) {
            set(dataObject, row(dataObject, "RequesterEMailIDs", "USERID", userId), "EMAILID", form.getEmail());
        }
        for (java.util.Map.Entry<String, String> field : form.getAdditionalFields().entrySet()) {
            Criteria byName = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), field.getKey(), Criteria.EQUAL, false)
                    .or(new Criteria(Column.getColumn("ColumnAliases", "ALIASNAME"), field.getKey(), Criteria.EQUAL, false));
            Row alias = DataAccess.get("ColumnAliases", byName.and(new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "SDUser", Criteria.EQUAL))).getRow("ColumnAliases");
            if (alias != null) {
                set(dataObject, sdUser, alias.getString("COLUMNNAME"), field.getValue());
            }
        }
        if (form.getDeptName() != null && form.getDeptName().matches("\\d+")) {
            set(dataObject, row(dataObject, "UserDepartment", "USERID", userId), "DEPTID", Long.valueOf(form.getDeptName()));
        }
    }

    /** The stored row of the table for the user (none for a new user), else a new one added to the DataObject. */
    private static Row row(DataObject dataObject, String table, String userColumn, Object userId) throws Exception {
        Row row = (userId instanceof Long) ? DataAccess.get(table, new Criteria(Column.getColumn(table, userColumn), userId, Criteria.EQUAL)).getRow(table) : null;
        if (row == null) {
            row = new Row(table);
            row.set(userColumn, userId);
        }
        dataObject.addRow(row);
        return row;
    }

    private static void set(DataObject dataObject, Row row, String column, Object value) throws Exception {
        row.set(column, value);
        dataObject.updateRow(row);
    }

    /** The user's AaaUser columns (FIRST_NAME, ...), empty when there is no such user. */
    public java.util.Map getUserDetails(Long userId) throws Exception {
        Row row = DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, Criteria.EQUAL)).getRow("AaaUser");
        return (row == null) ? new java.util.HashMap() : new java.util.HashMap(row.getValues());
    }

    /** The user of the mail address (AaaUser) with their portal rows (PortalUsers). */
    public DataObject getAllPortalUserDO(String emailId) throws Exception {
        Long userId = getUserId(emailId);
        DataObject user = DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, Criteria.EQUAL));
        user.merge(DataAccess.get("PortalUsers", new Criteria(Column.getColumn("PortalUsers", "USERID"), userId, Criteria.EQUAL)));
        return user;
    }

    /** The user of the login name in the domain (none or "": the logins of no domain, "-"), or null. */
    public Long getUserIdForUserDomainNames(String loginName, String domainName, Object helpdeskId) throws Exception {
        String domain = (domainName == null || domainName.trim().isEmpty()) ? "-" : domainName;
        Row row = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, Criteria.EQUAL, false)
                .and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domain, Criteria.EQUAL, false))).getRow("AaaLogin");
        return (row == null) ? null : row.getLong("USER_ID");
    }

    // ---- members of 009_com ----

    /** The sites of the account (AccountSiteMapping; null: of every account): site id to name. */
    public java.util.Map populateSite(Long accountId) throws Exception {
        java.util.Map sites = com.adventnet.servicedesk.utils.HdServiceDeskUtil.getInstance().getAllSite();
        if (accountId != null) {
            Iterator rows = DataAccess.get("AccountSiteMapping", new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, Criteria.EQUAL)).getRows("AccountSiteMapping");
            java.util.Set<Object> own = new HashSet<>();
            while (rows.hasNext()) {
                own.add(((Row) rows.next()).get("SITEID"));
            }
            sites.keySet().retainAll(own);
        }
        return sites;
    }
}
