/*
 * Extends TemplateAccountDataHandler so that account data for service-catalog request templates is
 * also written to ServiceTempAccMapping. handleOperation first runs the parent logic on the given
 * DataRow. For catalog templates it then copies that row's column definitions into a new
 * ServiceTempAccMapping DataRow and runs the parent logic a second time. The overridden create and
 * update hooks add a mapping row with a null ACCOUNTID when the request's global checkbox
 * parameter is present and not "false". The request wrapper comes from MSPThreadLocal key "17".
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.ArrayList;

public class ReqTemplateAccountDataHandler extends TemplateAccountDataHandler{
	
	@Override
	protected void handleOperation(DataObject dobj,DataRow dataRow,Row row,String operation) throws Exception{
		super.handleOperation(dobj, dataRow, row, operation);
		// The value is unboxed, so a null IS_CATALOG_TEMPLATE throws NullPointerException.
		boolean isServiceTemplate = (Boolean) row.get("IS_CATALOG_TEMPLATE");

		if(isServiceTemplate){
			// Default-account data is never mirrored into the service mapping table.
			if("DefaultAccountTemplate".equals(dataRow.getTableName())){
				return;
			}
			// Redirect this row's columns to the 'ServiceTempAccMapping' table
			ArrayList dColumn = dataRow.getDataColumns();
			String forEach =dataRow.getForEach();
			String seperator = dataRow.getSeperator();
			String operationName = dataRow.getOperationName();
			String globalCheckBox  = dataRow.getGlobalCheckBox();
			// The new DataRow keeps the forEach, separator, operation name and checkbox name, so
			// the second pass differs from the first only in its target table.
			dataRow =  new DataRow("ServiceTempAccMapping",forEach,seperator,operationName,globalCheckBox);
			for (int j = 0 ; j < dColumn.size();j++){
				DataColumn dataColumn = (DataColumn) dColumn.get(j);
				// Plain columns carry their literal value, while reference columns carry the
				// referenced table and column so the value can be resolved from the template row.
				if(dataColumn.getRefTableName() == null){
	                dataRow.addColumn(dataColumn.getColumnName(),dataColumn.getColValue(),"");
	            }else{
	            	dataRow.addColumn(dataColumn.getColumnName(),dataColumn.getRefTableName() ,dataColumn.getRefColName(),"");
	            }
			}
			super.handleOperation(dobj, dataRow, row, operation);
		}
	}
	@Override
	protected void handleDOForCreate(DataObject dobj,DataRow dataRow,String[] insertValues,Row row) throws Exception{

		super.handleDOForCreate(dobj, dataRow, insertValues, row);
		String globalCheckBox = dataRow.getGlobalCheckBox();
		SDRequestWrapper req = (SDRequestWrapper) MSPThreadLocal.get().get("17");
		// A checkbox value such as "true" or "on" adds the global mapping, while a missing
		// parameter or "false" adds nothing.
		if(dataRow.getTableName().equals("ServiceTempAccMapping") && req.getParameter(globalCheckBox)!= null && !"false".equals(req.getParameter(globalCheckBox))){
			Row mappingRow = new Row("ServiceTempAccMapping");
			mappingRow.set("TEMPLATEID",row.get("TEMPLATEID"));
			mappingRow.set("ACCOUNTID",null);	
			dobj.addRow(mappingRow);
		}
	}
	@Override
	protected void handleDOForUpdate(DataObject dobj,DataRow dataRow,String[] insertValues,Row row) throws Exception{
		super.handleDOForUpdate(dobj, dataRow, insertValues, row);
		String globalCheckBox = dataRow.getGlobalCheckBox();
		SDRequestWrapper req = (SDRequestWrapper) MSPThreadLocal.get().get("17");
		String operation = dataRow.getOperationName();
		if(dataRow.getTableName().equals("ServiceTempAccMapping") && operation !=null && operation.contains("U") ){
			Object templateId = null;
			ArrayList colList = dataRow.getDataColumns();
			// The template id is read from the template row using the referenced column name of
			// the first reference column; it stays null if there is none.
			for (int k = 0 ; k < colList.size();k++){
				DataColumn dataColumn = (DataColumn) colList.get(k);
				if(dataColumn.getRefTableName() != null){
					templateId =  row.get(dataColumn.getRefColName());
					break;
				}
			}
			if(req.getParameter(globalCheckBox)!= null && !"false".equals(req.getParameter(globalCheckBox))){

				Criteria criteria = new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID") , templateId , Criteria.EQUAL);
				DataObject defaultTemplatesDO = DataAccessUtil.getInstance().get(
						"ServiceTempAccMapping", criteria);
				// The null-account mapping is added only when the template has no
				// ServiceTempAccMapping rows yet, so repeated updates do not stack duplicate rows.
				if(defaultTemplatesDO.isEmpty()){
					Row mappingRow = new Row("ServiceTempAccMapping");
					mappingRow.set("TEMPLATEID", templateId);
					mappingRow.set("ACCOUNTID", null);	
					dobj.addRow(mappingRow);
				}
			}
		}
	}
	/**
	 * Deletes DefaultAccountTemplate rows whose ACCOUNTID is in insertValues; rows for other
	 * tables are ignored.
	 */
	private void deleteDefaultAccounts(DataRow dataRow,String[] insertValues) throws Exception{
		if("DefaultAccountTemplate".equals(dataRow.getTableName())){
			Criteria deleteCriteria = new Criteria(Column.getColumn("DefaultAccountTemplate", "ACCOUNTID"), insertValues, Criteria.IN);
			DataAccessUtil.getInstance().delete(deleteCriteria);
		}
	}
}
