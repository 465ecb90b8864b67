// Stand-in for the help desk platform's V3 API SDResourceBundle: only the members this code calls.
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** Texts of the resource bundle in the language of the V3 call's user (a missing key answers the key). */
public class SDResourceBundle {

    public static String getI18nMsg(String key) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        com.adventnet.servicedesk.utils.SDResourceBundle bundle = (userId != null) ? new com.adventnet.servicedesk.utils.SDResourceBundle(userId)
                : com.adventnet.servicedesk.utils.SDResourceBundle.getDefaultLocaleResourceBundle();
        return bundle.getString(key);
    }
}
