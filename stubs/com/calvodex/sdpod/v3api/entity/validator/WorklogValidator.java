// Stand-in for the help desk platform's V3 validator of worklogs: only the members this code calls.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.entity.Entity;

/** Worklogs: the framework's checks of DefaultEntityValidator. */
public class WorklogValidator extends DefaultEntityValidator {

    public WorklogValidator(Entity entity) {
        super(entity);
    }
}
