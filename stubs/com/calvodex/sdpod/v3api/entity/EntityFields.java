// Stand-in for the help desk platform's V3 API EntityFields: only the members this code calls.
package com.calvodex.sdpod.v3api.entity;

import java.util.ArrayList;
import java.util.List;

/** The fields of an entity, in the order of its conf. */
public class EntityFields {

    public static List<Field> getFields(Entity entity) {
        return new ArrayList<>(entity.getFields().values());
    }

    /** The fields a list gives by default: those that are no collection. */
    public static List<Field> getPartialFields(Entity entity) {
        List<Field> fields = new ArrayList<>();
        for (Field field : entity.getFields().values()) {
            if (!field.isCollection()) {
                fields.add(field);
            }
        }
        return fields;
    }

    /** The field of the entity, or null (also for no entity). */
    public static Field getFieldByName(Entity entity, String fieldName) {
        return (entity == null) ? null : entity.getField(fieldName);
    }

    /** The (single) field of the entity that refers to the other entity, or null. */
    public static Field getRelationshipField(Entity entity, Entity referred) {
        for (Field field : entity.getFields().values()) {
            if (!field.isCollection() && field.getRefEntity() == referred) {
                return field;
            }
        }
        return null;
    }

    /** The collection field of the parent entity that holds the child entity (in a table keyed by the parent's id), or null. */
    public static Field getCollectionFieldFromParentEntity(Entity child, Entity parent) {
        for (Field field : parent.getFields().values()) {
            if (field.isCollection() && field.getRefEntity() == child && parent.getOtherTables().containsKey(field.getTableName())) {
                return field;
            }
        }
        return null;
    }
}
