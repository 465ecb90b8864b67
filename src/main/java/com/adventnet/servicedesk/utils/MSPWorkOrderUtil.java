package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * MSP request helpers: a site's department for users given no department (its DepartmentDefinition
 * named "Unassigned"), the site of a request, its notes (Notes), and the assets shared with its
 * account for the request pages.
 */
public class MSPWorkOrderUtil {

	private static MSPWorkOrderUtil mspWorkOrderUtil = null;

	public static synchronized MSPWorkOrderUtil getInstance() {
		if (mspWorkOrderUtil == null) {
			mspWorkOrderUtil = new MSPWorkOrderUtil();
		}
		return mspWorkOrderUtil;
	}

	public Long getUnassignedDepartmentForSite(Long siteId) throws Exception {
		Row row = DataAccess.get("DepartmentDefinition", new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("DepartmentDefinition", "DEPTNAME"), "Unassigned", Criteria.EQUAL))).getRow("DepartmentDefinition");
		return (row == null) ? null : (Long) row.get("DEPTID");
	}

	/** The department (as text) of the site given as text, or null. */
	public String getDepartmentId(String siteId) throws Exception {
		Long deptId = getUnassignedDepartmentForSite(Long.valueOf(siteId));
		return (deptId == null) ? null : deptId.toString();
	}

	public Object getWorkorderSiteId(Long woId) throws Exception {
		Row row = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, Criteria.EQUAL)).getRow("WorkOrder");
		return (row == null) ? null : row.get("SITEID");
	}

	/** The notes of the request (only the public ones when asked), by id: USERNAME, NOTESTEXT, NOTESDATE (epoch milliseconds as text). */
	public TreeMap<Long, Properties> getWONotes(Long woId, boolean publicOnly) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("Notes"));
		query.addSelectColumn(Column.getColumn("Notes", "*"));
		Criteria criteria = new Criteria(Column.getColumn("Notes", "WORKORDERID"), woId, Criteria.EQUAL);
		if (publicOnly) {
			criteria = criteria.and(new Criteria(Column.getColumn("Notes", "ISPUBLIC"), Boolean.TRUE, Criteria.EQUAL));
		}
		query.setCriteria(criteria);
		query.addSortColumn(new SortColumn(Column.getColumn("Notes", "NOTESID"), true));
		TreeMap<Long, Properties> notes = new TreeMap<Long, Properties>();
		Iterator rows = DataAccess.get(query).getRows("Notes");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			Properties note = new Properties();
			String user = ServiceDeskUtil.getInstance().getUserName((Long) row.get("USERID"));
			note.put("USERNAME", (user == null) ? "" : user);
			note.put("NOTESTEXT", String.valueOf(row.get("NOTESTEXT")));
			note.put("NOTESDATE", String.valueOf(row.get("NOTESDATE")));
			notes.put((Long) row.get("NOTESID"), note);
		}
		return notes;
	}

	/** Puts into the request (attribute sharedAssets) the assets shared with the account of the request. */
	public void setSharedDetailsInRequest(HttpServletRequest request, Long woId, String woMode) throws Exception {
		Long accountId = (woId == null) ? null : MSPDeskUtil.getInstance().getWOAccountId(woId);
		List<Long> shared = new ArrayList<Long>();
		if (accountId != null) {
			Iterator rows = DataAccess.get("ShareAssetsToAccountMapping", new Criteria(Column.getColumn("ShareAssetsToAccountMapping", "ACCOUNTID"), accountId, Criteria.EQUAL)).getRows("ShareAssetsToAccountMapping");
			while (rows.hasNext()) {
				shared.add((Long) ((Row) rows.next()).get("RESOURCEID"));
			}
		}
		request.setAttribute("sharedAssets", shared);
	}

	/** Whether the request's status is not pending (WorkOrderStates, StatusDefinition.ISPENDING). */
	public boolean isWorkOrderClosed(Long woId) throws Exception {
		Row state = DataAccess.get("WorkOrderStates", new Criteria(Column.getColumn("WorkOrderStates", "WORKORDERID"), woId, Criteria.EQUAL)).getRow("WorkOrderStates");
		return state != null && state.get("STATUSID") != null && !HdServiceDeskUtil.getInstance().getIsPending((Long) state.get("STATUSID"));
	}

	/** Milliseconds as hours and minutes, HH:MM (the minutes cut, not rounded): 5,400,000 is 01:30. */
	public String getMillisInHHMM(long millis) {
		long minutes = millis / 60000L;
		return String.format("%02d:%02d", minutes / 60, minutes % 60);
	}

	/** Adds to the rows a change of the field (RequestHistoryDiff) under the history row of historyId. */
	public void insertHistoryDiffRow(DataObject dataObject, Object historyId, String field, String oldValue, String newValue) throws Exception {
		Row diff = new Row("RequestHistoryDiff");
		diff.set("HISTORYID", historyId);
		diff.set("COLUMNNAME", field);
		diff.set("PREVVALUE", oldValue);
		diff.set("CURRENTVALUE", newValue);
		dataObject.addRow(diff);
	}

	/** The account's requests in a pending status (StatusDefinition.ISPENDING), not in the trash. */
	public int getPendingRequestsCount(Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("WorkOrder"));
		query.addJoin(new com.adventnet.ds.query.Join("WorkOrder", "WorkOrderAccountMapping", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, com.adventnet.ds.query.Join.INNER_JOIN));
		query.addJoin(new com.adventnet.ds.query.Join("WorkOrder", "WorkOrderStates", new String[]{"WORKORDERID"}, new String[]{"WORKORDERID"}, com.adventnet.ds.query.Join.INNER_JOIN));
		query.addJoin(new com.adventnet.ds.query.Join("WorkOrderStates", "StatusDefinition", new String[]{"STATUSID"}, new String[]{"STATUSID"}, com.adventnet.ds.query.Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("WorkOrder", "WORKORDERID"));
		query.setCriteria(new Criteria(Column.getColumn("WorkOrderAccountMapping", "ACCOUNTID"), accountId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("StatusDefinition", "ISPENDING"), Boolean.TRUE, Criteria.EQUAL))
				.and(new Criteria(Column.getColumn("WorkOrder", "IS_TRASHED"), Boolean.TRUE, Criteria.NOT_EQUAL)));
		return DataAccess.get(query).size("WorkOrder");
	}

	/** The account's pending problems: unknown (-1), no problem module is part of this build. */
	public int getPendingProblemCount(Long accountId) throws Exception {
		return -1;
	}

	/** The account's open changes: unknown (-1), no change module is part of this build. */
	public int getOpenChangesCount(Long accountId) throws Exception {
		return -1;
	}

	/** Group id to name of every group (QueueDefinition) not deleted. */
	public java.util.Hashtable groupDefinition() throws Exception {
		java.util.Hashtable groups = new java.util.Hashtable();
		Iterator rows = DataAccess.get("QueueDefinition", (Criteria) null).getRows("QueueDefinition");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			if (!Boolean.TRUE.equals(row.get("ISDELETED"))) {
				groups.put(row.get("QUEUEID"), row.get("QUEUENAME"));
			}
		}
		return groups;
	}

	/** Whether the signed-in user may see the request: its requester, or a user of its account (WorkOrderAccountMapping). */
	public boolean checkUserAccessPersmission(Long woId) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		Row wo = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, Criteria.EQUAL)).getRow("WorkOrder");
		if (wo == null || userId == null) {
			return false;
		}
		Long accountId = com.adventnet.mspdesk.util.MSPDeskUtil.getInstance().getWOAccountId(woId);
		return userId.equals(wo.get("REQUESTERID")) || (accountId != null && com.adventnet.mspdesk.util.AccountUtil.getInstance().getUserAccounts(userId).contains(accountId));
	}

	/**
	 * The time the service of the template takes to deliver (RequestTemplate_List DELIVERYDAYS,
	 * DELIVERYHOURS), as "2 Days 4 Hours"; "" when none is set. The site is not consulted.
	 */
	public String getDeliveryTime(Long templateId, Long siteId) throws Exception {
		Row row = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, Criteria.EQUAL)).getRow("RequestTemplate_List");
		StringBuilder time = new StringBuilder();
		if (row != null && row.get("DELIVERYDAYS") != null && ((Number) row.get("DELIVERYDAYS")).intValue() > 0) {
			time.append(row.get("DELIVERYDAYS")).append(" Days");
		}
		if (row != null && row.get("DELIVERYHOURS") != null && ((Number) row.get("DELIVERYHOURS")).intValue() > 0) {
			time.append(time.length() == 0 ? "" : " ").append(row.get("DELIVERYHOURS")).append(" Hours");
		}
		return time.toString();
	}
}
