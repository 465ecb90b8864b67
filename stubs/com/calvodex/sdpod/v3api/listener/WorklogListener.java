// Stand-in for the help desk platform's V3 worklog listener: only the members this code calls.
package com.calvodex.sdpod.v3api.listener;

/**
 * Hears the worklogs written through the V3 API (conf/v3-entities.json "listener" of worklog).
 * The platform's own reactions (notifications, history) are not part of this program.
 */
public class WorklogListener {

    public void afterDBEvent(EntityEvent event) throws Exception {
    }
}
