// Stand-in for the HA-DR framework's DRUtil: only the members this code calls.
package com.zoho.mickey.ha.dr;

import com.zoho.mickey.ha.slave.CoreMasterHealthDetector;

public class DRUtil {

    public static boolean isDRServer() throws Exception {
        return "DR".equals(config().getType());
    }

    /** Whether the node at ip does not answer (probed as the HA peer is). */
    public static boolean isHeartBeatFailed(boolean ignored, String ip, boolean ignoredToo) throws Exception {
        return new CoreMasterHealthDetector().isMasterDown(ip);
    }

    public static int getNodeID(String ip) throws Exception {
        return ((Number) config().getNode(ip).get("NODE_ID")).intValue();
    }

    private static DRConfig config() throws Exception {
        DRConfig config = new DRConfig();
        config.initialize();
        config.initializeNodeDetails();
        return config;
    }
}
