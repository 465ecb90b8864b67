/*
 * Turns a configured DataRow into account-mapping rows for each row of a chosen table in a
 * DataObject. handleDataObject walks those rows and calls handleOperation for each.
 * handleOperation reads a value list from a request parameter or from the thread-local map, strips
 * brackets, splits it on the separator, then sends insert to handleDOForCreate and update to
 * handleDOForUpdate. Create adds one mapping row per value, and update passes the values to
 * MSPDeskUtil.setUpdateTempRow. Subclasses override handleOperation and the two hooks, and the
 * request is shared through MSPThreadLocal.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.ArrayList;
import java.util.Iterator;

public class TemplateAccountDataHandler implements MultiValueCustomHandler{
    
    public TemplateAccountDataHandler(){
    }
     
    @Override
    public void handleDataObject(DataObject dobj, DataRow dataRow,String tblName,String operation) throws Exception {
        // Every row of the table is processed with the same DataRow, each on its own.
        Iterator rowItr = dobj.getRows(tblName);
        while(rowItr.hasNext()){
            Row row = (Row)rowItr.next();
            handleOperation(dobj, dataRow,row,operation);
        }
    }
    
    protected void handleOperation(DataObject dobj, DataRow dataRow, Row row, String operation) throws Exception {
        String seperator = dataRow.getSeperator();
        String insertValueStr = dataRow.getForEach();
        String globalCheckBox = dataRow.getGlobalCheckBox();
        String insValue = null;
        // The text after the six-character prefix names a request parameter, so "$_REQ_accounts"
        // reads parameter "accounts".
        if(insertValueStr.startsWith("$_REQ_")){
            insertValueStr = insertValueStr.substring(6, insertValueStr.length());
            // The request wrapper must already be stored in this thread's map.
            SDRequestWrapper req = (SDRequestWrapper)MSPThreadLocal.get().get("17");
            insValue = req.getParameter(insertValueStr);
            // A checked global box replaces the value with the separator itself, which splits to
            // no ids: with separator "," the split of "," is an empty array, so create adds no
            // rows.
            if(req.getParameter(globalCheckBox)!=null && !"false".equals(req.getParameter(globalCheckBox))){
                insValue = seperator;
            }

        }else if(insertValueStr.equals("$_THD_ACCOUNT_ID")){
            // The value stored under key "1" in the thread-local map is used as the single value.
            insValue = (String)MSPThreadLocal.get().get("1");
        }
        // Any other forEach text, or a missing parameter, leaves insValue null, so nothing is
        // written.
        if(insValue==null){
            return;
        }
        // "[3,5]" becomes "3,5", and splitting on "," then gives {"3","5"}; the separator is read
        // as a regex.
        insValue = insValue.replaceAll("\\[", "").replaceAll("\\]", "");
        String[] insertValues = null;
        if(seperator!=null){
            insertValues = insValue.split(seperator);
        }else{
            // Without a separator the whole string is one value.
            insertValues = new String[1];
            insertValues[0] = insValue;
        }
        
        // Operation names other than insert and update are ignored.
        if("insert".equals(operation)){
            handleDOForCreate(dobj,dataRow,insertValues,row);
        }else if("update".equals(operation)){
            handleDOForUpdate(dobj,dataRow,insertValues, row);
        }    
    }
      
    protected void handleDOForCreate(DataObject dobj, DataRow dataRow, String[] insertValues, Row row) throws Exception {
        String operation = dataRow.getOperationName();
        // Create runs when no operation name is set or it contains "C", while update needs an
        // explicit "U".
        if(insertValues!=null && (operation==null || operation.contains("C"))){
            ArrayList colList = dataRow.getDataColumns();
            for(int i=0;i<insertValues.length;i++){
                // Values {"3","5"} give two new rows that share the referenced value from the
                // source row, for example the template id.
                Row mappRow = new Row(dataRow.getTableName());
                for(int k=0;k<colList.size();k++){
                    DataColumn dataColumn = (DataColumn)colList.get(k);
                    if(dataColumn.getRefTableName() != null) {
                        mappRow.set(dataColumn.getColumnName(), row.get(dataColumn.getRefColName()));
                    }
                    else {
                        mappRow.set(dataColumn.getColumnName(), insertValues[i]);
                    }
                }
               dobj.addRow(mappRow);
            }
        }
    }

    protected void handleDOForUpdate(DataObject dobj, DataRow dataRow, String[] insertValues, Row row) throws Exception{
        String operation = dataRow.getOperationName();
        if(operation!=null && operation.contains("U")){
            Object templateId = null;
            String insertColumn = null;
            String mapColumn = null;
            String insertTable = null;
            ArrayList colList = dataRow.getDataColumns();
            // If several columns of a kind exist, the last one wins; the referenced column gives
            // the template id, mapping column and table, and the plain column gives where values
            // go.
            for(int k=0;k<colList.size();k++){
                DataColumn dataColumn = (DataColumn)colList.get(k);
                if(dataColumn.getRefTableName() != null) {
                   templateId =  row.get(dataColumn.getRefColName());
                   mapColumn = dataColumn.getColumnName();
                   insertTable = dataColumn.getTableName();
                }else{
                    insertColumn = dataColumn.getColumnName();
                }
            }
            // There must be a referenced column whose source value is set, since templateId is
            // turned into a string here.
            MSPDeskUtil.getInstance().setUpdateTempRow(dobj, insertTable, Column.getColumn(insertTable,mapColumn), Column.getColumn(insertTable,insertColumn), templateId.toString(), insertValues);
        }
    }
    

}
