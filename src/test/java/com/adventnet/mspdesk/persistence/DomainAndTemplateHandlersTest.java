/*
 * Checks, through V3 calls against a started server, how windows domains and request templates are
 * mapped to accounts. A domain goes to the account named by persistentAccountId and is shared with
 * the selectedAccounts list. A rename reaches AllDomainInfo without adding a second mapping.
 * Templates get one ReqtempAccountMapping row per account, and service templates also get
 * ServiceTempAccMapping rows, or a single account-less row when allAccounts is true. One server,
 * started once, serves every test, so each test creates its own domains and templates.
 */
package com.adventnet.mspdesk.persistence;

import static com.adventnet.mspdesk.server.TestServer.rows;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mspdesk.server.TestServer;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The 002 handlers of windows domains and request templates (over 019's TemplateAccountDataHandler), reached from V3 calls of the started program. */
class DomainAndTemplateHandlersTest {
    /**
     * Static because JUnit creates it for the BeforeAll method that starts the server.
     */
    @TempDir
    static Path home;
    static TestServer server;
    /**
     * The login that issues every V3 call.
     */
    static String admin = "admin";

    @BeforeAll
    static void start() throws Exception {
        server = new TestServer(home);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    /**
     * Returns the account ids of the template's rows in a mapping table, sorted, as one-element
     * rows.
     */
    static List<List<Object>> accounts(String table, long template) throws Exception {
        return rows("SELECT ACCOUNTID FROM " + table + " WHERE TEMPLATEID = ? ORDER BY 1", template);
    }

    /**
     * Extra params come in name/value pairs, for example "accounts", "2,4".
     */
    static long template(boolean service, String... params) throws Exception {
        return server.v3("POST", "request_template", null, admin, "{\"name\":\"Template\",\"is_service_template\":" + service + "}", params);
    }

    @Test
    void aNewDomainIsMappedToTheAccountAndSharedAndItsNameFollowsInAllDomainInfo() throws Exception {
        // "#----#" separates the selected accounts in this parameter.
        long domain = server.v3("POST", "windows_domain", null, admin, "{\"name\":\"CORP\"}", "persistentAccountId", "5", "selectedAccounts", "6#----#7");
        assertEquals(List.of(List.of(5L)), rows("SELECT ACCOUNTID FROM DomainAccountMapping WHERE DOMAINID = ?", domain));
        assertEquals(List.of(List.of(6L), List.of(7L)), rows("SELECT ACCOUNTID FROM SharedDomainAccMapping WHERE DOMAINID = ? ORDER BY 1", domain));
        server.v3("PUT", "windows_domain", domain, admin, "{\"name\":\"CORP2\"}", "persistentAccountId", "5");
        // The renamed row is found as the one that has this AD_ID and no LDAP_ID.
        assertEquals(List.of(List.of("CORP2")), rows("SELECT DOMAIN_NAME FROM AllDomainInfo WHERE AD_ID = ? AND LDAP_ID IS NULL", domain));
        // The update must not add a second account mapping for the domain.
        assertEquals(1, rows("SELECT 1 FROM DomainAccountMapping WHERE DOMAINID = ?", domain).size());
    }

    @Test
    void aTemplateIsMappedOncePerAccountAndAServiceTemplateAlsoInServiceTempAccMapping() throws Exception {
        // The accounts parameter is accepted both as "[2,3]" and as plain "2,4". Only account 2
        // becomes a default.
        long template = template(false, "accounts", "[2,3]", "defaultForAccounts", "2");
        assertEquals(List.of(List.of(2L), List.of(3L)), accounts("ReqtempAccountMapping", template));
        assertEquals(List.of(List.of(2L)), accounts("DefaultAccountTemplate", template));
        // A template that is not a service template gets no ServiceTempAccMapping rows.
        assertEquals(List.of(), accounts("ServiceTempAccMapping", template));
        long service = template(true, "accounts", "2,4", "defaultForAccounts", "2");
        assertEquals(List.of(List.of(2L), List.of(4L)), accounts("ReqtempAccountMapping", service));
        assertEquals(List.of(List.of(2L), List.of(4L)), accounts("ServiceTempAccMapping", service));
        assertEquals(List.of(List.of(2L)), accounts("DefaultAccountTemplate", service));
    }

    @Test
    void aServiceTemplateForAllAccountsGetsOneRowWithoutAccount() throws Exception {
        long service = template(true, "accounts", "2", "allAccounts", "true");
        assertEquals(List.of(), accounts("ReqtempAccountMapping", service));
        // Arrays.asList is used here because List.of rejects the null account value.
        assertEquals(Arrays.asList(Arrays.asList((Object) null)), accounts("ServiceTempAccMapping", service));
        // With allAccounts false, the accounts are mapped one by one as usual.
        long notAll = template(true, "accounts", "2", "allAccounts", "false");
        assertEquals(List.of(List.of(2L)), accounts("ServiceTempAccMapping", notAll));
    }

    @Test
    void anUpdateReplacesTheMappingRowsOfTheTemplate() throws Exception {
        // The mappings start with accounts 2 and 3.
        long service = template(true, "accounts", "2,3");
        server.v3("PUT", "request_template", service, admin, "{\"name\":\"Renamed\"}", "accounts", "4");
        // Account 4 replaces 2 and 3 instead of being added to them.
        assertEquals(List.of(List.of(4L)), accounts("ReqtempAccountMapping", service));
        assertEquals(List.of(List.of(4L)), accounts("ServiceTempAccMapping", service));
        // An empty accounts value together with allAccounts true leaves only the account-less
        // service row.
        server.v3("PUT", "request_template", service, admin, "{\"name\":\"For all\"}", "accounts", "", "allAccounts", "true");
        assertEquals(List.of(), accounts("ReqtempAccountMapping", service));
        assertEquals(Arrays.asList(Arrays.asList((Object) null)), accounts("ServiceTempAccMapping", service));
    }
}
