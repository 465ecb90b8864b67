/*
 * Adds TechnicianAccountMapping rows to a DataObject that holds an AccountDefinition row. The
 * candidates are every technician with the SDAdmin role, plus the current user when that user has
 * SDAccountAdmin. Only candidates who also hold ViewAssociatedAccountData get a row.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TechAccMapHandler implements CustomDataHandler {

 @Override
    public void handleDataObject(DataObject dObj)throws Exception {
        ServiceDeskUtil sd = ServiceDeskUtil.getInstance();
        // Keyed by user ID, so a current user who is already in the SDAdmin list is counted once
        // and gets one row.
        Map techList = new HashMap();
        Map tempTechList = MSPDeskUtil.getInstance().getTechsWithRole("SDAdmin");
        if(tempTechList != null) {
            techList.putAll(tempTechList);
        }
        if(sd.isUserContainsRole("SDAccountAdmin")){
            techList.put(sd.getUserId(), sd.getUserName(sd.getUserId()));
        }
        logger.log(Level.FINE, "TechnicianAccountMapping entry added for techs {0}", techList);
        if(techList != null && techList.size() > 0){
            // dObj must hold an AccountDefinition row, whose ORG_ID becomes the ACCOUNTID of every
            // mapping row added.
            Row accRow = dObj.getRow("AccountDefinition");
            Object accId = accRow.get("ORG_ID");
            Iterator it = techList.keySet().iterator();
            while(it.hasNext()){
                Long userID = (Long) it.next();
                if(sd.isUserContainsRole("ViewAssociatedAccountData", userID)) {
                    // TECHNICIANID_AUTOID takes the ID column of the user's PortalUsers row, which
                    // is fetched separately for each qualifying user.
                    DataObject techDO = MDHSettings.getInstance().getPortalUserDO(userID);
                    Row techRow = techDO.getRow("PortalUsers");
                    Row techAccRow = new Row("TechnicianAccountMapping");
                    techAccRow.set("TECHNICIANID",userID);
                    techAccRow.set("ACCOUNTID", accId);
                    techAccRow.set("TECHNICIANID_AUTOID", techRow.get("ID"));
                    dObj.addRow(techAccRow);
                }
            }
        }
    }
    private static final String CLASS_NAME = TechAccMapHandler.class.getName();
    private static Logger logger = Logger.getLogger(CLASS_NAME);
}
