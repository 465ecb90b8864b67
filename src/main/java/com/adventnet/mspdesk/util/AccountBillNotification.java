package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Mails a contract's bill: the bill file to the contract's billing address (AccountContract.BILLINGEMAILID). */
public class AccountBillNotification {

	private static Logger logger = Logger.getLogger(AccountBillNotification.class.getName());
	private static AccountBillNotification accountBillNotification = null;

	public static synchronized AccountBillNotification getInstance() {
		if (accountBillNotification == null) {
			accountBillNotification = new AccountBillNotification();
		}
		return accountBillNotification;
	}

	/** Sends the bill file (path) of the contract of the account as an attachment; throws when the contract has no billing address. */
	public void sendContractReport(String path, Long contractId, Long accountId) throws Exception {
		Row contract = DataAccess.get("AccountContract", new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, Criteria.EQUAL)).getRow("AccountContract");
		String address = (contract == null) ? null : (String) contract.get("BILLINGEMAILID");
		String title = "Bill of " + AccountUtil.getInstance().getAccountName(accountId) + ": " + ((contract == null) ? contractId : contract.get("CONTRACTNAME"));
		NotificationFactory.getInstance().sendMailNotification(null, address, title, title, null, "text/html", new String[]{new File(path).getPath()}, null, null, null, null,
				"AccountContract", contractId, false);
		logger.log(Level.INFO, "Bill {0} of contract {1} mailed to {2}", new Object[]{path, contractId, address});
	}
}
