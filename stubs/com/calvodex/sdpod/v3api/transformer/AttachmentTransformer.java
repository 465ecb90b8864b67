// Stand-in for the help desk platform's V3 transformer of attachments: only the members this code calls.
package com.calvodex.sdpod.v3api.transformer;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.EntityTransformer;

/** The answers of attachments, as the framework makes them. */
public class AttachmentTransformer extends EntityTransformer {

    public AttachmentTransformer(Entity entity) {
        super(entity);
    }
}
