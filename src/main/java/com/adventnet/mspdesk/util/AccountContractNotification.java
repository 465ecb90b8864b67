package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Mails about an account contract: the notification template of a type (NotifyTemplate, e.g.
 * Usage_Limit_Notify), filled from the contract's rows (AccountContract with its
 * AccountDefinition and ServicePlan), sent to the given addresses.
 */
public class AccountContractNotification {

	private static Logger logger = Logger.getLogger(AccountContractNotification.class.getName());
	private static AccountContractNotification accountContractNotification = null;

	public static synchronized AccountContractNotification getInstance() {
		if (accountContractNotification == null) {
			accountContractNotification = new AccountContractNotification();
		}
		return accountContractNotification;
	}

	/** Sends the contract's mail of the template type to the addresses (comma separated); throws when there is no template or the mail cannot be sent. */
	public void localMailSend(Long contractId, String mailAddress, String templateName) throws Exception {
		NotificationStringParser parser = NotificationStringParser.getInstance();
		String subject = parser.getSubjectConfiguration(templateName);
		String description = parser.getContentConfiguration(templateName);
		if (subject == null) {
			throw new ServiceDeskException("No notification template " + templateName);
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountContract"));
		query.addJoin(new Join("AccountContract", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("AccountContract", "ServicePlan", new String[]{"SERVICEPLANID"}, new String[]{"SERVICEPLANID"}, Join.LEFT_JOIN));
		for (String table : new String[]{"AccountContract", "AccountDefinition", "ServicePlan"}) {
			query.addSelectColumn(Column.getColumn(table, "*"));
		}
		query.setCriteria(new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, Criteria.EQUAL));
		DataObject contract = DataAccess.get(query);
		NotificationFactory.getInstance().sendMailNotification(null, mailAddress, parser.getNotificationString(contract, subject), parser.getNotificationString(contract, description),
				null, "text/html", null, null, null, null, null, "AccountContract", contractId, false);
		logger.log(Level.INFO, "{0} mail of contract {1} sent to {2}", new Object[]{templateName, contractId, mailAddress});
	}
}
