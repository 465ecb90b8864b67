package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.servicedesk.template.request_templates.MSPRequestTemplateAPIHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service templates per account. The approval settings of a template for an account are its
 * ServiceTempAccMapping row (account 0, all accounts: no ACCOUNTID) and its approval stages the
 * TempAccToApproveMapping rows (STAGEID, STAGENAME, APPROVERS: comma-separated user ids and
 * "<id>_orgRoleId" org roles). Templates that keep the default workflow
 * (RequestTemplate_List.USEDEFAULTWORKFLOW) have one setting for all accounts. The service
 * categories of an account are those with a template of no account or of the account.
 */
public class MSPServiceCatalogUtil {

	private static MSPServiceCatalogUtil mspServiceCatalogUtil = null;

	public static synchronized MSPServiceCatalogUtil getInstance() {
		if (mspServiceCatalogUtil == null) {
			mspServiceCatalogUtil = new MSPServiceCatalogUtil();
		}
		return mspServiceCatalogUtil;
	}

	private static Criteria ofTemplate(String table, Long templateId, Long accountId) {
		return new Criteria(Column.getColumn(table, "TEMPLATEID"), templateId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn(table, "ACCOUNTID"), (accountId == null || accountId == 0L) ? null : accountId, Criteria.EQUAL));
	}

	public ArrayList<Long> getTemplatesWithDefaultWorkflow() throws Exception {
		ArrayList<Long> templates = new ArrayList<Long>();
		Iterator rows = DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "USEDEFAULTWORKFLOW"), Boolean.TRUE, Criteria.EQUAL)).getRows("RequestTemplate_List");
		while (rows.hasNext()) {
			templates.add((Long) ((Row) rows.next()).get("TEMPLATEID"));
		}
		return templates;
	}

	/** {all_should_approve, any_one_can_approve, approval_notification_on_create, assign_tech_after_approve} of the template for the account; empty when it has none. */
	public JSONObject getApprovalConfigurations(Long templateId, Long accountId) throws Exception {
		Row row = DataAccess.get("ServiceTempAccMapping", ofTemplate("ServiceTempAccMapping", templateId, accountId)).getRow("ServiceTempAccMapping");
		JSONObject config = new JSONObject();
		if (row != null) {
			config.put("all_should_approve", Boolean.TRUE.equals(row.get("ALLSHOULDAPPROVE"))).put("any_one_can_approve", Boolean.TRUE.equals(row.get("FIRSTRESPONSE")))
					.put("approval_notification_on_create", Boolean.TRUE.equals(row.get("AUTOAPPROVAL"))).put("assign_tech_after_approve", Boolean.TRUE.equals(row.get("ASSIGNTECHIFAPPROVED")));
		}
		return config;
	}

	/** [{level, display_name, approvers: {users: [{id}], org_roles: [{id}]}}] of the template for the account. */
	public JSONArray getSelectedApproversForServiceTemplate(Long templateId, Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("TempAccToApproveMapping"));
		query.addSelectColumn(Column.getColumn("TempAccToApproveMapping", "*"));
		query.setCriteria(ofTemplate("TempAccToApproveMapping", templateId, accountId));
		query.addSortColumn(new SortColumn(Column.getColumn("TempAccToApproveMapping", "STAGEID"), true));
		DataObject stages = DataAccess.get(query);
		HashMap<Integer, String> names = MSPRequestTemplateAPIHandler.getInstance().getApprovalLevelDisplayName(templateId, stages);
		JSONArray levels = new JSONArray();
		Iterator rows = stages.getRows("TempAccToApproveMapping");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			JSONArray users = new JSONArray();
			JSONArray roles = new JSONArray();
			for (String approver : String.valueOf(row.get("APPROVERS")).split(",")) {
				if (approver.endsWith("_orgRoleId")) {
					roles.put(new JSONObject().put("id", approver.substring(0, approver.length() - "_orgRoleId".length())));
				} else if (!approver.isEmpty()) {
					users.put(new JSONObject().put("id", approver));
				}
			}
			int stage = Integer.parseInt(row.get("STAGEID").toString());
			levels.put(new JSONObject().put("level", stage).put("display_name", names.get(stage)).put("approvers", new JSONObject().put("users", users).put("org_roles", roles)));
		}
		return levels;
	}

	/**
	 * Saves the approval settings of the template for the account ("0": all): the flags and SLA on its
	 * ServiceTempAccMapping row, and its stages (approvers by "Stage<n>Approval", names by level) in
	 * place of those it had. Answers the rows written.
	 */
	public DataObject updateConfigForServiceTemplate(String accountId, String templateId, Long slaId, Boolean autoApproval, Boolean allShouldApprove,
			Boolean anyCanApprove, Boolean assignTechIfApproved, HashMap approversMap, HashMap<Integer, String> levelNames) throws Exception {
		Long account = Long.valueOf(accountId);
		Long template = Long.valueOf(templateId);
		DataObject config = DataAccess.get("ServiceTempAccMapping", ofTemplate("ServiceTempAccMapping", template, account));
		Row row = config.getRow("ServiceTempAccMapping");
		if (row == null) {
			row = new Row("ServiceTempAccMapping");
			row.set("TEMPLATEID", template);
			row.set("ACCOUNTID", (account == 0L) ? null : account);
			config.addRow(row);
		}
		row.set("SLAID", slaId);
		row.set("AUTOAPPROVAL", autoApproval);
		row.set("ALLSHOULDAPPROVE", allShouldApprove);
		row.set("FIRSTRESPONSE", anyCanApprove);
		row.set("ASSIGNTECHIFAPPROVED", assignTechIfApproved);
		DataAccess.update(config);
		DataObject stages = DataAccess.get("TempAccToApproveMapping", ofTemplate("TempAccToApproveMapping", template, account));
		stages.deleteRows("TempAccToApproveMapping", null);
		for (Object key : approversMap.keySet()) {
			int stage = Integer.parseInt(key.toString().replaceAll("\\D", ""));
			Row stageRow = new Row("TempAccToApproveMapping");
			stageRow.set("TEMPLATEID", template);
			stageRow.set("ACCOUNTID", (account == 0L) ? null : account);
			stageRow.set("STAGEID", stage);
			stageRow.set("STAGENAME", levelNames.get(stage));
			stageRow.set("APPROVERS", String.join(",", (String[]) approversMap.get(key)));
			stages.addRow(stageRow);
		}
		DataAccess.update(stages);
		config.merge(stages);
		return config;
	}

	/** The user groups of the template's accounts (all accounts' common ones when it has none). */
	public JSONArray getAccountsUserGroups(Object templateID, JSONObject inputJson) throws Exception {
		ArrayList<Long> accounts = MSPDeskUtil.getInstance().getAccountsForTemplate(Long.valueOf(templateID.toString()));
		if (accounts != null) {
			accounts.remove(null);
		}
		return AccountUtil.getInstance().getUserGroupsForAccount((accounts == null || accounts.isEmpty()) ? null : accounts.toArray(new Long[0]));
	}

	/** The service categories (ServiceDefinition) with a template (RequestTemplate_List.PARENT_SERVICE) of no account or of the account. */
	public List<Long> getServiceCategoriesListForAccount(Long accountId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("ServiceDefinition"));
		query.addJoin(new Join("ServiceDefinition", "RequestTemplate_List", new String[]{"SERVICEID"}, new String[]{"PARENT_SERVICE"}, Join.INNER_JOIN));
		query.addJoin(new Join("RequestTemplate_List", "ServiceTempAccMapping", new String[]{"TEMPLATEID"}, new String[]{"TEMPLATEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), null, Criteria.EQUAL)
				.or(new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), accountId, Criteria.EQUAL)));
		List<Long> services = new ArrayList<Long>();
		Iterator rows = DataAccess.get(query).getRows("ServiceDefinition");
		while (rows.hasNext()) {
			Long serviceId = (Long) ((Row) rows.next()).get("SERVICEID");
			if (!services.contains(serviceId)) {
				services.add(serviceId);
			}
		}
		return services;
	}

	/** Whether the technician is assigned only once approved: the template's setting for the account, else for all accounts. */
	public boolean isAssignTechIfApprovedEnabled(Long templateId, Long requesterId, Long accountId) throws Exception {
		Row row = DataAccess.get("ServiceTempAccMapping", ofTemplate("ServiceTempAccMapping", templateId, accountId)).getRow("ServiceTempAccMapping");
		if (row == null) {
			row = DataAccess.get("ServiceTempAccMapping", ofTemplate("ServiceTempAccMapping", templateId, null)).getRow("ServiceTempAccMapping");
		}
		return row != null && Boolean.TRUE.equals(row.get("ASSIGNTECHIFAPPROVED"));
	}

	/** The service templates for all accounts: those with a ServiceTempAccMapping row of no account. */
	public ArrayList getTemplatesAssocToAllAccounts() throws Exception {
		ArrayList<Long> templates = new ArrayList<Long>();
		Iterator rows = DataAccess.get("ServiceTempAccMapping", new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), null, Criteria.EQUAL)).getRows("ServiceTempAccMapping");
		while (rows.hasNext()) {
			Long templateId = (Long) ((Row) rows.next()).get("TEMPLATEID");
			if (!templates.contains(templateId)) {
				templates.add(templateId);
			}
		}
		return templates;
	}

	/** Account id to name of the accounts the service template is offered to (ServiceTempAccMapping). */
	public java.util.Map<Long, String> getAccountsForServiceTemplate(String templateId) throws Exception {
		java.util.Map<Long, String> accounts = new java.util.LinkedHashMap<Long, String>();
		Iterator rows = DataAccess.get("ServiceTempAccMapping", new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"), Long.valueOf(templateId), Criteria.EQUAL)).getRows("ServiceTempAccMapping");
		while (rows.hasNext()) {
			Long accountId = (Long) ((Row) rows.next()).get("ACCOUNTID");
			if (accountId != null) {
				accounts.put(accountId, com.adventnet.mspdesk.util.AccountUtil.getInstance().getAccountName(accountId));
			}
		}
		return accounts;
	}

	/** The service categories (ServiceDefinition): id to name. */
	public Map getSDPServiceMap() throws Exception {
		Map<Long, String> services = new java.util.LinkedHashMap<Long, String>();
		Iterator rows = DataAccess.get("ServiceDefinition", (Criteria) null).getRows("ServiceDefinition");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			services.put((Long) row.get("SERVICEID"), (String) row.get("NAME"));
		}
		return services;
	}

	/** Of the service categories given (id to name), those of the account (getServiceCategoriesListForAccount); account 0: all. */
	public Map<Long, String> getServiceCategoriesForAccount(Long accountId, Map serviceMap) throws Exception {
		Map<Long, String> services = new java.util.LinkedHashMap<Long, String>(serviceMap);
		if (accountId != 0L) {
			services.keySet().retainAll(getServiceCategoriesListForAccount(accountId));
		}
		return services;
	}

	/** The templates of the service category (null: of none), service templates or not, only the active ones when asked. */
	public Criteria getTemplatesCriteria(Long serviceId, boolean catalogTemplates, boolean activeOnly) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("RequestTemplate_List", "PARENT_SERVICE"), serviceId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("RequestTemplate_List", "IS_CATALOG_TEMPLATE"), catalogTemplates, Criteria.EQUAL));
		return activeOnly ? criteria.and(new Criteria(Column.getColumn("RequestTemplate_List", "ISINACTIVE"), Boolean.TRUE, Criteria.NOT_EQUAL)) : criteria;
	}
}
