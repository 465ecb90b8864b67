package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.Iterator;

/** The technician licences of the customer-portal edition, counted over the help desks. */
public class SCPMDHLicense {

	private static SCPMDHLicense scpMDHLicense = null;

	public static synchronized SCPMDHLicense getInstance() {
		if (scpMDHLicense == null) {
			scpMDHLicense = new SCPMDHLicense();
		}
		return scpMDHLicense;
	}

	/** Each technician (a user with PortalTechnicians rows) and the number of portals where they are one. */
	public HashMap<Long, Long> getTechniciansToNumberOfPortalsAvailable() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
		query.addJoin(new Join("PortalTechnicians", "PortalUsers", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("PortalTechnicians", "*"));
		HashMap<Long, Long> portals = new HashMap<Long, Long>();
		Iterator rows = DataAccessUtil.getInstance().get(query).getRows("PortalTechnicians");
		while (rows.hasNext()) {
			Long userId = (Long) ((Row) rows.next()).get("USERID");
			portals.put(userId, portals.getOrDefault(userId, 0L) + 1);
		}
		return portals;
	}
}
