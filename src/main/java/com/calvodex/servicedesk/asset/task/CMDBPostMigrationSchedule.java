/*
 * Runs a scheduled CMDB post-migration for each IT helpdesk. For every pending CMDBMigrationConfig
 * row it creates asset product types that match the source CI type, either the single configured
 * target or a copy of the CI type's child hierarchy. It then adds matching asset fields, creates a
 * CI sync rule and a reverse asset sync rule for each pair, and records each pair in
 * CMDBModifyCiType. Once every config is processed, it moves the existing assets into the new
 * product types, schedules a run-through for each reverse sync rule and sets a completion flag.
 * The CMDBModifyCiType flags Asset_ProductTypeModified and Scheduled_Reverse_Sync_Id let a later
 * run skip finished steps, and the helpdesk scope is carried in MDHThreadLocal, which executeTask
 * sets for each helpdesk and restores at the end.
 */
package com.calvodex.servicedesk.asset.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.DynamicField;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.DataSyncUtil;
import com.calvodex.servicedesk.asset.util.ScanUtil;
import com.calvodex.servicedesk.notification.plugin.NotificationActionInvoker;
import com.calvodex.servicedesk.notification.util.NotificationOperationHandler;
import com.calvodex.servicedesk.utils.CustomModuleCategoryUtil;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; methods share data only through the database, the v3 API and the maps
 * passed between them by schedule.
 */
public class CMDBPostMigrationSchedule implements Task{

    private static final Logger LOGGER = Logger.getLogger(CMDBPostMigrationSchedule.class.getName());
    /**
     * Saves the caller's helpdesk, then switches MDHThreadLocal to each helpdesk in turn so every
     * query and API call below runs in that helpdesk's scope; non-IT helpdesks are skipped.
     * CMDB_POST_MIGRATION_SCHEDULE_STATUS moves from inprogress to success for each helpdesk. A
     * single try wraps the whole loop, so a failure in one helpdesk ends the loop and later
     * helpdesks are not processed in this run.
     */
    public void executeTask(TaskContext taskContext) throws TaskExecutionException{
        Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
        try {
  //    	get all helpdeskIds and execute the task for each helpdesk
        	Map<Long, String> helpdeskDetailsMap = MDHSettings.getInstance().getHelpdeskDetails();
        	for (Map.Entry<Long, String> entry : helpdeskDetailsMap.entrySet()) {
        		MDHThreadLocal.setHelpdeskId(entry.getKey());
			  	if (MDHSettings.getInstance().isITHelpdesk()){
				    // The same user receives the started, completed and failed notifications;
				    // getConfigedBy decides which config row supplies that user.
				    Long configedBy = getConfigedBy();
				    Long logId = ErrorLogUtil.getInstance().populateSystemLogRetID("Schedule", "CMDBPostMigrationSchedule", "CMDBPostMigrationSchedule schedule is initiated", null, 2, 2, configedBy);
				    // The new system log id is passed as the notification's MODULEID;
				    // sendBellNotification swallows its own errors, so a failed notification never
				    // stops the migration.
				    sendBellNotification(logId,"cmdb-post-migration-started", configedBy);
				    GlobalConfigUtil.getInstance().updateGlobalConfigValue("CMDB_POST_MIGRATION_SCHEDULE_STATUS", "CMDB", "inprogress");
				    schedule();
				    logId = ErrorLogUtil.getInstance().populateSystemLogRetID("Schedule", "CMDBPostMigrationSchedule", "CMDBPostMigrationSchedule schedule is completed", null, 2, 2, configedBy);
				    sendBellNotification(logId,"cmdb-post-migration-completed", configedBy);
				    GlobalConfigUtil.getInstance().updateGlobalConfigValue("CMDB_POST_MIGRATION_SCHEDULE_STATUS", "CMDB", "success");
			  }
        	}
        } catch (Exception e) {
            // This catch runs while MDHThreadLocal still holds the failing helpdesk, because the
            // finally block restores it only afterwards, so the failed status and the log are
            // written for that helpdesk. The nested try stops an error during this recording from
            // replacing the original exception, which is still rethrown below.
            try {
                GlobalConfigUtil.getInstance().updateGlobalConfigValue("CMDB_POST_MIGRATION_SCHEDULE_STATUS", "CMDB", "failed");
                Long configedBy = getConfigedBy();
                // The logged message holds the exception message followed by every stack frame,
                // each on its own tab-indented line.
                StringBuilder message = new StringBuilder("CMDB Post Migration Schedule is failed\n");
                message.append("at ").append(e.getMessage()).append("\n");
                StackTraceElement[] stackTraceElements = e.getStackTrace();
                for(StackTraceElement stackTraceElement : stackTraceElements){
                    message.append("\t").append(stackTraceElement.toString()).append("\n");
                }
                Long logId = ErrorLogUtil.getInstance().populateSystemLogRetID("Schedule", "CMDBPostMigrationSchedule", message.toString(), null, 1, 1);
                sendBellNotification(logId,"cmdb-post-migration-failed", configedBy);
            } catch (Exception e1) {
                LOGGER.log(Level.SEVERE, "Error while recording CMDB Post Migration Schedule failure", e1);
            }
            e.printStackTrace();
            // Wrapping lets any checked exception leave a method whose signature allows only
            // TaskExecutionException.
            throw new RuntimeException(e);
        } finally {
            // Restores the caller's helpdesk whether the loop finished or failed, so the thread
            // does not keep the last processed helpdesk.
            MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
        }

    }

    public void stopTask() throws TaskExecutionException {
    }
	
