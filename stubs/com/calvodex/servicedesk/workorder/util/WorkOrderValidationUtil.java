// Stand-in for the help desk platform's validation of request input: only the members this code calls.
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.message.MessageType;

import java.util.Map;

import org.json.JSONObject;

/**
 * Checks a request before it is written. validateAndPreProcess: an explicit null site is
 * refused (4001) and a site given by name gets its id. invokePreDBInputValidations: a requester
 * given by name is looked up (searchForUserWithName) and, when there is none, added as a new
 * user with the properties the request gives it (updatePropsForNewUserFromRequest).
 * getInstance() answers the class registered under WORKORDERVALIDATION_UTIL.
 */
public class WorkOrderValidationUtil {

    public static WorkOrderValidationUtil getInstance() throws Exception {
        WorkOrderValidationUtil util = (WorkOrderValidationUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERVALIDATION_UTIL", null);
        return (util == null) ? new WorkOrderValidationUtil() : util;
    }

    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        restrictSettingSiteIDorAccountIDToNull(newBean);
        setSiteIDBasedOnName(newBean);
    }

    public void invokePreDBInputValidations(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean, Map<String, FieldDiff> diff) throws SDPAPIException, Exception {
        JSONObject requester = woNewBean.optJSONObject("requester");
        if (requester == null || (requester.has("id") && !requester.isNull("id")) || !requester.has("name")) {
            return;
        }
        Long userId = searchForUserWithName(requester, woNewBean);
        if (userId == null) {
            JSONObject userJSON = updatePropsForNewUserFromRequest(woNewBean, new JSONObject(requester.toString()));
            APIRequest add = new APIRequest(Entity.getByName("user"), null, EntityOperation.ADD, null, new JSONObject().put("user", userJSON), request.userId);
            add.requestPolicy.skipAuthorization = true;
            APIServlet.invoke(add);
            if (add.er.getFinalStatus() != MessageType.SUCCESS) {
                throw new SDPAPIException(4001, "Cannot add the requester " + requester.get("name"));
            }
            userId = Long.valueOf(add.er.getResultJSON(EntityOperation.ADD).getJSONObject("user").getString("id"));
        }
        woNewBean.put("requester", new JSONObject().put("id", String.valueOf(userId)).put("name", requester.get("name")));
    }

    protected void restrictSettingSiteIDorAccountIDToNull(EntityBeanObject newBean) throws Exception {
        if (newBean.isUserGivenField("site") && newBean.isNull("site")) {
            throw new SDPAPIException("Setting Site to null is restricted", 4001, "site");
        }
    }

    /** A site given by name only gets the id of the site of that name. */
    protected void setSiteIDBasedOnName(EntityBeanObject newBean) throws Exception {
        JSONObject site = newBean.optJSONObject("site");
        if (site != null && !site.has("id") && site.has("name")) {
            SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
            query.addJoin(new Join("SDOrganization", "AccountSiteMapping", new String[]{"ORG_ID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
            query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
            query.setCriteria(new Criteria(Column.getColumn("SDOrganization", "NAME"), site.get("name"), Criteria.EQUAL));
            Row row = DataAccess.get(query).getRow("SDOrganization");
            if (row != null) {
                site.put("id", String.valueOf(row.get("ORG_ID")));
            }
        }
    }

    /** The user of the requester's name, or null. */
    protected Long searchForUserWithName(JSONObject requesterJSON, EntityBeanObject newBean) throws Exception {
        Row row = DataAccess.get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), requesterJSON.getString("name"), Criteria.EQUAL)).getRow("AaaUser");
        return (row == null) ? null : (Long) row.get("USER_ID");
    }

    /** The input of a requester added from a request: its name, in the base. */
    protected JSONObject updatePropsForNewUserFromRequest(EntityBeanObject newBean, JSONObject requesterJSON) throws Exception {
        return requesterJSON;
    }
}
