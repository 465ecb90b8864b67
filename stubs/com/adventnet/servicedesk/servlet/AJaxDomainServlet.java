// Stand-in for the help desk platform's AJaxDomainServlet (the login page's domains): only the members this code calls.
package com.adventnet.servicedesk.servlet;

import com.adventnet.servicedesk.servlet.util.AjaxUtil;

import java.io.PrintWriter;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Without a login name to look for: the login page's domains, all of them ("|"-separated). */
public class AJaxDomainServlet extends HttpServlet {

    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            response.setContentType("text/plain");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            out.print(AjaxUtil.getInstance().searchLocalAuthDomain(null));
            out.close();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
