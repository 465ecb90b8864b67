// Stand-in for the help desk platform's V3 API EntityTransformer: only the members this code calls.
package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;

/** Changes each bean of an entity before it is answered (conf "transformer"); the base leaves it as it is. */
public class EntityTransformer {
    protected final Entity entity;

    public EntityTransformer(Entity entity) {
        this.entity = entity;
    }

    public void transformEntityJSON(EntityBeanObject entityJson, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
    }
}
