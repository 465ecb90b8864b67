// Stand-in for the endpoint manager's plug-in servlet (another program, not rebuilt): it records the calls it gets.
package com.calvodex.servicedesk.dc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The endpoint manager's plug-in servlet, which conf/endpoint-manager.json names
 * (pluginServletURL): each call with an action is recorded ({query, body}; a form body as its
 * parameters) and its query logged, and
 * answered {"status":"success"}; a call without an action answers the calls recorded so far.
 */
public class DCPluginServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(DCPluginServlet.class.getName());
    /** The calls received: {query, body}. */
    public static final List<JSONObject> CALLS = new ArrayList<>();

    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("application/json");
        if (request.getParameter("action") == null) {
            synchronized (CALLS) {
                response.getWriter().print(new JSONArray(CALLS));
            }
            return;
        }
        String query = java.net.URLDecoder.decode(String.valueOf(request.getQueryString()), StandardCharsets.UTF_8);
        String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (String.valueOf(request.getContentType()).startsWith("application/x-www-form-urlencoded")) {
            // A form body is read by the container into the parameters: those the query does not hold
            StringBuilder form = new StringBuilder();
            for (java.util.Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
                if (!("&" + query).contains("&" + parameter.getKey() + "=")) {
                    form.append((form.length() == 0) ? "" : "&").append(parameter.getKey()).append('=').append(parameter.getValue()[0]);
                }
            }
            body = form.toString();
        }
        JSONObject call = new JSONObject().put("query", query).put("body", body);
        synchronized (CALLS) {
            CALLS.add(call);
        }
        LOGGER.info("Endpoint manager call: " + query);
        response.getWriter().print(new JSONObject().put("status", "success"));
    }
}
