/*
 * Adds UserSiteMapping rows to a DataObject that holds a SiteDefinition row. Candidates from three
 * sources are merged into one map keyed by user ID, so each user appears once. The sources are
 * technicians with SDAdmin, technicians with the implied ViewAssociatedAccountData role for the ID
 * taken from MSPThreadLocal, and the current user when they have SDAccountAdmin. Each candidate
 * must also hold ViewAssociatedAccountData to get a row.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserSiteMappingHandler implements CustomDataHandler {

    @Override
    public void handleDataObject(DataObject dObj) throws Exception {

        ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
        Map techList = new HashMap();
        Map tempTechList = MSPDeskUtil.getInstance().getTechsWithRole("SDAdmin");
        if(tempTechList != null)
        {
            techList.putAll(tempTechList);
        }
        // The thread-local map must hold a numeric string under "1". Otherwise this line throws
        // before any row is added.
        tempTechList =  MSPDeskUtil.getInstance().getTechsWithImpliedRole("ViewAssociatedAccountData", new Long((String)MSPThreadLocal.get().get("1")));
        if(tempTechList != null)
        {
            techList.putAll(tempTechList);
        }
        if(sd.isUserContainsRole("SDAccountAdmin")){
            techList.put(sd.getUserId(),sd.getUserName(sd.getUserId()));
        }
        logger.log(Level.FINE, "UserSiteMapping entry added for techs {0}",techList);
        if(techList != null && techList.size() > 0){
            Row siteRow = dObj.getRow("SiteDefinition");
            // SITEID is read as a UniqueValueHolder, and that same object is set on every mapping
            // row, so they all share the site's key value.
            UniqueValueHolder siteId = (UniqueValueHolder)siteRow.get("SITEID");
            Iterator it = techList.keySet().iterator();
            while(it.hasNext()){
                Long userID = (Long) it.next();
                if(sd.isUserContainsRole("ViewAssociatedAccountData", userID)) {
                    Row userSiteRow = new Row("UserSiteMapping");
                    userSiteRow.set("USERID",userID);
                    userSiteRow.set("SITEID", siteId);
                    dObj.addRow(userSiteRow);
                }
            }
        }
    }
    private static final String CLASS_NAME = UserSiteMappingHandler.class.getName();
    private static Logger logger = Logger.getLogger(CLASS_NAME);
}
