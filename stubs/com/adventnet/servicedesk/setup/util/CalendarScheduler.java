// Stand-in for the help desk platform's CalendarScheduler: only the members this code calls.
package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.HashMap;

/**
 * Periodic schedules of the task engine: Schedule, Periodic (TIME_PERIOD in hours) and the
 * schedule's Task_Input (EXECUTION_START_TIME 0 until it has run).
 */
public class CalendarScheduler {

    /**
     * Creates or updates the periodic schedule schedule_name, run every schedule_interval hours from
     * START_DATE with the task template taskTemplateName, and enables its task; scheduleDO holds the
     * schedule's stored Schedule, Task_Input and Periodic rows (or none).
     */
    public static void handleADScheduling(HashMap hash, DataObject scheduleDO) throws Exception {
        DataObject dataObject = (scheduleDO == null) ? DataAccess.constructDataObject() : scheduleDO;
        Row schedule = dataObject.getRow("Schedule");
        if (schedule == null) {
            schedule = new Row("Schedule");
            schedule.set("SCHEDULE_NAME", hash.get("schedule_name"));
            dataObject.addRow(schedule);
        }
        Row periodic = dataObject.getRow("Periodic");
        if (periodic == null) {
            periodic = new Row("Periodic");
            periodic.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
            dataObject.addRow(periodic);
        }
        periodic.set("TIME_PERIOD", ((Number) hash.get("schedule_interval")).longValue());
        periodic.set("START_DATE", hash.get("START_DATE"));
        periodic.set("UNIT_OF_TIME", "Hours");
        dataObject.updateRow(periodic);
        Row input = dataObject.getRow("Task_Input");
        if (input == null) {
            input = new Row("Task_Input");
            input.set("SCHEDULE_ID", schedule.get("SCHEDULE_ID"));
            input.set("EXECUTION_START_TIME", new Timestamp(0));
            dataObject.addRow(input);
        }
        input.set("TASK_NAME", hash.get("taskTemplateName"));
        input.set("SCHEDULE_TIME", (Timestamp) hash.get("START_DATE"));
        input.set("ADMIN_STATUS", 3L);
        dataObject.updateRow(input);
        DataAccess.update(dataObject);
    }
}
