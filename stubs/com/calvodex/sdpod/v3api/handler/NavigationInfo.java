// Stand-in for the help desk platform's V3 API NavigationInfo: only the members this code calls.
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.entity.Entity;

/** The parent of a nested V3 call (/parent/{id}/child); none for a top-level call. */
public class NavigationInfo {
    private final Entity parentEntity;
    private final Long parentId;

    public NavigationInfo(Entity parentEntity, Long parentId) {
        this.parentEntity = parentEntity;
        this.parentId = parentId;
    }

    public Entity getParentEntity() {
        return parentEntity;
    }

    /** The stored bean of the parent, or null for a top-level call. */
    public org.json.JSONObject getParentBean() throws Exception {
        return (parentEntity == null) ? null : DefaultEntityHandler.read(parentEntity, parentId);
    }

    public Long getParentId() {
        return parentId;
    }
}
