/*
 * Adds a referring_accounts operation to the site handler and passes every other operation to the
 * parent. The operation takes the sites SiteUtil returns for the requested site and finds the
 * accounts mapped to any of them. Each account is returned as an id and name pair, with optional
 * paging and sorting from the list info. Any failure while building the list is recorded as a
 * failure message on the response instead of being thrown.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOrRelationshipResponse;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.EntityMessages;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPSiteEntityHandler extends SiteEntityHandler {
	
	private static Logger logger = Logger.getLogger(MSPSiteEntityHandler.class.getName());
	
	public MSPSiteEntityHandler(Entity entity) {
		super(entity);
	}

	@Override
	public APIResult handleOperation(APIRequest apiRequest) throws Exception {
		String operation = apiRequest.convenienceOperationName;
		// The operation is chosen by the convenience operation name, not by the HTTP operation.
		if ("referring_accounts".equals(operation)) {
			return getReferringAccounts(apiRequest);
		}
		return super.handleOperation(apiRequest);
	}
	
	private APIResult getReferringAccounts(APIRequest apiRequest){
		EntityMessages em = new EntityMessages();
		EntityOrRelationshipResponse er = new EntityOrRelationshipResponse("referring_accounts");
		// Exceptions are logged here and not rethrown; the result is built from er with the failure.
		try{
			er.setData(getReferringAccountsArray(apiRequest));
			er.addMessages(em);
		}catch(Exception ex){
			em.addFailure(ex);
			er.addMessages(em);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		}		
		return new APIResult(er);
	}
	
	private JSONObject[] getReferringAccountsArray(APIRequest apiRequest) throws Exception{
		{
			Long siteId = apiRequest.entityId;
			List<JSONObject> outputList =new ArrayList<>();
			if(siteId!=null)
			{
				JSONObject inputJSON = apiRequest.inputData != null ? apiRequest.inputData.getInputJSON() : null;
				// JSONObject.NULL.equals is also true for a plain null, so missing input data or a
				// missing input JSON raises 4001.
				if(JSONObject.NULL.equals(inputJSON))
				{
					throw new SDPAPIException(4001);
				}
				// A site id of 0 is passed to getSitesForConfig as null.
				if(siteId==0)
				{
					siteId=null;
				}
				ArrayList sites = SiteUtil.getInstance().getSitesForConfig(5, "refer", siteId);
				SelectQuery query = new SelectQueryImpl(Table.getTable("AccountDefinition"));
				// The inner join keeps only accounts whose ORG_ID appears as ACCOUNTID in a
				// mapping row whose SITEID is one of the returned sites.
				query.addJoin(new Join("AccountDefinition", "AccountSiteMapping", new String [] {"ORG_ID"}, new String [] {"ACCOUNTID"}, Join.INNER_JOIN));
				query.addSelectColumn(Column.getColumn("AccountDefinition",  "ORG_ID"));
				query.addSelectColumn(Column.getColumn("AccountDefinition",  "ORG_NAME"));
				query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
				query.setCriteria(new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), sites.toArray(), QueryConstants.IN));
				
				// inputData is non-null here, because a null inputData would already have raised
				// 4001 above.
				ListInfo listInfo = apiRequest.inputData.getListInfo();
				
				if(listInfo != null)
				{
					int row_count = listInfo.getRowCount();
					int start_index = listInfo.getStartIndex();
					query.setRange(new Range( start_index, row_count));

					String sort_field = listInfo.getSortField();
					// Only "id" and "name" add a sort, and it is always ascending on ORG_ID or
					// ORG_NAME. Any other sort field leaves the query unsorted.
					if (sort_field != null && !sort_field.equals("") && (sort_field.equals("id") || sort_field.equals("name"))) {
						if(sort_field.equals("name"))
						{
							query.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_NAME"),true));
						}
						else
						{
							query.addSortColumn(new SortColumn(Column.getColumn("AccountDefinition", "ORG_ID"),true));
						}
	
					}
				}
				else
				{
					// Without list info, the query falls back to a range of ten rows starting at
					// index 1.
					query.setRange(new Range(1, 10));
				}
				DataObject dobj=DataAccessUtil.getInstance().get(query);
				// Each AccountDefinition row becomes an object with id and name as strings. An
				// empty or missing result yields an empty array, not an error.
				if(dobj != null && !dobj.isEmpty() && dobj.containsTable("AccountDefinition"))
				{
					Iterator rows = dobj.getRows("AccountDefinition");
					while(rows.hasNext())
					{
						Row accRow=(Row) rows.next();
						JSONObject json=new JSONObject();
						json.put("id",accRow.get("ORG_ID").toString());
						json.put("name",accRow.get("ORG_NAME").toString());
						outputList.add(json);
					}
				}
				return outputList.toArray(new JSONObject[outputList.size()]);
			}
			else
			{
				// A request without an entity id fails with 4007.
				throw new SDPAPIException(4007);
			}	
		}
	}
}
