// Stand-in for the help desk platform's AdminSettingsUtil: only the members this code calls.
package com.calvodex.servicedesk.utils;

import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The admin home page: the platform's settings are those of conf/admin-settings.properties of the
 * server home (setting id = role the user needs, or empty for any administrator), each entry built
 * by constructConfig.
 */
public class AdminSettingsUtil {

    /** The admin settings util of the key ADMIN_SETTINGS_UTIL (conf/util-classes.conf), else this class. */
    public static AdminSettingsUtil getInstance() throws Exception {
        AdminSettingsUtil util = (AdminSettingsUtil) com.adventnet.servicedesk.utils.ServiceDeskUtil.getUtilClassInstance("ADMIN_SETTINGS_UTIL", null);
        return (util == null) ? new AdminSettingsUtil() : util;
    }

    public JSONObject getAdminHomePageDetails(HttpServletRequest request) throws Exception {
        Properties settings = new Properties();
        File conf = new File(Configuration.getString("server.home"), "conf" + File.separator + "admin-settings.properties");
        if (conf.isFile()) {
            try (InputStream in = new FileInputStream(conf)) {
                settings.load(in);
            }
        }
        JSONArray list = new JSONArray();
        for (String id : new TreeSet<>(settings.stringPropertyNames())) {
            String role = settings.getProperty(id).trim();
            if (role.isEmpty() || request.isUserInRole(role)) {
                list.put(constructConfig(id, "/SetUpWizard.do?forwardTo=" + id, id));
            }
        }
        return new JSONObject().put("admin_settings", list);
    }

    public Object constructConfig(String configName, String configUrl, String id) throws Exception {
        return constructConfig(configName, configUrl, id, null);
    }

    /** One entry of the list: {name, url, id}. */
    protected Object constructConfig(String configName, String configUrl, String id, String addOn) throws Exception {
        return new JSONObject().put("name", configName).put("url", configUrl).put("id", id);
    }
}
