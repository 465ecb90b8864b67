// Stand-in for the help desk platform's V3 handler of attachments: only what its calls need.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.SelectQuery;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/** Attachments (SDeskAttachment), listed under the entity they belong to; the account API util narrows a list to global ones or not. */
public class AttachmentHandler extends DefaultEntityHandler {
    private static final Logger LOGGER = Logger.getLogger(AttachmentHandler.class.getName());

    public AttachmentHandler(Entity entity) {
        super(entity);
    }

    public void applyEntityScope(SelectQuery query) {
        try {
            AccountAPIUtil.getInstance().getModifiedGlobalAttachmentQuery(query, APIContext.getAPIRequest());
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot scope the attachments", e);
            throw new IllegalStateException(e);
        }
    }
}
