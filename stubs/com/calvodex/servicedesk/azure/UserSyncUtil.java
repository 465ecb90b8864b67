// Stand-in for the help desk platform's Entra ID user import helpers (UserSyncUtil): only the members this code calls.
package com.calvodex.servicedesk.azure;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.admin.util.CSVUtil;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.zoho.mickey.azure.AzureADSyncUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Entra ID user import: settings (AzureConfig), per domain the import criteria (AzureDomain.CRITERIA)
 * and field mapping (AzureFieldMapping: user field to Graph attribute), the users already imported
 * (UserIDMapping: Graph object id to user). A Graph user is added or updated as a V3 user.
 */
public class UserSyncUtil {
    private static UserSyncUtil instance = null;

    public static synchronized UserSyncUtil getInstance() {
        if (instance == null) {
            instance = new UserSyncUtil();
        }
        return instance;
    }

    public String getAzureConfigData(String parameter) throws Exception {
        Row row = DataAccess.get("AzureConfig", new Criteria(Column.getColumn("AzureConfig", "PARAMETER"), parameter, Criteria.EQUAL)).getRow("AzureConfig");
        return (row == null) ? null : row.getString("PARAMVALUE");
    }

    public String getDeleteUserType() throws Exception {
        return getAzureConfigData("DELETE_USER_TYPE");
    }

    /** The fields of a user that an import may fill. */
    public ArrayList<String> getUserFields() {
        return new ArrayList<>(Entity.getByName("user").getFields().keySet());
    }

    /** The user imported for the Graph object id, or null. */
    public Long getUserIDBasedOnUserIDMappingTable(String objectId, Object options) throws Exception {
        Row row = DataAccess.get("UserIDMapping", new Criteria(Column.getColumn("UserIDMapping", "OBJECT_ID"), objectId, Criteria.EQUAL)).getRow("UserIDMapping");
        return (row == null) ? null : row.getLong("USERID");
    }

