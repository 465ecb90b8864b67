// Stand-in for the help desk platform's V3 handler of support groups: only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/** The support group entity (QueueDefinition): the framework's work; allowed values answer id and name. */
public class SupportGroupEntityHandler extends DefaultEntityHandler {

    public SupportGroupEntityHandler(Entity entity) {
        super(entity);
    }

    @Override
    protected String[] getFieldsForAllowedValues() {
        return new String[]{"id", "name"};
    }
}
