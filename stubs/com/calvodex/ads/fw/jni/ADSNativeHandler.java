// Stand-in for the directory framework's native LDAP handler (ADSNativeHandler): only the members this code calls.
package com.calvodex.ads.fw.jni;

import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.zoho.conf.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * No directory server is run here: the directory is the file conf/ad-directory.json of the
 * server home, {domain name: {domainController, user, password, defaultNamingContext, objects:
 * [{attribute: value or [values]}]}}, each object with its distinguishedName and objectClass.
 * A connection needs a listed domain controller, the user and the password; a search takes the
 * objects under the base DN that match an LDAP filter (&, |, !, attr=value with * and \xx
 * escapes; an objectGUID is matched in its byte-escaped search form). The attribute manager_dn
 * answers the DN of the object's manager.
 */
public class ADSNativeHandler {

    /** The domain's naming context (DEFAULT_NAMING_CONTEXT), or an ERROR handler holding the error for the domain name. */
    public static Properties getDomainDetails(Properties domainProperties) throws Exception {
        Properties details = new Properties();
        String domainName = domainProperties.getProperty("DOMAIN_NAME");
        ADSADErrorHandler error = new ADSADErrorHandler();
        String errorCode = connect(domainName, (List) domainProperties.get("DOMAIN_CONTROLLER_LIST"), domainProperties.getProperty("USER_NAME"), domainProperties.getProperty("PASSWORD"));
        if (errorCode == null) {
            details.setProperty("DEFAULT_NAMING_CONTEXT", domain(domainName).getString("defaultNamingContext"));
        } else {
            error.setError(domainName, errorCode);
        }
        details.put("ERROR", error);
        return details;
    }

    public static ArrayList getObjectsWithOutListener(Properties domainDetails, String baseDN, ArrayList attributes, String filter) throws Exception {
        return getObjectsWithOutListener(domainDetails, baseDN, attributes, filter, new ADSADErrorHandler());
    }

    /**
     * The objects under baseDN that match the filter, each as Properties of the asked attributes
     * (attribute to List of values); on a failed connection none, and the error under the filter.
     */
    public static ArrayList getObjectsWithOutListener(Properties domainDetails, String baseDN, ArrayList attributes, String filter, ADSADErrorHandler errorHandler) throws Exception {
        ArrayList<Properties> found = new ArrayList<>();
        String domainName = domainDetails.getProperty("DOMAIN_NAME");
        List<String> controllers = new ArrayList<>();
        controllers.add(String.valueOf(domainDetails.get("DOMAIN_CONTROLLER")));
        String errorCode = connect(domainName, controllers, domainDetails.getProperty("USER_NAME"), domainDetails.getProperty("PASSWORD"));
        if (errorCode != null) {
            errorHandler.setError(filter, errorCode);
            return found;
        }
        JSONArray objects = domain(domainName).getJSONArray("objects");
        for (int i = 0; i < objects.length(); i++) {
            JSONObject object = objects.getJSONObject(i);
            String dn = object.getString("distinguishedName");
            if ((baseDN == null || dn.toLowerCase().endsWith(baseDN.toLowerCase())) && new Filter(filter).matches(object)) {
                Properties properties = new Properties();
                for (Object attribute : attributes) {
                    List<String> values = values(object, "manager_dn".equalsIgnoreCase((String) attribute) ? "manager" : (String) attribute);
                    if (!values.isEmpty()) {
                        properties.put(attribute, values);
                    }
                }
                found.add(properties);
            }
        }
        return found;
    }

    /** The values of an object's attribute (name ignoring case). */
    static List<String> values(JSONObject object, String attribute) {
        List<String> values = new ArrayList<>();
        for (String key : object.keySet()) {
            if (key.equalsIgnoreCase(attribute)) {
                Object value = object.get(key);
                if (value instanceof JSONArray) {
                    for (Object v : (JSONArray) value) {
                        values.add(v.toString());
                    }
                } else {
                    values.add(value.toString());
                }
            }
        }
        return values;
    }

