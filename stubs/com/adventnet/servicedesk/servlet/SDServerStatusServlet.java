// Stand-in for the help desk platform's SDServerStatusServlet: only the members this code calls.
package com.adventnet.servicedesk.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Tells a client that the server is up. */
public class SDServerStatusServlet extends HttpServlet {
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.setContentType("text/plain");
        response.getWriter().print("ServiceDeskServerRunning");
    }
}
