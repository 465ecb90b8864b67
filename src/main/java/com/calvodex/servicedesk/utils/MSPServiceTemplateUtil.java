/*
 * Lists the users who may approve for accounts, and reads the approvers stored for a stage of a
 * service template. The single-account form collects the technicians and requesters mapped to the
 * account, or every technician when there is no account, into an insertion-ordered map and returns
 * it as a JSON array. The multi-account form rereads that array for each account and adds each
 * user's e-mail. Stage approvers come from one mapping row, whose comma-separated text is split
 * into trimmed ids.
 */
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

	/**
	 * Creates the one shared instance on first use; synchronized so that two first callers cannot
	 * each build one.
	 */
	public static synchronized MSPServiceTemplateUtil getInstance() {
		if (mspServiceTemplateUtil == null) {
			mspServiceTemplateUtil = new MSPServiceTemplateUtil();
		}
		return mspServiceTemplateUtil;
	}

	/** [{id, name}] of the approvers of the account. */
	public JSONArray getAccountApprovers(Long accountId) throws Exception {
		// A user mapped both as technician and as requester, such as id 5, stays a single entry at
		// the position where it was first added.
		Map<Long, String> approvers = new LinkedHashMap<Long, String>();
		// Both null and 0 mean no particular account.
		if (accountId == null || accountId == 0L) {
			approvers.putAll(ServiceDeskUtil.getInstance().getAllTechnician());
		} else {
			add(approvers, "TechnicianAccountMapping", "TECHNICIANID", accountId);
			add(approvers, "RequesterAccountMapping", "USERID", accountId);
		}
		JSONArray users = new JSONArray();
		for (Map.Entry<Long, String> approver : approvers.entrySet()) {
			// Ids go out as text, which the array overload parses back with Long.valueOf.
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

	/** The approvers of any of the accounts: user id (as text) to {NAME, EMAIL}. */
	public Map<String, Map> getAccountApprovers(Long[] accountIds) throws Exception {
		Map<String, Map> approvers = new LinkedHashMap<String, Map>();
		for (Long accountId : accountIds) {
			// When a later account lists a user already seen, it overwrites that user's details,
			// but the user keeps the position of the first account.
			JSONArray users = getAccountApprovers(accountId);
			for (int i = 0; i < users.length(); i++) {
				String userId = users.getJSONObject(i).getString("id");
				Map<String, String> details = new java.util.HashMap<String, String>();
				details.put("NAME", users.getJSONObject(i).optString("name"));
				details.put("EMAIL", ServiceDeskUtil.getInstance().getUserEMailID(Long.valueOf(userId)));
				approvers.put(userId, details);
			}
		}
		return approvers;
	}

	/**
	 * The approvers of a stage of the service template for the account (TempAccToApproveMapping
	 * APPROVERS, comma-separated; "null": the template's global stage, of no account); null when
	 * the stage has none.
	 */
	public java.util.List<String> getApproversForService(Long templateId, Long stageId, String accountId) throws Exception {
		// Both null and the text "null" give a null account; any other non-numeric text makes
		// Long.valueOf throw NumberFormatException.
		Long account = ("null".equals(accountId) || accountId == null) ? null : Long.valueOf(accountId);
		Row row = DataAccess.get("TempAccToApproveMapping", new Criteria(Column.getColumn("TempAccToApproveMapping", "TEMPLATEID"), templateId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("TempAccToApproveMapping", "ACCOUNTID"), account, Criteria.EQUAL))
				.and(new Criteria(Column.getColumn("TempAccToApproveMapping", "STAGEID"), stageId, Criteria.EQUAL))).getRow("TempAccToApproveMapping");
		// A missing row and a null APPROVERS value both give null rather than an empty list.
		if (row == null || row.get("APPROVERS") == null) {
			return null;
		}
		java.util.List<String> approvers = new java.util.ArrayList<String>();
		// Blank pieces are dropped and the rest are trimmed, so " 4, ,7 " gives [4, 7], and text
		// that is only commas gives an empty list.
		for (String approver : row.get("APPROVERS").toString().split(",")) {
			if (!approver.trim().isEmpty()) {
				approvers.add(approver.trim());
			}
		}
		return approvers;
	}
}
