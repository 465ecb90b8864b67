// Stand-in for the HA-DR framework's DR topology: only the members this code calls.
package com.zoho.mickey.ha.dr;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.zoho.mickey.ha.HAUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The nodes of the two data centres, from HADRNodeDetails (NODE_ID, IP, TYPE "DC" or "DR"), seen from this node. */
public class DRConfig {
    private String ipaddr;
    private final Map<String, Row> nodes = new LinkedHashMap<>();

    public void initialize() throws Exception {
        ipaddr = HAUtil.getHAConfig().ipaddr();
    }

    public void initializeNodeDetails() throws Exception {
        nodes.clear();
        for (Iterator it = DataAccess.get("HADRNodeDetails", (Criteria) null).getRows("HADRNodeDetails"); it.hasNext(); ) {
            Row row = (Row) it.next();
            nodes.put((String) row.get("IP"), row);
        }
    }

    /** The type of this node's data centre; a node not listed is in the DC. */
    String getType() {
        Row own = nodes.get(ipaddr);
        return (own == null) ? "DC" : (String) own.get("TYPE");
    }

    Row getNode(String ip) {
        return nodes.get(ip);
    }

    /** The IPs of the nodes in the other data centre. */
    public Set<String> getOtherDC() {
        Set<String> other = new LinkedHashSet<>();
        for (Row row : nodes.values()) {
            if (!getType().equals(row.get("TYPE"))) {
                other.add((String) row.get("IP"));
            }
        }
        return other;
    }
}
