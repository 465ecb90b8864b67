// Stand-in for the help desk platform's CalendarScheduler: only the members this code calls.
package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Properties;

/**
 * Schedules a workflow on a calendar: a row of CalendarSchedule (name, workflow, type, the time it
 * runs); and periodic schedules of the task engine: Schedule, Periodic (TIME_PERIOD in hours) and
 * the schedule's Task_Input (EXECUTION_START_TIME 0 until it has run). The task engine that runs
 * them is not part of this program.
 */
public class CalendarScheduler {

    /** The time of day as the schedule properties give it: hours:minutes. */
    public static String getConvertedTime(Integer hour, Integer minute) {
        return String.format("%02d:%02d", hour, minute);
    }

    /**
     * Adds the schedule: scheduleName, workflowName, scheduleType, timeOfDay (hours:minutes),
     * dateOfMonth, monthOfYear (0 is January) and yearOfDecade (the year).
     */
    public void addSchedule(Properties props) throws Exception {
        String[] time = props.getProperty("timeOfDay").split(":");
        Calendar runTime = Calendar.getInstance();
        runTime.clear();
        runTime.set(Integer.parseInt(props.getProperty("yearOfDecade")), Integer.parseInt(props.getProperty("monthOfYear")),
                Integer.parseInt(props.getProperty("dateOfMonth")), Integer.parseInt(time[0]), Integer.parseInt(time[1]));
        Row row = new Row("CalendarSchedule");
        row.set("SCHEDULENAME", props.getProperty("scheduleName"));
        row.set("WORKFLOWNAME", props.getProperty("workflowName"));
        row.set("SCHEDULETYPE", props.getProperty("scheduleType"));
        row.set("RUNTIME", new Timestamp(runTime.getTimeInMillis()));
        WritableDataObject dataObject = new WritableDataObject();
        dataObject.addRow(row);
        DataAccess.add(dataObject);
    }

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

    /** Removes the schedule of the name with its task inputs and calendar. */
    public static void deleteSchedule(String scheduleName) throws Exception {
        Row schedule = DataAccess.get("Schedule", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("Schedule", "SCHEDULE_NAME"), scheduleName, com.adventnet.ds.query.Criteria.EQUAL)).getRow("Schedule");
        if (schedule != null) {
            for (String table : new String[]{"Task_Input", "Calendar", "Periodic", "Schedule"}) {
                DataAccess.delete(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(table, "SCHEDULE_ID"), schedule.get("SCHEDULE_ID"), com.adventnet.ds.query.Criteria.EQUAL));
            }
        }
    }
}
