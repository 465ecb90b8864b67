// Stand-in for the help desk platform's job scheduler JobQueue: only the members this code calls.
package com.calvodex.jobscheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * The queue of one-time jobs. The job scheduler that runs them (and the script executor a job
 * names) is not rebuilt: a queued job is kept here (QUEUED, oldest first) and logged.
 */
public class JobQueue {
    private static final Logger LOGGER = Logger.getLogger(JobQueue.class.getName());
    public static final List<JobInput> QUEUED = Collections.synchronizedList(new ArrayList<>());

    public static void addOneTimeJobToQueue(JobInput input, JobInputObjectStore store, JobExecutorEnum executor) {
        QUEUED.add(input);
        LOGGER.info("Job queued (" + executor + "): " + input.getInput());
    }
}
