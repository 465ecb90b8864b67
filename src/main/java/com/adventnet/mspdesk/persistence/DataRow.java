/*
 * Holds the settings for writing one mapping table from a multi-value request field: the table
 * name, the value source spec (forEach), the separator, the operation letters, the name of the
 * global checkbox parameter, an optional all-accounts column and the list of DataColumn
 * definitions.
 */
package com.adventnet.mspdesk.persistence;

import java.util.ArrayList;

public class DataRow 
{
	public DataRow(String tableName)
	{
		this.tableName = tableName;
	}
	
	public DataRow(String tableName, String forEach, String seperator, String operationName, String globalCheckBox, String allAccountsColumn)
	{
		this.tableName = tableName;
		this.forEach = forEach;
		this.seperator = seperator;
		this.operationName = operationName;
		this.globalCheckBox = globalCheckBox;
		this.allAccountsColumn = allAccountsColumn;
	}
	
	/**
	 * Leaves allAccountsColumn null, so the handler skips writing the all-accounts flag on the
	 * parent row.
	 */
	public DataRow(String tableName, String forEach, String seperator, String operationName, String globalCheckBox)
	{
		this(tableName, forEach, seperator, operationName, globalCheckBox, null);
	}
	
	public String getTableName()
	{
		return this.tableName;
	}
	
	/**
	 * Adds a plain value column. Each column records this row's table name when it is added, and
	 * the update path uses that name as its target table.
	 */
	public void addColumn(String colName, String colValue, String defaultValue)
	{	
		dataColumn.add(new DataColumn(this.tableName, colName, colValue, defaultValue));
	}
	
	public String getForEach()
	{
		return this.forEach;
	}
	
	public String getSeperator()
	{
		return this.seperator;
	}
	
	public String getOperationName()
	{
		return this.operationName;
	}
	
	public String getGlobalCheckBox()
	{
		return this.globalCheckBox;
	}
	
	/**
	 * Adds a column whose value is copied from the parent row's refColName rather than from the
	 * request values.
	 */
	public void addColumn(String colName, String refTableName, String refColName, String defaultValue)
	{	
		dataColumn.add(new DataColumn(this.tableName, colName, refTableName, refColName, defaultValue));
	}
	
	public void setDataColumns(ArrayList dataColumns)
	{
		this.dataColumn = dataColumns;
	}
	
	/**
	 * Returns the live list, so callers that add to it change this row.
	 */
	public ArrayList getDataColumns()
	{
		return this.dataColumn;
	}
	
	public String getAllAccountsColumn()
	{
		return this.allAccountsColumn;
	}
	
	@Override
	public String toString()
	{
		StringBuilder str = new StringBuilder("\tRow to Add Table :"+this.tableName+"\n");
		str.append(this.dataColumn+"\n");
		str.append(this.forEach+"\n");
		str.append(this.seperator+"\n");
		str.append(this.operationName+"\n");
		str.append(this.globalCheckBox+"\n");
		str.append(this.allAccountsColumn+"\n");
		return str.toString();
	}
	
	private String tableName = null;
	private String forEach=null;
	private String seperator=null;
	private String operationName = null;
	private String globalCheckBox = null;
	private String allAccountsColumn = null;
	private ArrayList dataColumn = new ArrayList();
}
