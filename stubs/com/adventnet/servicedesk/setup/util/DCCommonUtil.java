// Stand-in for the help desk platform's endpoint-manager (DC) integration base: only the members this code calls.
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.zoho.conf.Configuration;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

/**
 * The endpoint manager (DC) is another program, not rebuilt here. Its plug-in servlet and API key
 * are those of conf/endpoint-manager.json of the server home ({"pluginServletURL", "apiKey",
 * "buildNumber"}); the integration is compatible when the file names a plug-in servlet. Calls
 * are plain HTTP requests to that URL, which a setting points at this machine.
 */
public class DCCommonUtil {
    private static DCCommonUtil instance = null;

    /** The integration util of the key DC_COMMON_UTIL (conf/util-classes.conf), else this class. */
    public static synchronized DCCommonUtil getInstance() {
        if (instance == null) {
            try {
                instance = (DCCommonUtil) com.adventnet.servicedesk.utils.ServiceDeskUtil.getUtilClassInstance("DC_COMMON_UTIL", null);
            } catch (Exception e) {
                throw new IllegalStateException("The class of DC_COMMON_UTIL cannot be made", e);
            }
            if (instance == null) {
                instance = new DCCommonUtil();
            }
        }
        return instance;
    }

    /** The endpoint manager's settings, empty when none are configured. */
    public static JSONObject getSettings() throws Exception {
        File conf = new File(Configuration.getString("server.home"), "conf" + File.separator + "endpoint-manager.json");
        return conf.isFile() ? new JSONObject(new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8)) : new JSONObject();
    }

    public boolean isCompatable() throws Exception {
        return getSettings().has("pluginServletURL");
    }

    public String getDCPluginServletURL() throws Exception {
        return getSettings().optString("pluginServletURL", null);
    }

    public String getDCApiKey() throws Exception {
        return getSettings().optString("apiKey", null);
    }

    public String addRequestParameter(String url, String name, String value) throws Exception {
        String separator = !url.contains("?") ? "?" : (url.endsWith("?") || url.endsWith("&")) ? "" : "&";
        return url + separator + name + "=" + URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    public void addRequestParameter(PostMethod method, String name, String value) throws Exception {
        method.addParameter(name, value);
    }

    /** An HTTP connection to the URL, sending the API key as a header when one is given. */
    public URLConnection createSDPURLConnection(String url, String contentType, boolean doInput, boolean doOutput, boolean usePost, String apiKey) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new java.net.URL(url).openConnection();
        conn.setDoInput(doInput);
        conn.setDoOutput(doOutput);
        conn.setRequestMethod(usePost ? "POST" : "GET");
        conn.setRequestProperty("Content-Type", contentType);
        if (apiKey != null) {
            conn.setRequestProperty("apiKey", apiKey);
        }
        return conn;
    }

    /** Whether the endpoint manager accepted the call: HTTP 2xx and no "status" other than success in its JSON answer. */
    public boolean getResponseStatus(URLConnection conn) throws Exception {
        HttpURLConnection http = (HttpURLConnection) conn;
        int code = http.getResponseCode();
        if (code / 100 != 2) {
            return false;
        }
        try (InputStream in = http.getInputStream()) {
            return accepted(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public boolean getResponseStatus(HttpClient httpClient, PostMethod method) throws Exception {
        int code = httpClient.executeMethod(method);
        return code / 100 == 2 && accepted(method.getResponseBodyAsString());
    }

    private static boolean accepted(String body) {
        String text = (body == null) ? "" : body.trim();
        return !text.startsWith("{") || "success".equalsIgnoreCase(new JSONObject(text).optString("status", "success"));
    }

    public SelectQueryImpl getWorkstationListQuery(SelectQueryImpl query) {
        return query;
    }

    public SelectQueryImpl getUserListquery(SelectQueryImpl query) {
        return query;
    }

    public Criteria getAccountCrit(Criteria crit, Long requestID) {
        return crit;
    }

    public String getAccountName(String requestId) {
        return requestId;
    }

    public String getSDPStatus(String sdpStatus) {
        return sdpStatus;
    }

    public boolean updateMailServerSettings(HttpServletRequest request) {
        return false;
    }

    public String getOutgoingMailServerDetails(String url) throws Exception {
        return url;
    }
}
