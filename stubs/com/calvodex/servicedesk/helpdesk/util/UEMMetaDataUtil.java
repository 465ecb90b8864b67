// Stand-in for the help desk platform's endpoint-manager metadata: only the members this code calls.
package com.calvodex.servicedesk.helpdesk.util;

import com.adventnet.servicedesk.setup.util.DCCommonUtil;

/** The endpoint manager's build number, as conf/endpoint-manager.json gives it ("buildNumber"; 0 when unknown). */
public class UEMMetaDataUtil {

    public static int getBuildNumber() throws Exception {
        return DCCommonUtil.getSettings().optInt("buildNumber", 0);
    }
}
