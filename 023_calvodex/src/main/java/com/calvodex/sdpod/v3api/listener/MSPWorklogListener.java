/*
 * After the base worklog listener runs, keeps billing data in step with worklogs whose parent
 * entity is a request, using MSPBillingUtil for both consumed units and worklog metadata. An add
 * applies the new worklog and a delete removes the old one. An update removes the old worklog's
 * contribution before applying the new one. For updates, the new bean is taken from the request's
 * "newBean" transient value when MSPWorklogTransformer has stored one.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.bean.WorklogBean;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

public class MSPWorklogListener extends WorklogListener {
	
	private static final Logger LOGGER = Logger.getLogger(MSPWorklogListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// Base handling runs first, and all billing changes below come after it.
		super.afterDBEvent(event);
		
		NavigationInfo navigationInfo = event.getNavigationInfo();
		String parentEntityName = navigationInfo.getParentEntity().getName();
		
		// Worklogs under any other parent entity get no billing changes here.
		if("request".equals(parentEntityName)){
			Long requestId = navigationInfo.getParentId();
			MSPWorklogBean worklogNewBean = (MSPWorklogBean) (Object) event.new_beanobj;
			MSPWorklogBean worklogOldBean = (MSPWorklogBean) (Object) event.old_ro_beanobj;
			
			if(event.getType().equals(EventType.ADD)) {
				MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklogNewBean, true);
				MSPBillingUtil.getInstance().addOrRemoveWorklogMetaData(requestId, worklogNewBean, true);
			}
			else if(event.getType().equals(EventType.UPDATE)) {
				APIRequest apiRequest = APIContext.getAPIRequest();
				// The transformer stores this clone before its own base transform, so it is
				// preferred to the event's new bean.
				if(apiRequest.getTransientValue("newBean") != null){
					worklogNewBean = (MSPWorklogBean) apiRequest.getTransientValue("newBean");
				}
				
				// Removing the old values before adding the new ones makes an update net out to
				// the difference between the two worklogs.
				MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklogOldBean, false);
				MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklogNewBean, true);
				
				MSPBillingUtil.getInstance().addOrRemoveWorklogMetaData(requestId, worklogOldBean, false);
				MSPBillingUtil.getInstance().addOrRemoveWorklogMetaData(requestId, worklogNewBean, true);
			}
			else if(event.getType().equals(EventType.DELETE)) {
				MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklogOldBean, false);
				MSPBillingUtil.getInstance().addOrRemoveWorklogMetaData(requestId, worklogOldBean, false);
			}
		}
		
	}
	
	/**
	 * Only the billable flag counts as a billability change; the result is true exactly when the
	 * old and new flags differ.
	 */
	protected boolean getIsWorklogBillabilityChanged(WorklogBean oldBean, WorklogBean newBean) throws Exception {
		
		MSPWorklogBean mspOldBean = (MSPWorklogBean) oldBean;
		MSPWorklogBean mspNewBean = (MSPWorklogBean) newBean;
	
		if(!mspOldBean.isBillable().equals(mspNewBean.isBillable())) {
			return true;
		}
		
		return false;
	}
	
}
