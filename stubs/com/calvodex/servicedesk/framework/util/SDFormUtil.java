// Stand-in for the help desk platform's SDFormUtil: only the members this code calls.
package com.calvodex.servicedesk.framework.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** Request wrappers made from values. */
public class SDFormUtil {
    private static SDFormUtil instance = null;

    public static synchronized SDFormUtil getInstance() {
        if (instance == null) {
            instance = new SDFormUtil();
        }
        return instance;
    }

    /** A request whose parameters are the map's values (a copy of the map). */
    public SDRequestWrapper loadMapToRequestWrapper(Map map, boolean multipart) {
        return new SDRequestWrapper(new LinkedHashMap<Object, Object>(map));
    }
}
