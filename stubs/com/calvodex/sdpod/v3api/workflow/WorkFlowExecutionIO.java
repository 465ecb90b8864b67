// Stand-in for the help desk platform's workflow engine WorkFlowExecutionIO: only the members this code calls.
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.entity.Entity;

/** The record a workflow runs on: its entity and id. */
public class WorkFlowExecutionIO {
    private final Entity entity;
    private final Long entityId;

    public WorkFlowExecutionIO(Entity entity, Long entityId) {
        this.entity = entity;
        this.entityId = entityId;
    }

    public Entity getEntity() {
        return entity;
    }

    public Long getEntityId() {
        return entityId;
    }
}
