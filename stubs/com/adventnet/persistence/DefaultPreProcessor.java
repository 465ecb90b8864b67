// Stand-in for the persistence framework's pre-processor: only the members this code calls.
package com.adventnet.persistence;

import com.adventnet.tools.update.PrePostProcessInterface;

import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The framework's step before a patch's files are put in place: preInstall, then installPatch; a
 * failure fails the step. Revert goes through preRevert.
 */
public class DefaultPreProcessor implements PrePostProcessInterface {
    private static final Logger LOGGER = Logger.getLogger(DefaultPreProcessor.class.getName());

    public int install(Properties props) {
        try {
            int result = preInstall(props);
            installPatch(props);
            return result;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Pre-processing failed", e);
            return 9;
        }
    }

    public int preInstall(Properties props) throws Exception {
        return 1;
    }

    public void installPatch(Properties props) throws Exception {
    }

    public int revert(Properties props) {
        return preRevert(props);
    }

    public int preRevert(Properties props) {
        return 1;
    }

    public String getErrorMsg() {
        return null;
    }

    public Object[] getFilesToModify() {
        return null;
    }

    public boolean isFilesToBeBackedUp() {
        return false;
    }
}
