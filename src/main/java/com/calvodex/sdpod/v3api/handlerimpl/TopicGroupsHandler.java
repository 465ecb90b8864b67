/*
 * Controls access to topic groups and what lists show. Access is refused outside the SCP license,
 * and for callers who are neither the system user nor a technician after the parent's role check.
 * The group named Default group cannot be updated or deleted. Lists requested from the web client
 * exclude the row with TOPICGROUPID -1.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;

import org.json.JSONArray;

public class TopicGroupsHandler extends DefaultEntityHandler {
    public TopicGroupsHandler(Entity entity) {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        // The license check comes first, so outside SCP every request is refused before any role
        // check runs.
        if(!ServiceDeskUtil.isSCPLicense()) {
            return false;
        }
        if(!super.isAuthorized(info, definedRoles, eob, apiRequest)) {
            return false;
        }
        if(!ServiceDeskUtil.getInstance().isSystemUserInAPI() && !ServiceDeskUtil.getInstance().isTechnicianInAPIContext()) {
            return false;
        }
        //'Default Group' cannot be modified or deleted.
        if(apiRequest.operation == EntityOperation.UPDATE || apiRequest.operation == EntityOperation.DELETE) {
            String topicGroupName = apiRequest.authInfo.oldBean.getString("name");
            if("Default group".equalsIgnoreCase(topicGroupName)) {
                throw new SDPAPIException("sdp.msp.default.topicgroup.modify", 4007);
            }
        }

        return true;
    }

    @Override
    public void applyEntityScope(SelectQuery query) {
        super.applyEntityScope(query);
        APIRequest apiRequest = APIContext.getAPIRequest();
        // Only web client requests are filtered; the NOT_EQUAL criteria are merged with any
        // existing criteria rather than replacing them.
        if(apiRequest != null && apiRequest.isFromWebClient()) {
            Criteria def_criteria = new Criteria(Column.getColumn("KB_TopicGroup", "TOPICGROUPID"), -1, QueryConstants.NOT_EQUAL);
            Criteria crit = APIFrameworkUtil.mergeCriteria(query.getCriteria(), def_criteria);
            query.setCriteria(crit);
        }
    }

}
