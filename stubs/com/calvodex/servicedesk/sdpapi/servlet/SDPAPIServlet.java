// Stand-in for the help desk platform's servlet API (/sdpapi): only what the MSP API servlet needs.
package com.calvodex.servicedesk.sdpapi.servlet;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.XML;

/**
 * Serves /sdpapi/{module}[/{id}] on the V3 entity of the module, as the signed-in user.
 * OPERATION_NAME: ADD or POST, UPDATE or PUT, GET (with an id) or GET_ALL (GET without one),
 * DELETE. The input is INPUT_DATA (or data): {"operation":{"details":{...}}} with format=json,
 * else the same as XML (operation, details, one element per detail). A detail is the field of its
 * name; a detail {stem}Id gives the reference field {stem} its id, text given to a reference
 * field names the record. The answer, in the same format:
 * {"operation":{"name","result":{"status":"Success"|"Failed","message"},"details"}}.
 */
public class SDPAPIServlet extends HttpServlet {

    protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        boolean json = "json".equalsIgnoreCase(req.getParameter("format"));
        String path = (req.getPathInfo() == null) ? "" : req.getPathInfo().replaceAll("^/+|/+$", "");
        String[] tokens = path.isEmpty() ? new String[0] : path.split("/+");
        String module = (tokens.length == 0) ? "" : tokens[0];
        Long id = (tokens.length > 1 && tokens[1].matches("\\d+")) ? Long.valueOf(tokens[1]) : null;
        String name = String.valueOf(req.getParameter("OPERATION_NAME")).toUpperCase(Locale.ROOT);
        JSONObject operation = new JSONObject().put("name", name);
        try {
            Entity entity = Entity.getByName(module);
            if (entity == null) {
                throw new IllegalArgumentException("No module " + module);
            }
            EntityOperation op = operationOf(name);
            String input = req.getParameter("INPUT_DATA");
            input = (input == null) ? req.getParameter("data") : input;
            JSONObject details = (input == null || input.trim().isEmpty()) ? new JSONObject() : details(entity, json ? new JSONObject(input.trim()) : XML.toJSONObject(input));
            APIRequest call = (op == EntityOperation.GET && id == null)
                    ? SDPAPIUtil.invokeListAPICall(module, new JSONObject().put("list_info", new JSONObject().put("row_count", 100)), null, null, null, null, false, false, null, null, null, false)
                    : SDPAPIUtil.invokeAPICall(module, id, op, (op == EntityOperation.ADD || op == EntityOperation.UPDATE) ? details : null, null, false, null);
            JSONObject answer = call.er.getResultJSON(op);
            boolean success = call.er.getFinalStatus() == MessageType.SUCCESS;
            JSONArray messages = answer.getJSONObject("response_status").optJSONArray("messages");
            operation.put("result", new JSONObject().put("status", success ? "Success" : "Failed")
                    .put("message", (messages == null) ? name + " of " + module + " done" : messages.getJSONObject(0).optString("message")));
            Object data = answer.opt((op == EntityOperation.GET && id == null) ? entity.getPluralName() : entity.getName());
            if (data != null) {
                operation.put("details", data);
            }
        } catch (Exception e) {
            operation.put("result", new JSONObject().put("status", "Failed").put("message", String.valueOf(e.getMessage())));
        }
        JSONObject answer = new JSONObject().put("operation", operation);
        res.setCharacterEncoding("UTF-8");
        res.setContentType(json ? "application/json" : "text/xml");
        res.getWriter().print(json ? answer.toString() : XML.toString(answer, "API"));
    }

    private static EntityOperation operationOf(String name) {
        switch (name) {
            case "ADD": case "POST": return EntityOperation.ADD;
            case "UPDATE": case "PUT": return EntityOperation.UPDATE;
            case "GET": case "GET_ALL": return EntityOperation.GET;
            case "DELETE": return EntityOperation.DELETE;
            default: throw new IllegalArgumentException("Unknown operation " + name);
        }
    }

    /** The entity's input of the details given. */
    private static JSONObject details(Entity entity, JSONObject input) {
        JSONObject given = input.getJSONObject("operation").optJSONObject("details");
        JSONObject bean = new JSONObject();
        for (String key : (given == null) ? new java.util.HashSet<String>() : given.keySet()) {
            Object value = given.get(key);
            Field field = entity.getField(key);
            Field ref = key.endsWith("Id") ? entity.getField(key.substring(0, key.length() - 2)) : null;
            if (ref != null && ref.getRefEntity() != null) {
                bean.put(ref.getName(), new JSONObject().put("id", value.toString()));
            } else if (field != null && field.getRefEntity() != null && !(value instanceof JSONObject)) {
                bean.put(key, new JSONObject().put("name", value.toString()));
            } else if (field != null) {
                bean.put(key, value);
            }
        }
        return bean;
    }
}
