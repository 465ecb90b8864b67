/*
 * Adds ServiceTempAccMapping account mappings for catalog templates on top of the account-group
 * handler. handleOperation first runs the inherited flow with the configured DataRow. For rows
 * flagged IS_CATALOG_TEMPLATE it then runs the flow again with a copy aimed at
 * ServiceTempAccMapping. The inherited flow calls back into the create and update overrides here,
 * which add a mapping row with a null ACCOUNTID when the request's global checkbox parameter is
 * set and not "false". The request is read from the thread-local resource map under key "17", so
 * it is whichever wrapper the parent handler has installed at that moment.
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

public class ReqTemplateAccountDataHandler extends TemplateAccountGroupDataHandler {

    @Override
    protected void handleOperation(DataObject dobj, DataRow dataRow, Row row, String operation) throws Exception {
        super.handleOperation(dobj, dataRow, row, operation);
        boolean isServiceTemplate = (Boolean) row.get("IS_CATALOG_TEMPLATE");
        // Non-catalog templates stop after the first pass, and DefaultAccountTemplate
        // configurations get no second pass.
        if (isServiceTemplate) {
            if ("DefaultAccountTemplate".equals(dataRow.getTableName())) {
                return;
            }
            ArrayList dColumn = dataRow.getDataColumns();
            String forEach = dataRow.getForEach();
            String seperator = dataRow.getSeperator();
            String operationName = dataRow.getOperationName();
            String globalCheckBox = dataRow.getGlobalCheckBox();
            // The copy keeps every setting of the original except the table name.
            // DataRow.addColumn stamps each column with the row's table name, so the columns are
            // re-added rather than shared; the base update logic takes its target table from the
            // columns, and this makes it write to ServiceTempAccMapping.
            dataRow = new DataRow("ServiceTempAccMapping", forEach, seperator, operationName, globalCheckBox, dataRow.getAllAccountsColumn());
            for (int j = 0; j < dColumn.size(); j++) {
                DataColumn dataColumn = (DataColumn) dColumn.get(j);
                // Value columns and referenced columns are copied through their matching addColumn
                // overload, with empty-string defaults.
                if (dataColumn.getRefTableName() == null) {
                    dataRow.addColumn(dataColumn.getColumnName(), dataColumn.getColValue(), "");
                } else {
                    dataRow.addColumn(dataColumn.getColumnName(), dataColumn.getRefTableName(), dataColumn.getRefColName(), "");
                }
            }
            super.handleOperation(dobj, dataRow, row, operation);
        }
    }

    @Override
    protected void handleDOForCreate(DataObject dobj, DataRow dataRow, String[] insertValues, Row row) throws Exception {
        super.handleDOForCreate(dobj, dataRow, insertValues, row);
        String globalCheckBox = dataRow.getGlobalCheckBox();
        SDRequestWrapper req = (SDRequestWrapper) MSPThreadLocal.get().get("17");
        // When the checkbox is set, the base handler has already replaced the value list with the
        // bare separator. With a separator such as "," that yields no per-account rows, so this
        // null-ACCOUNTID row is the only mapping added for the template.
        if (dataRow.getTableName().equals("ServiceTempAccMapping") && req.getParameter(globalCheckBox) != null && !"false".equals(req.getParameter(globalCheckBox))) {
            Row mappingRow = new Row("ServiceTempAccMapping");
            mappingRow.set("TEMPLATEID", row.get("TEMPLATEID"));
            mappingRow.set("ACCOUNTID", null);
            dobj.addRow(mappingRow);
        }
    }

    @Override
    protected void handleDOForUpdate(DataObject dobj, DataRow dataRow, String[] insertValues, Row row) throws Exception {
        super.handleDOForUpdate(dobj, dataRow, insertValues, row);
        String globalCheckBox = dataRow.getGlobalCheckBox();
        SDRequestWrapper req = (SDRequestWrapper) MSPThreadLocal.get().get("17");
        String operation = dataRow.getOperationName();
        // Only configurations whose operation name contains "U" get the extra row. The template id
        // is read from the parent row through the first referenced column.
        if (dataRow.getTableName().equals("ServiceTempAccMapping") && operation != null && operation.contains("U")) {
            Object templateId = null;
            ArrayList colList = dataRow.getDataColumns();
            for (int k = 0; k < colList.size(); k++) {
                DataColumn dataColumn = (DataColumn) colList.get(k);
                if (dataColumn.getRefTableName() != null) {
                    templateId = row.get(dataColumn.getRefColName());
                    break;
                }
            }
            if (req.getParameter(globalCheckBox) != null && !"false".equals(req.getParameter(globalCheckBox))) {
                // The lookup reads stored rows, not dobj. The null-account row is added only when
                // the template has no null-account ServiceTempAccMapping row yet, so repeated updates
                // add no duplicates.
                Criteria criteria = new Criteria(Column.getColumn("ServiceTempAccMapping", "TEMPLATEID"), templateId, Criteria.EQUAL).and(new Criteria(Column.getColumn("ServiceTempAccMapping", "ACCOUNTID"), null, Criteria.EQUAL));
                DataObject defaultTemplatesDO = DataAccessUtil.getInstance().get("ServiceTempAccMapping", criteria);
                if (defaultTemplatesDO.isEmpty()) {
                    Row mappingRow = new Row("ServiceTempAccMapping");
                    mappingRow.set("TEMPLATEID", templateId);
                    mappingRow.set("ACCOUNTID", null);
                    dobj.addRow(mappingRow);
                }
            }
        } else {
            return;
        }
    }

}
