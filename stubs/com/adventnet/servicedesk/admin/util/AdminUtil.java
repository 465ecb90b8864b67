// Stand-in for the help desk platform's AdminUtil: only the members this code calls.
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;

/** Schedules of the task engine by task template: the Task_Input rows of the template (ADMIN_STATUS 3 enabled, 4 suspended). */
public class AdminUtil {
    private static AdminUtil instance = null;

    public static synchronized AdminUtil getInstance() {
        if (instance == null) {
            instance = new AdminUtil();
        }
        return instance;
    }

    public boolean isScheduleEnabled(String taskTemplateName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("Task_Input", "TASK_NAME"), taskTemplateName, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("Task_Input", "ADMIN_STATUS"), 3, Criteria.EQUAL));
        return !DataAccess.get("Task_Input", criteria).isEmpty();
    }

    public void suspendTask(String taskTemplateName) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("Task_Input");
        query.setCriteria(new Criteria(Column.getColumn("Task_Input", "TASK_NAME"), taskTemplateName, Criteria.EQUAL));
        query.setUpdateColumn("ADMIN_STATUS", 4);
        DataAccess.update(query);
    }

    /** Enables the template's scheduled task again. */
    public void resumeTask(String taskTemplateName, Object scheduleName, Object userObject) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("Task_Input");
        query.setCriteria(new Criteria(Column.getColumn("Task_Input", "TASK_NAME"), taskTemplateName, Criteria.EQUAL));
        query.setUpdateColumn("ADMIN_STATUS", 3);
        DataAccess.update(query);
    }

    // ---- members of 009_com ----

    /** The task engine's scheduler. */
    public com.adventnet.taskengine.Scheduler getScheduler() {
        return new com.adventnet.taskengine.Scheduler();
    }

    /** The scheduled instances of the task template (its Task_Input rows; ADMIN_STATUS as the platform's integer). */
    public com.adventnet.persistence.DataObject getExistingTask(String taskTemplateName) throws Exception {
        com.adventnet.persistence.DataObject tasks = DataAccess.get("Task_Input", new Criteria(Column.getColumn("Task_Input", "TASK_NAME"), taskTemplateName, Criteria.EQUAL));
        java.util.Iterator rows = tasks.getRows("Task_Input");
        while (rows.hasNext()) {
            com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) rows.next();
            if (row.get("ADMIN_STATUS") != null) {
                row.set("ADMIN_STATUS", ((Number) row.get("ADMIN_STATUS")).intValue());
            }
        }
        return tasks;
    }
}