    /** User field to Graph attribute, of the domain (AzureDomain id). */
    public HashMap getMappingFields(Long domainId) throws Exception {
        HashMap<String, String> mapping = new HashMap<>();
        Iterator rows = DataAccess.get("AzureFieldMapping", new Criteria(Column.getColumn("AzureFieldMapping", "DOMAINID"), domainId, Criteria.EQUAL)).getRows("AzureFieldMapping");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            mapping.put(row.getString("SDP_FIELD"), row.getString("AZURE_FIELD"));
        }
        return mapping;
    }

    /** The import criteria of the domain (a JSON array; "[]" imports all, null none). */
    public String getAzureCriteria(Long domainId) throws Exception {
        Row row = DataAccess.get("AzureDomain", new Criteria(Column.getColumn("AzureDomain", "ID"), domainId, Criteria.EQUAL)).getRow("AzureDomain");
        return (row == null) ? null : row.getString("CRITERIA");
    }

    /** The first manager of a manager@delta array that is not removed, or null. */
    public JSONObject getValidManagerObject(JSONArray managers) {
        for (int i = 0; i < managers.length(); i++) {
            JSONObject manager = managers.optJSONObject(i);
            if (manager != null && manager.has("id") && !manager.has("@removed")) {
                return manager;
            }
        }
        return null;
    }

    /** {responseCode 200, responseJSON: the user} of the object id in the domain's tenant, or {responseCode 404}. */
    public JSONObject getSingleUserDataFromAzureAD(Long domainId, String objectId, boolean withManager) throws Exception {
        Row domain = DataAccess.get("AzureDomain", new Criteria(Column.getColumn("AzureDomain", "ID"), domainId, Criteria.EQUAL)).getFirstRow("AzureDomain");
        JSONArray users = AzureADSyncUtil.tenant(domain.getString("DOMAINNAME")).getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (objectId.equals(users.getJSONObject(i).optString("id")) && !users.getJSONObject(i).has("@removed")) {
                return new JSONObject().put("responseCode", 200).put("responseJSON", new JSONObject(users.getJSONObject(i).toString()));
            }
        }
        return new JSONObject().put("responseCode", 404);
    }

    /** The groups ({id, displayName}) the user is a member of (its memberOf in the tenant). */
    public JSONArray getUserGroups(String objectId, String accessToken) throws Exception {
        for (String domainName : new JSONObject(readTenants()).keySet()) {
            JSONArray users = AzureADSyncUtil.tenant(domainName).getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                if (objectId.equals(users.getJSONObject(i).optString("id"))) {
                    return users.getJSONObject(i).optJSONArray("memberOf") == null ? new JSONArray() : users.getJSONObject(i).getJSONArray("memberOf");
                }
            }
        }
        return new JSONArray();
    }

    private static String readTenants() throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new java.io.File(com.zoho.conf.Configuration.getString("server.home"), "conf/entra-directory.json").toPath()), java.nio.charset.StandardCharsets.UTF_8);
    }

    /**
     * Adds or updates the user of the Graph object: the mapped fields that a user has (department
     * and site through the import's department lookup), login name from the principal name, the
     * domain. Answers {userStatus added|updated|failed, userID, upn, managerObjectID}.
     */
    public HashMap<String, String> processUserDataAndInvokeAPI(JSONObject graphUser, HashMap<String, String> fieldMap, String domainName, Long domainInfoID,
            ArrayList<String> userFields, boolean fromSync) throws Exception {
        HashMap<String, String> result = new HashMap<>();
        String upn = graphUser.optString("userPrincipalName", null);
        result.put("upn", upn);
        JSONObject input = new JSONObject();
        String department = null;
        String site = null;
        for (Map.Entry<String, String> mapping : fieldMap.entrySet()) {
            Object value = graphUser.opt(mapping.getValue());
            if ("department".equals(mapping.getKey())) {
                department = (value == null || value == JSONObject.NULL) ? null : value.toString();
            } else if ("site".equals(mapping.getKey())) {
                site = (value == null || value == JSONObject.NULL) ? null : value.toString();
            } else if (userFields.contains(mapping.getKey()) && value != null) {
                input.put(mapping.getKey(), value);
            }
        }
        if (department != null || site != null) {
            String deptId = CSVUtil.getInstance().getDepartmentID(department, site, null, null, null, "AzureImport");
            input.put("department", (deptId == null || "None".equals(deptId)) ? JSONObject.NULL : new JSONObject().put("id", deptId));
        }
        String login = (upn == null) ? null : upn.split("@")[0];
        input.put("login_name", login);
        input.put("domain", new JSONObject().put("id", domainInfoID));
        if (!input.has("name")) {
            input.put("name", graphUser.optString("displayName", login));
        }
        if (input.optString("name", "").trim().isEmpty()) {
            // The platform's user add refuses a user without a name.
            result.put("userStatus", "failed");
            return result;
        }
        JSONObject manager = (graphUser.optJSONArray("manager@delta") == null) ? null : getValidManagerObject(graphUser.getJSONArray("manager@delta"));
        if (manager != null) {
            result.put("managerObjectID", manager.getString("id"));
        }
        try {
            Long userId = getUserIDBasedOnUserIDMappingTable(graphUser.getString("id"), null);
            if (userId == null) {
                userId = UserAdminUtil.getInstance().getUserIdToUpdate(input.optString("email_id", null), login, domainName);
            }
            APIRequest request = (userId == null) ? SDPAPIUtil.invokeAddAPI("user", null, input, null, true, true, false, false, null, false, false)
                    : SDPAPIUtil.invokeUpdateAPI("user", userId, null, input, null, true, true, false, false, null, false, false);
            if (!SDPAPIUtil.isAPICallSuccessfull(request)) {
                result.put("userStatus", "failed");
                return result;
            }
            result.put("userStatus", (userId == null) ? "added" : "updated");
            userId = Long.valueOf(request.er.getResultJSON(EntityOperation.ADD).getJSONObject("user").getString("id"));
            result.put("userID", String.valueOf(userId));
            DataObject mapping = DataAccess.get("UserIDMapping", new Criteria(Column.getColumn("UserIDMapping", "OBJECT_ID"), graphUser.getString("id"), Criteria.EQUAL));
            if (mapping.isEmpty()) {
                Row row = new Row("UserIDMapping");
                row.set("OBJECT_ID", graphUser.getString("id"));
                row.set("USERID", userId);
                mapping.addRow(row);
                DataAccess.add(mapping);
            }
        } catch (Exception e) {
            result.put("userStatus", "failed");
        }
        return result;
    }

    /** The users of the deleted Graph objects are deleted or counted, as the domain's delete setting asks (the directory import's deleted-user handling). */
    public void processDeletedUsers(String domainName, Long domainInfoID, String deltaOrFullSync, ArrayList objectIds, String deleteUserType) throws Exception {
        ArrayList<String> userIds = new ArrayList<>();
        HashMap<String, String> details = new HashMap<>();
        for (Object objectId : objectIds) {
            Long userId = getUserIDBasedOnUserIDMappingTable((String) objectId, null);
            if (userId != null) {
                userIds.add(String.valueOf(userId));
                details.put(String.valueOf(userId), String.valueOf(com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getLoginNameFor(userId)) + "@" + domainName);
            }
        }
        if (!userIds.isEmpty()) {
            ADUtil.getInstance().deleteUsersAndSendNotification(domainInfoID, domainName, MDHSettings.getInstance().isMDHSetup(), deleteUserType, userIds, "Azure AD", deltaOrFullSync, details);
        }
    }

    /** The reason a sync of the domain failed. */
    public String processDomainFailureErrorFromAzure(JSONObject syncResponse) {
        JSONObject error = syncResponse.optJSONObject("error");
        return (error == null) ? "Unknown error" : error.optString("message", "Unknown error");
    }
}
