/*
 * Exercises ADUtil's directory imports against the example.local directory and the test database,
 * with sql running raw statements and returning the result as text. A one-time setup clears the
 * users, domain and sync tables these tests touch. It then registers the domain with its stored
 * administrator password and a six-pair field map. Each test runs as user 2, set on the thread
 * before it and cleared after it. Tests share the static domainId and mapping. Some read rows that
 * others leave behind, which is why directoryValuesAreConverted imports the login carl itself when
 * it is absent.
 */
package com.adventnet.servicedesk.setup.util;

import static com.zoho.mickey.ha.HATestHome.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.calvodex.ads.fw.adsync.ADSyncUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The directory imports of ADUtil over the directory file conf/ad-directory.json (domain example.local) and the test database. */
class ADDirectoryTest {
    static final String DOMAIN = "example.local";
    /**
     * Distinguished names of two directory users. The first one's manager attribute resolves to
     * the second, as the manager_dn check in userImportThenItsManagerLinked shows.
     */
    static final String ANN = "CN=Ann Lee,OU=Sales,DC=example,DC=local";
    static final String BOB = "CN=Bob Stone,OU=Sales,DC=example,DC=local";
    /**
     * Set once in domain() from getDomainId(DOMAIN, true) and null until then. It keys the
     * password, field-map and config rows, and ghost() uses it to put users in this domain.
     */
    static Long domainId;
    /**
     * The same pairs written to SDADFieldMap, kept in memory so processUserData and
     * managerFieldUpdate receive exactly the mapping the table holds.
     */
    static Properties mapping = new Properties();

    @BeforeAll
    static void domain() throws Exception {
        // The first batch removes the test logins' users and empties the domain-wide AD tables.
        // The second batch then deletes rows in the user tables whose AaaUser is gone, so a rerun
        // starts without orphans from an earlier run.
        sql("DELETE FROM AaaUser WHERE USER_ID IN (SELECT USER_ID FROM AaaLogin WHERE NAME IN ('ann', 'bob', 'carl', 'ghost', 'ghosttech'));"
                + " DELETE FROM ADUserProps WHERE USERID NOT IN (SELECT USER_ID FROM AaaUser); DELETE FROM AaaLogin WHERE NAME IN ('ann', 'bob', 'carl', 'ghost', 'ghosttech');"
                + " DELETE FROM RequesterEMailIDs WHERE EMAILID LIKE '%@example.local'; DELETE FROM ADSDomainDetails; DELETE FROM ADSSyncObjectSettings;"
                + " DELETE FROM ADOrganizationalUnits; DELETE FROM SDGroups; DELETE FROM SDADFieldMap;");
        sql("DELETE FROM SDUser WHERE USERID NOT IN (SELECT USER_ID FROM AaaUser); DELETE FROM UserDepartment WHERE USERID NOT IN (SELECT USER_ID FROM AaaUser);"
                + " DELETE FROM ADUserProps WHERE USERID NOT IN (SELECT USER_ID FROM AaaUser); DELETE FROM UserIDMapping WHERE USERID NOT IN (SELECT USER_ID FROM AaaUser);"
                + " DELETE FROM RequesterEMailIDs WHERE USERID NOT IN (SELECT USER_ID FROM AaaUser); DELETE FROM AaaLogin WHERE USER_ID NOT IN (SELECT USER_ID FROM AaaUser);");
        // This id, not the sync framework's own domain id, is what SDUser.DOMAIN_ID, PasswordInfo
        // and SDADFieldMap are keyed by in these tests.
        domainId = CSVAssetUtil.getInstance().getDomainId(DOMAIN, true);
        // Clearing the saved import flags of the domain lets domainIsRegistered... read both OU
        // and group import as false.
        DataAccess.delete(new Criteria(Column.getColumn("DomainBasedADConfig", "DOMAINID"), domainId, Criteria.EQUAL));
        // Deleting first keeps the insert from duplicating the domain's password row on a rerun.
        sql("DELETE FROM PasswordInfo WHERE DOMAINID = " + domainId + "; INSERT INTO PasswordInfo VALUES (" + domainId + ", 'administrator', 'Secret#1')");
        // Each pair is a service-desk field and the directory attribute it is read from.
        // attributesToImportFollowTheMapping expects mail, physicalDeliveryOfficeName and manager
        // from this map in the attribute list.
        String[][] fields = {{"email", "mail"}, {"phone", "telephoneNumber"}, {"jobTitle", "title"}, {"department", "department"}, {"site", "physicalDeliveryOfficeName"}, {"reportingTo", "manager"}};
        for (String[] field : fields) {
            mapping.setProperty(field[0], field[1]);
            // Written row by row to the table as well, so lookups that read SDADFieldMap see the
            // same six pairs as the in-memory mapping.
            sql("INSERT INTO SDADFieldMap (DOMAINID, SDFIELDNAME, ADFIELDNAME) VALUES (" + domainId + ", '" + field[0] + "', '" + field[1] + "')");
        }
        // Registers the domain and its controller in the sync framework's ADSDomainDetails, whose
        // naming context and controller domainIsRegistered... reads back. The last argument null
        // is the registration form; passing an existing name there renames instead.
        ADUtil.getInstance().addOrUpdateDomainDetailsInFWTable(DOMAIN, "administrator", "Secret#1", "dc1.example.local", null);
    }

