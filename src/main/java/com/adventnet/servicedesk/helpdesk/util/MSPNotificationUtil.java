package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.Iterator;

/** MSP notification helpers: the recipients of a conversation, notification or request (a recipients table: the id, RECIPIENTTYPE TO or CC, EMAILID). */
public class MSPNotificationUtil {

	private static MSPNotificationUtil mspNotificationUtil = null;

	public static synchronized MSPNotificationUtil getInstance() {
		if (mspNotificationUtil == null) {
			mspNotificationUtil = new MSPNotificationUtil();
		}
		return mspNotificationUtil;
	}

	/** The addresses of the type, joined by ", ". */
	public String getRecipientsAddress(String table, String type, String idColumn, Long id) throws Exception {
		StringBuilder addresses = new StringBuilder();
		Iterator rows = DataAccess.get(table, new Criteria(Column.getColumn(table, idColumn), id, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn(table, "RECIPIENTTYPE"), type, Criteria.EQUAL))).getRows(table);
		while (rows.hasNext()) {
			addresses.append(addresses.length() == 0 ? "" : ", ").append(((Row) rows.next()).get("EMAILID"));
		}
		return addresses.toString();
	}
}
