/*
 * Checks what SDDataManager reads from the conf of a standalone server home: build and release
 * numbers, product names, the demo and rebrand flags, architecture, languages and directories. It
 * also checks the solution link that SDConfig reads. Each test first rewrites files in the copied
 * conf, then calls getInstance, and the root is handed back after each test.
 */
package com.adventnet.servicedesk.server.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Build, product and path information read from the conf files of the (standalone) server home. */
class SDDataManagerTest {
    @TempDir
    Path home;
    private String savedRoot;

    @BeforeEach
    void useCopy() throws Exception {
        savedRoot = ServerHomeCopy.use(home);
    }

    @AfterEach
    void restore() {
        ServerHomeCopy.restore(savedRoot);
    }

    private void write(String file, String content) throws Exception {
        // Files go into home/conf, which is the conf directory once ServerHomeCopy has made home
        // the standalone root.
        Files.writeString(home.resolve("conf").resolve(file), content);
    }

    @Test
    void readsBuildAndProductInformation() throws Exception {
        // Build 15131, release 15.2 and demo false come from here; product name, display name,
        // rebrand flag and languages come from rebrandInfo.xml.
        write("buildInfo.xml", "<SERVICEDESK_DATA><BUILD number=\"15131\"/><RELEASE version=\"15.2\"/><DEMOBUILD demo=\"false\"/></SERVICEDESK_DATA>");
        write("rebrandInfo.xml", "<REBRAND_DATA><PRODUCT name=\"Desk MSP\"/><PRODUCTDISPLAYNAME name=\"Desk\"/>"
                + "<REBRAND value=\"true\"/><LANGUAGE value=\"en_US,fr_FR,de_DE\"/></REBRAND_DATA>");
        write("sdpArchitecture.xml", "<SERVICEDESK_DATA><ARCHITECTURE version=\"64\"/></SERVICEDESK_DATA>");
        SDDataManager data = SDDataManager.getInstance();
        assertEquals("15131", data.getBuildNumber());
        assertEquals("15.2", data.getReleaseNumber());
        assertEquals("Desk MSP", data.getProductName());
        assertEquals("Desk", data.getProductDisplayName());
        assertEquals(false, data.isDemoBuild());
        assertEquals(true, data.isRebranded());
        assertEquals("64", data.getBuildArchitecture());
        // The comma-separated LANGUAGE value becomes a list in its written order.
        assertEquals(List.of("en_US", "fr_FR", "de_DE"), data.getSelectedLanguages());
        // ShowMetaInfo comes from none of the files written here.
        assertEquals("false", data.getBuildMeta().getProperty("ShowMetaInfo"));
    }

    @Test
    void fallsBackWhenEntriesAreMissing() throws Exception {
        // With the architecture file gone, getBuildArchitecture falls back to "32".
        Files.delete(home.resolve("conf/sdpArchitecture.xml"));
        write("buildInfo.xml", "<SERVICEDESK_DATA><BUILD number=\"1\"/><RELEASE version=\"2\"/><DEMOBUILD demo=\"true\"/></SERVICEDESK_DATA>");
        // No PRODUCTDISPLAYNAME gives null, no REBRAND gives false, and a blank LANGUAGE value
        // gives null instead of an empty list.
        write("rebrandInfo.xml", "<REBRAND_DATA><PRODUCT name=\"P\"/><LANGUAGE value=\" \"/></REBRAND_DATA>");
        SDDataManager data = SDDataManager.getInstance();
        assertEquals(true, data.isDemoBuild());
        assertEquals(false, data.isRebranded());
        assertNull(data.getProductDisplayName());
        assertEquals("32", data.getBuildArchitecture());
        assertNull(data.getSelectedLanguages());
    }

    @Test
    void standaloneModeMovesAllPathsToServerDir() throws Exception {
        SDDataManager data = SDDataManager.getInstance();
        // The root ends with "/", which is why ServerHomeCopy.restore cuts the last character.
        assertEquals(home.toString() + "/", data.getRootDir());
        assertEquals(home.resolve("conf"), Path.of(data.getConfDir()));
        assertEquals(home.resolve("logs"), Path.of(data.getLogDir()));
        write("tool.conf", "url=jdbc:postgresql://localhost/db\n");
        // getProperties loads a properties file by path; a missing file gives an empty set (size
        // 0) instead of an error.
        assertEquals("jdbc:postgresql://localhost/db", SDDataManager.getProperties(data.getConfDir() + "tool.conf").getProperty("url"));
        assertEquals(0, SDDataManager.getProperties(data.getConfDir() + "missing.conf").size());
    }

    @Test
    void readsTheSolutionLinkOrNothing() throws Exception {
        // Nulling SDConfig's static dataManager makes getInstance build afresh from the
        // sdconfig.xml written next; the saved value goes back in finally.
        Object savedConfig = ServerHomeCopy.swapStatic(SDConfig.class, "dataManager", null);
        try {
            write("sdconfig.xml", "<sd_configuration><solution_link value=\"/Solutions.do\"/></sd_configuration>");
            assertEquals("/Solutions.do", SDConfig.getInstance().getSolutionLink());
            // The root already ends in "/", so joining it with a path that starts with "/" yields
            // the double slash expected here.
            assertEquals(home + "//applications/extracted/AdventNetServiceDesk.eear/AdventNetServiceDeskWC.ear/"
                    + "AdventNetServiceDesk.war/doctool", SDConfig.getInstance().getRootDir());
            write("sdconfig.xml", "<sd_configuration><other value=\"x\"/></sd_configuration>");
            // Reset again so the rewritten file is read; without a solution_link element the link
            // is "" rather than null.
            ServerHomeCopy.swapStatic(SDConfig.class, "dataManager", null);
            assertEquals("", SDConfig.getInstance().getSolutionLink());
        } finally {
            ServerHomeCopy.swapStatic(SDConfig.class, "dataManager", savedConfig);
        }
    }
}
