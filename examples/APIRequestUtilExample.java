/*
 * Runs one request util through a fixed script of calls on the sample data and prints each result.
 * Each step goes through show, so a thrown exception prints as "refused: " and its message, and
 * the run goes on. The user id set on MDHThreadLocal is thread state: it is set to 2, switched to
 * 3 for a single step, then set back. Results become text through text, and DataObject results are
 * first flattened by rows. Later steps read back what earlier steps wrote (cost items, billing,
 * sign-off, contract), so the steps must keep their order.
 */
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.mspdesk.mspapi.util.MSPAPIFormatUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIRequestUtil;
import com.calvodex.mspdesk.mspapi.util.MSPSDPAPIConstants.ConversationType;
import com.calvodex.servicedesk.sdpapi.request.SDPAPIRequestUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Does the platform's servlet API's part for a request: takes the request util the platform takes
 * (SDPAPIRequestUtil.getInstance(), the class of SDPAPI_REQUEST_UTIL in conf/util-classes.conf) and
 * calls each of its members once on the sample data (examples/sample-data*.sql up to sample-data-006.sql),
 * then on an unknown request (999), printing what comes back; signed in as Admin (2), Tess (5) or
 * Jane (3). It writes (cost items, billable flag, sign-off, reply, contract): load the sample data
 * again before another run. Run from server/bin: java -cp ... -Dserver.home=.. APIRequestUtilExample
 */
public class APIRequestUtilExample {
    /**
     * Used as the request id in the unknown-request steps, and also as the note and worklog id at
     * the note and worklog date step.
     */
    static final Long UNKNOWN = 999L;

