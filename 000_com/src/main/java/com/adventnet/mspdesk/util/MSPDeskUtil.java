package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * MSP helpers over the support groups (QueueDefinition), each in a site (SITEID) of an account
 * (AccountSiteMapping).
 */
public class MSPDeskUtil {

	private static MSPDeskUtil mspDeskUtil = null;

	public static synchronized MSPDeskUtil getInstance() {
		if (mspDeskUtil == null) {
			mspDeskUtil = new MSPDeskUtil();
		}
		return mspDeskUtil;
	}

	/**
	 * The support groups of the accounts (null: all groups), group id to name, ordered by name:
	 * at most maxCount, named like searchText, none of the sites in restrictSiteIds (comma list).
	 */
	public Map<Long, String> getQueueListForAccounts(Long[] accountIds, Integer maxCount, String searchText, String selectedElementIds, String restrictSiteIds) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		query.addJoin(new Join("QueueDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
		Criteria criteria = (accountIds == null) ? null : new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountIds, Criteria.IN);
		if (restrictSiteIds != null && !restrictSiteIds.trim().isEmpty()) {
			List<Long> sites = new ArrayList<Long>();
			for (String site : restrictSiteIds.split(",")) {
				sites.add(Long.valueOf(site.trim()));
			}
			Criteria siteCriteria = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), sites, Criteria.NOT_IN)
					.or(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), null, Criteria.EQUAL));
			criteria = (criteria == null) ? siteCriteria : criteria.and(siteCriteria);
		}
		query.setCriteria(criteria);
		return toGroups(query, maxCount, searchText);
	}

	/**
	 * The support groups of an account (0: all) in a site: siteId above 0 that site, 0 every site
	 * of the account, below 0 (no site of the user's own) none.
	 */
	public Map getSupportGroupList(Long accountId, Long siteId, Integer maxCount, String searchText) throws Exception {
		if (siteId < 0) {
			return new LinkedHashMap<Long, String>();
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("QueueDefinition"));
		query.addJoin(new Join("QueueDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("QueueDefinition", "*"));
		Criteria criteria = (accountId == 0L) ? null : new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId, Criteria.EQUAL);
		if (siteId > 0L) {
			Criteria site = new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, Criteria.EQUAL);
			criteria = (criteria == null) ? site : criteria.and(site);
		}
		query.setCriteria(criteria);
		return toGroups(query, maxCount, searchText);
	}

	private static Map<Long, String> toGroups(SelectQuery query, Integer maxCount, String searchText) throws Exception {
		List<Row> groups = new ArrayList<Row>();
		Iterator rows = DataAccessUtil.getInstance().get(query).getRows("QueueDefinition");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			if (searchText == null || ((String) row.get("QUEUENAME")).toLowerCase(Locale.ROOT).contains(searchText.toLowerCase(Locale.ROOT))) {
				groups.add(row);
			}
		}
		groups.sort((a, b) -> ((String) a.get("QUEUENAME")).compareToIgnoreCase((String) b.get("QUEUENAME")));
		Map<Long, String> map = new LinkedHashMap<Long, String>();
		for (Row row : groups) {
			if (maxCount != null && map.size() >= maxCount) {
				break;
			}
			map.put((Long) row.get("QUEUEID"), (String) row.get("QUEUENAME"));
		}
		return map;
	}
}
