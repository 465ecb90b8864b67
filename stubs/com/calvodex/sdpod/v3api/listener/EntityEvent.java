// Stand-in for the help desk platform's V3 API EntityEvent: only the members this code calls.
package com.calvodex.sdpod.v3api.listener;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/** An entity written to the database: its entity, the operation, the call, and the beans after and before. */
public class EntityEvent {
    private final Entity entity;
    private final EntityOperation type;
    public final APIRequest request;
    public final EntityBeanObject new_beanobj;
    public final EntityBeanObject old_ro_beanobj;

    public EntityEvent(Entity entity, EntityOperation type, APIRequest request, EntityBeanObject newBean, EntityBeanObject oldBean) {
        this.entity = entity;
        this.type = type;
        this.request = request;
        this.new_beanobj = newBean;
        this.old_ro_beanobj = oldBean;
    }

    public Entity getEntity() {
        return entity;
    }

    /** Where the entity was written: its parent (a request's worklog) or none. */
    public com.calvodex.sdpod.v3api.handler.NavigationInfo getNavigationInfo() {
        return request.navigationInfo;
    }

    public EventType getType() {
        return EventType.valueOf(type.name());
    }
}
