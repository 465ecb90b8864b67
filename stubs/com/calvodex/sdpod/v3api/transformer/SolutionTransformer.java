// Stand-in for the help desk platform's V3 transformer of solutions: only the members this code calls.
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

/** The answers of solutions, as the framework makes them (user_group_mapping: the groups, each {id, name}). */
public class SolutionTransformer extends EntityTransformer {

    public SolutionTransformer(Entity entity) {
        super(entity);
    }
}
