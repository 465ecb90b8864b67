/*
 * Adds an account filter to notification template searches under an MSP license. Module,
 * notification type and work order id are read from transient values on the current API request.
 * The account comes from the work order when an id is present, otherwise from the thread's
 * account. The filter applies only to request-module notification types listed in NOTIFYLIST.
 */
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.setup.action.MSPDefaultConfigAction;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPNotificationTemplateHandler extends NotificationTemplateHandler {

	public MSPNotificationTemplateHandler(Entity entity) {
		super(entity);
	}
	
	private static Logger logger = Logger.getLogger(MSPNotificationTemplateHandler.class.getName());
	
	
	@Override
	protected Criteria getSearchCriteria(ListInfo input,SelectQuery query) throws Exception {
		Criteria cri =super.getSearchCriteria(input,query);
		if(ServiceDeskUtil.getInstance().isMSPLicense()) {
			APIRequest req = APIContext.getAPIRequest();
			String module = (String) req.getTransientValue("module");
			String notifyType = (String) req.getTransientValue("notifyType");
			Long woID = (Long) req.getTransientValue("woID");
			// A present work order id takes precedence over the thread's account id.
			Long accountId = woID != null ? MSPDeskUtil.getInstance().getWOAccountId(woID) : MSPThreadLocal.getAccountId();
			JSONObject inputData = input.getListInfo();
			ArrayList accBasedNotificationsTypes = new ArrayList(Arrays.asList(MSPDefaultConfigAction.NOTIFYLIST.toArray()));
			// All four conditions must hold; a missing list info, a missing type, another module
			// or an unlisted type leaves the parent's criteria unchanged.
			if ((inputData != null) && (notifyType != null) && ("request".equals(module)) && accBasedNotificationsTypes.contains(notifyType)) {
			    logger.log(Level.INFO, " Account ID {0} For getting account based notification Template", accountId);
			    // The account criteria are ANDed onto the parent's criteria, or used alone when
			    // the parent returned none.
			    Criteria accCrit = new Criteria(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"), accountId, Criteria.EQUAL,false);
			    cri = (cri == null) ? accCrit : cri.and(accCrit);
			}	
		}	
		return cri;
	}
}
