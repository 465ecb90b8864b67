/*
 * Looks up account groups and their accounts from the AccountGroupsDefinition and
 * AccountGroupsAccountMapping tables. Three lookups keep their results in MSPCacheUtil, each under
 * its own key and registered against AccountGroupsDefinition: the non-deleted groups, the groups
 * flagged ALL_ACCOUNTS, and the full API JSON of those flagged groups. getGlobalAGs builds on
 * getAllAccountAGs and then fetches each group through the v3 account_groups GET API. getInstance
 * hands out one shared instance.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAccountGroupUtil {
	protected static final Logger LOGGER = Logger.getLogger(MSPAccountGroupUtil.class.getName());
	private static MSPAccountGroupUtil mspAccountGroupUtilInstance = null;

	public static MSPAccountGroupUtil getInstance() throws Exception {
		if (mspAccountGroupUtilInstance == null) {
			mspAccountGroupUtilInstance = new MSPAccountGroupUtil();
		}
		return mspAccountGroupUtilInstance;
	}

	/**
	 * Collects the ACCOUNTID of every mapping row whose GROUPID is in the given array and keeps
	 * only the first occurrence of each id. An account in both group 1 and group 2 appears once,
	 * and no matching rows gives an empty array.
	 */
	public Long[] getAccountIdsOfAccountGroups(Long[] accGroupIDStrArray) throws Exception {
		List<Long> acountIds = new ArrayList<>();
		DataObject ugDO = DataAccessUtil.getInstance().get("AccountGroupsAccountMapping",
				new Criteria(Column.getColumn("AccountGroupsAccountMapping", "GROUPID"), accGroupIDStrArray, Criteria.IN));
		Iterator<Long> iter = ugDO.get("AccountGroupsAccountMapping", "ACCOUNTID");
		while (iter.hasNext()) {
			Long acountId = iter.next();
			if (!acountIds.contains(acountId)) {
				acountIds.add(acountId);
			}
		}
		Long[] acountIdsArray = new Long[acountIds.size()];
		return acountIds.toArray(acountIdsArray);
	}
	
	/**
	 * Returns true as soon as any one of the given ids is a group flagged ALL_ACCOUNTS, not only
	 * when all of them are. For ids {5, 9} where only 9 is flagged, it returns TRUE; an empty
	 * array returns FALSE.
	 */
	public Boolean isContainsAllAccAgs(Long[] accountGroupsIds) throws Exception {
		Map<Long, String> allAccAgs = getAllAccountAGs();
		for (Long agId : accountGroupsIds) {
			if(allAccAgs.containsKey(agId)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	public Map<Long,String> getAllAccountGroups(Boolean isClone) throws Exception{
		List<String> tableNames = new ArrayList<>();
		tableNames.add("AccountGroupsDefinition");
		
		Map<Long,String> accountGroups = (Map<Long,String>) MSPCacheUtil.getFromCache("ALL_ACCOUNT_GROUP", tableNames, isClone);
		Criteria crit;
		// On a cache miss, loads the groups with ISDELETED false and caches them. It then reads
		// them back through getFromCache so the isClone flag also applies to the map it returns.
		// Collectors.toMap throws on a duplicate GROUPID or a null GROUPNAME.
		if (accountGroups==null) {
			crit = new Criteria(Column.getColumn("AccountGroupsDefinition", "ISDELETED"),false, Criteria.EQUAL);
			DataObject accountGroupDobj = DataAccessUtil.getInstance().get("AccountGroupsDefinition",crit);
			Map<Long,String> agMap = accountGroupDobj.getRowsAsStream("AccountGroupsDefinition").collect(Collectors.toMap(row -> row.getLong("GROUPID"), row -> row.getString("GROUPNAME")));
			MSPCacheUtil.addToCache("ALL_ACCOUNT_GROUP", agMap, tableNames);
			accountGroups = (Map<Long,String>) MSPCacheUtil.getFromCache("ALL_ACCOUNT_GROUP", tableNames, isClone);
		}
		return accountGroups;
	}
	
	public Map<Long,String> getAllAccountAGs() throws Exception{
		Map<Long,String> allAccountAGs = (Map<Long,String>) MSPCacheUtil.getFromCache("ALL_ACCOUNT_AG");
		// Follows the same load-and-cache pattern but selects groups whose ALL_ACCOUNTS flag is
		// true. The freshly built map is returned directly instead of being read back from the
		// cache.
		if (allAccountAGs == null) {
			DataObject accountGroupDobj = DataAccessUtil.getInstance().get("AccountGroupsDefinition", new Criteria(Column.getColumn("AccountGroupsDefinition", "ALL_ACCOUNTS"), true, Criteria.EQUAL));
			allAccountAGs = accountGroupDobj.getRowsAsStream("AccountGroupsDefinition").collect(Collectors.toMap(row -> row.getLong("GROUPID"), row -> row.getString("GROUPNAME")));
			List<String> tableNames = new ArrayList<>();
			tableNames.add("AccountGroupsDefinition");
			MSPCacheUtil.addToCache("ALL_ACCOUNT_AG", allAccountAGs, tableNames);
		}
		return allAccountAGs;
	}

	public JSONArray getGlobalAGs() throws Exception {
		JSONArray accountGroups = (JSONArray) MSPCacheUtil.getFromCache("GLOBAL_AGS");
		if (accountGroups == null) {
			accountGroups = new JSONArray();
			Map<Long, String> globalAgs = MSPAccountGroupUtil.getInstance().getAllAccountAGs();
			// A group whose API fetch does not succeed comes back as an empty object and is left
			// out of the cached array.
			for(Long agId : globalAgs.keySet()) {
				JSONObject agBean = getAccountGroupForRequestWF(agId);
				if(!agBean.isEmpty()) {
					accountGroups.put(agBean);
				}
			}
			List<String> tableNames = new ArrayList<>();
			tableNames.add("AccountGroupsDefinition");
			MSPCacheUtil.addToCache("GLOBAL_AGS", accountGroups, tableNames);
		}
		return accountGroups;
	}
	/**
	 * Returns the account_group object of a successful v3 GET, or an empty JSONObject for any
	 * other final status. getGlobalAGs uses the empty object as its signal to skip the group.
	 */
	private JSONObject getAccountGroupForRequestWF(Long agId) throws Exception {
		APIRequest req = SDPAPIUtil.invokeGetAPI("account_group", agId, null, "/api/v3/account_groups", null, true, true, false, null);
        if (req.er.getFinalStatus() == MessageType.SUCCESS) {
            return req.er.getResultJSON(EntityOperation.GET).getJSONObject("account_group");
        }
        return new JSONObject();
	}
}
