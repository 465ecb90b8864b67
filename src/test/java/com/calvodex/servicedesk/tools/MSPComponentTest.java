/*
 * Checks that the MSP component reports the installed build number as its version and ends its
 * name and description with MSP.
 */
package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import org.junit.jupiter.api.Test;

class MSPComponentTest {

    @Test
    void theRegistrySeesTheMSPEditionOfTheInstalledBuild() {
        SDPComponent component = new MSPComponent();
        assertEquals(SDDataManager.getInstance().getBuildNumber(), component.version());
        assertTrue(component.name().endsWith("MSP") && component.description().endsWith("MSP"));
    }
}
