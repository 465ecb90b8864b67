/*
 * Handles account contract entities. A request arriving through a field named attachments also
 * needs permission to view associated billing contracts. Allowed-value lookups are joined to
 * ServicePlan so each offered contract comes with its service plan columns.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountContractHandler extends DefaultEntityHandler {

	public AccountContractHandler(Entity entity) {
		super(entity);
	}
	
	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest)
			throws Exception {
		// The extra check applies only when the referring field is named attachments; without that
		// permission the method returns false before the default role check runs.
		if(info.referringField != null && "attachments".equals(info.referringField.getName())) {
			if (!MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract()) {
				return false;
			}
		}
		return super.isAuthorized(info, definedRoles, eob, apiRequest);
	}
	
	@Override
	protected SelectQuery getSelectQueryForAllowedValues(Entity referringEntity, Field referringField, Long referringEntityId, JSONObject params, APIRequest apiRequest) throws Exception
	{
		SelectQuery sq = super.getSelectQueryForAllowedValues(referringEntity,referringField,referringEntityId, params, apiRequest);
		// Being an inner join, it drops contracts with no matching service plan from the allowed
		// values.
		sq.addJoin(new Join("AccountContract","ServicePlan",new String[] {"SERVICEPLANID"}, new String[] {"SERVICEPLANID"},Join.INNER_JOIN));
		sq.addSelectColumn(Column.getColumn("ServicePlan", "*"));
		return sq; 
	}
	
	protected String[] getFieldsForAllowedValues()
	{
		return new String[]{"id","contractname", "serviceplan", "roundoffvalue", "currency","isactivecontract"};
	}
	
	
	
}
