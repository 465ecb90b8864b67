// Stand-in for the help desk platform's V3 handler of worklogs: only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.util.HashMap;
import java.util.Map;

/**
 * Worklogs (ChargesTable), handled by the framework. An add or update is first checked by the
 * worklog util (validateV3WorkLogOperation, with the operation, the worklog's id and the entity
 * it is added under); a new worklog is created now (CREATEDTIME), with the row that records who
 * last changed its billing status (WorklogBillingStatus).
 */
public class WorklogHandler extends DefaultEntityHandler {

    public WorklogHandler(Entity entity) {
        super(entity);
    }

    public APIResult handleOperation(APIRequest request) throws Exception {
        if (request.convenienceOperationName == null && (request.operation == EntityOperation.ADD || request.operation == EntityOperation.UPDATE)) {
            SDPAPIForm form = new SDPAPIForm();
            form.setOperationName(request.operation == EntityOperation.ADD ? "add" : "update");
            form.setEntityID(request.entityId);
            Map<String, Object> input = new HashMap<>();
            if (request.navigationInfo.getParentEntity() != null) {
                input.put("associatedEntity", request.navigationInfo.getParentEntity().getName());
                input.put(request.navigationInfo.getParentEntity().getName(), request.navigationInfo.getParentId());
            }
            form.addEntityInputMap(input);
            WorkLogUtil.getInstance().validateV3WorkLogOperation(form);
        }
        return super.handleOperation(request);
    }

    protected void beforeDBAddOperations(DataObject dataObject, APIRequest request) throws Exception {
        Row row = dataObject.getRow("ChargesTable");
        if (row != null && row.get("CREATEDTIME") == null) {
            row.set("CREATEDTIME", System.currentTimeMillis());
        }
        if (row != null) {
            Row billingStatus = new Row("WorklogBillingStatus");
            billingStatus.set("CHARGEID", row.get("CHARGEID"));
            dataObject.addRow(billingStatus);
        }
    }
}
