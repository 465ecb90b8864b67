package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.List;

/**
 * Templates by account: a change template (module CHANGE) is shared with accounts by
 * ChangeTempAccMapping or with all (ChangeTemplate.ALL_ACCOUNTS); a request template by
 * ServiceTempAccMapping (service templates) or ReqtempAccountMapping, or with all
 * (RequestTemplate_List.ALL_ACCOUNTS); a template of no account is for every account.
 */
public class MSPWOTemplateUtil {

	private static MSPWOTemplateUtil mspWOTemplateUtil = null;

	public static synchronized MSPWOTemplateUtil getInstance() {
		if (mspWOTemplateUtil == null) {
			mspWOTemplateUtil = new MSPWOTemplateUtil();
		}
		return mspWOTemplateUtil;
	}

	/**
	 * Whether the template is for one of the signed-in user's accounts, or for the account of the
	 * request entityId when one is given.
	 */
	public boolean isTemplateAvailableForUser(Long entityId, Long templateId, String module) throws Exception {
		if (templateId == null) {
			return false;
		}
		boolean change = "CHANGE".equalsIgnoreCase(module);
		String base = change ? "ChangeTemplate" : "RequestTemplate_List";
		Row template = DataAccess.get(base, new Criteria(Column.getColumn(base, "TEMPLATEID"), templateId, Criteria.EQUAL)).getRow(base);
		if (template == null) {
			return false;
		}
		if (Boolean.TRUE.equals(template.get("ALL_ACCOUNTS"))) {
			return true;
		}
		String mapping = change ? "ChangeTempAccMapping" : Boolean.TRUE.equals(template.get("IS_CATALOG_TEMPLATE")) ? "ServiceTempAccMapping" : "ReqtempAccountMapping";
		Iterator rows = DataAccess.get(mapping, new Criteria(Column.getColumn(mapping, "TEMPLATEID"), templateId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn(mapping, "ACCOUNTID"), null, Criteria.NOT_EQUAL))).getRows(mapping);
		if (!rows.hasNext()) {
			return true;
		}
		List accounts = (entityId != null) ? java.util.Collections.singletonList(MSPDeskUtil.getInstance().getWOAccountId(entityId)) : AccountUtil.getInstance().getUserAccounts();
		while (rows.hasNext()) {
			if (accounts.contains(((Row) rows.next()).get("ACCOUNTID"))) {
				return true;
			}
		}
		return false;
	}

	/** The name of a request template, or null. */
	public String getTemplateName(Long templateId) throws Exception {
		Row row = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, Criteria.EQUAL)).getRow("RequestTemplate_List");
		return (row == null) ? null : (String) row.get("TEMPLATENAME");
	}
}
