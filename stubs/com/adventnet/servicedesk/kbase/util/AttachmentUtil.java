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

    /** The attachments of a record of the module (SDeskAttachment MODULE, MODULEID): attachment id to file name. */
    public java.util.Hashtable getAttachments(String module, Long entityId) throws Exception {
        java.util.Hashtable attachments = new java.util.Hashtable();
        java.util.Iterator rows = DataAccess.get("SDeskAttachment", new Criteria(Column.getColumn("SDeskAttachment", "MODULE"), module, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("SDeskAttachment", "MODULEID"), entityId, Criteria.EQUAL))).getRows("SDeskAttachment");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            attachments.put(row.get("ATTACHMENTID"), String.valueOf(row.get("FILENAME")));
        }
        return attachments;
    }
}
