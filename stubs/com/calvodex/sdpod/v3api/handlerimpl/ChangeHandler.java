// Stand-in for the help desk platform's V3 handler of changes (handlerimpl): only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The change handler the MSP change handler extends. Technicians reach every change; a requester
 * reaches a change of their own account (its "account" field) only, unless the call carries the
 * transient value skipAccountValidationForRequester.
 */
public class ChangeHandler extends DefaultEntityHandler {

    public ChangeHandler(Entity entity) throws Exception {
        super(entity);
    }

    @Override
    public boolean isAuthorized(AuthInfo authInfo, JSONArray userRoles, EntityBeanObject data, APIRequest apiRequest) throws Exception {
        if (data == null || ServiceDeskUtil.getInstance().isTechnicianCheck(apiRequest.userId) || Boolean.TRUE.equals(apiRequest.getTransientValue("skipAccountValidationForRequester"))) {
            return true;
        }
        JSONObject account = data.optJSONObject("account");
        Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(apiRequest.userId);
        return account != null && requesterAccount != null && requesterAccount.toString().equals(account.optString("id"));
    }
}
