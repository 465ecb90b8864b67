/*
 * Links organisation role assignments to accounts. Each RoleToUserMapping row in the DataObject
 * whose role entity is SITE or DEPARTMENT gets a RoleToUserAccountMapping row with the same RUMID.
 * Its account is the site's owner; for a department, the department's site is looked up first.
 * Rows for other entity types are only logged.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.orgroles.util.RoleUtils;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OrgRolesAccMappingHandler implements CustomDataHandler
{
	private static Logger logger = Logger.getLogger(OrgRolesAccMappingHandler.class.getName());
    public OrgRolesAccMappingHandler() {
    }
    
	@Override
	public void handleDataObject(DataObject dObj) throws Exception {
		logger.log(Level.FINE,"DataObject in OrgRolesAccMappingHandler is: {0}", dObj );
		Iterator rowItr = dObj.getRows("RoleToUserMapping");
        while(rowItr.hasNext()){
        	Row rumRow = (Row)rowItr.next();
        	// The entity name must be non-null, since equals is called on it.
        	String assoEntity = RoleUtils.getInstance().getEntityName((Long)rumRow.get("ROLEID"));
        	if(assoEntity.equals("SITE") || assoEntity.equals("DEPARTMENT")){
        	// ENTITYVALUE is turned into text and parsed, so any numeric type works; for
        	// DEPARTMENT it holds a department id despite the variable name.
        	Long siteId = Long.valueOf(rumRow.get("ENTITYVALUE")+"");
            	Long accId = null;
            	if (assoEntity.equals("SITE")){
            		accId = AccountUtil.getInstance().getAccountForSite(siteId);
            	} else if (assoEntity.equals("DEPARTMENT")){
            		// Department to site through AssetUtil, then site to account.
            		accId = AccountUtil.getInstance().getAccountForSite(AssetUtil.getInstance().getSiteDepartment(siteId));

            	}
            	// The holder object itself is copied onto the new row, so both rows share one
            	// holder and not a resolved number.
            	UniqueValueHolder rumId = (UniqueValueHolder)rumRow.get("RUMID");
            	Row rumAccRow = new Row("RoleToUserAccountMapping");
            	rumAccRow.set("RUMID",rumId);
            	rumAccRow.set("ACCOUNTID",accId);

            	dObj.addRow(rumAccRow);
            	logger.log(Level.FINE,"OrgRolesAccMapping row added is: {0}", rumAccRow );
        	}else{
        		logger.log(Level.FINE,"OrgRolesAccMapping row not added using Handler.");
        	}
	    }	

	}
	
}
