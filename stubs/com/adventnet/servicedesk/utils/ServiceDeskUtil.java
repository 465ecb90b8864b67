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
 * UserPreference; the system user is the one whose login name is "system".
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

    public static boolean isMSPOrSCP() {
        String productName = SDDataManager.getInstance().getProductName();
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
        DataObject dataObject = DataAccess.constructDataObject();
        Row row = new Row("SystemLog");
        row.set("MODULE", module);
        row.set("SUBMODULE", subModule);
        row.set("MESSAGE", message);
        row.set("DETAILS", details);
        row.set("SEVERITY", severity);
        row.set("LOGTYPE", type);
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

    public Long getRequesterSite(Long userId) {
        return null;
    }

    /** A site without a time zone of its own uses the server's. */
    public TimeZone getTimeZone(Long siteId) {
        return (siteId == null) ? null : TimeZone.getDefault();
    }

    /**
     * The class that conf/util-classes.conf names for the key (CSV_UTIL, AD_UTIL, ...), made with
     * its no-arg constructor; null when none is named.
     */
    public static Object getUtilClassInstance(String key, Object arg) throws Exception {
        java.io.File conf = new java.io.File(com.zoho.conf.Configuration.getString("server.home"), "conf" + java.io.File.separator + "util-classes.conf");
        java.util.Properties classes = new java.util.Properties();
        if (conf.exists()) {
            try (java.io.FileInputStream in = new java.io.FileInputStream(conf)) {
                classes.load(in);
            }
        }
        String className = classes.getProperty(key);
        return (className == null) ? null : Class.forName(className).getDeclaredConstructor().newInstance();
    }

    /** Rolls back the thread's open transaction, if there is one (each statement outside one commits on its own). */
    public static void rollback(String message) throws Exception {
        java.util.logging.Logger.getLogger(ServiceDeskUtil.class.getName()).log(java.util.logging.Level.INFO, "Rollback: {0}", message);
        if (DataAccess.getTransactionManager().getStatus() == javax.transaction.Status.STATUS_ACTIVE) {
            DataAccess.getTransactionManager().rollback();
        }
    }

    /** The time in the user's time format, or the default text when there is no time. */
    public static String getTimeAsString(Long userId, Long time, String defaultValue) throws Exception {
        if (time == null || time <= 0) {
            return defaultValue;
        }
        return new java.text.SimpleDateFormat(getInstance().getTimeFormatForUser(userId)).format(new java.util.Date(time));
    }

    /** The user's time format (SDUserProfile.TIME_FORMAT), else the default one. */
    public String getTimeFormatForUser(Long userId) throws Exception {
        Row row = (userId == null) ? null : DataAccess.get("SDUserProfile", new Criteria(Column.getColumn("SDUserProfile", "USERID"), userId, Criteria.EQUAL)).getRow("SDUserProfile");
        return (row == null || row.get("TIME_FORMAT") == null) ? getDefaultTimeFormat() : (String) row.get("TIME_FORMAT");
    }

    /** The department of the user (UserDepartment), or null. */
    public Long getUserDeptID(Long userId) throws Exception {
        Row row = DataAccess.get("UserDepartment", new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, Criteria.EQUAL)).getRow("UserDepartment");
        return (row == null) ? null : row.getLong("DEPTID");
    }

    /** The name of the user's department, "" when the user has none. */
    public String getUserDeptName(Long userId) throws Exception {
        Long deptId = getUserDeptID(userId);
        Row row = (deptId == null) ? null : DataAccess.get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, Criteria.EQUAL)).getRow("DepartmentDefinition");
        return (row == null) ? "" : row.getString("DEPTNAME");
    }

    /** The site of the user's department, or null. */
    public Long getUserSite(Long userId) throws Exception {
        Long deptId = getUserDeptID(userId);
        Row row = (deptId == null) ? null : DataAccess.get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "DEPTID"), deptId, Criteria.EQUAL)).getRow("DepartmentDefinition");
        return (row == null) ? null : row.getLong("SITEID");
    }

    public String getSiteName(Long siteId) throws Exception {
        Row row = DataAccess.get("SDOrganization", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, Criteria.EQUAL)).getRow("SDOrganization");
        return (row == null) ? null : row.getString("NAME");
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

    public Object getGlobalConfigParamValue(String category, String parameter) throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category);
    }

    /** "Technician" for a user with a PortalTechnicians row, else "Requester". */
    public String getUserType(Long userId) throws Exception {
        return DataAccess.get("PortalTechnicians", new Criteria(Column.getColumn("PortalTechnicians", "USERID"), userId, Criteria.EQUAL)).isEmpty() ? "Requester" : "Technician";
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
}
