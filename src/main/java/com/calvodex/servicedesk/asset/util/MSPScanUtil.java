/*
 * Builds the login page's list of windows domain names as a map sorted by name. A single
 * DomainInfo query is narrowed to one account when an id is given, and each distinct name from its
 * rows is added with the count of names seen before it.
 */
package com.calvodex.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;

import java.util.Iterator;
import java.util.TreeMap;

/**
 * Domains shown on the login page: the windows domains (DomainInfo) of the account, its own
 * (DomainAccountMapping) and those shared with it (SharedDomainAccMapping); all of them without
 * an account. Name to index, by name.
 */
public class MSPScanUtil {
	private static MSPScanUtil instance = null;

	/**
	 * Lazily creates the shared instance; synchronized, so concurrent first calls create only one.
	 */
	public static synchronized MSPScanUtil getInstance() {
		if (instance == null) {
			instance = new MSPScanUtil();
		}
		return instance;
	}

	public TreeMap getAllDomainsForLogin(String accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("DomainInfo"));
		query.addSelectColumn(Column.getColumn("DomainInfo", "*"));
		// A null or blank id adds no joins or criteria, so every domain is listed; a non-numeric
		// id makes Long.valueOf throw NumberFormatException.
		if (accountId != null && !accountId.trim().isEmpty()) {
			Long account = Long.valueOf(accountId.trim());
			query.addJoin(new Join("DomainInfo", "DomainAccountMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN));
			query.addJoin(new Join("DomainInfo", "SharedDomainAccMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN));
			query.setCriteria(new Criteria(Column.getColumn("DomainAccountMapping", "ACCOUNTID"), account, Criteria.EQUAL)
					.or(new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), account, Criteria.EQUAL)));
		}
		TreeMap domains = new TreeMap(new AlphabeticSortImpl());
		Iterator rows = DataAccess.get(query).getRows("DomainInfo");
		while (rows.hasNext()) {
			String name = (String) ((Row) rows.next()).get("DOMAINNAME");
			if (!domains.containsKey(name)) {
				// The value is the order of first appearance in the rows, not the sorted position:
				// rows B then A give A→1 and B→0, and a repeated name keeps its first value.
				domains.put(name, domains.size());
			}
		}
		return domains;
	}
}
