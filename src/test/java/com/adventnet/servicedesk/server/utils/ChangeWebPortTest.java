/*
 * Checks ChangeWebPort against a per-test copy of the server home's conf, which ServerHomeCopy
 * makes the standalone root while ChangeWebPort's static homeDir points at the same temporary
 * directory. The tests cover four things: the port and scheme written to TrayIconInfo.xml, main
 * exiting with status 1 when its prompt gets no input, the connector port written into server.xml,
 * and the SSL keystore options being added to and removed from run.sh and wrapper.conf. Each test
 * restores the root, homeDir and the server.home property afterwards, because later test classes
 * read the same statics.
 */
package com.adventnet.servicedesk.server.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.start.TrayIconInfoParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The parts of the changeWebPort tool (its main prompts and exits) and the SSL start-script updates. */
class ChangeWebPortTest {
    @TempDir
    Path home;
    /**
     * Captured when the test instance is built, before any test sets server.home, so restore can
     * put the original value back.
     */
    private final String savedHome = System.getProperty("server.home");
    private String savedRoot;
    private Object savedHomeDir;

    @BeforeEach
    void useCopy() throws Exception {
        // use returns the previous root, which ends in a separator; ServerHomeCopy.restore strips
        // that separator before reinstating it.
        savedRoot = ServerHomeCopy.use(home);
        // Redirects ChangeWebPort's file paths into the temporary home, so the copied conf is the
        // one rewritten; the old value is handed back in restore.
        savedHomeDir = ServerHomeCopy.swapStatic(ChangeWebPort.class, "homeDir", home.toString());
    }

    @AfterEach
    void restore() throws Exception {
        // Undoes useCopy in reverse order: homeDir first, then the SDDataManager root, then the
        // property.
        ServerHomeCopy.swapStatic(ChangeWebPort.class, "homeDir", savedHomeDir);
        ServerHomeCopy.restore(savedRoot);
        System.setProperty("server.home", savedHome);
    }

    @Test
    void changesPortAndSchemeInTrayIconInfo() throws Exception {
        String trayIconInfo = home.resolve("conf/TrayIconInfo.xml").toString();
        // true asks for https; the call returns true and both values land in TrayIconInfo.xml,
        // read back through TrayIconInfoParser.
        assertEquals(true, ChangeWebPort.changePortAndScheme("9443", true));
        Properties info = new TrayIconInfoParser(trayIconInfo).getSystemInfo();
        assertEquals("9443", info.get("WebPort"));
        assertEquals("https", info.get("RequestScheme"));
        // A second call with false switches the scheme back to http, so the scheme follows the
        // flag on every call.
        ChangeWebPort.changePortAndScheme("8081", false);
        assertEquals("http", new TrayIconInfoParser(trayIconInfo).getSystemInfo().get("RequestScheme"));
    }

    @Test
    void mainEndsWithFailureWhenTheHttpQuestionGetsNoAnswer() throws Exception {
        // main runs in a separate JVM, so its exit status can be read without ending the test JVM.
        // Its working directory is home/bin and server.home is "..", so relative paths resolve to
        // the temporary home.
        Process process = new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Dserver.home=..", ChangeWebPort.class.getName(), "8081")
                .directory(Files.createDirectories(home.resolve("bin")).toFile()).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Closing stdin hands the HTTP question an end of input instead of an answer, which must
        // end the tool with status 1.
        process.getOutputStream().close();
        try {
            // The 60-second bound turns a tool that keeps waiting on the prompt into a failed
            // assertion instead of a hung build.
            assertEquals(true, process.waitFor(60, TimeUnit.SECONDS));
            assertEquals(1, process.exitValue());
        } finally {
            // Kills the child in any case, including when an assertion failed while it was still
            // running.
            process.destroyForcibly();
        }
    }

    @Test
    void setsTheConnectorPortOfTheGivenOrTheHomeServerXml() throws Exception {
        String serverXml = home.resolve("conf/server.xml").toString();
        ChangeWebPort.updatePortInServerXml(serverXml, 9090);
        assertEquals(9090, SDInstallUtil.getWebServerPort(serverXml));
        System.setProperty("server.home", home.toString());
        // A null path makes the method use server.home's conf/server.xml, so server.home is
        // pointed at the temporary home first.
        ChangeWebPort.updatePortInServerXml(null, 9191);
        assertEquals(9191, SDInstallUtil.getWebServerPort(serverXml));
    }

