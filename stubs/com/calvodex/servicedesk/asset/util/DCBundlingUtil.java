// Stand-in for the endpoint manager bundled with the help desk (not rebuilt): only the members this code calls.
package com.calvodex.servicedesk.asset.util;

import com.zoho.conf.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The endpoint manager is another program; here it is the file conf/endpoint-manager.json of the
 * server home ({"customers": {id: name}}): it is configured (and answers) when the file is there,
 * and its customers are those the file lists.
 */
public class DCBundlingUtil {
    private static DCBundlingUtil instance = null;

    public static synchronized DCBundlingUtil getInstance() {
        if (instance == null) {
            instance = new DCBundlingUtil();
        }
        return instance;
    }

    private static File conf() {
        return new File(Configuration.getString("server.home"), "conf" + File.separator + "endpoint-manager.json");
    }

    /** Whether an endpoint manager is configured (with checkReachable, also that it answers). */
    public boolean isDCConfigured(boolean checkReachable) {
        return conf().isFile();
    }

    /** The endpoint manager's customers: id to name. */
    public Map<Long, String> getCustomers() throws Exception {
        Map<Long, String> customers = new LinkedHashMap<>();
        JSONObject listed = new JSONObject(new String(Files.readAllBytes(conf().toPath()), StandardCharsets.UTF_8)).getJSONObject("customers");
        for (String id : listed.keySet()) {
            customers.put(Long.valueOf(id), listed.getString(id));
        }
        return customers;
    }
}
