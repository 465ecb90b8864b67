package com.calvodex.sdpod.v3api.utils.workorder;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;

import org.json.JSONObject;

/** Request updates through the V3 layer, as the given user. */
public class MSPWorkOrderUpdateAPIUtil {

	private static MSPWorkOrderUpdateAPIUtil util = null;

	public static synchronized MSPWorkOrderUpdateAPIUtil getInstance() {
		if (util == null) {
			util = new MSPWorkOrderUpdateAPIUtil();
		}
		return util;
	}

	/**
	 * Sets the request's status (with the bean's fields of the request entity) by an internal V3
	 * update; the answer's "operation_status" is the update's final status (SUCCESS or FAILED).
	 */
	public JSONObject updateStatusForRequest(Long workOrderId, Long userId, Long statusId, WorkOrder woBean, Boolean isInternal, HashMap transientObj,
			MSPWorkOrderAPIUtil.INTERNAL_OPERATIONS operation) throws Exception {
		Entity entity = Entity.getByName("request");
		JSONObject input = new JSONObject();
		for (String key : woBean.keySet()) {
			if (entity.getField(key) != null) {
				input.put(key, woBean.get(key));
			}
		}
		input.put("status", new JSONObject().put("id", String.valueOf(statusId)));
		APIRequest call = SDPAPIUtil.invokeAPICall("request", workOrderId, EntityOperation.UPDATE, input, null, null, Boolean.TRUE.equals(isInternal), userId, true, transientObj);
		return new JSONObject().put("operation_status", call.er.getFinalStatus().name());
	}
}
