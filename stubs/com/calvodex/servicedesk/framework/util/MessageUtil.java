// Stand-in for the help desk platform's MessageUtil: only the members this code calls.
package com.calvodex.servicedesk.framework.util;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.MessageFormat;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The status messages a page shows: a message ({type: success or error, message: the text of a
 * resource-bundle key in the user's language, its {0}... filled}) is added to the request's
 * attribute "messages" (a JSON array).
 */
public class MessageUtil {
    private static MessageUtil instance = null;

    public static synchronized MessageUtil getInstance() {
        if (instance == null) {
            instance = new MessageUtil();
        }
        return instance;
    }

    public JSONObject constructMSGForm(String type, String key) throws Exception {
        return constructMSGForm(type, key, null);
    }

    public JSONObject constructMSGForm(String type, String key, String[] args) throws Exception {
        String text = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()).getString(key);
        return new JSONObject().put("type", type).put("message", (args == null) ? text : MessageFormat.format(text, (Object[]) args));
    }

    public void appendMessageForm(HttpServletRequest request, Object messageForm) {
        JSONArray messages = (JSONArray) request.getAttribute("messages");
        if (messages == null) {
            messages = new JSONArray();
            request.setAttribute("messages", messages);
        }
        messages.put(messageForm);
    }

    /** The failure's message: the one a ServiceDeskException carries, else its text as an error. */
    public void handleServiceDeskException(HttpServletRequest request, Exception e) {
        Object form = (e instanceof ServiceDeskException) ? ((ServiceDeskException) e).getStatusMessageForm() : null;
        appendMessageForm(request, (form != null) ? form : new JSONObject().put("type", "error").put("message", String.valueOf(e.getMessage())));
    }
}
