// Stand-in for the help desk platform's CalendarScheduler: only the members this code calls.
package com.adventnet.servicedesk.setup.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Properties;

/**
 * Schedules a workflow on a calendar: a row of CalendarSchedule (name, workflow, type, the time it
 * runs). The task engine that runs it is not part of this program.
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
}
