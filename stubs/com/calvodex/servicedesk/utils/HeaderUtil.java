// Stand-in for the help desk platform's HeaderUtil: only the members this code calls.
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

import javax.servlet.http.HttpServletRequest;

/** The logo of the page header: GlobalConfig Branding/HEADER_LOGO, else the product's own. */
public class HeaderUtil {
    private static final String DEFAULT_LOGO = "/images/header-logo.png";
    private static HeaderUtil instance = null;

    public static synchronized HeaderUtil getInstance() {
        if (instance == null) {
            instance = new HeaderUtil();
        }
        return instance;
    }

    public Object getLogoURL(HttpServletRequest request) throws Exception {
        String logo = GlobalConfigUtil.getInstance().getGlobalConfigValue("HEADER_LOGO", "Branding");
        return (logo == null) ? DEFAULT_LOGO : logo;
    }
}
