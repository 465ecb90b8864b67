// Stand-in for the help desk platform's servlet-API SDPAPIUtil (legacy API errors): only the members this code calls.
package com.calvodex.servicedesk.sdpapi.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Errors of the servlet API: logged, then thrown with their message (the API's failure answer). */
public class SDPAPIUtil {
    private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());
    private static SDPAPIUtil instance = null;

    public static synchronized SDPAPIUtil getInstance() {
        if (instance == null) {
            instance = new SDPAPIUtil();
        }
        return instance;
    }

    public void logAndThrowAPIException(Level level, String message) throws Exception {
        LOGGER.log(level, message);
        throw new Exception(message);
    }
}
