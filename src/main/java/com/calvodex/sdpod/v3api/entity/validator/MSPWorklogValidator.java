/*
 * Checks the worklog billable flag before running the parent's field validation. A missing
 * is_billable is filled with the configured default, and changes to it are rejected for users who
 * are not allowed to modify the field.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorklogBean;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.Map;
import java.util.logging.Logger;

public class MSPWorklogValidator extends WorklogValidator {

	private static final Logger LOGGER = Logger.getLogger(MSPWorklogValidator.class.getName());

	public MSPWorklogValidator(Entity entity) {
		super(entity);
	}

	@Override
	public boolean doFieldValidation(Map<String, FieldDiff> diff, APIRequest apiRequest, EntityBeanObject currentBean) throws Exception {
		MSPWorklogBean mspBean = (MSPWorklogBean)currentBean;
		// The default is billable unless the WorkLog DefaultNonBillable setting is true.
		Boolean isBillableDefVal = true;
		//if worklog/DefaultNonBillable is true then worklog/DefaultBillable will be false 
		if(ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("WorkLog", "DefaultNonBillable")) {
			isBillableDefVal = false;
		}
		if(mspBean.isBillable() == null) {
			mspBean.setIsBillalble(isBillableDefVal);
		}
		else if(!MSPDeskUtil.getInstance().canModifyIsBillableWorkLogField() && (((diff == null && !isBillableDefVal.equals(mspBean.isBillable())) || ((diff != null) && diff.containsKey("is_billable"))))) {
			throw new SDPAPIException("sdp.msp.worklog.isbillable.restriction", 4014);
		}

		return super.doFieldValidation(diff, apiRequest, currentBean);
	}

}