    @Test
    void putsTheKeystoreIntoRunShAndWrapperConfAndTakesItOut() throws Exception {
        // Reads the SSL connector's attributes from the HTTPS template; a file that does not exist
        // yields null instead of an empty set.
        Properties ssl = ChangeWebPort.getSSLConnectorProp(home.resolve("conf/server_https.xml").toString());
        assertEquals("conf/server.keystore", ssl.getProperty("keystoreFile"));
        assertNull(ChangeWebPort.getSSLConnectorProp(home.resolve("conf/none.xml").toString()));

        Path runSh = Files.createDirectories(home.resolve("bin")).resolve("run.sh");
        String start = "JAVA_OPTS=\"-Dserver.home=.. -Dconnection.track=false\"";
        Files.write(runSh, List.of("#!/bin/sh", start));
        // Called twice on purpose: the keystore, type and password options are appended to
        // JAVA_OPTS inside its closing quote only once.
        ChangeWebPort.updateRunForSSLCert(ssl, true);
        ChangeWebPort.updateRunForSSLCert(ssl, true);
        assertEquals(List.of("#!/bin/sh", "JAVA_OPTS=\"-Dserver.home=.. -Dconnection.track=false"
                + " -Djavax.net.ssl.keyStore=../conf/server.keystore -Djavax.net.ssl.keyStoreType=PKCS12"
                + " -Djavax.net.ssl.keyStorePassword=changeit\""), Files.readAllLines(runSh));
        // false removes exactly the options added above and leaves the original line unchanged.
        ChangeWebPort.updateRunForSSLCert(ssl, false);
        assertEquals(List.of("#!/bin/sh", start), Files.readAllLines(runSh));

        Path wrapper = home.resolve("conf/wrapper.conf");
        // Numbers 2, 7 and 9 are deliberately gappy, and entry 7 already holds an older keystore
        // option.
        Files.write(wrapper, List.of("# Java Additional Parameters", "wrapper.java.additional.2=-Xmx1g",
                "wrapper.java.additional.7=-Djavax.net.ssl.keyStore=../old", "wrapper.java.additional.9=-Dserver.home=..", "# end"));
        // The old keystore entry is dropped, the remaining entries are renumbered from 1 in their
        // order, and keystore, password and type follow as 3, 4 and 5. Lines outside the numbered
        // block stay put.
        ChangeWebPort.updateWrapperForSSLCert(ssl, true);
        assertEquals(List.of("# Java Additional Parameters", "wrapper.java.additional.1=-Xmx1g",
                "wrapper.java.additional.2=-Dserver.home=..", "wrapper.java.additional.3=-Djavax.net.ssl.keyStore=../conf/server.keystore",
                "wrapper.java.additional.4=-Djavax.net.ssl.keyStorePassword=changeit",
                "wrapper.java.additional.5=-Djavax.net.ssl.keyStoreType=PKCS12", "# end"), Files.readAllLines(wrapper));
        ChangeWebPort.updateWrapperForSSLCert(ssl, false);
        assertEquals(List.of("# Java Additional Parameters", "wrapper.java.additional.1=-Xmx1g",
                "wrapper.java.additional.2=-Dserver.home=..", "# end"), Files.readAllLines(wrapper));
        // The rewrites leave no conf/wrapper1.conf behind.
        assertEquals(false, Files.exists(home.resolve("conf/wrapper1.conf")));
    }

    @Test
    void keepsTheJavaParametersOfAWrapperConfWithoutTheMarker() throws Exception {
        Path wrapper = home.resolve("conf/wrapper.conf");
        Files.write(wrapper, List.of("wrapper.java.command=java", "wrapper.java.additional.3=-Xmx1g"));
        // Even with an empty property set and no "# Java Additional Parameters" marker line, the
        // additional entries are renumbered from 1 (3 becomes 1) and other lines are kept.
        ChangeWebPort.updateWrapperForSSLCert(new Properties(), false);
        assertEquals(List.of("wrapper.java.command=java", "wrapper.java.additional.1=-Xmx1g"), Files.readAllLines(wrapper));
    }
}
