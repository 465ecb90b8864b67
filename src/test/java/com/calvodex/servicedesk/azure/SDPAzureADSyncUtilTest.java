/*
 * Drives user import from a directory tenant through SDPAzureADSyncUtil.syncUsers and checks the
 * local user tables, the last import log message and the notification rows. Before each test,
 * users from earlier imports are removed and one domain row is recreated with an encrypted client
 * secret, a member criterion and four field mappings. Automatic deletion is switched on and the
 * thread's user is set to 2; that user is cleared after each test. The boolean passed to syncUsers
 * selects a full or a delta sync, as the logged message shows.
 */
package com.calvodex.servicedesk.azure;

import static com.zoho.mickey.ha.HATestHome.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.setup.util.ADUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.zoho.framework.utils.crypto.CryptoUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Entra ID user import of SDPAzureADSyncUtil, driven by the sync framework over the tenant file conf/entra-directory.json. */
class SDPAzureADSyncUtilTest {
    static final String DOMAIN = "contoso.onmicrosoft.com";
    /**
     * Object ids of two tenant users. UserIDMapping links each one to the local user id the import
     * created.
     */
    static final String DANA = "e0000001-0000-4000-8000-000000000001";
    static final String ERIN = "e0000002-0000-4000-8000-000000000002";
    /**
     * The generated id of the domain row, read back after each insert because the table is emptied
     * first.
     */
    Long azureDomain;

    @BeforeEach
    void tenant() throws Exception {
        // Removes child rows of users whose AaaUser row is gone, which the next statement's
        // deletion leaves behind from the previous run.
        sql("DELETE FROM SDUser WHERE USERID NOT IN (SELECT USER_ID FROM AaaUser); DELETE FROM UserDepartment WHERE USERID NOT IN (SELECT USER_ID FROM AaaUser);"
                + " DELETE FROM ADUserProps WHERE USERID NOT IN (SELECT USER_ID FROM AaaUser); DELETE FROM UserIDMapping WHERE USERID NOT IN (SELECT USER_ID FROM AaaUser);"
                + " DELETE FROM RequesterEMailIDs WHERE USERID NOT IN (SELECT USER_ID FROM AaaUser); DELETE FROM AaaLogin WHERE USER_ID NOT IN (SELECT USER_ID FROM AaaUser);");
        // AaaUser rows are deleted through UserIDMapping before UserIDMapping itself is cleared;
        // the reverse order would lose the link to the imported users.
        sql("DELETE FROM AaaUser WHERE USER_ID IN (SELECT USERID FROM UserIDMapping); DELETE FROM AaaLogin WHERE NAME IN ('dana', 'erin', 'olaf');"
                + " DELETE FROM RequesterEMailIDs WHERE EMAILID LIKE '%@contoso.com'; DELETE FROM UserIDMapping; DELETE FROM AzureFieldMapping; DELETE FROM AzureDomain; DELETE FROM UserOpNotification;"
                + " INSERT INTO AzureDomain (DOMAINNAME, CLIENT_ID, CLIENT_SECRET, CRITERIA) VALUES ('" + DOMAIN + "', '5d1f0c2e-aaaa-4bbb-8ccc-000000000001', '"
                + CryptoUtil.encrypt("entra-secret") + "', '[{\"field\":\"userType\",\"condition\":\"is\",\"values\":[\"Member\"]}]')");
        // The table was just emptied and given one row, so the helper returns that single id as
        // text.
        azureDomain = Long.valueOf(sql("SELECT ID FROM AzureDomain"));
        sql("INSERT INTO AzureFieldMapping (DOMAINID, SDP_FIELD, AZURE_FIELD) VALUES (" + azureDomain + ", 'name', 'displayName'), (" + azureDomain + ", 'email_id', 'mail'),"
                + " (" + azureDomain + ", 'jobtitle', 'jobTitle'), (" + azureDomain + ", 'department', 'department')");
        // With automatic deletion on, the first test expects the mapped local user it creates to
        // be removed during the sync.
        ADUtil.getInstance().updateAzureADConfig("DELETE_USER_TYPE", "auto");
        MDHThreadLocal.setUserId(2L);
    }

    @AfterEach
    void clearThread() {
        MDHThreadLocal.clear();
    }

