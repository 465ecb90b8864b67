// Stand-in for the help desk platform's SecuritySettingsUtil: only the members this code calls.
package com.calvodex.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/** The password policy: at least GlobalConfig PasswordPolicy/MIN_LENGTH characters (8 when unset), not the login name. */
public class SecuritySettingsUtil {
    /** "success", or the reason the password breaks the policy. */
    public static String validateForPasswordRule(String loginName, String password) throws Exception {
        String min = GlobalConfigUtil.getInstance().getGlobalConfigValue("MIN_LENGTH", "PasswordPolicy");
        if (password == null || password.length() < ((min == null) ? 8 : Integer.parseInt(min))) {
            return "The password is too short";
        }
        return password.equalsIgnoreCase(loginName) ? "The password must not be the login name" : "success";
    }
}
