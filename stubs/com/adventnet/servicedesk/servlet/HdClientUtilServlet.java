// Stand-in for the help desk platform's HdClientUtilServlet (export of a view as PDF): only the members this code calls.
package com.adventnet.servicedesk.servlet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers an export request (parameter query, one of the names in queries) with the address
 * of the page to export. The PDF renderer is not part of this program, so the answer is that
 * address as text, not the rendered document.
 */
public class HdClientUtilServlet extends HttpServlet {
    protected Map<String, Integer> queries = new HashMap<>();

    public void init() throws ServletException {
        queries.put("ExportAsPDF", 1);
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String query = request.getParameter("query");
        if (query == null || !queries.containsKey(query)) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown query " + query);
            return;
        }
        try {
            String woID = request.getParameter("woID");
            String url = getURLForView(request, (woID == null) ? null : Long.valueOf(woID));
            response.setContentType("text/plain");
            response.getWriter().print(url);
        } catch (Exception e) {
            throw new ServletException(e);
        }
    }

    /** The address of the request's print view. */
    protected String getURLForView(HttpServletRequest request, Long woID) throws Exception {
        return request.getScheme() + "://localhost:" + request.getServerPort() + "/WorkOrder.do?woID=" + woID + "&woMode=printWO";
    }
}
