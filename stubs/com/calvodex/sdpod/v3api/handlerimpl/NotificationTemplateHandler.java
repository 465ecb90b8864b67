// Stand-in for the help desk platform's V3 handler of notification templates: only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.entity.Entity;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Notification templates, handled by the framework; a caller hands module, notifyType and woID
 * as transient values. The metadata for the template editor (input notify_type, is_subject)
 * lists the placeholders of that type, [token, label] pairs, as the string parser offers them.
 */
public class NotificationTemplateHandler extends DefaultEntityHandler {

    public NotificationTemplateHandler(Entity entity) {
        super(entity);
    }

    public void getMetaData(APIRequest apiRequest, JSONObject toReturn, Entity entity) throws Exception {
        JSONObject input = apiRequest.inputData.getInputJSON();
        if (input.has("notify_type")) {
            HttpServletRequest request = (HttpServletRequest) MSPThreadLocal.get().get("15");
            toReturn.put("placeholders", new JSONArray(NotificationStringParser.getInstance().getOptionsForType(request, input.getString("notify_type"), input.optBoolean("is_subject"))));
        }
    }
}
