/*
 * When the template row being handled is a catalog template, its account mappings go to
 * ServiceTempAccMapping rather than the table the DataRow names, and DefaultAccountTemplate
 * mappings are skipped for it. The DataRow is rebuilt with the same settings and columns, so the
 * parent class parses the same input and only the target table changes. The create and update
 * hooks pass straight to the parent.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;

public class ReqTemplateAccountDataHandler extends TemplateAccountDataHandler {

	

	@Override
    protected void handleOperation(DataObject dobj, DataRow dataRow, Row row, String operation) throws Exception {
	     // The column must hold a non-null Boolean, because the cast unboxes it.
	     boolean isServiceTemplate = (boolean)row.get("IS_CATALOG_TEMPLATE");
	     if(isServiceTemplate) {
	        // Returning here skips the parent as well, so no mapping rows are created or updated
	        // for that table on this template row.
	        if("DefaultAccountTemplate".equals(dataRow.getTableName())) return;
            // DefaultAccountTemplate does not apply to a service template; its mapping goes to ServiceTempAccMapping instead
	        
	        ArrayList dColumn = dataRow.getDataColumns();
	        String forEach = dataRow.getForEach();
	        String seperator = dataRow.getSeperator();
	        String operationName = dataRow.getOperationName();
	        String globalCheckBox = dataRow.getGlobalCheckBox();
	        // Reassigning the local leaves the caller's DataRow untouched for later template rows;
	        // forEach, separator, operation name and checkbox are kept so the parent reads the
	        // same values.
	        dataRow = new DataRow("ServiceTempAccMapping",forEach,seperator,operationName,globalCheckBox); //No I18N
	        for(int j=0;j<dColumn.size();j++){
	            DataColumn dataColumn = (DataColumn)dColumn.get(j);
                // Plain columns keep their literal value, and referenced columns keep their table
                // and column, so the parent still copies the template id from the row into the new
                // table.
                if(dataColumn.getRefTableName() == null) {
                    dataRow.addColumn(dataColumn.getColumnName(), dataColumn.getColValue(), "");
                } else {
                    dataRow.addColumn(dataColumn.getColumnName(), dataColumn.getRefTableName(), dataColumn.getRefColName(), "");
                }
	        }
	    }
	    // Non-catalog rows reach this call with the original DataRow.
	    super.handleOperation(dobj, dataRow, row, operation);
    }
	
    
    
    @Override
    protected void handleDOForCreate(DataObject dobj, DataRow dataRow, String[] insertValues, Row row) throws Exception {
        super.handleDOForCreate(dobj, dataRow, insertValues, row);
    }
    
    @Override
    protected void handleDOForUpdate(DataObject dobj, DataRow dataRow, String[] insertValues, Row row) throws Exception {
        super.handleDOForUpdate(dobj, dataRow, insertValues, row);
    }



    @SuppressWarnings("unused")
    private void deleteDefaultAccounts(DataRow dataRow, String[] insertValues) throws Exception{
       if("DefaultAccountTemplate".equals(dataRow.getTableName())){
            Criteria deleteCriteria = new Criteria(Column.getColumn("DefaultAccountTemplate", "ACCOUNTID"), insertValues, Criteria.IN);
            DataAccessUtil.getInstance().delete(deleteCriteria);
        }
    }
    
}
