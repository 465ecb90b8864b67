// Stand-in for the HA framework's HA configuration: only the members this code calls.
package com.zoho.mickey.ha;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.conf.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The HA settings of this node, from conf/ha.conf of the server home (or the file the persistence
 * conf names as ha.conf.file): ipaddr (this node), peer.ip, repl.handler (the file replication
 * class; replication is on when it is set) and repl.conf (the replication settings file).
 */
public class HAConfig {
    private final Properties props = new Properties();

    HAConfig() throws IOException {
        String name = PersistenceInitializer.getConfigurationValue("ha.conf.file");
        File file = new File(Configuration.getString("server.home"), (name != null) ? name : "conf" + File.separator + "ha.conf");
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
    }

    public boolean replicationEnabled() {
        return ReplicationHandler() != null;
    }

    public String ReplicationHandler() {
        return props.getProperty("repl.handler");
    }

    /** The replication settings: the file repl.conf names, or these settings when there is none. */
    public Properties replConf() throws IOException {
        String name = props.getProperty("repl.conf");
        File file = new File(Configuration.getString("server.home"), (name != null) ? name : "");
        if (name == null || !file.isFile()) {
            return props;
        }
        Properties repl = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            repl.load(in);
        }
        return repl;
    }

    public String ipaddr() {
        return props.getProperty("ipaddr");
    }

    public String getPeerIP() {
        return props.getProperty("peer.ip");
    }
}
