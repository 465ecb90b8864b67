/*
 * Makes categories account-aware on top of the parent category handler. On create and edit, the
 * parent builds the data object first, and then any CategoryAccountMapping rows are dropped when
 * the input marks the category for all accounts. On read, all_accounts is derived from whether the
 * data object holds the mapping table. A filter on associated_accounts is widened so that it also
 * matches categories that have no account mapping.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.Iterator;

import org.json.JSONObject;

public class MSPCategoryHandler extends CategoryHandler {
	
	public MSPCategoryHandler(Entity e) {
		super (e);
	}

	@Override
	protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
		// The parent must run first so that dobj already holds the rows built from the input,
		// including any mapping rows that handleCategAccMapping may then remove.
		DataObject dobj = super.convertToDO(apiRequest);
		handleCategAccMapping(apiRequest, dobj);
		return dobj;
	}
	
	@Override
	protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
		super.updateDOForEdit(apiRequest, dobj);
		handleCategAccMapping(apiRequest, dobj);
	}
	
	/**
	 * Rows are only ever removed here, and only when all_accounts is true, so a category saved for
	 * all accounts ends up with no account mappings.
	 */
	private void handleCategAccMapping(APIRequest apiRequest, DataObject dobj) throws Exception {
		JSONObject inputData = apiRequest.inputData.getInputJSON();
		if (inputData != null && inputData.has("category")) {
			
			JSONObject categData = inputData.getJSONObject("category");
			
			// A missing all_accounts counts as false, so an update that sends category without it
			// leaves the account mappings in dobj as they are.
			boolean isAllAcc = categData.optBoolean("all_accounts", false);			
			
			if (isAllAcc && dobj.containsTable("CategoryAccountMapping")) {
				Iterator iter = dobj.getRows("CategoryAccountMapping");
				while(iter.hasNext()) {
					Row categRow = (Row) iter.next();
					dobj.deleteRow(categRow);
				}				
			}
		}
	}
	
	@Override
	public EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
		EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
		
		// No stored flag is read: a data object that contains the CategoryAccountMapping table
		// reports all_accounts as false, and one without it reports true.
		if (dobj.containsTable("CategoryAccountMapping")) {
			bean.put("all_accounts", false);			
		}
		else {
			bean.put("all_accounts", true);
		}		
		return bean;
	}


	@Override
	protected Criteria getCriteriaForField(Field field, Object val, int comparator) throws Exception {
		Criteria crit = super.getCriteriaForField(field, val, comparator);
		
		// The subquery left-joins categories to their mappings and keeps those whose ACCOUNTID is
		// null, which are the categories with no mapping row. ORing it in means a filter on
		// associated_accounts also returns categories open to every account.
		if ("associated_accounts".equals(field.getName())) {
			
			SelectQuery accmappingQuery = new SelectQueryImpl(Table.getTable("CategoryDefinition"));			
			Join join3 = new Join("CategoryDefinition","CategoryAccountMapping", new String[]{"CATEGORYID"}, new String[]{"CATEGORYID"}, Join.LEFT_JOIN);
			accmappingQuery.addJoin(join3);				
			accmappingQuery.addSelectColumn(Column.getColumn("CategoryDefinition", "CATEGORYID"));				
			// With the LEFT_JOIN above, ACCOUNTID comes back null only for a category that has no
			// CategoryAccountMapping row.
			Criteria nullaccountCriteria =  new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null, QueryConstants.EQUAL);				
			accmappingQuery.setCriteria(nullaccountCriteria);
			DerivedColumn categIdColumn = new DerivedColumn("CATEGORYID", accmappingQuery);
			Criteria accMappingcrit = new Criteria(Column.getColumn("CategoryDefinition", "CATEGORYID"), categIdColumn, QueryConstants.IN);				
			crit = crit.or(accMappingcrit);
		}		
		return crit;
	}
}
