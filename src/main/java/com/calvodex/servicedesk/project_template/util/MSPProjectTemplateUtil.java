package com.calvodex.servicedesk.project_template.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The accounts a project template is for (ProjectTemplateAccMapping; none: every account), and
 * those of a change, problem or release template (ChangeTempAccMapping, ProblemTempAccMapping,
 * ReleaseTempAccMapping).
 */
public class MSPProjectTemplateUtil {

	private static MSPProjectTemplateUtil mspProjectTemplateUtil = null;

	public static synchronized MSPProjectTemplateUtil getInstance() {
		if (mspProjectTemplateUtil == null) {
			mspProjectTemplateUtil = new MSPProjectTemplateUtil();
		}
		return mspProjectTemplateUtil;
	}

	/** {all_accounts, accounts: [{id, name}]} of the project template. */
	public JSONObject getProjectTemplateAccountJSON(Long projectTemplateId) throws Exception {
		JSONArray accounts = new JSONArray();
		Iterator rows = DataAccess.get("ProjectTemplateAccMapping", new Criteria(Column.getColumn("ProjectTemplateAccMapping", "TEMPLATEID"), projectTemplateId, Criteria.EQUAL)).getRows("ProjectTemplateAccMapping");
		while (rows.hasNext()) {
			Long accountId = (Long) ((Row) rows.next()).get("ACCOUNTID");
			accounts.put(new JSONObject().put("id", accountId).put("name", AccountUtil.getInstance().getAccountName(accountId)));
		}
		return new JSONObject().put("all_accounts", accounts.isEmpty()).put("accounts", accounts);
	}

	/** The accounts mapped to the template of the module (CHANGE, PROBLEM or RELEASE); an empty list when none is. */
	public List<Long> getAccountsForTemplate(long templateId, String module) throws Exception {
		String table = module.charAt(0) + module.substring(1).toLowerCase(java.util.Locale.ROOT) + "TempAccMapping";
		List<Long> accounts = new ArrayList<Long>();
		Iterator rows = DataAccess.get(table, new Criteria(Column.getColumn(table, "TEMPLATEID"), templateId, Criteria.EQUAL)).getRows(table);
		while (rows.hasNext()) {
			accounts.add((Long) ((Row) rows.next()).get("ACCOUNTID"));
		}
		return accounts;
	}
}
