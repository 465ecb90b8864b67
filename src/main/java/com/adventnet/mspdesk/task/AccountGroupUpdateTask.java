/*
 * Runs as a task-engine job that reprocesses account-group mappings after account groups are
 * edited. The task context carries a DataObject of AGUpdateDetails rows. For each row it switches
 * the thread to the initiating user, loads that user's credentials and runs the group's update
 * handling for three entity types. It then marks the row completed and saves it. Errors are logged
 * rather than rethrown, and the thread-local context is cleared once all rows are done.
 */
package com.adventnet.mspdesk.task;

import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AccountGroupUpdateTask implements Task {

    private static final Logger LOGGER = Logger.getLogger(AccountGroupUpdateTask.class.getName());

    @Override
    public void executeTask(TaskContext taskContext) throws TaskExecutionException {
        try {
            // The user object must be a DataObject; any other type throws ClassCastException,
            // which the catch below logs.
            DataObject agUpdateDetailsDO = (DataObject) taskContext.getUserObject();
            handleAccountGroupMappingDuringAGEdit(agUpdateDetailsDO);
        } catch (Exception ex) {
            // The failure is not passed back to the task engine. Rows saved before the failure
            // stay marked completed.
            LOGGER.log(Level.SEVERE, "Exception occurred while trying to modify account mapping during account group update", ex);
        } finally {
            // The initiator's context and credentials stay with this task, not with the thread
            MDHThreadLocal.clear();
        }
    }

    @Override
    public void stopTask() throws TaskExecutionException {
    }

    private void handleAccountGroupMappingDuringAGEdit(DataObject agUpdateDetailsDO) throws Exception {
        // Each name gets its own MSPAGMappingUtil instance, and all three are handled for every
        // row in this order.
        String[] entitiesNeedsUpdateDuringAccountRemoved = {"request_template", "category", "solution"};
        // An empty DataObject does no work and saves nothing.
        if (!agUpdateDetailsDO.isEmpty()) {
            Iterator<Row> iter = agUpdateDetailsDO.getRows("AGUpdateDetails");
            while (iter.hasNext()) {
                Row row = iter.next();
                Long userId = row.getLong("INITIATOR");
                // Run the update in the context of the user who initiated it
                MDHThreadLocal.setThreadLocal(1L, userId);
                ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
                sdUtil.loadTechCredentials(userId, String.valueOf(sdUtil.getLoginNameFor(userId)));
                for (String entityName : entitiesNeedsUpdateDuringAccountRemoved) {
                    MSPAGMappingUtil.getInstance(entityName).commonAccountGroupUpdateHandling(row.getLong("GROUPID"));
                }
                // The whole DataObject is saved after each row, so progress is kept row by row and
                // a later failure does not undo earlier rows.
                row.set("ISCOMPLETED", Boolean.TRUE);
                agUpdateDetailsDO.updateRow(row);
                ResourcesUtil.getInstance().update(agUpdateDetailsDO);
            }
        }
    }
}
