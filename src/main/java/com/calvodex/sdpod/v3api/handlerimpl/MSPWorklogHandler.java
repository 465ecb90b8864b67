/*
 * isAuthorized answers false for any caller, roles, bean or request, without consulting the parent
 * worklog handler.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

public class MSPWorklogHandler extends WorklogHandler {

	public MSPWorklogHandler(Entity entity) {
		super(entity);
	}

	@Override
	public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
		return false;
	}	
}
