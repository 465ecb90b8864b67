/*
 * Adds account-group handling for request templates in front of the account mapping flow. When the
 * request carries associated_account_groups, it maps the template to those groups. It then
 * rewrites a copy of the request's base map so the value field expresses the groups' accounts. The
 * inherited flow runs with that rebuilt wrapper installed in the thread-local map, and the
 * original is restored afterwards. Without groups, it clears group mappings on update and runs the
 * inherited flow on the unchanged request.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.mspdesk.util.MSPAccountGroupUtil;
import com.adventnet.mspdesk.util.MSPTemplateAccountGroupUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.framework.util.SDFormUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.HashMap;
import java.util.stream.Stream;

import org.json.JSONArray;

public class TemplateAccountGroupDataHandler extends TemplateAccountDataHandler{
	
	@Override
	protected void handleOperation(DataObject dobj, DataRow dataRow, Row row, String operation) throws Exception{
		String insertValueStr=dataRow.getForEach();
		String globalCheckBox = dataRow.getGlobalCheckBox();
		// Removes the six-character prefix unconditionally, giving the parameter name that is
		// overwritten in the base map below.
		insertValueStr = insertValueStr.substring(6,insertValueStr.length());	
		String entityName = "request_template";
		MSPTemplateAccountGroupUtil templateAgUtil = MSPTemplateAccountGroupUtil.getInstance(entityName);
		MSPAGMappingUtil mspAGUtil = MSPAGMappingUtil.getInstance(entityName);
		MSPAccountGroupUtil agUtil = MSPAccountGroupUtil.getInstance();
		HashMap thdResources = MSPThreadLocal.get();
		SDRequestWrapper req = (SDRequestWrapper)thdResources.get("17");
		String accountGroups = req.getParameter("associated_account_groups");
		// An empty list "[]" counts as no groups.
		if((accountGroups != null && !"[]".equals(accountGroups))) {
			accountGroups = accountGroups.replaceAll("\\[","").replaceAll("\\]","");
			String[] accountGroupsIds = accountGroups.split(",");
			templateAgUtil.mapEntityToAccountGroup(dobj, accountGroupsIds, entityName, "update".equals(operation));
			Object baseObj = req.getBaseObj();
			// If the base object is not a HashMap, the inherited flow is not run for this row.
			if (baseObj instanceof HashMap) {
				try {
					HashMap newBaseObj = (HashMap)baseObj;
					// Group ids must be numeric, since Long.valueOf throws on anything else.
					Long[] accGroupsIds = Stream.of(accountGroupsIds).map(Long::valueOf).toArray(Long[]::new);
					// Setting the field to the separator means no per-account rows are created
					// unless the branch below replaces it with account ids.
					newBaseObj.put(insertValueStr, dataRow.getSeperator());
					if(agUtil.isContainsAllAccAgs(accGroupsIds)) {
						newBaseObj.put(globalCheckBox, Boolean.TRUE);
					}
					else if(dataRow.getTableName().equals("ServiceTempAccMapping") || mspAGUtil.isSkipAGCriteria()) {
						Long[] accIds = agUtil.getAccountIdsOfAccountGroups(accGroupsIds);
						JSONArray accIdsArray = Stream.of(accIds).collect(JSONArray::new, JSONArray::put, JSONArray::putAll );
						newBaseObj.put(insertValueStr, accIdsArray);
					}
					SDRequestWrapper reqWrapper = SDFormUtil.getInstance().loadMapToRequestWrapper(newBaseObj, false);
					// A shallow copy is installed so the original map stays untouched and can be
					// put back in the finally block, even if the inherited flow throws. Meanwhile
					// the create and update hooks read key "17" and see the rebuilt wrapper.
					HashMap newResources = (HashMap) thdResources.clone();
					newResources.put("17",reqWrapper);
					MSPThreadLocal.set(newResources);
					super.handleOperation(dobj, dataRow, row, operation);
				} finally {
					MSPThreadLocal.set(thdResources);// setting old request wrapper in thread Local
				}
			}
		} else {
			if("update".equals(operation)) {
				templateAgUtil.deleteAccountGroupMapping(dobj, entityName);
			}
			super.handleOperation(dobj, dataRow, row, operation);
		}
		
	}

}
