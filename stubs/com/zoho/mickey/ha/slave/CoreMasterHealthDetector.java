// Stand-in for the HA framework's CoreMasterHealthDetector: only the members this code calls.
package com.zoho.mickey.ha.slave;

import com.adventnet.iam.security.SecurityUtil;
import com.zoho.conf.Configuration;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.w3c.dom.Element;

/**
 * Probes the other node over the network: it is down when its web port (the nodes are mirrored
 * installations, so the port of this node's conf/server.xml) does not accept a connection.
 */
public class CoreMasterHealthDetector implements MasterHealthDetector {

    public boolean isMasterDown(String ip) throws Exception {
        Element connector = (Element) SecurityUtil.getDocumentBuilder()
                .parse(new File(Configuration.getString("server.home"), "conf" + File.separator + "server.xml"))
                .getElementsByTagName("Connector").item(0);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(ip, Integer.parseInt(connector.getAttribute("port"))), 2000);
            return false;
        } catch (java.io.IOException e) {
            return true;
        }
    }

    /** True when the node at ip is down. */
    public boolean checkMasterStatus(String ip, boolean ignored) throws Exception {
        return isMasterDown(ip);
    }

    public String getName() {
        return "CoreMasterHealthDetector";
    }
}
