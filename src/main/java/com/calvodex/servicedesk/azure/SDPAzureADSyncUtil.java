/*
 * Imports users fetched from Microsoft Entra ID into the service desk, one user JSON object at a
 * time, then finishes the run in a post-fetch step. initialize loads the domain's field mapping,
 * import criteria, user field list and deletion mode, and resets the per-run counters and
 * collections. processUserData adds the manager, group and userType values the criteria refer to,
 * evaluates the criteria and passes matching users to UserSyncUtil. It also tallies added, updated
 * and failed users, records manager links and collects removed user IDs. handlePostAzureFetch uses
 * that shared state to link managers, log and notify results, and process deletions, so it must
 * run after every user has been processed.
 */
package com.calvodex.servicedesk.azure;

import com.adventnet.servicedesk.admin.util.CSVAssetUtil;
import com.adventnet.servicedesk.setup.util.ADUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.interfaces.ApiInterfaceUtil;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.workflow.EntityDOHolder;
import com.zoho.mickey.azure.AzureADSyncUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDPAzureADSyncUtil extends AzureADSyncUtil {

    private static final Logger LOGGER = Logger.getLogger(SDPAzureADSyncUtil.class.getName());
    private String domainName;
    /**
     * Maps Entra ID fields to service desk user fields; it is used for each import call and,
     * copied into Properties, for the later manager update.
     */
    HashMap<String, String> fieldMap;
    /**
     * Criteria as JSON array text: null means no user is imported, and "[]" means every user is
     * imported.
     */
    private String userCriteria;
    /**
     * These three flags are set by plain text search of the criteria, so a user is only enriched
     * with manager, group or userType data when the criteria mention that field.
     */
    private Boolean isManagerCriteriaPresent;
    private Boolean isUserTypeCriteriaPresent;
    private Boolean isGroupCriteriaPresent;

    /**
     * Reset in initialize and reported in handlePostAzureFetch; totalUsersCount counts only users
     * that matched the criteria.
     */
    private int addedUsersCount = 0, updatedUsersCount = 0, failedUsersCount = 0, totalUsersCount = 0;
    protected Long domainID;
    private Long domainInfoID;
    /**
     * Filled through ADUtil.setManagerAssociations while users are processed, and applied in one
     * pass after a successful fetch.
     */
    private LinkedHashMap<String, JSONArray> managerAssociations = new LinkedHashMap<>();
    private String deleteUserType;

    /**
     * Object IDs of users reported as removed; they are handled after the fetch using
     * deleteUserType.
     */
    private ArrayList deletedUserObjectIDs = new ArrayList<>();
    /**
     * Keyed by domain name, with the user principal names of failed users; it is exported as CSV
     * with the failure notification.
     */
    private HashMap<String, List<String>> failedUsersMap = new HashMap<>();
    /**
     * Decrypted domain configuration kept by getDomainDetails, and read again for an access token
     * on each group lookup.
     */
    private JSONObject domainConfiguration = new JSONObject();
    private ArrayList<String> userFieldsInSDP = new ArrayList<>();

    @Override
    public void initialize(String domainName, Long domainID, Boolean isFullSync) throws Exception {
        super.initialize(domainName, domainID, isFullSync);
        this.domainName = domainName;
        this.domainID = domainID;
        this.fieldMap = UserSyncUtil.getInstance().getMappingFields(domainID);
        this.userCriteria = UserSyncUtil.getInstance().getAzureCriteria(domainID);

        this.userFieldsInSDP = UserSyncUtil.getInstance().getUserFields();

        // Matches only the exact text "field":"manager" with no spaces, as the criteria JSON would
        // contain it.
        this.isManagerCriteriaPresent = userCriteria == null ? false : userCriteria.contains("\"field\":\"manager\"");
        this.isGroupCriteriaPresent = userCriteria == null ? false : userCriteria.contains("\"field\":\"group\"");
        this.isUserTypeCriteriaPresent = userCriteria == null ? false : userCriteria.contains("\"field\":\"userType\"");
        // Counters and collections are reset so that a reused instance reports only the current
        // run.
        this.addedUsersCount = 0;
        this.updatedUsersCount = 0;
        this.failedUsersCount = 0;
        this.totalUsersCount = 0;

        this.domainInfoID = CSVAssetUtil.getInstance().getDomainId(domainName, true);
        this.managerAssociations = new LinkedHashMap<>();
        this.deleteUserType = UserSyncUtil.getInstance().getDeleteUserType();
        this.deletedUserObjectIDs = new ArrayList<>();
        this.failedUsersMap.clear();
        this.domainConfiguration.clear();
    }

    @Override
    public HashMap getDomainDetails(Long domainID) throws Exception {
        // The parent's details hold the client secret encrypted; it is decrypted with the
        // client_secret field definition of the azure_domain entity and written back into the same
        // config object.
        HashMap domainDetails = super.getDomainDetails(domainID);
        JSONObject domainConfig = (JSONObject) domainDetails.get("domainConfig");
        Field secretField = EntityFields.getFieldByName(Entity.getByName("azure_domain"), "client_secret");
        String clientSecret = ApiInterfaceUtil.getApiInterfaceImpl().decrypt(domainConfig.getString("clientSecret"), secretField);
        domainConfig.put("clientSecret", clientSecret);
        domainDetails.put("domainConfig", domainConfig);

        // Stored so that processUserData can request tokens with the decrypted secret.
        this.domainConfiguration = domainConfig;
        return domainDetails;
    }

    /**
     * Method to process user data retrieved from Microsoft Entra ID and save it to SDP Data Base. <br/>
     *
     * @param userObject User data
     * @see JSONObject
     */
    public void processUserData(JSONObject userObject) throws Exception {
        // Stays false when there is no criteria, so such users are neither imported nor counted.
        boolean criteriaMatched = false;

        // If users deleted from Microsoft Entra ID, collect object ID of deleted users. After processing modified users the deleted users will be processed based on the user deletion criteria save in SDP
        if (userObject.has("@removed")) {
            // Delta records marked as removed are not imported: a reason of "changed" is ignored,
            // and any other reason queues the user's ID for deletion handling.
            String deleteStatus = userObject.getJSONObject("@removed").getString("reason");
            if ("changed".equals(deleteStatus)) { //The user changed could only lead to sub object being removed from delta graph API, so skipping these values 
                return;
            }
            deletedUserObjectIDs.add(userObject.getString("id"));
            return;
        }

        if (userCriteria != null) {
            if (isManagerCriteriaPresent) {
                // manager@delta is present only when the manager changed; getValidManagerObject
                // picks the entry to use, or returns null.
                JSONArray managerData = userObject.optJSONArray("manager@delta");
                if (managerData != null) {
                    JSONObject manager = UserSyncUtil.getInstance().getValidManagerObject(managerData);
                    if (manager != null) {
                        JSONObject managerJSON = new JSONObject();
                        String managerObjectID = manager.getString("id");
                        // For example, if the manager's object ID is already mapped to service
                        // desk user 42, the rule sees {"id":42}; otherwise it sees the raw object
                        // ID.
                        Long managerID = UserSyncUtil.getInstance().getUserIDBasedOnUserIDMappingTable(managerObjectID, null); // If no manager mapping found in table, the manager object ID would be stored for future association
                        if (managerID != null) {
                            managerJSON.put("id", managerID);
                        } else {
                            managerJSON.put("id", managerObjectID);
                        }
                        userObject.put("manager", managerJSON);
                    }
                }
            }
            if (isGroupCriteriaPresent) {
                // A token is requested for each user, so group lookups across a long run do not
                // depend on one token lasting.
                HashMap latestToken = getLatestAccessToken(domainConfiguration);
                JSONArray userGroups = UserSyncUtil.getInstance().getUserGroups(userObject.getString("id"), (String) latestToken.get("accessToken"));
                userObject.put("group", userGroups);
            }
            if (isUserTypeCriteriaPresent) {
                // getString throws when userType is absent, and that exception propagates out of
                // processUserData.
                String userType = userObject.getString("userType");
                // Recasts the value as {"id":...} for rule evaluation; any value other than Guest
                // or Member becomes an empty object that has no id to match.
                if ("Guest".equals(userType)) {
                    userObject.put("userType", new JSONObject("{\"id\":\"Guest\"}"));
                } else if ("Member".equals(userType)) {
                    userObject.put("userType", new JSONObject("{\"id\":\"Member\"}"));
                } else {
                    userObject.put("userType", new JSONObject());
                }
            }
            if ("[]".equals(userCriteria)) {
                criteriaMatched = true;
            } else {
                criteriaMatched = isAzureCriteriaMatched(userObject, userCriteria);
            }
            // The added manager value exists only for evaluation and is removed before the user
            // reaches the import call; the added group and userType values are left in place.
            userObject.remove("manager");
        } else {
            criteriaMatched = false;
        }
        if (criteriaMatched) {
            totalUsersCount++;
            HashMap<String, String> result = processUserDataAndInvokeAPI(userObject, fieldMap, domainName, domainInfoID, userFieldsInSDP);
            String status = result.get("userStatus");

            if ("added".equals(status)) {
                addedUsersCount++;
            } else if ("updated".equals(status)) {
                updatedUsersCount++;
            } else if ("failed".equals(status)) {
                failedUsersCount++;
                // All failures in one instance share the single domainName key.
                if (failedUsersMap.containsKey(domainName)) {
                    failedUsersMap.get(domainName).add(result.get("upn"));
                } else {
                    List<String> ls = new ArrayList<>();
                    ls.add(result.get("upn"));
                    failedUsersMap.put(domainName, ls);
                }
            }
            String managerObjectID = result.get("managerObjectID");
            String userID = result.get("userID");
            
            // Links are recorded only for users that did not fail and for which the result gave
            // both IDs; Long.parseLong throws if userID is not numeric.
            if (!"failed".equals(status) && (managerObjectID != null && userID != null)) {
                ADUtil.getInstance().setManagerAssociations(this.managerAssociations, managerObjectID, Long.parseLong(userID));
            }
        }
    }

    /**
     * Every exception is caught and logged here, so a failure in manager linking, logging or
     * deletion is never reported to the caller.
     */
    public void handlePostAzureFetch(String domainName, Long domainID, Boolean isFullSync, JSONObject syncResponse, int noOfUsersProcessed) {
        try {
            String deltaOrFullSync = "Delta sync";
            if (isFullSync) {
                deltaOrFullSync = "Full sync";
            }
            // Manager linking, result logging and deletion run only when the fetch reported
            // success.
            if ("success".equals(syncResponse.getString("status"))) {
                //perform manager association and deletion
                if (!this.managerAssociations.isEmpty()) {
                    LOGGER.log(Level.INFO, "Azure AD:::Manager Processing:::");
                    // managerFieldUpdate takes Properties, so the String field map is copied into
                    // one.
                    Properties fieldMapProperties = new Properties();
                    fieldMapProperties.putAll(fieldMap);
                    ADUtil.getInstance().managerFieldUpdate(this.managerAssociations, new ArrayList<>(), domainName, domainID, fieldMapProperties, "AzureAD");
                }

                // noOfUsersProcessed is the caller's count of every user seen, so it can exceed
                // totalUsersCount, which holds only matched users.
                if (noOfUsersProcessed != 0) {
                    String updatedUsersCountMessage = " (This count includes users whose information has been updated and verified against existing records in Microsoft Entra ID)";
                    String duplicatedUsersMessage = "Note: The user count may be higher than the actual number of users in Microsoft Entra ID as the Graph API will fetch duplicate user details.";
                    String message = "Microsoft Entra ID User import results \nDomainName : " + domainName + "\nTotal Users Processed: " + noOfUsersProcessed + "\nTotal Users (Criteria Matched): " + totalUsersCount + " \nAdded: " + addedUsersCount + " \nUpdated: " + updatedUsersCount + updatedUsersCountMessage + " \nFailure: " + failedUsersCount + "\n" + deltaOrFullSync + "\n" + duplicatedUsersMessage; //No I18N
                    // The returned log ID links the notifications and the failed-user CSV to this
                    // log entry.
                    Long errorLogId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Microsoft Entra ID User Import", message, "", 2, 4);
                    if (totalUsersCount != 0) {

                        // A full sync always notifies when any user matched, with a separate key
                        // when some failed; a delta sync notifies only about failures, in its own
                        // log entry.
                        if (isFullSync) {
                            if (failedUsersCount == 0) {
                                ADUtil.getInstance().updateUserOpNotify(errorLogId, domainInfoID, "azure-user-count", totalUsersCount);
                            } else {
                                ADUtil.getInstance().updateUserOpNotify(errorLogId, domainInfoID, "azure-user-count-failure", totalUsersCount);
                                ADUtil.getInstance().addFailedUsersAsCSV(failedUsersMap, errorLogId, "UserPrincipalName");
                            }
                        } else {
                            if (failedUsersCount != 0) {
                                Long errorid = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Microsoft Entra ID User Import", "DomainName:" + domainName + "\n" + failedUsersCount + " users got failed during Microsoft Entra ID User import.\n" + deltaOrFullSync, "", 2, 4);
                                ADUtil.getInstance().updateUserOpNotify(errorid, domainInfoID, "azure-failed-user-count", failedUsersCount);
                                ADUtil.getInstance().addFailedUsersAsCSV(failedUsersMap, errorid, "UserPrincipalName");
                            }
                        }
                    }
                }

                // Deletions are processed after managers are linked and results are reported.
                if (!this.deletedUserObjectIDs.isEmpty()) {
                    LOGGER.log(Level.INFO, "Azure AD:::Deleted User Processing:::");
                    UserSyncUtil.getInstance().processDeletedUsers(domainName, domainInfoID, deltaOrFullSync, this.deletedUserObjectIDs, this.deleteUserType);
                }

            } else {
                // On a failed fetch only the error is logged, and only a full sync raises a
                // notification, with a count of 0.
                String errorMessage = UserSyncUtil.getInstance().processDomainFailureErrorFromAzure(syncResponse);
                Long errorLogId = ErrorLogUtil.getInstance().populateCommonSystemLogRetID("Admin", "Microsoft Entra ID User Import", "Microsoft Entra ID User import failed in domain - " + domainName + "\nFailure reason - " + errorMessage + "\n" + deltaOrFullSync, "", 1, 4);
                if (isFullSync) {
                    ADUtil.getInstance().updateUserOpNotify(errorLogId, domainInfoID, "azure-domain-error", 0);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error in Azure import post handling:::", e);
        }
    }

    /**
     * Method to check whether the user data matches with criteria specified in Microsoft Entra ID import criteria
     *
     * @param userObject User data
     * @param criteria Import criteria
     * @see JSONObject
     */
    private boolean isAzureCriteriaMatched(JSONObject userObject, String criteria) {
        // The criteria text is parsed again for each user checked.
        Rule rule = RuleParser.getRule(new JSONArray(criteria));
        // Binds the user JSON to the azure_field entity, so rule conditions are read from the user
        // object's values.
        EntityDOHolder bindings = new EntityDOHolder(Entity.getByName("azure_field"), null, userObject);
        return rule.eval(bindings);
    }

    /**
     * Method to process users data based on fieldMap
     *
     * @param userObject Represents the user data
     * @param fieldMap Represents the map between Microsoft Entra ID fields and SDP User fields
     * @param domainName Represents the domain name
     * @param domainInfoID Represents the domain ID
     * @param userFieldsInSDP Represents the SDP User table fields
     * @see JSONObject
     *
     */
    protected HashMap<String, String> processUserDataAndInvokeAPI(JSONObject userObject, HashMap<String, String> fieldMap, String domainName, Long domainInfoID, ArrayList<String> userFieldsInSDP) throws Exception {
        // The trailing true is a fixed argument to UserSyncUtil; subclasses can override this
        // method to change how a matched user is imported.
        return UserSyncUtil.getInstance().processUserDataAndInvokeAPI(userObject, fieldMap, domainName, domainInfoID, userFieldsInSDP, true);
    }

}
