package com.calvodex.servicedesk.updatemgr.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Migration steps that give migrated custom IT product types SNMP sections, move their network
 * adapter sections, and add missing SNMP field mappings.
 */
public class CommonMigrationUtil extends BaseMigrationUtil {
	private static Logger logger = Logger.getLogger(CommonMigrationUtil.class.getName());

	/**
	 * Returns true when any field in the section's FIELDATTRIBUTES array is one of the five SNMP
	 * field names. A null or blank value returns false.
	 */
	private boolean containsSNMPFields(Row sectionRow) {
		String sectionFieldAttributes = (String) sectionRow.get("FIELDATTRIBUTES");
		if (sectionFieldAttributes == null || sectionFieldAttributes.trim().isEmpty()) {
			return false;
		}

		try {
			JSONArray fieldArray = new JSONArray(sectionFieldAttributes);

			for (int i = 0; i < fieldArray.length(); i++) {
				JSONObject field = fieldArray.getJSONObject(i);
				String fieldName = field.optString("name");
				if ("sys_uptime".equals(fieldName) || "sys_location".equals(fieldName)
						|| "sys_description".equals(fieldName) || "sys_name".equals(fieldName)
						|| "discovered_serial_number".equals(fieldName)) {
					return true;
				}
			}
		} catch (Exception e) {
			logger.log(Level.WARNING, "Error parsing field attributes JSON: " + sectionFieldAttributes, e);
			// The fallback matches only the exact compact form "name":"value" with no spaces. Text
			// with a space after the colon is reported as having no SNMP fields.
			return sectionFieldAttributes.contains("\"name\":\"sys_uptime\"")
					|| sectionFieldAttributes.contains("\"name\":\"sys_location\"")
					|| sectionFieldAttributes.contains("\"name\":\"sys_description\"")
					|| sectionFieldAttributes.contains("\"name\":\"sys_name\"")
					|| sectionFieldAttributes.contains("\"name\":\"discovered_serial_number\"");
		}

		return false;
	}

	private void deleteSNMPSections(List<Long> snmpSectionIDs, DataObject sectionDO) throws Exception {
		// A null object or an empty ID list is a no-op, which also keeps an empty array out of the
		// criteria.
		if (sectionDO == null || snmpSectionIDs == null || snmpSectionIDs.isEmpty()) {
			return;
		}
		Criteria snmpSectionIDCriteria = new Criteria(Column.getColumn("SectionConfig", "SECTION_ID"),
				snmpSectionIDs.toArray(), 8);
		// The rows are removed in the passed object and the whole object is then persisted, so any
		// other pending change in sectionDO is written too.
		sectionDO.deleteRows("SectionConfig", snmpSectionIDCriteria);
		DataAccessUtil.getInstance().update(sectionDO);
	}

	private void removeNetworkAdapterSubEntityMappings(List<Long> entityIDs) throws Exception {
		// The criteria call toArray on entityIDs, so the list must not be null.
		DataObject subEntityMappingDO = fetchNetworkAdapterSubEntityMappings(entityIDs);
		List<Long> mappingIDs = extractNetworkAdapterSubEntityMappingIDs(subEntityMappingDO);

		// No delete or update is sent when nothing matched.
		if (!mappingIDs.isEmpty()) {
			deleteNetworkAdapterSubEntityMappings(subEntityMappingDO, mappingIDs);
		}
	}

