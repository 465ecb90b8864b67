package com.calvodex.servicedesk.updatemgr.util;

import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CommonMigrationUtil extends BaseMigrationUtil {

    private static Logger logger = Logger.getLogger(CommonMigrationUtil.class.getName());


    /**
     * Builds discovery criteria, formulas and rules for the custom asset product types and writes
     * them all with one add call. It runs under the default helpdesk and restores the caller's
     * helpdesk id afterwards, even when it throws.
     */
    public void implyCIDiscoveryRule() throws Exception {
        // Saved here so the finally block can put the thread's helpdesk back. Every HELPDESKID
        // below therefore holds the default helpdesk id, not the caller's.
        Long currentHelpdeskID = MDHThreadLocal.getHelpdesk();
        try {
            MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            logger.log(Level.INFO, "inside implyCIDiscoveryRule");
            // When this check fails, the method returns before any row is built, and the global
            // config value at the end is left unchanged.
            if (!copyCIhierarchyIsEnabled()) {
                logger.log(Level.INFO, "Not allowed to imply CI Discovery Rule");
                return;
            }

            Long workstationPriority = 350L;
            Long serverPriority = 250L;

            // HashMap iteration order is unspecified, so the order in which the OS families' rows
            // are added is not fixed. Every list must hold at least one name; an empty list would
            // leave previousFormulaId null for the rule.
            Map<String, List<String>> apiOsMap = new HashMap<>();
            apiOsMap.put("custom_asset_hpux", Arrays.asList(new String[]{"HP-UX"}));
            apiOsMap.put("custom_asset_solaris", Arrays.asList(new String[]{"SunOS"}));
            apiOsMap.put("custom_asset_mac", Arrays.asList(new String[]{"Mac"}));
            apiOsMap.put("custom_asset_aix", Arrays.asList(new String[]{"AIX"}));
            apiOsMap.put("custom_asset_linux", Arrays.asList(new String[]{"Ubuntu", "CentOS", "Red Hat", "Debian", "SUSE", "Fedora", "Linux"}));
            apiOsMap.put("custom_asset_windows", Arrays.asList(new String[]{"Microsoft", "Windows"}));
            DataObject discoveryRuleDO = ResourcesUtil.getInstance().constructDataObject();
            for (Map.Entry<String, List<String>> entry : apiOsMap.entrySet()) {
                List<String> osList = entry.getValue();
                Object previousFormulaId = null;
                Object previousCriteriaId = null;

                for (String osName : osList) {
                    Row criteriaRow = new Row("DiscoveryCriteria");
                    criteriaRow.set("PROPERTYFORM", "OperatingSystemInfo");
                    criteriaRow.set("PROPERTYNAME", "OSNAME");
                    criteriaRow.set("PROPERTYRULE", "CONTAINS");
                    criteriaRow.set("PROPERTYVALUE", osName);
                    criteriaRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());

                    discoveryRuleDO.addRow(criteriaRow);

                    // This id is read only after addRow, and the formula rows reference it, so
                    // keep addRow ahead of this read.
                    Object currentCriteriaId = criteriaRow.get("DISCOVERYCRITERIAID");

                    // Create DiscoveryFormula row if there is more than one OS (start with the 2nd)
                    if (previousCriteriaId != null) {
                        Row formulaRow = new Row("DiscoveryFormula");
                        formulaRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                        formulaRow.set("OPERATOR", "OR");

                        // The chain is built left to right. For [A, B, C], F1 = A OR B, then F2 =
                        // C OR F1, and the rule points at F2. The seven Linux names produce six
                        // formulas, and the rule uses the sixth.
                        if (previousFormulaId == null) {
                            // First formula: use both discovery criteria ids
                            formulaRow.set("DISCOVERYCRITERIAID1", previousCriteriaId);
                            formulaRow.set("DISCOVERYCRITERIAID2", currentCriteriaId);
                        } else {
                            // Chain formulas
                            formulaRow.set("DISCOVERYFORMULAID2", previousFormulaId); // finished formula
                            formulaRow.set("DISCOVERYCRITERIAID1", currentCriteriaId); // new criterion
                        }

                        discoveryRuleDO.addRow(formulaRow);

                        previousFormulaId = formulaRow.get("DISCOVERYFORMULAID");
                    }

                    previousCriteriaId = currentCriteriaId;
                }

                // If there's only one OS, we still need to add a formula
                if (osList.size() == 1) {
                    Row singleFormula = new Row("DiscoveryFormula");
                    singleFormula.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                    singleFormula.set("DISCOVERYCRITERIAID1", previousCriteriaId);
                    discoveryRuleDO.addRow(singleFormula);
                    previousFormulaId = singleFormula.get("DISCOVERYFORMULAID");
                }


                // For example, "custom_asset_linux" becomes "custom_asset_linuxworkstation". The
                // criteria and formula rows above are already in the data object whichever branch
                // runs.
                String apiName = entry.getKey() + "workstation";
                Long entityId = getEntityId(apiName);
                if (entityId != null) {
                    Row discoveryRuleRow = new Row("DiscoveryRule");
                    discoveryRuleRow.set("DISCOVERYFORMULAID", previousFormulaId);
                    discoveryRuleRow.set("COMPONENTTYPEID", entityId);
                    discoveryRuleRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                    // Workstation rules use 350 and server rules use 250, so each group keeps its
                    // own priority value.
                    discoveryRuleRow.set("PRIORITY", workstationPriority);
                    discoveryRuleDO.addRow(discoveryRuleRow);
                } else {
                    logger.log(Level.INFO, "Couldn't imply CI Discovery Rule for this Product Type as it does not exist : {0}", new Object[]{apiName});
                }
            }
            String apiName = "custom_asset_windowsserver";
            Long entityId = getEntityId(apiName);
            if (entityId != null) {
                //OPERATINGSYSTEMINFO -> OSNAME CONTAINS Server AND OPERATINGSYSTEMINFO -> OSNAME CONTAINS Microsoft
                Row criteriaRow1 = new Row("DiscoveryCriteria");
                criteriaRow1.set("PROPERTYFORM", "OperatingSystemInfo");
                criteriaRow1.set("PROPERTYNAME", "OSNAME");
                criteriaRow1.set("PROPERTYRULE", "CONTAINS");
                criteriaRow1.set("PROPERTYVALUE", "Server");
                criteriaRow1.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                discoveryRuleDO.addRow(criteriaRow1);

                Row criteriaRow2 = new Row("DiscoveryCriteria");
                criteriaRow2.set("PROPERTYFORM", "OperatingSystemInfo");
                criteriaRow2.set("PROPERTYNAME", "OSNAME");
                criteriaRow2.set("PROPERTYRULE", "CONTAINS");
                criteriaRow2.set("PROPERTYVALUE", "Microsoft");
                criteriaRow2.set("HELPDESKID", MDHThreadLocal.getHelpdesk());

                discoveryRuleDO.addRow(criteriaRow2);

                Row discoveryFormulaRow = new Row("DiscoveryFormula");
                discoveryFormulaRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                discoveryFormulaRow.set("OPERATOR", "AND");
                discoveryFormulaRow.set("DISCOVERYCRITERIAID1", criteriaRow1.get("DISCOVERYCRITERIAID"));
                discoveryFormulaRow.set("DISCOVERYCRITERIAID2", criteriaRow2.get("DISCOVERYCRITERIAID"));
                discoveryRuleDO.addRow(discoveryFormulaRow);

                Row discoveryRuleRow = new Row("DiscoveryRule");
                discoveryRuleRow.set("DISCOVERYFORMULAID", discoveryFormulaRow.get("DISCOVERYFORMULAID"));
                discoveryRuleRow.set("COMPONENTTYPEID", entityId);
                discoveryRuleRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                discoveryRuleRow.set("PRIORITY", serverPriority);
                discoveryRuleDO.addRow(discoveryRuleRow);


                //OPERATINGSYSTEMINFO -> OSNAME CONTAINS Server AND OPERATINGSYSTEMINFO -> OSNAME CONTAINS Windows
                criteriaRow2 = new Row("DiscoveryCriteria");
                criteriaRow2.set("PROPERTYFORM", "OperatingSystemInfo");
                criteriaRow2.set("PROPERTYNAME", "OSNAME");
                criteriaRow2.set("PROPERTYRULE", "CONTAINS");
                criteriaRow2.set("PROPERTYVALUE", "Windows");
                criteriaRow2.set("HELPDESKID", MDHThreadLocal.getHelpdesk());

                discoveryRuleDO.addRow(criteriaRow2);

                discoveryFormulaRow = new Row("DiscoveryFormula");
                discoveryFormulaRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                discoveryFormulaRow.set("OPERATOR", "AND");
                discoveryFormulaRow.set("DISCOVERYCRITERIAID1", criteriaRow1.get("DISCOVERYCRITERIAID"));
                discoveryFormulaRow.set("DISCOVERYCRITERIAID2", criteriaRow2.get("DISCOVERYCRITERIAID"));
                discoveryRuleDO.addRow(discoveryFormulaRow);

                // The second rule for the same component type and priority matches "Server" AND
                // "Windows", alongside "Server" AND "Microsoft".
                discoveryRuleRow = new Row("DiscoveryRule");
                discoveryRuleRow.set("DISCOVERYFORMULAID", discoveryFormulaRow.get("DISCOVERYFORMULAID"));
                discoveryRuleRow.set("COMPONENTTYPEID", entityId);
                discoveryRuleRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                discoveryRuleRow.set("PRIORITY", serverPriority);
                discoveryRuleDO.addRow(discoveryRuleRow);

            } else {
                logger.log(Level.INFO, "Couldn't imply CI Discovery Rule for this Product Type as it does not exist : {0}", new Object[]{apiName});
            }

            apiName = "custom_asset_solarisserver";
            entityId = getEntityId(apiName);
            if (entityId != null) {
                //OPERATINGSYSTEMINFO -> OSNAME CONTAINS SunOS AND OPERATINGSYSTEMINFO -> OSNAME CONTAINS Solaris
                Row criteriaRow1 = new Row("DiscoveryCriteria");
                criteriaRow1.set("PROPERTYFORM", "OperatingSystemInfo");
                criteriaRow1.set("PROPERTYNAME", "OSNAME");
                criteriaRow1.set("PROPERTYRULE", "CONTAINS");
                criteriaRow1.set("PROPERTYVALUE", "SunOS");
                criteriaRow1.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                discoveryRuleDO.addRow(criteriaRow1);

                Row criteriaRow2 = new Row("DiscoveryCriteria");
                criteriaRow2.set("PROPERTYFORM", "OperatingSystemInfo");
                criteriaRow2.set("PROPERTYNAME", "OSNAME");
                criteriaRow2.set("PROPERTYRULE", "CONTAINS");
                criteriaRow2.set("PROPERTYVALUE", "Solaris");
                criteriaRow2.set("HELPDESKID", MDHThreadLocal.getHelpdesk());

                discoveryRuleDO.addRow(criteriaRow2);

                Row discoveryFormulaRow = new Row("DiscoveryFormula");
                discoveryFormulaRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                discoveryFormulaRow.set("OPERATOR", "AND");
                discoveryFormulaRow.set("DISCOVERYCRITERIAID1", criteriaRow1.get("DISCOVERYCRITERIAID"));
                discoveryFormulaRow.set("DISCOVERYCRITERIAID2", criteriaRow2.get("DISCOVERYCRITERIAID"));
                discoveryRuleDO.addRow(discoveryFormulaRow);

                Row discoveryRuleRow = new Row("DiscoveryRule");
                discoveryRuleRow.set("DISCOVERYFORMULAID", discoveryFormulaRow.get("DISCOVERYFORMULAID"));
                discoveryRuleRow.set("COMPONENTTYPEID", entityId);
                discoveryRuleRow.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
                discoveryRuleRow.set("PRIORITY", serverPriority);
                discoveryRuleDO.addRow(discoveryRuleRow);
            } else {
                logger.log(Level.INFO, "Couldn't imply CI Discovery Rule for this Product Type as it does not exist : {0}", new Object[]{apiName});
            }
            // Every row built above, from all branches, goes to the database in this single call.
            DataAccess.add(discoveryRuleDO);
            logger.log(Level.INFO, "Synced CI Hierarchy to Discovery rule Successfully");
            // This is reached only after the add returns. If the add fails, the value stays as it
            // was, so a later run can try again.
            GlobalConfigUtil.getInstance().updateGlobalConfigValue("ALLOW_TO_SYNC_CMDB_HIERARCHY_DR", "SCAN", "false");
        } catch (Exception e) {
            e.printStackTrace();
            logger.log(Level.INFO, "Problem while performing implyCIDiscoveryRule");
            // The exception is rethrown after logging so the caller sees the failure. The finally
            // block still restores the helpdesk id.
            throw e;
        } finally {
            MDHThreadLocal.setHelpdeskId(currentHelpdeskID);
        }
    }

}
