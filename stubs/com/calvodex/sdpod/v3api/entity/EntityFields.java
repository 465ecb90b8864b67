// Stand-in for the help desk platform's V3 API EntityFields: only the members this code calls.
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;

/** The fields of an entity, in the order of its conf. */
public class EntityFields {

    public static List<Field> getFields(Entity entity) {
        return new ArrayList<>(entity.getFields().values());
    }

    /** The field of the entity, or null (also for no entity). */
    public static Field getFieldByName(Entity entity, String fieldName) {
        return (entity == null) ? null : entity.getField(fieldName);
    }
}
