// Stand-in for the help desk platform's V3 handler of sites: only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Sites (SDOrganization), handled by the framework. */
public class SiteEntityHandler extends DefaultEntityHandler {

    public SiteEntityHandler(Entity entity) {
        super(entity);
    }
}
