// Stand-in for the help desk platform's V3 handler of solutions: only what customer-portal calls need.
package com.calvodex.servicedesk.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.DefaultEntityHandler;

import java.util.ArrayList;
import java.util.List;

/** Solutions; a customer-portal call (transient customer_portal_call) lists the public ones only. */
public class SolutionHandler extends DefaultEntityHandler {

    protected List<EntityBeanObject> filterList(APIRequest request, List<EntityBeanObject> beans) {
        if (!Boolean.TRUE.equals(request.getTransientValue("customer_portal_call"))) {
            return beans;
        }
        List<EntityBeanObject> visible = new ArrayList<>();
        for (EntityBeanObject bean : beans) {
            if (bean.optBoolean("is_public", false)) {
                visible.add(bean);
            }
        }
        return visible;
    }
}
