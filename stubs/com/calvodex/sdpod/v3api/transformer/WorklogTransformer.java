// Stand-in for the help desk platform's V3 transformer of worklogs: only the members this code calls.
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

/** Worklog answers, as the framework gives them. */
public class WorklogTransformer extends EntityTransformer {

    public WorklogTransformer(Entity entity) {
        super(entity);
    }
}
