/*
 * Builds a JSON list of the solution topics for the help desk bound to the current thread. It
 * reads the matching TopicDefinition rows through DataAccessUtil, sorts them by name and maps each
 * row to an {id, name, description} object. The class is a lazily created singleton.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The solution topics of the customer-portal edition. */
public class SCPTopicUtil {

	private static SCPTopicUtil scpTopicUtil = null;

	public static synchronized SCPTopicUtil getInstance() {
		if (scpTopicUtil == null) {
			scpTopicUtil = new SCPTopicUtil();
		}
		return scpTopicUtil;
	}

	/** The topics of the thread's help desk, by name: {"topics": [{id, name, description}]}. */
	public JSONObject getTopicsDetailsAsJSONObj() throws Exception {
		// The help desk ID comes from MDHThreadLocal, so it must be set on the calling thread
		// before this method is called.
		Criteria criteria = new Criteria(Column.getColumn("TopicDefinition", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), Criteria.EQUAL);
		List<Row> topics = new ArrayList<Row>();
		Iterator rows = DataAccessUtil.getInstance().get("TopicDefinition", criteria).getRows("TopicDefinition");
		while (rows.hasNext()) {
			topics.add((Row) rows.next());
		}
		// The sort ignores case, so "alpha" comes before "Beta".
		topics.sort((a, b) -> ((String) a.get("NAME")).compareToIgnoreCase((String) b.get("NAME")));
		JSONArray list = new JSONArray();
		for (Row topic : topics) {
			// The ID is turned into a string, so TOPICID 42 becomes "42". A null description is
			// stored as JSONObject.NULL so that the key stays in the output, because org.json's
			// put drops a key whose value is null.
			list.put(new JSONObject().put("id", String.valueOf(topic.get("TOPICID"))).put("name", topic.get("NAME"))
					.put("description", topic.get("DESCRIPTION") == null ? JSONObject.NULL : topic.get("DESCRIPTION")));
		}
		// When the help desk has no topics, this returns {"topics": []}.
		return new JSONObject().put("topics", list);
	}
}
