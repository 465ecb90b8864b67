package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

/**
 * The MSP helpdesk notification util: the address that links in mails point to is the login web
 * address of the account of the record (AccountDefinition.LOGINWEBURL), else the server's
 * (GlobalConfig Notification, SERVER_URL, else this host on the web port).
 */
public class MSPHdNotificationUtil implements NotificationUtilInterface {

	private static MSPHdNotificationUtil mspHdNotificationUtil = null;

	public MSPHdNotificationUtil() {
	}

	public static synchronized MSPHdNotificationUtil getInstance() {
		if (mspHdNotificationUtil == null) {
			mspHdNotificationUtil = new MSPHdNotificationUtil();
		}
		return mspHdNotificationUtil;
	}

	public String getWebURL(DataObject dataObject) throws Exception {
		Object accountId = null;
		if (dataObject != null && dataObject.containsTable("AccountDefinition")) {
			accountId = dataObject.getFirstValue("AccountDefinition", "ORG_ID");
		} else if (dataObject != null && dataObject.containsTable("WorkOrderAccountMapping")) {
			accountId = dataObject.getFirstValue("WorkOrderAccountMapping", "ACCOUNTID");
		}
		Row account = (accountId == null) ? null : DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountId, Criteria.EQUAL)).getRow("AccountDefinition");
		if (account != null && account.get("LOGINWEBURL") != null) {
			return (String) account.get("LOGINWEBURL");
		}
		String url = GlobalConfigUtil.getInstance().getGlobalConfigValue("SERVER_URL", "Notification");
		return (url != null) ? url : "http://localhost:" + ResourcesUtil.getWebServerPort();
	}
}
