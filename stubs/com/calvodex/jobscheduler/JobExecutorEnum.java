// Stand-in for the help desk platform's job scheduler JobExecutorEnum: only the members this code calls.
package com.calvodex.jobscheduler;

/** The kinds of job executor. */
public enum JobExecutorEnum {
    EXTERNAL_ACTION_JOB
}
