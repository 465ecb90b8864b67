// Stand-in for the help desk platform's V3 validator of Entra ID (Azure) domains: only the members this code calls.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Checks an Entra ID domain's input as the base validator does. */
public class AzureDomainEntityValidator extends DefaultEntityValidator {

    public AzureDomainEntityValidator(Entity entity) {
        super(entity);
    }
}
