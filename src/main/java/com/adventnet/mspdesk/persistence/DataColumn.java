package com.adventnet.mspdesk.persistence;

/**
 * A column of a DataRow's mapping table: a value column (colValue) takes one value of the input
 * list, a reference column (refTableName, refColName) copies a column of the parent row.
 */
public class DataColumn
{
	private String tableName = null;
	private String columnName = null;
	private String colValue = null;
	private String refTableName = null;
	private String refColName = null;
	private String defaultValue = null;

	public DataColumn(String tableName, String columnName, String colValue, String defaultValue)
	{
		this.tableName = tableName;
		this.columnName = columnName;
		this.colValue = colValue;
		this.defaultValue = defaultValue;
	}

	public DataColumn(String tableName, String columnName, String refTableName, String refColName, String defaultValue)
	{
		this.tableName = tableName;
		this.columnName = columnName;
		this.refTableName = refTableName;
		this.refColName = refColName;
		this.defaultValue = defaultValue;
	}

	public String getTableName()
	{
		return this.tableName;
	}

	public String getColumnName()
	{
		return this.columnName;
	}

	public String getColValue()
	{
		return this.colValue;
	}

	/** Null for a value column. */
	public String getRefTableName()
	{
		return this.refTableName;
	}

	public String getRefColName()
	{
		return this.refColName;
	}

	@Override
	public String toString()
	{
		return this.tableName + "." + this.columnName + ((this.refTableName == null) ? "=" + this.colValue : "->" + this.refTableName + "." + this.refColName);
	}
}
