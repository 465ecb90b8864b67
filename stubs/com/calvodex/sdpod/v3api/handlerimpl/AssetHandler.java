// Stand-in for the help desk platform's V3 asset handler: only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Assets (Resources): the framework's work, its hooks (allowed values, metadata, operations) as the base handler has them. */
public class AssetHandler extends DefaultEntityHandler {

    public AssetHandler(Entity entity) {
        super(entity);
    }
}
