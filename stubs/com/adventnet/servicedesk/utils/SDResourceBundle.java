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

    /** The bundle of the signed-in user's language, else of the request's. */
    public SDResourceBundle(javax.servlet.http.HttpServletRequest request) throws Exception {
        this(ResourcesUtil.getInstance().getResourceBundle((ServiceDeskUtil.getInstance().getUserId() != null)
                ? ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()) : request.getLocale()));
    }

    public SDResourceBundle(java.util.Locale locale) throws Exception {
        this(ResourcesUtil.getInstance().getResourceBundle(locale));
    }

    /** The bundle of the server's language. */
    public static SDResourceBundle getDefaultLocaleResourceBundle() throws Exception {
        return new SDResourceBundle(ResourcesUtil.getInstance().getResourceBundle(java.util.Locale.getDefault()));
    }

    /** The text of the key with its {0}, {1}... filled from the arguments. */
    public String getString(String key, Object[] arguments) {
        return java.text.MessageFormat.format(getString(key), arguments);
    }

    public String getString(String key) {
        return bundle.containsKey(key) ? bundle.getString(key) : key;
    }
}
