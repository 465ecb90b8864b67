// Stand-in for the help desk platform's WOTemplateUtil: only the members this code calls.
package com.adventnet.servicedesk.utils;

import com.calvodex.servicedesk.utils.ServiceCatalogUtil;

/** Request templates: a service (catalog) template or an incident template. */
public class WOTemplateUtil {
    private static WOTemplateUtil instance = null;

    public static synchronized WOTemplateUtil getInstance() {
        if (instance == null) {
            instance = new WOTemplateUtil();
        }
        return instance;
    }

    public Boolean isCatalogTemplate(Long templateId) throws Exception {
        return ServiceCatalogUtil.getInstance().isCatalogTemplate(templateId);
    }
}
