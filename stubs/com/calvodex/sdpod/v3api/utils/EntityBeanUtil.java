// Stand-in for the help desk platform's V3 API EntityBeanUtil: only the members this code calls.
package com.calvodex.sdpod.v3api.utils;

import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

/** Beans that only refer to an entity. */
public class EntityBeanUtil {

    /** A bean of the entity holding only its id. */
    public static EntityBeanObject getTempObject(String entityName, Long id) {
        EntityBeanObject bean = EntityBeanObject.getNewBeanObject(Entity.getByName(entityName));
        bean.setId(id);
        return bean;
    }
}
