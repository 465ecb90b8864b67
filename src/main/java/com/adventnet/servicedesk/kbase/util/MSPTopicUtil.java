/*
 * Reads knowledge-base topic groups and the data linked to them, each method running its own
 * query, with nothing cached between calls. getTopicGroupsForAccount joins topic groups to their
 * account mappings. getTopicsFromGroup, getSolutionsForTopic and getAccountsForTopicGroup share
 * the ids helper, which collects one Long column from the rows that match a single id.
 * getTopicGroupsDetailsWithAccountAsJSONObj combines a group list with each group's topics into
 * JSON sorted by group name.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Solution topic groups of accounts: a topic group holds topics (TopicGroupTopicMapping), a topic
 * its solutions (Solution.TOPICID), and a topic group is given to accounts
 * (TopicGroupAccountMapping).
 */
public class MSPTopicUtil {
	private static MSPTopicUtil instance = null;

	/**
	 * Lazy singleton; synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized MSPTopicUtil getInstance() {
		if (instance == null) {
			instance = new MSPTopicUtil();
		}
		return instance;
	}

	/** Topic group id to name of the account's topic groups. */
	public HashMap getTopicGroupsForAccount(Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("KB_TopicGroup"));
		// The inner join keeps only groups mapped to the account, and the map keyed by id holds
		// each group once, in no defined order.
		query.addJoin(new Join("KB_TopicGroup", "TopicGroupAccountMapping", new String[]{"TOPICGROUPID"}, new String[]{"TOPICGROUPID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("KB_TopicGroup", "*"));
		query.setCriteria(new Criteria(Column.getColumn("TopicGroupAccountMapping", "ACCOUNTID"), accountId, Criteria.EQUAL));
		HashMap<Long, String> groups = new HashMap<Long, String>();
		Iterator rows = DataAccess.get(query).getRows("KB_TopicGroup");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			groups.put((Long) row.get("TOPICGROUPID"), (String) row.get("NAME"));
		}
		return groups;
	}

	public ArrayList<Long> getTopicsFromGroup(Long topicGroupId) throws Exception {
		return ids("TopicGroupTopicMapping", "TOPICGROUPID", topicGroupId, "TOPICID");
	}

	public ArrayList<Long> getSolutionsForTopic(Long topicId) throws Exception {
		return ids("Solution", "TOPICID", topicId, "SOLUTIONID");
	}

	/** The accounts the topic group is given to, or null when it is given to none. */
	public ArrayList<Long> getAccountsForTopicGroup(Long topicGroupId) throws Exception {
		ArrayList<Long> accounts = ids("TopicGroupAccountMapping", "TOPICGROUPID", topicGroupId, "ACCOUNTID");
		// An empty result is returned as null, so callers must test for null rather than for
		// emptiness.
		return accounts.isEmpty() ? null : accounts;
	}

	private static ArrayList<Long> ids(String table, String byColumn, Long value, String column) throws Exception {
		ArrayList<Long> ids = new ArrayList<Long>();
		// One equality query on byColumn; each matched value is cast to Long, so the column must
		// hold Long ids.
		Iterator rows = DataAccess.get(table, new Criteria(Column.getColumn(table, byColumn), value, Criteria.EQUAL)).getRows(table);
		while (rows.hasNext()) {
			ids.add((Long) ((Row) rows.next()).get(column));
		}
		return ids;
	}

	/** {topic_groups: [{id, name, topics: [ids]}]} of the account's topic groups (null: of all topic groups), by name. */
	public org.json.JSONObject getTopicGroupsDetailsWithAccountAsJSONObj(Long accountId) throws Exception {
		// Keyed by ascending id; the stable sort below keeps that id order among groups with the
		// same name.
		java.util.Map<Long, String> groups = new java.util.TreeMap<Long, String>();
		if (accountId != null) {
			groups.putAll(getTopicGroupsForAccount(accountId));
		} else {
			// Null criteria reads every row of the table.
			Iterator rows = DataAccess.get("KB_TopicGroup", (Criteria) null).getRows("KB_TopicGroup");
			while (rows.hasNext()) {
				Row row = (Row) rows.next();
				groups.put((Long) row.get("TOPICGROUPID"), (String) row.get("NAME"));
			}
		}
		org.json.JSONArray list = new org.json.JSONArray();
		java.util.List<java.util.Map.Entry<Long, String>> sorted = new ArrayList<java.util.Map.Entry<Long, String>>(groups.entrySet());
		java.util.Collections.sort(sorted, new java.util.Comparator<java.util.Map.Entry<Long, String>>() {
			public int compare(java.util.Map.Entry<Long, String> a, java.util.Map.Entry<Long, String> b) {
				// Case-sensitive String order, so uppercase sorts before lowercase: names b, A and
				// a come out as A, a, b.
				return a.getValue().compareTo(b.getValue());
			}
		});
		for (java.util.Map.Entry<Long, String> group : sorted) {
			// One query per group reads its topic ids, and the list is stored in the JSON as an
			// array of ids.
			list.put(new org.json.JSONObject().put("id", group.getKey()).put("name", group.getValue()).put("topics", getTopicsFromGroup(group.getKey())));
		}
		return new org.json.JSONObject().put("topic_groups", list);
	}
}
