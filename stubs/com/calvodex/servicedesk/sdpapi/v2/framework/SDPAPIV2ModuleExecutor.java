// Stand-in for the help desk platform's v2 API module executor: only the members this code calls.
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

/**
 * Runs a v2 call of a module (its plural name, as request_templates) on the V3 entity of the module
 * (an internal V3 call as the thread's user): GET answers {entity: bean}, update takes the
 * module's input object and answers the updated bean. A v2 bean holds the default values of a
 * template's request (category, subcategory, item, site, group, technician) under "request".
 */
public class SDPAPIV2ModuleExecutor {
    static final String[] REQUEST_DEFAULTS = {"category", "subcategory", "item", "site", "group", "technician"};
    private final SDPAPIForm form;
    private final Entity entity;

    public SDPAPIV2ModuleExecutor(SDPAPIForm form, Entity entity) {
        this.form = form;
        this.entity = entity;
    }

    public void invokeOperation() throws Exception {
        boolean get = "GET".equalsIgnoreCase(form.getOperationName());
        JSONObject input = null;
        if (!get) {
            input = new JSONObject(form.getAPIInputData().getJSONObject(form.getEntity()).toString());
            JSONObject defaults = (JSONObject) input.remove("request");
            for (String key : (defaults == null) ? new java.util.HashSet<String>() : defaults.keySet()) {
                input.put(key, defaults.get(key));
            }
        }
        EntityOperation operation = get ? EntityOperation.GET : EntityOperation.UPDATE;
        APIRequest request = SDPAPIUtil.invokeAPICall(entity.getName(), form.getEntityID(), operation, input, null, true, null);
        JSONObject result = request.er.getResultJSON(operation);
        JSONObject bean = result.optJSONObject(entity.getName());
        if (bean != null) {
            JSONObject defaults = new JSONObject();
            for (String key : REQUEST_DEFAULTS) {
                if (bean.has(key)) {
                    Object value = bean.remove(key);
                    if (value != JSONObject.NULL) {
                        defaults.put(key, value);
                    }
                }
            }
            bean.put("request", defaults);
        }
        form.setOutputJson(result);
    }
}