	private DataObject fetchNetworkAdapterSubEntityMappings(List<Long> entityIDs) throws Exception {
		SelectQueryImpl networkAdaptersSubEntityMappingRows = new SelectQueryImpl(new Table("SubEntityMapping"));
		networkAdaptersSubEntityMappingRows.addJoin(new Join("SubEntityMapping", "EntityDefinition", new String[] { "PARENT_ENTITY_ID" }, new String[] { "ENTITY_ID" }, 1));

		networkAdaptersSubEntityMappingRows.addSelectColumn(Column.getColumn("SubEntityMapping", "*"));
		networkAdaptersSubEntityMappingRows.addSelectColumn(Column.getColumn("EntityDefinition", "*"));

		Criteria networkAdaptersSubEntityMappingCriteria = new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"),
				entityIDs.toArray(), 8);
		networkAdaptersSubEntityMappingCriteria = networkAdaptersSubEntityMappingCriteria
				.and(new Criteria(Column.getColumn("SubEntityMapping", "NAME"), "network_adapters", 0));
		networkAdaptersSubEntityMappingCriteria = networkAdaptersSubEntityMappingCriteria
				.and(new Criteria(Column.getColumn("SubEntityMapping", "SINGULAR_NAME"), "network_adapter", 0));
		networkAdaptersSubEntityMappingCriteria = networkAdaptersSubEntityMappingCriteria.and(
				new Criteria(Column.getColumn("SubEntityMapping", "RELATIONAL_MAPPING"), "NetworkInfo.NETWORKID", 0));

