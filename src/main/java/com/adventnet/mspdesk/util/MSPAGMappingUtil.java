package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The account mapping of an entity whose records are shared with account groups (request_template,
 * category, solution): besides its accounts (MSPAccMappingUtil), the table of its collection field
 * of account groups. A record's accounts are those of its groups; a group of all accounts shares
 * it with all accounts (ALL_ACCOUNTS).
 */
public class MSPAGMappingUtil extends MSPAccMappingUtil {
	private static final Logger LOGGER = Logger.getLogger(MSPAGMappingUtil.class.getName());
	private static final Map<String, MSPAGMappingUtil> INSTANCES = new HashMap<String, MSPAGMappingUtil>();
	private final String agMapTable;
	private final String agMapEntityIdColumn;
	private final String agMapGroupIDColumn;

	private MSPAGMappingUtil(Entity entity) {
		super(entity);
		Field agField = EntityFields.getCollectionFieldFromParentEntity(Entity.getByName("account_group"), entity);
		this.agMapTable = agField.getTableName();
		this.agMapGroupIDColumn = agField.getColumnName();
		this.agMapEntityIdColumn = entity.getOtherTables().get(agMapTable);
	}

	public static synchronized MSPAGMappingUtil getInstance(Entity entity) {
		MSPAGMappingUtil util = INSTANCES.get(entity.getName());
		if (util == null) {
			util = new MSPAGMappingUtil(entity);
			INSTANCES.put(entity.getName(), util);
		}
		return util;
	}

	public static MSPAGMappingUtil getInstance(String entityName) {
		return getInstance(Entity.getByName(entityName));
	}

	/**
	 * Whether the accounts of a record's groups are written as its own account rows, its scope
	 * then being checked on those rows and not by account-group criteria (GlobalConfig: category
	 * the entity name, SKIP_AG_CRITERIA). The scope here is read from the account rows alone
	 * (getTemplateScopeCriteria, getAccountsForTemplate), and a group change writes its accounts
	 * as rows (commonAccountGroupUpdateHandling): so only "false" turns it off.
	 */
	public boolean isSkipAGCriteria() throws Exception {
		return !"false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("SKIP_AG_CRITERIA", entityName));
	}

	/** The account groups of the record: group id to name. */
	public Map<Long, String> getAccountGroupsForEntity(Long entityId) throws Exception {
		SelectQueryImpl query = new SelectQueryImpl(Table.getTable(agMapTable));
		query.addJoin(new Join(agMapTable, "AccountGroupsDefinition", new String[]{agMapGroupIDColumn}, new String[]{"GROUPID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn(agMapTable, "*"));
		query.addSelectColumn(Column.getColumn("AccountGroupsDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn(agMapTable, agMapEntityIdColumn), entityId, Criteria.EQUAL));
		Map<Long, String> groups = new LinkedHashMap<Long, String>();
		Iterator rows = DataAccess.get(query).getRows("AccountGroupsDefinition");
		while (rows.hasNext()) {
			Row row = (Row) rows.next();
			groups.put(row.getLong("GROUPID"), row.getString("GROUPNAME"));
		}
		return groups;
	}

	/**
	 * A group changed: each record of the entity mapped to it is shared again with the accounts of
	 * its groups (all accounts when one of them is a group of all accounts). A request template is
	 * first saved again through the API, which keeps its user groups and defaults within them.
	 */
	public void commonAccountGroupUpdateHandling(Long groupId) throws Exception {
		List<Long> entityIds = new ArrayList<Long>();
		Iterator rows = DataAccess.get(agMapTable, new Criteria(Column.getColumn(agMapTable, agMapGroupIDColumn), groupId, Criteria.EQUAL)).getRows(agMapTable);
		while (rows.hasNext()) {
			entityIds.add(((Row) rows.next()).getLong(agMapEntityIdColumn));
		}
		for (Long entityId : entityIds) {
			LOGGER.log(Level.INFO, "Mapping {0} {1} to the accounts of its groups", new Object[]{entityName, entityId});
			if ("request_template".equals(entityName)) {
				MSPTemplateAccountGroupUtil.getInstance(entityName).invokeUpdateAPI(entityName, entityId);
			}
			Long[] groups = getAccountGroupsForEntity(entityId).keySet().toArray(new Long[0]);
			boolean allAccounts = groups.length > 0 && MSPAccountGroupUtil.getInstance().isContainsAllAccAgs(groups);
			UpdateQuery update = new UpdateQueryImpl(templateTable);
			update.setCriteria(new Criteria(Column.getColumn(templateTable, templateTableIdColumn), entityId, Criteria.EQUAL));
			update.setUpdateColumn(allAccountsColumn, allAccounts);
			DataAccess.update(update);
			DataAccess.delete(new Criteria(Column.getColumn(mappingTable, mappingTableIdColumn), entityId, Criteria.EQUAL));
			if (!allAccounts && groups.length > 0) {
				DataObject mapping = DataAccess.constructDataObject();
				for (Long accountId : MSPAccountGroupUtil.getInstance().getAccountIdsOfAccountGroups(groups)) {
					Row row = new Row(mappingTable);
					row.set(mappingTableIdColumn, entityId);
					row.set(accountIdColumn, accountId);
					mapping.addRow(row);
				}
				DataAccess.add(mapping);
			}
		}
	}
}
