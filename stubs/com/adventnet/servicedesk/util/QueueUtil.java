// Stand-in for the help desk platform's QueueUtil (support groups): only the members this code calls.
package com.adventnet.servicedesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Hashtable;
import java.util.Iterator;

/** Support groups (QueueDefinition rows, SITEID their site). */
public class QueueUtil {
    private static QueueUtil instance = null;

    public static synchronized QueueUtil getInstance() {
        if (instance == null) {
            instance = new QueueUtil();
        }
        return instance;
    }

    /** The groups that are not deleted, of every site (the caller picks its site's rows). */
    public DataObject getAllQueuesDO(Long siteId) throws Exception {
        return DataAccess.get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "ISDELETED"), Boolean.TRUE, Criteria.NOT_EQUAL));
    }

    /** Groups (QueueDefinition) of a site that are not deleted: id to name. */
    public Hashtable getAllQueues(Long siteId) throws Exception {
        Hashtable queues = new Hashtable();
        Iterator rows = DataAccess.get("QueueDefinition", new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteId, Criteria.EQUAL)).getRows("QueueDefinition");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            if (!Boolean.TRUE.equals(row.get("ISDELETED"))) {
                queues.put(row.get("QUEUEID"), row.get("QUEUENAME"));
            }
        }
        return queues;
    }
}
