/*
 * Every child is checked before anything is written. The ACCOUNTID rewrites and the archiving then
 * run in one user transaction. The result map starts as a failure and only switches to success
 * after commit, so any early return or thrown exception leaves mergeStatus Failure.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.APIRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;

/**
 * Merges child accounts into a parent account (the call's account; the input's child_account_ids):
 * the children's sites, requesters, requests, assets and contracts move to the parent in one
 * transaction, and the children are archived. The answer: mergeStatus "Success" with
 * child_account_ids, child_account_names and parent_account_id, or "Failure" with errorMsg
 * (a resource key) and the exception, if one was thrown.
 */
public class AccountMergeUtil {
	private static final Logger LOGGER = Logger.getLogger(AccountMergeUtil.class.getName());
	/**
	 * Each table gets one bulk update that moves its rows from the children to the parent. Rows in
	 * a table not listed here keep pointing at an archived child.
	 */
	private static final String[] ACCOUNT_TABLES = {"AccountSiteMapping", "RequesterAccountMapping", "WorkOrderAccountMapping", "ResourceAccountMapping", "AccountContract"};
	private static AccountMergeUtil instance = null;

	public static synchronized AccountMergeUtil getInstance() {
		if (instance == null) {
			instance = new AccountMergeUtil();
		}
		return instance;
	}

	public HashMap<String, Object> merge(APIRequest apiRequest) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		// These values are preset so each early return below answers Failure as it stands; only
		// the success path removes errorMsg.
		result.put("mergeStatus", "Failure");
		result.put("errorMsg", "sdp.msp.account.merge.failure");
		try {
			Long parentId = apiRequest.entityId;
			JSONArray childIds = apiRequest.inputData.getInputJSON().optJSONArray("child_account_ids");
			// A parent with no account name, or a missing or empty child list, is reported as
			// nochild.
			if (parentId == null || AccountUtil.getInstance().getAccountName(parentId) == null || childIds == null || childIds.isEmpty()) {
				result.put("errorMsg", "sdp.msp.account.merge.nochild");
				return result;
			}
			List<Long> children = new ArrayList<Long>();
			List<String> names = new ArrayList<String>();
			for (int i = 0; i < childIds.length(); i++) {
				// The toString step lets ids arrive as JSON numbers or strings; a non-numeric id
				// throws NumberFormatException, which the outer catch records.
				Long childId = Long.valueOf(childIds.get(i).toString());
				String name = AccountUtil.getInstance().getAccountName(childId);
				// The merge is refused if any child is unknown, is the parent itself, or is the
				// MSP organization. No row has been changed yet at this point.
				if (name == null || childId.equals(parentId) || AccountUtil.getInstance().isMSPOrganization(childId)) {
					result.put("errorMsg", "sdp.msp.account.merge.invalidchild");
					return result;
				}
				children.add(childId);
				names.add(name);
			}
			ResourcesUtil.getInstance().getUserTransaction().begin();
			try {
				for (String table : ACCOUNT_TABLES) {
					UpdateQuery query = new UpdateQueryImpl(table);
					query.setCriteria(new Criteria(Column.getColumn(table, "ACCOUNTID"), children.toArray(), Criteria.IN));
					query.setUpdateColumn("ACCOUNTID", parentId);
					DataAccess.update(query);
				}
				// Archiving runs after the moves and inside the same transaction, so a failure
				// here also undoes the moved rows.
				AccountUtil.getInstance().markAccountAsInactive(children.toArray(new Long[0]), true);
				ResourcesUtil.getInstance().getUserTransaction().commit();
			} catch (Exception e) {
				// After the rollback the exception is rethrown, so the outer catch logs it and
				// stores it in the result while the status stays Failure.
				ResourcesUtil.getInstance().getUserTransaction().rollback();
				throw e;
			}
			result.put("mergeStatus", "Success");
			result.remove("errorMsg");
			result.put("child_account_ids", new JSONArray(children));
			result.put("child_account_names", String.join(", ", names));
			result.put("parent_account_id", parentId);
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Accounts not merged", e);
			result.put("exception", e);
		}
		return result;
	}
}
