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

	/** The vendors and items of the purchase requests of the account's sites (PurchaseRequest VENDORID, ITEMNAME): {vendors: [ids], items: [names]}. */
	public org.json.JSONObject getSimilarRequestVendorsAndItems(Long accountId) throws Exception {
		java.util.Set<Object> vendors = new java.util.LinkedHashSet<Object>();
		java.util.Set<Object> items = new java.util.LinkedHashSet<Object>();
		Object[] sites = com.adventnet.mspdesk.util.AccountUtil.getInstance().getSitesForAccount(accountId).keySet().toArray();
		java.util.Iterator rows = DataAccess.get("PurchaseRequest", new Criteria(Column.getColumn("PurchaseRequest", "SITEID"), sites, Criteria.IN)).getRows("PurchaseRequest");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			if (row.get("VENDORID") != null) {
				vendors.add(row.get("VENDORID"));
			}
			if (row.get("ITEMNAME") != null) {
				items.add(row.get("ITEMNAME"));
			}
		}
		return new org.json.JSONObject().put("vendors", vendors).put("items", items);
	}
}
