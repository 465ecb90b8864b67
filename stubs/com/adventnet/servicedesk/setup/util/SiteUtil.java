// Stand-in for the help desk platform's SiteUtil: only the members this code calls.
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.form.SiteDefForm;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Sites: the site's name is its SDOrganization row, its details the SiteDefinition row of the same
 * id. A site keeps each kind of setting (SiteConfigSettings CONFIGID) itself or refers to another
 * site's (SETTINGDETAIL "refer", REFER_TO_SITE_ID; none, the default settings).
 */
public class SiteUtil {
    private static SiteUtil instance = null;

    public static synchronized SiteUtil getInstance() {
        if (instance == null) {
            instance = new SiteUtil();
        }
        return instance;
    }

    /** Adds the site of the form (active); the answer holds its SDOrganization and SiteDefinition rows. */
    public DataObject addSiteDetails(SiteDefForm form, Object request) throws Exception {
        DataObject dataObject = DataAccess.constructDataObject();
        Row org = new Row("SDOrganization");
        org.set("NAME", form.getSiteName());
        dataObject.addRow(org);
        Row site = new Row("SiteDefinition");
        site.set("SITEID", org.get("ORG_ID"));
        site.set("REGION", form.getRegion());
        site.set("DESCRIPTION", form.getDescription());
        site.set("ISACTIVE", true);
        dataObject.addRow(site);
        return DataAccess.add(dataObject);
    }

    /** Marks the site active, if it is not. */
    public void autoActivateSite(Long siteId) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("SiteDefinition");
        query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("SiteDefinition", "ISACTIVE"), false, Criteria.EQUAL)));
        query.setUpdateColumn("ISACTIVE", true);
        DataAccess.update(query);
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
