// Stand-in for the help desk platform's request handling that keeps the MSP context of a request on its thread.
package com.calvodex.servicedesk.framework.util;

import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.io.IOException;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Puts the MSP context of the request on the thread (MSPThreadLocal) while it runs: "15" the
 * request, "17" its SDRequestWrapper and "1" the account the user works in, the parameter
 * persistentAccountId (kept in the session for the requests after it) when it is a number; that
 * account is the thread's AccountThreadLocal too. The values the MSP code keeps for the request
 * (MSPCustomThreadLocal) are forgotten after it.
 */
public class MSPRequestFilter implements Filter {
    public void init(FilterConfig config) {
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HashMap context = new HashMap();
        context.put("15", request);
        context.put("17", new SDRequestWrapper(request));
        String account = request.getParameter("persistentAccountId");
        HttpSession session = request.getSession(false);
        if (account != null && account.matches("\\d+")) {
            request.getSession(true).setAttribute("persistentAccountId", account);
        } else if (session != null && session.getAttribute("persistentAccountId") != null) {
            account = (String) session.getAttribute("persistentAccountId");
        }
        if (account != null && account.matches("\\d+")) {
            context.put("1", account);
            AccountThreadLocal.setAccountId(Long.valueOf(account));
        }
        MSPThreadLocal.set(context);
        try {
            chain.doFilter(req, res);
        } finally {
            MSPThreadLocal.set(null);
            AccountThreadLocal.setAccountId(null);
            com.adventnet.mspdesk.servlet.MSPCustomThreadLocal.clear();
        }
    }

    public void destroy() {
    }
}
