// Stand-in for the help desk platform's V3 API WorklogBean: only the members this code calls.
package com.calvodex.sdpod.v3api.bean;

/** The bean of a worklog (its fields by name, as EntityBeanObject keeps them). */
public class WorklogBean extends EntityBeanObject {
}
