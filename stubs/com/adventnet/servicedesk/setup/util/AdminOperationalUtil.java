// Stand-in for the help desk platform's AdminOperationalUtil: only the members this code calls.
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

/**
 * The site whose settings of a kind (SiteConfigSettings CONFIGID: 4 groups, 7 technicians) a site
 * uses: the site it refers to (SETTINGDETAIL "refer", REFER_TO_SITE_ID), else itself.
 */
public class AdminOperationalUtil {
    private static AdminOperationalUtil instance = null;

    public static synchronized AdminOperationalUtil getInstance() {
        if (instance == null) {
            instance = new AdminOperationalUtil();
        }
        return instance;
    }

    public Long getReferedSiteID(Long siteId, int configId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteId, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configId, Criteria.EQUAL))
                .and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), "refer", Criteria.EQUAL));
        Row row = DataAccess.get("SiteConfigSettings", criteria).getRow("SiteConfigSettings");
        return (row == null) ? siteId : (Long) row.get("REFER_TO_SITE_ID");
    }
}