    /** The directory settings and syncs run for a signed-in technician (user 2), who sees the users the V3 API lists. */
    @BeforeEach
    void signIn() {
        MDHThreadLocal.setUserId(2L);
    }

    @AfterEach
    void clearThread() {
        // Without clearing, the signed-in user would stay on the thread for whatever runs next on
        // it.
        MDHThreadLocal.clear();
    }

    /**
     * Null when no AaaLogin row matches, which the deletion tests use to assert that a user is
     * gone.
     */
    static Long user(String login) throws Exception {
        String id = sql("SELECT USER_ID FROM AaaLogin WHERE NAME = '" + login + "'");
        return id.isEmpty() ? null : Long.valueOf(id);
    }

    @Test
    void domainIsRegisteredWithItsNamingContextAndCheckedOnTheController() throws Exception {
        ADUtil ad = ADUtil.getInstance();
        // The stored naming context is one DC component per label of the domain name:
        // example.local gives DC=example,DC=local.
        assertEquals("DC=example,DC=local|dc1.example.local", sql("SELECT DEFAULT_NAMING_CONTEXT || '|' || DOMAIN_CONTROLLER FROM ADSDomainDetails WHERE DOMAIN_NAME = 'example.local'"));
        // Copying into a TreeMap sorts the keys, so the string compare does not depend on the
        // returned map's order.
        assertEquals("{GROUP_BASED_IMPORT_ENABLED=false, OU_BASED_IMPORT_ENABLED=false}", new java.util.TreeMap<>(ad.getDomainBasedADConfigTableDetails(domainId)).toString());
        // A wrong password fails authentication, and the message carries the resource key rather
        // than translated text.
        Exception refused = assertThrows(Exception.class, () -> ad.getDefaultNamingContext(DOMAIN, "dc1.example.local", "administrator", "wrong", false));
        assertTrue(refused.getMessage().contains("ads.error.native.object.authentication_problem"), refused.getMessage());

        // With an empty password the check still connects, while another controller name fails.
        JSONObject check = new JSONObject().put("domainName", DOMAIN).put("userName", "administrator").put("password", "").put("domainController", "dc1.example.local").put("isSSL", false);
        assertTrue(ad.checkConnectionWithAD(check));
        assertFalse(ad.checkConnectionWithAD(new JSONObject(check.toString()).put("domainController", "dc9.example.local")));
        // Encrypts the password as a client does. The Base64 public key is decoded as an X.509
        // key, RSA with PKCS#1 padding encrypts, and the ciphertext is Base64-encoded;
        // checkConnectionWithAD accepts that form too.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, java.security.KeyFactory.getInstance("RSA").generatePublic(
                new java.security.spec.X509EncodedKeySpec(Base64.getDecoder().decode(SecurityUtil.getInstance().getRSAPublicKey()))));
        String encrypted = Base64.getEncoder().encodeToString(cipher.doFinal("Secret#1".getBytes(StandardCharsets.UTF_8)));
        assertTrue(ad.checkConnectionWithAD(new JSONObject(check.toString()).put("password", encrypted)));

        // Re-registering under the upper-case name with the old name as last argument updates the
        // one row, giving a count of 1 and the new name.
        ad.addOrUpdateDomainDetailsInFWTable("EXAMPLE.LOCAL", "administrator", "Secret#1", "dc1.example.local", DOMAIN);
        assertEquals("1|EXAMPLE.LOCAL", sql("SELECT COUNT(*) || '|' || MAX(DOMAIN_NAME) FROM ADSDomainDetails"));
        // The regex keeps only the text between the last '=' and the closing '}]' of the list's
        // string form, so the assertion reads the controller value whatever its key.
        assertEquals("dc1.example.local", ad.constructDomainDetailsObject(DOMAIN, "u", "p", "dc1.example.local").get("DOMAIN_CONTROLLER_LIST").toString().replaceAll(".*=(.*)}]", "$1"));
    }

    @Test
    void userImportThenItsManagerLinked() throws Exception {
        ADUtil ad = ADUtil.getInstance();
        // With null as the selection the list is built from the domain's field map, and it is
        // reused for both imports and the manager update.
        ArrayList<String> attributes = ad.getAttributeListForDomain(DOMAIN, null);
        // The first import reports added and returns the manager's DN in manager_dn; the manager
        // is linked only later by managerFieldUpdate.
        HashMap added = ADUtil.processUserData(ADSyncUtil.getObjectWithDN(DOMAIN, ANN, attributes), domainId, DOMAIN, mapping);
        assertEquals("added|" + BOB, added.get("userStatus") + "|" + added.get("manager_dn"));
        Long ann = user("ann");
        assertEquals(added.get("userid"), ann);
        // One joined row checks that every mapped value landed: name, job title, email,
        // department, site from the office, the in-directory flag, domain and objectGUID. The
        // first 12 characters of LOOKUP_OGUID show the search form: group 1c000001 reversed byte
        // by byte gives \01\00\00\1c.
        assertEquals("Ann Lee|Sales Rep|ann@example.local|Sales|Chennai|true|" + domainId + "|{1c000001-0000-4000-8000-000000000001}|\\01\\00\\00\\1c",
                sql("SELECT u.FIRST_NAME || '|' || s.JOBTITLE || '|' || e.EMAILID || '|' || d.DEPTNAME || '|' || o.NAME || '|' || s.IS_IN_AD || '|' || s.DOMAIN_ID || '|' || p.OBJECTGUID"
                        + " || '|' || substr(p.LOOKUP_OGUID, 1, 12) FROM AaaUser u JOIN SDUser s ON s.USERID = u.USER_ID JOIN RequesterEMailIDs e ON e.USERID = u.USER_ID"
                        + " JOIN UserDepartment ud ON ud.USERID = u.USER_ID JOIN DepartmentDefinition d ON d.DEPTID = ud.DEPTID JOIN SDOrganization o ON o.ORG_ID = d.SITEID"
                        + " JOIN ADUserProps p ON p.USERID = u.USER_ID WHERE u.USER_ID = " + ann));
        // The site named by the office attribute exists after the import with this description,
        // the mark left by the import that created it.
        assertEquals("Site Created from AD import", sql("SELECT DESCRIPTION FROM SiteDefinition WHERE SITEID = (SELECT SITEID FROM SDOrganization JOIN SiteDefinition ON SITEID = ORG_ID WHERE NAME = 'Chennai' LIMIT 1)"));

        // Overwriting the job title makes the second import an update that restores the directory
        // value under the same user id.
        sql("UPDATE SDUser SET JOBTITLE = 'old' WHERE USERID = " + ann);
        HashMap updated = ADUtil.processUserData(ADSyncUtil.getObjectWithDN(DOMAIN, ANN, attributes), domainId, DOMAIN, mapping);
        assertEquals("updated|" + ann + "|Sales Rep", updated.get("userStatus") + "|" + updated.get("userid") + "|" + sql("SELECT JOBTITLE FROM SDUser WHERE USERID = " + ann));

        LinkedHashMap<String, JSONArray> managers = new LinkedHashMap<>();
        // Users are collected under their manager's DN; true for the imported user id, false for
        // the unknown id 999.
        assertTrue(ad.setManagerAssociations(managers, BOB, ann));
        assertFalse(ad.setManagerAssociations(managers, BOB, 999L));
        managers.get(BOB).remove(1);
        // Imports the manager by DN with the shared attributes and mapping, then sets REPORTINGTO
        // for the users listed under that DN, creating the login bob.
        ad.managerFieldUpdate(managers, attributes, DOMAIN, domainId, mapping, "AD");
        Long bob = user("bob");
        assertEquals(bob + "|Bob Stone", sql("SELECT s.REPORTINGTO || '|' || u.FIRST_NAME FROM SDUser s JOIN AaaUser u ON u.USER_ID = s.REPORTINGTO WHERE s.USERID = " + ann));
    }

    @Test
    void usersGoneFromTheDirectoryAreDeletedOrCounted() throws Exception {
        ADUtil ad = ADUtil.getInstance();
        // The directory user carl is imported so the domain keeps one user still present, whose
        // flag must stay true after the check.
        ADUtil.processUserData(ADSyncUtil.getObjectWithDN(DOMAIN, "CN=Carl Diaz,OU=IT,DC=example,DC=local", ad.getAttributeListForDomain(DOMAIN, null)), domainId, DOMAIN, mapping);
        // Two active users of the domain whose objectGUIDs no directory object has; the second is
        // made a portal technician below.
        Long ghost = ghost("ghost", 9101);
        Long tech = ghost("ghosttech", 9102);
        // Emptying UserOpNotification makes the notification string count only this run.
        sql("DELETE FROM PortalTechnicians WHERE ID = 9102; INSERT INTO PortalTechnicians (ID, USERID) VALUES (9102, " + tech + "); DELETE FROM UserOpNotification;");
        // In auto mode the plain user is deleted outright and the technician is only flagged
        // false. One tech-count and one user-delete notification are recorded. A system log entry
        // gets a CSV of the deleted users attached.
        ad.updateADConfig("DELETE_USER_TYPE", "auto");
        ad.checkDeletedUsersInSDUser(domainId, DOMAIN, false, ad.getADConfigDetails());

        assertNull(user("ghost"));
        assertEquals("false|true", sql("SELECT (SELECT IS_IN_AD FROM SDUser WHERE USERID = " + tech + ") || '|' || (SELECT IS_IN_AD FROM SDUser WHERE USERID = " + user("carl") + ")"));
        assertEquals("tech-count:1,user-delete:1", sql("SELECT string_agg(NOTIFYTYPE || ':' || MESSAGEID, ',' ORDER BY NOTIFYTYPE) FROM UserOpNotification"));
        String log = sql("SELECT MAX(LOGID) FROM SystemLog WHERE MESSAGE LIKE '1 User(s) were deleted while importing Users from example.local domain.%Successfully deleted Users : 1 %Users failed when deleting : 0'");
        String file = sql("SELECT a.FILEPATH FROM SystemLogAttachment a JOIN ErrorLogAttachmentMapping m ON m.ATTACHMENTID = a.ATTACHMENTID WHERE m.LOGID = " + log);
        List<String> lines = Files.readAllLines(Path.of(file));
        assertEquals("ciid,userid,loginName,firstName,lastname,middleName,jobtitle,email,mobile,phone,sitename,departmentName,domainName", lines.get(0));
        assertTrue(lines.get(1).startsWith("," + ghost + ",ghost,"), lines.get(1));
        // After the auto run GlobalConfig holds a deleted-technician count of 1 and a deleted-user
        // count of 0.
        assertEquals("1|0", sql("SELECT (SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'AD' AND PARAMETER = 'DELETED_TECH_COUNT') || '|' || (SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'AD' AND PARAMETER = 'DELETED_USER_COUNT')"));

        // A new user reusing the login ghost is made, and manual mode is set. The check now keeps
        // the user with IS_IN_AD false, and reports req-count 2 and tech-count 1.
        ghost("ghost", 9103);
        ad.updateADConfig("DELETE_USER_TYPE", "manual");
        sql("DELETE FROM UserOpNotification");
        ad.checkDeletedUsersInSDUser(domainId, DOMAIN, false, ad.getADConfigDetails());
        assertEquals("false", sql("SELECT s.IS_IN_AD FROM SDUser s WHERE s.USERID = " + user("ghost")));
        assertEquals("req-count:2,tech-count:1", sql("SELECT string_agg(NOTIFYTYPE || ':' || MESSAGEID, ',' ORDER BY NOTIFYTYPE) FROM UserOpNotification"));
    }

    /** An active user of the domain whose directory object is gone. */
    private static Long ghost(String login, int guid) throws Exception {
        // The AaaUser row's USER_ID is read before the add and set as the key of the login, SDUser
        // and ADUserProps rows. All four go in one DataAccess.add, and the stored id is read back
        // afterwards.
        DataObject dataObject = DataAccess.constructDataObject();
        Row user = new Row("AaaUser");
        user.set("FIRST_NAME", login);
        dataObject.addRow(user);
        Object id = user.get("USER_ID");
        // The guid number is spliced into the first GUID group, so ghost users made with different
        // numbers get distinct objectGUIDs.
        String[][] rows = {{"AaaLogin", "USER_ID", "NAME", login}, {"SDUser", "USERID", "STATUS", "ACTIVE"}, {"ADUserProps", "USERID", "OBJECTGUID", "{9e00" + guid + "-0000-4000-8000-000000000000}"}};
        for (String[] r : rows) {
            Row row = new Row(r[0]);
            row.set(r[1], id);
            row.set(r[2], r[3]);
            dataObject.addRow(row);
        }
        // The domain id ties the user to example.local, so the deletion check and
        // updateImportingStatus for that domain include it.
        dataObject.getFirstRow("SDUser").set("DOMAIN_ID", domainId);
        dataObject.getFirstRow("SDUser").set("TYPEID", 1L);
        // LOOKUP_OGUID gets the byte-reordered search form of the same GUID, as the import itself
        // stores it.
        dataObject.getFirstRow("ADUserProps").set("LOOKUP_OGUID", ADUtil.getInstance().mendObjectGUIDForSearch((String) dataObject.getFirstValue("ADUserProps", "OBJECTGUID")));
        DataAccess.add(dataObject);
        return user.getLong("USER_ID");
    }

    @Test
    void failedUsersAreAttachedToTheLogEntry() throws Exception {
        ADUtil ad = ADUtil.getInstance();
        // The returned log id ties the CSV attachment and the notification below to this entry.
        Long errorId = com.adventnet.servicedesk.utils.ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Active Directory", "import", "", 2, 4);
        HashMap<String, List<String>> failed = new HashMap<>();
        failed.put(DOMAIN, Arrays.asList("zed", "yan"));
        // The attachment holds the header sAMAccountName, then one line per failed login in list
        // order.
        ad.addFailedUsersAsCSV(failed, errorId);
        // The notification stores its type, the count as MESSAGEID and the domain, keyed by
        // ERRORLOGID.
        ad.updateUserOpNotify(errorId, domainId, "failed-user-count", 2);
        String file = sql("SELECT a.FILEPATH FROM SystemLogAttachment a JOIN ErrorLogAttachmentMapping m ON m.ATTACHMENTID = a.ATTACHMENTID WHERE m.LOGID = " + errorId);
        assertEquals(Arrays.asList("sAMAccountName", "zed", "yan"), Files.readAllLines(Path.of(file)));
        assertEquals("failed-user-count|2|" + domainId, sql("SELECT NOTIFYTYPE || '|' || MESSAGEID || '|' || DOMAINID FROM UserOpNotification WHERE ERRORLOGID = " + errorId));
    }

    @Test
    void presenceInTheDirectoryIsMarkedInBatches() throws Exception {
        ADUtil ad = ADUtil.getInstance();
        // A batch size of 2 with three users makes the list update run as a batch of 2 and then a
        // batch of 1, covering a partial last batch; the size goes back to 10000 at the end.
        ad.updateADConfig("BATCH_VALUE", "2");
        ArrayList<Long> ids = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            ids.add(ghost("batch" + i, 9200 + i));
        }
        // The list form writes the flag text into IS_IN_AD for each id; the Criteria form below
        // writes it for the matching rows.
        ad.updateISINAD(ids, "false");
        assertEquals("false,false,false", sql("SELECT string_agg(IS_IN_AD, ',') FROM SDUser WHERE USERID IN (" + ids.get(0) + "," + ids.get(1) + "," + ids.get(2) + ")"));
        // Sets IS_IN_AD to 'importing' for the domain's users, the three batch users among them.
        ad.updateImportingStatus(domainId);
        assertEquals("importing", sql("SELECT DISTINCT IS_IN_AD FROM SDUser WHERE USERID IN (" + ids.get(0) + "," + ids.get(1) + "," + ids.get(2) + ")"));
        ad.updateISINAD(new Criteria(Column.getColumn("SDUser", "USERID"), ids.get(0), Criteria.EQUAL), "true");
        assertEquals("true", sql("SELECT IS_IN_AD FROM SDUser WHERE USERID = " + ids.get(0)));
        ad.updateADConfig("BATCH_VALUE", "10000");
        // Removing the batch users keeps later deletion checks of the domain from counting them.
        sql("DELETE FROM AaaUser WHERE FIRST_NAME LIKE 'batch%'; DELETE FROM SDUser WHERE USERID IN (" + ids.get(0) + "," + ids.get(1) + "," + ids.get(2) + ")");
    }

    @Test
    void selectedOUsBecomeTheBaseOfTheUserSync() throws Exception {
        ADUtil ad = ADUtil.getInstance();
        // With OU-based import on, syncing reads the directory's OUs into ADOrganizationalUnits
        // for the domain.
        ad.populateDomainBasedADConfigTableEntries(domainId, "OU_BASED_IMPORT_ENABLED", "true");
        ad.syncOUAndUpdateOUListToFWTables(DOMAIN, domainId);
        assertEquals("IT,Sales", sql("SELECT string_agg(OUNAME, ',' ORDER BY OUNAME) FROM ADOrganizationalUnits WHERE DOMAINID = " + domainId));
        DataObject ous = DataAccess.get("ADOrganizationalUnits", new Criteria(Column.getColumn("ADOrganizationalUnits", "OUNAME"), "Sales", Criteria.EQUAL));
        // Marking only Sales as imported makes syncOUsOfAllDomains set the user sync's base DN
        // list to that OU alone and enable the sync.
        ous.set("ADOrganizationalUnits", "ISUSERSIMPORTED", true, null);
        DataAccess.update(ous);
        ad.syncOUsOfAllDomains();
        // ADSSyncObjectSettings is keyed by the framework's domain id, looked up through
        // ADSyncUtil rather than taken from domainId.
        Long fwDomain = ADSyncUtil.getDomainId(DOMAIN);
        assertEquals("[\"OU=Sales,DC=example,DC=local\"]|true", sql("SELECT BASE_DN_LIST || '|' || IS_ENABLED FROM ADSSyncObjectSettings WHERE SYNC_KEY = 'user' AND DOMAIN_ID = " + fwDomain));
        // The user sync also requests manager_dn, the value processUserData returns for linking
        // managers.
        assertTrue(sql("SELECT ATTRIBUTES FROM ADSSyncObjectSettings WHERE SYNC_KEY = 'user'").contains("\"manager_dn\""));
        assertEquals(1, ad.getADDomainDetails().size("ADOrganizationalUnits"));
        assertEquals("Sales", ad.getOUDetails(new Criteria(Column.getColumn("ADOrganizationalUnits", "ISUSERSIMPORTED"), true, Criteria.EQUAL)).getFirstValue("ADOrganizationalUnits", "OUNAME"));

        // An OU row named after the domain itself is the one a domain rename renames; exactly one
        // row ends up with the new name.
        sql("INSERT INTO ADOrganizationalUnits (DOMAINID, OUNAME, DISTINGUISHED_NAME) VALUES (" + domainId + ", 'example.local', 'DC=example,DC=local')");
        ad.updateOUNameOnDomainNameChange(DOMAIN, "corp.local", domainId);
        assertEquals("1", sql("SELECT COUNT(*) FROM ADOrganizationalUnits WHERE OUNAME = 'corp.local'"));

        // Disabling clears the OU import flag and turns off the user sync.
        ad.disableOUSync(DOMAIN, domainId);
        assertFalse(ad.isImportEnabled(domainId, "OU_BASED_IMPORT_ENABLED"));
        assertEquals("false", sql("SELECT IS_ENABLED::text FROM ADSSyncObjectSettings WHERE SYNC_KEY = 'user'"));
    }

    @Test
    void selectedGroupsBecomeTheUserSyncFilter() throws Exception {
        ADUtil ad = ADUtil.getInstance();
        ad.updateDomainBasedADConfigTable("GROUP_BASED_IMPORT_ENABLED", "true", domainId);
        assertTrue(ad.isImportEnabled(domainId, "GROUP_BASED_IMPORT_ENABLED"));
        // Names are trimmed, so ' ghost-group ' is stored as ghost-group. With true,
        // getCommaSeparatedSelectedGroups returns only the name no directory group matched. Only
        // the matched group gets an ADGroups row and a memberOf clause in the user_fromgroup
        // filter.
        ad.groupSync("{\"groupObject\": [\"helpdesk-users\", \" ghost-group \"]}", DOMAIN, domainId);
        assertEquals("ghost-group,helpdesk-users", ad.getCommaSeparatedSelectedGroups(domainId, false));
        assertEquals("ghost-group", ad.getCommaSeparatedSelectedGroups(domainId, true));
        assertEquals("CN=Helpdesk Users,OU=IT,DC=example,DC=local|{0b000001-0000-4000-8000-000000000001}", sql("SELECT DISTINGUISHED_NAME || '|' || OBJECT_GUID FROM ADGroups"));
        String filter = sql("SELECT SEARCH_STRING FROM ADSSyncObjectSettings WHERE SYNC_KEY = 'user_fromgroup'");
        assertTrue(filter.endsWith("(|(memberOf=CN=Helpdesk Users,OU=IT,DC=example,DC=local)))"), filter);

        // A later sync with a shorter list replaces the whole selection.
        ad.groupSync("{\"groupObject\": [\"helpdesk-users\"]}", DOMAIN, domainId);
        assertEquals("helpdesk-users", ad.getCommaSeparatedSelectedGroups(domainId, false));
        ad.disableGroupSync(DOMAIN, domainId);
        assertFalse(ad.isImportEnabled(domainId, "GROUP_BASED_IMPORT_ENABLED"));
        assertEquals("false", sql("SELECT IS_ENABLED::text FROM ADSSyncObjectSettings WHERE SYNC_KEY = 'user_fromgroup'"));
    }

    @Test
    void attributesToImportFollowTheMapping() throws Exception {
        ADUtil ad = ADUtil.getInstance();
        // With no selection the list holds the mapped attributes plus sAMAccountName, objectGUID
        // and manager_dn. Selecting groups adds group attributes and leaves manager_dn out.
        ArrayList<String> fromTable = ad.getAttributeListForDomain(DOMAIN, null);
        assertTrue(fromTable.containsAll(Arrays.asList("sAMAccountName", "objectGUID", "mail", "physicalDeliveryOfficeName", "manager", "manager_dn")), fromTable.toString());
        Properties selected = new Properties();
        selected.setProperty("groups", "memberOf");
        ArrayList<String> withGroups = ad.getAttributeListForDomain(DOMAIN, selected);
        assertTrue(withGroups.containsAll(Arrays.asList("memberOf", "cn", "primaryGroupID", "objectSid")) && !withGroups.contains("manager_dn"), withGroups.toString());
    }

    @Test
    void domainsAreFoundByName() throws Exception {
        ADUtil ad = ADUtil.getInstance();
        // Both the direct and the cached lookup return domainId; an unknown name gives null from
        // each rather than throwing.
        assertEquals(domainId, ad.getDomainID(DOMAIN));
        assertEquals(domainId, ad.getDomainIDFromCache(DOMAIN));
        assertNull(ad.getDomainIDFromCache("nowhere.local"));
        assertNull(ad.getDomainID("nowhere.local"));
        assertTrue(ad.getPublicDomainDO() != null);
    }

    @Test
    void directoryValuesAreConverted() throws Exception {
        ADUtil ad = ADUtil.getInstance();
        // The first GUID group's four bytes are reversed, the second and third groups' two bytes
        // swapped and the last eight kept in order. Each byte is written as a backslash and two
        // hex digits.
        assertEquals("\\33\\22\\11\\00\\55\\44\\77\\66\\88\\99\\aa\\bb\\cc\\dd\\ee\\ff", ad.mendObjectGUIDForSearch("{00112233-4455-6677-8899-aabbccddeeff}"));
        // Directory times become epoch-millisecond text; 0 and 1 give fixed outputs rather than
        // scaling like the first value.
        assertEquals("1262304000000", ad.convertToDateFormat("129067776000000000"));
        assertEquals("253402280999000", ad.convertToDateFormat("0"));
        assertEquals("66600000", ad.convertToDateFormat("1"));
        // With true, '(' , ')' and '@' become a backslash and two hex digits; with false, a slash
        // is refused with ServiceDeskException.
        assertEquals("john\\28x\\29\\40corp", ADUtil.escapeLDAPCharacters("john(x)@corp", true, null));
        assertThrows(ServiceDeskException.class, () -> ADUtil.escapeLDAPCharacters("a/b", false, null));
        // A directory error key maps to readable text and to the login page's message key.
        assertEquals("Domain user username/password is wrong.|sdp.login.error", ad.getErrorMessage("ads.error.native.domainutil.invalid_user_pwd") + "|" + ad.getErrorMessageKey("ads.error.native.domainutil.invalid_user_pwd"));
        Long carl = user("carl");
        // carl is missing when this test runs before usersGoneFromTheDirectoryAreDeletedOrCounted,
        // so it imports him itself.
        if (carl == null) {
            ADUtil.processUserData(ADSyncUtil.getObjectWithDN(DOMAIN, "CN=Carl Diaz,OU=IT,DC=example,DC=local", ad.getAttributeListForDomain(DOMAIN, null)), domainId, DOMAIN, mapping);
            carl = user("carl");
        }
        // getUserDetails keys its result by the user id as a string.
        HashMap details = (HashMap) ad.getUserDetails(new Long[]{carl}).get(String.valueOf(carl));
        assertEquals("carl|Carl Diaz|carl@example.local|IT|" + DOMAIN, details.get("loginName") + "|" + details.get("name") + "|" + details.get("email") + "|" + details.get("departmentName") + "|" + details.get("domainName"));
    }
}
