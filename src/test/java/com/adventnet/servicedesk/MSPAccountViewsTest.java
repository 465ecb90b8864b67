/*
 * Checks account data across several MSP features against a sample server that Sample004 starts
 * once for the whole class in a temp directory. Tests read contract notification data through
 * DataAccess, fetch the account list view as two users through server.call, render the CMDB
 * relationships cell through a mocked request, run a database-model rule on request JSON, and
 * build the licence-expiry mail variables. Tests that rename or deactivate an AccountDefinition
 * row put it back in a finally block, and MDHThreadLocal is cleared after every test.
 */
package com.adventnet.servicedesk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import cb.jdynamite.JDynamiTe;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.mspdesk.Sample004;
import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.mspdesk.validator.MSPV3DataBaseModelValidator;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.cmdb.action.MSPCMDBQueryLinkTransformer;
import com.adventnet.servicedesk.contract.util.ContractNotification;
import com.adventnet.servicedesk.software.util.LicenseExpiryNotification;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The contract notification's account data, the account list view
 * (AccountListView.do), the CMDB relationships cell, the DB-model validation rule, and the
 * licence-expiry mail's account and MSP details.
 */
class MSPAccountViewsTest {
    @TempDir
    static Path home;
    private static TestServer server;

    @BeforeAll
    static void start() throws Exception {
        // Started once for the class and shared by every test; stop shuts it down after the last
        // test.
        server = Sample004.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        Sample004.stop(server);
    }

    @AfterEach
    void thread() {
        // Runs after each test to clear MDHThreadLocal on the test thread.
        MDHThreadLocal.clear();
    }

    @Test
    void aContractsNotificationDataHoldsItsAccount() throws Exception {
        // getSelectContractDetails builds the query for contract 1, and DataAccess.get runs it.
        // The result holds the contract and its AccountDefinition row, while a null contract id
        // gives a result without that table.
        DataObject contract = DataAccess.get(ContractNotification.getInstance().getSelectContractDetails(1L));
        assertEquals("Printer lease", contract.getFirstValue("MaintenanceContract", "CONTRACTNAME"));
        assertEquals("Acme", contract.getFirstValue("AccountDefinition", "ORG_NAME"));
        assertFalse(DataAccess.get(ContractNotification.getInstance().getSelectContractDetails(null)).containsTable("AccountDefinition"));
    }

    @Test
    void theAccountListShowsTheUsersActiveAccounts() throws Exception {
        // Deactivating org 3 checks that the view lists only active accounts. The admin sees both
        // remaining accounts, the other user only account 2, and the finally block makes org 3
        // active again.
        TestServer.sql("UPDATE AccountDefinition SET INACTIVE = TRUE WHERE ORG_ID = 3");
        try {
            assertEquals("200 page=AccountList\ntitle=CalvoDex MSP Desk\nrow=2:Acme\nrow=1:MSP Org", server.call("GET", "/AccountListView.do", "admin", Map.of()));
            assertEquals("200 page=AccountList\ntitle=CalvoDex MSP Desk\nrow=2:Acme", server.call("GET", "/AccountListView.do", "tess", Map.of()));
        } finally {
            TestServer.sql("UPDATE AccountDefinition SET INACTIVE = FALSE WHERE ORG_ID = 3");
        }
    }

