// Stand-in for the help desk platform's V3 API EntityRuleValidator: only the members this code calls.
package com.calvodex.sdpod.v3api.rulevalidator;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/** Checks the fields that search criteria name against an entity. */
public class EntityRuleValidator {
    private final Entity entity;

    public EntityRuleValidator(Entity entity, Object options) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }

    /** The field of a search entry ("name", or "site.id" for the id of a referred site). */
    public Field getField(String fieldPath) {
        int dot = fieldPath.indexOf('.');
        return entity.getField(dot < 0 ? fieldPath : fieldPath.substring(0, dot));
    }
}
