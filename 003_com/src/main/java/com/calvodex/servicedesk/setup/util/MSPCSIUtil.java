/*
 * Narrows the category query behind CSI lookups to the categories an MSP account context may see,
 * and builds a cache key that splits along the same cases. The query hook adds a left join to
 * CategoryAccountMapping and ANDs an account filter onto the existing criteria, and the table-name
 * hook registers that joined table. The filter comes from the first of three sources that applies:
 * the API input's csi_model.associated_accounts, a non-zero thread-local account ID, or the
 * logged-in user's accounts. getCacheKey checks these sources in the same order, so each filter
 * variant gets its own cache entry.
 */
package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPCSIUtil extends CSIUtil {
	private static MSPCSIUtil mspCSIUtil = null;
	private static final Logger LOGGER = Logger.getLogger(MSPCSIUtil.class.getName());

	/**
	 * Holder-class idiom: the instance is built only when getInstance first touches ObjectHolder,
	 * and JVM class initialisation makes that creation happen once.
	 */
	private static class ObjectHolder {
		public static MSPCSIUtil mspCSIUtil = new MSPCSIUtil();
	}

	public static MSPCSIUtil getInstance() {
		return ObjectHolder.mspCSIUtil;
	}

	protected SelectQueryImpl getModifiedQueryForCSI(SelectQueryImpl sql) throws Exception {
		Criteria cri = sql.getCriteria();
		Criteria mspCriteria = null;
		Long accountId = AccountThreadLocal.getAccountId();
		Object accounts = null;

		// A left join keeps categories that have no account mapping; for them ACCOUNTID is null,
		// which is why every branch below ORs in an ACCOUNTID = null match.
		sql.addJoin(new Join("CategoryDefinition", "CategoryAccountMapping", new String[] { "CATEGORYID" },
				new String[] { "CATEGORYID" }, Join.LEFT_JOIN));

		// Read before the branch because both the explicit-accounts case and the all-accounts case
		// intersect with or add the user's own accounts.
		ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts();

		JSONArray inputData = this.getAPIRequestInputData();
		if (inputData != null) {
			JSONObject obj = inputData.getJSONObject(0);
			if (obj.has("csi_model")) {
				obj = obj.getJSONObject("csi_model");
				if (obj.has("associated_accounts")) {
					accounts = obj.get("associated_accounts");
				}
			}
		}

		// If accounts been specified
		if (accounts != null) {
			// associated_accounts must be a comma-separated string for this cast. Example: "3,5"
			// with user accounts [3,7] gives ACCOUNTID IN (3,5) AND IN (3,7), OR ACCOUNTID null,
			// so only account 3 or unmapped categories remain.
			mspCriteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"),
					((String) accounts).split(","), Criteria.IN);
			mspCriteria = mspCriteria.and(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"),
					userAccounts.toArray(), Criteria.IN));
			mspCriteria = mspCriteria
					.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null, Criteria.EQUAL));
		}else if (accountId != null && !accountId.equals(Long.valueOf(0l))) {
			mspCriteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), accountId,
					Criteria.EQUAL);
			mspCriteria = mspCriteria
					.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null, Criteria.EQUAL));
		} else {
			// No specific account: unmapped categories always match, and the user's accounts are
			// added unless the request's "for" parameter is associated_to_all or businessrule.
			mspCriteria = new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), null,
					Criteria.EQUAL);
			SDRequestWrapper request = (SDRequestWrapper) MSPThreadLocal.get().get("17");
			String forParam = null;
			if (request != null) {
				forParam = request.getParameter("for");
			}
			if (forParam == null || (!"associated_to_all".equals(forParam) && !"businessrule".equals(forParam))) {
				mspCriteria = mspCriteria
						.or(new Criteria(Column.getColumn("CategoryAccountMapping", "ACCOUNTID"), userAccounts.toArray(), Criteria.IN));
			}
		}
		sql.setCriteria(cri.and(mspCriteria));
		return sql;
	}

	protected List getModifiedTableNameForCSI(List tableNames) throws Exception {
		tableNames.add("CategoryAccountMapping");
		return tableNames;
	}

	protected JSONArray getAPIRequestInputData() {
		JSONArray inputData = null;
		APIRequest apiRequest = APIContext.getAPIRequest();
		// Arrays.toString joins the elements with ", " inside brackets, so a single parameter
		// value {"csi_model":{...}} becomes the JSON array text [{"csi_model":{...}}].
		String[] inputArray = (String[]) apiRequest.inputData.getParams().get("input_data");
		if (inputArray != null) {
			inputData = new JSONArray(Arrays.toString(inputArray));
		}
		return inputData;
	}

	@Override
	protected String getCacheKey() throws Exception {
		// Example with base key K and user 9: associated_accounts "3,5" gives K_3,5_9, account 4
		// gives K_4, and no account with for=businessrule gives K_0_ASSOC_TO_ALL_9.
		String key = super.getCacheKey();
		Long accountId = AccountThreadLocal.getAccountId();
		JSONArray inputData = this.getAPIRequestInputData();
		if (inputData != null) {
			JSONObject obj = inputData.getJSONObject(0);
			if (obj.has("csi_model")) {
				obj = obj.getJSONObject("csi_model");
				if (obj.has("associated_accounts")) {
					return key + "_" + obj.get("associated_accounts") + "_" + ServiceDeskUtil.getInstance().getUserId();
				}
			}
		}
		if (accountId == null) {
			accountId = 0L;
		}
		key = key + "_" + accountId;
		// The user ID is appended only where the query depends on the user's accounts; a specific
		// non-zero account yields the same filter for every user.
		if (accountId == 0L) {
			SDRequestWrapper request = (SDRequestWrapper) MSPThreadLocal.get().get("17");
			if (request != null) {
				String forParam = request.getParameter("for");
				if (forParam != null && ("associated_to_all".equals(forParam) || "businessrule".equals(forParam))) {
					key = key + "_" + "ASSOC_TO_ALL";
				}
			}
			key = key + "_" + ServiceDeskUtil.getInstance().getUserId();
		}
		return key;
	}
}
