// Stand-in for the help desk platform's ChangeTemplateUtil: only the members this code calls.
package com.calvodex.servicedesk.utils;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** Change templates (ChangeTemplate rows). */
public class ChangeTemplateUtil {
    private static ChangeTemplateUtil instance = null;

    public static synchronized ChangeTemplateUtil getInstance() {
        if (instance == null) {
            instance = new ChangeTemplateUtil();
        }
        return instance;
    }

    /** Template id (as text) to name, of every template. */
    public Map getActiveTemplates(Object filter) throws Exception {
        Map templates = new LinkedHashMap();
        DataObject dataObject = DataAccess.get("ChangeTemplate", (com.adventnet.ds.query.Criteria) null);
        Iterator it = dataObject.getRows("ChangeTemplate");
        while (it.hasNext()) {
            Row row = (Row) it.next();
            templates.put(row.get("TEMPLATEID").toString(), row.get("NAME"));
        }
        return templates;
    }
}
