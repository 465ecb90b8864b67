// Stand-in for the help desk platform's V3 asset validator: only the members this code calls.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Checks an asset's input as the base validator does. */
public class AssetValidator extends DefaultEntityValidator {

    public AssetValidator(Entity entity) throws Exception {
        super(entity);
    }
}