    /**
     * Builds the cell context: a mocked request with an English locale, a configuration with one
     * ACColumnConfiguration row naming the column alias, and a row map holding CI_CIID and the
     * column's text. renderCell writes into the context, and the rendered attributes are returned.
     */
    private static Map render(String column, Object ciId) throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getLocale()).thenReturn(Locale.ENGLISH);
        WritableDataObject configuration = new WritableDataObject();
        Row alias = new Row("ACColumnConfiguration");
        alias.set("COLUMNALIAS", column);
        configuration.addRow(alias);
        Map<String, Object> row = new HashMap<>();
        row.put("CI_CIID", ciId);
        row.put(column, "Acme Laptop 1");
        TransformerContext cell = new TransformerContext(new ViewContext(request), configuration, null, row);
        new MSPCMDBQueryLinkTransformer().renderCell(cell);
        return cell.getRenderedAttributes();
    }

    @Test
    void theRelationshipsCellOpensTheMapOfTheCIsAccount() throws Exception {
        // Giving CI 1 site 21 ties it to an account, and the expected link carries WF_ACCOUNTID=2.
        // CI 2 has no account, so its cell is rendered with pointer events off.
        TestServer.sql("UPDATE CI SET SITEID = 21 WHERE CIID = 1");
        Map linked = render("VIEWRELATIONSHIPS", 1L);
        assertTrue(linked.get("VALUE").toString().contains("showMap('/RelationshipMapD3.do?ciId=1&WF_ACCOUNTID=2','RelationshipMap_WS')"), linked.toString());
        assertTrue(linked.get("VALUE").toString().contains("style='cursor:pointer'") && linked.get("VALUE").toString().contains("title='Relationship map'"));
        // The relationships cell sets LINK to null, unlike the CINAME column, which keeps a
        // details link.
        assertTrue(linked.containsKey("LINK") && linked.get("LINK") == null);
        // A CI of no account is greyed; another column keeps the base rendering.
        assertTrue(render("VIEWRELATIONSHIPS", 2L).get("VALUE").toString().contains("pointer-events: none"));
        assertEquals("/CIDetails.do?ciId=1", render("CINAME", 1L).get("LINK"));
    }

    /**
     * Rule for the assets field: allowed values come from the request's account field. Resources
     * is left-joined to ResourceAccountMapping on RESOURCEID, and ACCOUNTID is the column checked
     * against those values.
     */
    private static final JSONObject ASSETS_OF_THE_ACCOUNT = new JSONObject("{\"field\": \"assets\", \"validator\": {\"target_values\": [\"$(account)\"], \"base_table\": {"
            + "\"name\": \"Resources\", \"alias\": \"res\", \"field_column\": \"RESOURCEID\", \"child\": {\"name\": \"ResourceAccountMapping\", \"join_type\": \"LEFT_JOIN\","
            + " \"join_columns\": {\"base\": \"RESOURCEID\", \"child\": \"RESOURCEID\"}, \"criteria_column\": \"ACCOUNTID\"}}}}");

    /**
     * Builds a request entity bean from the given JSON and runs the rule with an empty map and a
     * null argument.
     */
    private static boolean valid(String request) throws Exception {
        return new MSPV3DataBaseModelValidator().validate(ASSETS_OF_THE_ACCOUNT, new HashMap<>(), null, EntityBeanObject.getNewBeanObject(Entity.getByName("request"), new JSONObject(request)));
    }

    @Test
    void theDataBaseModelRuleRefusesRecordsLinkedOutsideTheAllowedValues() throws Exception {
        // Asset 1 maps to account 2 and passes. Adding asset 3 fails the whole list, and asset 3
        // given as a single object instead of an array fails too.
        assertTrue(valid("{\"account\": {\"id\": \"2\"}, \"assets\": [{\"id\": \"1\"}]}"));
        assertFalse(valid("{\"account\": {\"id\": \"2\"}, \"assets\": [{\"id\": \"1\"}, {\"id\": \"3\"}]}"));
        assertFalse(valid("{\"account\": {\"id\": \"2\"}, \"assets\": {\"id\": \"3\"}}"));
        // Nothing chosen, or no allowed value resolved: nothing to check.
        assertTrue(valid("{\"account\": {\"id\": \"2\"}, \"assets\": []}"));
        assertTrue(valid("{\"account\": null, \"assets\": [{\"id\": \"3\"}]}"));
    }

    @Test
    void theLicenceExpiryMailNamesTheAgreementsAccountAndTheMSPEncoded() throws Exception {
        // The ampersand in the name checks HTML encoding in the mail, where it must come out as
        // &amp;. The expected address parts are joined with <br>&nbsp;, and the MSP's phone is
        // expected to be an empty string.
        TestServer.sql("UPDATE AccountDefinition SET ORG_NAME = 'Acme & Sons' WHERE ORG_ID = 2");
        try {
            JDynamiTe mail = LicenseExpiryNotification.getInstance().getModifiedDetails(1L, new SDResourceBundle(Locale.ENGLISH), new JDynamiTe());
            assertEquals("Acme &amp; Sons", mail.getVariable("ACCOUNTNAME"));
            assertEquals("MSP Org", mail.getVariable("MSPACCOUNTNAME"));
            assertEquals("7<br>&nbsp;Main Street<br>&nbsp;Springfield<br>&nbsp;Germany", mail.getVariable("ACCOUNTADDRESS"));
            assertEquals("1<br>&nbsp;Harbour Road<br>&nbsp;Capital City<br>&nbsp;India", mail.getVariable("MSPACCOUNTADDRESS"));
            assertEquals("desk@acme.example", mail.getVariable("ACCOUNTMAILID"));
            assertEquals("555-0100", mail.getVariable("ACCOUNTPHNO"));
            assertEquals("", mail.getVariable("MSPACCOUNTPHNO"));
            assertEquals("MSP Details", mail.getVariable("MSPACCOUNTDETAILS"));
        } finally {
            // Restores the account name that other tests expect.
            TestServer.sql("UPDATE AccountDefinition SET ORG_NAME = 'Acme' WHERE ORG_ID = 2");
        }
    }
}
