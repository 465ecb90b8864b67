// Stand-in for the framework's task engine TaskExecutionException: only the members this code calls.
package com.adventnet.taskengine;

public class TaskExecutionException extends Exception {
    public TaskExecutionException(String message) {
        super(message);
    }
}
