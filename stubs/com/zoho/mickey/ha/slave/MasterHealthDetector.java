// Stand-in for the HA framework's MasterHealthDetector: only the members this code calls.
package com.zoho.mickey.ha.slave;

/** A probe of whether the serving (master) node is down. */
public interface MasterHealthDetector {
    boolean isMasterDown(String ip) throws Exception;

    String getName();
}
