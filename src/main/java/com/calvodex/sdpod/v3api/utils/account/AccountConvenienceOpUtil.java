/*
 * Serves account-level convenience operations for the v3 API. It lists an account's technicians,
 * sites, contracts and configuration, switches accounts between active, inactive and archived,
 * merges accounts, assigns solutions and notifications, and writes account history and user audit
 * records. Many public methods share one pattern: build an EntityMessages and an
 * EntityOrRelationshipResponse, do the work inside a try, turn any exception into a failure
 * message, and wrap the response in an APIResult. The listing helpers take ids from AccountUtil or
 * MSPDeskUtil, then page through the generic list API via SDPAPIUtil with an id "in" search until
 * no rows remain or a cap is passed. The activate, inactivate, archive and merge paths change
 * state through AccountUtil or AccountMergeUtil first, and only then write AccountHistory rows
 * through populateAccountConvOpHistory, which adds AccountHistoryDiff rows to the same data
 * object.
 */
package com.calvodex.sdpod.v3api.utils.account;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mspdesk.util.AccountMergeUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.kbase.util.MSPTopicUtil;
import com.adventnet.servicedesk.setup.action.MSPDefaultConfigAction;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.UserAPIUtil;
import com.calvodex.servicedesk.asset.dc.MSPDCAPIChannel;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.servicedesk.v3api.utils.UserAuditUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountConvenienceOpUtil {
    
    /**
     * Shared logger; exceptions caught by the API methods are logged here at SEVERE before they
     * are turned into failure messages.
     */
    private static Logger logger = Logger.getLogger(AccountConvenienceOpUtil.class.getName());
    /**
     * Cached instance, but getInstance reassigns it on every call, so it holds whatever the last
     * lookup returned.
     */
    private static AccountConvenienceOpUtil accConvenienceOpUtil = null;
    
    /**
     * Asks ServiceDeskUtil for an implementation registered under ACCOUNT_CONVENIENCE_OPUTIL and
     * falls back to a plain instance when none is returned. The lookup runs on every call, and
     * synchronized keeps concurrent callers from interleaving the assignment and the return.
     */
    public static synchronized AccountConvenienceOpUtil getInstance() throws Exception
    {
        ServiceDeskUtil.getInstance();
		accConvenienceOpUtil = (AccountConvenienceOpUtil)ServiceDeskUtil.getUtilClassInstance("ACCOUNT_CONVENIENCE_OPUTIL",null);
        if(accConvenienceOpUtil == null){
			accConvenienceOpUtil = new AccountConvenienceOpUtil();
        }
		return accConvenienceOpUtil;
    }

    /**
     * Wraps getAccountTechnicians in a response named associated_techs. Any exception from the id
     * lookup or the list calls becomes a failure message on the same response instead of
     * propagating, so the caller always gets an APIResult.
     */
    public APIResult getAllTechniciansForAccount(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("associated_techs");
        
        try {
            er.setData(getAccountTechnicians(apiRequest));
            er.addMessages(em);
        } catch (Exception ex) {
            em.addFailure(ex);
            er.addMessages(em);
            logger.log(Level.SEVERE, ex.getMessage(),ex);
        }        
        return new APIResult(er);
    }

    /**
     * Gathers technician ids for the account in one of two ways: from the single site given as
     * site_id in the input, or from every site of the account that the current user can see. It
     * then pages through the technician list API with an id "in" search over those ids and wraps
     * each record as {"technician": record}.
     */
    private JSONObject[] getAccountTechnicians(APIRequest apiRequest) throws Exception {
        Long accID = apiRequest.entityId;
        // Cap on the start index: once a page moves the next start past 250, the loop stops even
        // if the API reports more rows.
        Integer maxCount = 250;
        JSONObject list_info = apiRequest.inputData.getInputJSON();
        Long siteID = null;
        // The raw input JSON may be null or lack site_id; in either case the account-wide branch
        // runs.
        if(list_info!=null && list_info.has("site_id")){
            siteID = list_info.getLong("site_id");
        }
        List<Field> partialFields = EntityFields.getPartialFields(Entity.getByName("technician"));
        List<JSONObject> outputList = new ArrayList<>();
        JSONArray fieldsReq = new JSONArray();
        boolean hasMore = false;
        for (Field field : partialFields) {
            fieldsReq.put(field.getName());
        }
        JSONArray valuesarray = new JSONArray();
        Map techMap = null;
        if(siteID!=null){
            techMap = MSPDeskUtil.getInstance().getTechniciansForSite(siteID);
        }else{
            Long[] sites = null;
            // Only the keys of the site map are used. System.arraycopy into a Long array throws
            // ArrayStoreException if any key is not a Long.
            Object[] oSites = AccountUtil.getInstance().getSitesForAccount(accID, ServiceDeskUtil.getInstance().getUserId()).keySet().toArray();
            sites = new Long[oSites.length];
            System.arraycopy(oSites, 0, sites, 0, oSites.length);
            techMap = MSPDeskUtil.getInstance().getTechniciansForSites(Arrays.asList(sites),true);
        }
        // Technician ids are the map keys. Each one becomes {"id": "<id>"} as a string inside the
        // values of the search rule.
        Iterator itr = techMap.keySet().iterator();
        while(itr.hasNext()){
            JSONObject value = new JSONObject();
            value.put("id", itr.next().toString()); //No I18N
            valuesarray.put(value);
        }
        JSONObject listInfo = new JSONObject();
        JSONObject searchRule = new JSONObject();
        searchRule.put("field", "id"); //No I18N
        searchRule.put("values", valuesarray); //No I18N
        searchRule.put("condition", "in"); //No I18N
        // Each list call asks for two rows, so the loop makes one call per two technicians until
        // has_more_rows is false or the cap is passed.
        listInfo.put("row_count", 2); //No I18N
        listInfo.put("search_criteria", searchRule); //No I18N
        // The first call carries no start_index, so the list API's default start applies. Later
        // calls use the previous response's start_index plus its row_count: a page at start_index
        // 1 reporting row_count 2 sets the next start to 3, and the page that pushes the start
        // past 250 is the last one.
        do{
            APIRequest newRequest = SDPAPIUtil.invokeListAPICall("technician", listInfo, null, null, true, true); //No I18N
            // A null data payload counts as an empty page; list_info is still read from the result
            // for paging.
            JSONObject[] result = (newRequest.er.getData() != null ? (JSONObject[]) newRequest.er.getData() : new JSONObject[0]);
            hasMore = newRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info").optBoolean("has_more_rows"); //No I18N
            int startindex = newRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info").optInt("start_index"); //No I18N
            int rowCount = newRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info").optInt("row_count"); //No I18N
            for (int i = 0; i < result.length; i++) {
                JSONObject output = new JSONObject();
                output.put("technician", result[i]); //No I18N
                outputList.add(output);
            }
            startindex += rowCount;
            listInfo.put("start_index", startindex); //No I18N
          if(maxCount!=null && startindex > maxCount) {
                hasMore = false;
            }
        }while(hasMore);
        return outputList.toArray(new JSONObject[outputList.size()]);
    }

	/**
	 * Same wrapper pattern with a response named accountcontracts. The permission exception thrown
	 * by the helper ends up here as a failure message.
	 */
	public APIResult getAllContractsForAccount(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("accountcontracts");
        
        try {
            er.setData(getAllContractsForAccountArray(apiRequest.entityId));
            er.addMessages(em);
        } catch (Exception ex) {
            em.addFailure(ex);
            er.addMessages(em);
            logger.log(Level.SEVERE, ex.getMessage(),ex);
        }        
        return new APIResult(er);
    }
    
    /**
     * Builds the contracts payload for one account: a list call on accountcontract filtered by
     * account equal to the id, plus default-contract flags outside SCP licensing. Without
     * permission to view associated billing contracts it logs and throws SDPAPIException 4002.
     */
    private JSONObject getAllContractsForAccountArray(Long accountId) throws Exception {
         JSONObject returnJson  = new JSONObject();
        if(MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()){
            JSONObject searchRule = new JSONObject();
            searchRule.put("field", "account"); //No I18N
            searchRule.put("values", accountId);
            searchRule.put("condition", "eq"); //No I18N
            JSONArray fieldsReq = new JSONArray();
            fieldsReq.put("id"); //No I18N
            fieldsReq.put("contract_number"); //No I18N
            fieldsReq.put("name"); //No I18N
            fieldsReq.put("description"); //No I18N
            fieldsReq.put("is_active_contract"); //No I18N
            fieldsReq.put("serviceplan"); //No I18N
            // Date fields are requested only for SDAdmin users, so other roles get contracts
            // without start, expiry or closed dates.
            if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
             fieldsReq.put("start_date"); //No I18N
             fieldsReq.put("expiry_date"); //No I18N
              fieldsReq.put("closed_date"); //No I18N
            }  
            JSONObject list_info = new JSONObject();
            list_info.put("search_criteria", searchRule);
            list_info.put("fields_required", fieldsReq);
            APIRequest newRequest = SDPAPIUtil.invokeListAPICall("accountcontract", list_info, null, null, true, true); //No I18N
            JSONObject[] result = (newRequest.er.getData() != null ? (JSONObject[]) newRequest.er.getData() : new JSONObject[0]);
            // Under SCP licensing none of the default-contract keys are added. Otherwise
            // has_active_default_contract and is_contract_enabled are always present.
            if (!ServiceDeskUtil.isSCPLicense()) {
                returnJson.put("has_active_default_contract", MSPBillingUtil.getInstance().hasActiveDefaultContract(accountId)); //No I18N
                Long defaultContractId = MSPBillingUtil.getInstance().getDefaultContId(accountId);
                // is_contract_enabled reflects only whether a default contract id exists. An id of
                // 42 gives true with default_contract 42; no id gives false with a JSON null.
                if (defaultContractId != null) {
                    returnJson.put("is_contract_enabled", true);//No I18N
                    returnJson.put("default_contract", defaultContractId);//No I18N
                } else {
                    returnJson.put("is_contract_enabled", false);//No I18N
                    returnJson.put("default_contract", JSONObject.NULL);//No I18N
                }
                // default_contract is written first and then removed for non-admins, so only
                // SDAdmin sees the id while every role still sees is_contract_enabled.
                if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
                    returnJson.remove("default_contract");//No I18N
                }
            }
            List<JSONObject> outputList = new ArrayList<>();
            int resultLength = result.length;
            // Result records pass through in list order and end up under contracts_list.
            for (int i = 0; i < resultLength; i++) {
                JSONObject output = result[i];
                if(output.get("id") != null)
                {
                    Long.valueOf(output.optLong("id")); //No I18N
                    outputList.add(output);
                }
            }
            returnJson.put("contracts_list", outputList.toArray(new JSONObject[outputList.size()])); //No I18N
            return returnJson;
        }else{
           logger.log(Level.SEVERE, "User doesn't have permission to view Account Contracts");//No I18N
           throw new SDPAPIException("api.permission.failure",4002);//No I18N
        }
    }

    /**
     * Returns the account's sites under associated_sites; failures become messages on the
     * response.
     */
    public APIResult getAllSitesForAccount(APIRequest apiRequest) {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("associated_sites");
        
        try {
            // 250 is the start-index cap passed to the paging loop in getAccountSites.
            er.setData(getAccountSites(apiRequest.entityId,250));
            er.addMessages(em);
        } catch (Exception ex) {
            em.addFailure(ex);
            er.addMessages(em);
            logger.log(Level.SEVERE, ex.getMessage(),ex);
        }        
        return new APIResult(er);
    }
		

	/**
	 * Conf fields come back on a response named account. Exceptions from getConfFields are turned
	 * into failure messages, although the method still declares Exception.
	 */
	public APIResult getAllConfFieldsForAccount(APIRequest apiRequest) throws Exception
    {
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("account"); 
		try{
			er.setData(getConfFields(apiRequest));
			er.addMessages(em);
		}
		catch(Exception e)
		{
			em.addFailure(e);
			er.addMessages(em);
			logger.log(Level.SEVERE,"Exception when getting conf fields for Account", e.getMessage()); //No I18N
		}
		return new APIResult(er);
    }
    
	    /**
	     * With an entity id, this performs a GET on that account with conf_fields true and returns
	     * its data object. Without one, it runs a list call on accounts with the same input and
	     * returns the whole GET result JSON, so the two branches return differently shaped
	     * objects.
	     */
	    public JSONObject getConfFields(APIRequest apiRequest ) throws Exception {		
        JSONObject inputData = new JSONObject();
        inputData.put("conf_fields",true); //No I18N
        Long accID=apiRequest.entityId;
        JSONObject result = null;
        if(accID!=null){
            APIRequest newRequest = SDPAPIUtil.invokeAPICall("account", accID, EntityOperation.GET, inputData, null, true, null);
            result = (JSONObject) newRequest.er.getData();
        }
        else{
            APIRequest newRequest = SDPAPIUtil.invokeListAPICall("account", inputData, "accounts", null, true, false);
            result = newRequest.result.getResultJSON(EntityOperation.GET);
        }
	    return result;
	}
    
    /**
     * Same paging scheme as getAccountTechnicians, but over the site entity. Ids come from the
     * account's sites visible to the current user, latitude and longitude are added to the partial
     * field names, and each record is wrapped as {"site": record}.
     */
    private JSONObject[] getAccountSites(Long accID,Integer maxCount)throws Exception
    {
        logger.log(Level.FINE, "Inside get sites for account", accID);
        List<Field> partialFields = EntityFields.getPartialFields(Entity.getByName("site"));
        List<JSONObject> outputList = new ArrayList<>();
        JSONArray fieldsReq = new JSONArray();
        boolean hasMore = false;
        for (Field field : partialFields) {
            fieldsReq.put(field.getName());
        }
            fieldsReq.put("latitude"); //No I18N
            fieldsReq.put("longitude"); //No I18N

        JSONArray valuesarray = new JSONArray();
        Map siteMap = AccountUtil.getInstance().getSitesForAccount(accID, ServiceDeskUtil.getInstance().getUserId());
        Iterator itr = siteMap.keySet().iterator();
         while(itr.hasNext()){
            JSONObject value = new JSONObject();
            value.put("id", itr.next().toString()); //No I18N
            valuesarray.put(value);
         }

        JSONObject listInfo = new JSONObject();
        JSONObject searchRule = new JSONObject();
        searchRule.put("field", "id"); //No I18N
        searchRule.put("values", valuesarray); //No I18N
        searchRule.put("condition", "in"); //No I18N
        // With 200 rows a page and a cap of 250: a first page at start_index 1 reporting row_count
        // 200 moves the start to 201, which is not past 250, so a second page is fetched. That
        // page moves the start to 401 and ends the loop.
        listInfo.put("row_count", 200); //No I18N
        listInfo.put("search_criteria", searchRule); //No I18N
         do{
            APIRequest newRequest = SDPAPIUtil.invokeListAPICall("site", listInfo, null, null, true, true); //No I18N
            JSONObject[] result = (newRequest.er.getData() != null ? (JSONObject[]) newRequest.er.getData() : new JSONObject[0]);
            hasMore = newRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info").optBoolean("has_more_rows"); //No I18N
            int startindex = newRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info").optInt("start_index"); //No I18N
            int rowCount = newRequest.er.getResultJSON(EntityOperation.GET).optJSONObject("list_info").optInt("row_count"); //No I18N
            for (int i = 0; i < result.length; i++) {
                JSONObject output = new JSONObject();
                output.put("site", result[i]); //No I18N
                outputList.add(output);
            }
            startindex += rowCount;
            listInfo.put("start_index", startindex); //No I18N
          if(maxCount!=null && startindex > maxCount) {
                hasMore = false;
            }
            
        }while(hasMore);
        return outputList.toArray(new JSONObject[outputList.size()]);
    }

	 public APIResult getAllSoldProductsForAccount(APIRequest apiRequest) throws Exception {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("account");
        return new APIResult(er);
    }

    /**
     * Activates the given accounts. Bulk requests take ids from the input and single requests from
     * entityId. Validation and activation both run before any history is written, so an exception
     * from either skips history for every account.
     */
    public APIResult markAccountAsActiveOperation(APIRequest apiRequest) throws Exception {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("account");

        try{
            Long[] accountIds = null;
            if(apiRequest.isBulkOperation()){
                accountIds = apiRequest.inputData.getEntityIDs();
            }
            else if(apiRequest.entityId != null){
                accountIds = new Long[]{apiRequest.entityId};
            }
            // validateAccountIds receives the ids even when they are null; the null case is
            // reported afterwards as a not-specified failure message.
            AccountValidationUtil.getInstance().validateAccountIds(apiRequest.entity.getName(),accountIds);
            if(accountIds != null){
                performActivateOperation(apiRequest,accountIds);
            }
            else{
                em.addLocalizedMesasge(MessageType.FAILED, "sdp.msp.account.api.id.not.specified");
            }
            er.addMessages(em);
            // One history row is written per account id, each with a single diff of inactive going
            // from true to false.
            if(accountIds != null){
                Long parentAccId = null;
                boolean isSubAccCall = false;
                // Sub-account handling applies only under SCP licensing, when the request entity
                // is subaccount and has navigation info. The parent id then becomes the history
                // row's ORG_ID, and each sub-account id goes into SUBACCOUNTID.
                if(ServiceDeskUtil.isSCPLicense()){
                    if(apiRequest.entity != null && apiRequest.entity.getName().equals("subaccount") && apiRequest.navigationInfo != null) {
                            parentAccId = apiRequest.navigationInfo.getParentId();
                            isSubAccCall = true;
                    }
                }      
                ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
                fieldDiffArrayList.add(new FieldDiff("inactive",true,false));
                HashMap<String, Object> paramMap = new HashMap<>();
				if(isSubAccCall){
					paramMap.put("entityId",parentAccId);
					paramMap.put("module","subaccount");
					paramMap.put("convenience_operation","subaccount_mark_as_active");
				}
				else{
					paramMap.put("module","account");
					paramMap.put("convenience_operation","mark_as_active");
				}
                paramMap.put("operation", "edit");
				// The same paramMap and diff list are reused across accounts; each iteration
				// overwrites subAccId or entityId before the history row is built from the map.
				for(Long accId : accountIds){
					if(isSubAccCall){
						paramMap.put("subAccId",accId);
					}
					else{
						paramMap.put("entityId",accId);
					}
					populateAccountConvOpHistory(fieldDiffArrayList,null,paramMap);
				}
            }
        }
        catch(Exception e){
            em.addFailure(e);
            er.addMessages(em);
            logger.log(Level.SEVERE,e.getMessage(),e);
        }
        return new APIResult(er);
    }

    /**
     * Mirrors markAccountAsActiveOperation with the diff reversed (inactive from false to true)
     * and the mark_as_inactive operation names.
     */
    public APIResult markAccountAsInActiveOperation(APIRequest apiRequest) throws Exception {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("account");

        try{
            Long[] accountIds = null;
            if(apiRequest.isBulkOperation()){
                accountIds = apiRequest.inputData.getEntityIDs();
            }
            else if(apiRequest.entityId != null){
                accountIds = new Long[]{apiRequest.entityId};
            }
            AccountValidationUtil.getInstance().validateAccountIds(apiRequest.entity.getName(),accountIds);
            if(accountIds != null){
                // This two-argument call passes isArchive false, so inactivating and archiving
                // stay distinct in AccountUtil.
                performInActivateOperation(apiRequest,accountIds);
            }
            else{
                em.addLocalizedMesasge(MessageType.FAILED, "sdp.msp.account.api.id.not.specified");
            }
            er.addMessages(em);
            if(accountIds != null){
                Long parentAccId = null;
                boolean isSubAccCall = false;
                if(ServiceDeskUtil.isSCPLicense()){
                    if(apiRequest.entity != null && apiRequest.entity.getName().equals("subaccount") && apiRequest.navigationInfo != null) {
                            parentAccId = apiRequest.navigationInfo.getParentId();
                            isSubAccCall = true;
                    }
                }
                ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
                fieldDiffArrayList.add(new FieldDiff("inactive",false,true));
                HashMap<String, Object> paramMap = new HashMap<>();
				if(isSubAccCall){
					paramMap.put("entityId",parentAccId);
					paramMap.put("module","subaccount");
					paramMap.put("convenience_operation","subaccount_mark_as_inactive");
				}
				else{
					paramMap.put("module","account");
					paramMap.put("convenience_operation","mark_as_inactive");
				}
                paramMap.put("operation", "edit");
				for(Long accId : accountIds){
					if(isSubAccCall){
						paramMap.put("subAccId",accId);
					}
					else{
						paramMap.put("entityId",accId);
					}
					populateAccountConvOpHistory(fieldDiffArrayList,null,paramMap);
				}
            }
        }
        catch(Exception e){
            em.addFailure(e);
            er.addMessages(em);
            logger.log(Level.SEVERE,e.getMessage(),e);
        }
        return new APIResult(er);
    }

    protected void performInActivateOperation(APIRequest apiRequest,Long[] accountIds) throws Exception{
        performInActivateOperation(apiRequest,accountIds,false);
    }

    /**
     * Only archiveAccounts passes isArchive true.
     */
    protected void performInActivateOperation(APIRequest apiRequest,Long[] accountIds, boolean isArchive) throws Exception{
        AccountUtil.getInstance().markAccountAsInactive(accountIds,isArchive);
    }

    protected void performActivateOperation(APIRequest apiRequest,Long[] accountIds) throws Exception{
        AccountUtil.getInstance().markAccountAsActive(accountIds);
    }

    /**
     * Allowed only from the web client. Other callers get SDPAPIException 4007, thrown before the
     * try, so it propagates instead of becoming a failure message.
     */
    public APIResult getAllAccounts(APIRequest apiRequest) throws Exception {
        if(!apiRequest.isFromWebClient()){
            throw new SDPAPIException(4007);
        }
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("accounts");

        try{
            // Maps account id to name for the requesting user. Each entry becomes {"id", "name"}
            // with both values as strings, in the map's iteration order.
            Map accMap = AccountUtil.getInstance().getAllAccounts_ReadOnly(apiRequest.userId);
            JSONObject[] accArr = new JSONObject[accMap.size()];
			int count = 0;
            for(Object accEntry : accMap.entrySet()){
                Map.Entry entry = (Map.Entry)accEntry;
                JSONObject accJson = new JSONObject();
                accJson.put("id",entry.getKey().toString()); //No I18N
                accJson.put("name",entry.getValue().toString()); //No I18N
                accArr[count] = accJson;
				count++;
            }
            er.setData(accArr);
            er.addMessages(em);
        } catch (Exception ex) {
            em.addFailure(ex);
            er.addMessages(em);
            logger.log(Level.SEVERE,ex.getMessage(), ex);
        }
        return new APIResult(er);
    }

    /**
     * Has no try block, so an exception from AccountMergeUtil.merge or from the history write
     * propagates to the caller. A mergeStatus of "Success" yields a success message and one
     * history row on the parent account; any other status reports errorMsg and any attached
     * exception.
     */
    public APIResult mergeAccounts(APIRequest apiRequest) throws Exception{
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("account");
        HashMap<String,Object> mergeResultMap = AccountMergeUtil.getInstance().merge(apiRequest);
        String status = mergeResultMap.get("mergeStatus").toString();
        if("Success".equals(status)){
				em.addLocalizedMesasge(MessageType.SUCCESS,"sdp.msp.account.merge.success");
				er.addMessages(em);

            JSONArray accountIds = (JSONArray)mergeResultMap.get("child_account_ids");
            if(accountIds != null){
                // The verb follows the number of merged ids: one id gives "<names> is merged with
                // this account", and two or more give "are".
                String description = mergeResultMap.get("child_account_names").toString()+" "+(accountIds.length()>1?"are":"is")+ " merged with this account";
                HashMap<String, Object> paramMap = new HashMap<>();
                paramMap.put("entityId",mergeResultMap.get("parent_account_id"));
                paramMap.put("module","account");
                paramMap.put("operation", "edit");
                paramMap.put("convenience_operation","merge");
                paramMap.put("description",description);
                ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
                // The parent account's history records status moving from the localized Active
                // label to the localized Archived label.
                fieldDiffArrayList.add(new FieldDiff("status",SDPAPIUtil.getI18NString("sdp.msp.contract.status.active"),SDPAPIUtil.getI18NString("sdp.msp.admin.account.listview.archived")));
                populateAccountConvOpHistory(fieldDiffArrayList,null,paramMap);
            }
        }
        else{
            // errorMsg from the merge result is passed as a localized message key.
            em.addLocalizedMesasge(MessageType.FAILED,mergeResultMap.get("errorMsg").toString());
            Exception e = (Exception) mergeResultMap.get("exception");
            if(e != null){
                em.addFailure(e);
                logger.log(Level.SEVERE,e.getMessage(),e);
            }
            er.addMessages(em);
        }
        return new APIResult(er);

    }

	/**
	 * Delegates to AccountAPIUtil with the DCAssociation table and its ACCOUNTID column, and
	 * returns that result unchanged.
	 */
	public APIResult getAllDCUnmappedAccounts(APIRequest apiRequest) throws Exception
	{
		return  AccountAPIUtil.getInstance().getAllUnmappedAccounts("DCAssociation", "ACCOUNTID", "accounts");
	}

	/**
	 * Updates the account from the input's "account" object through the update API, but only for
	 * users holding SDAdmin. The 4002 exception for other users is thrown inside the try, so it is
	 * caught and returned as a failure message.
	 */
	public APIResult updateLoginWebURL(APIRequest apiRequest) throws Exception{
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("account");
		try
		{
			if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",apiRequest.userId)){
				HashMap transMap = new HashMap();
				transMap.put("is_from_update_login_web_url", "true"); //No I18N
				APIRequest updateRequest = SDPAPIUtil.invokeUpdateAPI("account", apiRequest.entityId, null, apiRequest.inputData.getInputJSON().getJSONObject("account"), apiRequest.userId, false, false, false, true,transMap, false, true);
				JSONObject response = updateRequest.er.getResultJSON(EntityOperation.UPDATE).getJSONObject("response_status");
				// When the nested update fails, only the first message text of its response_status
				// becomes the failure; any later messages are dropped.
				if (!SDPAPIUtil.isAPICallSuccessfull(updateRequest)) {
					JSONArray responseMessages = response.getJSONArray("messages");
					em.addFailure(new Exception(responseMessages.getJSONObject(0).getString("message")));
				}
				er.addMessages(em);
			} else {
				throw new SDPAPIException(4002);
			}
		}
		catch(Exception e){
			em.addFailure(e);
			er.addMessages(em);
			logger.log(Level.SEVERE,e.getMessage(),e);
		}
		return new APIResult(er);
	}

	/**
	 * Builds a UI summary for a positive account id. Null or non-positive ids get SDPAPIException
	 * 4007, and there is no try block, so exceptions from the lookups also propagate.
	 */
	public APIResult getAccountConfigForUI(APIRequest apiRequest) throws Exception{
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("account");
		Long accId = apiRequest.entityId;
		if(accId != null && accId > 0L){
			JSONObject returnObj = new JSONObject();
			Hashtable accMgrs = AccountUtil.getInstance().getAccManagersForAccount(accId);
			JSONArray accMgrsArr = new JSONArray();
			if(!accMgrs.isEmpty()){
				for(Object accMgrId : accMgrs.keySet()){
					JSONObject obj = new JSONObject();
					// Each manager's value is a list: index 0 is used as the name and index 2 as
					// the email id.
					ArrayList userDetails = (ArrayList) accMgrs.get(accMgrId);
					obj.put("userid", accMgrId); // No I18N
					obj.put("name", userDetails.get(0)); // No I18N
					obj.put("emailid", userDetails.get(2)); // No I18N
					String accMgrPhone = "";
					// The phone falls back from mobile number to contact number to "-", so
					// phone_no is never an empty string.
					accMgrPhone = ServiceDeskUtil.getInstance().getUserMobileNo((Long) accMgrId);
					if(accMgrPhone.isEmpty()){
						accMgrPhone = ServiceDeskUtil.getInstance().getUserContactNumber((Long)accMgrId);
					}
					if(accMgrPhone.isEmpty()){
						accMgrPhone = "-"; // No I18N
					}
					obj.put("phone_no",accMgrPhone);
					accMgrsArr.put(obj);
				}
			}
            returnObj.put("account_managers",accMgrsArr);

			// Asset counts are the sizes of the full asset collections for the IT and Non-IT
			// categories, each sent alongside that category's id.
			returnObj.put("IT_ASSET_COUNT",MSPAssetUtil.getInstance().getAllAssetsForAccount(accId,"IT").size()); // No I18N
			returnObj.put("IT_ASSET_CAT_ID",MSPAssetUtil.getInstance().getResourceCategoryId("IT")); // No I18N
            returnObj.put("NON_IT_ASSET_COUNT",MSPAssetUtil.getInstance().getAllAssetsForAccount(accId,"Non-IT").size()); // No I18N
            returnObj.put("NON_IT_ASSET_CAT_ID",MSPAssetUtil.getInstance().getResourceCategoryId("Non-IT")); // No I18N
			returnObj.put("REQUESTER_COUNT",AccountUtil.getInstance().getRequestersCountForAccount(accId)); // No I18N
			returnObj.put("TECHNICIAN_COUNT",AccountUtil.getInstance().getAccountTechs(new Long[]{accId},apiRequest.userId).size()); // No I18N
			// A negative count from the work order util is reported as 0; for example -1 becomes
			// 0. The same clamp applies to the problem and change counts below.
			int count = MSPWorkOrderUtil.getInstance().getPendingRequestsCount(accId);
			count = count < 0 ? 0 : count;
			returnObj.put("PENDING_REQUESTS_COUNT",count);
			count = MSPWorkOrderUtil.getInstance().getPendingProblemCount(accId);
			count = count < 0 ? 0 : count;
			returnObj.put("PENDING_PROBLEM_COUNT",count);
			count = MSPWorkOrderUtil.getInstance().getOpenChangesCount(accId);
			count = count < 0 ? 0 : count;
			returnObj.put("OPEN_CHANGES_COUNT",count);
			// os_name is the os.name system property of the server JVM, not of the client.
			returnObj.put("os_name",System.getProperty("os.name")); //No I18N
			returnObj.put("requesterCITypeId",CustomModuleUtil.getEntityID("user"));  //No I18N
			returnObj.put("request_view_id",CustomFilterUtil.getInstance().getFilterIDFromName("request","All_Pending")); //No I18N
			returnObj.put("change_view_id",CustomFilterUtil.getInstance().getFilterIDFromName("change","open_changes")); //No I18N
            er.setData(returnObj);
            er.addMessages(em);
		 }
		else{
            throw new SDPAPIException(4007);
        }
        return new APIResult(er);
    }

    /**
     * Assigns solutions to accounts. With the global SOLUTION/TOPICGROUP setting on, solution ids
     * are derived from topic groups instead of taken from the input: -2 among solution_ids clears
     * all topic-group and solution mappings of the accounts, -1 clears topic-group mappings and
     * uses -1 as the only group, and otherwise topic_group_ids is used. With the setting off,
     * solution_ids go straight to updateSolutionUGS.
     */
    public APIResult assignSolutionsToAccount(APIRequest apiRequest) throws Exception{
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("account");

        // Both keys are required, because getJSONArray throws when a key is missing or is not an
        // array.
        ArrayList<Long> accList = convertJSONArrayToLongList(apiRequest.inputData.getInputJSON().getJSONArray("account_ids"));
        ArrayList<Long> solList = convertJSONArrayToLongList(apiRequest.inputData.getInputJSON().getJSONArray("solution_ids"));

        if(ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("SOLUTION","TOPICGROUP")) {
            ArrayList<Long> topicGrpList = new ArrayList<Long>();
            // -2 is checked before -1, so a list holding both takes the clearing branch. In that
            // branch topicGrpList stays empty, so solList ends up empty as well.
            if(solList.contains(-2l)){
                Criteria delcrit = new Criteria(Column.getColumn("TopicGroupAccountMapping","ACCOUNTID"), accList.toArray(), QueryConstants.IN);
                ResourcesUtil.getInstance().delete(delcrit);
                delcrit = new Criteria(Column.getColumn("SolutionAccountMapping","ACCOUNTID"), accList.toArray(), QueryConstants.IN);
                ResourcesUtil.getInstance().delete(delcrit); 
            } else if(solList.contains(-1l)){
                Criteria delCrit = new Criteria(Column.getColumn("TopicGroupAccountMapping","ACCOUNTID"), accList.toArray(), QueryConstants.IN);
                ResourcesUtil.getInstance().delete(delCrit);
                topicGrpList.add(-1l);
            }else{
                topicGrpList = convertJSONArrayToLongList(apiRequest.inputData.getInputJSON().getJSONArray("topic_group_ids"));
                boolean fromDetailsPage = false;

                if(apiRequest.inputData.getInputJSON().has("fromDetailsPage")){
                    fromDetailsPage = apiRequest.inputData.getInputJSON().getBoolean("fromDetailsPage");
                }

                // Only the details-page path removes stale mappings, and only for the first
                // account in account_ids. Other calls only add mappings.
                if(fromDetailsPage) {
                    //Update from account details page
                    Long accountId = accList.get(0);
                    HashMap topicGroups = MSPTopicUtil.getInstance().getTopicGroupsForAccount(accountId);

                    if (!topicGroups.isEmpty()) {
                        // keySet is a view of the returned HashMap, so removing the selected ids
                        // leaves the groups that were mapped before but are no longer selected.
                        // For example, mapped {1,2,3} with selected [2,4] leaves {1,3}.
                        Set oldTopicGroups = topicGroups.keySet();

                        for (Long tgId : topicGrpList) {
                            oldTopicGroups.remove(tgId);
                        }

                        // All solution mappings of the account are deleted before the topic-group
                        // mappings are trimmed; solList is rebuilt below from the selected groups.
                        Criteria delCrit = new Criteria(Column.getColumn("SolutionAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL);
                        ResourcesUtil.getInstance().delete(delCrit);

                        delCrit = new Criteria(Column.getColumn("TopicGroupAccountMapping", "TOPICGROUPID"), oldTopicGroups.toArray(), QueryConstants.IN);
                        delCrit = delCrit.and(new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));

                        ResourcesUtil.getInstance().delete(delCrit);
                    }
                }
            }
            //TopicGroup based solution assignment
            solList = new ArrayList<Long>();
            // Every topic's solutions are merged into solList without duplicates, because
            // removeAll drops already collected ids before addAll. For example, topic solutions
            // [5,6] then [6,7] give [5,6,7].
            if(!topicGrpList.isEmpty()) {
                for (Long topicGroupId : topicGrpList) {
                    //Fetch and store all topic solutions
                    ArrayList<Long> topics = MSPTopicUtil.getInstance().getTopicsFromGroup(topicGroupId);
                    for (Long topic : topics) {
                        ArrayList<Long> topicSols = MSPTopicUtil.getInstance().getSolutionsForTopic(topic);
                        topicSols.removeAll(solList);
                        solList.addAll(topicSols);
                    }
                    // Only accounts not already mapped to the group get new
                    // TopicGroupAccountMapping rows, so repeating the call adds no duplicates. A
                    // null list from the util means no account is mapped yet.
                    ArrayList<Long> tempAccounts = new ArrayList<Long>(accList);
                    ArrayList<Long> tgAccs = MSPTopicUtil.getInstance().getAccountsForTopicGroup(topicGroupId);
                    if (tgAccs != null) {
                        tempAccounts.removeAll(tgAccs);
                    }

                    //update topic group to account mapping
                    if (!tempAccounts.isEmpty()) {
                        DataObject topicGroupMappingDO = ResourcesUtil.getInstance().constructDataObject();
                        for (Long acc : tempAccounts) {
                            Row accMappingRow = new Row("TopicGroupAccountMapping");
                            accMappingRow.set("TOPICGROUPID", topicGroupId);
                            accMappingRow.set("ACCOUNTID", acc);

                            topicGroupMappingDO.addRow(accMappingRow);
                        }
                        // All new rows for one topic group are persisted in a single add call.
                        ResourcesUtil.getInstance().add(topicGroupMappingDO);
                    }
                }
            }
        }

        // Runs on every path, including the cleared case where solList is empty.
        MSPUserGroupUtil.getInstance().updateSolutionUGS(accList, solList);
        er.addMessages(em);
        return new APIResult(er);
    }

    /**
     * Maps notification display names to keys and updates their status for the listed accounts.
     * account_ids, notif_names, global and mode are all required; the JSON getters throw when any
     * of them is missing.
     */
    public APIResult assignNotificationsToAccount(APIRequest apiRequest) throws Exception{
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("account");
        JSONArray accIds = apiRequest.inputData.getInputJSON().getJSONArray("account_ids");
        JSONArray notifNames = apiRequest.inputData.getInputJSON().getJSONArray("notif_names");

        HashMap<String, String> notifyHash = MSPDefaultConfigAction.NOTIFYHASH;
        // reverseMap turns NOTIFYHASH around so that display names look up keys; a name with no
        // entry leaves null in notNames.
        TreeMap<String, String> revNotifyHash = (TreeMap<String,String>) ServiceDeskUtil.getInstance().reverseMap(notifyHash);
        String[] notNames = new String[notifNames.length()];
        for(int i=0; i<notifNames.length();i++){
        	notNames[i] = revNotifyHash.get(notifNames.getString(i));
        }
        boolean isGlobal = apiRequest.inputData.getInputJSON().getBoolean("global");
        String mode = apiRequest.inputData.getInputJSON().getString("mode");
        //update notif status here
        String task = null;
        // getJSONArray returns an array or throws, so this condition holds whenever it is reached
        // and task depends on mode alone. "onlyenable" gives globalassociate, "both" gives
        // bulkassociate, and any other mode leaves task null.
        if(isGlobal || accIds!=null) {
            if (mode.equals("onlyenable")) {
                task = "globalassociate";
            } else if (mode.equals("both")) {
                task = "bulkassociate";
            }
        }
        MSPDeskUtil.getInstance().updateNotificationStatus(notNames, UserAPIUtil.getInstance().convertJSONArrayToList(accIds).toArray(),task);
        er.addMessages(em);
        return new APIResult(er);
    }

    /**
     * Archives through performInActivateOperation with isArchive true, then writes one history row
     * per account with a status diff from the Active label to the Archived label. Unlike the
     * inactivate path, there is no sub-account handling here.
     */
    public APIResult archiveAccounts(APIRequest apiRequest) throws Exception {
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("account");

        try{
            Long[] accountIds = null;
            if(apiRequest.isBulkOperation()){
                accountIds = apiRequest.inputData.getEntityIDs();
            }
            else if(apiRequest.entityId != null){
                accountIds = new Long[]{apiRequest.entityId};
            }
            AccountValidationUtil.getInstance().validateAccountIds(apiRequest.entity.getName(),accountIds);
            if(accountIds != null){
                performInActivateOperation(apiRequest,accountIds,true);
            }
            else{
                em.addLocalizedMesasge(MessageType.FAILED, "sdp.msp.account.api.id.not.specified");
            }
            er.addMessages(em);
            if(accountIds != null){
                for (Long accId : accountIds) {
                    // A fresh map and diff list are built for each account, so no values carry
                    // over between history rows.
                    HashMap<String, Object> paramMap = new HashMap<>();
                    ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();
                    paramMap.put("entityId", accId);
                    paramMap.put("module","account");
                    paramMap.put("operation", "edit");
                    paramMap.put("convenience_operation","archive");
                    fieldDiffArrayList.add(new FieldDiff("status",SDPAPIUtil.getI18NString("sdp.msp.contract.status.active"),SDPAPIUtil.getI18NString("sdp.msp.admin.account.listview.archived")));
                    populateAccountConvOpHistory(fieldDiffArrayList, null, paramMap);
                }
            }
        }
        catch(Exception e){
            em.addFailure(e);
            er.addMessages(em);
            logger.log(Level.SEVERE,e.getMessage(),e);
        }
        return new APIResult(er);
    }

    /**
     * Lists unmapped customers from MSPDCAPIChannel when isDCConfigured(true) returns true.
     * Otherwise it adds a failure carrying the error code looked up for ER_DC_NOT_REACHABLE and
     * leaves the data unset.
     */
    public APIResult getAllDCUnmappedCustomers(APIRequest apiRequest) throws Exception{
        EntityMessages em = new EntityMessages();
        EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("accounts");

        try{
            boolean isDCReachable = DCBundlingUtil.getInstance().isDCConfigured(true);
            if(isDCReachable){
                HashMap<Long, String> unMappedCustomer = MSPDCAPIChannel.getInstance().getUnMappedCustomer();
                // The array is sized from the map and filled in map order; an empty map yields an
                // empty array, not null. Ids stay Long here, whereas getAllAccounts sends strings.
                JSONObject[] accArr = new JSONObject[unMappedCustomer.size()];
                int count = 0;
                if(!unMappedCustomer.isEmpty()){
                    for (Map.Entry<Long, String> entry : unMappedCustomer.entrySet())
                    {
                        JSONObject accJson = new JSONObject();
                        accJson.put("id",entry.getKey()); //No I18N
                        accJson.put("name",entry.getValue()); //No I18N
                        accArr[count] = accJson;
                        count++;
                    }
                }

                er.setData(accArr);
                er.addMessages(em);
            }else{
                em.addFailure(new SDPAPIException("UEM Product is not reachable.",ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_DC_NOT_REACHABLE")));
                logger.log(Level.SEVERE,"Exception in getAllDCUnmappedCustomers : UEM Product is not reachable.");
                er.addMessages(em);
            }
        }
        catch(Exception e){
            em.addFailure(e);
            er.addMessages(em);
            logger.log(Level.SEVERE,e.getMessage(),e);
        }
        return new APIResult(er);
    }

    /**
     * Each element is turned into a string and then parsed, so both 12 and "12" give 12L.
     * Non-numeric elements throw NumberFormatException, and an empty array yields an empty list.
     */
    private ArrayList<Long> convertJSONArrayToLongList(JSONArray jArray){

        ArrayList<Long> toReturn = new ArrayList<Long>();
        if(!jArray.isEmpty()) {
            for (int i = 0; i < jArray.length(); i++) {
                toReturn.add(Long.valueOf(jArray.get(i).toString()));
            }
        }
        return toReturn;
    }

    /**
     * Writes one AccountHistory row from paraMap: convenience_operation, entityId as ORG_ID,
     * optional subAccId and description, and optional userId. Diff rows go into the same data
     * object, and everything is persisted in one ResourcesUtil.add call. Failures are logged and
     * rethrown, so the calling operation reports them.
     */
    private void populateAccountConvOpHistory(List<FieldDiff> historyDiffValues, EntityBeanObject entityJson,Map<String, Object> paraMap) throws Exception{
		try {
            DataObject dataObject = DataAccessUtil.getInstance().constructDataObject();
            Row historyRow = new Row("AccountHistory");
			historyRow.set("OPERATION",paraMap.get("convenience_operation")); // No I18N
			// The owner falls back from paraMap userId to the current user, and to 1 when there is
			// no current user. Callers in this class never pass userId.
			historyRow.set("OPERATIONOWNERID",paraMap.get("userId") != null ? paraMap.get("userId") : (ServiceDeskUtil.getInstance().getUserId() == null ? 1L : ServiceDeskUtil.getInstance().getUserId())); //No I18N
			historyRow.set("OPERATIONTIME", getCurrentDateTime()); //No I18N
			historyRow.set("ORG_ID", paraMap.get("entityId")); //No I18N
			if(paraMap.containsKey("subAccId")){
				historyRow.set("SUBACCOUNTID", paraMap.get("subAccId")); //No I18N
			}
			if(paraMap.containsKey("description")){
				historyRow.set("DESCRIPTION", paraMap.get("description")); //No I18N
			}
            dataObject.addRow(historyRow);
            // The entity and dataObject entries are null for every caller here; all of them pass
            // operation "edit", and that branch does not read them.
            if(historyDiffValues!=null){
                fillAccountConvOpHistoryDiffRow((Entity)paraMap.get("entity"),historyDiffValues,dataObject,(DataObject)paraMap.get("dataObject"),historyRow,paraMap);
            }
            ResourcesUtil.getInstance().add(dataObject);
        } catch(Exception exception){
            logger.log(Level.SEVERE, "Unexpected error occurred in populating admin audit history", exception);//No I18N
            throw exception;
        }
    }

    /**
     * For operations containing "edit", writes one AccountHistoryDiff row per FieldDiff, setting
     * only the non-null old and new values. Other operations write a single diff row based on
     * ORG_NAME from oldDO's AccountDefinition row. An add records that name, or currentValue, as
     * the current value; any other operation records it, or previousValue, as the previous value.
     */
    private void fillAccountConvOpHistoryDiffRow(Entity entity,List<FieldDiff> historyDiffValues, DataObject newDO, DataObject oldDO, Row historyRow, Map<String, Object> paraMap) throws Exception {
		String module = (String)paraMap.get("module");
		String operation = (String)paraMap.get("operation");
		if(operation.contains("edit")){
			if(historyDiffValues == null || historyDiffValues.isEmpty()){
				return;
			}
			for (FieldDiff fieldDiff : historyDiffValues) {
				Row diffRow = new Row("AccountHistoryDiff");
				Object oldVal = fieldDiff.getOldValue();
				Object newVal = fieldDiff.getNewValue();
				if(oldVal != null){
					diffRow.set("PREV_VALUE", oldVal); //No I18N
				}
				if(newVal != null){
					diffRow.set("CURRENT_VALUE", newVal); //No I18N
				}
				diffRow.set("COLUMNNAME",fieldDiff.getFieldOrColName());
				// Diff rows are linked by copying HISTORYID from a history row that is not yet
				// persisted. Both rows sit in the same data object and are added together.
				diffRow.set("HISTORYID", historyRow.get("HISTORYID")); //No I18N
				newDO.addRow(diffRow);
			}
		}
		else{
			Row historyDiffRow = new Row("AccountHistoryDiff");
			historyDiffRow.set("HISTORYID", historyRow.get("HISTORYID")); //No I18N
			Row newRow = oldDO.getRow("AccountDefinition"); //No I18N
			String nameFieldValue = (String) newRow.get("ORG_NAME"); //No I18N
			if(operation.contains("add")){
				historyDiffRow.set("CURRENT_VALUE", (nameFieldValue != null ? nameFieldValue : paraMap.get("currentValue"))); //No I18N
			}
			else{
				// With deletedColumnName, the row records that column's removal and rewrites the
				// parent row's operation to edit. Without it, the module name is the column and
				// the account name is the previous value.
				String deletedColumnValue = (String)paraMap.get("deletedColumnName");
				if(deletedColumnValue == null){
					historyDiffRow.set("COLUMNNAME",module); //No I18N
					historyDiffRow.set("PREV_VALUE", (nameFieldValue != null ? nameFieldValue : paraMap.get("previousValue"))); //No I18N
				}
				else{
					historyDiffRow.set("COLUMNNAME",deletedColumnValue); //No I18N
					historyRow.set("OPERATION", "edit"); //No I18N
					historyDiffRow.set("PREV_VALUE", paraMap.get("previousValue")); //No I18N
				}
				historyDiffRow.set("CURRENT_VALUE", paraMap.get("currentValue")); //No I18N
			}
			newDO.addRow(historyDiffRow);
		}
    }
    
    /**
     * Milliseconds since the epoch, stored as the history row's OPERATIONTIME.
     */
    private long getCurrentDateTime(){
        Date date = new Date();
        return date.getTime();
    }

	/**
	 * Writes user audit entries only for successful calls. The action is the convenience operation
	 * name without a leading underscore ("_archive" becomes "archive"), and the module is the
	 * localized display name of the entity.
	 */
	public void handleUserAuditHistoryForAccountOperations(APIRequest apiRequest, APIResult apiResult) throws Exception {
        if(SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
            String actionName = apiRequest.convenienceOperationName;
            if(actionName.startsWith("_")){
                actionName = actionName.substring(1);
            }
            JSONObject userAuditObject = new JSONObject();
            userAuditObject.put("module",SDPAPIUtil.getI18NString(apiRequest.entity.getDisplayKey()));
            userAuditObject.put("action",actionName);
            userAuditObject.put("userId",apiRequest.userId);
            // Bulk requests log one entry per id; the same JSON object is reused, with module_id
            // overwritten before each log call.
            if(apiRequest.isBulkOperation()){
                Long[] entityIds = apiRequest.inputData.getEntityIDs();
                for(Long entityId : entityIds){
                    userAuditObject.put("module_id",entityId);
                    UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
                }
            }
            else{
                userAuditObject.put("module_id",apiRequest.entityId);
                UserAuditUtil.getInstance().addUserAuditLogs(userAuditObject, null);
            }
        }
    }
    
}
