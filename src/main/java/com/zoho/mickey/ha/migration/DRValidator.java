/*
 * Checks before an upgrade that the DR setup allows it. The check fails if the current server is a
 * DR server, if any other-DC server still answers heartbeats, or if any of them is listed in
 * FOSNodeDetails. The checks run in that order and stop at the first failure, which is logged and
 * shown through HAValidator.displayError before false is returned. For each IP, both the heartbeat
 * check and the FOS check run before the next IP is tried. Any exception, including one from the
 * FOS lookup, is rethrown as a RuntimeException.
 */
package com.zoho.mickey.ha.migration;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.QueryConstructor;
import com.zoho.mickey.ds.Records;
import com.zoho.mickey.ha.dr.DRConfig;
import com.zoho.mickey.ha.dr.DRUtil;
import com.zoho.mickey.ha.dr.DisasterRecovery;

import java.sql.Connection;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Validates the DR setup before upgrades.
 */

public class DRValidator {
    private static final Logger LOGGER = Logger.getLogger(DRValidator.class.getName());

    protected boolean validateDR() {
        try {
            DisasterRecovery disasterRecovery = new DisasterRecovery();
            disasterRecovery.initialize();
            DRConfig drConfig = disasterRecovery.getConfig();
            // Node details must be loaded on the config before getOtherDC can return the other
            // servers.
            drConfig.initializeNodeDetails();
            // Runs first, so a DR server fails without any heartbeat or database checks.
            if (DRUtil.isDRServer()) {
                LOGGER.log(Level.SEVERE, "Current server is a DR server. Upgrades can be done only in a DC server.");
                HAValidator.displayError("Current server is a DR server. Upgrades can be done only in a DC server.");
                return false;
            }
            Set<String> otherIPs = drConfig.getOtherDC();
            for (String ip : otherIPs) {
                // A heartbeat that has not failed means the server is treated as alive, and that
                // alone blocks the upgrade.
                if (!DRUtil.isHeartBeatFailed(false, ip, true)) {
                    LOGGER.log(Level.SEVERE, "One of the DR server is alive. Upgrades can be done when all four servers are down.");
                    HAValidator.displayError("One of the DR server is alive. Upgrades can be done when all four servers are down.");
                    return false;
                }
                // An IP present in FOSNodeDetails is read as that server having taken over as DC.
                if (checkEntryInFOS(ip)) {
                    LOGGER.log(Level.SEVERE, "Other server [{0}] has taken over as DC.", ip);
                    HAValidator.displayError("Other server ["+ ip +"] has taken over as DC.");
                    return false;
                }
            }
            // Also reached when getOtherDC returns no servers, so an empty set passes.
            return true;
        } catch (Exception exception) {
            throw new RuntimeException("Exception occurred while validating DR setup.", exception);
        }
    }

    /**
     * Checks whether the given IP has an entry in FOSNodeDetails; throws on any error.
     */
    private static boolean checkEntryInFOS(String ipaddr) {
        // Selects only the IP column, for rows whose IP exactly equals the given address.
        SelectQuery selectQuery = QueryConstructor.get("FOSNodeDetails", new Criteria(new Column("FOSNodeDetails", "IP"), ipaddr, QueryConstants.EQUAL), new String[] {"IP"});
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            // findAny stops after the first row, and try-with-resources closes the connection once
            // the result is known.
            return Records.query(selectQuery).connection(connection).stream().findAny().isPresent();
        } catch (Exception exception) {
            LOGGER.log(Level.SEVERE, "Exception occurred while checking FOSNodeDetails for [" + ipaddr + "].", exception);
            throw new RuntimeException("Exception occurred while checking FOSNodeDetails for [" + ipaddr + "].", exception);
        }
    }

}
