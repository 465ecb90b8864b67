// Stand-in for the help desk platform's GlobalConfigUtil: only the members this code calls.
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/** The GlobalConfig table: the value of a parameter in a category. */
public class GlobalConfigUtil {
    private static GlobalConfigUtil instance = null;

    public static synchronized GlobalConfigUtil getInstance() {
        if (instance == null) {
            instance = new GlobalConfigUtil();
        }
        return instance;
    }

    /** The PARAMVALUE, or null when the parameter is not set. */
    public String getGlobalConfigValue(String parameter, String category) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, Criteria.EQUAL));
        DataObject dataObject = DataAccess.get("GlobalConfig", criteria);
        Row row = dataObject.getRow("GlobalConfig");
        return (row == null) ? null : (String) row.get("PARAMVALUE");
    }

    /** Sets the parameter of the category to the value, adding the row when there is none. */
    public void updateGlobalConfigValue(String parameter, String category, String value) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, Criteria.EQUAL));
        DataObject dataObject = DataAccess.get("GlobalConfig", criteria);
        Row row = dataObject.getRow("GlobalConfig");
        if (row == null) {
            row = new Row("GlobalConfig");
            row.set("CATEGORY", category);
            row.set("PARAMETER", parameter);
            dataObject.addRow(row);
        }
        row.set("PARAMVALUE", value);
        dataObject.updateRow(row);
        DataAccess.update(dataObject);
    }
}
