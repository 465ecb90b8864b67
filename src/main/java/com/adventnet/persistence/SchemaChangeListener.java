package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

/**
 * Supported listener to do customized action while the schema changes
 */
public interface SchemaChangeListener {

	/**
	 * To invoke the pre action of unique key recreation
	 * 
	 * @param templateTableName
	 *            - TableName
	 * @param ukd
	 *            - UniqueKeyDefinition
	 * @throws Exception
	 */
	void preInvokeForUniqueKeyRecreation(String templateTableName, UniqueKeyDefinition ukd) throws Exception;

	/**
	 * To handle the exception occured while deleting the unique constraint
	 * 
	 * @param templateTableName
	 *            - TableName
	 * @param ukd
	 *            - UniqueKeyDefinition
	 * @param e
	 *            - Exception
	 * @throws Exception
	 */
	void handleExceptionOnUniqueConstraintDeletion(String templateTableName, UniqueKeyDefinition ukd, Exception e)
			throws Exception;

	/**
	 * To handle the exception occured while creating the unique index
	 * 
	 * @param templateTableName
	 *            - TableName
	 * @param ukd
	 *            - UniqueKeyDefinition
	 * @param e
	 *            - Exception
	 * @throws Exception
	 */
	void handleExceptionOnUniqueIndexCreation(String templateTableName, UniqueKeyDefinition ukd, Exception e)
			throws Exception;

	/**
	 * To alter unique constraint or trigger to unique index for the tableName
	 * 
	 * @param templateTableName
	 *            - TableName
	 * @throws Exception
	 */
	void alterUniqueConstraintOrTriggerToUniqueIndexForTemplateTables(String templateTableName) throws Exception;
	
	/**
	 * To handle dataType conversion for templated table.
	 * 
	 * @param templateTableName
	 *            - TableName
	 * @throws Exception
	 */
	default void handleDataTypeConversionForTemplateTables(String templateTableName) throws Exception {
	}
	
}
