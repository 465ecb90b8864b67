/*
 * Sends requests to the running program through server.call as the technician login tom and as
 * admin, then checks the reply text and the database rows each request leaves. All tests share one
 * TestServer started in a JUnit temporary home. start empties four tables before loading
 * sample-data-007.sql, and stop deletes the tom login before stopping the server. server.call
 * returns a status followed by the page name and its attributes, one per line. TestServer.rows
 * returns each result row as a list of column values.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.server.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * 007_com through the started program: Windows domains (Domain.do), LDAP configurations
 * (ImportLdapUser.do), the rule criteria pop-up (RulePopUp.do) and the V3 support groups, on
 * examples/sample-data-007.sql (tom: a technician of Acme only).
 */
class MSP007ActionsTest {
    /**
     * JUnit fills this static field once for the class, so every test and the server use the same
     * home directory.
     */
    @TempDir
    static Path home;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(home);
        // These tables are emptied before loading, so the lists the rule pop-up returns later hold
        // only the rows the sample file inserts. The expected strings below list exactly those
        // rows.
        TestServer.sql("TRUNCATE ItemDefinition, SubCategoryDefinition, ChangeTemplate, ChangeTempAccMapping");
        TestServer.sql(Files.readString(Path.of("../../examples/sample-data-007.sql")));
    }

    @AfterAll
    static void stop() throws Exception {
        // Removes the login the sample data adds, so classes run afterwards against the same
        // database do not find it.
        TestServer.sql("DELETE FROM AaaLogin WHERE NAME = 'tom'");
        server.stop();
    }

    @Test
    void aDomainIsSavedWithItsAccountsOnlyByAUserOfItsAccounts() throws Exception {
        // Deleting domain 1 is refused for tom, and the query that follows shows the row is still
        // there under its old name.
        assertEquals("200 page=AuthError", server.call("GET", "/Domain.do", "tom", Map.of("mode", "delete", "id", "1")));
        assertEquals(List.of(List.of("GLOBEX")), TestServer.rows("SELECT DOMAINNAME FROM DomainInfo WHERE DOMAINID = 1"));
        // selectedAccounts joins account ids with #----#, so "2#----#3" shares domain 2 with
        // accounts 2 and 3. The mapping query must then return exactly those two ids, in that
        // order.
        String page = server.call("GET", "/Domain.do", "tom", Map.of("mode", "save", "id", "2", "domainName", "ACME2", "updateButton", "Save", "selectedAccounts", "2#----#3"));
        assertTrue(page.startsWith("200 page=DomainList\ndomainId=2"), page);
        assertEquals(List.of(List.of(2L), List.of(3L)), TestServer.rows("SELECT ACCOUNTID FROM SharedDomainAccMapping WHERE DOMAINID = 2 ORDER BY 1"));
        assertEquals(List.of(List.of("ACME2")), TestServer.rows("SELECT DOMAINNAME FROM DomainInfo WHERE DOMAINID = 2"));
        // Opened for account 2, the Active Directory import path preselects that account and lists
        // only its domain, already under the new name ACME2.
        String fromAd = server.call("GET", "/Domain.do", "admin", Map.of("from", "ImportFromAd", "persistentAccountId", "2"));
        assertTrue(fromAd.contains("selectOrg=2\ndomainList={2=ACME2}"), fromAd);
    }

    @Test
    void aNewDomainIsSharedWithTheAccountsGiven() throws Exception {
        // Without an id parameter the save inserts a new domain. Its generated id is unknown here,
        // so the mappings are found by joining on the domain name.
        String page = server.call("GET", "/Domain.do", "admin", Map.of("mode", "save", "domainName", "INITECH", "updateButton", "Save", "selectedAccounts", "2#----#3"));
        assertTrue(page.startsWith("200 page=DomainList"), page);
        assertEquals(List.of(List.of(2L), List.of(3L)), TestServer.rows("SELECT m.ACCOUNTID FROM SharedDomainAccMapping m JOIN DomainInfo d ON d.DOMAINID = m.DOMAINID WHERE d.DOMAINNAME = 'INITECH' ORDER BY 1"));
        // The form's id field left empty is a new domain too.
        page = server.call("GET", "/Domain.do", "admin", Map.of("mode", "save", "id", "", "domainName", "INITECH2", "updateButton", "Save", "selectedAccounts", "2#----#3"));
        assertTrue(page.startsWith("200 page=DomainList"), page);
        assertEquals(List.of(List.of(2L), List.of(3L)), TestServer.rows("SELECT m.ACCOUNTID FROM SharedDomainAccMapping m JOIN DomainInfo d ON d.DOMAINID = m.DOMAINID WHERE d.DOMAINNAME = 'INITECH2' ORDER BY 1"));
    }

    @Test
    void anAccountAdminSharingADomainIsRefusedBeforeAnythingIsSaved() throws Exception {
        // Grants role 80 to account 57 for this test only. ON CONFLICT leaves an existing role row
        // alone, and the finally block removes the grant so later tests run without it.
        TestServer.sql("INSERT INTO AaaRole (ROLE_ID, NAME) VALUES (80, 'SDAccountAdmin') ON CONFLICT DO NOTHING; INSERT INTO AaaAuthorizedRole (ACCOUNT_ID, ROLE_ID) VALUES (57, 80)");
        try {
            // The request carries no mode and is still refused. The empty query after it shows
            // that no domain row was written.
            assertEquals("200 page=AuthError", server.call("GET", "/Domain.do", "tom", Map.of("domainName", "NEWDOM", "updateButton", "Save", "selectedAccounts", "2")));
            assertEquals(List.of(), TestServer.rows("SELECT DOMAINID FROM DomainInfo WHERE DOMAINNAME = 'NEWDOM'"));
        } finally {
            TestServer.sql("DELETE FROM AaaAuthorizedRole WHERE ROLE_ID = 80");
        }
    }

    @Test
    void ldapConfigurationsAreKeptToTheUsersAccounts() throws Exception {
        // Configuration 1 and account 3 are out of tom's reach, so editing, deleting and viewing
        // each return the auth-error page.
        assertEquals("200 page=AuthError", server.call("GET", "/ImportLdapUser.do", "tom", Map.of("module", "editLDAP", "LDAP_ID", "1")));
        assertEquals("200 page=AuthError", server.call("GET", "/ImportLdapUser.do", "tom", Map.of("module", "deleteLDAP", "checkbox", "1")));
        assertEquals("200 page=AuthError", server.call("GET", "/ImportLdapUser.do", "tom", Map.of("module", "viewLDAP", "ACCOUNTNAME", "3")));
        // With a configuration and account tom may use, the edit page echoes account 2 both as
        // ACCOUNTID and as the selected account.
        assertTrue(server.call("GET", "/ImportLdapUser.do", "tom", Map.of("module", "editLDAP", "LDAP_ID", "2", "ACCOUNTNAME", "2"))
                .contains("module=editLDAP\nACCOUNTID=2\nselectAccountName=2\n"));
        assertTrue(server.call("GET", "/ImportLdapUser.do", "tom", Map.of("module", "importLDAP", "ldapId", "2")).contains("form.accountName=2"));
        // viewLDAP without an account is the list of all, not a failure.
        assertTrue(server.call("GET", "/ImportLdapUser.do", "tom", Map.of("module", "viewLDAP")).startsWith("200 page=ImportLdapUser"));
    }

    @Test
    void theRulePopUpListsTheValuesOfTheAccounts() throws Exception {
        // itemArrayList joins id:name pairs with semicolons. selVal 10 with site 21 gives the
        // Category criterion and the categories of that site's account.
        assertEquals("200 page=RuleSelectBox\ncriteria=Category\nitemArrayList=2:Acme Apps;1:Hardware;",
                server.call("GET", "/RulePopUp.do", "admin", Map.of("selVal", "10", "siteID", "21", "mode", "edit")));
        // In forautoaction mode the account comes from accountsList rather than a site. The reply
        // becomes the RuleDiv page and echoes critId.
        String auto = server.call("GET", "/RulePopUp.do", "admin", Map.of("selVal", "49", "mode", "forautoaction", "accountsList", "3", "critId", "c1"));
        assertTrue(auto.startsWith("200 page=RuleDiv\nvalues={") && auto.contains("critId=c1") && auto.endsWith("itemArrayList=1:Printer;3:ERP;"), auto);
        // For rule notifications the account's users are followed by a -1 entry for the
        // point-of-contact placeholder.
        assertTrue(server.call("GET", "/RulePopUp.do", "admin", Map.of("selVal", "15", "mode", "forautoaction", "accountsList", "2", "from", "rulenotification"))
                .endsWith("itemArrayList=57:Tom;-1:$POINT_OF_CONTACT$;"));
        assertTrue(server.call("GET", "/RulePopUp.do", "admin", Map.of("selVal", "103", "mode", "forautoaction", "module", "change", "accountsList", "3"))
                .endsWith("itemArrayList=1:Globex patch;"));
        // A criterion with no value list gets the text-box page, with empty criteria and items.
        assertEquals("200 page=RuleTextBox\ncriteria=\nitemArrayList=", server.call("GET", "/RulePopUp.do", "admin", Map.of("selVal", "3", "mode", "edit")));
    }

    @Test
    void theRulePopUpListsTheValuesOfAnAccountPickListField() throws Exception {
        // Declares id 601 as a pick-list alias of the account field UDF_CHAR1. The DELETE before
        // the insert keeps its values to exactly Gold and Silver, whatever rows with that id
        // existed before.
        TestServer.sql("INSERT INTO ColumnAliases (COLUMNALIASESID, TABLENAME, COLUMNNAME, ALIASNAME, FIELDTYPE) VALUES (601, 'AccountAdditionalFields', 'UDF_CHAR1', 'Tier', 'Pick List');"
                + " DELETE FROM UDF_PickListValues WHERE FIELD_ID = 601; INSERT INTO UDF_PickListValues (FIELD_ID, VALUE) VALUES (601, 'Gold'), (601, 'Silver')");
        try {
            // The ACC_ prefix in selVal selects the account field. Pick-list values appear with
            // the value itself as both id and name.
            assertEquals("200 page=RuleSelectBox\ncriteria=Tier\nitemArrayList=Gold:Gold;Silver:Silver;",
                    server.call("GET", "/RulePopUp.do", "admin", Map.of("selVal", "ACC_UDF_CHAR1", "siteID", "21", "mode", "edit")));
        } finally {
            TestServer.sql("DELETE FROM ColumnAliases WHERE COLUMNALIASESID = 601; DELETE FROM UDF_PickListValues WHERE FIELD_ID = 601");
        }
    }

    @Test
    void supportGroupsAreSearchedInTheAccountOfTheCall() throws Exception {
        // With account 2 in the call only that account's groups are returned; with 0 the groups of
        // the other accounts appear as well.
        String acme = server.call("GET", "/api/v3/group", "admin", Map.of("persistentAccountId", "2"));
        assertTrue(acme.contains("\"Acme Desk\"") && acme.contains("\"Acme Field\"") && !acme.contains("Globex") && !acme.contains("MSP Network"), acme);
        assertTrue(server.call("GET", "/api/v3/group", "admin", Map.of("persistentAccountId", "0")).contains("Globex Desk"));
    }
}
