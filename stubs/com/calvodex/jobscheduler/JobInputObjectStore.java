// Stand-in for the help desk platform's job scheduler JobInputObjectStore: only the members this code calls.
package com.calvodex.jobscheduler;

/** Where a job's input objects are kept; nothing is kept beside the input here. */
public class JobInputObjectStore {
}
