// Stand-in for the help desk platform's V3 handler of Entra ID (Azure) domains: only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Entra ID domains (AzureDomain): the framework's work. */
public class AzureDomainEntityHandler extends DefaultEntityHandler {

    public AzureDomainEntityHandler(Entity entity) {
        super(entity);
    }
}
