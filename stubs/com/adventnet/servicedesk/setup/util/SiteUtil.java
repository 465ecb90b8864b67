// Stand-in for the help desk platform's SiteUtil: only the members this code calls.
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Sites' settings: a site keeps each kind of setting (SiteConfigSettings CONFIGID) itself or
 * refers to another site's (SETTINGDETAIL "refer", REFER_TO_SITE_ID; none, the default settings).
 */
public class SiteUtil {
    private static SiteUtil instance = null;

    public static synchronized SiteUtil getInstance() {
        if (instance == null) {
            instance = new SiteUtil();
        }
        return instance;
    }

    /** The sites whose setting configId is of the kind settingDetail towards the site (null: the default settings). */
    public ArrayList getSitesForConfig(int configId, String settingDetail, Long siteId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SiteConfigSettings", "CONFIGID"), configId, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("SiteConfigSettings", "SETTINGDETAIL"), settingDetail, Criteria.EQUAL))
                .and(new Criteria(Column.getColumn("SiteConfigSettings", "REFER_TO_SITE_ID"), siteId, Criteria.EQUAL));
        ArrayList sites = new ArrayList();
        Iterator rows = DataAccess.get("SiteConfigSettings", criteria).getRows("SiteConfigSettings");
        while (rows.hasNext()) {
            sites.add(((Row) rows.next()).get("SITEID"));
        }
        return sites;
    }
}
