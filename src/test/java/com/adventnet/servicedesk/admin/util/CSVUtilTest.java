/*
 * Exercises CSVUtil's requester imports on CSV text built in each test, over the shared test
 * database. The interactive import maps columns by index through a ConfirmImportForm; the
 * scheduled import, flagged by isSchedule in MDHThreadLocal, maps them through a Properties
 * header. Custom fields are matched by display name through a second Properties. The one-time
 * setup removes orphaned user rows, keeps category 903 as the user entity, turns on login
 * notification and creates two single-line user fields. Tests that count mails clear
 * ServiceDeskUtil.SENT_MAILS first, and department and site creation are tested on their own.
 */
package com.adventnet.servicedesk.admin.util;

import static com.zoho.mickey.ha.HATestHome.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.setup.form.ConfirmImportForm;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The CSV user imports of CSVUtil on CSV text made here, over the test database. */
class CSVUtilTest {

    /**
     * Runs once before all tests: deletes rows in user tables whose USERID has no AaaUser row, so
     * leftovers cannot clash with new logins.
     */
    @BeforeAll
    static void data() throws Exception {
        sql("DELETE FROM SDUser WHERE USERID NOT IN (SELECT USER_ID FROM AaaUser); DELETE FROM UserDepartment WHERE USERID NOT IN (SELECT USER_ID FROM AaaUser);"
                + " DELETE FROM ADUserProps WHERE USERID NOT IN (SELECT USER_ID FROM AaaUser); DELETE FROM UserIDMapping WHERE USERID NOT IN (SELECT USER_ID FROM AaaUser);"
                + " DELETE FROM RequesterEMailIDs WHERE USERID NOT IN (SELECT USER_ID FROM AaaUser); DELETE FROM AaaLogin WHERE USER_ID NOT IN (SELECT USER_ID FROM AaaUser);");
        // Leaves 903 as the only user category, with an insert that can be rerun, and sets
        // LOGIN_NOTIFICATION to true, which the later mail counts rely on.
        sql("DELETE FROM EntityCategories WHERE NAME = 'user' AND CATEGORY_ID <> 903; INSERT INTO EntityCategories VALUES (903, 'user') ON CONFLICT DO NOTHING;"
                + " DELETE FROM GlobalConfig WHERE CATEGORY = 'Notification';"
                + " INSERT INTO GlobalConfig VALUES ('Notification', 'LOGIN_NOTIFICATION', 'true');");
        // Each field is added only if no ColumnAliases row has its API name, so reruns do not add
        // duplicates. The display names are the keys the tests map to CSV headers, and the values
        // land in UDF_SLINE_BADGE and UDF_SLINE_COST.
        for (String[] udf : new String[][]{{"Badge No", "udf_sline_badge"}, {"Cost Center", "udf_sline_cost"}}) {
            if ("0".equals(sql("SELECT COUNT(*) FROM ColumnAliases WHERE API_NAME = '" + udf[1] + "'"))) {
                SDPAPIUtil.invokeAddAPI("udf_field", null, new JSONObject().put("name", udf[1]).put("display_name", udf[0]).put("field_type", "Single Line")
                        .put("module", new JSONObject().put("name", "user")), null, true, true, false, false, null, false, false);
            }
        }
    }

    @AfterEach
    void clearThread() {
        MDHThreadLocal.clear();
    }

