// Stand-in for the HA framework's file replication between the nodes: only the members this code calls.
package com.zoho.mickey.ha.filereplication;

import com.zoho.mickey.ha.HAConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * File replication between the nodes is the HA framework's and is not rebuilt: this stand-in
 * records each completion it is asked for (the peer whose pending changes are taken over).
 */
public class FileReplicationHandler {
    public static final List<String> COMPLETED = new ArrayList<>();
    private HAConfig config;

    public void initialize(HAConfig config, Properties replConf) {
        this.config = config;
    }

    public void completePendingReplication() {
        COMPLETED.add(config.getPeerIP());
    }
}
