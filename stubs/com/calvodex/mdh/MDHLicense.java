// Stand-in for the help desk platform's MDHLicense: only the members this code calls.
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;

import java.util.Iterator;

/**
 * The licence checks stay in force: no licence is installed, so no licensed feature is
 * supported and no technician is licensed. The technicians a help desk has are counted from
 * its PortalTechnicians rows (through PortalUsers.HELPDESKID).
 */
public class MDHLicense {
    private static MDHLicense instance = null;

    public static synchronized MDHLicense getInstance() {
        if (instance == null) {
            instance = new MDHLicense();
        }
        return instance;
    }

    public boolean isLocalizationSupported() {
        return false;
    }

    /** The technicians the licence allows: none without a licence. */
    public int getLicensedTechnicianCount() {
        return 0;
    }

    /** The technicians of the help desk now. */
    public int getTechnicianCount(Long helpdeskId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("PortalTechnicians"));
        query.addJoin(new Join("PortalTechnicians", "PortalUsers", new String[]{"ID"}, new String[]{"ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("PortalTechnicians", "*"));
        query.setCriteria(new Criteria(Column.getColumn("PortalUsers", "HELPDESKID"), helpdeskId, Criteria.EQUAL));
        int count = 0;
        Iterator rows = DataAccess.get(query).getRows("PortalTechnicians");
        while (rows.hasNext()) {
            rows.next();
            count++;
        }
        return count;
    }
}
