/*
 * Adds account and contract behaviour to work order handling. It denies access through an
 * accountcontract reference and marks in the JSON output whether a request contract applies.
 * List-view filters on AccountDefinition are mapped to the account_ table alias, and the account
 * and contract mapping tables are joined to new queries. Consumed contract units are removed
 * before an internal direct delete. The allowed values of assets and service_category are narrowed
 * or widened by account, site and search criteria. History for worklog_additional_cost_items child
 * records is switched on, with its own column naming.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPBillingUtilStub;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.InputData;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.Rule;
import com.calvodex.sdpod.v3api.rule.RuleParser;
import com.calvodex.sdpod.v3api.rulevalidator.EntityRuleValidator;
import com.calvodex.sdpod.v3api.utils.workorder.MSPWorkOrderAPIUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;
import com.calvodex.servicedesk.workorder.util.WorkOrderTransientObject;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPWorkOrderHandler extends WorkOrderHandler 
{
    
    private static Logger logger = Logger.getLogger(MSPWorkOrderHandler.class.getName());
    
    public MSPWorkOrderHandler(Entity entity) 
    {
        super(entity);
    }
    
    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception
    {
        // When the work order is reached through a referring field named accountcontract, access
        // is refused before any role check runs.
        if(info.referringField!= null && "accountcontract".equals(info.referringField.getName()))
        {
           return false; 
        }
        return super.isAuthorized(info, definedRoles, eob, apiRequest);
    }
     
    
   @Override
   protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
       MSPWorkOrder woBean = (MSPWorkOrder) super.convertToJSON(apiRequest, dobj);
       Long workOrderAccountId = woBean.getAccountID();
       Long workOrderId = woBean.getWorkOrderID();
       // The flag starts false. It turns true only when the account has a last work order id other
       // than -1 and this work order's id is greater. For example, with a last id of 120, work
       // order 125 gets true and work order 100 stays false.
       woBean.setIsRequestContractApplicable(false);
       if (workOrderId != null && workOrderAccountId != null) {
           Long lastAccountWorkOrderId = MSPBillingUtil.getInstance().getLastAccountWorkOrderId(workOrderAccountId);
           if (lastAccountWorkOrderId != -1 && workOrderId > lastAccountWorkOrderId) {
               woBean.setIsRequestContractApplicable(true);
           }
       }
       return woBean;
   }
     
    @Override
    public Criteria getModifiedCriteria(SelectQuery listViewSQ, Criteria simpleCriteria, SelectQuery customViewSQ, JSONArray filterFields) throws Exception {
        Criteria crit = null ;
        Column criteriaColumn = simpleCriteria.getColumn();
        int comparator = simpleCriteria.getComparator();
        Object value = simpleCriteria.getValue();
        
        String tableAlias = criteriaColumn.getTableAlias();
        String columnName = criteriaColumn.getColumnName();
        // The alias on the filter column is resolved to a real table name through the custom view
        // query.
        String tableName = customViewSQ.getTableNameForTableAlias(tableAlias);

        if (tableName.equals("AccountDefinition")) // Related filter is enabled only for the account column.
        {
            filterFields.put("account");
            // The criterion is rebuilt on the alias account_AccountDefinition with the same
            // column, value and comparator. A filter on NAME thus targets
            // account_AccountDefinition.NAME, and "account" is recorded in filterFields.
            String referencedTableName = "account_"+tableName;
            crit = new Criteria(Column.getColumn(referencedTableName, columnName), value, comparator, false);
        }
        else 
        {
            crit = super.getModifiedCriteria(listViewSQ, simpleCriteria, customViewSQ, filterFields);
        }
        return crit;
    }
    
    @Override
    protected void addDefaultJoinsForNewQuery(WorkOrderTransientObject woTransObj)
    {
        super.addDefaultJoinsForNewQuery(woTransObj);
        // Both mapping tables are added after the parent's default joins, so each new work order
        // query can reach account and contract columns.
        woTransObj.addJoinTables("WorkOrderAccountMapping");
        woTransObj.addJoinTables("WorkorderToContract");
        
    }
    
    @Override
    protected Criteria getCriteriaForTrashEntities(boolean excludeTrashCriteria)
    {
       // Only a true argument can change. Under the UNAPPROVED list filter it becomes false, and a
       // false argument is passed to super as given.
       if(excludeTrashCriteria)
       {
           InputData input = APIContext.getAPIRequest().inputData;
           if (input != null && input.listInfoObj != null &&  "UNAPPROVED".equals(input.listInfoObj.getFilterName()))
           {
               excludeTrashCriteria = false;
           }
       }
       return super.getCriteriaForTrashEntities(excludeTrashCriteria);
    }
    
    @Override
    protected void handleDelete(DataObject entityDO,APIRequest apiRequest,EntityBeanObject entityJSON) throws DataAccessException,Exception
    {
        Long woID = apiRequest.entityId;
        WorkOrderTransientObject woTransObj = MSPWorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        boolean isInternalDirectDelete = woTransObj.getIsInternalScheduleDirectDelete();
        //To remove consumed units directly by using query.
        if(isInternalDirectDelete && entityDO.containsTable("WorkorderToContract")){
            MSPBillingUtil.getInstance().removeConsumedUnitsForRequest(woID,  MSPBillingUtilStub.ActionOnWorkOrder.DELETE);
        }
        super.handleDelete(entityDO, apiRequest, entityJSON);
    }

    @Override 
    protected boolean includeChildFields(Field f, Field childfield, InputData inputData){
        // The "for" value of the input opens extra child fields. For business-rule field_update
        // forms, it adds contractname under accountcontract. For criteria forms, it adds requester
        // status and is_point_of_contact, and account country. Any other combination is left to
        // the parent. This override can only add fields.
        if(inputData != null && inputData.getInputJSON() != null && inputData.getInputJSON().has("for")){
            String forParam = inputData.getInputJSON().optString("for");
            if("incident_request_business_rule.field_update".equals(forParam) || "service_request_business_rule.field_update".equals(forParam)){
                if("accountcontract".equals(f.getName()) && "contractname".equals(childfield.getName())){
                    return true;
                }
            }
            else if("incident_request_business_rule.criteria".equals(forParam) || "service_request_business_rule.criteria".equals(forParam)){
                if("requester".equals(f.getName()) && ("status".equals(childfield.getName()) || "is_point_of_contact".equals(childfield.getName()))){
                    return true; 
                }
                else if("account".equals(f.getName()) && "country".equals(childfield.getName())){
                    return true;
                }
            }
        }
        return super.includeChildFields(f, childfield, inputData);
    } 
    
    @Override 
    protected Criteria modifyCriteriaForReferEntityAllowedValues(Criteria baseCrit ,Entity referEnt,Long referringEntityId,Field referringField,JSONObject referEntJSON,ArrayList<Long> currentValueInDB,APIRequest apiRequest) throws Exception
    {
        Criteria returnCrit = super.modifyCriteriaForReferEntityAllowedValues(baseCrit,referEnt,referringEntityId,referringField,referEntJSON,currentValueInDB,apiRequest);
        // Only the assets and service_category referring fields are changed here. Every other
        // field gets the parent's criteria.
        String refname = referringField.getName();
        if(refname.equalsIgnoreCase("assets"))
        {
            Criteria userCriteria = null;
            // Only for a requester (neither system user nor technician) doing GET while
            // SHOWWSOFREQINSS is off. Assets are limited to the requester's site unless
            // View_All_Sites is set or the user holds both roles. In that case they are limited
            // to the site's account.
            if(!ServiceDeskUtil.getInstance().getSystemUser().equals(apiRequest.userId) && !HdServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId))
            {
                boolean defaultConfigVal = (Boolean) HdServiceDeskUtil.getInstance().getDefaultConfigValue("SHOWWSOFREQINSS");
                if(!defaultConfigVal && apiRequest.operation.equals(EntityOperation.GET))
                {
                    Long siteID = ServiceDeskUtil.getInstance().getRequesterSite(apiRequest.userId);
                    if(!ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("Requester_WOAssetView", "View_All_Sites") && (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager") || !ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS", apiRequest.userId)))
                    {
                        userCriteria = new Criteria(Column.getColumn("Resources","SITEID"),siteID,Criteria.EQUAL);
                    }
                    else
                    {
                        Long accId = AccountUtil.getInstance().getAccountForSite(siteID);
                        userCriteria = new Criteria(Column.getColumn("AccountSiteMapping","ACCOUNTID"),accId,Criteria.EQUAL);
                    }
                    
                }
            }            
            
            // The user criterion is ANDed onto the parent's criteria. It is used alone when the
            // parent gave none, and when it is null the parent's criteria stay as they are.
            if(returnCrit != null)
            {
                returnCrit = userCriteria == null ? returnCrit: returnCrit.and(userCriteria);
            }
            else
            {
                if(userCriteria != null)
                {
                    returnCrit = userCriteria;
                }
            }

            // When list info is present, the ADD/UPDATE branch below is skipped. Without a
            // search_criteria entry, the method falls through to the final return with the
            // criteria built so far.
            if(apiRequest.inputData.listInfoObj != null)
            {
                JSONObject listInfo = apiRequest.inputData.listInfoObj.getListInfo();
                if (listInfo.has("search_criteria"))
                {
                    Long accountId = null;
                    JSONArray searchCriteria = new JSONArray();
                    // search_criteria may be an array or a single object. A single object is
                    // wrapped in a new array so that both shapes are scanned the same way.
                    if (listInfo.get("search_criteria") instanceof JSONArray)
                    {
                        searchCriteria = (JSONArray) listInfo.get("search_criteria");
                    }
                    else if (listInfo.get("search_criteria") instanceof JSONObject)
                    {
                        searchCriteria.put((JSONObject) listInfo.get("search_criteria"));
                    }
                    // Only the first account.id criterion is taken out. Its value is parsed as a
                    // Long, and the entry is removed from the array whether or not parsing
                    // succeeds. A non-numeric value is logged and leaves accountId null.
                    for (int i = 0; i < searchCriteria.length(); i++)
                    {
                        JSONObject crit = searchCriteria.getJSONObject(i);
                        if ("account.id".equals(crit.get("field")))// No I18N
                        {
                            try
                            {
                                accountId = new Long((String) crit.get("value"));
                            }
                            catch (NumberFormatException nfe)
                            {
                                logger.log(Level.INFO, "Exception while trying to convert string to lonf serch criteria account id {0}", nfe.getMessage());
                            }
                            searchCriteria.remove(i);
                            break;
                        }
                    }

                    // The remaining criteria become the search rule, so account.id is not also
                    // applied as an ordinary field search.
                    Rule searchRule = RuleParser.getRule(searchCriteria, new EntityRuleValidator(referEnt, null));
                    apiRequest.inputData.listInfoObj.setSearchRule(searchRule);
                    // With account 12, the result becomes (current criteria AND ACCOUNTID = 12) OR
                    // (shared-asset criteria for 12 AND baseCrit). The current criteria alone
                    // stand in for the first part when they are null.
                    if (accountId != null)
                    {
                        if (returnCrit == null)
                        {
                            returnCrit = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, Criteria.EQUAL);
                        }
                        else
                        {
                            returnCrit = returnCrit.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, Criteria.EQUAL));
                        }
                        returnCrit = returnCrit.or(MSPDeskUtil.getInstance().getShareAssetCriteria(accountId, "Resources").and(baseCrit));

                    }
                    // This branch returns at once and skips the final return below.
                    return returnCrit;
                }
            }
            else if (apiRequest.operation.equals(EntityOperation.ADD) || apiRequest.operation.equals(EntityOperation.UPDATE)) 
            {
                // On ADD or UPDATE, the site comes from the request's site object. When that is
                // absent, it comes from the stored bean in authInfo, which lets an edit that
                // leaves the site unchanged still resolve an account.
                JSONObject inputData = apiRequest.inputData.getInputJSON().getJSONObject("request");
                JSONArray assets = inputData.has("assets") ? inputData.getJSONArray("assets"): new JSONArray();
                Long siteId = inputData.has("site") ? inputData.getJSONObject("site").getLong("id") : null;
                if(siteId == null && apiRequest.authInfo.oldBean != null)
                {
                    siteId = apiRequest.authInfo.oldBean.has("site") ? apiRequest.authInfo.oldBean.getJSONObject("site").getLong("id") : null;
                }       
                if (siteId != null)
                {
                    Long accountId = MSPFactory.getAccountUtil().getAccountForSite(siteId);
                    // When the site's account is not the MSP organization, its shared assets
                    // (limited by baseCrit) are ORed in, which widens the allowed values beyond
                    // the criteria built so far.
                    if (!AccountUtil.getInstance().isMSPOrganization(accountId)) 
                    {
                        Criteria shareAssetCriteria = MSPDeskUtil.getInstance().getShareAssetCriteria(accountId,"CI");
                        shareAssetCriteria = shareAssetCriteria.and(baseCrit);
                        returnCrit = returnCrit == null ? shareAssetCriteria : returnCrit.or(shareAssetCriteria);
                    }
                }
            } 
        }
        else if(refname.equalsIgnoreCase("service_category")){
            Long accountId = AccountThreadLocal.getAccountId();
            // The thread's account and the request user decide whether service categories are
            // limited by account. When no limit applies, the criteria pass through unchanged.
            boolean isAccountRestrction  = MSPWorkOrderAPIUtil.getInstance().restrictAccountOnServiceCategoryInRequestAllowedValues(apiRequest.userId,accountId);
            if (isAccountRestrction)
            {
                // Services whose templates are mapped to no account or to the allowed accounts.
                SelectQueryImpl derivedColumnsql = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
                derivedColumnsql.addSelectColumn(Column.getColumn("ServiceDefinition", "SERVICEID"));
                derivedColumnsql.addJoin(new Join("ServiceDefinition", "RequestTemplate_List",new String[]{"SERVICEID"},new String[]{"PARENT_SERVICE"}, Join.INNER_JOIN));
                derivedColumnsql.addJoin(new Join("RequestTemplate_List", "ServiceTempAccMapping",new String[]{"TEMPLATEID"},new String[]{"TEMPLATEID"}, Join.LEFT_JOIN));
                Criteria accountCriteria = new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"),null, Criteria.EQUAL);
                // A non-null, non-zero thread account is matched directly. Zero or null falls back
                // to every account of the current user. For example, account 0 with user accounts
                // {3, 4} gives ACCOUNTID null OR IN (3, 4).
                if(accountId != null && !Long.valueOf(0).equals(accountId))
                {
                    accountCriteria = accountCriteria.or(new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"),accountId, Criteria.EQUAL)); 
                }
                else
                {
                    ArrayList userAccounts = new ArrayList(AccountUtil.getInstance().getUserAccounts_ReadOnly(ServiceDeskUtil.getInstance().getUserId()));
                    accountCriteria = accountCriteria.or(new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"),userAccounts.toArray(), Criteria.IN));
                }
                derivedColumnsql.setCriteria(accountCriteria);               
                DerivedColumn serviceIDColumn = new DerivedColumn("SERVICEID",derivedColumnsql);
                Criteria accMappingcrit = new Criteria(Column.getColumn("ServiceDefinition", "SERVICEID"), serviceIDColumn, Criteria.IN);
                // The service subquery condition is ANDed onto the existing criteria, or used
                // alone when there are none.
                if(returnCrit != null)
                {
                    returnCrit = returnCrit.and(accMappingcrit);
                }
                else
                {
                    returnCrit = accMappingcrit;
                }
            }
        }
        return returnCrit;
    }

    @Override
    protected List<FieldDiff> getHistoryDiffValuesForChildOperation(Entity entityObj, EntityBeanObject partialObj, DataObject childDO) throws Exception {
        if("worklog_additional_cost_items".equals(entityObj.getName()))
        {
            // For worklog_additional_cost_items, the id is dropped from the partial bean before
            // the parent computes the history diff.
            partialObj.remove("id");
        }
        return super.getHistoryDiffValuesForChildOperation(entityObj, partialObj, childDO);
    }

    @Override
    public String getColumnNameForHistoryDiff(Field field) 
    {
        String columnName = field.getColumnName();
        String entityName = field.getEntity().getName();
        if("worklog_additional_cost_items".equals(entityName))
        {
            // The column name is capitalised: the first character is upper case and the rest lower
            // case. For example, UNIT_COST becomes Unit_cost.
            columnName = columnName.substring(0, 1).toUpperCase()+columnName.substring(1).toLowerCase();
            return columnName;
        }
        return super.getColumnNameForHistoryDiff(field);
    }
    
    @Override
    protected boolean isHistoryNeededForMSPChilds(Entity childEntity) 
    {
        // History is always recorded for worklog_additional_cost_items children, and the parent
        // decides for all other child entities.
        if(childEntity.getName().equals("worklog_additional_cost_items"))
        {
            return true;
        }
        return super.isHistoryNeededForMSPChilds(childEntity) ;
    }

    
}
