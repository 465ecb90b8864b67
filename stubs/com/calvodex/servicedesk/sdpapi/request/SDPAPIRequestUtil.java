// Stand-in for the help desk platform's servlet-API request operations: only the members this code calls.
package com.calvodex.servicedesk.sdpapi.request;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Properties;

/**
 * Request operations of the servlet API. A reply (props woID, to, cc, subject, description,
 * contentType) is a mail from the signed-in user about the request; the answer is its message id.
 */
public class SDPAPIRequestUtil {
    private static SDPAPIRequestUtil instance = null;

    protected SDPAPIRequestUtil() {
    }

    /** The request util of the key SDPAPI_REQUEST_UTIL (conf/util-classes.conf), else this class. */
    public static synchronized SDPAPIRequestUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (SDPAPIRequestUtil) ServiceDeskUtil.getUtilClassInstance("SDPAPI_REQUEST_UTIL", null);
            if (instance == null) {
                instance = new SDPAPIRequestUtil();
            }
        }
        return instance;
    }

    public String replyRequest(Properties props) throws Exception {
        return NotificationFactory.getInstance().sendMailNotification(null, props.getProperty("to"), props.getProperty("subject"), props.getProperty("description"),
                props.getProperty("cc"), props.getProperty("contentType"), null, ServiceDeskUtil.getInstance().getUserId(), null, null, null, "Request",
                Long.valueOf(props.getProperty("woID")), false);
    }
}
