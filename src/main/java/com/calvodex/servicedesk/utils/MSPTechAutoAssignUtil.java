package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

/** Technician auto-assignment of the MSP build: the technicians of each group (Queue_Technician). */
public class MSPTechAutoAssignUtil {
    /** The rule pop-up's criterion code (selVal) of the request's account. */
    public static int accountOption = 55;

	private static MSPTechAutoAssignUtil util = null;

	public static synchronized MSPTechAutoAssignUtil getInstance() {
		if (util == null) {
			util = new MSPTechAutoAssignUtil();
		}
		return util;
	}

	public DataObject getQueueTechMappingDO() throws Exception {
		return DataAccess.get("Queue_Technician", (Criteria) null);
	}
}
