// Stand-in for the help desk platform's ServiceDeskUtil: only the members this code calls.
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;

/**
 * Platform helpers. The edition comes from the installed product's name (conf/rebrandInfo.xml);
 * the MSP and SCP licences come from the licence check, which stays in force and refuses. The
 * signed-in user is the one the sign-in stand-in put on the thread (MDHThreadLocal); no user is
 * logged in outside a request, and no requester has a site of its own. Users, logins, roles and
 * preferences are the rows of AaaUser, AaaLogin, AaaAccount, AaaAuthorizedRole/AaaRole and
 * UserPreference; the system user is the one whose login name is "system". A technician holds
 * a PortalTechnicians row; a user's site is the site of the department given to it
 * (UserDepartment, DepartmentDefinition.SITEID). The util classes that the platform loads by key
 * (getUtilClassInstance) are those of conf/util-classes.conf, one instance each. Organisations
 * and sites are SDOrganization rows with their address (SDOrgPostalAddr, AaaPostalAddress) and
 * contact (SDOrgContactInfo, AaaContactInfo); modules are on unless GlobalConfig
 * (Modules, <name>) says "false".
 */
public class ServiceDeskUtil {
    private static final String DEFAULT_TIME_FORMAT = "MMM d, yyyy hh:mm a";
    private static ServiceDeskUtil instance = null;

    public static synchronized ServiceDeskUtil getInstance() {
        if (instance == null) {
            instance = new ServiceDeskUtil();
        }
        return instance;
    }

    /** The edition is the product of conf/rebrandInfo.xml, whatever name a rebranding shows. */
    public static boolean isMSPOrSCP() {
        java.util.Hashtable product = SDDataManager.getInstance().getRebrandProperties("PRODUCT");
        String productName = (product == null) ? null : (String) product.get("name");
        return productName != null && (productName.contains("MSP") || productName.contains("SupportCenter"));
    }

    public static boolean isMSPLicense() {
        String licensed = Wield.getInstance().getProductName();
        return licensed != null && licensed.contains("MSP");
    }

    public static String getDefaultTimeFormat() throws Exception {
        String format = GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_FORMAT", "Default");
        return (format == null) ? DEFAULT_TIME_FORMAT : format;
    }

    public static boolean isSCPLicense() {
        String licensed = Wield.getInstance().getProductName();
        return licensed != null && licensed.contains("SupportCenter");
    }

    /** The licence that counts technicians across all portals: none is installed. */
    public static boolean isSCPGlobalTechCountLicense() {
        return isSCPLicense() && Wield.getInstance().getProductName().contains("GlobalTechCount");
    }

    public Long getUserId() {
        return MDHThreadLocal.getUserId();
    }

