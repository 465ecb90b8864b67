package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/** MSP user administration: requesters blocked from mails (BlockedRequester) and their addresses. */
public class MSPUserAdminUtil {

	private static MSPUserAdminUtil mspUserAdminUtil = null;

	public static synchronized MSPUserAdminUtil getInstance() {
		if (mspUserAdminUtil == null) {
			mspUserAdminUtil = new MSPUserAdminUtil();
		}
		return mspUserAdminUtil;
	}

	/** The TO and CC address lists (comma-separated) without the addresses of blocked requesters. */
	public HashMap<String, Object> getNonBlockedEmailIdsOnly(HashMap<String, Object> mailAddress) throws Exception {
		List<String> blocked = getBlockedEmailIds();
		HashMap<String, Object> allowed = new HashMap<String, Object>();
		for (String key : new String[]{"TO", "CC"}) {
			if (mailAddress.get(key) != null) {
				StringBuilder kept = new StringBuilder();
				for (String address : mailAddress.get(key).toString().split(",")) {
					if (!address.trim().isEmpty() && !blocked.contains(address.trim().toLowerCase())) {
						kept.append(kept.length() == 0 ? "" : ",").append(address.trim());
					}
				}
				allowed.put(key, kept.toString());
			}
		}
		return allowed;
	}

	private static List<String> getBlockedEmailIds() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("BlockedRequester"));
		query.addJoin(new Join("BlockedRequester", "AaaUserContactInfo", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaContactInfo", "*"));
		List<String> addresses = new ArrayList<String>();
		Iterator rows = DataAccess.get(query).getRows("AaaContactInfo");
		while (rows.hasNext()) {
			Object address = ((Row) rows.next()).get("EMAILID");
			if (address != null) {
				addresses.add(address.toString().toLowerCase());
			}
		}
		return addresses;
	}

	/** Whether the user is a requester (no technician of any portal). */
	public boolean isRequester(Long userId) throws Exception {
		return !ServiceDeskUtil.getInstance().isTechnicianCheck(userId);
	}
}
