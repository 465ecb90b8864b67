// Stand-in for the help desk platform's ReportUtil: only the members this code calls.
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/** The per-user properties of reports (UserReportProperties: PROPKEY, PROPVALUE). */
public class ReportUtil {
    private static ReportUtil instance = null;

    public static synchronized ReportUtil getInstance() {
        if (instance == null) {
            instance = new ReportUtil();
        }
        return instance;
    }

    public void setUserReportProperties(String key, String value) throws Exception {
        DataObject stored = DataAccess.get("UserReportProperties", new Criteria(Column.getColumn("UserReportProperties", "PROPKEY"), key, Criteria.EQUAL));
        Row row = stored.getRow("UserReportProperties");
        if (row == null) {
            row = new Row("UserReportProperties");
            row.set("PROPKEY", key);
            stored.addRow(row);
        }
        row.set("PROPVALUE", value);
        DataAccess.update(stored);
    }

    /** A report value with the entities stored for &, <, >, " and ' turned back into the characters. */
    public String revertSpecialCharacters(String text) {
        return (text == null) ? null : text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    }

    /** The property's value, or null. */
    public String getUserReportProperty(String key) throws Exception {
        Row row = DataAccess.get("UserReportProperties", new Criteria(Column.getColumn("UserReportProperties", "PROPKEY"), key, Criteria.EQUAL)).getRow("UserReportProperties");
        return (row == null) ? null : (String) row.get("PROPVALUE");
    }
}
