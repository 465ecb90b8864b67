// Stand-in for the framework's task engine TaskContext: only the members this code calls.
package com.adventnet.taskengine;

/** The context the task engine hands a task it runs. */
public class TaskContext {
}
