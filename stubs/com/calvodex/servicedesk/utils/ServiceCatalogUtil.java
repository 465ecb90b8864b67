// Stand-in for the help desk platform's ServiceCatalogUtil: only the members this code calls.
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

/** Request templates (RequestTemplate_List: TEMPLATEID, TEMPLATENAME, IS_CATALOG_TEMPLATE, PARENT_SERVICE). */
public class ServiceCatalogUtil {
    private static ServiceCatalogUtil instance = null;

    public static synchronized ServiceCatalogUtil getInstance() {
        if (instance == null) {
            instance = new ServiceCatalogUtil();
        }
        return instance;
    }

    /** Whether the template is a service template; null for no such template. */
    public Boolean isCatalogTemplate(Long templateId) throws Exception {
        Row row = template(templateId);
        return (row == null) ? null : Boolean.TRUE.equals(row.get("IS_CATALOG_TEMPLATE"));
    }

    /** Whether service templates keep the order set by hand (GlobalConfig ServiceCatalog/ReorderEnabled). */
    public boolean isReorderEnabled() throws Exception {
        return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ServiceCatalog", "ReorderEnabled");
    }

    public String getServiceTemplateName(Long templateId) throws Exception {
        Row row = template(templateId);
        return (row == null) ? null : (String) row.get("TEMPLATENAME");
    }

    private static Row template(Long templateId) throws Exception {
        if (templateId == null) {
            return null;
        }
        return DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), templateId, Criteria.EQUAL)).getRow("RequestTemplate_List");
    }

    /** Whether the signed-in user may use the template: a technician any, a requester one shown to requesters (SHOWTOREQUESTER) that is active. */
    public boolean checkTemplateAvailability4User(long templateId) throws Exception {
        Row row = template(templateId);
        if (row == null || Boolean.TRUE.equals(row.get("ISINACTIVE"))) {
            return false;
        }
        return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isTechnician() || !Boolean.FALSE.equals(row.get("SHOWTOREQUESTER"));
    }

    /** The active services (ServiceDefinition) and templates (RequestTemplate_List) of the quick-create menu. */
    public com.adventnet.persistence.DataObject getTemplatesDO4QC() throws Exception {
        com.adventnet.persistence.DataObject all = DataAccess.get("ServiceDefinition", (Criteria) null);
        all.merge(DataAccess.get("RequestTemplate_List", new Criteria(Column.getColumn("RequestTemplate_List", "ISINACTIVE"), Boolean.TRUE, Criteria.NOT_EQUAL)));
        return all;
    }

    /** The service catalog is on unless GlobalConfig (Modules, ServiceCatalog) says "false". */
    public boolean isServiceCatalogModuleEnabled() throws Exception {
        return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog");
    }
}
