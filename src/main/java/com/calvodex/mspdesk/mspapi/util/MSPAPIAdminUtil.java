package com.calvodex.mspdesk.mspapi.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** Account access of API users: an SDAdmin sees every account (as AccountUtil gives an SDAdmin all accounts). */
public class MSPAPIAdminUtil {
	private static MSPAPIAdminUtil instance = null;

	public static synchronized MSPAPIAdminUtil getInstance() {
		if (instance == null) {
			instance = new MSPAPIAdminUtil();
		}
		return instance;
	}

	public boolean canUserViewAll(Long userId) throws Exception {
		return userId != null && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId);
	}

	/** Whether the signed-in user sees every account. */
	public boolean canUserViewAll() throws Exception {
		return canUserViewAll(ServiceDeskUtil.getInstance().getUserId());
	}
}