    /** null when the domain answers on one of the controllers to the user and password, else the error code. */
    private static String connect(String domainName, List controllers, String user, String password) throws Exception {
        JSONObject domain = domain(domainName);
        if (domain == null || controllers == null || !controllers.contains(domain.getString("domainController"))) {
            return "ads.domain_confg.native.failure.given_servers_not_opertional";
        }
        if (!domain.getString("user").equalsIgnoreCase(String.valueOf(user)) || !domain.getString("password").equals(password)) {
            return "ads.error.native.object.authentication_problem";
        }
        return null;
    }

    private static JSONObject domain(String domainName) throws Exception {
        File file = new File(Configuration.getString("server.home"), "conf" + File.separator + "ad-directory.json");
        JSONObject directory = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (String name : directory.keySet()) {
            if (name.equalsIgnoreCase(domainName)) {
                return directory.getJSONObject(name);
            }
        }
        return null;
    }

    /** An LDAP search filter. */
    private static class Filter {
        private final String text;
        private int pos;

        Filter(String text) {
            this.text = text;
        }

        boolean matches(JSONObject object) {
            pos = 0;
            return evaluate(object);
        }

        private boolean evaluate(JSONObject object) {
            pos++; // (
            char op = text.charAt(pos);
            boolean result;
            if (op == '&' || op == '|') {
                pos++;
                result = (op == '&');
                while (text.charAt(pos) == '(') {
                    boolean part = evaluate(object);
                    result = (op == '&') ? result && part : result || part;
                }
            } else if (op == '!') {
                pos++;
                result = (text.charAt(pos) == '(') ? !evaluate(object) : !item(object);
            } else {
                result = item(object);
            }
            pos++; // )
            return result;
        }

        private boolean item(JSONObject object) {
            int end = text.indexOf(')', pos);
            String item = text.substring(pos, end);
            pos = end;
            String attribute = item.substring(0, item.indexOf('='));
            String wanted = item.substring(item.indexOf('=') + 1);
            List<String> actual = values(object, attribute);
            if ("*".equals(wanted)) {
                return !actual.isEmpty();
            }
            if ("objectGUID".equalsIgnoreCase(attribute)) {
                String hex = wanted.replace("\\", "").toLowerCase();
                return actual.stream().anyMatch(guid -> guidSearchHex(guid).equals(hex));
            }
            StringBuilder regex = new StringBuilder("(?i)");
            String[] parts = wanted.split("\\*", -1);
            for (int i = 0; i < parts.length; i++) {
                regex.append(i == 0 ? "" : ".*").append(java.util.regex.Pattern.quote(unescape(parts[i])));
            }
            String pattern = regex.toString();
            return actual.stream().anyMatch(v -> v.matches(pattern));
        }

        /** The text of a value with \xx escapes (UTF-8 bytes). */
        private static String unescape(String value) {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            for (int i = 0; i < value.length(); i++) {
                if (value.charAt(i) == '\\' && i + 2 < value.length() && value.substring(i + 1, i + 3).matches("[0-9a-fA-F]{2}")) {
                    bytes.write(Integer.parseInt(value.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    byte[] b = String.valueOf(value.charAt(i)).getBytes(StandardCharsets.UTF_8);
                    bytes.write(b, 0, b.length);
                }
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }

        /** The bytes of a GUID {xxxxxxxx-xxxx-xxxx-xxxx-xxxxxxxxxxxx} as stored (first three groups little-endian), in hex. */
        private static String guidSearchHex(String guid) {
            String g = guid.replaceAll("[{}]", "").toLowerCase();
            String[] p = g.split("-");
            return swap(p[0]) + swap(p[1]) + swap(p[2]) + p[3] + p[4];
        }

        private static String swap(String hex) {
            StringBuilder out = new StringBuilder();
            for (int i = hex.length() - 2; i >= 0; i -= 2) {
                out.append(hex, i, i + 2);
            }
            return out.toString();
        }
    }
}
