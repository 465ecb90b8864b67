package com.calvodex.servicedesk.project_template.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** The accounts a project template is for (ProjectTemplateAccMapping; none: every account). */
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
}