	/**
	 * Processes the pending configs first and the conversion steps second. The order matters
	 * because modifyProductType and scheduleReverseSyncRules read the CMDBModifyCiType rows that
	 * the config loop writes. When a config throws, it keeps STATUS false and the exception ends
	 * the whole run, so that config is picked up again on the next run, while configs already
	 * marked completed are not revisited.
	 */
	private void schedule() throws Exception {
		LOGGER.log(Level.INFO, "CMDB Post Migration Schedule Started");

		// The left join also loads the attribute rows, but the loop below reads only
		// CMDBMigrationConfig rows; the attributes for a config are queried again in
		// populateCiTypeToFieldMapBasedOnConfig.
		SelectQuery sql = new SelectQueryImpl(Table.getTable("CMDBMigrationConfig"));
		sql.addSelectColumn(Column.getColumn("CMDBMigrationConfig", "*"));
		sql.addSelectColumn(Column.getColumn("CMDBConfigAttributes", "*"));
		sql.addJoin(new Join("CMDBMigrationConfig", "CMDBConfigAttributes", new String[] {"CONFIG_ID"}, new String[] {"CONFIG_ID"}, Join.LEFT_JOIN));
		sql.addSortColumn(new SortColumn(Column.getColumn("CMDBConfigAttributes", "CONFIG_ID"), true));
		sql.setCriteria(new Criteria(Column.getColumn("CMDBMigrationConfig", "STATUS"), false, Criteria.EQUAL)); // We need only the CMDBMigrationConfig whose status is false, that is CMDB Post Migration for that config is not done
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		Iterator iterator = dataObject.getRows("CMDBMigrationConfig");
		while (iterator.hasNext()) {
			Row currRow = (Row) iterator.next();
			Long configId = currRow.getLong("CONFIG_ID");
			Long sourceCITypeID = currRow.getLong("SOURCE_CITYPE_ID");
			Long productTypeID = currRow.getLong("TARGET_PRODUCT_TYPE");
			Boolean copyWholeHierarchy = currRow.getBoolean("COPY_WHOLE_HIERARCHY");
			HashMap<Long, Long> ciTypeIDToProductTypeID = new HashMap<>(); // map to store the CI Type Equivalent Product Type
			HashMap<Long, List<Field>> ciTypeToFieldsList = new HashMap<>(); // map to store the CI Type Additional Fields to be added in Equvalent Product Type
			
			
			List<String[]> tableColumnNames = new ArrayList<>(); // collects the table and column names of the created fields
			try {
				LOGGER.log(Level.INFO, "CMDB Post Migration Schedule Started for configId : " + configId);
				// In hierarchy mode only the descendants of the source CI type get map entries,
				// each paired with a new or reused product type, and the source CI type itself is
				// not added. Otherwise the single source-to-target pair is used, carrying only the
				// attributes chosen in the config.
				if (copyWholeHierarchy) {
					LOGGER.log(Level.INFO, "Creating Product type in hierarchy equal to CI Type");
					createProductTypeWithSameHierarchy(sourceCITypeID, productTypeID, ciTypeIDToProductTypeID, ciTypeToFieldsList);
				} else {
					ciTypeIDToProductTypeID.put(sourceCITypeID, productTypeID);
					populateCiTypeToFieldMapBasedOnConfig(configId, sourceCITypeID, ciTypeToFieldsList); // populating the CI Type Additional Fields to be added in Equvalent Product Type based on selected attributes in cmdb migration config
				}

				// Must run before the sync rules are built, because the returned map from CI field
				// name to asset field name is the field mapping those rules use, and the asset
				// fields must already be attached to the product types.
				HashMap<String, String> fieldMapping = createFieldsAndUpdateFieldsForProductType(ciTypeIDToProductTypeID, ciTypeToFieldsList, tableColumnNames);
				// Collects one CMDBModifyCiType row per pair and is stored in a single call once
				// every sync rule for this config has succeeded, so a failure partway through
				// writes none of this config's rows.
				DataObject modifyProductTypeDataObject = ResourcesUtil.getInstance().constructDataObject();

				for (Map.Entry<Long, Long> entry : ciTypeIDToProductTypeID.entrySet()) {
					Long ciTypeID = entry.getKey();
					Long equivalentProductTypeID = entry.getValue();
					// This call also appends the CMDB product field to the list held in
					// ciTypeToFieldsList and adds it to fieldMapping, so the shared mapping grows
					// as the loop runs.
					createSyncRuleForCITypeAndProductType(equivalentProductTypeID, ciTypeID, ciTypeToFieldsList.get(ciTypeID), fieldMapping, modifyProductTypeDataObject, copyWholeHierarchy);
				}
				ResourcesUtil.getInstance().add(modifyProductTypeDataObject);
				// STATUS becomes true only after the rows are stored, so the pending query skips
				// this config on later runs.
				markCMDBConfigAsCompleted(configId);
				LOGGER.log(Level.INFO, "CMDB Post Migration Schedule Completed for configId : " + configId);
			} catch (Exception exception) {
				LOGGER.log(Level.SEVERE, "Error while processing configId : " + configId);
				exception.printStackTrace();
				throw exception;
			}
		}
		// CI to Product type convertion is done after all the configs are processed
		modifyProductType();
		// Runs after modifyProductType, so rows that modifyProductType has just flagged as
		// modified get their reverse sync run-through in this same run.
		scheduleReverseSyncRules();
		// Reached only when every earlier step returned without throwing.
		updateGlobalConfiguration();
		ScanUtil.getInstance().implyCIDiscoveryRule();
		LOGGER.log(Level.INFO, "CMDB Post Migration Schedule Completed");
	}
	/**
	 * Reads one CMDBMigrationConfig row with no criteria or sort, so the user comes from whichever
	 * row the query returns first. That row can be a completed config, not only a pending one.
	 */
	private Long getConfigedBy() throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("CMDBMigrationConfig"));
		sql.addSelectColumn(Column.getColumn("CMDBMigrationConfig", "CONFIG_ID"));
		sql.addSelectColumn(Column.getColumn("CMDBMigrationConfig", "CONFIGED_BY"));
		Range range = new Range(0, 1);
		sql.setRange(range);
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		return dataObject.getFirstRow("CMDBMigrationConfig").getLong("CONFIGED_BY");
	}
	/**
	 * Walks depth-first over the CI types in the cmdb category whose parent is sourceCITypeID and
	 * builds a matching product type tree under productTypeID. For CI types A > B > C with target
	 * P, it creates B' under P and then C' under B', giving the map entries B->B' and C->C'. A
	 * child named Cisco IP Phone is neither created nor mapped; the existing asset module of that
	 * name becomes the parent for that child's own children, which are still processed.
	 */
	private void createProductTypeWithSameHierarchy(Long sourceCITypeID, Long productTypeID, HashMap<Long, Long> ciTypeIDToProductTypeID, HashMap<Long, List<Field>> ciTypeToFieldsList) throws Exception {
		Predicate<SDModuleDetail> directChildrenOfCITypepredicate = m -> sourceCITypeID.equals(m.getParentId()) && "cmdb".equals(m.getCategoryName());
		List<SDModuleDetail> directChildrenOfCIType = CustomModuleUtil.getAllModuleListByPredicate(directChildrenOfCITypepredicate);
		for (SDModuleDetail child : directChildrenOfCIType) {
			boolean isCISCOIPPhone = "Cisco IP Phone".equals(child.getDisplaySingularName());
			Long newProductTypeID = null;
			if(isCISCOIPPhone) {
				Predicate<SDModuleDetail> ciscoIPPhonePredicate = m -> "Cisco IP Phone".equals(m.getDisplaySingularName()) && "asset".equals(m.getCategoryName());
				// Takes the first asset-category module with that display name; if there is none,
				// get(0) throws and the config fails.
				SDModuleDetail ciscoIPPhone = CustomModuleUtil.getAllModuleListByPredicate(ciscoIPPhonePredicate).get(0);
				newProductTypeID = ciscoIPPhone.getId();
			} else {
				JSONObject responseJSON = createProductType(productTypeID, child);
				newProductTypeID = responseJSON.getLong("id");
				ciTypeIDToProductTypeID.put(child.getId(), newProductTypeID);
				List<Field> additionalFields = getCMDBFieldsForCIType(child.getId());
				ciTypeToFieldsList.put(child.getId(), additionalFields);
			}
			createProductTypeWithSameHierarchy(child.getId(), newProductTypeID, ciTypeIDToProductTypeID, ciTypeToFieldsList);
		}
	}

	/**
	 * Returns a JSON object whose id is the product type to use. That is an existing child of the
	 * parent with the same display name when one is found; otherwise it is the type created
	 * through the asset_modules add API. Category, asset type and icon are copied from the parent
	 * product type, so the new type sits in the same category as its parent.
	 */
	private JSONObject createProductType(Long parentProductTypeId, SDModuleDetail ciTypeData) throws Exception {
		Row parentComponentTypeRow = DataAccessUtil.getInstance().get("ComponentType", new Criteria(Column.getColumn("ComponentType", "COMPONENTTYPEID"), parentProductTypeId, QueryConstants.EQUAL)).getFirstRow("ComponentType");
		Long assetCategoryId = parentComponentTypeRow.getLong("RESOURCECATEGORYID");
		Long assetTypeId = parentComponentTypeRow.getLong("RESOURCETYPEID");
		
		SDModuleDetail parentProductType = CustomModuleUtil.getModuleDetails(parentProductTypeId);
		Long iconId = parentProductType.getIcon();
		JSONObject iconObj = iconId != null ? new JSONObject().put("id", iconId) : null;

		// Overwrites the first five characters, the length of cmdb_, with custom_asset_ whatever
		// those characters are; for example, cmdb_router becomes custom_asset_router.
		String apiName = new StringBuilder(ciTypeData.getName()).replace(0, "cmdb_".length(), "custom_asset_").toString();
		String apiPluralName = new StringBuilder(ciTypeData.getApiPluralName()).replace(0, "cmdb_".length(), "custom_asset_").toString();
		// Keeps the plural API name distinct from the singular one: if both are
		// custom_asset_server, the plural becomes custom_asset_servers.
		if (apiName.equals(apiPluralName)) {
			apiPluralName = apiPluralName + "s";
		}

		Set<String> newProductTypes = new HashSet<>(Arrays.asList("Computer", "Laptop", "Mobile Device", "Desktop", "Laptop", "2in1tablet", "Virtual Host", "Virtual Machine", "Cisco IP Phone"));

		String displaySingularName = ciTypeData.getDisplaySingularName();
		String displayPluralName = ciTypeData.getDisplayPluralName();
		
		// The lookup uses the display name before any timestamp suffix is added. A rerun therefore
		// reuses a type created earlier under its plain name, while names in newProductTypes were
		// created with a suffix and are not matched this way.
		Predicate<SDModuleDetail> productTypeSearchPredict = (SDModuleDetail m) -> parentProductTypeId.equals(m.getParentId()) && "asset".equals(m.getCategoryName()) && ciTypeData.getDisplaySingularName().equals(m.getDisplaySingularName());
		List<SDModuleDetail> searchedProductTypes = CustomModuleUtil.getAllModuleListByPredicate(productTypeSearchPredict);
		if (searchedProductTypes != null && !searchedProductTypes.isEmpty()) {
			Long productTypeID = searchedProductTypes.get(0).getId();
			return new JSONObject().put("id", productTypeID);
		}
		
		// Names in newProductTypes get the current time in milliseconds appended. The two calls
		// read the clock separately, so the singular and plural suffixes can differ.
		if (newProductTypes.contains(displaySingularName)) {
			displaySingularName += System.currentTimeMillis(); // making it unique
			displayPluralName += System.currentTimeMillis(); // making it unique
		}
		
		JSONObject assetModule = new JSONObject();
		assetModule.put("display_name", displaySingularName);
		assetModule.put("display_plural_name", displayPluralName);
		assetModule.put("name", apiName);
		assetModule.put("api_plural_name", apiPluralName);
		assetModule.put("parent_product_visibility", true);
		assetModule.put("parent", new JSONObject().put("id", parentProductTypeId));
		assetModule.put("asset_category", new JSONObject().put("id", assetCategoryId));
		assetModule.put("asset_type", new JSONObject().put("id", assetTypeId));
		assetModule.put("icon", iconObj);

		LOGGER.log(Level.INFO, "Creating Product Type : " + displaySingularName);
		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI("asset_module", "/asset_modules", assetModule, ServiceDeskUtil.getInstance().getUserId(), true, true, false, false, null, false, false);
		// On success the created module's JSON is returned. On failure the first message in the
		// API result becomes the exception text, which aborts the whole config.
		if (SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			LOGGER.log(Level.INFO, "Product Type Created : " + displaySingularName);
			return (JSONObject) apiRequest.result.er.getData();
		} else {
			String message = ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
			LOGGER.log(Level.SEVERE, "Error while creating Product Type : " + displaySingularName);
			LOGGER.log(Level.SEVERE, apiRequest.er.getResultJSON(EntityOperation.ADD).toString());
			throw new Exception(message);
		}
	}

	/**
	 * Lists the CI type's fields that are registered in the cmdb category. EntityFieldMapping rows
	 * for the entity are joined to ColumnAliases by field id, and each alias's API_NAME is
	 * resolved against the CI type entity. Names that do not resolve are dropped, so the list can
	 * be empty but is never null.
	 */
	private List<Field> getCMDBFieldsForCIType(Long ciTypeId) throws Exception {
		Entity ciTypeEntity = Entity.getByName(CustomModuleUtil.getEntityName(ciTypeId));		
		SelectQuery sql = new SelectQueryImpl(Table.getTable("EntityFieldMapping"));
		sql.addSelectColumn(Column.getColumn("EntityFieldMapping", "*"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		sql.addJoin(new Join("EntityFieldMapping", "ColumnAliases", new String[] {"FIELD_ID"}, new String[] {"COLUMNALIASESID"}, Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), ciTypeId, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), CustomModuleCategoryUtil.getEntityCategoryID("cmdb"), QueryConstants.EQUAL));
		sql.setCriteria(criteria);
		
		List<Field> cmdbFields = new java.util.ArrayList<>(); // list to store the CI Type Additional Fields to be added in Equvalent Product Type
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		dataObject.getRowsAsStream("ColumnAliases").forEach(row -> {
			String fieldName = row.getString("API_NAME");
			Field field = EntityFields.getFieldByName(ciTypeEntity, fieldName);
			if (field != null) {
				cmdbFields.add(field);
			}
		});		
		return cmdbFields;
	}

	/**
	 * Uses the attribute names chosen for this config and keeps only those that resolve to dynamic
	 * fields of the source CI type, so built-in fields are not copied. An empty list is still
	 * stored, because createSyncRuleForCITypeAndProductType later appends to it.
	 */
	private void populateCiTypeToFieldMapBasedOnConfig(Long configId, Long sourceCITypeID, HashMap<Long, List<Field>> ciTypeToFieldList) throws Exception {
		SDModuleDetail moduleDetail = CustomModuleUtil.getModuleDetails(sourceCITypeID);
		Entity entity = Entity.getByName(moduleDetail.getName());
		SelectQuery sql = new SelectQueryImpl(Table.getTable("CMDBConfigAttributes"));
		sql.addSelectColumn(Column.getColumn("CMDBConfigAttributes", "CONFIG_ID"));
		sql.addSelectColumn(Column.getColumn("CMDBConfigAttributes", "FIELD_NAME"));
		sql.setCriteria(new Criteria(Column.getColumn("CMDBConfigAttributes", "CONFIG_ID"), configId, QueryConstants.EQUAL));
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		Iterator iterator = dataObject.getRows("CMDBConfigAttributes");
		List<Field> additionalFields = new ArrayList<>();
		while (iterator.hasNext()) {
			Row currRow = (Row) iterator.next();
			String fieldName = currRow.getString("FIELD_NAME");
			Field field = EntityFields.getFieldByName(entity, fieldName);
			if (field != null && field.isDynamicField()) {
				additionalFields.add(field);
			}
		}
		ciTypeToFieldList.put(sourceCITypeID, additionalFields);
	}

	/**
	 * Works in three passes. First it finds or creates an asset field for each CI field and groups
	 * the field names by product type. Then it adds picklist options to the newly created fields,
	 * and finally it attaches the grouped fields to each product type. oldNameVsNewName is shared
	 * across all pairs, so a display name renamed once, such as Owner to Owner_1, is searched
	 * under the new name for later CI types and finds the field that was already created.
	 */
	private HashMap<String, String> createFieldsAndUpdateFieldsForProductType(HashMap<Long, Long> ciTypeIDToProductTypeID, HashMap<Long, List<Field>> ciTypeToFieldsList, List<String[]> tableColumnNames) throws Exception {
		// Keyed by CI field name only, so when two CI types share a field name, the later one's
		// asset field replaces the earlier entry.
		HashMap<String, String> ciTypeFieldToAssetField = new HashMap<>();

		HashMap<String, String> oldNameVsNewName = new HashMap<>();
		HashMap<Long, List<String>> productTypeToFieldList = new HashMap<>();
		HashMap<Long, JSONArray> fieldToOptions = new HashMap<>();

		for (Map.Entry<Long, Long> entry : ciTypeIDToProductTypeID.entrySet()) {
			Long sourceCITypeID = entry.getKey();
			Long productTypeID = entry.getValue();
			
			List<Field> fields = ciTypeToFieldsList.get(sourceCITypeID);
			if (fields != null && !fields.isEmpty()) {
				for (Field field : fields) {
					String assetFieldName = checkIfFieldExistsInCategory(field, productTypeID, ciTypeFieldToAssetField, fieldToOptions, tableColumnNames, oldNameVsNewName);
					if (assetFieldName != null) {
						List<String> fieldList = productTypeToFieldList.getOrDefault(productTypeID, new ArrayList<>());
						fieldList.add(assetFieldName);
						productTypeToFieldList.put(productTypeID, fieldList);
					}
				}
			}
		}

		// Options are bulk-added only after the field exists, because createFieldInCategory strips
		// them from the field payload; the URL path uses the new field's id.
		for (Map.Entry<Long, JSONArray> entry : fieldToOptions.entrySet()) {
			String urlPath = "/udf_fields/" + entry.getKey() + "/options";
			APIRequest apiRequest = SDPAPIUtil.invokeBulkAddAPI("option", urlPath, entry.getValue(), MDHThreadLocal.getUserId(), true, true, false, false, null, false, Boolean.FALSE);
			if (!apiRequest.er.getFinalStatus().equals(MessageType.SUCCESS)) {
				LOGGER.log(Level.SEVERE, "Error while creating options for field");
				LOGGER.log(Level.SEVERE, apiRequest.er.getResultJSON(EntityOperation.ADD).toString());
				throw new Exception("Error while creating options for field");
			}
		}

		// Runs after the options are added, so product types are updated only when every field and
		// option was created.
		updateFieldsForProductType(productTypeToFieldList);
		return ciTypeFieldToAssetField; // this is used as field mapping for sync rule creation
	}

	/**
	 * Returns the asset field name to attach to the product type, or null when the product type
	 * already has that field. It first searches the asset category for a field with the same
	 * display name and type, plus the same reference entity for a picklist that points at another
	 * entity. A match is reused only if the product type's parent module lacks it. In every other
	 * case, including option-backed picklists and a match the parent already has, a new field is
	 * created.
	 */
	private String checkIfFieldExistsInCategory(Field field, Long productTypeID, HashMap<String, String> fieldMapping, HashMap<Long, JSONArray> fieldToOptions, List<String[]> tableColumnNames, HashMap<String, String> oldNameVsNewName) throws Exception {
		String displayValue = field.getDisplayValue();
		// Follows a rename recorded by createFieldInCategory, so the search matches a field
		// created for an earlier CI type.
		displayValue = oldNameVsNewName.getOrDefault(displayValue, displayValue);
		Entity productTypeEntity = Entity.getByName(CustomModuleUtil.getEntityName(productTypeID));
		JSONObject nameCriteria = new JSONObject();
		nameCriteria.put("field", "display_name");
		nameCriteria.put("value", displayValue);
		nameCriteria.put("condition", "is");
		nameCriteria.put("logical_operator", "AND");
		JSONObject typeCriteria = new JSONObject();
		typeCriteria.put("field", "field_type");
		typeCriteria.put("value", field.getDisplayType());
		typeCriteria.put("condition", "is");
		typeCriteria.put("logical_operator", "AND");	

		JSONArray searchCriteria = new JSONArray();
		searchCriteria.put(nameCriteria);
		searchCriteria.put(typeCriteria);		
		
		Boolean canCheckUDFAvaialability = true;
		if("Pick List".equals(field.getDisplayType())) {
			Entity optionEntity = Entity.getByName("option");
			Entity referEntity = field.getRefEntity();
			// Option-backed picklists skip the search entirely and always get a new field with
			// copied options.
			if(referEntity.isDescendantOf(optionEntity)){
				canCheckUDFAvaialability = false;
			} else {
				Long referEntityId = CustomModuleUtil.getEntityID(referEntity.getName());
				JSONObject referCriteria = new JSONObject();
				referCriteria.put("field", "reference_entity");
				referCriteria.put("value", referEntityId);
				referCriteria.put("condition", "is");
				referCriteria.put("logical_operator", "AND");
				searchCriteria.put(referCriteria);				
			}
		}
		
		
		if (canCheckUDFAvaialability) {			
			JSONObject listInfo = new JSONObject();
			listInfo.put("search_criteria", searchCriteria);

			JSONObject inputData = new JSONObject();
			inputData.put("list_info", listInfo);
			inputData.put("category", new JSONObject().put("name", "asset"));

			APIResult udfResult = SDPAPIUtil.invokeListAPICall("udf_field", inputData, null, null, null, MDHThreadLocal.getUserId(), true, false, null, null, null, true).result;
			JSONObject resultJSON = udfResult.getResultJSON(EntityOperation.GET);
			JSONArray udfArray = (JSONArray) resultJSON.get("udf_fields");
			// Only the first match is considered.
			if (udfArray.length() > 0) {
				JSONObject jObj = udfArray.getJSONObject(0);
				String udfFieldName = jObj.getString("name");

				// Climbs from the product type to its parent module to test whether the parent
				// already carries the matched field.
				Long parentId = CustomModuleUtil.getModuleDetails(productTypeEntity.getName()).getParentId();
				SDModuleDetail parentModule = CustomModuleUtil.getModuleDetails(parentId);
				Entity parentEntity = Entity.getByName(parentModule.getName());
				if (EntityFields.getFieldByName(parentEntity, udfFieldName) == null) { // The existing udf field name is used for sync rules only when the parent module of the product type does not have that field
					fieldMapping.put(field.getName(), udfFieldName);
					if (EntityFields.getFieldByName(productTypeEntity, udfFieldName) != null) { // This is to check if the field is already added to the product type
						return null;
					} else {
						return udfFieldName;
					}
				}
			}
		}

		// Reached when nothing was reused; the mapping is recorded only when the product type does
		// not already have the returned field.
		String fieldName =  createFieldInCategory(field, fieldToOptions, tableColumnNames, oldNameVsNewName);
		if (EntityFields.getFieldByName(productTypeEntity, fieldName) != null) { // This is to check if the field is already added to the product type
			return null;
		}
		fieldMapping.put(field.getName(), fieldName);
		return fieldName;
	}

	/**
	 * Creates the field through the udf_field add API without its options. It records the display
	 * rename for later lookups, keeps the options keyed by the new field id for the caller's bulk
	 * add, stores the field's table and column, and returns the field's API name. Any failure
	 * throws and stops the config.
	 */
	private String createFieldInCategory(Field field, HashMap<Long, JSONArray> fieldToOptions, List<String[]> tableColumnNames, HashMap<String, String> oldNameVsNewName) throws Exception { // This Method is used to create the field in the asset category

		JSONObject inputData = constructInputDataForUDFField(field);
		// Stores the display name actually used, such as Owner to Owner_1 when Owner is taken, so
		// later lookups in checkIfFieldExistsInCategory follow the rename.
		oldNameVsNewName.put(field.getDisplayValue(), inputData.optString("display_name"));
		JSONArray options = inputData.optJSONArray("options");

		inputData.remove("options");
		APIRequest udfRequest = SDPAPIUtil.invokeAddAPI("udf_field", null, inputData, MDHThreadLocal.getUserId(), true, true, false, false, null, false, false);
		if (!SDPAPIUtil.isAPICallSuccessfull(udfRequest)) {
			LOGGER.log(Level.SEVERE, "Error while creating field in category : " + field.getName());
			LOGGER.log(Level.SEVERE, udfRequest.er.getResultJSON(EntityOperation.ADD).toString());
			throw new Exception("Error while creating field in category");
		} else {
			JSONObject resultJSON = udfRequest.result.getResultJSON(EntityOperation.ADD);
			JSONObject response = resultJSON.getJSONObject("udf_field");
			String tableName = response.getString("table_name");
			String columnName = response.getString("column_name");
			// An option-backed picklist always brings an array here, even an empty one when the
			// source field has no values, so an empty options entry can be queued.
			if (options != null) {
				fieldToOptions.put(response.getLong("id"), options);
			}
			tableColumnNames.add(new String[]{tableName, columnName});
			return response.getString("name");
		}
	}
	/**
	 * Builds the udf_field payload in the asset category with a free display name and a free API
	 * name, each checked against its own ColumnAliases column. Picklists get a restrict
	 * foreign-key rule plus either the source field's option values or the id of the referenced
	 * entity.
	 */
	private JSONObject constructInputDataForUDFField(Field field) throws Exception {
		JSONObject inputData = new JSONObject();
		String fieldType = field.getDisplayType();
		String displayName = getAvailableNameValue(field.getDisplayValue(), true, 1);
		String udfFieldName = getAvailableNameValue(field.getName(), false, 1);
		inputData.put("name", udfFieldName);
		inputData.put("display_name", displayName);
		inputData.put("field_type", fieldType);
		inputData.put("category", new JSONObject().put("name", "asset"));
		
		if("Pick List".equals(field.getDisplayType())) {
			Entity optionEntity = Entity.getByName("option");
			Entity referEntity = field.getRefEntity();
			inputData.put("fk_constraint", "restrict");
			if(referEntity.isDescendantOf(optionEntity)){
				// Option values are read using the dynamic field id of the source CI field.
				JSONArray options = getUDFOptionsForFieldId(((DynamicField)field).getId()); 
				inputData.put("options", options);
			} else {
				inputData.put("reference_entity", new JSONObject().put("id", CustomModuleUtil.getEntityID(referEntity.getName())));
			}
		}
		return inputData;
	}

	/**
	 * Each UDF_PickListValues row for the field becomes an object holding only a name. The order
	 * follows the rows the query returns, and no rows give an empty array.
	 */
	private JSONArray getUDFOptionsForFieldId(Long fieldId) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("UDF_PickListValues"));
		selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "PickListID"));
		selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "FIELD_ID"));
		selectQuery.addSelectColumn(Column.getColumn("UDF_PickListValues", "VALUE"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("UDF_PickListValues", "FIELD_ID"), fieldId, QueryConstants.EQUAL));
        DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
        JSONArray options = new JSONArray();
		dataObject.getRowsAsStream("UDF_PickListValues").forEach(row -> {
			options.put(new JSONObject().put("name", row.getString("VALUE")));
		});
        return options;
	}

	/**
	 * Recursively appends or bumps a numeric suffix until the name is free in the asset category;
	 * fieldNumber is the next suffix to try. If Serial is taken it becomes Serial_1, and if that
	 * is also taken its _1 ending is replaced to give Serial_2. A taken name such as Tier_1
	 * becomes Tier_1_1, because on the first try only an _0 ending is replaced; Port_0 therefore
	 * becomes Port_1.
	 */
	private String getAvailableNameValue(String fieldName, boolean forDisplayName, int fieldNumber) throws Exception {
		String columnToBeSearched = "API_NAME";
		if (forDisplayName) {
			columnToBeSearched = "ALIASNAME";
		}
		Long categoryId = CustomModuleUtil.getCategoryId("asset");
		SelectQuery sql = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "COLUMNALIASESID"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "ALIASNAME"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "API_NAME"));
		sql.addSelectColumn(Column.getColumn("ColumnAliases", "FIELD_TYPE"));
		sql.setCriteria(new Criteria(Column.getColumn("ColumnAliases", columnToBeSearched), fieldName, QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ColumnAliases", "CATEGORY_ID"), categoryId, QueryConstants.EQUAL)));
		DataObject dObj = DataAccessUtil.getInstance().get(sql);
		if (dObj != null && dObj.containsTable("ColumnAliases")) { // name already taken in the asset category, so a numbered suffix is tried
			int lastNumberAppended = fieldNumber - 1;
			if (fieldName.endsWith("_" + lastNumberAppended)) {
				fieldName = fieldName.substring(0, fieldName.lastIndexOf('_')) + "_" + fieldNumber;
			} else {
				fieldName = fieldName + "_" + fieldNumber;
			}
			fieldNumber++;
			return getAvailableNameValue(fieldName, forDisplayName, fieldNumber);
		}
		return fieldName;
	}

	/**
	 * Sends one asset_module update per product type listing the field names to attach; the first
	 * failed update throws and leaves later product types unchanged.
	 */
	private void updateFieldsForProductType(HashMap<Long, List<String>> productTypeToFieldList) throws Exception {
		for (Map.Entry<Long, List<String>> entry : productTypeToFieldList.entrySet()) {
			Long productTypeID = entry.getKey();
			List<String> fieldList = entry.getValue();
			JSONArray fieldsArray = new JSONArray();
			for (String fieldName : fieldList) {
				fieldsArray.put(new JSONObject().put("name", fieldName));
			}
			if(!fieldsArray.isEmpty()){
				JSONObject inputData = new JSONObject();
				inputData.put("fields", fieldsArray);
				APIRequest apiRequest = SDPAPIUtil.invokeUpdateAPI("asset_module", productTypeID, null, inputData, MDHThreadLocal.getUserId(), true, true, false, false, null, false, false);
				if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
					LOGGER.log(Level.SEVERE, "Error while updating module with fields");
					LOGGER.log(Level.SEVERE, apiRequest.er.getResultJSON(EntityOperation.UPDATE).toString());
					throw new Exception("Error while updating module with fields");
				}
			}
		}
	}

	/**
	 * Creates a CI sync rule from assets of the product type to the CI type when DataSyncUtil
	 * finds none, and likewise an asset sync rule in the other direction. It then queues a
	 * CMDBModifyCiType row carrying the asset sync rule id, whether that rule was found or just
	 * created.
	 */
	private void createSyncRuleForCITypeAndProductType(Long productTypeId, Long ciTypeId, List<Field> ciTypeFields, HashMap<String, String> fieldMapping, DataObject modifyProductTypeDO, Boolean copyWholeHierarchy) throws Exception {
		String cmdbProductFieldName = getCMDBProductFieldApiName();
		Field cmdbProductField = EntityFields.getFieldByName(Entity.getByName(CustomModuleUtil.getEntityName(ciTypeId)), cmdbProductFieldName);
		// Mutates the caller's list, so the CMDB product field is included in the fields both
		// rules map; the shared fieldMapping pairs it with the asset field product.
		ciTypeFields.add(cmdbProductField);
		fieldMapping.put(cmdbProductFieldName, "product");
		
		// The relationship links each synced CI to a cmdb_people CI through the Uses/Used by
		// association, with the asset-side user field as its source; only the CI sync rule
		// receives it.
		JSONObject fieldRelationship = new JSONObject();
		
		// field relationship
		JSONObject sourceFieldJson = new JSONObject();
		sourceFieldJson.put("name", "user");
		fieldRelationship.put("source_field", sourceFieldJson);
		
		// relationship 
		Long defaultModuleRelationshipId = CustomModuleUtil.getEntityID("association_ci_relationship");
		JSONObject relationshipJson = new JSONObject();
		relationshipJson.put("id", defaultModuleRelationshipId);
		fieldRelationship.put("relationship", relationshipJson);
		
		// association type
		Long associationType_Uses_UsedBy = getAssociationType("Uses", "Used by");
		JSONObject associationTypeJson = new JSONObject();
		associationTypeJson.put("id", associationType_Uses_UsedBy);
		fieldRelationship.put("association_type", associationTypeJson);
		
		// destination module, cmdb_people
		Long destinationModuleId = CustomModuleUtil.getEntityID("cmdb_people");
		JSONObject destinationModuleJson = new JSONObject();
		destinationModuleJson.put("id", destinationModuleId);
		fieldRelationship.put("destination_module", destinationModuleJson);
		
		// is_inverse
		fieldRelationship.put("is_inverse", false);
		
		// add field relationship to array
		JSONArray fieldRelationshipArray = new JSONArray();
		fieldRelationshipArray.put(fieldRelationship);
		
		SDModuleDetail sourceProductType = CustomModuleUtil.getModuleDetails(productTypeId); 
		SDModuleDetail destinationCiType = CustomModuleUtil.getModuleDetails(ciTypeId); 
		
		// Create CI Sync Rule
		Long ciSyncRuleID = DataSyncUtil.getInstance().getSyncRuleID(sourceProductType, destinationCiType.getId());
		if (ciSyncRuleID == null) {
			// Uses asset_asset as the source module, the product type as sub-module and the CI
			// type as destination. The non-null relationship array also makes getSyncRuleInputData
			// swap each mapping pair so the asset field becomes the source.
			JSONObject ciSyncRuleInputData = getSyncRuleInputData(CustomModuleUtil.getEntityID("asset_asset"), productTypeId, ciTypeId, ciTypeFields, fieldMapping, fieldRelationshipArray);
			createSyncRule("ci_sync_rule", ciSyncRuleInputData);
		}
		
		// Create Asset Sync Rule
		Long assetSyncRuleId = DataSyncUtil.getInstance().getSyncRuleID(destinationCiType, sourceProductType.getId());
		if (assetSyncRuleId == null) {
			// Copying the existing fieldMapping and ciTypeFields so that site is added only to the reverse sync rule
			HashMap<String, String> assetFieldMapping = new HashMap<>(fieldMapping);
			List<Field> assetciTypeFields = new ArrayList<>(ciTypeFields);
			// On MSP licenses the CI type's site field is mapped to site on the asset side, in the
			// reverse rule only.
			if (ServiceDeskUtil.isMSPLicense()){
				assetFieldMapping.put("site", "site"); // Adding site to the reverse sync rule
				Field siteField = EntityFields.getFieldByName(Entity.getByName(CustomModuleUtil.getEntityName(ciTypeId)), "site");
				assetciTypeFields.add(siteField);
			}
			
			// Reverse direction: the cmdb source module, the CI type as sub-module and the product
			// type as destination, with the CI fields as sources.
			JSONObject assetSyncRuleInputData = getSyncRuleInputData(CustomModuleUtil.getEntityID("cmdb"), ciTypeId, productTypeId, assetciTypeFields, assetFieldMapping, null);
			JSONObject assetSyncRule = createSyncRule("asset_sync_rule", assetSyncRuleInputData);

			assetSyncRuleId = assetSyncRule.getLong("id");
		}
		// Hierarchy-copied pairs are written as not yet modified, so modifyProductType moves their
		// assets. A single configured pair is written as already modified, so it skips asset
		// moving and goes straight to reverse sync scheduling.
		Boolean isAssetNeedToModified = !copyWholeHierarchy;
		Row row = getCiTypeToProductTypeRow(ciTypeId, productTypeId, assetSyncRuleId, isAssetNeedToModified);
		modifyProductTypeDO.addRow(row);
	}
	
	/**
	 * Resolves the API name of the CI field tagged CMDB_PRODUCT_FIELD in two lookups.
	 * AliasChanges, matched by that comment, gives the alias id, and ColumnAliases then gives that
	 * alias's API_NAME.
	 */
	private String getCMDBProductFieldApiName() throws Exception {
		// get the columnAliasesId from the AliasChanges table for the comment "CMDB_PRODUCT_FIELD"
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AliasChanges"));
		selectQuery.addSelectColumn(Column.getColumn("AliasChanges", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("AliasChanges", "COMMENT"), "CMDB_PRODUCT_FIELD", QueryConstants.EQUAL));
		Long columnAliasesId = ResourcesUtil.getInstance().get(selectQuery).getRow("AliasChanges").getLong("COLUMNALIASESID");
		// get the api_name from the ColumnAliases table for the columnAliasesId
		selectQuery = new SelectQueryImpl(Table.getTable("ColumnAliases"));
		selectQuery.addSelectColumn(Column.getColumn("ColumnAliases", "*"));
		selectQuery.setCriteria(new Criteria(Column.getColumn("ColumnAliases", "COLUMNALIASESID"), columnAliasesId, QueryConstants.EQUAL));
		return ResourcesUtil.getInstance().get(selectQuery).getRow("ColumnAliases").getString("API_NAME");
	}
	
	/**
	 * Returns the id from the first AssociationType row whose type name and inverse type name both
	 * match, for example Uses and Used by.
	 */
	Long getAssociationType(String typeName, String inverseTypeName) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("AssociationType"));
		selectQuery.addSelectColumn(Column.getColumn("AssociationType", "*"));
		Criteria criteria = new Criteria(Column.getColumn("AssociationType", "TYPE_NAME"), typeName, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("AssociationType", "INVERSE_TYPE_NAME"), inverseTypeName, QueryConstants.EQUAL));
		selectQuery.setCriteria(criteria);
		DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
		return (Long) dataObject.getFirstValue("AssociationType", "ASSOCIATION_TYPEID");
	}

	/**
	 * Builds an enabled sync rule with no conditions that deletes linked instances and may create
	 * referenced records. Only fields with an entry in the mapping become field_mapping pairs. A
	 * non-null fieldRelationship marks a CI sync rule, whose source is the asset side, so each
	 * pair is reversed: CI field cmdb_x mapped to asset field udf_x yields source udf_x and
	 * destination cmdb_x.
	 */
	private JSONObject getSyncRuleInputData(Long sourceEntityId, Long subModuleId, Long destinationEntityId, List<Field> sourceFields, HashMap<String, String> sourceFieldToDestinationField, JSONArray fieldRelationship) {
		JSONObject syncRuleInputData = new JSONObject();
		syncRuleInputData.put("description", "");
		syncRuleInputData.put("is_enabled", true);
		syncRuleInputData.put("delete_linked_instance", true);
		syncRuleInputData.put("allow_to_create_new_refer_entity", true);
		syncRuleInputData.put("field_relationship", fieldRelationship);
		
		JSONArray condition = new JSONArray();
		syncRuleInputData.put("condition", condition);
		
		JSONObject sourceModuleObj = new JSONObject();
		sourceModuleObj.put("id", sourceEntityId);
		syncRuleInputData.put("source_module", sourceModuleObj);

		JSONObject subModuleObj = new JSONObject();
		subModuleObj.put("id", subModuleId);
		syncRuleInputData.put("sub_module", subModuleObj);

		JSONObject destinationModuleObj = new JSONObject();
		destinationModuleObj.put("id", destinationEntityId);
		syncRuleInputData.put("destination_module", destinationModuleObj);
		boolean isCMDBSyncRule = fieldRelationship != null;
		JSONArray fieldMappingArray = new JSONArray();
		for (Field sourceField : sourceFields) {
			// A field that did not resolve, such as a missing site field, is looked up by a null
			// name and is left out unless the mapping holds a null key.
			String sourceFieldName = sourceField != null ? sourceField.getName() : null;
			if (sourceFieldToDestinationField.containsKey(sourceFieldName)) {
				String destinationFieldName = sourceFieldToDestinationField.get(sourceFieldName);
				JSONObject fieldMappingObj = new JSONObject();
				if (isCMDBSyncRule) { // fieldRelationship param will be filled only when its a CMDB Sync Rule
					fieldMappingObj.put("source_field", new JSONObject().put("name", destinationFieldName));
					fieldMappingObj.put("destination_field", new JSONObject().put("name", sourceFieldName));
				} else {
					fieldMappingObj.put("source_field", new JSONObject().put("name", sourceFieldName));
					fieldMappingObj.put("destination_field", new JSONObject().put("name", destinationFieldName));
				}
				fieldMappingArray.put(fieldMappingObj);
			}
		}

		syncRuleInputData.put("field_mapping", fieldMappingArray);
		return syncRuleInputData;
	}

	/**
	 * Adds the rule as the current user. On success it returns the created rule's data, whose id
	 * the caller reads for the reverse rule; on failure it throws the first API message.
	 */
	private JSONObject createSyncRule(String entityName, JSONObject syncRuleInputData) throws Exception {
		APIRequest apiRequest = SDPAPIUtil.invokeAddAPI(entityName, null, syncRuleInputData, ServiceDeskUtil.getInstance().getUserId(), true, true, false, false, null, false, false);
		if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			String message = ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
			LOGGER.log(Level.SEVERE, "Error while creating sync rule : " + entityName);
			LOGGER.log(Level.SEVERE, apiRequest.er.getResultJSON(EntityOperation.ADD).toString());
			throw new Exception(message);
		} else {
			return (JSONObject) apiRequest.result.er.getData();
		}
	}

	/**
	 * Setting STATUS to true removes the config from the pending query in schedule.
	 */
	private void markCMDBConfigAsCompleted(Long configId) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("CMDBMigrationConfig");
		updateQuery.setUpdateColumn("STATUS", true);
		updateQuery.setCriteria(new Criteria(Column.getColumn("CMDBMigrationConfig", "CONFIG_ID"), configId, QueryConstants.EQUAL));
		ResourcesUtil.getInstance().update(updateQuery);
	}

	/**
	 * The row is stamped with the helpdesk in MDHThreadLocal, which executeTask set to the
	 * helpdesk being processed.
	 */
	private Row getCiTypeToProductTypeRow(Long ciType, Long productType, Long reverseSyncId, Boolean isAssetModified) {
		Row row = new Row("CMDBModifyCiType");
		row.set("CiType", ciType);
		row.set("ProductType", productType);
		row.set("Reverse_Sync_Id", reverseSyncId);
		row.set("Asset_ProductTypeModified", isAssetModified);
		row.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
		return row;
	}

	/**
	 * Moves assets that belong to a migrated CI into the new product type, handling each
	 * unmodified CMDBModifyCiType row in its own transaction. For each row it finds the current
	 * top-level product type, the top CI type above the row's CI type, and that top CI type's
	 * configured target. Assets linked through EntityInstanceAssociation to this CI type and that
	 * target are moved, and then the row is flagged. A failure rolls back only that row; rows
	 * committed earlier stay flagged, and the exception ends the loop.
	 */
	private void modifyProductType() throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("CMDBModifyCiType"));
		sql.addSelectColumn(Column.getColumn("CMDBModifyCiType", "*"));
		sql.setCriteria(new Criteria(Column.getColumn("CMDBModifyCiType", "Asset_ProductTypeModified"), Boolean.FALSE, QueryConstants.EQUAL));
		DataObject cmdbModifyTypeDataObj = DataAccessUtil.getInstance().get(sql);
		cmdbModifyTypeDataObj.getRowsAsStream("CMDBModifyCiType").forEach(row -> {
			try {
				Long sourceCIType = row.getLong("CiType");
				Long destinationProductType = row.getLong("ProductType");
				JSONObject destinationProductTypeJson =  new JSONObject();
				destinationProductTypeJson.put("id", destinationProductType);
				LOGGER.log(Level.INFO, "Modifying Product Type Equivalent to " + sourceCIType + " CI Type ");
				// The modify_type call is made on the entity of the top-level product type
				// directly under asset_asset that the destination type descends from.
				Long currentProductTypeId = findParentMostModuleIdNextToAsset(destinationProductType); 
				String currentProductTypeApiName = CustomModuleUtil.getEntityName(currentProductTypeId);
				SDModuleDetail ciTypeParentModule = CustomModuleUtil.getModuleDetails(sourceCIType); // here it should be the one next to cmdb 
				Long cmdbEntityID = CustomModuleUtil.getEntityID("cmdb");
				// Climbs until the parent is the cmdb entity; starting from X in cmdb > Server >
				// Linux Server > X, it stops at Server. That CI type's TARGET_PRODUCT_TYPE becomes
				// the associated entity in the query below.
				while(!cmdbEntityID.equals(ciTypeParentModule.getParentId())) {
					ciTypeParentModule = CustomModuleUtil.getModuleDetails(ciTypeParentModule.getParentId());
				}
				Long parentProductTypeID = getProductTypeEquivalentToCIType(ciTypeParentModule.getId());
				SelectQuery assetIdsSql = new SelectQueryImpl(Table.getTable("EntityInstanceAssociation"));
				assetIdsSql.addSelectColumn(Column.getColumn("EntityInstanceAssociation", "*"));
				Criteria entityCriteria = new Criteria(Column.getColumn("EntityInstanceAssociation", "ENTITY_ID"), sourceCIType, QueryConstants.EQUAL);
				entityCriteria = entityCriteria.and(new Criteria(Column.getColumn("EntityInstanceAssociation", "ASSOCIATED_ENTITY_ID"), parentProductTypeID, QueryConstants.EQUAL));
				assetIdsSql.setCriteria(entityCriteria);
				try {
					// The 1800-second timeout is set before begin, so it applies to this
					// transaction, which spans every API batch for the row as well as the flag
					// update.
					ResourcesUtil.getInstance().getUserTransaction().setTransactionTimeout(1800);
					ResourcesUtil.getInstance().getUserTransaction().begin();
					DataObject assetIdsDataObj = DataAccessUtil.getInstance().get(assetIdsSql);
					// Keyed by asset id, so an asset linked to several CIs keeps only the first CI
					// id; only the key set is used afterwards.
					HashMap<Long, Long> assetIdToCiId = assetIdsDataObj.getRowsAsStream("EntityInstanceAssociation").collect(Collectors.toMap(
							assetRow -> assetRow.getLong("ASSOCIATED_INSTANCE_ID"), 
							assetRow -> assetRow.getLong("INSTANCE_ID"), 
							(existing, replacement) -> existing, // merge function, ignores the new one on conflict
							HashMap::new
							));
					modifyCiToProductTypeByBatch(assetIdToCiId.keySet(), currentProductTypeApiName, destinationProductTypeJson, 50);
					UpdateQuery updateQuery = new UpdateQueryImpl("CMDBModifyCiType");
					updateQuery.setUpdateColumn("Asset_ProductTypeModified", true);
					Criteria criteria = new Criteria(Column.getColumn("CMDBModifyCiType", "CiType"), sourceCIType, QueryConstants.EQUAL);
					criteria = criteria.and(new Criteria(Column.getColumn("CMDBModifyCiType", "ProductType"), destinationProductType, QueryConstants.EQUAL));
					updateQuery.setCriteria(criteria);
					ResourcesUtil.getInstance().update(updateQuery);
					ResourcesUtil.getInstance().getUserTransaction().commit();
				} catch (Exception e) {
					ResourcesUtil.getInstance().getUserTransaction().rollback();
					e.printStackTrace();
					// Wrapped because a forEach lambda cannot throw checked exceptions; the
					// rethrow ends processing of the remaining rows.
					throw new RuntimeException(e);
				}
			} catch (Exception e) {
				// This outer catch wraps errors raised before the transaction begins, such as the
				// module and config lookups.
				throw new RuntimeException(e);
			}
		});
	}
	
	/**
	 * Returns the module itself when its parent is asset_asset and otherwise recurses to the
	 * parent; for X in asset_asset > Workstation > Laptop > X it returns Workstation. A null id is
	 * returned as null.
	 */
	private Long findParentMostModuleIdNextToAsset(Long moduleId) throws Exception {
		Long assetModuleID = CustomModuleUtil.getEntityID("asset_asset");
		if (moduleId == null || assetModuleID.equals(CustomModuleUtil.getModuleDetails(moduleId).getParentId())) {
			return moduleId;
		}
		return findParentMostModuleIdNextToAsset(CustomModuleUtil.getModuleDetails(moduleId).getParentId());
	}
	
	/**
	 * Works in two phases. First the ids are grouped by their current product (COMPONENTID),
	 * looked up batchSize at a time; then each product's assets are moved in batches of twice that
	 * size, keeping the product in each call. With batchSize 50 and 230 assets of one product,
	 * that gives lookups of 50, 50, 50, 50 and 30 ids, then API calls for 100, 100 and 30 assets.
	 * Asset ids with no Resources row are left out of both phases.
	 */
	private void modifyCiToProductTypeByBatch(Set<Long> assetIds, String currentProductTypeName, JSONObject childProductTypeJson, int batchSize) throws Exception {
		ArrayList<Long> idsInCurrentBatch = new ArrayList<>();
		HashMap<Long, ArrayList<Long>> productIdToAssetIds = new HashMap<>();
		for (Long assetId : assetIds) {
			idsInCurrentBatch.add(assetId);
			if (idsInCurrentBatch.size() == batchSize) {
				updateProductIdToAssetIdsMap(idsInCurrentBatch, productIdToAssetIds);
				idsInCurrentBatch = new ArrayList<>();
			}
		}
		if (!idsInCurrentBatch.isEmpty()) {
			updateProductIdToAssetIdsMap(idsInCurrentBatch, productIdToAssetIds);
		}

		batchSize *= 2;
		for (Long productId : productIdToAssetIds.keySet()) {
			LOGGER.log(Level.INFO, "Modifying assets for product : " + productId);
			ArrayList<Long> currentAssetIds = productIdToAssetIds.get(productId);
			idsInCurrentBatch = new ArrayList<>();
			for (Long assetId : currentAssetIds) {
				idsInCurrentBatch.add(assetId);
				if (idsInCurrentBatch.size() == batchSize) {
					modifyCiToProductType(idsInCurrentBatch, currentProductTypeName, childProductTypeJson, productId);
					idsInCurrentBatch = new ArrayList<>();
				}
			}
			if (!idsInCurrentBatch.isEmpty()) {
				modifyCiToProductType(idsInCurrentBatch, currentProductTypeName, childProductTypeJson, productId);
			}
		}
	}
	
	/**
	 * Appends each found asset to its product's list; ids absent from Resources add nothing.
	 */
	private void updateProductIdToAssetIdsMap(ArrayList<Long> assetIds, HashMap<Long, ArrayList<Long>> productIdToAssetIds) throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("Resources"));
		sql.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sql.addSelectColumn(Column.getColumn("Resources", "COMPONENTID"));
		sql.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCEID"), assetIds.toArray(new Long[0]), QueryConstants.IN));
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		dataObject.getRowsAsStream("Resources").forEach(row -> {
			Long assetId = row.getLong("RESOURCEID");
			Long productId = row.getLong("COMPONENTID");
			ArrayList<Long> currentAssetIds = productIdToAssetIds.getOrDefault(productId, new ArrayList<Long>());
			currentAssetIds.add(assetId);
			productIdToAssetIds.put(productId, currentAssetIds);
		});
	}
	
	/**
	 * Calls the modify_type operation on the current product type entity for these assets, setting
	 * module to the target product type and product to the asset's existing product. Any failure
	 * throws, which makes the caller roll back its transaction.
	 */
	private void modifyCiToProductType(ArrayList<Long> assetIds, String currentProductTypeName, JSONObject childProductTypeJson, Long productId) throws Exception {
		JSONObject inputData = new JSONObject();
		inputData.put("module", childProductTypeJson);
		JSONObject productJson = new JSONObject();
		productJson.put("id", productId);
		inputData.put("product", productJson);
		LOGGER.log(Level.INFO, "Modifying assets (" + assetIds +  ") from  " + currentProductTypeName + " to " + childProductTypeJson.toString() + " for product : " + productId);
		APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(currentProductTypeName, assetIds.toArray(new Long[0]), null, EntityOperation.UPDATE, inputData, ServiceDeskUtil.getInstance().getUserId(), true, true, "modify_type", null, false, false, null, false);
		if (!SDPAPIUtil.isAPICallSuccessfull(apiRequest)) {
			LOGGER.log(Level.SEVERE, "Error in API call while modifying product type.");
			LOGGER.log(Level.SEVERE, apiRequest.er.getResultJSON(EntityOperation.UPDATE).toString());
			throw new Exception("Error in API call while modifying product type.");
		}
	}
	
	/**
	 * Starts a run-through for each asset sync rule whose pair has had its assets handled but not
	 * yet been scheduled, then flags it, using one transaction per row. The flag update matches on
	 * Reverse_Sync_Id, so every row sharing that rule is flagged together.
	 */
	private void scheduleReverseSyncRules() throws Exception {
		SelectQuery sql = new SelectQueryImpl(Table.getTable("CMDBModifyCiType"));
		sql.addSelectColumn(Column.getColumn("CMDBModifyCiType", "*"));
		Criteria criteria = new Criteria(Column.getColumn("CMDBModifyCiType", "Asset_ProductTypeModified"), Boolean.TRUE, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("CMDBModifyCiType", "Scheduled_Reverse_Sync_Id"), Boolean.FALSE, QueryConstants.EQUAL));
		sql.setCriteria(criteria);
		DataObject cmdbModifyTypeDataObj = DataAccessUtil.getInstance().get(sql);
		cmdbModifyTypeDataObj.getRowsAsStream("CMDBModifyCiType").forEach(row -> {
			Long syncId = row.getLong("Reverse_Sync_Id");
			try {
				ResourcesUtil.getInstance().getUserTransaction().begin();
				scheduleRunThrough(syncId, "asset_sync_rule");
	
				UpdateQuery updateQuery = new UpdateQueryImpl("CMDBModifyCiType");
				updateQuery.setUpdateColumn("Scheduled_Reverse_Sync_Id", true);
				Criteria updateCriteria = new Criteria(Column.getColumn("CMDBModifyCiType", "Reverse_Sync_Id"), syncId, QueryConstants.EQUAL);
				updateQuery.setCriteria(updateCriteria);
				ResourcesUtil.getInstance().update(updateQuery);
				ResourcesUtil.getInstance().getUserTransaction().commit();
			} catch (Exception e) {
				// The rollback has its own try, so a rollback error is rethrown in place of the
				// original; either way the loop stops at this row.
				try {
					ResourcesUtil.getInstance().getUserTransaction().rollback();
				} catch (Exception ex) {
					throw new RuntimeException(ex);
				}
				throw new RuntimeException(e);
			}
		});
	}

	private void scheduleRunThrough(Long syncId, String entityName) throws Exception {
		// Runs the run_through_filter operation on the sync rule; on failure the first API message
		// becomes the exception text.
		APIRequest apiRequest = SDPAPIUtil.invokeConvenienceOperation(entityName, syncId, null, EntityOperation.ADD, null, ServiceDeskUtil.getInstance().getUserId(), "run_through_filter", null, true, true, true, false, null, false);
		if(!SDPAPIUtil.isAPICallSuccessfull(apiRequest)){
			LOGGER.log(Level.SEVERE, "Error in API call while scheduling run through.");
			LOGGER.log(Level.SEVERE, apiRequest.er.getResultJSON(EntityOperation.ADD).toString());
			String message = ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages").getJSONObject(0).getString("message");
			throw new Exception(message);
		}
	}

	private void updateGlobalConfiguration() throws Exception {
		GlobalConfigUtil.getInstance().updateGlobalConfigValue("CMDB_POST_MIGRATION_SCHEDULE_COMPLETED", "CMDB", "true");
	}
	/**
	 * Stores a DynamicNotifications row for the cmdb module, owned by the system user, together
	 * with an unread UserNotifications row for configedBy. The two rows are linked through the
	 * DYNAMICNOTIFICATIONID read from the first row and saved in one add. The stored object is
	 * then pushed, and the user notification cache is refreshed when it holds the notification
	 * table. Every exception is caught and printed, so callers are never interrupted.
	 */
	private void sendBellNotification(Long moduleId,String status, Long configedBy) throws Exception {
		try{
			DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
			Row notifyRow = new Row("DynamicNotifications");
			notifyRow.set("MODULEID", moduleId);
			notifyRow.set("MODULE","cmdb");
			notifyRow.set("NOTIFY_TIME",System.currentTimeMillis());
			notifyRow.set("NOTIFY_TYPE", status);
			notifyRow.set("OWNERID", ServiceDeskUtil.getInstance().getSystemUser());
			dObject.addRow(notifyRow);
			Row users_notifyRow = new Row("UserNotifications");
			users_notifyRow.set("DYNAMICNOTIFICATIONID", notifyRow.get("DYNAMICNOTIFICATIONID"));
			users_notifyRow.set("USERID", configedBy);
			users_notifyRow.set("ISREAD", false);
			dObject.addRow(users_notifyRow);
			dObject = ResourcesUtil.getInstance().add(dObject);
			NotificationActionInvoker.getInstance().pushNotification(dObject);
			if(dObject.containsTable("DynamicNotifications")){
				NotificationOperationHandler.getInstance().updateUserNotificationsCache(dObject);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	/**
	 * Returns TARGET_PRODUCT_TYPE from the first config for this CI type, or null when none
	 * exists; modifyProductType calls it for the top-level CI type.
	 */
	private Long getProductTypeEquivalentToCIType(Long sourceCIType) throws Exception{
		SelectQuery sql = new SelectQueryImpl(Table.getTable("CMDBMigrationConfig"));
		sql.addSelectColumn(Column.getColumn("CMDBMigrationConfig", "CONFIG_ID"));
		sql.addSelectColumn(Column.getColumn("CMDBMigrationConfig", "TARGET_PRODUCT_TYPE"));
		sql.setCriteria(new Criteria(Column.getColumn("CMDBMigrationConfig", "SOURCE_CITYPE_ID"), sourceCIType, QueryConstants.EQUAL));
		DataObject dataObject = DataAccessUtil.getInstance().get(sql);
		if(!dataObject.isEmpty()){
			return (Long) dataObject.getFirstValue("CMDBMigrationConfig","TARGET_PRODUCT_TYPE");
		}else{
			return null;
		}
	}
}
