package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Service-template helpers: who may approve for an account (its technicians and its requesters; account 0: all technicians). */
public class MSPServiceTemplateUtil {

	private static MSPServiceTemplateUtil mspServiceTemplateUtil = null;

	public static synchronized MSPServiceTemplateUtil getInstance() {
		if (mspServiceTemplateUtil == null) {
			mspServiceTemplateUtil = new MSPServiceTemplateUtil();
		}
		return mspServiceTemplateUtil;
	}

	/** [{id, name}] of the approvers of the account. */
	public JSONArray getAccountApprovers(Long accountId) throws Exception {
		Map<Long, String> approvers = new LinkedHashMap<Long, String>();
		if (accountId == null || accountId == 0L) {
			approvers.putAll(ServiceDeskUtil.getInstance().getAllTechnician());
		} else {
			add(approvers, "TechnicianAccountMapping", "TECHNICIANID", accountId);
			add(approvers, "RequesterAccountMapping", "USERID", accountId);
		}
		JSONArray users = new JSONArray();
		for (Map.Entry<Long, String> approver : approvers.entrySet()) {
			users.put(new JSONObject().put("id", String.valueOf(approver.getKey())).put("name", approver.getValue()));
		}
		return users;
	}

	private static void add(Map<Long, String> approvers, String table, String userColumn, Long accountId) throws Exception {
		Iterator rows = DataAccess.get(table, new Criteria(Column.getColumn(table, "ACCOUNTID"), accountId, Criteria.EQUAL)).getRows(table);
		while (rows.hasNext()) {
			Long userId = (Long) ((Row) rows.next()).get(userColumn);
			approvers.put(userId, ServiceDeskUtil.getInstance().getUserName(userId));
		}
	}
}
