/*
 * Checks SDClientUtil's "is the server already running" answer against a real Tomcat started by
 * ServerStart from a copied home on a free port. The check is made over HTTP, over HTTPS with a
 * self-signed certificate, and against a raw socket server that delays its body. Before each
 * query, running records the port and scheme through ChangeWebPort; getServerURL then reflects
 * those values, so SDClientUtil reads its target from the same conf. Each test stops and destroys
 * the server, after which the same query must answer false.
 */
package com.adventnet.servicedesk.server.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mspdesk.server.ServerStart;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Whether the server runs, asked of its status servlet as ChangeDBServer asks it. */
class SDClientUtilTest {
    @TempDir
    Path home;
    private final String savedHome = System.getProperty("server.home");
    private String savedRoot;
    private int port;

    @BeforeEach
    void useCopy() throws Exception {
        savedRoot = ServerHomeCopy.use(home);
        // ServerHomeCopy copies only conf, so ServerStart's webapp web.xml is copied separately
        // from the real server home.
        Files.createDirectories(home.resolve("webapp/WEB-INF"));
        Files.copy(Path.of(savedHome, "webapp/WEB-INF/web.xml"), home.resolve("webapp/WEB-INF/web.xml"));
        // Binding port 0 and closing the socket yields a free port, which Tomcat or the fake
        // server later binds.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
    }

    @AfterEach
    void restore() {
        ServerHomeCopy.restore(savedRoot);
        System.setProperty("server.home", savedHome);
    }

    private boolean running(boolean isSSL) throws Exception {
        // Writes the port and scheme that isServerAlreadyRunning and getServerURL then use, so
        // server.xml and this call must name the same port.
        ChangeWebPort.changePortAndScheme(Integer.toString(port), isSSL);
        return new SDClientUtil().isServerAlreadyRunning();
    }

    @Test
    void findsTheStartedServerAndNotTheStoppedOne() throws Exception {
        ChangeWebPort.updatePortInServerXml(home.resolve("conf/server.xml").toString(), port);
        Tomcat tomcat = ServerStart.start(home.toString());
        try {
            assertEquals(true, running(false));
            assertEquals("http://localhost:" + port, SDClientUtil.getServerURL());
            assertEquals("http", SDClientUtil.getRequestScheme());
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
        // After stop and destroy nothing listens on the port, so the same check now answers false.
        assertEquals(false, running(false));
    }

    @Test
    void anUntrustedCertificateStillMeansTheHttpsServerIsUp() throws Exception {
        Path keystore = home.resolve("conf/server.keystore");
        // keytool creates a PKCS12 keystore holding a self-signed RSA key for localhost, valid 2
        // days and protected by changeit; exit status 0 means it was written.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "sd", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        Path serverXml = home.resolve("conf/server.xml");
        // The HTTPS template names the keystore relatively; it is replaced with the absolute path
        // of the keystore just generated.
        Files.writeString(serverXml, Files.readString(home.resolve("conf/server_https.xml"))
                .replace("conf/server.keystore", keystore.toString()));
        ChangeWebPort.updatePortInServerXml(serverXml.toString(), port);
        Tomcat tomcat = ServerStart.start(home.toString());
        try {
            // The client does not trust this self-signed certificate, yet the answer is still
            // true.
            assertEquals(true, running(true));
            assertEquals("https://localhost:" + port, SDClientUtil.getServerURL());
        } finally {
            tomcat.stop();
            tomcat.destroy();
        }
        assertEquals(false, running(true));
    }

    /** A server that sends the headers, waits, then sends the body. */
    private boolean runningBehindSlowServer(String body) throws Exception {
        // Binds the very port the check will query; try-with-resources closes it only after the
        // answering thread has finished.
        try (ServerSocket server = new ServerSocket(port)) {
            Thread answer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Consumes the request headers up to the blank line before replying.
                    while (!in.readLine().isEmpty()) {
                    }
                    OutputStream out = socket.getOutputStream();
                    // Content-Length is the body's character count, which equals its byte count
                    // because the body is sent as US-ASCII.
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    // The 300 ms pause splits headers and body, so the client must keep reading
                    // after the headers to see the body.
                    Thread.sleep(300);
                    out.write(body.getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            answer.start();
            ChangeWebPort.updatePortInServerXml(home.resolve("conf/server.xml").toString(), port);
            // The check runs on the test thread while the answer thread serves the single accepted
            // connection; join waits for the reply to be fully sent.
            boolean running = running(false);
            answer.join();
            return running;
        }
    }

    @Test
    void readsABodyThatComesAfterTheHeadersAndWantsTheStatusWord() throws Exception {
        assertEquals(true, runningBehindSlowServer("ServiceDeskServerRunning"));
        // A 200 reply whose body is not the status word still counts as not running.
        assertEquals(false, runningBehindSlowServer("Starting"));
    }
}