    /**
     * Encodes as UTF-8; the ISO-8859-1 case below builds its own stream and passes the charset by
     * name.
     */
    private static InputStream csv(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void headersOfTheFirstLine() throws Exception {
        // The quoted header with a comma stays one field, the CRLF ending is dropped, and only the
        // first line is read.
        Vector headers = CSVUtil.getInstance().getHeadersFromCSV(csv("Name,\"Mail, primary\",Dept\r\nAnn,a@x,Sales\r\n"));
        assertEquals("[Name, Mail, primary, Dept]", headers.toString());
        assertEquals("[Näme, Ort]", CSVUtil.getInstance().getHeadersFromCSV(new ByteArrayInputStream("Näme,Ort\n".getBytes(StandardCharsets.ISO_8859_1)), "ISO-8859-1").toString());
    }

    @Test
    void requesterImportAddsNewUsersUpdatesExistingOnesAndCountsThem() throws Exception {
        // Login bobcsv already exists with domain '-', and carlcsv with domain CORP and a CI. The
        // CORP DomainInfo row is deleted, so the import has to recreate it.
        sql("DELETE FROM AaaLogin WHERE NAME IN ('anncsv', 'nobodycsv', 'bobcsv', 'carlcsv'); DELETE FROM DomainInfo WHERE DOMAINNAME = 'CORP';"
                + " INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (7001, 'Bob'), (7002, 'Carl') ON CONFLICT DO NOTHING;"
                + " INSERT INTO AaaLogin (USER_ID, NAME, DOMAINNAME) VALUES (7001, 'bobcsv', '-'), (7002, 'carlcsv', 'CORP');"
                + " INSERT INTO CI (CIID, CITYPEID) VALUES (7002, 103) ON CONFLICT DO NOTHING;"
                + " INSERT INTO SDUser (USERID, STATUS, CIID) VALUES (7001, 'ACTIVE', NULL), (7002, 'ACTIVE', 7002) ON CONFLICT DO NOTHING;");
        // Cleared so the count below covers only this import's mails.
        ServiceDeskUtil.SENT_MAILS.clear();
        Properties extraFields = new Properties();
        // Maps the custom field's display name to the CSV header Badge.
        extraFields.setProperty("Badge No", "Badge");
        // Row one is a new user with every field; row two is new with no first name or mail. Row
        // three updates an existing login whose empty domain means '-', and row four updates one
        // whose domain is given in lower case.
        Hashtable result = CSVUtil.getInstance().importDataFromCSV(csv("First,Last,Mail,Dept,Site,Login,Domain,Title,Badge\n"
                + "Ann,Lee,ann.csv@example.com,Sales,Madurai,anncsv,,Rep,B-1\n"
                + ",Nobody,,,,nobodycsv,,,\n"
                + "Bob,Stone,bob.csv@example.com,,,bobcsv,,Manager,B-2\n"
                + "Carl,Diaz,,,,carlcsv,corp,Engineer,\n"), form(), extraFields);

        // Rows one and two are added and rows three and four updated, giving 2 2 0 4.
        // NAME_UNAVAILABLE is 1, for row two.
        assertEquals("2 2 0 4 1", result.get("ADDED") + " " + result.get("UPDATED") + " " + result.get("FAILED") + " " + result.get("TOTAL") + " " + result.get("NAME_UNAVAILABLE"));
        String ann = sql("SELECT USER_ID FROM AaaLogin WHERE NAME = 'anncsv' AND DOMAINNAME = '-'");
        // The first name column holds first and last name joined. Site Madurai is created with a
        // CSV-import description, and the department is placed in it.
        assertEquals("Ann Lee|Rep|ann.csv@example.com|B-1|Sales|Madurai|Site created from CSV import", sql("SELECT u.FIRST_NAME || '|' || s.JOBTITLE || '|' || e.EMAILID || '|' || s.UDF_SLINE_BADGE"
                + " || '|' || d.DEPTNAME || '|' || o.NAME || '|' || sd.DESCRIPTION FROM AaaUser u JOIN SDUser s ON s.USERID = u.USER_ID JOIN RequesterEMailIDs e ON e.USERID = u.USER_ID"
                + " JOIN UserDepartment ud ON ud.USERID = u.USER_ID JOIN DepartmentDefinition d ON d.DEPTID = ud.DEPTID JOIN SDOrganization o ON o.ORG_ID = d.SITEID"
                + " JOIN SiteDefinition sd ON sd.SITEID = d.SITEID WHERE u.USER_ID = " + ann));
        // A missing first name is replaced by Name Not Provided before the last name.
        assertEquals("Name Not Provided Nobody", sql("SELECT u.FIRST_NAME FROM AaaUser u JOIN AaaLogin l ON l.USER_ID = u.USER_ID WHERE l.NAME = 'nobodycsv'"));
        assertEquals("Bob Stone|Manager|B-2", sql("SELECT u.FIRST_NAME || '|' || s.JOBTITLE || '|' || s.UDF_SLINE_BADGE FROM AaaUser u JOIN SDUser s ON s.USERID = u.USER_ID WHERE u.USER_ID = 7001"));
        // The lower-case domain matched, and exactly one CORP DomainInfo row exists.
        assertEquals("Engineer|1", sql("SELECT s.JOBTITLE || '|' || (SELECT COUNT(*) FROM DomainInfo WHERE DOMAINNAME = 'CORP') FROM SDUser s WHERE s.USERID = 7002"));
        // Two mails, one for each added user; the first names row one's login.
        assertEquals(2, ServiceDeskUtil.SENT_MAILS.size());
        assertEquals("anncsv", ServiceDeskUtil.SENT_MAILS.get(0).get("userName"));
        // The rows are joined in LOGID order, so endsWith checks the newest CSV log message.
        assertTrue(sql("SELECT MESSAGE FROM SystemLog WHERE SUBMODULE = 'CSV' ORDER BY LOGID").endsWith("Added: 2, Updated: 2, Failure: 0, Total Records: 4"));
    }

    /** The requester import's mapping of the columns First,Last,Mail,Dept,Site,Login,Domain,Title. */
    private static ConfirmImportForm form() {
        ConfirmImportForm form = new ConfirmImportForm();
        form.setFirstName("0");
        form.setLastName("1");
        form.setEmailId("2");
        form.setDepartment("3");
        form.setOffice("4");
        form.setUserName("5");
        form.setUserDomain("6");
        form.setJobTitle("7");
        // -1 marks a field that no CSV column supplies.
        form.setEmpId("-1");
        form.setPhone("-1");
        form.setMobile("-1");
        form.setPassword("-1");
        return form;
    }

    /**
     * The first import adds the user, and the second, with only the title changed, must update it
     * without failing. The user ends up with a CI of type User named by the full name.
     */
    @Test
    void aRequesterAddedByAnImportGetsACIAndIsUpdatedByTheNextImport() throws Exception {
        sql("DELETE FROM AaaLogin WHERE NAME = 'reimportcsv'");
        String head = "First,Last,Mail,Dept,Site,Login,Domain,Title\n";
        assertEquals("1", CSVUtil.getInstance().importDataFromCSV(csv(head + "Rena,Imo,,,,reimportcsv,corp,Clerk\n"), form(), new Properties()).get("ADDED"));
        Hashtable again = CSVUtil.getInstance().importDataFromCSV(csv(head + "Rena,Imo,,,,reimportcsv,corp,Lead\n"), form(), new Properties());
        assertEquals("1 0", again.get("UPDATED") + " " + again.get("FAILED"));
        assertEquals("Lead|User|Rena Imo", sql("SELECT s.JOBTITLE || '|' || t.TYPENAME || '|' || c.CINAME FROM AaaLogin l JOIN SDUser s ON s.USERID = l.USER_ID"
                + " JOIN CI c ON c.CIID = s.CIID JOIN CIType t ON t.CITYPEID = c.CITYPEID WHERE l.NAME = 'reimportcsv'"));
    }

    /**
     * The header maps each field name to its column index, 0 to 7. Cost Center is read from the
     * CostCenter column, and notifyEmail receives the failure mail. Row one holds two quoted
     * addresses, and only the first is stored. Row two's manager mail must resolve to row one's
     * user, so the rows must be read in order. The blank row is the failure.
     */
    @Test
    void scheduledImportAddsThenUpdatesUsersWithTheirFieldsAndMailsFailures() throws Exception {
        sql("DELETE FROM AaaLogin WHERE LOWER(NAME) IN ('danas', 'erins'); DELETE FROM RequesterEMailIDs WHERE EMAILID LIKE '%.s@example.com'");
        ServiceDeskUtil.SENT_MAILS.clear();
        MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
        Properties header = new Properties();
        String[] fields = {"firstName", "lastName", "emailId", "department", "office", "userName", "jobTitle", "reportingToEMail"};
        for (int i = 0; i < fields.length; i++) {
            header.setProperty(fields[i], String.valueOf(i));
        }
        header.setProperty("dateFormat", "dd/MM/yyyy");
        Properties userMappings = new Properties();
        userMappings.setProperty("Cost Center", "CostCenter");
        userMappings.setProperty("notifyEmail", "admin@example.com");
        String head = "First,Last,Mail,Dept,Office,Login,Title,Manager Mail,CostCenter\n";
        CSVUtil.getInstance().importDataFromCSV(csv(head + "Dana,Fox,\"dana.s@example.com,dana.alt@example.com\",Finance,Pune,danas,Accountant,,CC-7\n"
                + "Erin,Gray,erin.s@example.com,,,erins,Lead,dana.s@example.com,CC-9\n"
                + ",,,,,,,,\n"), header, userMappings);

        String dana = sql("SELECT USER_ID FROM AaaLogin WHERE NAME = 'danas'");
        assertEquals("Dana Fox|Accountant|dana.s@example.com|CC-7|Finance|Pune", sql("SELECT u.FIRST_NAME || '|' || s.JOBTITLE || '|' || e.EMAILID || '|' || s.UDF_SLINE_COST"
                + " || '|' || d.DEPTNAME || '|' || o.NAME FROM AaaUser u JOIN SDUser s ON s.USERID = u.USER_ID JOIN RequesterEMailIDs e ON e.USERID = u.USER_ID"
                + " JOIN UserDepartment ud ON ud.USERID = u.USER_ID JOIN DepartmentDefinition d ON d.DEPTID = ud.DEPTID JOIN SDOrganization o ON o.ORG_ID = d.SITEID WHERE u.USER_ID = " + dana));
        assertEquals(dana + "|CC-9", sql("SELECT s.REPORTINGTO || '|' || s.UDF_SLINE_COST FROM SDUser s JOIN AaaLogin l ON l.USER_ID = s.USERID WHERE l.NAME = 'erins'"));
        // One mail, sent only to the notifyEmail address.
        assertEquals(1, ServiceDeskUtil.SENT_MAILS.size());
        assertEquals("admin@example.com", ServiceDeskUtil.SENT_MAILS.get(0).get("to"));

        // The upper-case login matches the existing user, so the count stays 1 while title and
        // cost change.
        CSVUtil.getInstance().importDataFromCSV(csv(head + "Dana,Fox,dana.s@example.com,Finance,Pune,DANAS,Controller,,CC-8\n"), header, userMappings);
        assertEquals("1|Controller|CC-8", sql("SELECT COUNT(*) || '|' || MAX(s.JOBTITLE) || '|' || MAX(s.UDF_SLINE_COST) FROM AaaLogin l JOIN SDUser s ON s.USERID = l.USER_ID WHERE LOWER(l.NAME) = 'danas'"));

        // Without EntityCategories rows, the user's fields are still those of the user entity, not a request's field (601).
        sql("DELETE FROM EntityCategories WHERE NAME = 'user'; INSERT INTO ColumnAliases (COLUMNALIASESID, TABLENAME, COLUMNNAME, ALIASNAME, FIELDTYPE)"
                + " VALUES (601, 'WorkOrder_Fields', 'UDF_CHAR1', 'Asset Tag', 'Pick List') ON CONFLICT DO NOTHING");
        try {
            CSVUtil.getInstance().importDataFromCSV(csv(head + "Dana,Fox,dana.s@example.com,Finance,Pune,danas,Auditor,,CC-8\n"), header, userMappings);
        } finally {
            sql("INSERT INTO EntityCategories VALUES (903, 'user')");
        }
        assertEquals("Auditor|1", sql("SELECT MAX(s.JOBTITLE) || '|' || COUNT(*) FROM AaaLogin l JOIN SDUser s ON s.USERID = l.USER_ID WHERE LOWER(l.NAME) = 'danas'"));
        // SENT_MAILS was not cleared, so this import sent no mail.
        assertEquals(1, ServiceDeskUtil.SENT_MAILS.size());
    }

    /**
     * With no first name, the scheduled import stores the last name alone, unlike the interactive
     * import's Name Not Provided prefix.
     */
    @Test
    void scheduledImportNamesAUserWithoutFirstNameByTheLastNameAlone() throws Exception {
        sql("DELETE FROM AaaLogin WHERE LOWER(NAME) = 'gileso'");
        MDHThreadLocal.setAdditionalInfo("isSchedule", "true");
        Properties header = new Properties();
        header.setProperty("firstName", "0");
        header.setProperty("lastName", "1");
        header.setProperty("userName", "2");
        CSVUtil.getInstance().importDataFromCSV(csv("First,Last,Login\n,Giles,gileso\n"), header, new Properties());
        assertEquals("Giles", sql("SELECT u.FIRST_NAME FROM AaaUser u JOIN AaaLogin l ON l.USER_ID = u.USER_ID WHERE l.NAME = 'gileso'"));
    }

    /**
     * Without a department or site the result is None; with only a site, a General department is
     * made in that site. Names and sites match case-insensitively, and a deleted department is
     * found and restored with its id unchanged. Without a site, a separate department with a null
     * SITEID is made.
     */
    @Test
    void departmentOfAnImportIsFoundMadeOrRestored() throws Exception {
        CSVUtil util = CSVUtil.getInstance();
        assertEquals("None", util.getDepartmentID(null, null));
        String general = util.getDepartmentID(null, "Dept Site One");
        assertEquals("General|Dept Site One", sql("SELECT d.DEPTNAME || '|' || o.NAME FROM DepartmentDefinition d JOIN SDOrganization o ON o.ORG_ID = d.SITEID WHERE d.DEPTID = " + general));
        String support = util.getDepartmentID("Support", "Dept Site One");
        assertNotEquals(general, support);
        assertEquals(support, util.getDepartmentID("SUPPORT", "dept site one"));
        sql("UPDATE DepartmentDefinition SET ISDELETED = TRUE WHERE DEPTID = " + support);
        assertEquals(support, util.getDepartmentID("Support", "Dept Site One"));
        assertEquals("false", sql("SELECT ISDELETED::text FROM DepartmentDefinition WHERE DEPTID = " + support));
        String noSite = util.getDepartmentID("Support", null);
        assertEquals("", sql("SELECT COALESCE(SITEID::text, '') FROM DepartmentDefinition WHERE DEPTID = " + noSite));
        assertNotEquals(support, noSite);
    }

    /**
     * The description depends on the source string, with one text for AzureImport and another for
     * ADImport, and the new site is active.
     */
    @Test
    void siteOfAnImportSaysWhereItCameFrom() throws Exception {
        Long siteId = CSVUtil.getInstance().addSite("Entra Site", "AzureImport");
        assertEquals("Entra Site|Site Created from Microsoft EntraID import|true", sql("SELECT o.NAME || '|' || s.DESCRIPTION || '|' || s.ISACTIVE FROM SiteDefinition s JOIN SDOrganization o ON o.ORG_ID = s.SITEID WHERE s.SITEID = " + siteId));
        assertEquals("Site Created from AD import", sql("SELECT DESCRIPTION FROM SiteDefinition WHERE SITEID = " + CSVUtil.getInstance().addSite("AD Site", "ADImport")));
    }
}
