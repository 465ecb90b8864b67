// Stand-in for the framework's task Scheduler: only the members this code calls.
package com.adventnet.taskengine;

/** The task engine is not part of this program; the scheduler is only held and handed on. */
public class Scheduler {
}
