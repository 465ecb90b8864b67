// Stand-in for the update manager's pre/post-processor contract: only the members this code calls.
package com.adventnet.tools.update;

import java.util.Properties;

/**
 * A step the update manager runs before or after it puts a patch's files in place. install and
 * revert answer 1 when the step succeeded; any other value fails the patch.
 */
public interface PrePostProcessInterface {
    int install(Properties props);

    int revert(Properties props);

    String getErrorMsg();

    Object[] getFilesToModify();

    boolean isFilesToBeBackedUp();
}
