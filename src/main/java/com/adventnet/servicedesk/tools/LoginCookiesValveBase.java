/*
 * Runs as a Tomcat valve on each request before it reaches the application, keeping account
 * branding cookies and session attributes in step with the account implied by the user, host name
 * or first path segment. It first ends sessions that have only been polling beyond the session
 * timeout, then runs account URI and customer portal handling, and then sets or clears the account
 * cookies. Failures in that part are logged and the request still continues. In MSP or SCP mode
 * the request is then wrapped, except for the "/ntlmv2" servlet path, before being passed to the
 * next valve. urlSet and sessTimeOutInterval are static, so every instance and session shares
 * them.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.valves.ValveBase;

public class LoginCookiesValveBase extends ValveBase {

    private static Logger logger = Logger.getLogger(LoginCookiesValveBase.class.getName());
    /**
     * Polling URLs whose requests should not count as user activity; filled in initInternal.
     */
    private static HashSet<String> urlSet = new HashSet<>();
    private static Long sessTimeOutInterval = null;

    @Override
    public void initInternal() throws LifecycleException {
        super.initInternal();
        urlSet.add("/servlet/getNotifications");
        urlSet.add("/jsp/InComingCall.jsp");
    }
    /**
     * Copies the account's four login cookies, scoped to path "/" for the whole site, into the
     * response. The account id and both image values go into request and session attributes "cli",
     * "limg" and "himg". A missing entry in the login table throws, and invoke's catch logs it.
     */
    private void setAccountImage(HttpServletRequest request, HttpServletResponse response, Long accountId) throws Exception {
        request.getCookies();
        logger.log(Level.FINE,"Accountid in addupdatecookeie:" + accountId);
        Hashtable loginHash = MSPDeskUtil.getInstance().getLoginCookies(accountId);
        logger.log(Level.FINE,"loginhash:::" + loginHash);
        Cookie acc_id = (Cookie) loginHash.get("ACC_ID_C");
        Cookie log_img = (Cookie) loginHash.get("LOG_IMG_C");
        Cookie head_img = (Cookie) loginHash.get("HEAD_IMG_C");
        Cookie login_uri = (Cookie) loginHash.get("Login_URI_C");
        acc_id.setPath("/");
        log_img.setPath("/");
        head_img.setPath("/");
        login_uri.setPath("/");
        response.addCookie(acc_id);
        response.addCookie(log_img);
        response.addCookie(head_img);
        response.addCookie(login_uri);
        Long accId = (Long) loginHash.get("ACC_ID");
        request.setAttribute("cli", accId.toString());
        request.setAttribute("limg", (String) loginHash.get("LOG_IMG"));
        request.setAttribute("himg", (String) loginHash.get("HEAD_IMG"));
        HttpSession sess = request.getSession(true);
        sess.setAttribute("cli", accId.toString());
        sess.setAttribute("limg", (String) loginHash.get("LOG_IMG"));
        sess.setAttribute("himg", (String) loginHash.get("HEAD_IMG"));
    }

    @Override
    public void invoke(Request request, Response response) throws IOException, ServletException {
        HttpServletRequest req = request;
        HttpServletResponse resp = response;
        // Must run before any parameter is read, or the container has already decoded the body
        // with its default charset.
        req.setCharacterEncoding("UTF-8");
        String url = req.getRequestURI();
        HttpSession ssn = req.getSession();
        try {
        	checkSessionTimeOut(url, ssn);
        	// The check may have invalidated the session, so take the current one.
        	ssn = req.getSession();
            MSPDeskUtil.getInstance().handleForAccountURI(req, resp);
            Long userId = ServiceDeskUtil.getInstance().getLoggedInUserID(request);

            if (ServiceDeskUtil.getInstance().isSCPLicense()) {
                handleForCustomerPortal(req, resp, userId);
            }

            Long userAccount = null;
            if (userId != null) {
                userAccount = AccountUtil.getInstance().getRequesterAccount(userId);
            }
            if(MSPDeskUtil.getInstance().canSetAccountCookies(userAccount)) {
                logger.log(Level.FINE, "LoginCookiesValveBase canSetAccountCookies");
                Long accountId = getAccIDFromRequest(req);
                boolean updateCookieVal = false;
                // Marks a change when the session already holds an account id that differs from
                // the one implied by this host or path, e.g. session "3" against account 7.
                if (ssn.getAttribute("cli") != null && accountId != null && !(ssn.getAttribute("cli")).equals(accountId.toString())) {
                    updateCookieVal = true;
                }
                logger.log(Level.FINE, "updateCookieVal->" + updateCookieVal);
                // Only requests to the root context path are handled, and only when the session
                // has no account yet or the account changed.
                if ("".equals(req.getContextPath()) && (ssn.getAttribute("cli") == null || updateCookieVal)) {
                    if (accountId == null) {
                        // When host and path give no account, the MSP organization is used if the
                        // LOGINPAGE SHOWDOMAIN setting is "MSP_Account".
                        Criteria domainCrit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "LOGINPAGE", Criteria.EQUAL);
                        domainCrit = domainCrit.and(Column.getColumn("GlobalConfig", "PARAMETER"), "SHOWDOMAIN", 0);
                        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
                        String domainParameter = (String) globalConfigDO.getValue("GlobalConfig", "PARAMVALUE", domainCrit);
                        if (domainParameter != null && domainParameter.equals("MSP_Account")) {
                            accountId = AccountUtil.getInstance().getMSPOrganization();
                        }
                    }
                    if (accountId != null) {
                        logger.log(Level.INFO,"Accountid:::" + accountId + "and request path is ::::::::::::::::::::::::::::" + req.getContextPath());
                        setAccountImage(req, resp, accountId);
                        req.setAttribute("ACCOUNT_URIL", accountId);
                    }
                }
                // Runs once per session per logged-in user: the requester's own account cookies
                // are set, after any URL-based ones from above in the same response.
                if (ssn.getAttribute("loggedInUser") == null && userId != null) {
                    ssn.setAttribute("loggedInUser", userId.toString());
                    if (userAccount != null) {
                        setAccountImage(req, resp, userAccount);
                    }
                }
            }else {
                logger.log(Level.FINE, "LoginCookiesValveBase clearing Account cookies");
                clearAccountCookie(response);    
            }
            // The icon flag is computed once per session and then reused.
            if (ssn.getAttribute("accountIconEnabled") == null && userId != null) {
                ssn.setAttribute("accountIconEnabled", MSPDeskUtil.getInstance().isAccInfoIconEnabledForUser(userId));
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception while invoking LoginCookiesValve", ex);
        }
        // Placed outside the try, so the wrapping also happens when the cookie handling failed.
        if (ServiceDeskUtil.isMSPOrSCP()) {
            HttpServletRequest req2 = ((HttpServletRequest) request.getRequest());
    		String servletName = req2.getServletPath();
    	    logger.log(Level.INFO,"servletName:::{0}", servletName);
    	    if (servletName == null || !servletName.equals("/ntlmv2")) {
    	        MSPHttpRequestWrapper req1 =  new MSPHttpRequestWrapper(req2);
    	        request.setRequest(req1);
            }
        }

        this.getNext().invoke(request, response);
    }
   
    public Cookie setCookie(String cookieName, String value) {
        // Default lifetime of 365*24*60*60 = 31,536,000 seconds, one year.
        return setCookie(cookieName, value, 365*24*60*60);
    }
    public Cookie setCookie(String cookieName, String value, int maxAge) {
        Cookie cookie = new Cookie(cookieName, value);
        cookie.setMaxAge(maxAge);
        return cookie;
    }
 
    /**
     * Measures how long a session has made only polling requests. The first polling request stamps
     * the start time, and once the elapsed time reaches sessTimeOutInterval the session is
     * invalidated. Any other URL sets the attribute to null, which removes it, so the count
     * restarts after real activity.
     */
    private void checkSessionTimeOut(String url,HttpSession ssn) throws Exception {
    	if (urlSet.contains(url)) {
    		if (sessTimeOutInterval == null && ssn.getMaxInactiveInterval() > 0) {
    			// This is computed once, from the first polling session with a positive limit, and is
    			// then shared by every session. Example: 1800 s gives 1,800,000 ms.
    			sessTimeOutInterval = new Long(ssn.getMaxInactiveInterval() * 1000);
    		}
    		Long currentTime = System.currentTimeMillis();
    		if (ssn.getAttribute("sessionStartTime") == null) {
    			logger.log(Level.FINE,"Setting session start time for sessionId:{0}",ssn.getId());
        		ssn.setAttribute("sessionStartTime",currentTime);
        	}
        	else{
            	// The stamp is stored as a Long and read back through its string form.
            	Long sessStartTime = Long.valueOf(ssn.getAttribute("sessionStartTime").toString());
                Long sessInterval = currentTime - sessStartTime;
                // No invalidation occurs while no session has yet supplied a positive timeout.
                if (sessTimeOutInterval != null && sessInterval >= sessTimeOutInterval) {
                	logger.log(Level.INFO,"Session TimeOut reached hence Invalidating Session for sessionId:{0}",ssn.getId());                	
                    //Invalidate Session
                	ssn.invalidate();
                }
            }
    	}
    	else{
    		ssn.setAttribute("sessionStartTime",null);
    	}
	}
	/**
	 * Max age 0 tells the browser to delete each cookie, and the path must be "/" to match the
	 * path they were set with.
	 */
	private void clearAccountCookie(HttpServletResponse response) {
		Cookie acc_id = setCookie("cli", "", 0);
	    Cookie log_img = setCookie("limg", "", 0);
	    Cookie head_img = setCookie("himg", "", 0);
	    Cookie login_uri = setCookie("oname", "", 0);
	    acc_id.setPath("/");
	    log_img.setPath("/");
	    head_img.setPath("/");
	    login_uri.setPath("/");
	    response.addCookie(acc_id);
	    response.addCookie(log_img);
	    response.addCookie(head_img);
	    response.addCookie(login_uri);		
	}

    /**
     * Tries the host name, then host:port, then the first path segment. For "/acme" the split
     * gives ["", "acme"], so "acme" is looked up. Segments with a dot, such as "WorkOrder.do", are
     * skipped.
     */
    private Long getAccIDFromRequest(HttpServletRequest req) throws Exception {
        Long accountId = AccountUtil.getInstance().getAccountForLoginWebUrl(req.getServerName());
        if (accountId == null) {
            accountId = AccountUtil.getInstance().getAccountForLoginWebUrl(req.getServerName() + ":" + req.getServerPort());
        }
        logger.log(Level.FINE,"accountID from login web url is :" + accountId);
        String servletName = req.getServletPath();
        logger.log(Level.FINE,"From LoginCookiesValve URL:" + servletName);

        String[] servletn = servletName.split("/");

        if (accountId == null && servletn.length > 1 && servletn[1] != null && servletn[1].indexOf(".") == -1) { //for url without servlet.do  appended
            String extCalled = servletn[1];
            accountId = AccountUtil.getInstance().getAccountForLoginUrl(extCalled);
            logger.log(Level.FINE,"account url called is :" + extCalled);
        }
        logger.log(Level.FINE,"accountID after processing login url is :" + accountId);
        return accountId;
    }
    /**
     * Technicians get the cxPortalId cookie deleted. Other users get the cxPortalId request
     * parameter, when present, as a request attribute and a one-year cookie. With neither, no
     * cookie is sent.
     */
    private void handleForCustomerPortal(HttpServletRequest request, HttpServletResponse response, Long userId) throws Exception {
        Cookie portalCookie = null;
        if (userId != null && ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
            portalCookie = setCookie("cxPortalId", "", 0);
        } else {
            String cxPortalId = request.getParameter("cxPortalId");
            if (cxPortalId != null) {
                request.setAttribute("cxPortalId", cxPortalId);
                portalCookie = setCookie("cxPortalId", cxPortalId);
            }
        }
        if (portalCookie != null) {
            response.addCookie(portalCookie);
        }
    }
}
