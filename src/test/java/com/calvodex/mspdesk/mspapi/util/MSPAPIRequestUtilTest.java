/*
 * Exercises `MSPAPIRequestUtil` against a started `AccountsServer` whose database holds the
 * billing and 006 sample data. It covers conversations, fields, views, worklogs, costs, billing,
 * sign-off, approvals, templates and contracts. `start` empties the history tables, loads both SQL
 * files, resets the CacheManager and only then obtains the util. `admin` runs each test as user 2
 * unless the test switches user. The order values matter because later tests read rows that
 * earlier ones wrote. The static `q` from `AccountsServer` renders a query result as a string:
 * rows are joined by `;` and columns by `,`, as the expected values show.
 */
package com.calvodex.mspdesk.mspapi.util;

import static com.calvodex.sdpod.v3api.AccountsServer.q;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mspdesk.mspapi.util.MSPSDPAPIConstants.ConversationType;
import com.calvodex.sdpod.v3api.AccountsServer;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The request util of the platform's servlet API, taken as the platform takes it
 * (SDPAPIRequestUtil.getInstance(), SDPAPI_REQUEST_UTIL of conf/util-classes.conf), over
 * examples/sample-data-006.sql; the platform's servlet API is not in the tree. The tests run in
 * the order given: request 3 is marked non-billable, then closed, after its reads.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MSPAPIRequestUtilTest {
    /**
     * A single directory for the whole class, used as the `AccountsServer` home.
     */
    @TempDir
    static Path home;
    static AccountsServer server;
    static MSPAPIRequestUtil util;
    static ResourceBundle rb;

    @BeforeAll
    static void start() throws Exception {
        // The examples directory sits beside the configured server home.
        Path examples = Path.of(System.getProperty("server.home"), "..", "examples");
        server = new AccountsServer(home);
        // The history tables are emptied first, so the history counts and `SIGNOFF` lookups below
        // see only the loaded sample rows and what these tests write.
        TestServer.sql("DELETE FROM WorkOrderHistoryDiff; DELETE FROM WorkOrderHistory");
        for (String data : new String[]{"sample-data-billing.sql", "sample-data-006.sql"}) {
            TestServer.sql(Files.readString(examples.resolve(data)));
        }
        // The reset comes after the data is loaded, so the util's reads start from an empty cache
        // over this data.
        CacheManager.reset();
        util = (MSPAPIRequestUtil) SDPAPIRequestUtil.getInstance();
        // Every method that takes a bundle gets this English one, so the expected labels are
        // English.
        rb = ResourcesUtil.getInstance().getResourceBundle(Locale.ENGLISH);
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @BeforeEach
    void admin() {
        // Runs before each test, so a test that switches user does not affect the next one.
        MDHThreadLocal.setUserId(2L);
    }

    @AfterEach
    void clear() {
        // Clears the user so it does not leak to other classes run on the same thread.
        MDHThreadLocal.setUserId(null);
    }

    /**
     * The arguments alternate key and value. An odd count throws `ArrayIndexOutOfBoundsException`
     * at `pairs[i + 1]`; for example, `props("quantity", "4", "price", "11.5")` gives two entries.
     */
    static Properties props(String... pairs) {
        Properties props = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            props.setProperty(pairs[i], pairs[i + 1]);
        }
        return props;
    }

    /** The rows' slots, each row joined by "|". */
    static List<String> rows(List<?> rows) {
        // A `String[]` becomes its slots joined by `|`. A nested list is flattened recursively and
        // shown by its `toString`, so a conversation's attachments read as `[61|photo.jpg|2|KB]`
        // and none as `[]`. Any other element type causes a `ClassCastException`.
        List<String> out = new ArrayList<>();
        for (Object row : rows) {
            out.add((row instanceof String[]) ? String.join("|", (String[]) row) : rows((List<?>) row).toString());
        }
        return out;
    }

    @Test
    @Order(1)
    void conversationsAndNotificationsEachWithTheirOwnAttachments() throws Exception {
        // Each conversation item is followed by the list of its own attachments: here a
        // conversation with one attachment, then a notification with none.
        assertEquals(List.of("1700001000000|1|Printer still down|Jane|conversation|REQ_CONVERSATION|desk@msp.example|tess@msp.example", "[61|photo.jpg|2|KB]",
                "1700002000000|2|Re: Printer down|Admin|notification|REQ_REPLY|jane@acme.test|", "[]"), rows(util.getConversations(1L, ConversationType.request, rb)));
        assertEquals("It blinks red again.", util.getFullDescription(1L, 1L, ConversationType.conversation));
        assertEquals("11|Request 1 assigned to you||1700003000000|Admin|Tess|tess@msp.example|", String.join("|", util.getNotificationDetails(1L, 11L)));
        // An unknown request yields an empty list, not null.
        assertTrue(util.getConversations(999L, ConversationType.request, rb).isEmpty());
    }

    @Test
    @Order(2)
    void fieldsOfTheRequestWithAccountRequesterGroupsAndSla() throws Exception {
        List<String> fields = rows(util.getRequestFieldDetails(1L, rb));
        assertTrue(fields.contains("account|Acme|Not Editable|Account||true|false"), fields.toString());
        assertTrue(fields.contains("requesteremail|jane@acme.test|Not Editable|E-Mail||false"));
        assertTrue(fields.contains("groupid|2|Long|sdp.requests.field.groupid|Acme Desk|false"));
        // A field with several choices joins them with `ARRAY_SEPARATOR` in the fifth slot.
        assertTrue(fields.contains("technicianid|2|Long|sdp.requests.field.technicianid|Admin" + MSPAPIRequestUtil.ARRAY_SEPARATOR + "Tess|false"));
        assertTrue(fields.contains("subcategoryid|Laser printers|Long|sdp.requests.field.subcategoryid|Laser printers" + MSPAPIRequestUtil.ARRAY_SEPARATOR + "Scanners|false"));
        // The SLA field comes last in the list.
        assertEquals("sla|Acme Gold SLA|Not Editable|Service Level Agreements||false", fields.get(fields.size() - 1));
    }

    @Test
    @Order(3)
    void attachmentsAndThePathOfAConversationsAttachment() throws Exception {
        // Sizes are shown with a unit: 1.46 MB for one attachment and 500 bytes for the other.
        assertEquals(List.of("62|spooler.log|1.46|MB"), rows(util.getRequestAttachmentDetails(1L, rb)));
        assertEquals(List.of("63|report.pdf|500|bytes"), rows(util.getAttachmentDetails(1L, 11L, ConversationType.notification, rb)));
        assertEquals("/attachments/61/photo.jpg", util.getItemAttachmentPath(1L, 1L, 61L, ConversationType.conversation));
        // Attachment 61 belongs to conversation 1, so asking for it under conversation 2 gives
        // null.
        assertNull(util.getItemAttachmentPath(1L, 2L, 61L, ConversationType.conversation));
    }

    @Test
    @Order(4)
    void viewsOfATechnicianAndOfAnAccountManagingRequester() throws Exception {
        List<String> views = rows(util.getRequestFilters(rb));
        // The first view is the user's group queue, whose id is the group name plus `_QUEUE`.
        assertEquals("Acme Desk|Acme Desk_QUEUE|private|Acme Desk", views.get(0));
        assertTrue(views.contains("My Pending Requests|All_Pending_User|public|My Pending Requests"));
        // The last two views are custom ones, with ids formed as a number plus `_MyView`.
        assertEquals(List.of("Printers|61_MyView|public|", "My VIPs|62_MyView|private|"), views.subList(views.size() - 2, views.size()));
        assertFalse(util.searchRequestFiltersAccess("Globex Desk_QUEUE", rb));
        MDHThreadLocal.setUserId(3L);
        // As user 3, the account-wide view appears at index 14 of the list.
        assertEquals("Account - All Requests|All_Account|public|Account - All Requests", rows(util.getRequestFilters(rb)).get(14));
    }

    @Test
    @Order(5)
    void aScopedTechnicianViewsTheRequestsOfHerSites() throws Exception {
        // User 5 may see request 1 but not request 4; user 2 sees request 4.
        assertTrue(util.canUserViewRequest(5L, 1L));
        assertFalse(util.canUserViewRequest(5L, 4L));
        assertTrue(util.canUserViewRequest(2L, 4L));
        assertFalse(util.isValidRequestId(999L));
    }

    @Test
    @Order(6)
    void historyWithItsDisplayValues() throws Exception {
        // History is split over two tables, and the rows for request 1 add up to three. Each call
        // fetches the history afresh.
        assertEquals(3, util.getRequestHistory(1L).size("WorkOrderHistory") + util.getRequestHistory(1L).size("WorkOrderHistoryDiff"));
        assertEquals("Request created", MSPAPIRequestUtil.getHistoryDisplayValue("CREATE", Locale.ENGLISH));
        assertArrayEquals(new String[]{"Text", "On Hold"}, util.getHistoryDiffColumnValue("STATUSID", "2", Locale.ENGLISH));
        // An unknown status id still returns the type, with an empty text.
        assertArrayEquals(new String[]{"Text", ""}, util.getHistoryDiffColumnValue("STATUSID", "99", Locale.ENGLISH));
        assertEquals("Asset Tag", util.resolveIfUDFColumn("UDF_CHAR1"));
    }

    @Test
    @Order(7)
    void noteAndWorklogTimes() throws Exception {
        // Both times are epoch milliseconds, compared exactly.
        assertEquals(1700005000000L, util.getNoteDate(1L));
        assertEquals(1700308800000L, util.getWorklogDate(2L));
    }

    @Test
    @Order(8)
    void worklogUnderAnHourlyContract() throws Exception {
        // The pair (3, 2) is request 3 and worklog 2, the same pair the cost tests below update.
        Map details = util.getWorkLogDetails(3L, 2L);
        assertEquals("2", details.get("contractid"));
        assertEquals("2|15|2|0", details.get("billableHours") + "|" + details.get("billableMins") + "|" + details.get("weekendhours") + "|" + details.get("weekendminutes"));
        assertEquals("[true, false, false, false, true]", Arrays.toString(util.getWorklogPermission(3L)));
        // An unknown request gives null rather than a map.
        assertNull(util.getWorkLogDetails(999L, 2L));
    }

    @Test
    @Order(9)
    void hoursOfANewWorklogSinceTheLastOne() throws Exception {
        // The base time equals worklog 2's date from `noteAndWorklogTimes`. Adding 5400000 ms is
        // 90 minutes, which appears as `"1"` and `"30"` in the fifth and sixth slots, with all
        // other slots zero.
        assertArrayEquals(new String[]{"0", "0", "0", "0", "1", "30", "0", "0"}, util.getNewWorklogComputedHours(3L, 1700308800000L + 5400000L));
    }

    @Test
    @Order(10)
    void additionalCostsAddedUpdatedWithHistoryAndDeleted() throws Exception {
        util.addAdditionalWorklogCost(2L, props("description", "Screws", "quantity", "10", "price", "0.5"));
        // Charge 61 goes from quantity 3 to 4 and price 12 to 11.5, as the history check below
        // shows.
        assertTrue(util.updateAdditionalWorklogCost(3L, 2L, 61L, 2L, props("quantity", "4", "price", "11.5")));
        assertEquals("Cable,4,11.5;Screws,10,0.5", q("SELECT DESCRIPTION, QUANTITY, PRICE FROM AddRequestCharges WHERE REQUESTCHARGEID = 2 ORDER BY ADDREQUESTCHARGEID"));
        // One history diff is written per changed column. Sorting column names descending puts
        // Quantity before Price.
        assertEquals("UPDATE WORKLOG,Additional Cost Quantity,3,4;UPDATE WORKLOG,Additional Cost Price,12,11.5", q("SELECT h.OPERATION, d.COLUMNNAME, d.PREV_VALUE, d.CURRENT_VALUE"
                + " FROM WorkOrderHistory h JOIN WorkOrderHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE h.WORKORDERID = 3 ORDER BY d.COLUMNNAME DESC"));
        // The new charge's id is generated, so it is looked up by its description.
        Long screws = (Long) TestServer.rows("SELECT ADDREQUESTCHARGEID FROM AddRequestCharges WHERE DESCRIPTION = 'Screws'").get(0).get(0);
        // The delete under request 2 fails and keeps the row; under request 3 it removes it.
        assertFalse(util.deleteAdditionalWorklogCost(2L, 2L, screws));
        assertTrue(util.deleteAdditionalWorklogCost(3L, 2L, screws));
        assertEquals("Cable", q("SELECT DESCRIPTION FROM AddRequestCharges WHERE REQUESTCHARGEID = 2"));
    }

    @Test
    @Order(11)
    void userDefinedFieldsWithTheirPickList() throws Exception {
        // The current value is `A-200`, and the pick list options are joined by `ARRAY_SEPARATOR`.
        assertEquals(List.of("UDF_CHAR1|A-200|Pick List|Asset Tag|A-100" + MSPAPIRequestUtil.ARRAY_SEPARATOR + "A-200"), rows(util.getUDFFieldDetails("WorkOrder_Fields", "1")));
    }

    @Test
    @Order(12)
    void listRowsWithAccountStatusAndPriority() throws Exception {
        // Builds `WorkOrder` joined to `WorkOrderStates` with all columns for request 1.
        // `processRequestsList` appends one map per row to `list`.
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("WorkOrder", "wo"));
        query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo", "wos", Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("wo", "*"));
        query.addSelectColumn(Column.getColumn("wos", "*"));
        query.setCriteria(new Criteria(Column.getColumn("wo", "WORKORDERID"), 1L, Criteria.EQUAL));
        Vector<HashMap> list = new Vector<>();
        util.processRequestsList(DataAccess.get(query), list, null);
        assertEquals("Jane|Admin|High|Open|true|Acme|false", String.join("|", (String) list.get(0).get("requester"), (String) list.get(0).get("technician"),
                (String) list.get(0).get("priority"), (String) list.get(0).get("status"), (String) list.get(0).get("isoverdue"), (String) list.get(0).get("accountname"),
                (String) list.get(0).get("ignorerequest")));
    }

    @Test
    @Order(13)
    void aTechniciansReplyIsMailedInTheConfiguredFormat() throws Exception {
        assertTrue(util.technicianReply(1L, 2L, props("to", "jane@acme.test", "subject", "Re: Printer down", "description", "<p>Fixed.</p>")));
        // The mail row keeps the recipient and an HTML content type.
        assertEquals("jane@acme.test,text/html", q("SELECT TOADDRESS, CONTENTTYPE FROM OutgoingMail WHERE SUBJECT = 'Re: Printer down'"));
    }

    @Test
    @Order(14)
    void billingOfARequestUnderAnHourlyContract() throws Exception {
        // A null slot shows as `"null"` because `String.join` renders null elements that way.
        assertEquals("active|null|true|charge per hour|differential|EUR|2|Acme Hourly|Not Billed|true|true|true|true", String.join("|", util.getRequestBillingDetails(3L, rb)));
        // A request with no contract has `"nocontract"` in the first slot.
        assertEquals("nocontract", util.getRequestBillingDetails(2L, rb)[0]);
    }

    @Test
    @Order(15)
    void aRequestAndItsWorklogsMarkedNonBillable() throws Exception {
        // `unbilloldworklogs` also clears the flag on worklog 2's no-bill row. `UNION ALL` returns
        // both values, joined by `;`.
        assertTrue(util.setBillable(3L, 2L, props("billable", "false", "unbilloldworklogs", "true", "comments", "Goodwill")));
        assertEquals("false;false", q("SELECT ISBILLABLE FROM WorkOrder WHERE WORKORDERID = 3 UNION ALL SELECT ISBILLABLEWORKLOG FROM NoBillRequestCharges WHERE REQUESTCHARGEID = 2"));
    }

    @Test
    @Order(16)
    void theRequesterSignsOffAndTheRequestCloses() throws Exception {
        // Requester 4 is refused, and the valid sign-off by requester 3 follows.
        assertThrows(Exception.class, () -> util.setSignoff(3L, 2L, props("signature", "64", "requesterid", "4")));
        assertTrue(util.setSignoff(3L, 2L, props("signature", "64", "requesterid", "3", "comments", "All good")));
        assertEquals("Jane|All good", String.join("|", util.getSignoffDetails(3L)[0], util.getSignoffDetails(3L)[1]));
        // After sign-off the status is 4, the signature no longer sits in `WorkOrderAttachment`,
        // and one `SIGNOFF` diff records the requester.
        assertEquals("4||SIGNOFF,REQUESTERID,3", q("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = 3") + "|" + q("SELECT ATTACHMENTID FROM WorkOrderAttachment WHERE WORKORDERID = 3")
                + "|" + q("SELECT h.OPERATION, d.COLUMNNAME, d.CURRENT_VALUE FROM WorkOrderHistory h JOIN WorkOrderHistoryDiff d ON d.HISTORYID = h.HISTORYID WHERE h.OPERATION = 'SIGNOFF'"));
        // A second sign-off, with a new signature, replaces the first (whose signature goes, and its sign-off row with it).
        TestServer.sql("UPDATE WorkOrderStates SET STATUSID = 1 WHERE WORKORDERID = 3; INSERT INTO SDeskAttachment (ATTACHMENTID, FILENAME) VALUES (65, 'again.png'); INSERT INTO WorkOrderAttachment (WORKORDERID, ATTACHMENTID) VALUES (3, 65)");
        assertTrue(util.setSignoff(3L, 2L, props("signature", "65", "requesterid", "3", "comments", "Signed again")));
        assertEquals("65,Signed again|4|", q("SELECT ATTACHMENTID, COMMENTS FROM WorkOrderSignoff WHERE WORKORDERID = 3") + "|" + q("SELECT STATUSID FROM WorkOrderStates WHERE WORKORDERID = 3")
                + "|" + q("SELECT ATTACHMENTID FROM SDeskAttachment WHERE ATTACHMENTID = 64"));
        // A re-sign by a requester of another account fails and keeps the sign-off and its signature.
        TestServer.sql("INSERT INTO SDeskAttachment (ATTACHMENTID, FILENAME) VALUES (66, 'other.png'); INSERT INTO WorkOrderAttachment (WORKORDERID, ATTACHMENTID) VALUES (3, 66)");
        assertThrows(Exception.class, () -> util.setSignoff(3L, 2L, props("signature", "66", "requesterid", "4")));
        assertEquals("65,Signed again|65", q("SELECT ATTACHMENTID, COMMENTS FROM WorkOrderSignoff WHERE WORKORDERID = 3") + "|" + q("SELECT ATTACHMENTID FROM SDeskAttachment WHERE ATTACHMENTID = 65"));
    }

    @Test
    @Order(17)
    void approvalsAndTheirApprovers() throws Exception {
        // Approvals are listed pending first. A missing comment shows as `"null"` through
        // `String.join`.
        assertEquals(List.of("62|null|1700006000000|Pending Approval||boss@acme.test||Stage 1", "61|Go ahead|1700006000000|Approved|Jane|jane@acme.test|1700007000000|Stage 1"),
                rows(util.getApprovalData(1L)));
        // Of these two pairs, only (61, 3) is allowed.
        assertTrue(util.canUserApproveRequest(61L, 3L));
        assertFalse(util.canUserApproveRequest(62L, 3L));
        assertEquals("Approve request 1: Printer down", util.getNewApprovalNotifcationTemplate(1L).get("subject"));
    }

    @Test
    @Order(18)
    void templatesAllowedOnlyForTheirAccounts() throws Exception {
        // Passing without an exception means the template is allowed for that account.
        util.checkTemplateAssociation(props("requesttemplate", "Globex Only", "accountid", "3"), "ADD_REQUEST");
        util.checkTemplateAssociation(props("requesttemplate", "Default Request", "accountid", "2"), "ADD_REQUEST");
        // The message names the template kind: Incident for `Globex Only`, Service for `Acme
        // Laptop`.
        assertEquals("Given Incident Template does not fall under given account",
                assertThrows(Exception.class, () -> util.checkTemplateAssociation(props("requesttemplate", "Globex Only", "accountid", "2"), "ADD_REQUEST")).getMessage());
        assertEquals("Given Service Template does not fall under given account",
                assertThrows(Exception.class, () -> util.checkTemplateAssociation(props("requesttemplate", "Acme Laptop", "accountid", "3"), "ADD_REQUEST")).getMessage());
        util.checkTemplateAssociation(props("requesttemplate", "Acme Laptop", "accountid", "2"), "ADD_REQUEST");
    }

    @Test
    @Order(19)
    void serviceRequestsFetchable() throws Exception {
        assertTrue(util.isSReqFetchable());
    }

    @Test
    @Order(20)
    void contractsOfTheAccountAndAssociatingOne() throws Exception {
        JSONObject list = new JSONObject((String) util.fetchBillingContractsList(4L)).getJSONObject("associate_billing_contract");
        // Contract ids are sorted because the JSON array's order is not asserted.
        assertEquals("[3, 4]|Globex Flex", list.getJSONArray("active_contracts_list").toList().stream().map(c -> ((Map) c).get("contract_id")).sorted().toList() + "|"
                + list.getJSONObject("current_contract_details").getString("associated_contract_name"));
        // The JSON body is turned into `Properties` for `associateBillingContract`.
        Properties input = util.getPropertiesForAssigningContract("{\"request\":{\"associate_billing_contract\":{\"contract_id\":\"4\",\"mark_workorder_non_billable\":\"on\"}}}");
        assertEquals("Success", new JSONObject((String) util.associateBillingContract(4L, input)).getJSONObject("response_status").getString("status"));
        // `mark_workorder_non_billable` set to `"on"` leaves request 4 non-billable and linked to
        // contract 4.
        assertEquals("4,false", q("SELECT c.CONTRACTID, w.ISBILLABLE FROM WorkorderToContract c JOIN WorkOrder w ON w.WORKORDERID = c.WORKORDERID WHERE c.WORKORDERID = 4"));
    }

    /**
     * Order 22 runs after Order 21 below, whatever the source order.
     */
    @Test
    @Order(22)
    void ruleCostOfAWorklogShownByTotalCostRightUnderAContractElseByCostPerHour() throws Exception {
        // As user 5, request 3's worklog shows a cost of 240.0, while request 2's worklog 3 has no
        // cost key; user 2 gets 22.5 for it.
        MDHThreadLocal.setUserId(5L);
        assertEquals("240.0", util.getWorkLogDetails(3L, 2L).get("cost"));
        assertFalse(util.getWorkLogDetails(2L, 3L).containsKey("cost"));
        MDHThreadLocal.setUserId(2L);
        assertEquals("22.5", util.getWorkLogDetails(2L, 3L).get("cost"));
    }

    @Test
    @Order(21)
    void ruleARequestUnderAFixedChargeContractIsNotSwitchedBillable() throws Exception {
        assertEquals("Service Plan type is of Fixed Charge and so Request can't be marked as billable/non-billable",
                assertThrows(Exception.class, () -> util.setBillable(5L, 2L, props("billable", "false"))).getMessage());
        // The refused change leaves `ISBILLABLE` null, which `q` renders as `"null"`.
        assertEquals("null", q("SELECT ISBILLABLE FROM WorkOrder WHERE WORKORDERID = 5"));
        // Concatenation turns a null slot into `"null"`, as with `String.join` above.
        String[] billing = util.getRequestBillingDetails(5L, rb);
        // The currency is the request's contract's (Globex Gold, USD), not the account's other contract's.
        assertEquals("active|null|fixed charge|USD", billing[0] + "|" + billing[2] + "|" + billing[3] + "|" + billing[5]);
    }
}
