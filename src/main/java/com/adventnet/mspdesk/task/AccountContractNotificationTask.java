package com.adventnet.mspdesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountContractNotification;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.TaskContext;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The expiry notifications of account contracts (AccContExpNotification, types Acc_Cont_Pre_Notify
 * and Acc_Cont_Post_Notify): a notification not yet sent whose NOTIFYDATE has come, or the
 * post-expiry one of a contract that has closed (CLOSEDDATE passed, e.g. terminated), is mailed by
 * the template of its type to its addresses (EMAILADDRESS, comma separated) and the technicians to
 * notify (AccountContractToEscalate PREEXPIRYESCALATEID / POSTEXPIRYESCALATEID, EscalateToN), then
 * marked sent (ISNOTIFIED). A notification without recipients is only marked.
 */
public class AccountContractNotificationTask {

	private static Logger logger = Logger.getLogger(AccountContractNotificationTask.class.getName());

	public AccountContractNotificationTask() {
	}

	/** Sends the due notifications of the contract. */
	public void executeTask(TaskContext context, Long contractId) throws Exception {
		long now = System.currentTimeMillis();
		Row contract = DataAccessUtil.getInstance().get("AccountContract", new Criteria(Column.getColumn("AccountContract", "CONTRACTID"), contractId, Criteria.EQUAL)).getRow("AccountContract");
		boolean closed = contract != null && contract.get("CLOSEDDATE") != null && (Long) contract.get("CLOSEDDATE") <= now;
		DataObject notifications = DataAccessUtil.getInstance().get("AccContExpNotification", new Criteria(Column.getColumn("AccContExpNotification", "CONTRACTID"), contractId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("AccContExpNotification", "ISNOTIFIED"), Boolean.FALSE, Criteria.EQUAL)));
		Row escalate = DataAccessUtil.getInstance().get("AccountContractToEscalate", new Criteria(Column.getColumn("AccountContractToEscalate", "CONTRACTID"), contractId, Criteria.EQUAL)).getRow("AccountContractToEscalate");
		Iterator rows = notifications.getRows("AccContExpNotification");
		while (rows.hasNext()) {
			Row notification = (Row) rows.next();
			String type = (String) notification.get("NOTIFICATIONTYPE");
			boolean post = "Acc_Cont_Post_Notify".equals(type);
			boolean due = (notification.get("NOTIFYDATE") != null && (Long) notification.get("NOTIFYDATE") <= now) || (post && closed);
			if (!due) {
				continue;
			}
			List<String> recipients = new ArrayList<String>();
			String addresses = (String) notification.get("EMAILADDRESS");
			for (String address : (addresses == null) ? new String[0] : addresses.split(",")) {
				if (!address.trim().isEmpty()) {
					recipients.add(address.trim());
				}
			}
			Object escalateToId = (escalate == null) ? null : escalate.get(post ? "POSTEXPIRYESCALATEID" : "PREEXPIRYESCALATEID");
			if (escalateToId != null) {
				Iterator users = DataAccessUtil.getInstance().get("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"), escalateToId, Criteria.EQUAL)).getRows("EscalateToN");
				while (users.hasNext()) {
					String mail = ServiceDeskUtil.getInstance().getUserEMailID((Long) ((Row) users.next()).get("USERID"));
					if (mail != null && !mail.isEmpty()) {
						recipients.add(mail);
					}
				}
			}
			if (!recipients.isEmpty()) {
				AccountContractNotification.getInstance().localMailSend(contractId, String.join(",", recipients), type);
			}
			notification.set("ISNOTIFIED", true);
			notifications.updateRow(notification);
			logger.log(Level.INFO, "{0} of contract {1} sent to {2}", new Object[]{type, contractId, recipients});
		}
		ResourcesUtil.getInstance().update(notifications);
	}
}
