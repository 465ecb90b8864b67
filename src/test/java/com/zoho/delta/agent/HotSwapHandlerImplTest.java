/*
 * Checks that HotSwapHandlerImpl.allowPatchUpgrade answers from the isHotswapEnabled key of
 * conf/auto_upgrade.properties under server.home: the values true and false pass through, a
 * missing file or key gives false, and any other value makes the call throw.
 */
package com.zoho.delta.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.adventnet.tools.update.XmlData;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HotSwapHandlerImplTest {
    @TempDir
    Path home;
    /**
     * Read when each test instance is built, before allow changes server.home, so restoreHome can
     * put back the value from outside the test.
     */
    private final String savedHome = System.getProperty("server.home");

    @AfterEach
    void restoreHome() {
        System.setProperty("server.home", savedHome);
    }

    private boolean allow(String settings) throws Exception {
        Files.createDirectories(home.resolve("conf"));
        if (settings != null) {
            Files.writeString(home.resolve("conf").resolve("auto_upgrade.properties"), settings);
        }
        System.setProperty("server.home", home.toString());
        return new HotSwapHandlerImpl().allowPatchUpgrade(new XmlData("patch.ppm"));
    }

    @Test
    void followsTheHotSwapSetting() throws Exception {
        assertEquals(true, allow("isHotswapEnabled=true\n"));
        assertEquals(false, allow("isHotswapEnabled=false\n"));
    }

    @Test
    void noSettingOrNoSettingsMeansNoHotSwap() throws Exception {
        // The null case must run first: allow never deletes the settings file, so a file written
        // by an earlier call would still be read.
        assertEquals(false, allow(null));
        assertEquals(false, allow("autoUpgrade=true\n"));
    }

    @Test
    void aSettingThatIsNoBooleanFailsTheUpgrade() {
        assertThrows(RuntimeException.class, () -> allow("isHotswapEnabled=yes\n"));
    }
}
