// Stand-in for the help desk platform's SDResourceBundle: only the members this code calls.
package com.adventnet.servicedesk.utils;

import java.util.ResourceBundle;

/** The resource bundle of a user's language; a key it lacks is answered as itself. */
public class SDResourceBundle {
    private final ResourceBundle bundle;

    public SDResourceBundle(Long userId) throws Exception {
        this.bundle = ResourcesUtil.getInstance().getResourceBundle(ResourcesUtil.getInstance().getLocale(userId));
    }

    public String getString(String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }
}
