/*
 * Starts Tomcat once through ServerStart from a home holding copies of server.xml and web.xml, on
 * a free port written into server.xml. It then queries the client-util servlet at the path web.xml
 * maps. Each export query answers with the URL it would fetch through localhost on that port; an
 * unknown export answers 400. All tests share the one server, stopped after the last test, which
 * then restores server.home.
 */
package com.adventnet.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.mspdesk.server.ServerStart;
import com.adventnet.servicedesk.server.utils.ChangeWebPort;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The export servlet as the running program serves it: started by ServerStart, mapped in web.xml. */
class MSPHdClientUtilServletTest {
    /**
     * Static, so the one server started in BeforeAll can use the same directory for every test.
     */
    @TempDir
    static Path home;
    private static Tomcat tomcat;
    private static int port;
    private static final String SAVED_HOME = System.getProperty("server.home");

    @BeforeAll
    static void start() throws Exception {
        Path server = new File(SAVED_HOME).toPath();
        Files.createDirectories(home.resolve("conf"));
        Files.createDirectories(home.resolve("webapp/WEB-INF"));
        Files.copy(server.resolve("conf/server.xml"), home.resolve("conf/server.xml"));
        Files.copy(server.resolve("webapp/WEB-INF/web.xml"), home.resolve("webapp/WEB-INF/web.xml"));
        // Binding port 0 and closing finds a free port, which is then written into the copied
        // server.xml before the start.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        ChangeWebPort.updatePortInServerXml(home.resolve("conf/server.xml").toString(), port);
        tomcat = ServerStart.start(home.toString());
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
        System.setProperty("server.home", SAVED_HOME);
    }

    private static String get(String query) throws Exception {
        // Returns the body on 200 and the status code as text otherwise, so a test can compare
        // either with one assertEquals.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://localhost:" + port + "/servlets/HdClientUtilServlet?" + query).openConnection();
        if (conn.getResponseCode() != 200) {
            return Integer.toString(conn.getResponseCode());
        }
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void jobSheetExportFetchesTheJobSheetPrintViewThroughLocalhost() throws Exception {
        // woID is taken from workOrderID (42), not from woID (5). templateId arrives as "7&x"
        // after decoding and goes out re-encoded as jId=7%26x.
        assertEquals("http://localhost:" + port + "/WorkOrder.do?woID=42&fromListView=false&woMode=jobSheetPrintWO&jId=7%26x",
                get("query=ExportAsPDFForJobsheet&exportPDFFrom=jobSheet&woID=5&workOrderID=42&templateId=7%26x"));
    }

    @Test
    void missingParametersAreWrittenAsNullAndOtherExportsStayWithTheBase() throws Exception {
        // Missing workOrderID and templateId appear as the literal text "null".
        assertEquals("http://localhost:" + port + "/WorkOrder.do?woID=null&fromListView=false&woMode=jobSheetPrintWO&jId=null",
                get("query=ExportAsPDFForJobsheet&exportPDFFrom=jobSheet"));
        // ExportAsPDF keeps the base print view and uses woID (5) directly.
        assertEquals("http://localhost:" + port + "/WorkOrder.do?woID=5&woMode=printWO", get("query=ExportAsPDF&woID=5"));
        assertEquals("400", get("query=NoSuchExport"));
    }
}
