package com.calvodex.servicedesk.asset.dc;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.asset.util.DCBundlingUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** The MSP's channel to the endpoint manager: its customers that no account is mapped to (DCAssociation.DCCUSTOMERID). */
public class MSPDCAPIChannel {
	private static MSPDCAPIChannel instance = null;

	public static synchronized MSPDCAPIChannel getInstance() {
		if (instance == null) {
			instance = new MSPDCAPIChannel();
		}
		return instance;
	}

	/** Customer id to name of the endpoint manager's customers without an account. */
	public HashMap<Long, String> getUnMappedCustomer() throws Exception {
		HashMap<Long, String> customers = new HashMap<Long, String>();
		for (Map.Entry<Long, String> customer : DCBundlingUtil.getInstance().getCustomers().entrySet()) {
			customers.put(customer.getKey(), customer.getValue());
		}
		Iterator rows = DataAccess.get("DCAssociation", (com.adventnet.ds.query.Criteria) null).getRows("DCAssociation");
		while (rows.hasNext()) {
			customers.remove(((Row) rows.next()).get("DCCUSTOMERID"));
		}
		return customers;
	}
}
