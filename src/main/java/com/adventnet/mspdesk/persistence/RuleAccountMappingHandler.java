/*
 * Creates RuleAccountMapping rows for each RuleData row in the DataObject. The accounts come from
 * the ruleSelAccounts request parameter first. Failing that, they come from the copyRuleAccs
 * request attribute looked up by rule name. With neither source, a single row with a null
 * ACCOUNTID is added. Every row gets INACTIVE false, and the request is taken from MSPThreadLocal.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RuleAccountMappingHandler implements CustomDataHandler {
    
    private static final String CLASS_NAME = RuleAccountMappingHandler.class.getName();
    private static Logger logger = Logger.getLogger(CLASS_NAME);
    
    @Override
    public void handleDataObject(DataObject dObj) throws Exception {
        logger.log(Level.INFO,"RuleAccountMappingHandler DOBJ is: {0}", dObj );
        Iterator<Row> ruleDetRows = dObj.getRows("RuleData");
        while(ruleDetRows.hasNext()) {
            Row ruleDetRow = ruleDetRows.next();
            UniqueValueHolder ruleId = (UniqueValueHolder)ruleDetRow.get("RULEID");
            String ruleName = (String)ruleDetRow.get("RULENAME");
            // The same thread's request is read again for each rule row, so every rule in one
            // DataObject receives the same selected accounts.
            SDRequestWrapper req = (SDRequestWrapper)MSPThreadLocal.get().get("17");
            String selectedAccounts = req.getParameter("ruleSelAccounts");
            Map copyRuleAccounts = (HashMap)req.getAttribute("copyRuleAccs");
            // An empty parameter counts as absent, so the copy map is tried next.
            if(selectedAccounts != null && !"".equals(selectedAccounts)) {
                // "4,9" gives two rows with ACCOUNTID 4 and 9; each piece must be plain digits,
                // because " 9" makes Long.parseLong throw.
                String[] accIdArray = selectedAccounts.split(",");
                addRuleAccRow(dObj, accIdArray, ruleId);
            } else if(copyRuleAccounts != null && copyRuleAccounts.containsKey(ruleName)) {
                // containsKey has already confirmed the match, and the loop finds the equal key to
                // fetch its comma list.
                Set<String> keySet = copyRuleAccounts.keySet();
                Iterator iter = keySet.iterator();
                while(iter.hasNext()) {
                    String key = (String)iter.next();
                    if(ruleName.equals(key)) {
                        String value = (String) copyRuleAccounts.get(key);
                        // An empty stored list falls back to one null-account row, the same as
                        // having no source.
                        if(!"".equals(value)) {
                            String[] accArray = value.split(",");
                            addRuleAccRow(dObj, accArray, ruleId);
                        } else {
                            addRuleAccRow(dObj, null, ruleId);
                        }
                        // Stopping at the match prevents a second set of rows for this rule.
                        break;
                    }
                }
            } else {
                // A rule with no selection and no copy entry still gets one mapping row, with
                // ACCOUNTID null.
                addRuleAccRow(dObj, null, ruleId);
            }
        }
    }
    
    /**
     * A null array yields one row with a null account, a non-null array one row per id, and an
     * empty array no rows.
     */
    private void addRuleAccRow(DataObject dObj, String[] accIdArray, UniqueValueHolder ruleId) throws Exception {
        if (accIdArray != null) {
            for (int i = 0; i < accIdArray.length; i++) {
                Row ruleAccMappingRow = new Row("RuleAccountMapping");
                Long accountId = Long.parseLong(accIdArray[i]);

                ruleAccMappingRow.set("RULEID", ruleId);
                ruleAccMappingRow.set("ACCOUNTID", accountId);
                ruleAccMappingRow.set("INACTIVE", Boolean.FALSE);

                dObj.addRow(ruleAccMappingRow);
            }
        } else {
            Row ruleAccMappingRow = new Row("RuleAccountMapping");

            ruleAccMappingRow.set("RULEID", ruleId);
            ruleAccMappingRow.set("ACCOUNTID", null);
            ruleAccMappingRow.set("INACTIVE", Boolean.FALSE);

            dObj.addRow(ruleAccMappingRow);
        }
    }
}
