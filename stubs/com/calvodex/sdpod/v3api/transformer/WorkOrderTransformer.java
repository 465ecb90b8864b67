// Stand-in for the help desk platform's V3 request transformer: only the members this code calls.
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

/** Changes each request before it is answered; the platform's part leaves it as it is. */
public class WorkOrderTransformer extends EntityTransformer {

    public WorkOrderTransformer(Entity entity) {
        super(entity);
    }
}
