// Stand-in for the help desk platform's V3 handler of announcements: only what customer-portal calls need.
package com.calvodex.servicedesk.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.DefaultEntityHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Announcements. The filter currently_showing keeps those shown now (display_from and
 * display_to, epoch milliseconds, either open); a customer-portal call (transient
 * customer_portal_call) keeps those shown to requesters.
 */
public class AnnouncementHandler extends DefaultEntityHandler {

    protected List<EntityBeanObject> filterList(APIRequest request, List<EntityBeanObject> beans) {
        boolean current = "currently_showing".equals(request.inputData.listInfoObj.getFilterName());
        boolean portal = Boolean.TRUE.equals(request.getTransientValue("customer_portal_call"));
        List<EntityBeanObject> visible = new ArrayList<>();
        for (EntityBeanObject bean : beans) {
            if ((!current || isShowing(bean, System.currentTimeMillis())) && (!portal || bean.optBoolean("show_to_requester", false))) {
                visible.add(bean);
            }
        }
        return visible;
    }

    /** Shown at the time: from and to each open or around it. */
    public static boolean isShowing(EntityBeanObject bean, long time) {
        return (bean.isNull("display_from") || bean.getLong("display_from") <= time) && (bean.isNull("display_to") || bean.getLong("display_to") >= time);
    }
}
