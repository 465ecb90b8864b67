/*
 * Takes the accounts array out of the new topic group bean before the default reference-ID check
 * and puts it back afterwards, so that check never sees it; a null or empty accounts array is not
 * put back.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

public class TopicGroupValidator extends DefaultEntityValidator{

	public TopicGroupValidator(Entity entity) {
		super(entity);
	}
	
	@Override
	public void checkAndFillRefEntityIDs(EntityBeanObject oldBean, EntityBeanObject newBean , APIRequest apiRequest)
			throws Exception {
		JSONArray accArr = null;
		if(newBean.has("accounts") && !newBean.isNull("accounts")) {
			accArr = newBean.getJSONArray("accounts");
			newBean.remove("accounts");
		}
		super.checkAndFillRefEntityIDs(oldBean, newBean, apiRequest);
		if(accArr != null && !accArr.isEmpty()) {
			newBean.put("accounts", accArr);
		}
		}

}
