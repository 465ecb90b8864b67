// Stand-in for the help desk platform's V3 handler of solutions: only what customer-portal calls need.
package com.calvodex.servicedesk.v3api.handler;

import com.adventnet.servicedesk.kbase.util.MSPSolutionUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.handler.DefaultEntityHandler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Solutions; a customer-portal call (transient customer_portal_call) lists the public ones only.
 * The solution util of the key SOLUTION_UTIL (conf/util-classes.conf) answers a solution's summary
 * (sub-operation summary) and, the MSP's, keeps super user groups out of a solution's input.
 */
public class SolutionHandler extends DefaultEntityHandler {

    private static SolutionUtil solutionUtil() throws Exception {
        return (SolutionUtil) ServiceDeskUtil.getUtilClassInstance("SOLUTION_UTIL", new SolutionUtil());
    }

    protected EntityBeanObject copyJSONObjectToEntityBeanAPIBased(APIRequest apiRequest, JSONObject json) throws Exception {
        EntityBeanObject bean = super.copyJSONObjectToEntityBeanAPIBased(apiRequest, json);
        if (solutionUtil() instanceof MSPSolutionUtil) {
            ((MSPSolutionUtil) solutionUtil()).removeSuperGroupsFromJson(bean);
        }
        return bean;
    }

    protected JSONObject handleConvenienceOperation(APIRequest request) throws Exception {
        if ("summary".equals(request.convenienceOperationName)) {
            return new JSONObject().put("summary", solutionUtil().getSummaryJson(request));
        }
        return super.handleConvenienceOperation(request);
    }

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
