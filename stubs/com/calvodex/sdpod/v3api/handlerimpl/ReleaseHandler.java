// Stand-in for the help desk platform's V3 handler of releases (handlerimpl): only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/** The release handler the MSP release handler extends: the framework's work for releases, no rule of its own. */
public class ReleaseHandler extends DefaultEntityHandler {

    public ReleaseHandler(Entity entity) throws Exception {
        super(entity);
    }
}
