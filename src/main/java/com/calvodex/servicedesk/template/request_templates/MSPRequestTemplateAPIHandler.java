/*
 * Extends the request-template API handler for multi-account service desks. It adds account lists
 * to template details, narrows the allowed field values to the template's accounts, and reads and
 * writes per-account approval settings for service templates. getTemplateDetails uses
 * getAssociatedAccountsSet and convertLinkedHashMapToJSONArray to split the accounts the user can
 * see into associated and available lists. copyTemplate reads those same keys back from
 * getTemplateAPI and hands them to the parent copy through a cloned thread-local resource map,
 * restoring the original map afterwards. updateApprovalConfigurations passes non-catalog templates
 * to the parent; for catalog templates it saves the approval settings and then writes a system log
 * entry.
 */
package com.calvodex.servicedesk.template.request_templates;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.utils.MSPServiceTemplateUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPRequestTemplateAPIHandler extends RequestTemplateAPIHandler{

    protected MSPRequestTemplateAPIHandler() {
    }

    /**
     * One shared instance, created on the first getInstance call. Because getInstance is
     * synchronized, concurrent first calls still create only one instance.
     */
    private static MSPRequestTemplateAPIHandler tempHandler = null;

    public static synchronized MSPRequestTemplateAPIHandler getInstance() throws Exception {
        if (tempHandler == null) {
            tempHandler = new MSPRequestTemplateAPIHandler();
        }
            return tempHandler;
    }

    /**
     * Requester views also drop the three account keys that getTemplateDetails adds, on top of
     * whatever the parent removes.
     */
    protected void removeFieldsForRequester(JSONObject reqTempJSON){
        super.removeFieldsForRequester(reqTempJSON);
        reqTempJSON.remove("available_accounts");
        reqTempJSON.remove("associated_accounts");
        reqTempJSON.remove("select_allaccounts");
    }

    public JSONObject getTemplateDetails(RequestTemplateForm reqTempForm, DataObject tempDO, Long tempId) {
        JSONObject templateJSON = super.getTemplateDetails(reqTempForm, tempDO, tempId);
        try {
            // The parent's result must hold is_service_template as a boolean. If the cast fails,
            // the catch below skips the puts, and the JSON is returned without any account keys.
            boolean isCatalog = (boolean) templateJSON.get("is_service_template");
            JSONArray assocAccountJSON = new JSONArray();
            JSONArray availAccountJSON = new JSONArray();
            LinkedHashMap allAccounts = new LinkedHashMap<>();
            // Without an MSP license these defaults stand: both arrays are empty and
            // select_allaccounts is true.
            boolean allaccounts = true;
            if (ServiceDeskUtil.isMSPLicense()) {
                // Users with the HelpdeskConfig role see every account. Other users see only the
                // accounts returned for their user id.
                if(ServiceDeskUtil.getInstance().getUserId()!=null && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")){
                    allAccounts = (LinkedHashMap) AccountUtil.getInstance().getAllAccounts();
                }else {
                    allAccounts = (LinkedHashMap) AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
                }
                // The two clones are needed because keySet().retainAll and removeAll change the
                // map behind them. Filtering copies leaves the map from AccountUtil untouched.
                LinkedHashMap availableAccounts = (LinkedHashMap) allAccounts.clone();
                LinkedHashMap associatedAccounts = (LinkedHashMap) allAccounts.clone();
                Set selectedAccountsSet =  getAssociatedAccountsSet(tempId,isCatalog);
                // Example: visible accounts {1:A, 2:B, 3:C} and mapping rows for account 2 give
                // associated {2:B} and available {1:A, 3:C}. A mapped account the user cannot see
                // appears in neither list.
                associatedAccounts.keySet().retainAll(selectedAccountsSet);
                availableAccounts.keySet().removeAll(selectedAccountsSet);
                availAccountJSON = convertLinkedHashMapToJSONArray(availableAccounts);
                // If no visible account is mapped, associated_accounts reuses the very same array
                // as available_accounts, which then holds every visible account, and
                // select_allaccounts becomes true.
                assocAccountJSON = associatedAccounts.isEmpty() ? availAccountJSON : convertLinkedHashMapToJSONArray(associatedAccounts);
                allaccounts = associatedAccounts.isEmpty() ? true:false;

            }

            templateJSON.put("available_accounts",availAccountJSON);
            templateJSON.put("associated_accounts",assocAccountJSON);
            templateJSON.put("select_allaccounts",allaccounts);
        } catch(Exception e) {
            e.printStackTrace();
        }
        return templateJSON;
    }

    /**
     * Reads the mapping rows for the template, from ServiceTempAccMapping for catalog templates
     * and from ReqtempAccountMapping otherwise. Rows with a null ACCOUNTID are skipped, so such
     * rows add nothing to the set. The LinkedHashSet keeps row order and drops duplicate ids.
     */
    public LinkedHashSet getAssociatedAccountsSet(Long templateId,boolean isCatalog) throws Exception{
        LinkedHashSet accountSet = new LinkedHashSet();
        String accountName = null;
        Long accountId = null;
        String tableName = "ReqtempAccountMapping";
        if(isCatalog){
            tableName = "ServiceTempAccMapping";
        }
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));
        sql.setCriteria(new Criteria(Column.getColumn(tableName, "TEMPLATEID"), templateId, Criteria.EQUAL));
        DataObject templateDO = DataAccessUtil.getInstance().get(sql);
        Iterator rowIterator = templateDO.getRows(tableName);
        while (rowIterator.hasNext()) {
            Row row = (Row) rowIterator.next();
            accountId = (Long) row.get("ACCOUNTID");
            if(accountId == null){
                continue;
            }
            accountSet.add(accountId);
        }
        return accountSet;
    }


    /**
     * Each entry becomes {"id": key as string, "name": value as string}, in the map's iteration
     * order. A null name throws a NullPointerException at toString.
     */
    public JSONArray convertLinkedHashMapToJSONArray(LinkedHashMap<Long,String> map) throws Exception{
        JSONArray jsonArr = new JSONArray();
        Iterator it = map.keySet().iterator();
        JSONObject jsonObj = new JSONObject();
        while(it.hasNext()) {
            Object id = it.next();
            Object value = map.get(id);
            jsonObj = new JSONObject();
            jsonObj.put("id",id.toString());
            jsonObj.put("name",value.toString());
            jsonArr.put(jsonObj);
        }
        return jsonArr;
    }

    /**
     * Replaces site, category, group and user_groups inside allowed_values with values scoped to
     * the template's accounts. templateID must parse as a long, or a NumberFormatException is
     * thrown.
     */
    public JSONObject get_AllowedValues_MetaInfo(RequestTemplateForm reqTempForm, boolean isService, Object templateID, Long serviceId,String userType,String mode) throws Exception{
        JSONObject json = super.get_AllowedValues_MetaInfo(reqTempForm,isService,templateID,serviceId,userType,mode);
        JSONObject allowedValuesJSON = json.getJSONObject("allowed_values");
        ArrayList accIDList = MSPDeskUtil.getInstance().getAccountsForTemplate(Long.parseLong(templateID.toString()));
        Long[] accountId = null;
        boolean isGlobal=false;
        // A null entry is removed first, so a list holding only a null entry counts as global,
        // just like a null or empty list.
        if(accIDList != null && accIDList.contains(null)){
            accIDList.remove(null);
        }
        if(accIDList == null || accIDList.isEmpty()){
            isGlobal = true;
        }else{
            accountId = (Long[])accIDList.toArray(new Long[0]);
        }
        JSONArray siteJSONArray = new JSONArray();
        // Sites are listed only when exactly one account is mapped. With several accounts, or a
        // global template, the site list stays empty.
        if(accountId != null && accountId.length == 1){
            siteJSONArray = AccountUtil.getInstance().getSiteJSONForAccount(accountId,true);
        }
        JSONObject siteJSON = new JSONObject();
        allowedValuesJSON.put("site",siteJSONArray);
        // For a global template accountId is still null here and is passed on as null.
        JSONArray catJSONArray=AccountUtil.getInstance().getCategoriesForAccount(accountId);
        JSONObject catJSON = new JSONObject();
        allowedValuesJSON.put("category",catJSONArray);
        JSONArray groupJSONArray=AccountUtil.getInstance().getSupportGroupForAccount(accountId,isGlobal);
        JSONObject groupJSON = new JSONObject();
        allowedValuesJSON.put("group",groupJSONArray);
        JSONArray usergroupJSONArray=AccountUtil.getInstance().getUserGroupsForAccount(accountId);
        JSONObject usergroupJSON = new JSONObject();
        allowedValuesJSON.put("user_groups",usergroupJSONArray);
        json.put("allowed_values",allowedValuesJSON);
        return json;
    }

    /**
     * The account is chosen in this order: an explicit approval_accountid in the input; then 0 if
     * the template is among those with the default workflow; then the first account mapped to the
     * template. It falls back to 0 when there is no mapping or the first entry is null. Account 0
     * is shown under the localized all-accounts name.
     */
    public JSONObject getApprovalConfigurations(ServiceTemplateForm servTempForm,Long entityId,JSONObject inputJson) throws Exception{

        JSONObject returnJSON = new JSONObject();

        JSONObject approvalJSON = new JSONObject();

        ArrayList paramList = new ArrayList();
        paramList.add("common.approval.configurations");
        try{
            Long accountId = null;
            String accountName = null;
        if (inputJson!=null && inputJson.has("approval_accountid")) {
            accountId = inputJson.getLong("approval_accountid");
        }
        else if (MSPServiceCatalogUtil.getInstance().getTemplatesWithDefaultWorkflow().contains(entityId)) {
                accountId = 0L;
        }
        else{
            ArrayList templateAccounts = MSPDeskUtil.getInstance().getAccountsForTemplate(entityId);
            accountId = (templateAccounts == null || templateAccounts.isEmpty() || templateAccounts.get(0) == null) ? 0L : (Long) templateAccounts.get(0);
        }

        if(accountId != 0L){
            accountName = AccountUtil.getInstance().getAccountName(accountId);
        }else {
            SDResourceBundle bnd = new SDResourceBundle(servTempForm.getUserId());
            accountName = bnd.getString("sdp.msp.common.allAccounts");
        }

        // Approval levels, approval settings and allowed approvers are all fetched for the same
        // template and account pair.
        JSONArray approvalLevelJson = MSPServiceCatalogUtil.getInstance().getSelectedApproversForServiceTemplate(entityId,accountId);

        approvalJSON.put("approval_levels",approvalLevelJson);

        JSONObject approvalConfigJSON = MSPServiceCatalogUtil.getInstance().getApprovalConfigurations(entityId,accountId);

        approvalJSON.put("approval_configurations",approvalConfigJSON);

        JSONArray allowedApprovers = MSPServiceTemplateUtil.getInstance().getAccountApprovers(accountId);

        approvalJSON.put("allowed_approvers",allowedApprovers);

        JSONObject accountJson = new JSONObject();
        accountJson.put("id",accountId);
        accountJson.put("name",accountName);

        // Here approval_accountid holds an object {id, name}, while updateApprovalConfigurations
        // expects the same key as a plain long.
        approvalJSON.put("approval_accountid",accountJson);

        returnJSON.put("request_templates",approvalJSON);
        String msgkey = "api.fetched.success";
            msgkey = "api.fetched.success";
        servTempForm.setResponseObj(msgkey, "success", paramList, null);
        return returnJSON;
        }catch (Exception e){
            e.printStackTrace();
            throw e;
        }

    }

