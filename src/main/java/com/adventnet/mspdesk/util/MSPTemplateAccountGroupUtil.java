/*
 * Links records of one entity to account groups through a mapping table, and re-saves a request
 * template through the V2 API so that its data fits the template's account groups. One instance is
 * cached per entity name. Its constructor reads the entity's identifier field and its
 * account_group collection field to learn the parent table, the mapping table and their columns,
 * which every mapping method then uses. New mappings are only added as rows to the caller's
 * DataObject, while removed mappings are deleted at once through ResourcesUtil. invokeUpdateAPI
 * reads the template with a GET, trims and filters it, swaps a request wrapper into the
 * thread-local resources for the update call and restores the old resources in its finally block.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIValidations;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPTemplateAccountGroupUtil {

    protected static final Logger LOGGER = Logger
            .getLogger(MSPTemplateAccountGroupUtil.class.getName());
    /**
     * Cache of instances keyed by entity name; it is only read and written inside the synchronized
     * getInstance, which guards this plain HashMap.
     */
    private static HashMap<String, MSPTemplateAccountGroupUtil> mspTemplateAccountGroupUtilInstances = new HashMap<String, MSPTemplateAccountGroupUtil>();

    /**
     * Table and column names resolved once in the constructor; every later criteria and row built
     * by this class depends on them.
     */
    protected String parentTable, parentTableIdColumn, agMapTable = "", agMapEntityIdColumn = "",
            agMapGroupIDColumn = "";
    protected Entity entity;

    protected MSPTemplateAccountGroupUtil(String entityName) {
        entity = Entity.getByName(entityName);
        Field idField = entity.getIdentifierField();
        Field agField = EntityFields.getCollectionFieldFromParentEntity(
                Entity.getByName("account_group"), entity);
        parentTable = idField.getTableName();
        parentTableIdColumn = idField.getColumnName();
        agMapTable = agField.getTableName();
        agMapGroupIDColumn = agField.getColumnName();
        // The mapping table's entity column takes the same column name as the parent table's
        // identifier column, so both tables must name that column alike.
        agMapEntityIdColumn = idField.getColumnName();
    }

    /**
     * Returns the cached instance, or builds and stores one on first use, so each entity's
     * metadata is resolved only once.
     */
    public static synchronized MSPTemplateAccountGroupUtil getInstance(String entityName) throws Exception {
        if (mspTemplateAccountGroupUtilInstances.containsKey(entityName)) {
            return mspTemplateAccountGroupUtilInstances.get(entityName);
        }
        MSPTemplateAccountGroupUtil mspAGUtilInstance = new MSPTemplateAccountGroupUtil(entityName);
        mspTemplateAccountGroupUtilInstances.put(entityName, mspAGUtilInstance);
        return mspAGUtilInstance;
    }

    /* Mapping the New Entity Row with the selected AccountGroups */
    public void mapEntityToAccountGroup(DataObject dobj, String[] accountGroupIds, String module,
            Boolean isUpdate) throws DataAccessException, Exception {
        // The set drops duplicate ids. A null array fails here with a NullPointerException, and a
        // null isUpdate fails when the next line unboxes it.
        Set<String> accountGroupIdsSet = new HashSet<>(Arrays.asList(accountGroupIds));
        if (isUpdate) {
            updateAccountGroupMapping(dobj, accountGroupIdsSet);
        } else {
            addAccountGroupMapping(dobj, accountGroupIdsSet);
        }
    }

    public void deleteAccountGroupMapping(DataObject dobj, String module) throws Exception {
        Long entityId = (Long) dobj.getFirstValue(parentTable, parentTableIdColumn);
        Criteria deleteCriteria = new Criteria(Column.getColumn(agMapTable, agMapEntityIdColumn),
                entityId, Criteria.EQUAL);
        ResourcesUtil.getInstance().delete(deleteCriteria);
    }

    /**
     * Each row is only added to the given DataObject; nothing is written to the database here, so
     * the caller must persist the DataObject. A non-numeric id throws NumberFormatException out of
     * the loop, while a failed addRow is logged and skipped.
     */
    private void addAccountGroupMapping(DataObject dobj, Set<String> accountGroupIds)
            throws DataAccessException {
        for (String accountGroupIdStr : accountGroupIds) {
            Long accountGroupId = Long.valueOf(accountGroupIdStr);
            Row agMapRow = new Row(agMapTable);
            // The entity id is read again from the parent row for every mapping, so dobj must
            // already hold that row with its id set.
            agMapRow.set(agMapEntityIdColumn, dobj.getFirstValue(parentTable, parentTableIdColumn));
            agMapRow.set(agMapGroupIDColumn, accountGroupId);
            try {
                dobj.addRow(agMapRow);
            } catch (DataAccessException dae) {
                LOGGER.log(Level.SEVERE,
                        "Exception happens while adding new account group mapping row: {0} Exception {1}",
                        new Object[]{agMapRow, dae.getMessage()});
            }
        }
        LOGGER.log(Level.FINE, "New account groups added {0}", dobj);
    }

    /**
     * Computes the difference between stored and requested group ids. For example, with stored
     * {1,2,3} and requested {2,4}, the rows for 1 and 3 are deleted and a row for 4 is added.
     */
    private void updateAccountGroupMapping(DataObject dobj, Set<String> accountGroupIds)
            throws Exception {
        Long entityId = (Long) dobj.getFirstValue(parentTable, parentTableIdColumn);
        // Stored keys are turned into strings so that they can be compared with the string ids in
        // accountGroupIds.
        Set<String> oldAccountGroupIds = MSPAGMappingUtil.getInstance(entity)
                .getAccountGroupsForEntity(entityId).keySet().stream().map(key -> String.valueOf(key))
                .collect(Collectors.toSet());
        Set<String> removedAccountGroupIds = new HashSet(oldAccountGroupIds);
        // The removed set must be computed before accountGroupIds is reduced below, since that
        // reduction would drop ids still needed for the comparison.
        removedAccountGroupIds.removeAll(accountGroupIds);
        // Delete the mappings of removed account groups
        Criteria delCrit = new Criteria(Column.getColumn(agMapTable, agMapEntityIdColumn), entityId,
                Criteria.EQUAL);
        delCrit = delCrit.and(new Criteria(Column.getColumn(agMapTable, agMapGroupIDColumn),
                removedAccountGroupIds.toArray(), Criteria.IN));
        ResourcesUtil.getInstance().delete(delCrit);
        // Add mappings for newly added account groups
        accountGroupIds.removeAll(oldAccountGroupIds);
        addAccountGroupMapping(dobj, accountGroupIds);
    }

    /* API call to perform update operation */
    public void invokeUpdateAPI(String entityName, Long templateId) throws Exception {
        // The current resources are kept so that the finally block can put them back even if the
        // update throws.
        HashMap thdResources = MSPThreadLocal.get();
        try {
            // The V2 API expects the plural entity name, so request_template is mapped to
            // request_templates before both calls.
            if ("request_template".equals(entityName)) {
                entityName = "request_templates";
            }
            JSONObject entityBean = new JSONObject();
            entityBean.put(entityName, new JSONObject());
            JSONObject getAPIResult = invokeAPIV2Operation("GET", entityBean,
                    entityName, templateId);

            // remove unwanted data from formJson
            JSONObject entityData = getAPIResult.getJSONObject("request_template");
            entityData.remove("is_enabled");
            entityData.remove("inactive");
            entityData.remove("task_templates");
            entityData.remove("created_time");
            entityData.remove("available_account_groups");
            entityData.remove("associated_accounts");
            entityData.remove("image_token");
            // Empty nested objects are dropped. Removing through the iterator rather than through
            // entityData.remove keeps the loop from failing mid-iteration.
            Iterator<String> keysetIter = entityData.keySet().iterator();
            while (keysetIter.hasNext()) {
                String key = keysetIter.next();
                Object data = entityData.get(key);
                if (data instanceof JSONObject) {
                    if (((JSONObject) data).isEmpty()) {
                        keysetIter.remove();
                    }
                }
            }
            // An icon without an id is dropped rather than sent back in the update.
            if (entityData.has("icon") && !entityData.getJSONObject("icon").has("id")) {
                entityData.remove("icon");
            }
            JSONArray accountGroupJSONArray = entityData.getJSONArray("associated_account_groups");
            ArrayList<String> accountGroupIdArray = convertJSONArraytoList(accountGroupJSONArray,
                    "id");
            Long[] accountGroupIds = accountGroupIdArray.stream().map(Long::valueOf)
                    .toArray(Long[]::new);
            Long[] accountsIds = MSPAccountGroupUtil.getInstance()
                    .getAccountIdsOfAccountGroups(accountGroupIds);
            // For example, with user_groups ids [5,7] and account user-group keys {7,9}, only
            // group 7 is kept. If every id is filtered out, an empty array is sent.
            JSONArray userGroups = entityData.getJSONArray("user_groups");
            if (!userGroups.isEmpty()) {
                ArrayList<String> userGroupIds = convertJSONArraytoList(userGroups, "id");
                Map accUgsMap = AccountUtil.getInstance().getUsergroupsForAccounts(accountsIds);
                List<String> accUgIds = new ArrayList<>();
                accUgsMap.forEach((key, value) -> {
                    accUgIds.add(key.toString());
                });
                userGroupIds.retainAll(accUgIds);
                userGroups = new JSONArray();
                for (String ugID : userGroupIds) {
                    JSONObject ug = new JSONObject();
                    ug.put("id", ugID);
                    userGroups.put(ug);
                }
                entityData.put("user_groups", userGroups);
            }
            // The request's default values are checked against the accounts and stripped in place
            // before being put back.
            JSONObject default_values = entityData.getJSONObject("request");
            reqTemplateFieldsDefaultvaluesValidation(default_values, accountsIds);
            entityData.put("request", default_values);
            entityBean.put(entityName, entityData);
            Map inputMap = new HashMap();
            // ArrayList.toString gives "[1, 2]", and removing the spaces yields "[1,2]".
            inputMap.put("associated_account_groups", accountGroupIdArray.toString().replaceAll(" ", ""));
            inputMap.put("associated_accounts", new JSONArray(accountsIds));
            inputMap.put("select_allaccounts", Boolean.FALSE);
            SDRequestWrapper reqWrapper = SDFormUtil.getInstance().loadMapToRequestWrapper(inputMap,
                    Boolean.FALSE);
            // The resources are cloned, so the saved map is not changed, and the wrapper goes
            // under key 17 only for the update call.
            HashMap newResources = (HashMap) thdResources.clone();
            newResources.put("17", reqWrapper);
            MSPThreadLocal.set(newResources);
            invokeAPIV2Operation("update", entityBean, entityName, templateId);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE,
                    "Exception happens while handling account group template mapping during account group update: {0}",
                    new String[]{e.getMessage()});
            e.printStackTrace();
        } finally {
            MSPThreadLocal.set(thdResources);
        }
    }

    /**
     * Wraps one operation in an SDPAPIForm whose input array holds the single object found under
     * the entity key. The operation runs only if input validation passes, and the form's output
     * JSON is returned in either case.
     */
    private JSONObject invokeAPIV2Operation(String operationType, JSONObject inputJson, String entity,
            Long entityID) throws Exception {
        SDPAPIForm apiForm = new SDPAPIForm();
        apiForm.setOperationName(operationType);
        apiForm.setEntity(entity);
        apiForm.setEntityID(entityID);
        apiForm.setAPIInputData(inputJson);
        JSONArray inputJSONArray = new JSONArray();
        inputJSONArray.put(inputJson.getJSONObject(entity));
        apiForm.setEntityInputArray(inputJSONArray);
        SDPAPIV2ModuleExecutor moduleExecutor = SDPAPIV2Util.getInstance().getV2APIModuleExecutor(entity,
                apiForm);
        // An executor already set on the form is kept; the looked-up one is attached only when
        // there is none.
        if (apiForm.getModuleExecutor() == null) {
            apiForm.setModuleExecutor(moduleExecutor);
        }
        if (SDPAPIValidations.getInstance().invokeAPIInputValidation(apiForm)) {
            moduleExecutor.invokeOperation();
        }
        return apiForm.getOutputJson();
    }

    /**
     * Clears default values that the given accounts cannot use. The blocks run in order: once a
     * site has been removed, group is gone too, so the last check is skipped.
     */
    private void reqTemplateFieldsDefaultvaluesValidation(JSONObject default_values, Long[] accounts)
            throws Exception {
        if (default_values.has("category")) {
            Map accCategories = MSPDeskUtil.getInstance().getCategoryHash(accounts,
                    Boolean.TRUE.booleanValue(), Boolean.TRUE.booleanValue());
            // A category id that is not a key of the accounts' category map takes subcategory and
            // item with it, since those depend on it.
            if (!accCategories.containsKey(default_values.getJSONObject("category").getLong("id"))) {
                default_values.remove("category");
                default_values.remove("subcategory");
                default_values.remove("item");
            }
        }
        if (default_values.has("site")) {
            // remove site, and with it group and technician, from the default values
            default_values.remove("site");
            if (default_values.has("group")) {
                default_values.remove("group");
                default_values.remove("technician");
            }
        }
        // The group id is read with optString and compared as a string to the ids of the accounts'
        // support groups; a group that does not match is removed together with its technician.
        if (default_values.has("group")) {
            JSONArray accSupportGroups = AccountUtil.getInstance()
                    .getSupportGroupForAccount(accounts, true);
            ArrayList<String> accSupportGroupsIds = convertJSONArraytoList(accSupportGroups, "id");
            if (!accSupportGroupsIds.contains(default_values.getJSONObject("group").optString("id"))) {
                default_values.remove("group");
                default_values.remove("technician");
            }
        }
    }

    /**
     * Collects one string per element: the named attribute of each JSONObject, or a Long as text.
     * For example, [{"id":3}, 4L, "x"] gives ["3","4"]. Other types are skipped, and a JSONObject
     * without the attribute throws JSONException.
     */
    private ArrayList<String> convertJSONArraytoList(JSONArray jsonArray, String attrName) {
        ArrayList<String> fieldList = new ArrayList<String>();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object jsonObj = jsonArray.get(i);
            if (jsonObj instanceof JSONObject) {
                JSONObject json_obj = (JSONObject) jsonObj;
                String attr_value = json_obj.get(attrName).toString();
                fieldList.add(attr_value);
            } else if (jsonObj instanceof Long) {
                Long field = (Long) jsonObj;
                fieldList.add(field.toString());
            }
        }
        return fieldList;
    }
}
