// Stand-in for the help desk platform's AttachmentUtil: only the members this code calls.
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.io.File;

/** Attachments (SDeskAttachment): deleting one removes its row and its file (ATTACHMENTPATH). */
public class AttachmentUtil {
    private static AttachmentUtil instance = null;

    public static synchronized AttachmentUtil getInstance() {
        if (instance == null) {
            instance = new AttachmentUtil();
        }
        return instance;
    }

    public void deleteAttachments(Long attachmentId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), attachmentId, Criteria.EQUAL);
        Row row = DataAccess.get("SDeskAttachment", criteria).getRow("SDeskAttachment");
        if (row != null && row.get("ATTACHMENTPATH") != null) {
            new File((String) row.get("ATTACHMENTPATH")).delete();
        }
        DataAccess.delete("SDeskAttachment", criteria);
    }
}
