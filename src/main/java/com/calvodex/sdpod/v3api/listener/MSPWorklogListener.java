/*
 * After a worklog is written, keeps the parent request and its billing figures in step, then
 * stamps who changed the worklog's billing status. For worklogs under a request, an add counts the
 * new worklog's units and metadata and a delete reverses the old one's. An update reverses the old
 * worklog and then counts the new one, and add and update also refresh the request's last update
 * time. The WorklogBillingStatus stamp applies whatever the parent entity is.
 */
package com.calvodex.sdpod.v3api.listener;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

public class MSPWorklogListener extends WorklogListener {

	private static final Logger LOGGER = Logger.getLogger(MSPWorklogListener.class.getName());

	@Override
	public void afterDBEvent(EntityEvent event) throws Exception {
		// The base listener's handling runs before any MSP billing work.
		super.afterDBEvent(event);

		NavigationInfo navigationInfo = event.getNavigationInfo();
		String parentEntityName = navigationInfo.getParentEntity().getName();
		MSPWorklogBean worklogNewBean = (MSPWorklogBean)event.new_beanobj;
		MSPWorklogBean worklogOldBean = (MSPWorklogBean)event.old_ro_beanobj;

		if ("request".equals(parentEntityName)) {

			Long requestId = navigationInfo.getParentId();

			if (event.getType().equals(EventType.ADD)) {

				WorkOrderUtil.getInstance().setLastUpdateTimeInDB(navigationInfo.getParentId(), WorkOrderUtil.WOAction.TECH_WORKLOG);
				MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklogNewBean, true);
				MSPBillingUtil.getInstance().addOrRemoveWorklogMetaData(requestId, worklogNewBean, true);

			} else if(event.getType().equals(EventType.UPDATE)) {

				APIRequest apiRequest = APIContext.getAPIRequest();
				// An update may carry a replacement bean stored on the API request under
				// "newBean"; when present it is used for billing and the status comparison below.
				if(apiRequest.getTransientValue("newBean") != null) {
					worklogNewBean = (MSPWorklogBean)apiRequest.getTransientValue("newBean");
				}

				WorkOrderUtil.getInstance().setLastUpdateTimeInDB(navigationInfo.getParentId(), WorkOrderUtil.WOAction.TECH_WORKLOG);
				// The old worklog's figures are removed before the new ones are added, so an edit
				// nets out to the difference between the two versions.
				MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklogOldBean, false);
				MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklogNewBean, true);
				MSPBillingUtil.getInstance().addOrRemoveWorklogMetaData(requestId, worklogOldBean, false);
				MSPBillingUtil.getInstance().addOrRemoveWorklogMetaData(requestId, worklogNewBean, true);

			} else if (event.getType().equals(EventType.DELETE)) {

				// Delete only reverses the old worklog's figures and, unlike add and update, does
				// not refresh the request's last update time.
				MSPBillingUtil.getInstance().addOrRemoveWorklogConsumedUnits(worklogOldBean, false);
				MSPBillingUtil.getInstance().addOrRemoveWorklogMetaData(requestId, worklogOldBean, false);
			}

		}
		// The stamp is written on every add, and on an update only when the billing status differs
		// between the old and new bean.
		if(event.getType().equals(EventType.ADD) || (event.getType().equals(EventType.UPDATE) && !worklogNewBean.getBillingStatus().equals(worklogOldBean.getBillingStatus()))) {
			UpdateQuery uquery = new UpdateQueryImpl("WorklogBillingStatus");
			Criteria criteria = new Criteria(Column.getColumn("WorklogBillingStatus", "CHARGEID"), worklogNewBean.getId(), Criteria.EQUAL);
			uquery.setCriteria(criteria);
			uquery.setUpdateColumn("UPDATEDBY", ServiceDeskUtil.getInstance().getUserId());
			ResourcesUtil.getInstance().update(uquery);
		}
	}
}
