package com.calvodex.servicedesk.purchase.repository;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

/** MSP lookups: the site of a purchase request (PurchaseRequest.SITEID). */
public class MSPPurchaseRequestRepository {

	private static MSPPurchaseRequestRepository instance = null;

	public static synchronized MSPPurchaseRequestRepository getInstance() {
		if (instance == null) {
			instance = new MSPPurchaseRequestRepository();
		}
		return instance;
	}

	/** The SITEID of the PURCHASEREQUESTID, or null. */
	public Long getPurchaseRequestSiteId(Long id) throws Exception {
		Row row = DataAccess.get("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest", "PURCHASEREQUESTID"), id, Criteria.EQUAL)).getRow("PurchaseRequest");
		return (row == null) ? null : (Long) row.get("SITEID");
	}
}
