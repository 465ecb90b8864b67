// Stand-in for the help desk platform's V3 API EntityBeanObject: only the members this code calls.
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * The JSON of one entity (its fields by name, "id" as text). The bean of a user (user,
 * technician, orguser) is a UserBean; an entity whose conf names a "bean" class gets one of
 * that class. The fields that the caller's input gave are remembered (isUserGivenField).
 */
public class EntityBeanObject extends JSONObject {
    private static final java.util.List<String> USER_ENTITIES = java.util.Arrays.asList("user", "technician", "orguser");
    private transient Entity entity;
    private boolean partialObject;
    private final Set<String> userGivenFields = new HashSet<>();

    protected EntityBeanObject() {
    }

    public static EntityBeanObject getNewBeanObject(Entity entity) {
        EntityBeanObject bean;
        if (entity != null && USER_ENTITIES.contains(entity.getName())) {
            bean = new UserBean();
        } else if (entity != null && entity.getBeanClassName() != null) {
            try {
                bean = (EntityBeanObject) Class.forName(entity.getBeanClassName()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make the bean of " + entity.getName(), e);
            }
        } else {
            bean = new EntityBeanObject();
        }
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

    /** A copy of the bean (the same class and entity) whose keys can change without changing this one. */
    public Object clone() {
        EntityBeanObject copy = getNewBeanObject(entity, this);
        copy.partialObject = partialObject;
        copy.userGivenFields.addAll(userGivenFields);
        return copy;
    }

    public Entity getEntity() {
        return entity;
    }

    public String getEntityOrRelationName() {
        return (entity == null) ? null : entity.getName();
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

    /** The value of a reference field as a bean of the entity it refers to. */
    public EntityBeanObject getEntityBeanObject(String key) {
        Object value = get(key);
        if (value instanceof EntityBeanObject) {
            return (EntityBeanObject) value;
        }
        Field field = (entity == null) ? null : entity.getField(key);
        return getNewBeanObject((field == null) ? null : field.getRefEntity(), (JSONObject) value);
    }

    public void setUserGivenFields(Set<String> fields) {
        userGivenFields.clear();
        userGivenFields.addAll(fields);
    }

    /** Whether the caller's input gave the field (even as null). */
    public boolean isUserGivenField(String key) {
        return userGivenFields.contains(key);
    }

    /** The referred id of a reference field ({id}), or null. */
    protected Long getRefId(String key) {
        JSONObject ref = optJSONObject(key);
        return (ref == null || !ref.has("id") || ref.isNull("id")) ? null : Long.valueOf(ref.get("id").toString());
    }

    /** Sets a reference field to {id}, or JSON null for a null id. */
    protected void setRefId(String key, Long id) {
        put(key, (id == null) ? JSONObject.NULL : new JSONObject().put("id", String.valueOf(id)));
    }
}
