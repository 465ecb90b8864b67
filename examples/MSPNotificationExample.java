import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.notification.MSPNotificationStringParser;
import com.adventnet.servicedesk.notification.util.MSPNotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.notification.request.MSPRequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * Does the part of the platform's notification code that calls the MSP notification classes
 * outside a request call: the scheduled contract-expiry mail (the factory that
 * conf/util-classes.conf names: the contract's query with its account, the template's content with
 * the ${account.*} values, the mail sent for module "contract"), the mail to the escalation user
 * when a requester is put in an account on its own (the string parser the conf names), the
 * from-address reason kept on a V3 call, and the ${account.*} placeholders a template editor lists.
 * Run from server/bin: java -cp ... -Dserver.home=.. MSPNotificationExample <contractId> <requesterId> <mailTo>
 */
public class MSPNotificationExample {
    public static void main(String[] args) throws Exception {
        System.out.print(run(Long.valueOf(args[0]), Long.valueOf(args[1]), args[2]));
        System.exit(0);
    }

    /** The lines the example prints. */
    public static String run(Long contractId, Long requesterId, String mailTo) throws Exception {
        StringBuilder out = new StringBuilder();
        NotificationFactory factory = NotificationFactory.getInstance();
        DataObject contract = DataAccess.get(factory.getSelectQuery("Contract", contractId));
        String[] content = factory.getNotificationContent("Contract_Expiry", contract);
        out.append("contract mail: ").append(content[0]).append(" | ").append(content[1]).append('\n');
        out.append("sent as: ").append(factory.sendMailNotification(null, mailTo, content[0], content[1], null, "text/html", null, null, null, null, null,
                "contract", contractId, false)).append('\n');

        Long accountId = AccountUtil.getInstance().getRequesterAccount(requesterId);
        JSONObject requester = new JSONObject().put("id", requesterId).put("name", ServiceDeskUtil.getInstance().getUserName(requesterId))
                .put("email_id", ServiceDeskUtil.getInstance().getUserEMailID(requesterId)).put("account", new JSONObject().put("id", accountId));
        MSPNotificationStringParser parser = (MSPNotificationStringParser) NotificationStringParser.getInstance();
        out.append("auto association mailed: ").append(parser.notifyRequesterAccountAutoAssociation(requester)).append('\n');

        APIRequest call = new APIRequest(Entity.getByName("request"), null, EntityOperation.ADD, null, new JSONObject(), ServiceDeskUtil.getInstance().getSystemUser());
        APIContext.setAPIRequest(call);
        try {
            ((MSPNotificationFactory) factory).setFromAddressReason(new JSONObject().put("reason", "account support address"));
            out.append("from-address reason: ").append(MSPRequestNotificationAPIUtil.getMSPNotificationTransientObject(call).getFromAddressReason()).append('\n');
        } finally {
            APIContext.setAPIRequest(null);
        }

        HashMap placeholders = new HashMap();
        AccountAPIUtil.getInstance().includeAccountFieldsInMap(ResourcesUtil.getInstance().getResourceBundle(), placeholders, true, true);
        out.append("account placeholders: ").append(new TreeMap(placeholders)).append('\n');
        return out.toString();
    }
}
