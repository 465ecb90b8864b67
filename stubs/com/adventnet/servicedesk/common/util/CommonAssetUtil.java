// Stand-in for the help desk platform's CommonAssetUtil: only the members this code calls.
package com.adventnet.servicedesk.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

/** Asset states (ResourceState, by their name) and the site of an asset (Resources.SITEID). */
public class CommonAssetUtil {
    private static CommonAssetUtil instance = null;

    public static synchronized CommonAssetUtil getInstance() {
        if (instance == null) {
            instance = new CommonAssetUtil();
        }
        return instance;
    }

    /** The id of the asset state of the name, or null. */
    public Long getAssetStateId(String stateName) throws Exception {
        Row row = DataAccess.get("ResourceState", new Criteria(Column.getColumn("ResourceState", "DISPLAYSTATE"), stateName, Criteria.EQUAL, false)).getRow("ResourceState");
        return (row == null) ? null : (Long) row.get("RESOURCESTATEID");
    }

    /** The site of the asset, or null. */
    public Long getAssetSiteId(Long resourceId) throws Exception {
        Row row = DataAccess.get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, Criteria.EQUAL)).getRow("Resources");
        return (row == null) ? null : (Long) row.get("SITEID");
    }
}
