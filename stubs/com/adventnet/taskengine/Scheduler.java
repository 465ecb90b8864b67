// Stand-in for the framework's task Scheduler: only the members this code calls.
package com.adventnet.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * The task engine is not part of this program: it runs no task on its own (conf/task-engine.conf
 * names the task classes of the templates; examples/ do the engine's part). It knows the scheduled
 * task instances: the Task_Input rows of a schedule and template (ADMIN_STATUS 3 is enabled).
 */
public class Scheduler {

    /** The Task_Input rows of the schedule run with the template. */
    public Collection getAllTaskInput(String scheduleName, String templateName) throws Exception {
        Collection<Row> inputs = new ArrayList<>();
        Long scheduleId = PersistenceUtil.getIDByNameForSchedule(scheduleName);
        if (scheduleId != null) {
            Criteria criteria = new Criteria(Column.getColumn("Task_Input", "SCHEDULE_ID"), scheduleId, Criteria.EQUAL)
                    .and(new Criteria(Column.getColumn("Task_Input", "TASK_NAME"), templateName, Criteria.EQUAL));
            Iterator rows = DataAccess.get("Task_Input", criteria).getRows("Task_Input");
            while (rows.hasNext()) {
                inputs.add((Row) rows.next());
            }
        }
        return inputs;
    }

    /** The ADMIN_STATUS of the schedule's task (3 enabled, 4 suspended), -1 when it has none. */
    public int getScheduledTaskAdminStatus(String scheduleName, String templateName) throws Exception {
        Collection inputs = getAllTaskInput(scheduleName, templateName);
        return inputs.isEmpty() ? -1 : ((Row) inputs.iterator().next()).getLong("ADMIN_STATUS").intValue();
    }

    /**
     * Schedules the task with the schedule of the name: the Task_Input row of the given
     * DataObject gets the schedule, the task name and ADMIN_STATUS 3 (enabled) and is added. The
     * task engine's pool and delays are not used here. Answers the stored task input.
     */
    public com.adventnet.persistence.DataObject scheduleTask(String scheduleName, String taskName, com.adventnet.persistence.DataObject taskInput, int adminStatus, int delay, int retries, String poolName) throws Exception {
        Row input = taskInput.getRow("Task_Input");
        input.set("SCHEDULE_ID", PersistenceUtil.getIDByNameForSchedule(scheduleName));
        input.set("TASK_NAME", taskName);
        input.set("ADMIN_STATUS", 3L);
        return DataAccess.add(taskInput);
    }

    /** Sets the ADMIN_STATUS of the task instance (Task_Input), e.g. 4 to suspend it. */
    public void setTaskInputAdminStatus(Long instanceId, int adminStatus) throws Exception {
        com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("Task_Input");
        query.setCriteria(new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), instanceId, Criteria.EQUAL));
        query.setUpdateColumn("ADMIN_STATUS", adminStatus);
        DataAccess.update(query);
    }
}
