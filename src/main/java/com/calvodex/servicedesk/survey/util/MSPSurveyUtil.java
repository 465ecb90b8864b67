package com.calvodex.servicedesk.survey.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The values the survey's criteria and filters offer per account: the accounts with their sites, and support groups. */
public class MSPSurveyUtil {

	private static MSPSurveyUtil mspSurveyUtil = null;

	public static synchronized MSPSurveyUtil getInstance() {
		if (mspSurveyUtil == null) {
			mspSurveyUtil = new MSPSurveyUtil();
		}
		return mspSurveyUtil;
	}

	/** [{id, name, sites: [{id, name}]}] of the accounts. */
	public JSONArray getMSPCriteriaValues(Long[] accountIds) throws Exception {
		JSONArray values = new JSONArray();
		for (Long accountId : accountIds) {
			values.put(new JSONObject().put("id", accountId).put("name", AccountUtil.getInstance().getAccountName(accountId))
					.put("sites", toJSON(AccountUtil.getInstance().getSitesForAccount(accountId))));
		}
		return values;
	}

	/** [{id, name}] of the support groups of the accounts (null: all groups). */
	public JSONArray getSurveyFilterQueues(Long[] accountIds) throws Exception {
		return toJSON(MSPDeskUtil.getInstance().getQueueListForAccounts(accountIds, null, null, null, null));
	}

	private static JSONArray toJSON(Map map) {
		JSONArray list = new JSONArray();
		for (Object entry : map.entrySet()) {
			list.put(new JSONObject().put("id", ((Map.Entry) entry).getKey()).put("name", ((Map.Entry) entry).getValue()));
		}
		return list;
	}
}
