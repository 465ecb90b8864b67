/*
 * Hides the visibility_status field of an attachment fetched under a parent entity when that
 * parent's module lacks visibility statuses or the requesting user may not view restricted
 * attachments; without navigation info, the field is left as the base transform produced it.
 */
package com.calvodex.sdpod.v3api.transformer;

import com.adventnet.servicedesk.kbase.util.MSPAttachmentUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.ListInfo;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.Map;

public class MSPAttachmentTransformer extends AttachmentTransformer {

	public MSPAttachmentTransformer(Entity entity) {
		super(entity);
	}
	
	@Override
    public void transformEntityJSON(EntityBeanObject entityJSON, ListInfo listInfo, Map additionalInfo, NavigationInfo navInfo) throws Exception {
		super.transformEntityJSON(entityJSON, listInfo, additionalInfo, navInfo);
		if(navInfo != null){
			String entityName = navInfo.getParentEntity().getName();
			if(!MSPAttachmentUtil.getInstance().isVisibilityStatusAvailableModule(entityName) || !MSPAttachmentUtil.getInstance().canUserViewRestrictedAttachments(APIContext.getAPIRequest())){
				entityJSON.remove("visibility_status");
			}
		}
	}
}
