// Stand-in for the help desk platform's software licence-expiry mailer: only the members this code calls.
package com.adventnet.servicedesk.software.util;

import cb.jdynamite.JDynamiTe;
import com.adventnet.servicedesk.utils.SDResourceBundle;

/** The mail that a software licence agreement expires; getModifiedDetails fills the template's extra details (none here). */
public class LicenseExpiryNotification {

    /** The licence-expiry mailer of the key LICENSE_EXPIRY_NOTIFICATION (conf/util-classes.conf), else this class. */
    public static LicenseExpiryNotification getInstance() throws Exception {
        LicenseExpiryNotification notification = (LicenseExpiryNotification) com.adventnet.servicedesk.utils.ServiceDeskUtil.getUtilClassInstance("LICENSE_EXPIRY_NOTIFICATION", null);
        return (notification == null) ? new LicenseExpiryNotification() : notification;
    }

    public JDynamiTe getModifiedDetails(Long agreementId, SDResourceBundle bnd, JDynamiTe dynamiTe) throws Exception {
        return dynamiTe;
    }
}
