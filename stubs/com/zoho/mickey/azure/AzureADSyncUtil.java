// Stand-in for the framework's Microsoft Entra ID (Azure AD) sync driver: only the members this code calls.
package com.zoho.mickey.azure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.zoho.conf.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the users of an Entra ID domain and hands each to the product's processUserData, then
 * the outcome to handlePostAzureFetch. Microsoft Graph is not reached from here: the tenant is the
 * file conf/entra-directory.json of the server home, {domain name: {clientId, clientSecret, users:
 * [Graph user objects, "@removed" ones for deleted users]}}. A domain's configuration is its
 * AzureDomain row (client secret stored encrypted); a token is given only for the tenant's client
 * id and secret.
 */
public abstract class AzureADSyncUtil {
    private String domainName;
    private Long domainID;
    private Boolean isFullSync;

    public void initialize(String domainName, Long domainID, Boolean isFullSync) throws Exception {
        this.domainName = domainName;
        this.domainID = domainID;
        this.isFullSync = isFullSync;
    }

    /** {domainConfig: {domainName, tenantId, clientId, clientSecret (as stored)}} of the AzureDomain row. */
    public HashMap getDomainDetails(Long domainID) throws Exception {
        Row row = DataAccess.get("AzureDomain", new Criteria(Column.getColumn("AzureDomain", "ID"), domainID, Criteria.EQUAL)).getFirstRow("AzureDomain");
        JSONObject config = new JSONObject().put("domainName", row.get("DOMAINNAME")).put("tenantId", row.get("TENANT_ID"))
                .put("clientId", row.get("CLIENT_ID")).put("clientSecret", row.get("CLIENT_SECRET"));
        HashMap<String, Object> details = new HashMap<>();
        details.put("domainConfig", config);
        return details;
    }

    /** {accessToken} for the configuration's client id and (plain) secret; refused for others. */
    public HashMap getLatestAccessToken(JSONObject domainConfig) throws Exception {
        JSONObject tenant = tenant(domainConfig.getString("domainName"));
        if (tenant == null || !tenant.getString("clientId").equals(domainConfig.optString("clientId")) || !tenant.getString("clientSecret").equals(domainConfig.optString("clientSecret"))) {
            throw new Exception("AADSTS7000215: Invalid client secret provided.");
        }
        HashMap<String, String> token = new HashMap<>();
        token.put("accessToken", "token-" + domainConfig.getString("clientId"));
        return token;
    }

    public abstract void processUserData(JSONObject userObject) throws Exception;

    public abstract void handlePostAzureFetch(String domainName, Long domainID, Boolean isFullSync, JSONObject syncResponse, int noOfUsersProcessed);

    /** Runs one sync of the domain (the framework's scheduled part): each fetched user to processUserData, then handlePostAzureFetch. */
    public void syncUsers(String domainName, Long domainID, Boolean isFullSync) throws Exception {
        initialize(domainName, domainID, isFullSync);
        JSONObject response = new JSONObject().put("status", "success");
        int processed = 0;
        try {
            JSONObject config = (JSONObject) getDomainDetails(domainID).get("domainConfig");
            getLatestAccessToken(config);
            JSONArray users = tenant(domainName).getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                processUserData(new JSONObject(users.getJSONObject(i).toString()));
                processed++;
            }
        } catch (Exception e) {
            response = new JSONObject().put("status", "failed").put("error", new JSONObject().put("message", e.getMessage()));
        }
        handlePostAzureFetch(this.domainName, this.domainID, this.isFullSync, response, processed);
    }

    /** The tenant of the domain in conf/entra-directory.json, or null. */
    public static JSONObject tenant(String domainName) throws Exception {
        File file = new File(Configuration.getString("server.home"), "conf" + File.separator + "entra-directory.json");
        JSONObject tenants = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        return tenants.optJSONObject(domainName);
    }
}
