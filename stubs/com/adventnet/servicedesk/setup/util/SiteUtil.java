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
    /** The site being deleted (deleteSite), for the hooks of the delete. */
    protected Long deletingSiteId;

    protected SiteUtil() throws Exception {
    }

    /** The site util of the key SITE_UTIL (conf/util-classes.conf), else this class. */
    public static synchronized SiteUtil getInstance() throws Exception {
        if (instance == null) {
            instance = (SiteUtil) com.adventnet.servicedesk.utils.ServiceDeskUtil.getUtilClassInstance("SITE_UTIL", null);
            if (instance == null) {
                instance = new SiteUtil();
            }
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

    /** The rows (SDOrganization, SiteDefinition) of the sites of the ids that the criteria also select. */
    public DataObject getBaseSiteDOForDelete(Long[] ids, Criteria criteria) throws Exception {
        com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("SDOrganization"));
        query.addJoin(new com.adventnet.ds.query.Join("SDOrganization", "SiteDefinition", new String[]{"ORG_ID"}, new String[]{"SITEID"}, com.adventnet.ds.query.Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
        query.addSelectColumn(Column.getColumn("SiteDefinition", "*"));
        query.setCriteria(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), ids, Criteria.IN).and(criteria));
        return DataAccess.get(query);
    }

    /** Deletes the site: its user mappings (handleUserSiteMappingForDelete), its child entities, its rows and its account mapping. */
    public void deleteSite(Long siteId) throws Exception {
        deletingSiteId = siteId;
        try {
            handleUserSiteMappingForDelete();
            deleteChildEntity(siteId);
            DataAccess.delete(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, Criteria.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteId, Criteria.EQUAL));
            DataAccess.delete(new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), siteId, Criteria.EQUAL));
        } finally {
            deletingSiteId = null;
        }
    }

    /** The users of the site being deleted lose their mapping to it. */
    protected void handleUserSiteMappingForDelete() throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), deletingSiteId, Criteria.EQUAL));
    }

    /** The site is no longer active. */
    public void deactivateSites(Long siteId) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("SiteDefinition");
        query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteId, Criteria.EQUAL));
        query.setUpdateColumn("ISACTIVE", false);
        DataAccess.update(query);
    }

    /** Deletes what hangs on the site: its settings and its departments. */
    public void deleteChildEntity(Long siteId) throws Exception {
        DataAccess.delete(new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteId, Criteria.EQUAL));
        UpdateQuery departments = new UpdateQueryImpl("DepartmentDefinition");
        departments.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), siteId, Criteria.EQUAL));
        departments.setUpdateColumn("ISDELETED", true);
        DataAccess.update(departments);
    }
}
