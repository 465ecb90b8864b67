// Stand-in for the help desk platform's sign-in: gives each request its user; the sign-in service itself is not rebuilt.
package com.adventnet.servicedesk.authentication;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIContext;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Signs a request in as a user of the database: the login name comes from the header
 * X-Login-Name or the parameter j_username (AaaLogin.NAME; no password is checked, this is no
 * sign-in service), and is kept in the session (attribute userID) for the requests after it.
 * The user, and the help desk of the parameter PORTALID, are put on the thread for the request
 * (MDHThreadLocal, so ServiceDeskUtil.getUserId() answers) and cleared after it; the request
 * handed on answers isUserInRole from the user's roles (AaaAuthorizedRole). A request
 * without a user is refused with 401, unless its path starts with one of the prefixes of the
 * init-param open (comma-separated), such as the customer portal's actions.
 */
public class SignInFilter implements Filter {
    private static final Logger LOGGER = Logger.getLogger(SignInFilter.class.getName());
    private String[] openPaths = new String[0];

    public void init(FilterConfig config) {
        String open = config.getInitParameter("open");
        if (open != null && !open.trim().isEmpty()) {
            openPaths = open.trim().split("\\s*,\\s*");
        }
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;
        try {
            Long userId = signIn(request);
            if (userId == null && !isOpen(request)) {
                response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Sign-in needed");
                return;
            }
            MDHThreadLocal.setUserId(userId);
            String portal = request.getParameter("PORTALID");
            MDHThreadLocal.setHelpdeskId(portal == null || !portal.matches("\\d+") ? null : Long.valueOf(portal));
            chain.doFilter(userId == null ? req : new HttpServletRequestWrapper(request) {
                @Override
                public boolean isUserInRole(String role) {
                    try {
                        return ServiceDeskUtil.getInstance().getRoles(userId).contains(role);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }, res);
        } catch (IOException | ServletException e) {
            throw e;
        } catch (Exception e) {
            throw new ServletException(e);
        } finally {
            MDHThreadLocal.clear();
            APIContext.setAPIRequest(null);
        }
    }

    /** The user of the request's login name, else the one kept in its session, else null. */
    private Long signIn(HttpServletRequest request) throws Exception {
        String loginName = request.getHeader("X-Login-Name");
        if (loginName == null) {
            loginName = request.getParameter("j_username");
        }
        if (loginName != null) {
            Long userId = ServiceDeskUtil.getInstance().getUserIdForLoginName(loginName);
            if (userId == null) {
                LOGGER.log(Level.INFO, "No user has the login name {0}", loginName);
                return null;
            }
            request.getSession(true).setAttribute("userID", userId);
            return userId;
        }
        HttpSession session = request.getSession(false);
        return (session == null) ? null : (Long) session.getAttribute("userID");
    }

    private boolean isOpen(HttpServletRequest request) {
        String path = request.getRequestURI().substring(request.getContextPath().length());
        for (String open : openPaths) {
            if (path.startsWith(open)) {
                return true;
            }
        }
        return false;
    }

    public void destroy() {
    }
}
