/*
 * Fills ACCOUNTID on role-to-user mapping rows when a role assignment is saved. It picks the first
 * of four association tables found in the DataObject and walks that table's rows. For site and
 * department assignments it looks up the owning account and sets it on each row. Organization and
 * region rows are only logged.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.AssetUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OrgRolesAccMappingHandler implements CustomDataHandler {

    /**
     * The three arrays are parallel: index i of each gives the table, its entity id column and the
     * entity kind. The column entry at index 0 is never read, because only SITE and DEPARTMENT
     * rows look up their column.
     */
    private static final String[] ASSOCIATION_TABLES = {"OrganizationRoleToUserMapping", "RegionRoleToUserMapping",
        "DeptRoleToUserMapping", "SiteRoleToUserMapping"};
    private static final String[] ASSOCIATION_ENTITY_COLUMNS = {" ", "REGIONID", "DEPTID", "SITEID"};
    private static final String[] ASSOCIATED_ENTITY = {"ORG", "REGION", "DEPARTMENT", "SITE"};
    private static Logger logger = Logger.getLogger(OrgRolesAccMappingHandler.class.getName());

    public void handleDataObject(DataObject dObj) throws Exception {
        logger.log(Level.FINE, "DataObject in OrgRolesAccMappingHandler is: {0}", dObj);
        int assocEntityIndex = 0;

        // The scan stops at the first table present, so if several are present only that one is
        // handled. If none is present, the index stays 0 and the organization table is iterated.
        for (int i = 0; i < ASSOCIATION_TABLES.length; i++) {
            logger.log(Level.FINE, "ASSOCIATION_TABLES[i]" + ASSOCIATION_TABLES[i]);
            if (dObj.containsTable(ASSOCIATION_TABLES[i])) {
                assocEntityIndex = i;
                break;
            }
        }
        logger.log(Level.FINE, "assocEntityIndex row added is: {0}", assocEntityIndex);
        Iterator rowItr = dObj.getRows(ASSOCIATION_TABLES[assocEntityIndex]);
        while (rowItr.hasNext()) {
            Row rumRow = (Row) rowItr.next();
            logger.log(Level.FINE, "OrgRolesAccMapping row added is: {0}", rumRow);
            String assoEntity = ASSOCIATED_ENTITY[assocEntityIndex];
            if (assoEntity.equals("SITE") || assoEntity.equals("DEPARTMENT")) {
                // The entity id is turned into text and parsed, so 42 becomes "42" and then 42L. A
                // null value becomes "null", and Long.valueOf throws NumberFormatException.
                Long entityVal = Long.valueOf(rumRow.get(ASSOCIATION_ENTITY_COLUMNS[assocEntityIndex]) + "");

                Long accId = null;

                if (assoEntity.equals("SITE")) {
                    accId = AccountUtil.getInstance().getAccountForSite(entityVal);
                } else if (assoEntity.equals("DEPARTMENT")) {
                    // A department id is passed to getSiteDepartment, and that result is passed to
                    // getAccountForSite. A department therefore gets its account through a site
                    // lookup.
                    accId = AccountUtil.getInstance().getAccountForSite(AssetUtil.getInstance().getSiteDepartment(entityVal));
                }

                rumRow.set("ACCOUNTID", accId);
                logger.log(Level.FINE, "OrgRolesAccMapping row added is: {0}", rumRow);
            } else {
                logger.log(Level.FINE, "OrgRolesAccMapping row not added using Handler.");
            }
        }
    }
}
