/*
 * Checks the port helpers of SDInstallUtil and PortCheckerUtil. A port held by a bound socket,
 * above 65535, or non-numeric each get a distinct status code. The old web port is read from
 * old_server_config.properties in user.dir, and the web port from a server.xml given by path or
 * found under server.home. Both system properties are captured per instance and restored after
 * each test.
 */
package com.adventnet.servicedesk.server.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Port checks of the installer and the tools, and the web port they read from server.xml. */
class SDInstallUtilTest {
    @TempDir
    Path home;
    private final String savedHome = System.getProperty("server.home");
    /**
     * The tests change user.dir and server.home, so both are captured here and restored after each
     * test.
     */
    private final String savedUserDir = System.getProperty("user.dir");

    @AfterEach
    void restore() {
        System.setProperty("server.home", savedHome);
        System.setProperty("user.dir", savedUserDir);
    }

    @Test
    void tellsWhetherAPortIsUsable() throws Exception {
        int port;
        // Port 0 gives a free port, which stays bound inside the try, so both checkers see it as
        // taken.
        try (ServerSocket busy = new ServerSocket(0)) {
            port = busy.getLocalPort();
            assertEquals(SDInstallUtil.PORT_OCCUPIED_BY_OTHERS, SDInstallUtil.isPortUsable(Integer.toString(port)));
            assertEquals(false, PortCheckerUtil.getInstance().checkPortAvailability(port, false));
        }
        // Once the socket is closed, the same port is reported as NO_PROBLEM.
        assertEquals(SDInstallUtil.NO_PROBLEM, SDInstallUtil.isPortUsable(Integer.toString(port)));
        assertEquals(SDInstallUtil.PORT_OUT_OF_RANGE, SDInstallUtil.isPortUsable("70000"));
        // A value that is not a number is reported as occupied, not as out of range.
        assertEquals(SDInstallUtil.PORT_OCCUPIED_BY_OTHERS, SDInstallUtil.isPortUsable("web"));
        assertEquals(false, PortCheckerUtil.getInstance().checkPortAvailability(-1));
    }

    @Test
    void readsTheOldWebPortWhenThereIsOne() throws Exception {
        // getPort reads old_server_config.properties from user.dir; no file, or a WebPort that is
        // not a number, gives -1.
        System.setProperty("user.dir", home.toString());
        assertEquals(-1, new PortCheckerUtil().getPort("WebServer"));
        Files.writeString(home.resolve("old_server_config.properties"), "WebPort=8181\n");
        assertEquals(8181, new PortCheckerUtil().getPort("WebServer"));
        Files.writeString(home.resolve("old_server_config.properties"), "WebPort=none\n");
        assertEquals(-1, new PortCheckerUtil().getPort("WebServer"));
    }

    @Test
    void readsTheWebPortOfAnHttpOrHttpsServerXml() throws Exception {
        Path conf = Files.createDirectories(home.resolve("conf"));
        Path server = Path.of(savedHome, "conf");
        // The shipped templates give 8080 for HTTP and 8443 for HTTPS.
        assertEquals(8080, SDInstallUtil.getWebServerPort(server.resolve("server_http.xml").toString()));
        assertEquals(8443, SDInstallUtil.getWebServerPort(server.resolve("server_https.xml").toString()));
        // Three connectors: one with an https scheme on 8443, one on 8009 with the NIO protocol
        // and no scheme, and an HTTP/1.1 one on 9090. With this mix the reported web port is 9090.
        Files.writeString(conf.resolve("server.xml"), "<Server><Service>"
                + "<Connector port=\"8443\" scheme=\"https\" protocol=\"org.apache.coyote.http11.Http11NioProtocol\"/>"
                + "<Connector port=\"8009\" protocol=\"org.apache.coyote.http11.Http11NioProtocol\"/>"
                + "<Connector port=\"9090\" protocol=\"HTTP/1.1\"/></Service></Server>");
        System.setProperty("server.home", home.toString());
        // Without an argument the port comes from server.xml under server.home's conf.
        assertEquals(9090, SDInstallUtil.getWebServerPort());
        // A missing server.xml gives 0, unlike the -1 that getPort returns.
        assertEquals(0, SDInstallUtil.getWebServerPort(conf.resolve("missing.xml").toString()));
    }
}
