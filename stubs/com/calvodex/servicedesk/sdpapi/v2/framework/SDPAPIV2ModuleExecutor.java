// Stand-in for the help desk platform's v2 API module executor: only the members this code calls.
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.DefaultEntityHandler;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import org.json.JSONObject;

/**
 * Runs a v2 call of a module (its plural name, as request_templates) on the V3 entity of the module:
 * GET answers {entity: the stored record}, update takes the module's input object to an internal
 * V3 update as the thread's user and answers the updated bean. A v2 bean holds the template's request
 * under "request": its subject (none is stored here: null) and the default values it has (category,
 * subcategory, item, site, group, technician), which are all an update takes of it.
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
            for (String key : REQUEST_DEFAULTS) {
                if (defaults != null && defaults.has(key)) {
                    input.put(key, defaults.get(key));
                }
            }
        }
        JSONObject result;
        if (get) {
            EntityBeanObject stored = DefaultEntityHandler.read(entity, form.getEntityID());
            result = (stored == null) ? new JSONObject() : new JSONObject().put(entity.getName(), new JSONObject(stored.toString()));
        } else {
            APIRequest request = SDPAPIUtil.invokeAPICall(entity.getName(), form.getEntityID(), EntityOperation.UPDATE, input, null, true, null);
            result = request.er.getResultJSON(EntityOperation.UPDATE);
        }
        JSONObject bean = result.optJSONObject(entity.getName());
        if (bean != null) {
            JSONObject defaults = new JSONObject().put("subject", JSONObject.NULL);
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
