// Stand-in for the help desk platform's V3 API UserBean: only the members this code calls.
package com.calvodex.sdpod.v3api.bean;

/** The bean of a user. */
public class UserBean extends EntityBeanObject {
}
