// Stand-in for the help desk platform's V3 API EntityBeanObject: only the members this code calls.
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONObject;

/** The JSON of one entity (its fields by name, "id" as text); the bean of a user (user, technician, orguser) is a UserBean. */
public class EntityBeanObject extends JSONObject {
    private static final java.util.List<String> USER_ENTITIES = java.util.Arrays.asList("user", "technician", "orguser");
    private transient Entity entity;
    private boolean partialObject;

    protected EntityBeanObject() {
    }

    public static EntityBeanObject getNewBeanObject(Entity entity) {
        EntityBeanObject bean = (entity != null && USER_ENTITIES.contains(entity.getName())) ? new UserBean() : new EntityBeanObject();
        bean.entity = entity;
        return bean;
    }

    /** A bean of the entity holding the values of json. */
    public static EntityBeanObject getNewBeanObject(Entity entity, JSONObject json) {
        EntityBeanObject bean = getNewBeanObject(entity);
        if (json != null) {
            for (String key : json.keySet()) {
                bean.put(key, json.get(key));
            }
        }
        return bean;
    }

    public Entity getEntity() {
        return entity;
    }

    public void setPartialObject(boolean partialObject) {
        this.partialObject = partialObject;
    }

    public boolean isPartialObject() {
        return partialObject;
    }

    public Long getId() {
        return (has("id") && !isNull("id")) ? Long.valueOf(get("id").toString()) : null;
    }

    public void setId(Long id) {
        put("id", String.valueOf(id));
    }
}
