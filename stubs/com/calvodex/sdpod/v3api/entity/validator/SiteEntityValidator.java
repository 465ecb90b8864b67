// Stand-in for the help desk platform's V3 validator of sites: only the members this code calls.
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;

/**
 * Sites: a new site needs a name (4012). Where a build takes the account out of the base's
 * checks (removeAccountFromBean), the reference check only fills in the account's id.
 */
public class SiteEntityValidator extends DefaultEntityValidator {

    public SiteEntityValidator(Entity entity) {
        super(entity);
    }

    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        if (oldBean == null && (!newBean.has("name") || newBean.isNull("name"))) {
            throw new SDPAPIException("sdp.api.security.exception.value.notpresent", 4012, "name");
        }
    }

    protected boolean isCheckedElsewhere(Field field) throws Exception {
        return removeAccountFromBean() && "account".equals(field.getName());
    }

    public boolean removeAccountFromBean() throws Exception {
        return false;
    }
}
