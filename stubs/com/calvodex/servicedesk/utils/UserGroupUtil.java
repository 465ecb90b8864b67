// Stand-in for the help desk platform's UserGroupUtil: only the members this code calls.
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** The user-group util: the class conf/util-classes.conf names under USERGROUP_UTIL (the MSP build's), else this one. */
public class UserGroupUtil {
    private static UserGroupUtil instance = null;

    public static synchronized UserGroupUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (UserGroupUtil) ServiceDeskUtil.getUtilClassInstance("USERGROUP_UTIL", null);
            instance = (instance == null) ? new UserGroupUtil() : instance;
        }
        return instance;
    }
}
