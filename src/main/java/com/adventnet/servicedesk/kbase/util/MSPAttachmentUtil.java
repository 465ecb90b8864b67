package com.adventnet.servicedesk.kbase.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;

import java.util.Arrays;
import java.util.List;

/** Attachments of MSP modules: the modules whose attachments carry a visibility status, and who may see restricted ones (technicians and the system user). */
public class MSPAttachmentUtil {

	private static final List<String> VISIBILITY_STATUS_MODULES = Arrays.asList("request", "problem", "change");
	private static MSPAttachmentUtil mspAttachmentUtil = null;

	public static synchronized MSPAttachmentUtil getInstance() {
		if (mspAttachmentUtil == null) {
			mspAttachmentUtil = new MSPAttachmentUtil();
		}
		return mspAttachmentUtil;
	}

	public boolean isVisibilityStatusAvailableModule(String entityName) {
		return VISIBILITY_STATUS_MODULES.contains(entityName);
	}

	public boolean canUserViewRestrictedAttachments(APIRequest apiRequest) throws Exception {
		Long userId = (apiRequest == null) ? null : apiRequest.userId;
		return userId != null && (ServiceDeskUtil.getInstance().isTechnicianCheck(userId) || userId.equals(ServiceDeskUtil.getInstance().getSystemUser()));
	}

	/** Gives the uploaded attachments (SDeskAttachment by id) to the record of the module, each shown in the portal or not as the map says. */
	public void saveAttachments(String module, Long entityId, Object helpdeskId, java.util.HashMap<Long, Boolean> attachments, Object unused) throws Exception {
		for (java.util.Map.Entry<Long, Boolean> attachment : attachments.entrySet()) {
			com.adventnet.ds.query.UpdateQuery query = new com.adventnet.ds.query.UpdateQueryImpl("SDeskAttachment");
			query.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachment.getKey(), com.adventnet.ds.query.Criteria.EQUAL));
			query.setUpdateColumn("MODULE", module);
			query.setUpdateColumn("MODULEID", entityId);
			query.setUpdateColumn("DISPLAYINPORTAL", Boolean.TRUE.equals(attachment.getValue()));
			com.adventnet.persistence.DataAccess.update(query);
		}
	}
}
