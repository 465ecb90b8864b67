package com.adventnet.mspdesk.util;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * The template-to-account mapping of an entity, configured from its V3 metadata: the entity's
 * table and id, the table of its collection field of accounts (keyed by the entity's id) and the
 * ALL_ACCOUNTS column of its table (the field that holds it gives the all-accounts input).
 */
public class MSPAccMappingUtil extends MSPTemplateUtil {

	public MSPAccMappingUtil(Entity entity) {
		this.entityName = entity.getName();
		Field idField = entity.getIdentifierField();
		this.templateTable = idField.getTableName();
		this.templateTableIdColumn = idField.getColumnName();
		Field accountsField = EntityFields.getCollectionFieldFromParentEntity(Entity.getByName("account"), entity);
		this.mappingTable = accountsField.getTableName();
		this.accountIdColumn = accountsField.getColumnName();
		this.mappingTableIdColumn = entity.getOtherTables().get(this.mappingTable);
		this.cacheKey = entity.getName().toUpperCase() + "_ASSOC_ACCS_LIST";
		this.allAccountsFieldName = "all_accounts";
		for (Field field : entity.getFields().values()) {
			if (this.templateTable.equals(field.getTableName()) && this.allAccountsColumn.equals(field.getColumnName())) {
				this.allAccountsFieldName = field.getName();
			}
		}
	}
}
