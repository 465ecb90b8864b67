// Stand-in for the help desk platform's V3 API ApiInterfaceUtil: only the members this code calls.
package com.calvodex.sdpod.v3api.interfaces;

import com.calvodex.sdpod.v3api.entity.Field;
import com.zoho.framework.utils.crypto.CryptoUtil;

/** The V3 framework's interface implementation: secret fields are stored encrypted (CryptoUtil). */
public class ApiInterfaceUtil {
    private static final ApiInterfaceUtil INSTANCE = new ApiInterfaceUtil();

    public static ApiInterfaceUtil getApiInterfaceImpl() {
        return INSTANCE;
    }

    /** The plain text of a stored secret field's value. */
    public String decrypt(String value, Field field) throws Exception {
        return (value == null) ? null : CryptoUtil.decrypt(value);
    }
}
