// Stand-in for the help desk platform's ServiceDeskUtil: only the members this code calls.
package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.tools.prevalent.Wield;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * Platform helpers. The edition comes from the installed product's name (conf/rebrandInfo.xml);
 * the MSP licence comes from the licence check, which stays in force and refuses. No user is
 * logged in outside a request, and no requester has a site of its own.
 */
public class ServiceDeskUtil {
    private static final String DEFAULT_TIME_FORMAT = "MMM d, yyyy hh:mm a";
    private static ServiceDeskUtil instance = null;

    public static synchronized ServiceDeskUtil getInstance() {
        if (instance == null) {
            instance = new ServiceDeskUtil();
        }
        return instance;
    }

    public static boolean isMSPOrSCP() {
        String productName = SDDataManager.getInstance().getProductName();
        return productName != null && (productName.contains("MSP") || productName.contains("SupportCenter"));
    }

    public static boolean isMSPLicense() {
        String licensed = Wield.getInstance().getProductName();
        return licensed != null && licensed.contains("MSP");
    }

    public static String getDefaultTimeFormat() throws Exception {
        String format = GlobalConfigUtil.getInstance().getGlobalConfigValue("TIME_FORMAT", "Default");
        return (format == null) ? DEFAULT_TIME_FORMAT : format;
    }

    public Long getUserId() {
        return null;
    }

    /** The languages of conf/rebrandInfo.xml (LANGUAGE), code to code. */
    public HashMap getSelectedLanguages() {
        HashMap<String, String> languages = new HashMap<>();
        ArrayList selected = SDDataManager.getInstance().getSelectedLanguages();
        if (selected != null) {
            for (Object language : selected) {
                languages.put(language.toString().trim(), language.toString().trim());
            }
        }
        return languages;
    }

    public String getSystemLanguage() throws Exception {
        return GlobalConfigUtil.getInstance().getGlobalConfigValue("LANGUAGE", "System");
    }

    public Long getRequesterSite(Long userId) {
        return null;
    }

    /** A site without a time zone of its own uses the server's. */
    public TimeZone getTimeZone(Long siteId) {
        return (siteId == null) ? null : TimeZone.getDefault();
    }

    /** A module (Assets, CMDBModule, ...) is enabled by the licence of the current help desk; no licence is installed. */
    public boolean isModuleEnabled(String moduleName) {
        return false;
    }
}
