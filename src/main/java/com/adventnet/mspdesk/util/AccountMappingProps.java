/*
 * Keeps an account-active flag in sync across tables tied to accounts, based on entries read from
 * AccountMappingConfig.json, and hides rows of inactive accounts from queries. Loading the class
 * builds one AccountMappingProps per config entry and fills a shared list of table names that need
 * filtering. When accounts are activated or deactivated,
 * markAccountActiveFlagsInAccountMappingTables walks every entry and, depending on its flags, sets
 * IS_ACCOUNT_ACTIVE on rows, deletes rows, or removes mappings and disables entities left without
 * any mapping. Entries can carry a chain of child tables whose flags follow their parent's.
 * handleAccountInactiveCriteria adds the matching filter to queries that touch any registered
 * table.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UnionQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.FileReaderUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AccountMappingProps {

    private static final Logger LOGGER = Logger.getLogger(AccountMappingProps.class.getName());

    /**
     * One entry per element of the config array, in file order;
     * markAccountActiveFlagsInAccountMappingTables walks it in that order.
     */
    private static ArrayList<AccountMappingProps> accountMappingPropList = new ArrayList<>();
    /**
     * Table names that handleAccountInactiveCriteria filters on IS_ACCOUNT_ACTIVE. It is filled
     * only by the constructors of this class and of ChildrenToBeMarked. It is a list, so a name
     * can appear more than once; lookups only use contains.
     */
    private static final ArrayList<String> INACTIVE_CRITERIA_TABLES = new ArrayList<>();

    public static final String ACCOUNT_ACTIVE_COLUMN_NAME = "IS_ACCOUNT_ACTIVE";

    private static final String ACCOUNT_ID_COLUMN_NAME_DEFAULT = "ACCOUNTID";

    private final String accountMappingTableName;
    private final String baseTableName;
    private final String baseTableIdentifier;
    private final String accountTableIdentifier;
    private final String accountIDColumn;
    private final boolean isAccountColumnPresentInBaseTable;
    private final boolean hideIfAllAccsAreInactive;
    private final boolean skipActiveFlagCommonUpdate;

    /**
     * These four fields, and child, are set once in the constructor and only read after that.
     */
    private boolean oneToManyConfigEntity;
    private boolean entityInactiveValue;
    private String entityInactiveColumn;
    private boolean deleteDuringArchive;
    private ChildrenToBeMarked child = null;

    static {
        // Runs when the class loads, so the config is read before any static method can be used.
        initializeAccountMappingProps();
    }

    public static void initializeAccountMappingProps() {
        try {
            // baseTableName is the only required key, since getString throws when it is absent.
            // Every other key has a default: a null identifier, ACCOUNTID for the account column,
            // false for the flags, and true for entityInactiveValue.
            JSONObject accountMappingJSON = (new FileReaderUtil()).getFileAsJsonObject(SDDataManager.getInstance().getConfDir() + File.separator + "AccountMappingConfig.json");
            JSONArray accountMappingConfigArr = accountMappingJSON.getJSONArray("accountMappingConfigs");
            for (int itr = 0; itr < accountMappingConfigArr.length(); itr++) {
                JSONObject accountMappingConfig = accountMappingConfigArr.getJSONObject(itr);
                accountMappingPropList.add(new AccountMappingProps(
                        accountMappingConfig.optString("accountMappingTableName", null),
                        accountMappingConfig.getString("baseTableName"),
                        accountMappingConfig.optString("baseTableIdentifier", null),
                        accountMappingConfig.optString("accountTableIdentifier", null),
                        accountMappingConfig.optString("accountIDColumn", ACCOUNT_ID_COLUMN_NAME_DEFAULT),
                        accountMappingConfig.optBoolean("isAccountColumnPresentInBaseTable", false),
                        accountMappingConfig.optBoolean("hideIfAllAccsAreInactive", false),
                        accountMappingConfig.optBoolean("deleteDuringArchive", false),
                        accountMappingConfig.optJSONObject("childToBeMarked"),
                        accountMappingConfig.optBoolean("oneToManyConfigEntity", false),
                        accountMappingConfig.optString("entityInactiveColumn", null),
                        accountMappingConfig.optBoolean("entityInactiveValue", true),
                        accountMappingConfig.optBoolean("skipActiveFlagCommonUpdate", false)
                ));
            }
        } catch (Exception e) {
            // Because this runs from the static initializer, a missing or malformed config file
            // stops the class from loading.
            throw new RuntimeException(e);
        }
    }

    private AccountMappingProps(String accountMappingTableName, String baseTableName, String baseTableIdentifier, String accountTableIdentifier, String accountIDColumn, boolean isAccountColumnPresentInBaseTable, boolean hideIfAllAccsAreInactive, boolean deleteDuringArchive, JSONObject childJSON, boolean oneToManyConfigEntity, String entityInactiveColumn, boolean entityInactiveValue, boolean skipActiveFlagCommonUpdate) {
        this.accountMappingTableName = accountMappingTableName;
        this.baseTableName = baseTableName;
        this.baseTableIdentifier = baseTableIdentifier;
        this.accountTableIdentifier = accountTableIdentifier;
        this.accountIDColumn = accountIDColumn;
        this.isAccountColumnPresentInBaseTable = isAccountColumnPresentInBaseTable;
        this.deleteDuringArchive = deleteDuringArchive;
        this.hideIfAllAccsAreInactive = hideIfAllAccsAreInactive;
        this.skipActiveFlagCommonUpdate = skipActiveFlagCommonUpdate;
        this.entityInactiveColumn = entityInactiveColumn;
        this.entityInactiveValue = entityInactiveValue;
        this.oneToManyConfigEntity = oneToManyConfigEntity;

        if (childJSON != null) {
            // Builds the whole child chain from nested "child" objects, and registers child tables
            // for filtering along the way.
            child = new ChildrenToBeMarked(baseTableName, childJSON);
        }

        // Entries handled by deletion or by unmapping are left out of the filter list. Only
        // flagged tables get the active-flag criteria. The mapping table is added only when it
        // carries the flag itself (hideIfAllAccsAreInactive).
        if (!this.oneToManyConfigEntity && !this.deleteDuringArchive) {
            INACTIVE_CRITERIA_TABLES.add(baseTableName);

            if (hideIfAllAccsAreInactive) {
                INACTIVE_CRITERIA_TABLES.add(accountMappingTableName);
            }
        }
    }

    /**
     * Despite the name, this matches rows whose IS_ACCOUNT_ACTIVE is true, so it keeps active
     * rows.
     */
    private static Criteria getInactiveAccountCriteria(String tableAlias) {
        return new Criteria(Column.getColumn(tableAlias, ACCOUNT_ACTIVE_COLUMN_NAME), true, Criteria.EQUAL);
    }

    /**
     * A joined table also accepts null, so rows whose join found no match (all joined columns
     * null) are not dropped. The query's first table gets only the strict true test.
     */
    private static Criteria getInactiveAccountCriteria(boolean isBaseTable, String tableAlias) {
        Criteria returnCri = getInactiveAccountCriteria(tableAlias);

        if (!isBaseTable) {
            returnCri = returnCri.or(new Criteria(Column.getColumn(tableAlias, ACCOUNT_ACTIVE_COLUMN_NAME), null, Criteria.EQUAL));
        }

        return returnCri;
    }

    public static void handleAccountInactiveCriteria(Query query) {

        // A union is handled by recursing into both sides. Each SelectQuery then gets its own
        // criteria added in place.
        if (query instanceof UnionQuery) {
            UnionQuery current = (UnionQuery) query;
            Query leftQuery = current.getLeftQuery();
            Query rightQuery = current.getRightQuery();

            if (leftQuery != null) {
                handleAccountInactiveCriteria(leftQuery);
            }
            if (rightQuery != null) {
                handleAccountInactiveCriteria(rightQuery);
            }
        } else if (query instanceof SelectQuery) {
            handleAccountInactiveCriteria((SelectQuery) query);
        }
    }

    public static void handleAccountInactiveCriteria(SelectQuery query) {
        List<Table> queryTables = query.getTableList();
        int queryTableCount = queryTables.size();

        // Index 0 is treated as the base table. Every later table is treated as joined, which
        // allows null. Derived tables are skipped because their names are not real table names.
        for (int itr = 0; itr < queryTableCount; itr++) {
            Table queryTable = queryTables.get(itr);

            if (!(queryTable instanceof DerivedTable) && INACTIVE_CRITERIA_TABLES.contains(queryTable.getTableName())) {
                // The new criteria is merged with whatever criteria the query already has. So two
                // registered tables in one query each add their own condition.
                query.setCriteria(APIFrameworkUtil.mergeCriteria(getInactiveAccountCriteria(itr == 0, queryTable.getTableAlias()), query.getCriteria()));
            }
        }
    }

    /**
     * The same account id array is passed to every entry and ends up inside each entry's IN
     * criteria.
     */
    public static void markAccountActiveFlagsInAccountMappingTables(Long[] accountIds, boolean isActive) throws Exception {
        LOGGER.log(Level.INFO, "markAccountActiveFlagsInAccountMappingTables invoked with isActive : {0}", isActive);

        for (AccountMappingProps accMapProps : accountMappingPropList) {
            accMapProps.updateAccountActiveFlags(accountIds, isActive);
        }
    }

    private void updateAccountActiveFlags(Long[] accountIds, boolean isActive) throws Exception {
        LOGGER.log(Level.INFO, "updateAccountActiveFlags invoked with baseTableName : {0}, isActive : {1}", new Object[]{baseTableName, isActive});

        // Entries with skipActiveFlagCommonUpdate hand the whole job to AccountUtil and skip all
        // the steps below, including the child cascade.
        if (skipActiveFlagCommonUpdate) {
            AccountUtil.getInstance().updateAccountActiveFlagManually(baseTableName, accountIds, isActive);
            LOGGER.log(Level.FINE, "returning from updateAccountActiveFlags (skipActiveFlagCommonUpdate)");
            return;
        } else if (oneToManyConfigEntity) {
            // For one-to-many config entities, reactivation does nothing. Only deactivation
            // removes mappings.
            if (!isActive) {
                LOGGER.log(Level.FINE, "Going to invoke deleteAccountMappingForConfigEntities");
                deleteAccountMappingForConfigEntities(accountIds);
            }
            LOGGER.log(Level.FINE, "returning from updateAccountActiveFlags (oneToManyConfigEntity)");
            return;
        }

        // With hideIfAllAccsAreInactive, the flag lives on the mapping table, one row per
        // entity-account pair. Otherwise it lives on the base table.
        String tableName = hideIfAllAccsAreInactive ? accountMappingTableName : baseTableName;

        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
        sql.addSelectColumn(Column.getColumn(tableName, "*"));

        // Three query shapes result. The account column is on the base table, so it is filtered
        // directly. Or the mapping table is the queried table itself, so no join is needed. Or the
        // base table is left-joined to the mapping table on baseTableIdentifier =
        // accountTableIdentifier and filtered on the mapping table's account column.
        if (isAccountColumnPresentInBaseTable) {
            sql.setCriteria(new Criteria(Column.getColumn(tableName, accountIDColumn), accountIds, Criteria.IN));
        } else {
            if (!hideIfAllAccsAreInactive) {
                sql.addJoin(new Join(tableName, accountMappingTableName, new String[]{baseTableIdentifier}, new String[]{accountTableIdentifier}, Join.LEFT_JOIN));
            }
            sql.setCriteria(new Criteria(Column.getColumn(accountMappingTableName, accountIDColumn), accountIds, Criteria.IN));
        }

        DataObject dObj = ResourcesUtil.getInstance().get(sql);
        LOGGER.log(Level.FINE, "In updateAccountActiveFlags, dObj = {0}", dObj.toString());

        // Archived rows are removed rather than flagged; a reactivation has none to remove.
        if (deleteDuringArchive) {
            if (!isActive) {
                // Null criteria deletes every fetched row of tableName in this DataObject, which
                // is exactly the rows selected for these accounts. The update call below writes
                // the deletions out.
                dObj.deleteRows(tableName, (Criteria) null);
            }
        } else {
            // Every fetched row gets the same value. Accounts 5 and 9 deactivated set
            // IS_ACCOUNT_ACTIVE to false on all their rows, whatever the flags were before.
            Iterator itr = dObj.getRows(tableName);

            while (itr.hasNext()) {
                Row row = (Row) itr.next();
                row.set(ACCOUNT_ACTIVE_COLUMN_NAME, isActive);
                dObj.updateRow(row);
            }
        }

        LOGGER.log(Level.FINE, "In updateAccountActiveFlags, updated dObj = {0}", dObj.toString());
        // Nothing reaches the database until this call, for both the flag changes and the
        // deletions.
        ResourcesUtil.getInstance().update(dObj);

        // This must run after the update above. The recount reads the mapping-table flags just
        // written, so it can find base rows whose mappings are now all inactive.
        if (hideIfAllAccsAreInactive) {
            markAccountInactiveColForConfigEntities();
        }

        LOGGER.log(Level.FINE, "returning from updateAccountActiveFlags");
    }

    private void deleteAccountMappingForConfigEntities(Long[] accountIds) throws Exception {
        // Without an inactive column, the mappings are simply deleted and the entities are not
        // touched.
        if (entityInactiveColumn == null) {
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(accountMappingTableName, accountIDColumn), accountIds, Criteria.IN));
        } else {
            // The entity ids are collected before the delete. Afterwards the removed mappings
            // could no longer lead back to those entities.
            Vector entityIds = DBUtilities.getInstance().getResultVector(accountMappingTableName, new Criteria(Column.getColumn(accountMappingTableName, accountIDColumn), accountIds, Criteria.IN), accountTableIdentifier);

            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn(accountMappingTableName, accountIDColumn), accountIds, Criteria.IN));

            // Entities left without any account mapping are the ones to be disabled
            SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable(baseTableName));
            subQuery.addSelectColumn(Column.getColumn(baseTableName, baseTableIdentifier));
            subQuery.addJoin(new Join(baseTableName, accountMappingTableName, new String[]{baseTableIdentifier}, new String[]{accountTableIdentifier}, Join.LEFT_JOIN));
            subQuery.setCriteria(new Criteria(Column.getColumn(baseTableName, baseTableIdentifier), entityIds.toArray(), Criteria.IN));
            List groupByColumns = new ArrayList(1);
            groupByColumns.add(Column.getColumn(baseTableName, baseTableIdentifier));
            Column countColumn = Column.getColumn(accountMappingTableName, accountTableIdentifier).count();
            countColumn.setColumnAlias("countCol");
            // Groups the affected entities and keeps those whose left-joined mapping count is 0.
            // For example, entity 12 mapped to accounts 5 and 8, with 5 now unmapped, still counts
            // 1 and stays enabled. If 8 is also gone, it counts 0 and is disabled.
            subQuery.setGroupByClause(new GroupByClause(groupByColumns, new Criteria(countColumn, 0, Criteria.EQUAL)));

            DataObject dObj = ResourcesUtil.getInstance().get(subQuery);

            if(dObj.containsTable(baseTableName)) {
                List<Long> entitiesToBeDisabled = (List<Long>) dObj.getRowsAsStream(baseTableName).map(f -> f.getLong(baseTableIdentifier)).collect(Collectors.toList());
                // A system log entry lists the disabled ids before the update is issued.
                AccountUtil.getInstance().addSysLogForAccountArchive(baseTableName + " rows including " + entitiesToBeDisabled + " are marked as inactive.");

                UpdateQueryImpl updateQuery = new UpdateQueryImpl(baseTableName);
                // Writes entityInactiveValue into entityInactiveColumn, which is true unless the
                // config says otherwise.
                updateQuery.setUpdateColumn(entityInactiveColumn, entityInactiveValue);
                updateQuery.setCriteria(new Criteria(Column.getColumn(baseTableName, baseTableIdentifier), entitiesToBeDisabled.toArray(), Criteria.IN));

                ResourcesUtil.getInstance().update(updateQuery);

                // The cascade goes only to a child that is itself a one-to-many config entity.
                // Deeper levels are checked the same way in markConfigEntityChildrenAsInactive.
                if (child != null && child.oneToManyConfigEntity) {
                    child.markConfigEntityChildrenAsInactive();
                }
            }
        }
    }

    /**
     * Recomputes the base table's IS_ACCOUNT_ACTIVE from its mapping rows. An entity is active
     * when at least one mapping is active or null. A null comes from the left join when no mapping
     * exists.
     */
    private void markAccountInactiveColForConfigEntities() throws Exception {
        LOGGER.log(Level.INFO, "markAccountInactiveColForConfigEntities called for baseTableName : {0}", baseTableName);
        
        Column accountActiveColObj = Column.getColumn(baseTableName, ACCOUNT_ACTIVE_COLUMN_NAME);
        Column baseIdentifierColObj = Column.getColumn(baseTableName, baseTableIdentifier);
        Column accountActiveCol = Column.getColumn(accountMappingTableName, ACCOUNT_ACTIVE_COLUMN_NAME);

        SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable(baseTableName));
        // The left join means entities with no mapping row at all produce a null flag. The
        // criteria below counts them as active.
        subQuery.addSelectColumn(baseIdentifierColObj.distinct());
        subQuery.addJoin(new Join(baseTableName, accountMappingTableName, new String[]{baseTableIdentifier}, new String[]{accountTableIdentifier}, Join.LEFT_JOIN));
        Criteria accountInactiveCriteria = new Criteria(accountActiveCol, true, Criteria.EQUAL);
        accountInactiveCriteria = accountInactiveCriteria.or(new Criteria(accountActiveCol, null, Criteria.EQUAL));
        subQuery.setCriteria(accountInactiveCriteria);

        LOGGER.log(Level.FINE, "In markAccountInactiveColForConfigEntities, subQuery : {0}", subQuery.toString());
        DerivedColumn derivedCol = new DerivedColumn(accountTableIdentifier, subQuery);
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(baseTableName));
        sql.addSelectColumn(baseIdentifierColObj);
        sql.addSelectColumn(accountActiveColObj);

        // Rows whose active flag disagrees with their account mappings get toggled below
        Criteria crit1 = new Criteria(accountActiveColObj, true, Criteria.EQUAL);
        // Only rows whose flag disagrees with the subquery are fetched. For example, an entity
        // flagged true whose mappings are all false is not in the set and gets picked up. An
        // entity flagged false with one true mapping is in the set and gets picked up too.
        crit1 = crit1.and(new Criteria(baseIdentifierColObj, derivedCol, Criteria.NOT_IN));

        Criteria crit2 = new Criteria(accountActiveColObj, false, Criteria.EQUAL);
        crit2 = crit2.and(new Criteria(baseIdentifierColObj, derivedCol, Criteria.IN));

        sql.setCriteria(crit1.or(crit2));
        DataObject dObj = ResourcesUtil.getInstance().get(sql);
        LOGGER.log(Level.FINE, "In markAccountInactiveColForConfigEntities, dObj : {0}", dObj.toString());

        if (dObj.containsTable(baseTableName)) {
            Iterator<Row> itr = dObj.getRows(baseTableName);

            while (itr.hasNext()) {
                Row baseTableRow = itr.next();
                // Since every fetched row disagrees with the computed state, flipping the boolean
                // sets it to the computed value.
                baseTableRow.set(ACCOUNT_ACTIVE_COLUMN_NAME, !baseTableRow.getBoolean(ACCOUNT_ACTIVE_COLUMN_NAME));
                dObj.updateRow(baseTableRow);
            }

            LOGGER.log(Level.FINE, "In markAccountInactiveColForConfigEntities, updated dObj : {0}", dObj.toString());
            ResourcesUtil.getInstance().update(dObj);

            // Children are brought into line only when at least one base row changed.
            if(child != null) {
                child.markAccountInactiveColForConfigEntityChildren();
            }
        }
    }

    /**
     * One link in a chain of dependent tables. Each row joins its parent on childJoinCol =
     * parentJoinCol, and the link can hold a further child. Unlike the outer config, missing keys
     * here default to an empty string for entityInactiveColumn and false for the booleans.
     */
    private class ChildrenToBeMarked {

        private String parentTableName;
        private String tableName;
        private String parentJoinCol;
        private String childJoinCol;
        private ChildrenToBeMarked child;
        private boolean oneToManyConfigEntity;
        private String entityInactiveColumn;
        private boolean entityInactiveValue;

        private ChildrenToBeMarked(String parentTableName, JSONObject childJSON) {
            this.parentTableName = parentTableName;
            this.tableName = childJSON.getString("tableName");
            this.parentJoinCol = childJSON.getString("parentJoinCol");
            this.childJoinCol = childJSON.getString("childJoinCol");
            this.oneToManyConfigEntity = childJSON.optBoolean("oneToManyConfigEntity");
            this.entityInactiveColumn = childJSON.optString("entityInactiveColumn");
            this.entityInactiveValue = childJSON.optBoolean("entityInactiveValue");

            if (!oneToManyConfigEntity) {
                // Child tables that keep their own flag are registered for query filtering in the
                // same shared list.
                INACTIVE_CRITERIA_TABLES.add(this.tableName);
            }

            JSONObject childJSON2 = childJSON.optJSONObject("child");
            // Recurses with this table as the parent, so a nested chain becomes a linked list that
            // is walked top-down.
            this.child = childJSON2 == null ? null : new ChildrenToBeMarked(this.tableName, childJSON2);
        }

        private void markAccountInactiveColForConfigEntityChildren() throws Exception {
            LOGGER.log(Level.FINE, "In markAccountInactiveColForConfigEntityChildren invoked for tableName : {0}", tableName);
            SelectQueryImpl sql = new SelectQueryImpl(Table.getTable(tableName));
            sql.addSelectColumn(Column.getColumn(tableName, "*"));
            sql.addSelectColumn(Column.getColumn(parentTableName, "*"));
            sql.addJoin(new Join(tableName, parentTableName, new String[]{childJoinCol}, new String[]{parentJoinCol}, Join.INNER_JOIN));
            // Picks child rows whose flag differs from their joined parent row's flag. Flipping
            // those rows copies the parent's value down.
            sql.setCriteria(new Criteria(Column.getColumn(tableName, ACCOUNT_ACTIVE_COLUMN_NAME), Column.getColumn(parentTableName, ACCOUNT_ACTIVE_COLUMN_NAME), Criteria.NOT_EQUAL));

            DataObject dObj = ResourcesUtil.getInstance().get(sql);
            LOGGER.log(Level.FINE, "In markConfigEntityChildrenAsInactive, dObj : {0}", dObj.toString());

            if (dObj.containsTable(tableName)) {
                Iterator<Row> itr = dObj.getRows(tableName);

                while (itr.hasNext()) {
                    Row row = itr.next();
                    row.set(ACCOUNT_ACTIVE_COLUMN_NAME, !row.getBoolean(ACCOUNT_ACTIVE_COLUMN_NAME));
                    dObj.updateRow(row);
                }

                ResourcesUtil.getInstance().update(dObj);

                // Recursion goes one level deeper only when this level had rows to change.
                if (child != null) {
                    child.markAccountInactiveColForConfigEntityChildren();
                }
            }
        }

        /**
         * Sets entityInactiveColumn on child rows whose joined parent already holds
         * entityInactiveValue. Rows that already hold the value are excluded by the NOT_EQUAL
         * criteria, so only differing rows are written.
         */
        private void markConfigEntityChildrenAsInactive() throws Exception {
            LOGGER.log(Level.FINE, "In markConfigEntityChildrenAsInactive invoked for tableName : {0}", tableName);
            UpdateQueryImpl updateQuery = new UpdateQueryImpl(tableName);
            updateQuery.addJoin(new Join(tableName, parentTableName, new String[]{this.childJoinCol}, new String[]{parentJoinCol}, Join.INNER_JOIN));
            updateQuery.setUpdateColumn(entityInactiveColumn, entityInactiveValue);
            Criteria cri = new Criteria(Column.getColumn(parentTableName, entityInactiveColumn), entityInactiveValue, Criteria.EQUAL);
            updateQuery.setCriteria(cri.and(new Criteria(Column.getColumn(tableName, entityInactiveColumn), entityInactiveValue, Criteria.NOT_EQUAL)));

            LOGGER.log(Level.FINE, "In markConfigEntityChildrenAsInactive, updateQuery : {0}", updateQuery);
            ResourcesUtil.getInstance().update(updateQuery);

            // The cascade continues only while the next child is also a one-to-many config entity.
            if (child != null && child.oneToManyConfigEntity) {
                child.markConfigEntityChildrenAsInactive();
            }
        }
    }
}
