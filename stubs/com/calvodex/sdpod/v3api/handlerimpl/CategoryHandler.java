// Stand-in for the help desk platform's V3 handler of categories: only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Categories (CategoryDefinition), handled by the framework. */
public class CategoryHandler extends DefaultEntityHandler {

    public CategoryHandler(Entity entity) {
        super(entity);
    }
}
