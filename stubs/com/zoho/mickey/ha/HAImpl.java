// Stand-in for the HA framework's HA runtime: only the members this code calls.
package com.zoho.mickey.ha;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.zoho.mickey.ha.slave.CoreMasterHealthDetector;
import com.zoho.mickey.ha.slave.MasterHealthDetector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The HA runtime of this node (the HA module, type "HA"): its settings, and the nodes of the pair
 * as FOSNodeDetails holds them. The peer is another machine; whether it is alive is probed over
 * the network by the master health detectors.
 */
public class HAImpl implements HA {
    private HAConfig config;
    private final List<MasterHealthDetector> detectors = new ArrayList<>();

    public String getType() {
        return "HA";
    }

    public void initialize() throws Exception {
        config = HAUtil.getHAConfig();
    }

    public HAConfig getHAConfig() {
        return config;
    }

    /** Whether this node is the one that took over serving last. */
    public boolean isLastServingNode() throws Exception {
        String last = null;
        long latest = Long.MIN_VALUE;
        for (Iterator it = DataAccess.get("FOSNodeDetails", (Criteria) null).getRows("FOSNodeDetails"); it.hasNext(); ) {
            Row row = (Row) it.next();
            if (row.get("SERVING_TIME") != null && ((Number) row.get("SERVING_TIME")).longValue() > latest) {
                latest = ((Number) row.get("SERVING_TIME")).longValue();
                last = (String) row.get("IP");
            }
        }
        return last == null || last.equals(config.ipaddr());
    }

    /** The IP of the other node of the pair, or null when there is none. */
    public String getOtherNode() throws Exception {
        for (Iterator it = DataAccess.get("FOSNodeDetails", (Criteria) null).getRows("FOSNodeDetails"); it.hasNext(); ) {
            String ip = (String) ((Row) it.next()).get("IP");
            if (!ip.equals(config.ipaddr())) {
                return ip;
            }
        }
        return null;
    }

    /** The other node when it is alive, else null. */
    public String getOtherAliveNode() throws Exception {
        String other = getOtherNode();
        return (other != null && !new CoreMasterHealthDetector().isMasterDown(other)) ? other : null;
    }

    public void initializeMasterHealthDetectors() {
        detectors.clear();
        detectors.add(new CoreMasterHealthDetector());
    }

    public List<MasterHealthDetector> getMasterHealthDetectors() {
        return detectors;
    }

    /** Whether the other node is alive, checked from this node alone. */
    public static boolean standAloneMasterHealthCheck() throws Exception {
        HAImpl ha = new HAImpl();
        ha.initialize();
        return ha.getOtherAliveNode() != null;
    }
}