    /** The user of a login name, or null. */
    public Long getUserIdForLoginName(String loginName) throws Exception {
        Row row = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName, Criteria.EQUAL)).getRow("AaaLogin");
        return (row == null) ? null : (Long) row.get("USER_ID");
    }

    public Long getSystemUser() throws Exception {
        return getUserIdForLoginName("system");
    }

    /** The role names of the user's accounts. */
    public List<String> getRoles(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaRole", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, Criteria.EQUAL));
        List<String> roles = new ArrayList<>();
        Iterator rows = DataAccess.get(query).getRows("AaaRole");
        while (rows.hasNext()) {
            roles.add((String) ((Row) rows.next()).get("NAME"));
        }
        return roles;
    }

    public boolean isUserContainsRole(String role) throws Exception {
        Long userId = getUserId();
        return userId != null && getRoles(userId).contains(role);
    }

    /** The technicians who see every site (role SDSiteAccessAll): user id to name. */
    public Map getSDAllAccessTechnicians(Object siteId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addJoin(new Join("AaaUser", "AaaLogin", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaLogin", "AaaAccount", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAccount", "AaaAuthorizedRole", new String[]{"ACCOUNT_ID"}, new String[]{"ACCOUNT_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("AaaAuthorizedRole", "AaaRole", new String[]{"ROLE_ID"}, new String[]{"ROLE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaRole", "NAME"), "SDSiteAccessAll", Criteria.EQUAL));
        Map<Long, String> techs = new LinkedHashMap<>();
        Iterator rows = DataAccess.get(query).getRows("AaaUser");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            techs.put((Long) row.get("USER_ID"), (String) row.get("FIRST_NAME"));
        }
        return techs;
    }

    /** The signed-in user sees only the sites given to them. */
    public boolean isRestrictedAccess() throws Exception {
        return !isUserContainsRole("SDAdmin") && !getSDAllAccessTechnicians(null).containsKey(getUserId());
    }

    public boolean isUserContainsRole(String role, Long userId) throws Exception {
        return userId != null && getRoles(userId).contains(role);
    }

    /** The name of a user (AaaUser.FIRST_NAME), or null. */
    public String getUserName(Long userId) throws Exception {
        Row row = DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, Criteria.EQUAL)).getRow("AaaUser");
        return (row == null) ? null : (String) row.get("FIRST_NAME");
    }

    /** The user the running V3 call is made for, or null outside a call. */
    public Long getUserIdFromAPIContext() {
        APIRequest request = APIContext.getAPIRequest();
        return (request == null) ? null : request.userId;
    }

    /** The user signed in on the request's session (the sign-in keeps it as userID), or null. */
    public Long getLoggedInUserID(HttpServletRequest request) {
        HttpSession session = request.getSession(false);
        return (session == null) ? null : (Long) session.getAttribute("userID");
    }

    /** The rows of GlobalConfig (read anew, no cache here). */
    public DataObject getGlobalConfigCache() throws Exception {
        return DataAccess.get("GlobalConfig", (Criteria) null);
    }

    /** A technician is a user who is a technician of a portal. */
    public boolean isTechnicianCheck(Long userId) throws Exception {
        return !DataAccess.get("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, Criteria.EQUAL)).isEmpty();
    }

    /** A requester is a user who is no technician of any portal. */
    public boolean isLoggedInUserRequester() throws Exception {
        Long userId = getUserId();
        return userId != null && DataAccess.get("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, Criteria.EQUAL)).isEmpty();
    }

    public boolean isContact(Long userId) throws Exception {
        return MSPUserAPIUtil.getInstance().getSDUserTypeID("Contact").equals(MSPUserAPIUtil.getInstance().getSDUserTypeID(userId));
    }

    /** A preference of a login account (AaaAccount id), or null. */
    public String getUserPreference(Object accountId, String name) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("UserPreference", "ACCOUNT_ID"), accountId, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("UserPreference", "PREFNAME"), name, Criteria.EQUAL));
        Row row = DataAccess.get("UserPreference", criteria).getRow("UserPreference");
        return (row == null) ? null : (String) row.get("PREFVALUE");
    }

    public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws Exception {
        return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category));
    }

    /** Writes a row of the system log. */
    public void populateSystemLog(String module, String subModule, String message, String details, int severity, int type) throws Exception {
        populateSystemLog(module, subModule, message, details, severity, type, null);
    }

    /** Writes a row of the system log, on behalf of the user. */
    public void populateSystemLog(String module, String subModule, String message, String details, int severity, int type, Long userId) throws Exception {
        DataObject dataObject = DataAccess.constructDataObject();
        Row row = new Row("SystemLog");
        row.set("MODULE", module);
        row.set("SUBMODULE", subModule);
        row.set("MESSAGE", message);
        row.set("DETAILS", details);
        row.set("SEVERITY", severity);
        row.set("LOGTYPE", type);
        row.set("USERID", userId);
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

    /** The rows of a user: AaaUser, SDUser, AaaContactInfo and RequesterAccountMapping (read anew, no cache here). */
    public DataObject getUserFromLRUCache(Long userId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addJoin(new Join("AaaUser", "SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUser", "AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("AaaUser", "RequesterAccountMapping", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
        query.setCriteria(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, Criteria.EQUAL));
        return DataAccess.get(query);
    }

    /** The users to pick in a dropdown, limited to the given accounts (null: all): the MSP user util lists them. */
    public JSONArray getAllUserToSelect(String[] ids, String searchTerm, int perPage, int pagesToSkip, Long siteId, Long deptId,
            boolean restrictAccess, String siteFilterBehaviour, List<String> searchOptions, boolean excludeTech,
            String entityName, String parentEntityName, Long parentEntityId, boolean addLoggedInTech, Long[] accounts) throws Exception {
        return MSPUserAPIUtil.getInstance().getAllUserToSelect(ids, searchTerm, perPage, pagesToSkip, siteId, deptId, restrictAccess,
                siteFilterBehaviour, searchOptions, excludeTech, entityName, parentEntityName, parentEntityId, addLoggedInTech, accounts);
    }

    /** The languages of conf/rebrandInfo.xml (LANGUAGE), code to code. */
    public HashMap getSelectedLanguages() {
        HashMap<String, String> languages = new HashMap<>();
        ArrayList selected = SDDataManager.getInstance().getSelectedLanguages();
        if (selected != null) {
            for (Object language : selected) {
                languages.put(language.toString().trim(), language.toString().trim());
            }
        }
        return languages;
    }

    public String getSystemLanguage() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("LANGUAGE", "System");
    }

    /** The site of the user's department, or -1 for none. */
    public Long getRequesterSite(Long userId) throws Exception {
        Long siteId = getUserSite(userId);
        return (siteId == null) ? Long.valueOf(-1L) : siteId;
    }

    public Long getUserSite(Long userId) throws Exception {
        Long deptId = getUserDeptID(userId);
        if (deptId == null) {
            return null;
        }
        Row row = DataAccess.get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, Criteria.EQUAL)).getRow("DepartmentDefinition");
        return (row == null) ? null : (Long) row.get("SITEID");
    }

    public Long getUserDeptID(Long userId) throws Exception {
        Row row = DataAccess.get("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, Criteria.EQUAL)).getRow("UserDepartment");
        return (row == null) ? null : (Long) row.get("DEPTID");
    }

    // ---- util classes loaded by key ----

    private static final Map<String, Object> UTIL_INSTANCES = new java.util.HashMap<>();

    /** The instance of the class registered under the key in conf/util-classes.conf, or defaultValue when none is. */
    public static synchronized Object getUtilClassInstance(String key, Object defaultValue) throws Exception {
        if (UTIL_INSTANCES.containsKey(key)) {
            return UTIL_INSTANCES.get(key);
        }
        java.util.Properties classes = new java.util.Properties();
        java.io.File conf = new java.io.File(com.zoho.conf.Configuration.getString("server.home"), "conf" + java.io.File.separator + "util-classes.conf");
        if (conf.isFile()) {
            try (java.io.InputStream in = new java.io.FileInputStream(conf)) {
                classes.load(in);
            }
        }
        String className = classes.getProperty(key);
        if (className == null) {
            return defaultValue;
        }
        java.lang.reflect.Constructor<?> ctor = Class.forName(className.trim()).getDeclaredConstructor();
        ctor.setAccessible(true);
        Object instance = ctor.newInstance();
        UTIL_INSTANCES.put(key, instance);
        return instance;
    }

    // ---- users and roles ----

    /** Whether the user holds all of the roles (all) or one of them. */
    public boolean isUserContainsRole(String[] roles, Long userId, boolean all) throws Exception {
        List<String> held = (userId == null) ? new ArrayList<>() : getRoles(userId);
        for (String role : roles) {
            if (held.contains(role) != all) {
                return !all;
            }
        }
        return all;
    }

    public boolean isTechnician() throws Exception {
        return isTechnicianCheck(getUserId());
    }

    public boolean isTechnicianInAPIContext() throws Exception {
        return isTechnicianCheck(getUserIdFromAPIContext());
    }

    /** Whether the current V3 call runs as the system user. */
    public boolean isSystemUserInAPI() throws Exception {
        Long userId = getUserIdFromAPIContext();
        return userId != null && userId.equals(getSystemUser());
    }

    /** A sales representative: a user of the type AccountManager. */
    public boolean isSalesRepSDUserType(Long userId) throws Exception {
        Row row = DataAccess.get("SDUser", new Criteria(Column.getColumn("SDUser", "USERID"), userId, Criteria.EQUAL)).getRow("SDUser");
        return row != null && MSPUserAPIUtil.getInstance().getSDUserTypeID("AccountManager").equals(row.get("TYPEID"));
    }

    public boolean isSalesRepSDUserType() throws Exception {
        return getUserId() != null && isSalesRepSDUserType(getUserId());
    }

    /** The signed-in user's login, or null outside a signed-in request. */
    public Object getLoggedInUserCredentials() {
        return getUserId();
    }

    public String getUserEMailID(Long userId) throws Exception {
        DataObject user = getUserFromLRUCache(userId);
        Row row = user.getRow("AaaContactInfo");
        return (row == null) ? null : (String) row.get("EMAILID");
    }

    /** The technicians: user id to name. */
    public Map getAllTechnician() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addJoin(new Join("AaaUser", "PortalTechnicians", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        Map<Long, String> techs = new LinkedHashMap<>();
        Iterator rows = DataAccess.get(query).getRows("AaaUser");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            techs.put((Long) row.get("USER_ID"), (String) row.get("FIRST_NAME"));
        }
        return techs;
    }

    /** The requesters of the sites (the site of their department): user id to name. */
    public Map getRequestersForSites(Object[] siteIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addJoin(new Join("AaaUser", "UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
        query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUser", "*"));
        query.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteIds, Criteria.IN));
        Map<Long, String> requesters = new LinkedHashMap<>();
        Iterator rows = DataAccess.get(query).getRows("AaaUser");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (!isTechnicianCheck((Long) row.get("USER_ID"))) {
                requesters.put((Long) row.get("USER_ID"), (String) row.get("FIRST_NAME"));
            }
        }
        return requesters;
    }

    /** The departments of a site (null: every site): department id to name. */
    public Map getDepartmentsForSLA(Object siteId) throws Exception {
        Criteria criteria = (siteId == null) ? null : new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, Criteria.EQUAL);
        Map<Long, String> departments = new LinkedHashMap<>();
        Iterator rows = DataAccess.get("DepartmentDefinition", criteria).getRows("DepartmentDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            departments.put((Long) row.get("DEPTID"), (String) row.get("DEPTNAME"));
        }
        return departments;
    }

    /** The default site: the MSP organization's (AccountDefinition.DEFAULTSITEID of IS_MSP_ORG), or null. */
    public Long getDefaultSiteId() throws Exception {
        Row row = DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "IS_MSP_ORG"), Boolean.TRUE, Criteria.EQUAL)).getRow("AccountDefinition");
        return (row == null) ? null : (Long) row.get("DEFAULTSITEID");
    }

    /** "Technician" or "Requester", of the signed-in user. */
    public String getUserType() throws Exception {
        return getUserType(getUserId());
    }

    /** The sites: id to name (the flag, whether the default site is listed, is kept for the callers). */
    public Map getAllSite(boolean withDefault) throws Exception {
        return getAllSite();
    }

    // ---- configuration ----

    public Object getGlobalConfigParamValue(String category, String parameter) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
    }

    /** Mails are sent as HTML unless GlobalConfig (Notification, HTML_MAIL) says "false". */
    public boolean isHtmlEnabledForNotification() throws Exception {
        return !"false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("HTML_MAIL", "Notification"));
    }

    public boolean isSignoffEnabled() throws Exception {
        return getGlobalConfigParamValueAsBooleanLiteral("Signoff", "ENABLED");
    }

    /** The currency of GlobalConfig (Currency, DEFAULT), or null. */
    public String getDefaultCurrency() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("DEFAULT", "Currency");
    }

    /** The fields added to a table by the admin (ColumnAliases): [0] table, [1] alias names, [2] field types, [3] column names; empty when none. */
    public java.util.Vector getUserDefinedFields(String tableName) throws Exception {
        java.util.Vector fields = new java.util.Vector();
        java.util.Vector aliases = new java.util.Vector();
        java.util.Vector types = new java.util.Vector();
        java.util.Vector columns = new java.util.Vector();
        Iterator rows = DataAccess.get("ColumnAliases", new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), tableName, Criteria.EQUAL)).getRows("ColumnAliases");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            aliases.add(row.get("ALIASNAME"));
            types.add(row.get("FIELDTYPE"));
            columns.add(row.get("COLUMNNAME"));
        }
        if (!columns.isEmpty()) {
            fields.add(tableName);
            fields.add(aliases);
            fields.add(types);
            fields.add(columns);
        }
        return fields;
    }

    /** A map's entries as a list of [key, value] pairs, ordered by value. */
    public static ArrayList getAsArrayList(HashMap map) {
        List<Map.Entry> entries = new ArrayList<>(map.entrySet());
        entries.sort((a, b) -> String.valueOf(a.getValue()).compareTo(String.valueOf(b.getValue())));
        ArrayList list = new ArrayList();
        for (Map.Entry entry : entries) {
            list.add(new Object[]{entry.getKey(), entry.getValue()});
        }
        return list;
    }

    /** A date (epoch milliseconds) in the user's date format, or the default for none. */
    public static String getDateAsString(Long userId, Long millis, String defaultValue) {
        return (millis == null) ? defaultValue : new java.text.SimpleDateFormat("MMM d, yyyy").format(new java.util.Date(millis));
    }

    public static String getTimeAsString(Long userId, Long millis, String defaultValue) throws Exception {
        return getTimeAsString(millis, defaultValue);
    }

    /** A time (epoch milliseconds) in the default time format, or the default for none. */
    public static String getTimeAsString(Long millis, String defaultValue) throws Exception {
        return (millis == null) ? defaultValue : new java.text.SimpleDateFormat(getDefaultTimeFormat()).format(new java.util.Date(millis));
    }

    /** Records an error in the system log. */
    public void populateErrorLog(String module, String message, String details) throws Exception {
        populateSystemLog(module, "Error", message, details, 3, 1);
    }

    // ---- organisations and sites ----

    /** "Technician" for a technician of a portal, else "Requester". */
    public String getUserType(Long userId) throws Exception {
        return isTechnicianCheck(userId) ? "Technician" : "Requester";
    }

    /** The operational hours of a site (HoursOfOperation: STARTTIME, ENDTIME as HH:mm:ss); null, the default hours. */
    public DataObject getOperationalHoursDO(Long siteId) throws Exception {
        return DataAccess.get("HoursOfOperation", new Criteria(Column.getColumn("HoursOfOperation", "SITEID"), siteId, Criteria.EQUAL));
    }

    /** The days of operation of a site (DaysOfOperation: DAYOFWEEK 1 Sunday to 7 Saturday, ISWORKING); null, the default days. */
    public DataObject getOperationalDaysDO(Long siteId) throws Exception {
        return DataAccess.get("DaysOfOperation", new Criteria(Column.getColumn("DaysOfOperation", "SITEID"), siteId, Criteria.EQUAL));
    }

    /** The name of a site (its SDOrganization row), or null. */
    public String getSiteName(Long siteId) throws Exception {
        Row row = DataAccess.get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, Criteria.EQUAL)).getRow("SDOrganization");
        return (row == null) ? null : (String) row.get("NAME");
    }

    /** The rows of an organisation: SDOrganization, its address and contact. */
    public DataObject getOrganizationDO(Long orgId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
        query.addJoin(new Join("SDOrganization", "SDOrgPostalAddr", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SDOrgPostalAddr", "AaaPostalAddress", new String[]{"POSTALADDR_ID"}, new String[]{"POSTALADDR_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SDOrganization", "SDOrgContactInfo", new String[]{"ORG_ID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("SDOrgContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.LEFT_JOIN));
        for (String table : new String[]{"SDOrganization", "AaaPostalAddress", "AaaContactInfo"}) {
            query.addSelectColumn(Column.getColumn(table, "*"));
        }
        query.setCriteria(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), orgId, Criteria.EQUAL));
        return DataAccess.get(query);
    }

    /** An organisation's name and address parts (NAME, DOOR_NO, STREET, LANDMARK, CITY, STATE, POSTALCODE, COUNTRY), those it has. */
    public java.util.Hashtable getOrganizationDetails(Long orgId) throws Exception {
        java.util.Hashtable details = new java.util.Hashtable();
        DataObject org = getOrganizationDO(orgId);
        for (String table : new String[]{"SDOrganization", "AaaPostalAddress", "AaaContactInfo"}) {
            Row row = org.getRow(table);
            if (row != null) {
                for (Object column : row.getColumns()) {
                    if (row.get((String) column) != null) {
                        details.put(column, row.get((String) column));
                    }
                }
            }
        }
        return details;
    }

    /** The organisation of an install without accounts: the first SDOrganization row. */
    public Long getAvailableOrganization() throws Exception {
        Row row = DataAccess.get("SDOrganization", (Criteria) null).getRow("SDOrganization");
        return (row == null) ? null : (Long) row.get("ORG_ID");
    }

    /** A site without a time zone of its own uses the server's. */
    public TimeZone getTimeZone(Long siteId) {
        return (siteId == null || siteId == -1L) ? null : TimeZone.getDefault();
    }

    /** Rolls back the thread's open transaction, if there is one (each statement outside one commits on its own). */
    public static void rollback(String message) throws Exception {
        java.util.logging.Logger.getLogger(ServiceDeskUtil.class.getName()).log(java.util.logging.Level.INFO, "Rollback: {0}", message);
        if (DataAccess.getTransactionManager().getStatus() == javax.transaction.Status.STATUS_ACTIVE) {
            DataAccess.getTransactionManager().rollback();
        }
    }

    /** The user's time format (SDUserProfile.TIME_FORMAT), else the default one. */
    public String getTimeFormatForUser(Long userId) throws Exception {
        Row row = (userId == null) ? null : DataAccess.get("SDUserProfile", new Criteria(Column.getColumn("SDUserProfile", "USERID"), userId, Criteria.EQUAL)).getRow("SDUserProfile");
        return (row == null || row.get("TIME_FORMAT") == null) ? getDefaultTimeFormat() : (String) row.get("TIME_FORMAT");
    }

    /** The name of the user's department, "" when the user has none. */
    public String getUserDeptName(Long userId) throws Exception {
        Long deptId = getUserDeptID(userId);
        Row row = (deptId == null) ? null : DataAccess.get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, Criteria.EQUAL)).getRow("DepartmentDefinition");
        return (row == null) ? "" : row.getString("DEPTNAME");
    }

    /** The sites: id to name. */
    public Map getAllSite() throws Exception {
        Map<Long, String> sites = new LinkedHashMap<>();
        Iterator rows = DataAccess.get("SiteDefinition", (Criteria) null).getRows("SiteDefinition");
        while (rows.hasNext()) {
            Long siteId = ((Row) rows.next()).getLong("SITEID");
            sites.put(siteId, getSiteName(siteId));
        }
        return sites;
    }

    /** Users are matched by e-mail address in imports when GlobalConfig Import/EMAILID_BASED_USER_IMPORT is "true". */
    public boolean isEmailIDBasedUserImportEnabled() throws Exception {
        return getGlobalConfigParamValueAsBooleanLiteral("Import", "EMAILID_BASED_USER_IMPORT");
    }

    /** New users get their login by mail when GlobalConfig Notification/LOGIN_NOTIFICATION is "true". */
    public boolean isLoginNotificationEnabled(Long userId) throws Exception {
        return getGlobalConfigParamValueAsBooleanLiteral("Notification", "LOGIN_NOTIFICATION");
    }

    /** The mails handed to the mail server, which is not part of this program: kept here, oldest first. */
    public static final List<HashMap> SENT_MAILS = new ArrayList<>();

    public void sendMail(HashMap mail, DataObject userDO) {
        SENT_MAILS.add(mail);
    }

    /** The password imported users get: a random one when random passwords are on, else the predefined one (GlobalConfig category LA_PASS, parameter PREDEFINED, Base64). */
    public String getUserExactPassword() throws Exception {
        if (isRandomPasswordEnabled()) {
            return Long.toString(new java.security.SecureRandom().nextLong() & Long.MAX_VALUE, 36);
        }
        return com.adventnet.servicedesk.security.Encoder.convertFromBase(GlobalConfigUtil.getInstance().getGlobalConfigValue("PREDEFINED", "LA_PASS"));
    }

    /** GlobalConfig LA_PASS/RANDOM "true": imported users get random passwords. */
    public boolean isRandomPasswordEnabled() throws Exception {
        return getGlobalConfigParamValueAsBooleanLiteral("LA_PASS", "RANDOM");
    }

    /** The date format of dates read from the directory (GlobalConfig AD/DATE_FORMAT, else dd/MM/yyyy). */
    public String getADFieldDateFormat() throws Exception {
        String format = GlobalConfigUtil.getInstance().getGlobalConfigValue("DATE_FORMAT", "AD");
        return (format == null) ? "dd/MM/yyyy" : format;
    }

    /** The login name of the user, or null when the user has no login. */
    public Object getLoginNameFor(Long userId) throws Exception {
        Row row = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, Criteria.EQUAL)).getRow("AaaLogin");
        return (row == null) ? null : row.get("NAME");
    }

    public String getScheme() {
        return "http";
    }

    /** The host and web port of this server (conf/server.xml). */
    public String getSDWebUrl() {
        return "localhost:" + com.adventnet.servicedesk.utils.ResourcesUtil.getWebServerPort();
    }

    /** A module (Assets, CMDBModule, ...) is enabled by the licence of the current help desk; no licence is installed. */
    public boolean isModuleEnabled(String moduleName) {
        return false;
    }

    /** Makes the technician the thread's signed-in user; the login name must be the user's. */
    public void loadTechCredentials(Long userId, String loginName) throws Exception {
        if (loginName == null || !userId.equals(getUserIdForLoginName(loginName))) {
            throw new Exception("No login " + loginName + " of user " + userId);
        }
        MDHThreadLocal.setUserId(userId);
    }

    /** The MAX aggregate of the column (for the chart queries of reports). */
    public com.adventnet.ds.query.Column addMaxAggregateFunction(com.adventnet.ds.query.Column column) {
        return column.maximum();
    }

    // ---- members of 010_com ----

    /** The platform's code of an error name (conf/error-codes.conf, NAME=code); -1 for a name it does not list. */
    public int getAdventNetErrorCode(String errorName) throws Exception {
        java.util.Properties codes = new java.util.Properties();
        java.io.File conf = new java.io.File(com.zoho.conf.Configuration.getString("server.home"), "conf" + java.io.File.separator + "error-codes.conf");
        if (conf.isFile()) {
            try (java.io.InputStream in = new java.io.FileInputStream(conf)) {
                codes.load(in);
            }
        }
        return Integer.parseInt(codes.getProperty(errorName, "-1").trim());
    }

    /** Whether the remote-assist tool is set up (GlobalConfig RemoteAssist/CONFIGURED). */
    public boolean isZohoAssistConfigured() throws Exception {
        return getGlobalConfigParamValueAsBooleanLiteral("RemoteAssist", "CONFIGURED");
    }

    public String getUserMobileNo(Long userId) throws Exception {
        return contactValue(userId, "MOBILE");
    }

    public String getUserContactNumber(Long userId) throws Exception {
        return contactValue(userId, "LANDLINE");
    }

    /** A column of the user's contact (AaaContactInfo), "" when it has none. */
    private String contactValue(Long userId, String column) throws Exception {
        Row row = getUserFromLRUCache(userId).getRow("AaaContactInfo");
        Object value = (row == null) ? null : row.get(column);
        return (value == null) ? "" : value.toString();
    }

    /** The map turned round: value to key, ordered by value. */
    public java.util.TreeMap reverseMap(HashMap map) {
        java.util.TreeMap reversed = new java.util.TreeMap();
        for (Object entry : map.entrySet()) {
            reversed.put(((Map.Entry) entry).getValue(), ((Map.Entry) entry).getKey());
        }
        return reversed;
    }

    // ---- members of 006_com ----

    /** Time sheets, the maps integration: not part of this build. */
    public static boolean IS_TIMESHEET_ENABLED = false;
    public static boolean IS_MAPS_ENABLED = false;
    /** The module name of releases. */
    public static final String RELEASE_MODULE = "Release";

    /** The type of the installed licence: none is installed. */
    public String getLicenseType() {
        return null;
    }

    /** A trial licence: none is installed. */
    public boolean isTrialLicense() {
        return false;
    }

    /** Asset management comes with the licence's Assets module. */
    public boolean isAssetBuild() {
        return isModuleEnabled("Assets");
    }

    /** GlobalConfig (Integrations, ZohoAssist) "true". */
    public boolean isZohoAssistEnabled() throws Exception {
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("ZohoAssist", "Integrations"));
    }

    /** GlobalConfig (Customization, PageScripts) "true". */
    public boolean isPageScriptEnabled() throws Exception {
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("PageScripts", "Customization"));
    }

    /** GlobalConfig (Requests, GlobalFAFR) "true". */
    public boolean isGlobalFAFREnabled() throws Exception {
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("GlobalFAFR", "Requests"));
    }

    /** The sites the user (null: the signed-in user) may see: all of them for an SDAdmin, else those of UserSiteMapping; site id to name. */
    public Map getSites(Long userId, String purpose) throws Exception {
        Long user = (userId == null) ? getUserId() : userId;
        Map all = HdServiceDeskUtil.getInstance().getAllSite();
        if (isUserContainsRole("SDAdmin", user)) {
            return all;
        }
        Map<Object, Object> sites = new LinkedHashMap<>();
        Iterator rows = DataAccess.get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), user, Criteria.EQUAL)).getRows("UserSiteMapping");
        while (rows.hasNext()) {
            Object siteId = ((Row) rows.next()).get("SITEID");
            if (all.containsKey(siteId)) {
                sites.put(siteId, all.get(siteId));
            }
        }
        return sites;
    }

    /** The admin settings a site admin may open: GlobalConfig (SiteAdmin, PermittedSettings), a comma list. */
    public List getSiteAdminPermittedSettings() throws Exception {
        String settings = GlobalConfigUtil.getInstance().getGlobalConfigValue("PermittedSettings", "SiteAdmin");
        List<String> list = new ArrayList<>();
        for (String id : (settings == null) ? new String[0] : settings.split(",")) {
            if (!id.trim().isEmpty()) {
                list.add(id.trim());
            }
        }
        return list;
    }

    // ---- the lookups of the MSP ajax servlets ----

    /** The forgotten-password link goes by the user's mail address rather than login name and domain: not here. */
    public static boolean IS_EMAIL_BASED_FORGOTPASSWORD = false;

    /** The signed-in user's name. */
    public String getUserName() throws Exception {
        return getUserName(getUserId());
    }

    /** Whether the signed-in user sees only their own sites in the module. */
    public boolean isRestrictedAccess(String module) throws Exception {
        return isRestrictedAccess();
    }

    /** The column of the table within the sites the user sees (getSites). */
    public com.adventnet.ds.query.Criteria getSiteCriteria(Long userId, String tableName, String columnName, String module) throws Exception {
        return new Criteria(Column.getColumn(tableName, columnName), getSites(userId, module).keySet().toArray(), Criteria.IN);
    }

    /** The site whose settings of the kind (SiteConfigSettings CONFIGID) the site uses. */
    public Long getReferedSiteID(Long siteId, int configId) throws Exception {
        return com.adventnet.servicedesk.setup.util.AdminOperationalUtil.getInstance().getReferedSiteID(siteId, configId);
    }

    /** The sites that refer to another site for the settings of the kind: site id to the site referred to. */
    public Map getPureReferedSites(int configId) throws Exception {
        Map<Object, Object> sites = new LinkedHashMap<>();
        Iterator rows = DataAccess.get("SiteConfigSettings", new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configId, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", Criteria.EQUAL))).getRows("SiteConfigSettings");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            sites.put(row.get("SITEID"), row.get("REFER_TO_SITE_ID"));
        }
        return sites;
    }

    /** The map ordered by its values (their text, ignoring case). */
    public LinkedHashMap getSortedHash(Map map) {
        List<Map.Entry> entries = new ArrayList<>(map.entrySet());
        entries.sort((a, b) -> String.valueOf(a.getValue()).compareToIgnoreCase(String.valueOf(b.getValue())));
        LinkedHashMap sorted = new LinkedHashMap();
        for (Map.Entry entry : entries) {
            sorted.put(entry.getKey(), entry.getValue());
        }
        return sorted;
    }

    /** The technicians of the sites the user (null: the signed-in user) sees, for the purpose. */
    public ArrayList getAllAssociatedTechnicians(Long userId, String purpose) throws Exception {
        Map sites = getSites(userId, purpose);
        ArrayList techs = new ArrayList();
        Iterator rows = DataAccess.get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), sites.keySet().toArray(), Criteria.IN)).getRows("UserSiteMapping");
        while (rows.hasNext()) {
            Object user = ((Row) rows.next()).get("USERID");
            if (!techs.contains(user) && isTechnicianCheck((Long) user)) {
                techs.add(user);
            }
        }
        return techs;
    }

    // ---- members of 009_com ----

    /** Not the IT360 edition. */
    public static boolean isIT360 = false;
    /** The SLA of the SCP edition: with the SCP licence only, which the licence check refuses. */
    public final boolean IS_SLA_SCP = isSCPLicense();

    /** Adds the message to the request's failure messages (attribute failureMessages). */
    public static void addFailureMessage(HttpServletRequest request, String message, boolean isHtml) {
        HdServiceDeskUtil.addFailureMessage(request, message, isHtml);
    }

    /** Adds the message to the request's success messages (attribute successMessages). */
    public static void addSuccessMessage(HttpServletRequest request, String message) {
        ArrayList<String> messages = (ArrayList<String>) request.getAttribute("successMessages");
        if (messages == null) {
            messages = new ArrayList<>();
            request.setAttribute("successMessages", messages);
        }
        messages.add(message);
    }

    /** The map's entries as [id, name] pairs, the default id first when the map holds it. */
    public static Object getAsArrayListWithDefault(Map map, Object defaultId) {
        ArrayList list = new ArrayList();
        if (defaultId != null && map.containsKey(defaultId)) {
            list.add(new Object[]{defaultId, map.get(defaultId)});
        }
        for (Object key : map.keySet()) {
            if (!key.equals(defaultId)) {
                list.add(new Object[]{key, map.get(key)});
            }
        }
        return list;
    }

    /** The map ordered by its values (their text, ignoring case). */
    public LinkedHashMap getSortedMap(Map map) {
        return getSortedHash(map);
    }

    /** Usage tracking is on when GlobalConfig METRACKER/ENABLED is "true". */
    public boolean isMETrackerEnabled() throws Exception {
        return getGlobalConfigParamValueAsBooleanLiteral("METRACKER", "ENABLED");
    }

    /** Sets the GlobalConfig parameter of the category, adding the row when there is none. */
    public void addOrUpdateGlobalConfig(String category, String parameter, String value) throws Exception {
        GlobalConfigUtil.getInstance().updateGlobalConfigValue(parameter, category, value);
    }

    /** Puts the map's entries as [id, name] pairs into the request attribute. */
    public static void getAsArrayList(Map map, HttpServletRequest request, String attribute) {
        HdServiceDeskUtil.getAsArrayList(map, request, attribute);
    }

    /** Puts the item (of the module) first in the user's recent items (RecentItems: the item's id, the user). */
    public void updateRecentItemsList(Long itemId, String module, Long userId) throws Exception {
        DataObject items = DataAccess.get("RecentItems", new Criteria(Column.getColumn("RecentItems", "ITEMID"), itemId, Criteria.EQUAL));
        Row row = items.getRow("RecentItems");
        if (row == null) {
            row = new Row("RecentItems");
            row.set("ITEMID", itemId);
            items.addRow(row);
        } else {
            items.updateRow(row);
        }
        row.set("USERID", userId);
        DataAccess.update(items);
    }

    /** A preference of the user signed in on the request (of their login account, WebClientUtil), or null. */
    public String getUserPreference(HttpServletRequest request, String name) throws Exception {
        Object account = com.adventnet.client.util.web.WebClientUtil.getAccountId();
        return (account == null) ? null : getUserPreference(account, name);
    }

    /** Keeps a preference of the user signed in on the request (UserPreference of their login account). */
    public void setUserPreference(HttpServletRequest request, String name, String value) throws Exception {
        Object account = com.adventnet.client.util.web.WebClientUtil.getAccountId();
        if (account == null) {
            return;
        }
        Criteria criteria = new Criteria(Column.getColumn("UserPreference", "ACCOUNT_ID"), account, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("UserPreference", "PREFNAME"), name, Criteria.EQUAL));
        DataObject preferences = DataAccess.get("UserPreference", criteria);
        Row row = preferences.getRow("UserPreference");
        if (row == null) {
            row = new Row("UserPreference");
            row.set("ACCOUNT_ID", account);
            row.set("PREFNAME", name);
            preferences.addRow(row);
        } else {
            preferences.updateRow(row);
        }
        row.set("PREFVALUE", value);
        DataAccess.update(preferences);
    }
}
