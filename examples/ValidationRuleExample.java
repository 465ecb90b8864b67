import com.adventnet.mspdesk.validator.MSPV3AssetValidator;
import com.adventnet.mspdesk.validator.MSPV3DataBaseModelValidator;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Does the part of the V3 validation framework that runs a configured DB-model rule on a request:
 * the rule below lets a request pick only assets of its account (Resources through
 * ResourceAccountMapping). The DB-model validator (MSPV3DataBaseModelValidator) and the asset one
 * (MSPV3AssetValidator, which also lets assets of the requester, their department and assets
 * shared with the account pass) each judge a request of the requester and account with the assets.
 * Run from server/bin: java -cp ... -Dserver.home=.. ValidationRuleExample <requesterId> <accountId> <assetId,...>
 */
public class ValidationRuleExample {
    static final JSONObject ASSETS_OF_THE_ACCOUNT = new JSONObject("{\"field\": \"assets\", \"validator\": {\"target_values\": [\"$(account)\"], \"base_table\": {"
            + "\"name\": \"Resources\", \"field_column\": \"RESOURCEID\", \"child\": {\"name\": \"ResourceAccountMapping\", \"join_type\": \"LEFT_JOIN\","
            + " \"join_columns\": {\"base\": \"RESOURCEID\", \"child\": \"RESOURCEID\"}, \"criteria_column\": \"ACCOUNTID\"}}}}");

    public static void main(String[] args) throws Exception {
        JSONArray assets = new JSONArray();
        for (String id : args[2].split(",")) {
            assets.put(new JSONObject().put("id", id));
        }
        for (String id : args[2].split(",")) {
            JSONObject request = new JSONObject().put("requester", new JSONObject().put("id", args[0])).put("account", new JSONObject().put("id", args[1]))
                    .put("assets", new JSONArray().put(new JSONObject().put("id", id)));
            EntityBeanObject bean = EntityBeanObject.getNewBeanObject(Entity.getByName("request"), request);
            System.out.println("asset " + id + ": DB-model rule " + new MSPV3DataBaseModelValidator().validate(ASSETS_OF_THE_ACCOUNT, new HashMap<>(), null, bean)
                    + ", asset rule " + new MSPV3AssetValidator().validate(ASSETS_OF_THE_ACCOUNT, new HashMap<>(), null, bean));
        }
        EntityBeanObject all = EntityBeanObject.getNewBeanObject(Entity.getByName("request"), new JSONObject().put("requester", new JSONObject().put("id", args[0]))
                .put("account", new JSONObject().put("id", args[1])).put("assets", assets));
        System.out.println("all together: DB-model rule " + new MSPV3DataBaseModelValidator().validate(ASSETS_OF_THE_ACCOUNT, new HashMap<>(), null, all)
                + ", asset rule " + new MSPV3AssetValidator().validate(ASSETS_OF_THE_ACCOUNT, new HashMap<>(), null, all));
        System.exit(0);
    }
}
