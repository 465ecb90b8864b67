// Stand-in for the framework's task engine Task: only the members this code calls.
package com.adventnet.taskengine;

/** A task the task engine runs: a class that a task template names. */
public interface Task {
    void executeTask(TaskContext taskContext) throws TaskExecutionException;

    void stopTask() throws TaskExecutionException;
}
