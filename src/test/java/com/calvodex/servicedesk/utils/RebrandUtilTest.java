/*
 * Tests RebrandUtil against a temporary server home: each test writes files under custom/rebrand,
 * then either reads the rebrand settings or merges rebranded keys into lib/resources. Before each
 * test, useCopy swaps in the home, clears RebrandUtil's two static fields and points user.dir at
 * home/bin. After each test, restore puts all four back from the values saved first. The saved
 * root and statics must be captured before they are changed, which is why each swap stores its
 * return value.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.server.utils.ServerHomeCopy;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Rebrand settings of custom/rebrand, read from the server home above the working folder (bin). */
class RebrandUtilTest {
    @TempDir
    Path home;
    /**
     * This is captured when JUnit creates the test instance, before useCopy changes user.dir.
     */
    private final String savedUserDir = System.getProperty("user.dir");
    private String savedRoot;
    private Object savedRebrand;
    private Object savedIsRebrand;
    private Path rebrand;

    @BeforeEach
    void useCopy() throws Exception {
        savedRoot = ServerHomeCopy.use(home);
        // swapStatic hands back the field's previous value, which restore() later swaps back in.
        savedRebrand = ServerHomeCopy.swapStatic(RebrandUtil.class, "rebrand", null);
        savedIsRebrand = ServerHomeCopy.swapStatic(RebrandUtil.class, "isRebrand", false);
        // user.dir is home/bin, so the folder above it, home, is where custom/rebrand is looked
        // for.
        System.setProperty("user.dir", Files.createDirectories(home.resolve("bin")).toString());
        rebrand = Files.createDirectories(home.resolve("custom/rebrand"));
    }

    @AfterEach
    void restore() throws Exception {
        System.setProperty("user.dir", savedUserDir);
        ServerHomeCopy.swapStatic(RebrandUtil.class, "rebrand", savedRebrand);
        ServerHomeCopy.swapStatic(RebrandUtil.class, "isRebrand", savedIsRebrand);
        ServerHomeCopy.restore(savedRoot);
    }

    @Test
    void givesTheRebrandSettingsAndProductName() throws Exception {
        // Languages are split on commas, while date and time formats are split on vertical bars.
        Files.writeString(rebrand.resolve("rebrand.properties"), "productName=Acme Desk\nlanguagesAllowed=en_US,fr_FR,de_DE\n"
                + "dateFormatsAllowed=dd/MM/yyyy|MM/dd/yyyy\ntimeFormatsAllowed=HH:mm|hh:mm a\n");
        RebrandUtil util = RebrandUtil.getInstance();
        // Finding rebrand.properties in the home makes isRebrand true.
        assertEquals(true, util.isRebrand());
        assertArrayEquals(new String[] {"en_US", "fr_FR", "de_DE"}, util.getAllowedLanguages());
        assertArrayEquals(new String[] {"dd/MM/yyyy", "MM/dd/yyyy"}, util.getAllowedDateFormats());
        assertArrayEquals(new String[] {"HH:mm", "hh:mm a"}, util.getAllowedTimeFormats());
        // SDDataManager takes its product name from the same rebrand file.
        assertEquals("Acme Desk", SDDataManager.getInstance().getProductName());
    }

    @Test
    void mergesRebrandKeysIntoTheApplicationResources() throws Exception {
        // lib/resources holds the base bundle that the merge writes into.
        Path resources = Files.createDirectories(home.resolve("lib/resources"));
        Files.writeString(resources.resolve("ApplicationResources.properties"), "sdp.title=ServiceDesk\nsdp.keep=kept\n");
        Files.writeString(rebrand.resolve("ApplicationResources.properties"), "sdp.title=Acme\n");
        Files.writeString(rebrand.resolve("ApplicationResources_fr_FR.properties"), "sdp.title=Acme FR\n");
        RebrandUtil util = RebrandUtil.getInstance();
        // For en_US, the rebrand ApplicationResources.properties is merged into the base file.
        // sdp.title is overwritten with Acme, and sdp.keep, which the rebrand file lacks, stays as
        // it was.
        util.updateRebrandKeys("en_US");
        Properties merged = new Properties();
        try (FileInputStream in = new FileInputStream(resources.resolve("ApplicationResources.properties").toFile())) {
            merged.load(in);
        }
        assertEquals("Acme", merged.getProperty("sdp.title"));
        assertEquals("kept", merged.getProperty("sdp.keep"));
        // The rebrand folder has a fr_FR file, but after this call lib/resources still has no
        // fr_FR file; only its absence is checked.
        util.updateRebrandKeys("fr_FR");
        assertEquals(false, Files.exists(resources.resolve("ApplicationResources_fr_FR.properties")));
    }
}