		networkAdaptersSubEntityMappingRows.setCriteria(networkAdaptersSubEntityMappingCriteria);
		return DataAccessUtil.getInstance().get(networkAdaptersSubEntityMappingRows);
	}

	private List<Long> extractNetworkAdapterSubEntityMappingIDs(DataObject subEntityMappingDO) {
		List<Long> networkAdapterSubEntityMappingIDs = new ArrayList<>();
		if (subEntityMappingDO == null || subEntityMappingDO.isEmpty()) {
			return networkAdapterSubEntityMappingIDs;
		}

		try {
			Iterator<Row> networkAdaptersSubEntityMappingRowsItr = subEntityMappingDO.getRows("SubEntityMapping");

			while (networkAdaptersSubEntityMappingRowsItr.hasNext()) {
				Row networkAdaptersSubEntityMappingRow = networkAdaptersSubEntityMappingRowsItr.next();
				Long networkAdaptersSubEntityMappingID = (Long) networkAdaptersSubEntityMappingRow.get("MAPPING_ID");
				// Rows without a MAPPING_ID are skipped so that no null goes into the delete
				// criteria.
				if (networkAdaptersSubEntityMappingID != null) {
					networkAdapterSubEntityMappingIDs.add(networkAdaptersSubEntityMappingID);
				}
			}
		} catch (DataAccessException e) {
			// The checked exception is rethrown unchecked, so it escapes callers that catch only
			// DataAccessException.
			throw new RuntimeException(e);
		}

		return networkAdapterSubEntityMappingIDs;
	}

	private void deleteNetworkAdapterSubEntityMappings(DataObject subEntityMappingDO, List<Long> mappingIDs) throws Exception {
		if (subEntityMappingDO == null || mappingIDs == null || mappingIDs.isEmpty()) {
			return;
		}

		Criteria networkAdaptersSubEntityMappingDeleteCriteria = new Criteria(Column.getColumn("SubEntityMapping", "MAPPING_ID"),
				mappingIDs.toArray(), 8);
		subEntityMappingDO.deleteRows("SubEntityMapping", networkAdaptersSubEntityMappingDeleteCriteria);
		DataAccessUtil.getInstance().update(subEntityMappingDO);
	}

	private void itProductTypeLayout() {
		try {
			logger.log(Level.INFO, "Starting IT Product Type SNMP section");

			// Steps run in order on shared data objects. Each step persists its own changes, so a
			// failure part way leaves the earlier steps written and skips the later ones.
			List<Long> itProductTypeIDs = fetchMigratedITProductTypeIDs();
			logger.log(Level.INFO, "Found " + itProductTypeIDs.size() + " IT Product Types");

			// With no matching product types, no layout, section or mapping is read or changed.
			if (!itProductTypeIDs.isEmpty()) {
				DataObject layoutMappingDO = fetchLayoutSectionMappings(itProductTypeIDs);

				List<Long> allSectionIDs = extractAllSectionIDs(layoutMappingDO);
				DataObject sectionConfigDO = fetchSectionConfigs(allSectionIDs);

				addMissingSNMPSections(itProductTypeIDs, layoutMappingDO, sectionConfigDO);
				modifyNetworkAdapterSectionMapping(layoutMappingDO);
				addMissingEntityFieldMappings(itProductTypeIDs);
			}

			logger.log(Level.INFO, "IT Product Type SNMP enhancement completed successfully");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while processing IT Asset SNMP sections", e);
		}
	}

	private List<Long> fetchMigratedITProductTypeIDs() throws Exception {
		SelectQueryImpl componentTypeSelectQuery = new SelectQueryImpl(new Table("ComponentType"));
		componentTypeSelectQuery.addSelectColumn(Column.getColumn("ComponentType", "*"));
		addComponentTypeJoins(componentTypeSelectQuery);

		Criteria criteria = buildITCriteria();
		componentTypeSelectQuery.setCriteria(criteria);

		DataObject componentTypeDO = DataAccessUtil.getInstance().get(componentTypeSelectQuery);
		List<Long> itProductTypeIDs = extractComponentTypeIDs(componentTypeDO);
		return itProductTypeIDs;
	}

	private Criteria buildITCriteria() {
		Criteria resourceTypeCriteria = new Criteria(Column.getColumn("ResourceType", "TYPE"), "Asset",
				0);

		Criteria resourceCategoryCriteria = new Criteria(Column.getColumn("ResourceCategory", "CATEGORY"), "IT",
				0);

		// A null INTERNALNAME marks a custom product type. Together with the next criteria, only
		// migrated custom IT asset types are selected.
		Criteria isCustomProductTypeCriteria = new Criteria(Column.getColumn("ComponentType", "INTERNALNAME"), null,
				0);

		// Migrated product types have a non-null OLD_COMPONENTTYPE_ID
		Criteria isMigratedProductType = new Criteria(Column.getColumn("ComponentType", "OLD_COMPONENTTYPE_ID"), null,
				1);

		return resourceTypeCriteria.and(resourceCategoryCriteria).and(isCustomProductTypeCriteria)
				.and(isMigratedProductType);
	}

	private void addMissingEntityFieldMappings(List<Long> itProductTypeIDs) throws Exception {
		Map<String, Long> snmpFieldIDs = fetchSNMPFieldIDs();
		// Returning early also keeps an empty field-ID list out of the FIELD_ID criteria in
		// buildEntityFieldMappingQuery.
		if (snmpFieldIDs.isEmpty()) {
			logger.log(Level.WARNING, "SNMP fields not found for IT Asset Product Types");
			return;
		}

		Map<Long, Boolean> entityFieldStatus = checkEntityFieldMappings(itProductTypeIDs, snmpFieldIDs);
		createMissingEntityFieldMappings(entityFieldStatus, snmpFieldIDs);
	}

	private Map<String, Long> fetchSNMPFieldIDs() throws Exception {
		List<String> columnNames = Arrays.asList("SCANSERIALNUMBER", "DESCRIPTION", "LOCATION", "SYSNAME", "UPTIME");
		List<String> apiNames = Arrays.asList("discovered_serial_number", "sys_description", "sys_location", "sys_name", "sys_uptime");

		SelectQueryImpl columnAliasesQuery = new SelectQueryImpl(new Table("ColumnAliases"));
		columnAliasesQuery.addSelectColumn(new Column("ColumnAliases", "*"));

		Criteria criteria = buildColumnAliasesCriteria(columnNames, apiNames);
		columnAliasesQuery.setCriteria(criteria);

		DataObject columnAliasesDO = DataAccessUtil.getInstance().get(columnAliasesQuery);
		Map<String, Long> fieldIDs = extractSNMPFieldIDs(columnAliasesDO);

		return fieldIDs;
	}

	private Criteria buildColumnAliasesCriteria(List<String> columnNames, List<String> apiNames) {
		Criteria columnNameCriteria = new Criteria(Column.getColumn("ColumnAliases", "COLUMNNAME"),
				columnNames.toArray(), 8);

		Criteria tableNameCriteria = new Criteria(Column.getColumn("ColumnAliases", "TABLENAME"), "Resources",
				0);

		Criteria apiNameCriteria = new Criteria(Column.getColumn("ColumnAliases", "API_NAME"), apiNames.toArray(),
				8);

		// The two lists are matched independently, so cross pairs such as DESCRIPTION with
		// sys_name can come back. extractSNMPFieldIDs keeps only the intended pairs.
		return columnNameCriteria.and(tableNameCriteria).and(apiNameCriteria);
	}

	private Map<String, Long> extractSNMPFieldIDs(DataObject columnAliasesDO) throws Exception {
		Map<String, Long> fieldIDs = new HashMap<>();

		if (columnAliasesDO == null || columnAliasesDO.isEmpty()) {
			return fieldIDs;
		}

		Iterator<Row> columnAliasesRows = columnAliasesDO.getRows("ColumnAliases");

		while (columnAliasesRows.hasNext()) {
			Row columnAliasRow = columnAliasesRows.next();
			String columnName = (String) columnAliasRow.get("COLUMNNAME");
			String apiName = (String) columnAliasRow.get("API_NAME");
			Long fieldID = (Long) columnAliasRow.get("COLUMNALIASESID");

			if (columnName == null || apiName == null || fieldID == null) {
				continue;
			}

			// Only the five fixed column/API-name pairs are kept, keyed by API name. If two rows
			// share a pair, the later row's ID wins.
			if ("DESCRIPTION".equals(columnName) && "sys_description".equals(apiName)) {
				fieldIDs.put("sys_description", fieldID);
			} else if ("LOCATION".equals(columnName) && "sys_location".equals(apiName)) {
				fieldIDs.put("sys_location", fieldID);
			} else if ("SYSNAME".equals(columnName) && "sys_name".equals(apiName)) {
				fieldIDs.put("sys_name", fieldID);
			} else if ("UPTIME".equals(columnName) && "sys_uptime".equals(apiName)) {
				fieldIDs.put("sys_uptime", fieldID);
			} else if ("SCANSERIALNUMBER".equals(columnName) && "discovered_serial_number".equals(apiName)) {
				fieldIDs.put("discovered_serial_number", fieldID);
			}
		}

		return fieldIDs;
	}

	private void modifyNetworkAdapterSectionMapping(DataObject layoutMappingDO) throws Exception {
		if (layoutMappingDO == null || layoutMappingDO.isEmpty()) {
			logger.log(Level.WARNING, "No layout mappings configurations found for modification");
			return;
		}
		// Every network_adapters row is set to the same fixed position, whatever its current
		// value. Running this again gives the same result.
		Iterator<Row> layoutSectionMappingRows = layoutMappingDO.getRows("LayoutSectionMapping",
				new Criteria(Column.getColumn("LayoutSectionMapping", "REFERRER"), "network_adapters",
						0));
		while (layoutSectionMappingRows.hasNext()) {
			Row layoutSectionRow = layoutSectionMappingRows.next();
			layoutSectionRow.set("POSITION", new JSONObject().put("row", 9502).put("col", 1).toString());
			layoutMappingDO.updateRow(layoutSectionRow);
		}
		// The whole layout object is persisted, including anything the earlier section step may
		// have changed in it.
		DataAccessUtil.getInstance().update(layoutMappingDO);
	}

	private Map<Long, Boolean> checkEntityFieldMappings(List<Long> entityIDs, Map<String, Long> snmpFieldIDs)
			throws Exception {
		SelectQueryImpl entityFieldMappingQuery = buildEntityFieldMappingQuery(entityIDs, snmpFieldIDs);
		DataObject entityFieldMappingDO = DataAccessUtil.getInstance().get(entityFieldMappingQuery);

		Map<Long, Boolean> entityFieldStatus = initializeEntityFieldStatus(entityIDs);
		updateEntityFieldStatus(entityFieldMappingDO, entityFieldStatus);

		return entityFieldStatus;
	}

	private SelectQueryImpl buildEntityFieldMappingQuery(List<Long> entityIDs, Map<String, Long> snmpFieldIDs) {
		SelectQueryImpl query = new SelectQueryImpl(new Table("EntityDefinition"));
		Join entityDefinitionJoin = new Join("EntityDefinition", "EntityFieldMapping", new String[] { "ENTITY_ID" },
				new String[] { "ENTITY_ID" }, 1);
		query.addJoin(entityDefinitionJoin);
		query.addSelectColumn(Column.getColumn("EntityDefinition", "*"));
		query.addSelectColumn(Column.getColumn("EntityFieldMapping", "*"));

		Criteria entityCriteria = new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), entityIDs.toArray(),
				8);
		Criteria fieldCriteria = new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"),
				snmpFieldIDs.values().toArray(), 8);
		query.setCriteria(entityCriteria.and(fieldCriteria));

		return query;
	}

	private Map<Long, Boolean> initializeEntityFieldStatus(List<Long> entityIDs) {
		Map<Long, Boolean> status = new HashMap<>();
		for (Long entityID : entityIDs) {
			status.put(entityID, Boolean.FALSE);
		}
		return status;
	}

	private void updateEntityFieldStatus(DataObject entityFieldMappingDO, Map<Long, Boolean> entityFieldStatus)
			throws Exception {
		if (entityFieldMappingDO == null || entityFieldMappingDO.isEmpty()) {
			return;
		}

		Iterator<Row> entityDefRows = entityFieldMappingDO.getRows("EntityDefinition");

		while (entityDefRows.hasNext()) {
			Row entityDefRow = entityDefRows.next();
			Long entityID = (Long) entityDefRow.get("ENTITY_ID");

			// An entity counts as done when any one SNMP field is mapped. For example, an entity
			// with 2 of the 5 fields mapped is marked TRUE and gets none of the other 3.
			if (entityID != null && hasAnyFieldMapping(entityFieldMappingDO, entityID)) {
				entityFieldStatus.put(entityID, Boolean.TRUE);
			}
		}
	}

	private boolean hasAnyFieldMapping(DataObject entityFieldMappingDO, Long entityID) throws Exception {
		Iterator<Row> fieldMappingRows = entityFieldMappingDO.getRows("EntityFieldMapping",
				new Criteria(Column.getColumn("EntityFieldMapping", "ENTITY_ID"), entityID, 0));
		return fieldMappingRows.hasNext();
	}

	private void createMissingEntityFieldMappings(Map<Long, Boolean> entityFieldStatus, Map<String, Long> snmpFieldIDs)
			throws Exception {
		DataObject entityFieldMappingUpdateDO = DataAccessUtil.getInstance().constructDataObject();
		int createdMappings = 0;

		// createdMappings counts entities, not rows. Each such entity gets one row per non-null
		// SNMP field ID.
		for (Long entityID : entityFieldStatus.keySet()) {
			Boolean hasSNMPFields = entityFieldStatus.get(entityID);
			// Unboxing is safe here because initializeEntityFieldStatus gave every key a value.
			// Entities already marked TRUE get nothing added.
			if (!hasSNMPFields) {
				createEntityFieldMappingRows(entityID, snmpFieldIDs, entityFieldMappingUpdateDO);
				createdMappings++;
			}
		}

		// Nothing is sent to the database when every entity already has a mapping.
		if (createdMappings > 0) {
			DataAccessUtil.getInstance().add(entityFieldMappingUpdateDO);
		}
	}

	private void createEntityFieldMappingRows(Long entityID, Map<String, Long> snmpFieldIDs, DataObject dataObject) {
		snmpFieldIDs.values().forEach(fieldID -> {
			if (fieldID != null) {
				Row fieldMappingRow = new Row("EntityFieldMapping");
				fieldMappingRow.set("ENTITY_ID", entityID);
				fieldMappingRow.set("FIELD_ID", fieldID);
				try {
					dataObject.addRow(fieldMappingRow);
				} catch (DataAccessException e) {
					throw new RuntimeException(e);
				}
			} else {
				logger.log(Level.WARNING, "Skipping null field ID for entity: " + entityID);
			}
		});
	}

	private void addMissingSNMPSections(List<Long> itProductTypeIDs, DataObject layoutMappingDO,
			DataObject sectionConfigDO) throws Exception {
		Map<Long, Boolean> entitySectionStatus = checkExistingSNMPSections(itProductTypeIDs, sectionConfigDO);

		// Keeps the entities that have no existing section containing an SNMP field.
		List<Long> entitiesNeedingSections = entitySectionStatus.entrySet().stream().filter(entry -> !entry.getValue())
				.map(Map.Entry::getKey).collect(Collectors.toList());

		if (entitiesNeedingSections.isEmpty()) {
			logger.log(Level.INFO, "No SNMP sections need to be created");
			return;
		}

		createSectionConfigsAndMappings(entitiesNeedingSections, layoutMappingDO);
	}

	private Map<Long, Boolean> checkExistingSNMPSections(List<Long> entityIDs, DataObject sectionConfigDO)
			throws Exception {
		Map<Long, Boolean> entitySectionStatus = initializeEntitySectionStatus(entityIDs);
		updateEntitySectionStatus(sectionConfigDO, entitySectionStatus);
		return entitySectionStatus;
	}

	private Map<Long, Boolean> initializeEntitySectionStatus(List<Long> entityIDs) {
		Map<Long, Boolean> status = new HashMap<>();
		for (Long entityID : entityIDs) {
			status.put(entityID, Boolean.FALSE);
		}
		return status;
	}

	private void updateEntitySectionStatus(DataObject sectionConfigDO, Map<Long, Boolean> entitySectionStatus)
			throws Exception {
		if (sectionConfigDO == null || sectionConfigDO.isEmpty()) {
			return;
		}

		Iterator<Row> sectionConfigDORows = sectionConfigDO.getRows("SectionConfig");

		while (sectionConfigDORows.hasNext()) {
			Row sectionConfigRow = sectionConfigDORows.next();
			Long entityID = (Long) sectionConfigRow.get("ENTITY_ID");

			// Sections of entities outside the list are ignored. Once an entity is marked TRUE,
			// its other sections are not parsed again.
			if (entityID != null && entitySectionStatus.containsKey(entityID)
					&& Boolean.FALSE.equals(entitySectionStatus.get(entityID))
					&& containsSNMPFields(sectionConfigRow)) {
				entitySectionStatus.put(entityID, Boolean.TRUE);
			}
		}
	}

	private void createSectionConfigsAndMappings(List<Long> entityIDs, DataObject layoutMappingDO) throws Exception {
		// Without layout rows there is nothing to attach sections to, so no section is created.
		if (layoutMappingDO == null || layoutMappingDO.isEmpty()) {
			logger.log(Level.WARNING, "No entity layouts found for creating SNMP sections");
			return;
		}

		DataObject updateDO = DataAccessUtil.getInstance().constructDataObject();
		int createdSections = 0;

		// Reads EntityDefinition rows from the in-memory layout object, filtered to the entities
		// that lack an SNMP section. Rows without an ID or DISPLAY_NAME get no section and are not
		// counted.
		Iterator<Row> entityDefRows = layoutMappingDO.getRows("EntityDefinition",
				new Criteria(Column.getColumn("EntityLayoutMapping", "ENTITY_ID"), entityIDs.toArray(),
						8));

		while (entityDefRows.hasNext()) {
			Row entityDefRow = entityDefRows.next();
			Long entityId = (Long) entityDefRow.get("ENTITY_ID");
			String entityName = (String) entityDefRow.get("DISPLAY_NAME");

			if (entityId != null && entityName != null) {
				createSNMPSectionRow(entityId, entityName, updateDO);
				createdSections++;
			}
		}

		if (createdSections > 0) {
			// Generated values are filled in before createLayoutSectionMappings reads updateDO.
			// The sections and their mappings are then written together in one add.
			DataAccessUtil.getInstance().fillGeneratedValues(updateDO);
			createLayoutSectionMappings(updateDO, layoutMappingDO);
			DataAccessUtil.getInstance().add(updateDO);
		}
	}
}
