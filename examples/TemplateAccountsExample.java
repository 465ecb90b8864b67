import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.mspdesk.util.MSPAnnouncementUtil;
import com.adventnet.mspdesk.util.MSPChangeTemplateUtil;
import com.adventnet.mspdesk.util.MSPCommonTemplateUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/**
 * Does the part of the platform's template pages and request form for the MSP template utils, as
 * the given user: the accounts picker of a change template's edit form, of a new announcement
 * (the default account already chosen) and of a new task template, and the check that a request
 * template picked by name may be used for a request of the account.
 * Run from server/bin: java -cp ... -Dserver.home=.. TemplateAccountsExample <userId> <changeTemplateId> <accountId> <requestTemplateName>
 */
public class TemplateAccountsExample {
    public static void main(String[] args) throws Exception {
        Long accountId = Long.valueOf(args[2]);
        APIContext.setAPIRequest(new APIRequest(Entity.getByName("request"), null, EntityOperation.ADD, null, new JSONObject(), Long.valueOf(args[0])));
        System.out.println("change template " + args[1] + ": " + MSPChangeTemplateUtil.getInstance().getTemplateAccountJSON(Long.valueOf(args[1])));
        System.out.println("new announcement: " + MSPAnnouncementUtil.getInstance().getTemplateAccountJSON(null, accountId));
        System.out.println("new task template: " + MSPCommonTemplateUtil.getInstance("template").getTemplateAccountJSON(null));
        EntityBeanObject template = EntityBeanObject.getNewBeanObject(Entity.getByName("request_template"), new JSONObject().put("name", args[3]));
        try {
            MSPAGMappingUtil.getInstance("request_template").validateAccountAndTemplate(accountId, template, Entity.getByName("request"));
            System.out.println("request template '" + args[3] + "' (" + template.getId() + ") may be used for account " + accountId);
        } catch (SDPAPIException e) {
            System.out.println("request template '" + args[3] + "' (" + template.getId() + ") refused for account " + accountId + ": " + e.getStatusCode() + " " + e.getField());
        }
        System.exit(0);
    }
}
