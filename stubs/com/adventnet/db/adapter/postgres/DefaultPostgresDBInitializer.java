// Stand-in for the framework's DefaultPostgresDBInitializer: only the members this code calls.
package com.adventnet.db.adapter.postgres;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Properties;

/** Probes whether a PostgreSQL server (here the peer's) accepts connections on its port. */
public class DefaultPostgresDBInitializer {
    private Properties props;

    public void initialize(Properties props) {
        this.props = props;
    }

    public boolean checkServerStatus(String host, int port, String user) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), 2000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
