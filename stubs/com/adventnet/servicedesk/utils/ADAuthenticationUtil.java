// Stand-in for the help desk platform's ADAuthenticationUtil: only the members this code calls.
package com.adventnet.servicedesk.utils;

/** Which authentication logs users in: GlobalConfig Authentication/AD_AUTHENTICATION "true" for Active Directory, else the default. */
public class ADAuthenticationUtil {
    private static ADAuthenticationUtil instance = null;

    public static synchronized ADAuthenticationUtil getInstance() {
        if (instance == null) {
            instance = new ADAuthenticationUtil();
        }
        return instance;
    }

    public boolean isADAuthenticationEnabled() throws Exception {
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("AD_AUTHENTICATION", "Authentication"));
    }

    public void enableADAuthentication() throws Exception {
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("AD_AUTHENTICATION", "Authentication", "true");
    }

    public void enableDefaultAuthentication() throws Exception {
        GlobalConfigUtil.getInstance().updateGlobalConfigValue("AD_AUTHENTICATION", "Authentication", "false");
    }
}
