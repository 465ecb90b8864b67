// Stand-in for the help desk platform's V3 API EntityDOHolder: only the members this code calls.
package com.calvodex.sdpod.v3api.workflow;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/** The values a rule is evaluated on: an entity's JSON. */
public class EntityDOHolder {
    private final Entity entity;
    private final JSONObject json;

    public EntityDOHolder(Entity entity, Object dataObject, JSONObject json) {
        this.entity = entity;
        this.json = json;
    }

    public Entity getEntity() {
        return entity;
    }

    public JSONObject getJSON() {
        return json;
    }
}
