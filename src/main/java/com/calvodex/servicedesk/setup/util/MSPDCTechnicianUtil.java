package com.calvodex.servicedesk.setup.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** Endpoint-manager (DC) access of the signed-in technician: the DC role of their roles. */
public class MSPDCTechnicianUtil {

	private static MSPDCTechnicianUtil util = null;

	public static synchronized MSPDCTechnicianUtil getInstance() {
		if (util == null) {
			util = new MSPDCTechnicianUtil();
		}
		return util;
	}

	/** Whether the signed-in technician holds the DC role (DCRole). */
	public boolean isDCRoleAvailable() throws Exception {
		return ServiceDeskUtil.getInstance().isUserContainsRole("DCRole");
	}
}
