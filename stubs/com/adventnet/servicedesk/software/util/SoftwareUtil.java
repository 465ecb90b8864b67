// Stand-in for the help desk platform's SoftwareUtil: only the members this code calls.
package com.adventnet.servicedesk.software.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Software licence compliance. A software (SoftwareList) is installed on workstations
 * (SoftwareInstallation: the Resources row and the user of the workstation); a licence
 * (SoftwareLicenses) covers the installations allocated to it (SWLicenseInstallation). A
 * software is a product (SoftwareList.COMPONENTID) and may be server software
 * (SoftwareList.ISSERVER); a licence option (LicenseOption) has a name such as "Per Seat - User".
 */
public class SoftwareUtil {

    /** Whether the software is server software (the product given is not consulted). */
    public boolean isServerSoftware(Long swId, Long productId) throws Exception {
        Row row = DataAccess.get("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "SOFTWAREID"), swId, Criteria.EQUAL)).getRow("SoftwareList");
        return row != null && Boolean.TRUE.equals(row.get("ISSERVER"));
    }

    public String getLicenseOptionName(Long licenseOption) throws Exception {
        Row row = DataAccess.get("LicenseOption", new Criteria(Column.getColumn("LicenseOption", "LICENSEOPTIONID"), licenseOption, Criteria.EQUAL)).getRow("LicenseOption");
        return (row == null) ? null : (String) row.get("OPTIONNAME");
    }

    /** The software of a product, or null. */
    public Long getSoftwareId(Long componentId) throws Exception {
        Row row = DataAccess.get("SoftwareList", new Criteria(Column.getColumn("SoftwareList", "COMPONENTID"), componentId, Criteria.EQUAL)).getRow("SoftwareList");
        return (row == null) ? null : (Long) row.get("SOFTWAREID");
    }

    /** The users (AaaUser rows) of the software's installations in the sites not allocated to the licence, of the department and named like searchText when given. */
    public DataObject getUnLicensedUsers(Long swId, Long deptId, Long[] siteIds, Long licenseId, String searchText) throws Exception {
        SelectQuery query = installations(swId, siteIds, licenseId, deptId);
        query.addJoin(new Join("SoftwareInstallation", "AaaUser", new String[]{"USERID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
        if (searchText != null && !searchText.isEmpty()) {
            query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "*" + searchText + "*", Criteria.LIKE, false)));
        }
        return DataAccess.get(query);
    }

    /** The workstations (Resources rows) of the software's installations in the sites not allocated to the licence, of the user's department and named like searchText when given. */
    public DataObject getUnLicensedInstallations(Long swId, Long deptId, Long[] siteIds, Long licenseId, String searchText) throws Exception {
        SelectQuery query = installations(swId, siteIds, licenseId, deptId);
        query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        query.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        query.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
        if (searchText != null && !searchText.isEmpty()) {
            query.setCriteria(query.getCriteria().and(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), "*" + searchText + "*", Criteria.LIKE, false)));
        }
        return DataAccess.get(query);
    }

    private static SelectQuery installations(Long swId, Long[] siteIds, Long licenseId, Long deptId) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInstallation"));
        query.addJoin(new Join("SoftwareInstallation", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        Criteria criteria = new Criteria(Column.getColumn("SoftwareInstallation", "SOFTWAREID"), swId, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("Resources", "SITEID"), siteIds, Criteria.IN));
        List<Object> allocated = new ArrayList<>();
        Iterator rows = DataAccess.get("SWLicenseInstallation", new Criteria(Column.getColumn("SWLicenseInstallation", "LICENSEID"), licenseId, Criteria.EQUAL)).getRows("SWLicenseInstallation");
        while (rows.hasNext()) {
            allocated.add(((Row) rows.next()).get("INSTALLATIONID"));
        }
        if (!allocated.isEmpty()) {
            criteria = criteria.and(new Criteria(Column.getColumn("SoftwareInstallation", "INSTALLATIONID"), allocated.toArray(), Criteria.NOT_IN));
        }
        if (deptId != null) {
            query.addJoin(new Join("SoftwareInstallation", "UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN));
            criteria = criteria.and(new Criteria(Column.getColumn("UserDepartment", "DEPTID"), deptId, Criteria.EQUAL));
        }
        query.setCriteria(criteria);
        return query;
    }

    /** The workstations (Resources rows) in the sites with the product's software installed. */
    public DataObject getInstalledWorkstations(Long productId, Long[] siteIds) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("SoftwareInstallation"));
        query.addJoin(new Join("SoftwareInstallation", "SoftwareList", new String[]{"SOFTWAREID"}, new String[]{"SOFTWAREID"}, Join.INNER_JOIN));
        query.addJoin(new Join("SoftwareInstallation", "Resources", new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
        query.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
        query.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"), true));
        query.setCriteria(new Criteria(Column.getColumn("SoftwareList", "COMPONENTID"), productId, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("Resources", "SITEID"), siteIds, Criteria.IN)));
        return DataAccess.get(query);
    }
}
