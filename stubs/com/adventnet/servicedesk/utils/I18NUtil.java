// Stand-in for the help desk platform's I18NUtil: only the members this code calls.
package com.adventnet.servicedesk.utils;

import java.util.Locale;

/** This install runs one portal (help desk), id 1, and it has no customised locales. */
public class I18NUtil {
    private static final Long DEFAULT_PORTAL_ID = 1L;
    private static I18NUtil instance = null;

    public static synchronized I18NUtil getInstance() {
        if (instance == null) {
            instance = new I18NUtil();
        }
        return instance;
    }

    public static Long getNullSafePortalId() {
        return DEFAULT_PORTAL_ID;
    }

    public Locale getCustomLocale(Locale locale, Long portalId) {
        return locale;
    }
}
