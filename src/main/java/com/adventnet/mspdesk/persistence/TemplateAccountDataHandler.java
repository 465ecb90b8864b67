/*
 * Turns a multi-value request field into mapping rows for each parent row of a given table in a
 * DataObject. handleDataObject walks those rows. For each one, handleOperation resolves the value
 * string, either from the request parameter named after the "$_REQ_" prefix or from the
 * thread-local account id. It then strips brackets, splits the string and passes the array to the
 * create or update hook, depending on the operation. The thread-local resource map supplies the
 * request wrapper under key "17" and the account id under "1". Subclasses override the hooks and
 * handleOperation to change these inputs.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.ArrayList;
import java.util.Iterator;

public class TemplateAccountDataHandler implements MultiValueCustomHandler{
	
	@Override
	public void handleDataObject(DataObject dobj, DataRow dataRow, String tblName, String operation)throws Exception
	{
		Iterator rowItr = dobj.getRows(tblName);
		while(rowItr.hasNext()) {
			Row row = (Row) rowItr.next();
			handleOperation(dobj, dataRow, row, operation);
		}
	}
	
	protected void handleOperation(DataObject dobj, DataRow dataRow, Row row, String operation) throws Exception
	{
		String seperator=dataRow.getSeperator();
		String insertValueStr=dataRow.getForEach();
		String globalCheckBox = dataRow.getGlobalCheckBox();
		String insValue =null;
		if(insertValueStr.startsWith("$_REQ_")){
			// Drops the six-character "$_REQ_" prefix, so "$_REQ_accounts" names the parameter
			// "accounts".
			insertValueStr = insertValueStr.substring(6,insertValueStr.length());
			SDRequestWrapper req = (SDRequestWrapper)MSPThreadLocal.get().get("17");
			insValue = req.getParameter(insertValueStr);
			// True under an SCP license even when the checkbox parameter is absent; a value of
			// "false" always makes it false.
			boolean isAllAccountsItem = (ServiceDeskUtil.isSCPLicense() || req.getParameter(globalCheckBox)!=null) && !"false".equals(req.getParameter(globalCheckBox));
			String allAccountsColumn = dataRow.getAllAccountsColumn();
			if(allAccountsColumn != null) {
				row.set(allAccountsColumn, isAllAccountsItem);
				dobj.updateRow(row);
			}
			if(isAllAccountsItem){
				// The value list becomes the bare separator. With "," as separator, ",".split(",")
				// returns an empty array, so no per-value rows are created.
				insValue = seperator;
			}
		}
		else if(insertValueStr.equals("$_THD_ACCOUNT_ID")) {
			insValue = (String) MSPThreadLocal.get().get("1");
		}
		if(insValue == null) {
			return;
		}
		// For example, "[3,5]" becomes "3,5" and, with separator ",", the array {"3","5"}. The
		// separator is treated as a regular expression.
		insValue=insValue.replaceAll("\\[","").replaceAll("\\]","");
		String[] insertValues = null;
		if(seperator != null){
			insertValues = insValue.split(seperator);
		}
		else{
			insertValues = new String[1];
			insertValues[0] = insValue;
		}
		// Any operation other than insert or update resolves the values but writes nothing.
		if ("insert".equals(operation)) {
			handleDOForCreate(dobj, dataRow, insertValues, row);
		} else if ("update".equals(operation)) {
			handleDOForUpdate(dobj, dataRow, insertValues, row);
		} 
	}
	
	protected void handleDOForCreate(DataObject dobj, DataRow dataRow, String[] insertValues, Row row) throws Exception
	{
		String operation=dataRow.getOperationName();
		// A null operation name permits creation; otherwise the name must contain "C".
		if(insertValues != null && (operation==null || operation.contains("C")))
		{
			ArrayList colList = dataRow.getDataColumns();
			// One new row is made per value. Referenced columns are filled from the parent row and
			// all others with that value, so two values give two rows sharing the parent's key.
			for(int i=0; i< insertValues.length; i++ ){
				Row mappRow = new Row(dataRow.getTableName());
				for(int k=0; k< colList.size(); k++){
					DataColumn dataColumn = (DataColumn) colList.get(k);
					
					// referenced columns take their value from the parent row, the others from the request values
					if (dataColumn.getRefTableName() != null) {
						mappRow.set(dataColumn.getColumnName() , row.get(dataColumn.getRefColName()));
					} 
					else {
						mappRow.set(dataColumn.getColumnName(), insertValues[i]);
					}
				}
				dobj.addRow(mappRow);
			}
		}
	}
	
	protected void handleDOForUpdate(DataObject dobj, DataRow dataRow, String[] insertValues, Row row) throws Exception
	{
		String operation=dataRow.getOperationName();			
		if (operation != null && operation.contains("U")) {// Add or update the required row for Accounts
			Object templateId = null;
			String insertColumn = null;
			String mapColumn = null;
			String insertTable = null;
			ArrayList colList = dataRow.getDataColumns();
			// If several columns match, the last referenced column and the last plain column win.
			// At least one referenced column with a non-null parent value is required, because
			// templateId.toString() is called on it.
			for(int k=0; k< colList.size(); k++){
				DataColumn dataColumn = (DataColumn) colList.get(k);
				if (dataColumn.getRefTableName() != null) {
					templateId = row.get(dataColumn.getRefColName());
					mapColumn = dataColumn.getColumnName();
					insertTable = dataColumn.getTableName();
				}
				else {
					insertColumn = dataColumn.getColumnName();
				}
			}
			MSPDeskUtil.getInstance().setUpdateTempRow(dobj, insertTable, Column.getColumn(insertTable, mapColumn), Column.getColumn(insertTable, insertColumn), templateId.toString(), insertValues);
		}
		else {
			return;
		}
	}
}
