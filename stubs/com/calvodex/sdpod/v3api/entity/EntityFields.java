// Stand-in for the help desk platform's V3 API EntityFields: only the members this code calls.
package com.calvodex.sdpod.v3api.entity;

public class EntityFields {
    /** The field of the entity, or null (also for no entity). */
    public static Field getFieldByName(Entity entity, String fieldName) {
        return (entity == null) ? null : entity.getField(fieldName);
    }
}
