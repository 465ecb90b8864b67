package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.Set;

/**
 * Whether account and contact attachments (SDeskAttachment) are shown on the portal
 * (SDeskAttachment.DISPLAYINPORTAL); an account's attachments are its AccountAttachments rows.
 */
public class MSPAssetAttachmentUtil {

	private static MSPAssetAttachmentUtil mspAssetAttachmentUtil = null;

	public static synchronized MSPAssetAttachmentUtil getInstance() {
		if (mspAssetAttachmentUtil == null) {
			mspAssetAttachmentUtil = new MSPAssetAttachmentUtil();
		}
		return mspAssetAttachmentUtil;
	}

	/** The account of an account attachment, or null. */
	public Long getAccountIdForAttachmentId(Long attachmentId) throws Exception {
		Row row = DataAccess.get("AccountAttachments", new Criteria(Column.getColumn("AccountAttachments", "ATTACHMENTID"), attachmentId, Criteria.EQUAL)).getRow("AccountAttachments");
		return (row == null) ? null : (Long) row.get("ACCOUNTID");
	}

	/** Shows the attachments of enableIds, hides those of disableIds, and switches the one of attachmentId (when given). */
	public void changeDisplayStatus(String module, Set enableIds, Set disableIds, Long attachmentId) throws Exception {
		setDisplay(enableIds, true);
		setDisplay(disableIds, false);
		if (attachmentId != null) {
			Row row = DataAccess.get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, Criteria.EQUAL)).getRow("SDeskAttachment");
			setDisplay(java.util.Collections.singleton(attachmentId), row == null || !Boolean.TRUE.equals(row.get("DISPLAYINPORTAL")));
		}
	}

	private static void setDisplay(Set attachmentIds, boolean display) throws Exception {
		if (attachmentIds != null && !attachmentIds.isEmpty()) {
			UpdateQuery query = new UpdateQueryImpl("SDeskAttachment");
			query.setCriteria(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentIds.toArray(), Criteria.IN));
			query.setUpdateColumn("DISPLAYINPORTAL", display);
			DataAccess.update(query);
		}
	}
}
