// Stand-in for the directory framework's ADSADErrorHandler: only the members this code calls.
package com.calvodex.ads.fw.ldap.ad;

import java.util.HashMap;
import java.util.Map;

/** The errors of directory operations, by what they were for (a domain name or a search filter): {ERROR_CODE}. */
public class ADSADErrorHandler {
    private final Map<String, Map<String, String>> errors = new HashMap<>();

    public Map getError(String key) {
        return errors.get(key);
    }

    public void setError(String key, String errorCode) {
        Map<String, String> error = new HashMap<>();
        error.put("ERROR_CODE", errorCode);
        errors.put(key, error);
    }

    public String toString() {
        return errors.toString();
    }
}
