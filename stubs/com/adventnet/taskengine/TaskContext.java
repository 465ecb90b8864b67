// Stand-in for the framework's task engine TaskContext: only the members this code calls.
package com.adventnet.taskengine;

/** The context the task engine hands a task it runs: the input (user object) the task was scheduled with. */
public class TaskContext {
    private Object userObject;

    public TaskContext() {
    }

    public TaskContext(Object userObject) {
        this.userObject = userObject;
    }

    public Object getUserObject() {
        return userObject;
    }
}