    public static void main(String[] args) throws Exception {
        // show runs each Callable directly on this thread, so every lambda below sees the user id
        // set here.
        MDHThreadLocal.setUserId(2L);
        // This runs outside show, so a configured util that is not an MSPAPIRequestUtil ends the
        // run with a ClassCastException before any step is printed.
        MSPAPIRequestUtil util = (MSPAPIRequestUtil) SDPAPIRequestUtil.getInstance();
        ResourceBundle rb = ResourcesUtil.getInstance().getResourceBundle(Locale.ENGLISH);
        System.out.println("request util: " + util.getClass().getName());

        show("conversations and notifications of 1", () -> util.getConversations(1L, ConversationType.request, rb));
        show("conversations only of 1", () -> util.getConversations(1L, ConversationType.conversation, rb));
        show("full descriptions of 1, conversation 1, notification 11", () -> Arrays.asList(util.getFullDescription(1L, null, ConversationType.request),
                util.getFullDescription(1L, 1L, ConversationType.conversation), util.getFullDescription(1L, 11L, ConversationType.notification)));
        show("conversation 1 / notification 11", () -> Arrays.asList(util.getConversationDetails(1L, 1L), util.getNotificationDetails(1L, 11L)));
        // All three calls are packed into one list, so if any of them throws, the whole step
        // prints as refused and the calls after it in the list are not made.
        show("conversations of an unknown request", () -> Arrays.asList(util.getConversations(UNKNOWN, ConversationType.request, rb), util.getConversationDetails(UNKNOWN, 1L), util.getNotificationDetails(UNKNOWN, 11L)));
        show("fields of 1", () -> util.getRequestFieldDetails(1L, rb));
        show("fields of an unknown request", () -> util.getRequestFieldDetails(UNKNOWN, rb));
        show("attachments of 1, conversation 1, notification 11", () -> Arrays.asList(util.getRequestAttachmentDetails(1L, rb),
                util.getAttachmentDetails(1L, 1L, ConversationType.conversation, rb), util.getAttachmentDetails(1L, 11L, ConversationType.notification, rb)));
        show("paths of attachment 61 (conversation 1), 63 (notification 11)", () -> Arrays.asList(util.getItemAttachmentPath(1L, 1L, 61L, ConversationType.conversation),
                util.getItemAttachmentPath(1L, 11L, 63L, ConversationType.notification)));
        show("attachments of an unknown request", () -> Arrays.asList(util.getRequestAttachmentDetails(UNKNOWN, rb), util.getItemAttachmentPath(UNKNOWN, 1L, 61L, ConversationType.conversation)));
        show("views of Admin", () -> util.getRequestFilters(rb));
        show("Admin may use Acme Desk_QUEUE, Globex Desk_QUEUE, an unknown view", () -> Arrays.asList(util.searchRequestFiltersAccess("Acme Desk_QUEUE", rb),
                util.searchRequestFiltersAccess("Globex Desk_QUEUE", rb), util.searchRequestFiltersAccess("No_Such_View", rb)));
        // The thread's user is switched for this one step only and set back right after, so every
        // later step again runs as user 2.
        MDHThreadLocal.setUserId(3L);
        show("views of Jane (requester, account manager)", () -> util.getRequestFilters(rb));
        MDHThreadLocal.setUserId(2L);
        // Here the user is an argument, separate from the thread-local user set above.
        show("Admin views 1, Tess views 1 and 4, request 1 and 999 exist", () -> Arrays.asList(util.canUserViewRequest(2L, 1L), util.canUserViewRequest(5L, 1L),
                util.canUserViewRequest(5L, 4L), util.isValidRequestId(1L), util.isValidRequestId(UNKNOWN)));
        // rows prints all history rows first and then all diff rows, grouped by table and not
        // interleaved.
        show("history of 1", () -> rows(util.getRequestHistory(1L), "WorkOrderHistory", "WorkOrderHistoryDiff"));
        // getHistoryDisplayValue is called on the class and the diff lookups on the instance; the
        // DUEBYTIME value is a millisecond timestamp passed as a string, and the last STATUSID
        // call covers a null value.
        show("operations CREATE, EDIT; STATUSID 2, OWNERID 5, DUEBYTIME, no STATUSID; UDF_CHAR1", () -> Arrays.asList(MSPAPIRequestUtil.getHistoryDisplayValue("CREATE", Locale.ENGLISH),
                MSPAPIRequestUtil.getHistoryDisplayValue("EDIT", Locale.ENGLISH), util.getHistoryDiffColumnValue("STATUSID", "2", Locale.ENGLISH),
                util.getHistoryDiffColumnValue("OWNERID", "5", Locale.ENGLISH), util.getHistoryDiffColumnValue("DUEBYTIME", "1700086400000", Locale.ENGLISH),
                util.getHistoryDiffColumnValue("STATUSID", null, Locale.ENGLISH), util.resolveIfUDFColumn("UDF_CHAR1")));
        show("history of an unknown request", () -> rows(util.getRequestHistory(UNKNOWN), "WorkOrderHistory"));
        show("note 1, worklog 2; unknown note and worklog", () -> Arrays.asList(util.getNoteDate(1L), util.getWorklogDate(2L), util.getNoteDate(UNKNOWN), util.getWorklogDate(UNKNOWN)));
        show("worklog 2 of 3 (contract), worklog 3 of 2 (none)", () -> Arrays.asList(util.getWorkLogDetails(3L, 2L), util.getWorkLogDetails(2L, 3L)));
        show("worklog permissions of 3, of 2", () -> Arrays.asList(util.getWorklogPermission(3L), util.getWorklogPermission(2L)));
        show("additional costs of worklog 2; worklog defaults", () -> Arrays.asList(rows(util.getAdditionalWorklogCost(2L), "AddRequestCharges"),
                util.getWorkLogDefaultValueDetails(new MSPAPIFormatUtil(), new JSONObject())));
        show("worklogs of an unknown request", () -> Arrays.asList(util.getWorkLogDetails(UNKNOWN, 2L), util.getWorklogPermission(UNKNOWN)));
        // 5400000 ms is 90 minutes, so the end time is 1h30 after 1700308800000.
        show("hours of a new worklog of 3 ending 1h30 after the last", () -> util.getNewWorklogComputedHours(3L, 1700308800000L + 5400000L));
        show("hours of a new worklog of an unknown request", () -> util.getNewWorklogComputedHours(UNKNOWN, 1700308800000L));
        // The steps run in order: add, read back, update item 61, look up the new item, delete it,
        // then read the costs and the history of 3 to show the net effect.
        show("add Screws 10 x 0.5, update Cable to 4 x 11.5, delete Screws", () -> {
            util.addAdditionalWorklogCost(2L, props("description", "Screws", "quantity", "10", "price", "0.5"));
            String added = rows(util.getAdditionalWorklogCost(2L), "AddRequestCharges");
            boolean updated = util.updateAdditionalWorklogCost(3L, 2L, 61L, 2L, props("quantity", "4", "price", "11.5"));
            // The add call returns nothing used here, so the new item's id is looked up by its
            // description; if more than one row says Screws, only the first row's id is taken.
            Long screws = (Long) DataAccess.get("AddRequestCharges", new Criteria(Column.getColumn("AddRequestCharges", "DESCRIPTION"), "Screws", Criteria.EQUAL)).getFirstValue("AddRequestCharges", "ADDREQUESTCHARGEID");
            return Arrays.asList(added, updated, util.deleteAdditionalWorklogCost(3L, 2L, screws), rows(util.getAdditionalWorklogCost(2L), "AddRequestCharges"),
                    rows(util.getRequestHistory(3L), "WorkOrderHistory", "WorkOrderHistoryDiff"));
        });
        show("additional costs of an unknown request", () -> Arrays.asList(util.updateAdditionalWorklogCost(UNKNOWN, 5L, 61L, 2L, props("quantity", "1")), util.deleteAdditionalWorklogCost(UNKNOWN, 2L, 61L)));
        // The record id is passed as a string, so UNKNOWN is converted to "999".
        show("user-defined fields of 1; of 999", () -> Arrays.asList(util.getUDFFieldDetails("WorkOrder_Fields", "1"), util.getUDFFieldDetails("WorkOrder_Fields", String.valueOf(UNKNOWN))));
        show("list rows of 1, 3, 999", () -> {
            Vector<java.util.HashMap> list = new Vector<>();
            SelectQueryImpl query = new SelectQueryImpl(Table.getTable("WorkOrder", "wo"));
            // An inner join keeps only requests that have a WorkOrderStates row, so 999 adds no
            // entry to the list.
            query.addJoin(new Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, "wo", "wos", Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("wo", "*"));
            query.addSelectColumn(Column.getColumn("wos", "*"));
            query.setCriteria(new Criteria(Column.getColumn("wo", "WORKORDERID"), new Long[]{1L, 3L, UNKNOWN}, Criteria.IN));
            // processRequestsList fills the vector passed in, which is then returned as the step's
            // result.
            util.processRequestsList(DataAccess.get(query), list, null);
            return list;
        });
        show("reply to 1", () -> util.technicianReply(1L, 2L, props("to", "jane@acme.test", "subject", "Re: Printer down", "description", "<p>Fixed.</p>")));
        show("reply to an unknown request", () -> util.technicianReply(UNKNOWN, 2L, props("to", "jane@acme.test", "subject", "Re: ?", "description", "?")));
        show("billing of 3, 5, 2", () -> Arrays.asList(util.getRequestBillingDetails(3L, rb), util.getRequestBillingDetails(5L, rb), util.getRequestBillingDetails(2L, rb)));
        show("billing of an unknown request", () -> util.getRequestBillingDetails(UNKNOWN, rb));
        // setBillable runs first, then index 2 of the billing array and the billable entry of
        // worklog 2 are read to show its effect.
        show("request 3 non-billable with its worklogs", () -> Arrays.asList(util.setBillable(3L, 2L, props("billable", "false", "unbilloldworklogs", "true", "comments", "Goodwill")),
                util.getRequestBillingDetails(3L, rb)[2], util.getWorkLogDetails(3L, 2L).get("billable")));
        show("request 5 (fixed charge) non-billable", () -> util.setBillable(5L, 2L, props("billable", "false")));
        show("an unknown request billable", () -> util.setBillable(UNKNOWN, 2L, props("billable", "true")));
        // After the sign-off, the raw WorkOrderStates row of 3 is read straight from the database
        // next to the util's own sign-off details.
        show("Jane signs 3 off (signature 64)", () -> Arrays.asList(util.setSignoff(3L, 2L, props("signature", "64", "requesterid", "3", "comments", "All good")),
                util.getSignoffDetails(3L), rows(DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), 3L, Criteria.EQUAL)), "WorkOrderStates")));
        show("sign-off of an unknown request", () -> Arrays.asList(util.getSignoffDetails(UNKNOWN), util.setSignoff(UNKNOWN, 2L, props("signature", "64", "requesterid", "3"))));
        show("approvals of 1; Jane approves 61, 62", () -> Arrays.asList(util.getApprovalData(1L), util.canUserApproveRequest(61L, 3L), util.canUserApproveRequest(62L, 3L)));
        show("approval mail of 1", () -> {
            // The submission has to come before the template read, so the read sees the approval
            // this step just created.
            util.submitForApproval(1L, 2L, "jane@acme.test");
            return util.getNewApprovalNotifcationTemplate(1L);
        });
        show("approvals of an unknown request", () -> Arrays.asList(util.getApprovalData(UNKNOWN), util.getNewApprovalNotifcationTemplate(UNKNOWN)));
        // Each check prints "allowed" only when the template association check returns normally;
        // otherwise show prints the refusal message.
        show("Globex Only for Globex", () -> check(util, "Globex Only", "3"));
        show("Globex Only for Acme", () -> check(util, "Globex Only", "2"));
        show("Acme Laptop (service) for Globex", () -> check(util, "Acme Laptop", "3"));
        show("service requests fetchable", () -> util.isSReqFetchable());
        show("contracts of 2", () -> util.fetchBillingContractsList(2L));
        show("associate 2 with Acme Hourly", () -> {
            // The JSON text is turned into Properties, the contract is associated, and the list is
            // fetched again. That result is cast to String and parsed to read the current
            // contract; a failed cast or missing key is caught by show like any other exception.
            Properties input = util.getPropertiesForAssigningContract("{\"request\":{\"associate_billing_contract\":{\"contract_id\":\"2\",\"convert_all_worklogs\":\"on\"}}}");
            return Arrays.asList(input, util.associateBillingContract(2L, input), new JSONObject((String) util.fetchBillingContractsList(2L)).getJSONObject("associate_billing_contract").get("current_contract_details"));
        });
        show("contracts of an unknown request", () -> util.fetchBillingContractsList(UNKNOWN));
        // The JVM is stopped outright, including any non-daemon threads still running.
        System.exit(0);
    }

    /**
     * The return value means only that checkTemplateAssociation did not throw; a refusal reaches
     * show as an exception.
     */
    static String check(MSPAPIRequestUtil util, String template, String accountId) throws Exception {
        util.checkTemplateAssociation(props("requesttemplate", template, "accountid", accountId), "ADD_REQUEST");
        return "allowed";
    }

    static Properties props(String... pairs) {
        Properties props = new Properties();
        // Arguments are read as key, value pairs; an odd trailing key is dropped because its value
        // index is out of range, e.g. ("a","1","b") gives {a=1}, and no arguments give an empty
        // Properties.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            props.setProperty(pairs[i], pairs[i + 1]);
        }
        return props;
    }

    /** The rows of the tables, each as table{column=value, ...}. */
    static String rows(DataObject dataObject, String... tables) throws Exception {
        StringBuilder out = new StringBuilder();
        for (String table : tables) {
            // A null DataObject gives an empty string, and a table with no rows adds nothing.
            Iterator it = (dataObject == null) ? null : dataObject.getRows(table);
            while (it != null && it.hasNext()) {
                // Each row is written as the table name followed by its values, with a space after
                // it.
                out.append(table).append(((Row) it.next()).getValues()).append(' ');
            }
        }
        // trim removes the space after the last row, so two rows read "T{…} T{…}".
        return out.toString().trim();
    }

    /**
     * Only Exception is caught; an Error escapes and ends the run. An exception with no message
     * prints as "refused: null".
     */
    static void show(String label, Callable<Object> call) {
        Object result;
        try {
            // The result is turned into text inside the try, so an exception thrown while turning
            // it into text is also reported as refused.
            result = text(call.call());
        } catch (Exception e) {
            result = "refused: " + e.getMessage();
        }
        System.out.println(label + ":\n  " + result);
    }

    /** Arrays and lists printed with their elements. */
    static String text(Object value) {
        // Only object arrays are expanded; a primitive array is not an Object[] and falls through
        // to String.valueOf.
        if (value instanceof Object[]) {
            ArrayList<String> items = new ArrayList<>();
            for (Object item : (Object[]) value) {
                // Elements are converted recursively, so new Object[]{1, Arrays.asList("a")}
                // prints as [1, [a]].
                items.add(text(item));
            }
            return items.toString();
        }
        if (value instanceof java.util.List) {
            ArrayList<String> items = new ArrayList<>();
            for (Object item : (java.util.List) value) {
                items.add(text(item));
            }
            return items.toString();
        }
        // null prints as "null", and any other object, including a DataObject or map, prints
        // through its own toString.
        return String.valueOf(value);
    }
}
