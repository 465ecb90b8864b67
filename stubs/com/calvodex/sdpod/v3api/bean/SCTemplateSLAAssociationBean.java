// Stand-in for the help desk platform's V3 bean of a service template's SLA association: only the members this code calls.
package com.calvodex.sdpod.v3api.bean;

/** An SLA associated with a service template (is_default_sla: the template's default SLA). */
public class SCTemplateSLAAssociationBean extends EntityBeanObject {

    public Boolean getIsDefaultSla() {
        return has("is_default_sla") && !isNull("is_default_sla") && getBoolean("is_default_sla");
    }
}
