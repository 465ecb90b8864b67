// Stand-in for the help desk platform's V3 handler of assets: only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Assets (Resources), handled by the framework. */
public class AssetEntityHandler extends DefaultEntityHandler {

    public AssetEntityHandler(Entity entity) {
        super(entity);
    }
}