    @Test
    void membersAreImportedLinkedToTheirManagersAndDeletedUsersRemoved() throws Exception {
        // Creates a local active user mapped to a tenant object id, so the sync can process and
        // delete it.
        sql("INSERT INTO AaaUser (FIRST_NAME) VALUES ('Olaf'); INSERT INTO AaaLogin (USER_ID, NAME) SELECT MAX(USER_ID), 'olaf' FROM AaaUser WHERE FIRST_NAME = 'Olaf';"
                + " INSERT INTO SDUser (USERID, STATUS, TYPEID) SELECT USER_ID, 'ACTIVE', 1 FROM AaaLogin WHERE NAME = 'olaf';"
                + " INSERT INTO UserIDMapping SELECT 'e0000009-0000-4000-8000-000000000009', USER_ID FROM AaaLogin WHERE NAME = 'olaf'");
        // Runs a full sync, as the "Full sync" text in the log shows.
        new SDPAzureADSyncUtil().syncUsers(DOMAIN, azureDomain, true);

        String dana = sql("SELECT USERID FROM UserIDMapping WHERE OBJECT_ID = '" + DANA + "'");
        String erin = sql("SELECT USERID FROM UserIDMapping WHERE OBJECT_ID = '" + ERIN + "'");
        // Each mapped field lands in its table: name, login, job title, email and department.
        // REPORTINGTO holds the local id of the second tenant user, which links the first user to
        // their manager.
        assertEquals("Dana Fox|dana|Accountant|dana@contoso.com|Finance|" + erin, sql("SELECT u.FIRST_NAME || '|' || l.NAME || '|' || s.JOBTITLE || '|' || e.EMAILID || '|' || d.DEPTNAME"
                + " || '|' || s.REPORTINGTO FROM AaaUser u JOIN AaaLogin l ON l.USER_ID = u.USER_ID JOIN SDUser s ON s.USERID = u.USER_ID JOIN RequesterEMailIDs e ON e.USERID = u.USER_ID"
                + " JOIN UserDepartment ud ON ud.USERID = u.USER_ID JOIN DepartmentDefinition d ON d.DEPTID = ud.DEPTID WHERE u.USER_ID = " + dana));
        // No login starting with gus exists, and the created local user has been deleted.
        assertEquals("0|0", sql("SELECT (SELECT COUNT(*) FROM AaaLogin WHERE NAME LIKE 'gus%') || '|' || (SELECT COUNT(*) FROM AaaLogin WHERE NAME = 'olaf')"));
        String summary = sql("SELECT MESSAGE FROM SystemLog WHERE SUBMODULE = 'Microsoft Entra ID User Import' ORDER BY LOGID DESC LIMIT 1");
        // Of 5 users processed, 3 match the criterion, 2 are added and 1 fails. The expected text
        // keeps the spaces before each line break. The message argument prints the whole log entry
        // when the check fails.
        assertTrue(summary.contains("Total Users Processed: 5\nTotal Users (Criteria Matched): 3 \nAdded: 2 \nUpdated: 0") && summary.contains("Failure: 1") && summary.contains("Full sync"), summary);
        assertEquals("azure-user-count-failure:3,azure-user-delete:1", sql("SELECT string_agg(NOTIFYTYPE || ':' || MESSAGEID, ',' ORDER BY NOTIFYTYPE) FROM UserOpNotification"));

        // The group criterion matches two users who already exist, so the delta sync reports 2
        // updated and none added.
        sql("UPDATE AzureDomain SET CRITERIA = '[{\"field\":\"group\",\"condition\":\"is\",\"values\":[\"Finance Team\"]}]'");
        new SDPAzureADSyncUtil().syncUsers(DOMAIN, azureDomain, false);
        String delta = sql("SELECT MESSAGE FROM SystemLog WHERE SUBMODULE = 'Microsoft Entra ID User Import' ORDER BY LOGID DESC LIMIT 1");
        assertTrue(delta.contains("Total Users (Criteria Matched): 2 \nAdded: 0 \nUpdated: 2") && delta.contains("Delta sync"), delta);
    }

    @Test
    void aRefusedTenantIsLoggedAsADomainError() throws Exception {
        // A different encrypted secret makes the tenant refuse the sign-in, so the whole import
        // fails before any user is read.
        sql("UPDATE AzureDomain SET CLIENT_SECRET = '" + CryptoUtil.encrypt("old-secret") + "'");
        new SDPAzureADSyncUtil().syncUsers(DOMAIN, azureDomain, true);
        assertEquals("Microsoft Entra ID User import failed in domain - " + DOMAIN + "\nFailure reason - AADSTS7000215: Invalid client secret provided.\nFull sync",
                sql("SELECT MESSAGE FROM SystemLog WHERE SUBMODULE = 'Microsoft Entra ID User Import' ORDER BY LOGID DESC LIMIT 1"));
        // The domain error is raised once with message id 0, and the empty result shows that no
        // user was mapped.
        assertEquals("azure-domain-error:0", sql("SELECT NOTIFYTYPE || ':' || MESSAGEID FROM UserOpNotification"));
        assertEquals("", sql("SELECT USERID FROM UserIDMapping"));
    }

    @Test
    void domainDetailsHaveTheSecretInPlainText() throws Exception {
        SDPAzureADSyncUtil sync = new SDPAzureADSyncUtil();
        // getDomainDetails is called after initialize, as the test does.
        sync.initialize(DOMAIN, azureDomain, true);
        // The domain configuration returns the secret decrypted: the value that was encrypted
        // during setup.
        assertEquals("entra-secret", ((JSONObject) sync.getDomainDetails(azureDomain).get("domainConfig")).getString("clientSecret"));
    }
}
