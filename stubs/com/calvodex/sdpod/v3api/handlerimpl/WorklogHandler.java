// Stand-in for the help desk platform's V3 handler of worklogs: only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Worklogs (ChargesTable), handled by the framework. */
public class WorklogHandler extends DefaultEntityHandler {

    public WorklogHandler(Entity entity) {
        super(entity);
    }
}