/**
 * Only catalog templates use the per-account path below. Any other template is handled entirely by
 * the parent.
 */
public void updateApprovalConfigurations(ServiceTemplateForm servTempForm,Long templateId, JSONObject inputJson) throws Exception{
    Boolean isServTemp = WOTemplateUtil.getInstance().isCatalogTemplate(templateId);
    if(!isServTemp){
        super.updateApprovalConfigurations(servTempForm, templateId, inputJson);
        return;
    }
    // approval_configurations and approval_accountid are required; getJSONObject and getLong throw
    // if either is missing.
    JSONObject approvalConf = inputJson.getJSONObject("approval_configurations");
    JSONArray approvalLevels = inputJson.optJSONArray("approval_levels");
    Long accountId = inputJson.getLong("approval_accountid");
    // If sla is absent or JSON null, slaId is null. Otherwise its string form is parsed as a Long,
    // which throws if it is not numeric.
    Object sla_Id = inputJson.has("sla")? inputJson.get("sla"):JSONObject.NULL;
    Long slaId = (sla_Id != JSONObject.NULL)?new Long(sla_Id.toString()):null;
    // optBoolean yields false for any missing flag, so omitted settings are saved as off.
    Boolean assign_tech_after_approve = approvalConf.optBoolean("assign_tech_after_approve");
    Boolean all_should_approve = approvalConf.optBoolean("all_should_approve");
    Boolean any_can_approve = approvalConf.optBoolean("any_one_can_approve");
    Boolean autoApprovalNotification = approvalConf.optBoolean("approval_notification_on_create");
    HashMap approversMap = new HashMap();
    HashMap<Integer,String> approvalLevelDisplayNames = new HashMap<Integer,String>();
    if(approvalLevels!=null){
        for(int j=0; j<approvalLevels.length(); j++ ){
            JSONObject approversObj = approvalLevels.getJSONObject(j);
            JSONObject approvers = approversObj.getJSONObject("approvers");
            ArrayList<String> approversList = new ArrayList<String>();
            // Every level must carry approvers with both org_roles and users arrays. Org role ids
            // get the "_orgRoleId" suffix so they can be told apart from user ids in the same
            // list.
            JSONArray org_roles = approvers.getJSONArray("org_roles");
            int k = 0;
            for(k=0; k< org_roles.length(); k++ ){
                String approverId = org_roles.getJSONObject(k).get("id").toString();
                approversList.add(approverId+"_orgRoleId");
            }
            JSONArray users = approvers.getJSONArray("users");
            for(k=0 ; k<users.length();k++){
                String approverId = users.getJSONObject(k).get("id").toString();
                approversList.add(approverId);
            }
            // An empty first level is skipped, but an empty later level stops the loop. Example:
            // levels [empty, {u1}, empty, {u2}] give only Stage2Approval=[u1]; u2 is never read.
            if(approversList.isEmpty()){
                if(j == 0){
                    continue;
                }
                break;
            }
            // Keys use the 1-based position in the input array, and display names are stored under
            // the same number. A skipped first level therefore leaves no Stage1 entry.
            approversMap.put("Stage"+(j+1)+"Approval",approversList.toArray(new String[0]));
            String displayName = approversObj.optString("display_name");
            approvalLevelDisplayNames.put((j+1) , approversObj.optString("display_name"));
        }
    }
    // Account and template ids are passed as strings. The DataObject returned here feeds the
    // system log entry written below.
    DataObject updatedTempDO = MSPServiceCatalogUtil.getInstance().updateConfigForServiceTemplate(accountId+"",templateId+"",slaId,autoApprovalNotification,all_should_approve,any_can_approve,assign_tech_after_approve,approversMap, approvalLevelDisplayNames);
    ArrayList paramList = new ArrayList();
    paramList.add("common.approval.configurations");
    servTempForm.setResponseObj("api.updated.success", "success", paramList ,null);
    populateSysLogEntryForApprovalConfMSP(updatedTempDO,  templateId);
}

    /**
     * Fetches the source template's account data and reduces associated_accounts to a plain id
     * array. It loads that array and select_allaccounts into a request wrapper and stores it under
     * key "17" in a clone of the thread-local map, so the parent copy can read it. The finally
     * block restores the original map whether or not the copy succeeds.
     */
    @Override
    public JSONObject copyTemplate(RequestTemplateForm reqTempForm, String realPath, Long serviceId, Long templateId, int copyCount, boolean copy_as_inactive, Long userId) throws Exception {

        HashMap thdResources = MSPThreadLocal.get();
        JSONObject returnJSON = null;
        try {
            JSONObject result = getTemplateAPI(reqTempForm, templateId, userId, "copyTemplate");
            JSONObject reqTemplates = result.getJSONObject("request_templates");
            Map inputMap = new HashMap();
            JSONArray accountArray = (JSONArray) reqTemplates.get("associated_accounts");
            JSONArray accountIdArray = new JSONArray();

            // Each account object must hold an id readable as a long, or getLong throws and the
            // copy is abandoned.
            for (int i = 0; i<accountArray.length(); i++) {
                JSONObject accountJSON = (JSONObject) accountArray.get(i);
                Long idValue = accountJSON.getLong("id");
                accountIdArray.put(idValue);
            }
            inputMap.put("associated_accounts", accountIdArray);
            inputMap.put("select_allaccounts", reqTemplates.get("select_allaccounts"));
            SDRequestWrapper reqWrapper = SDFormUtil.getInstance().loadMapToRequestWrapper(inputMap, false);
            // Cloning leaves the caller's map itself unchanged, so restoring it in finally brings
            // back exactly the earlier state.
            HashMap newResources = (HashMap) thdResources.clone();
            newResources.put("17", reqWrapper);
            MSPThreadLocal.set(newResources);
            returnJSON = super.copyTemplate(reqTempForm, realPath, serviceId, templateId, copyCount, copy_as_inactive, userId);
        }catch(Exception e)
        {
            e.printStackTrace();
            throw e;
        }finally{
                MSPThreadLocal.set(thdResources);
        }
        return returnJSON;
    }

    /**
     * The asset field is disallowed when the Assets module is off, and the site field under an SCP
     * license. Otherwise the given flag is returned unchanged.
     */
    public Boolean fieldNotAllowedCheck(String fieldName, boolean fieldNotAllowed) throws Exception{
        if(!ServiceDeskUtil.getInstance().isModuleEnabled("Assets") && "asset".equals(fieldName)){
            return true;
        }
        if(ServiceDeskUtil.isSCPLicense() && "site".equals(fieldName)){
            return true;
        }
        return fieldNotAllowed;
    }

    public JSONArray getAccountsUserGroups(Object templateID, JSONObject inputJson) throws Exception{
        return MSPServiceCatalogUtil.getInstance().getAccountsUserGroups(templateID, inputJson);
    }

    /**
     * A null DataObject falls back to the parent's lookup by template id. Otherwise each
     * TempAccToApproveMapping row maps its STAGEID to its STAGENAME, and a repeated stage id keeps
     * the name from the last row.
     */
    public HashMap<Integer, String> getApprovalLevelDisplayName(Long templateId , DataObject templateConfiguredApprsDO) throws Exception {

        if (templateConfiguredApprsDO == null) {
            return super.getApprovalLevelDisplayName(templateId, templateConfiguredApprsDO);
        } else {

            HashMap<Integer, String> approvalLevelNamesMap = new HashMap<Integer, String>();
            Iterator iter = templateConfiguredApprsDO.getRows("TempAccToApproveMapping");
            while (iter.hasNext()) {
                Row tempAccApprRow = (Row) iter.next();
                approvalLevelNamesMap.put(Integer.parseInt(tempAccApprRow.get("STAGEID").toString()), tempAccApprRow.getString("STAGENAME"));
            }
            return approvalLevelNamesMap;
        }
    }

    /**
     * Builds a multi-line description from the ServiceTempAccMapping row of the updated DataObject
     * and writes it to the system log under "Admin". The DataObject must contain that row.
     */
    private void populateSysLogEntryForApprovalConfMSP(DataObject templateDO, Long templateId) throws Exception{
        StringBuffer templateInfo = new StringBuffer();
        templateInfo.append("Template Name: \"" + ServiceCatalogUtil.getInstance().getServiceTemplateName(templateId) + "\"\n");
        Row mappingRow = templateDO.getRow("ServiceTempAccMapping");
        // A null ACCOUNTID is logged as an update for all accounts; otherwise the account is
        // logged by name.
        if(mappingRow.get("ACCOUNTID") != null)
        {
            Long accountId = (Long)templateDO.getFirstValue("ServiceTempAccMapping", "ACCOUNTID");
            templateInfo.append("Approval configuration updated for the account : \"" + AccountUtil.getInstance().getAccountName(accountId) + "\"\n");
        } else
        {
            templateInfo.append("Approval configuration for all accounts is updated\n");
        }
        templateInfo.append("All approvers must approve the Service Request: \"" +  mappingRow.get("ALLSHOULDAPPROVE") + "\"\n");
        templateInfo.append("Apply first approval action: \"" +   mappingRow.get("FIRSTRESPONSE") + "\"\n");
        templateInfo.append("Send approval notification automatically when a Service Request is raised: \"" +   mappingRow.get("AUTOAPPROVAL") + "\"\n");
        templateInfo.append("Assign technician only after Service Request approval: \"" +   mappingRow.get("ASSIGNTECHIFAPPROVED") + "\"\n");
        HdServiceDeskUtil.getInstance().populateSystemLog("Admin", "Request Template - Approval Configurations", templateInfo.toString(), "", 2, 2);
    }
}
