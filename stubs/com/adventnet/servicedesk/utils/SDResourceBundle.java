// Stand-in for the help desk platform's SDResourceBundle: only the members this code calls.
package com.adventnet.servicedesk.utils;

import java.util.ResourceBundle;

/** The texts of a resource bundle; a missing key answers the key itself. */
public class SDResourceBundle {
    private final ResourceBundle bundle;

    public SDResourceBundle(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /** The bundle of the user's language. */
    public SDResourceBundle(Long userId) throws Exception {
        this(ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId)));
    }

    public String getString(String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }
}
