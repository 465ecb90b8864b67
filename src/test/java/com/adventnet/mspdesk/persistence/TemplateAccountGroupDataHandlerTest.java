/*
 * Creates or updates request templates through the running server's V3 API with account-group
 * parameters, then reads the group mappings, account mappings and the all-accounts column back
 * with SQL to see what the handlers stored. The server is started once for the class in start and
 * stopped in stop, so every test shares one database. Each test therefore works on its own new
 * template instead of expecting empty tables. Tests that insert SKIP_AG_CRITERIA as false delete
 * every request_template GlobalConfig row in a finally block, so later tests run with that setting
 * absent again.
 */
package com.adventnet.mspdesk.persistence;

import static com.adventnet.mspdesk.Sample004.value;
import static com.adventnet.mspdesk.server.TestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mspdesk.Sample004;
import com.adventnet.mspdesk.server.TestServer;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Through V3 calls of the started program: the request template's account groups
 * (TemplateAccountGroupDataHandler, named for RequestTemplate_List in conf/data-handlers.xml with a
 * DataRow of ReqtempAccountMapping and one of ServiceTempAccMapping) and its all-accounts flag (TemplateAccountDataHandler). The
 * sample groups: 1 Acme (account 2), 2 Everyone (all accounts), 3 Acme and Globex (2, 3).
 */
class TemplateAccountGroupDataHandlerTest {
    /**
     * JUnit fills this static field once for the whole class, and the one server below uses it as
     * its home.
     */
    @TempDir
    static Path home;
    static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        server = Sample004.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        Sample004.stop(server);
    }

    /**
     * Ordered by GROUPID, so assertions can compare fixed lists no matter the order in which rows
     * were written; each row comes back as a one-element list.
     */
    static List<List<Object>> groups(long template) throws Exception {
        return rows("SELECT GROUPID FROM ReqTemplateAGMapping WHERE TEMPLATEID = ? ORDER BY 1", template);
    }

    static List<List<Object>> accounts(long template) throws Exception {
        return rows("SELECT ACCOUNTID FROM ReqtempAccountMapping WHERE TEMPLATEID = ? ORDER BY 1", template);
    }

    static Object allAccounts(long template) throws Exception {
        return value("SELECT ALL_ACCOUNTS FROM RequestTemplate_List WHERE TEMPLATEID = ?", template);
    }

    @Test
    void aTemplateIsMappedToItsGroupsAndTheirAccounts() throws Exception {
        // The trailing name/value pairs go out as form parameters beside input_data. Groups 1 and
        // 3 give accounts 2 and 3: account 2 of Acme and accounts 2 and 3 of the second group,
        // with account 2 kept once.
        long template = server.v3("POST", "request_template", null, "admin", "{\"name\":\"Groups\",\"is_service_template\":false}", "associated_account_groups", "[1,3]");
        assertEquals(List.of(List.of(1L), List.of(3L)), groups(template));
        assertEquals(List.of(List.of(2L), List.of(3L)), accounts(template));
        // Neither group 1 nor group 3 is the all-accounts group, so the flag stays false.
        assertEquals(false, allAccounts(template));
    }

    @Test
    void aGroupOfAllAccountsSharesTheTemplateWithAllAndNoGroupsOnAnUpdateDropsTheMappings() throws Exception {
        long template = server.v3("POST", "request_template", null, "admin", "{\"name\":\"Acme\",\"is_service_template\":false}", "associated_account_groups", "[1]");
        // Group 2 stands for all accounts, so the account rows written for group 1 are dropped and
        // the flag is set. The ORDER BY of groups reads "[2,1]" back as 1 then 2.
        server.v3("PUT", "request_template", template, "admin", "{\"name\":\"Everyone\"}", "associated_account_groups", "[2,1]");
        assertEquals(List.of(List.of(1L), List.of(2L)), groups(template));
        assertEquals(List.of(), accounts(template));
        assertEquals(true, allAccounts(template));
        // "[]" is no groups; the all-accounts parameter alone sets the flag, and "false" clears it.
        server.v3("PUT", "request_template", template, "admin", "{\"name\":\"Everyone\"}", "associated_account_groups", "[]", "allAccounts", "yes");
        assertEquals(List.of(), groups(template));
        assertEquals(true, allAccounts(template));
        server.v3("PUT", "request_template", template, "admin", "{\"name\":\"Everyone\"}", "allAccounts", "false");
        assertEquals(false, allAccounts(template));
    }

    @Test
    void noGroupsOnAnUpdateDropsTheGroupsAndTheirAccounts() throws Exception {
        long template = server.v3("POST", "request_template", null, "admin", "{\"name\":\"None\",\"is_service_template\":false}", "associated_account_groups", "[1,3]");
        // An empty list on an update removes the template's rows from both mapping tables.
        server.v3("PUT", "request_template", template, "admin", "{\"name\":\"None\"}", "associated_account_groups", "[]");
        assertEquals(List.of(), groups(template));
        assertEquals(List.of(), accounts(template));
    }

    @Test
    void withAccountGroupCriteriaTheGroupsAccountsAreNotWrittenAsTheTemplates() throws Exception {
        // With SKIP_AG_CRITERIA false, the template's accounts come from the accounts parameter
        // (2), not from group 3's accounts (2 and 3).
        TestServer.sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('request_template', 'SKIP_AG_CRITERIA', 'false')");
        try {
            long template = server.v3("POST", "request_template", null, "admin", "{\"name\":\"Criteria\",\"is_service_template\":false}", "associated_account_groups", "[3]", "accounts", "2");
            assertEquals(List.of(List.of(3L)), groups(template));
            assertEquals(List.of(List.of(2L)), accounts(template));
            // Changing the group to 1 under criteria leaves no account rows, even though group 1
            // holds account 2.
            server.v3("PUT", "request_template", template, "admin", "{\"name\":\"Criteria\"}", "associated_account_groups", "[1]");
            assertEquals(List.of(List.of(1L)), groups(template));
            assertEquals(List.of(), accounts(template));
        } finally {
            TestServer.sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'request_template'");
        }
    }

    @Test
    void aCatalogTemplateGetsTheAccountsOfItsGroupsAsServiceTemplateAccountsEvenWithGroupCriteria() throws Exception {
        TestServer.sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('request_template', 'SKIP_AG_CRITERIA', 'false')");
        try {
            // For a service template the group's accounts 2 and 3 go to ServiceTempAccMapping, and
            // ReqtempAccountMapping stays empty, even with criteria on.
            long template = server.v3("POST", "request_template", null, "admin", "{\"name\":\"Catalog\",\"is_service_template\":true}", "associated_account_groups", "[3]");
            assertEquals(List.of(List.of(3L)), groups(template));
            assertEquals(List.of(), accounts(template));
            assertEquals(List.of(List.of(2L), List.of(3L)), rows("SELECT ACCOUNTID FROM ServiceTempAccMapping WHERE TEMPLATEID = ? ORDER BY 1", template));
        } finally {
            TestServer.sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'request_template'");
        }
    }
}
