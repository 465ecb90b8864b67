package com.calvodex.mspdesk.mspapi.servlet;

import com.adventnet.mspdesk.util.AccountUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIUtil;
import com.calvodex.servicedesk.sdpapi.servlet.SDPAPIServlet;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The MSP API: the servlet API's calls with the account and site of the MSP. A PUT or DELETE
 * may keep its form parameters in the body, which the container need not read: they are read here.
 * Each call's OPERATION_NAME and input are read through MSPAPIRequestWrapper (an operation the
 * servlet API does not name is the HTTP method), then the account and site go into the input's
 * details: for a request by name (account, site; MSPAPINameRequestWrapper), for the other modules by
 * id (accountId, siteId; MSPAPIIdRequestWrapper, which also turns the change module's HTTP method
 * into its operation). The account is given by the parameter accountId or accountName, the site
 * by siteId or siteName (a site of that account; a name of none of its sites gives no site).
 */
public class MSPAPIServlet extends SDPAPIServlet {
    private static final Logger LOGGER = Logger.getLogger(MSPAPIServlet.class.getName());

    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        HashMap parametersMap = ("PUT".equals(request.getMethod()) || "DELETE".equals(request.getMethod())) ? getBodyParameters(request) : null;
        HttpServletRequest wrapped = new MSPAPIRequestWrapper(this, request, parametersMap);
        try {
            Long accountId = toLong(wrapped.getParameter("accountId"));
            String accountName = wrapped.getParameter("accountName");
            if (accountId == null && accountName != null) {
                accountId = AccountUtil.getInstance().getMSPAccountId(accountName);
            } else if (accountId != null) {
                accountName = AccountUtil.getInstance().getAccountName(accountId);
            }
            Long siteId = toLong(wrapped.getParameter("siteId"));
            String siteName = wrapped.getParameter("siteName");
            if (siteId == null && siteName != null && accountId != null) {
                siteId = AccountUtil.getInstance().getSiteId(accountId, siteName);
                siteName = (siteId == null) ? null : siteName;
            } else if (siteId != null) {
                siteName = AccountUtil.getInstance().getSiteName(siteId);
            }
            if ("request".equals(MSPAPIUtil.getInstance().getModuleFromPath(request.getPathInfo()))) {
                wrapped = new MSPAPINameRequestWrapper(this, wrapped, accountName, "account", siteName, "site");
            } else {
                wrapped = new MSPAPIIdRequestWrapper(this, wrapped, request, accountId, siteId);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Account of the MSP API call not read", e);
        }
        super.service(wrapped, response);
    }

    /** The form parameters of the body and of the query (first value of each), with those the container read already. */
    private static HashMap getBodyParameters(HttpServletRequest request) throws IOException {
        HashMap<String, String> parameters = new HashMap<>();
        for (Map.Entry<String, String[]> parameter : request.getParameterMap().entrySet()) {
            parameters.put(parameter.getKey(), parameter.getValue()[0]);
        }
        String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        for (String query : new String[]{request.getQueryString(), body}) {
            for (String pair : (query == null || query.isEmpty()) ? new String[0] : query.split("&")) {
                int at = pair.indexOf('=');
                String name = URLDecoder.decode((at < 0) ? pair : pair.substring(0, at), StandardCharsets.UTF_8);
                parameters.putIfAbsent(name, (at < 0) ? "" : URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8));
            }
        }
        return parameters;
    }

    private static Long toLong(String value) {
        return (value == null || !value.trim().matches("\\d+")) ? null : Long.valueOf(value.trim());
    }
}
