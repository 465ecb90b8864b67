/*
 * Adds account mapping to category handling. On create and edit, the parent builds the data object
 * first, and then an all_accounts flag in the input can clear its CategoryAccountMapping rows. On
 * read, all_accounts is reported from whether that table is present in the data object. For
 * allowed values and the associated_accounts filter, the criteria are narrowed or widened with a
 * subquery over CategoryDefinition left-joined to CategoryAccountMapping. In that join, a null
 * ACCOUNTID means the category has no mapping row.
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
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.setup.util.MSPCSIUtil;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;

import org.json.JSONObject;

public class MSPCategoryHandler extends CategoryHandler 
{

    public MSPCategoryHandler(Entity entity) 
    {
        super(entity);
    }
    
    @Override
    protected DataObject convertToDO(APIRequest apiRequest) throws Exception
    {
        DataObject dobj =super.convertToDO(apiRequest);
        // handleCategAccMapping edits the data object the parent returned, so it must run after
        // super.convertToDO.
        handleCategAccMapping(apiRequest,dobj);
        return dobj;
    }
    
    @Override
    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        super.updateDOForEdit(apiRequest, dobj);
        // Same order as on create: the parent applies the edit first, then mapping rows may be
        // removed from the updated data object.
        handleCategAccMapping(apiRequest,dobj);
    }
    
    /**
     * A missing all_accounts flag counts as false. When true, every CategoryAccountMapping row in
     * the data object is deleted, with no criteria, so the category is not tied to any account.
     * When false or missing, existing rows are kept.
     */
    private void handleCategAccMapping(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        JSONObject inputData = apiRequest.inputData.getInputJSON();
        if(inputData != null && inputData.has("category"))
        {
            JSONObject categData = inputData.getJSONObject("category");
            boolean isAllAcc =  categData.optBoolean("all_accounts", false);
            if(isAllAcc && dobj.containsTable("CategoryAccountMapping"))
            {
                dobj.deleteRows("CategoryAccountMapping", (Criteria) null);
            }
        }
    }
    
    @Override
    public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception
    {
        EntityBeanObject  bean =  super.convertToJSON(apiRequest, dobj);
        // all_accounts is the reverse of the mapping table's presence. A category mapped to two
        // accounts reads false, and a category with no mapping rows reads true.
        if(dobj.containsTable("CategoryAccountMapping")){
            bean.put("all_accounts",false);
        } else {
            bean.put("all_accounts",true);
        }
        return bean;
    }
    
    @Override
    protected Criteria getBaseCriteriaForAllowedValues(Criteria crit, Entity referringEntity, Field referringField, Long referringEntityId,
            Object thisEntityData, Object currentValueInDB, ArrayList<Join> joins, APIRequest apiRequest) throws Exception
    {
        Criteria baseCrit =super.getBaseCriteriaForAllowedValues(crit, referringEntity, referringField, referringEntityId, thisEntityData, currentValueInDB, joins, apiRequest);
        Long accountID = AccountThreadLocal.getAccountId();
        Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        // MSPCSIUtil decides from the user and the thread's account whether the account
        // restriction applies. When it does not, the parent's criteria are returned unchanged.
        boolean isAccountRestrction  = MSPCSIUtil.getInstance().applyAccountRestrictionForCSIAllowedValues(userId,accountID);
        if (isAccountRestrction)
        {
            // The user's accounts are copied into a list and turned into an array below, because
            // that array is the value of the IN criterion.
            ArrayList userAccounts = new ArrayList(AccountUtil.getInstance().getUserAccounts_ReadOnly(userId));
            SelectQuery accmappingQuery = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
            Join join3 = new Join("CategoryDefinition", "CategoryAccountMapping", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, Join.LEFT_JOIN);
            accmappingQuery.addJoin(join3); 
            accmappingQuery.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            // Allowed ACCOUNTID values are null (no mapping row) or any of the user's accounts.
            // For example, with user accounts {5, 7}, a category mapped to 5 passes, one mapped
            // only to 9 is left out, and an unmapped one passes.
            Criteria accountCriteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"),
                    null, Criteria.EQUAL);
            accountCriteria = accountCriteria.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"),
                    userAccounts.toArray(), Criteria.IN));
            accmappingQuery.setCriteria(accountCriteria);
            DerivedColumn categIdColumn = new DerivedColumn("CATEGORYID", accmappingQuery);
            // The outer criterion keeps only the CategoryDefinition rows whose CATEGORYID the
            // subquery returned.
            Criteria accMappingcrit = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), categIdColumn, Criteria.IN);
            // The account condition is ANDed onto the parent's criteria. If the parent returned
            // null, it is used alone.
            if(baseCrit != null)
            {
                baseCrit = baseCrit.and(accMappingcrit);
            }
            else
            {
                baseCrit = accMappingcrit ;
            }
        }
        return baseCrit;
    }
    
    @Override
    protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception
    {
        Criteria crit = super.getCriteriaForField(field, val,comparator);
        // For an associated_accounts filter, the parent's criterion is widened with OR to take in
        // categories with no account mapping. A filter on account 5 therefore matches categories
        // mapped to 5 and also unmapped ones.
        if("associated_accounts".equals(field.getName()))
        {
            
            SelectQuery accmappingQuery = new SelectQueryImpl(Table.getTable("CategoryDefinition"));
            Join join3 = new Join("CategoryDefinition", "CategoryAccountMapping", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, Join.LEFT_JOIN);
            accmappingQuery.addJoin(join3); 
            accmappingQuery.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));
            Criteria nullaccountCriteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"),
                    null, Criteria.EQUAL);
            accmappingQuery.setCriteria(nullaccountCriteria);
            DerivedColumn categIdColumn = new DerivedColumn("CATEGORYID", accmappingQuery);
            Criteria accMappingcrit = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), categIdColumn, Criteria.IN);
            crit = crit.or(accMappingcrit);
        }
        return crit;
    }

}
