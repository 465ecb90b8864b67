package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * The notification templates of accounts: a template of a type (NotifyTemplate.NOTIFYTYPE) is
 * an account's when NotifyRulesAccountMapping maps it to the account; the template of no account
 * is the global one.
 */
public class MSPNotificationConfigurationAction {

	/**
	 * The template of the type for the account (null: the global one) as a NotificationContent row
	 * (SUBJECT, CONTENT); an empty DataObject when there is none.
	 */
	public DataObject getNotificationDetails(String accountId, String notifyType) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("NotifyTemplate"));
		query.addJoin(new Join("NotifyTemplate", "NotifyRulesAccountMapping", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("NotifyTemplate", "*"));
		query.setCriteria(new Criteria(Column.getColumn("NotifyTemplate", "NOTIFYTYPE"), notifyType, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), (accountId == null) ? null : Long.valueOf(accountId), Criteria.EQUAL)));
		Row template = DataAccess.get(query).getRow("NotifyTemplate");
		DataObject details = DataAccess.constructDataObject();
		if (template != null) {
			Row content = new Row("NotificationContent");
			content.set("SUBJECT", template.get("SUBJECT"));
			content.set("CONTENT", template.get("DESCRIPTION"));
			details.addRow(content);
		}
		return details;
	}
}
