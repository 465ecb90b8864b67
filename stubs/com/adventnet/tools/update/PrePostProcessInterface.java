// Stand-in for the update manager's pre/post-processor contract: only the members this code calls.
package com.adventnet.tools.update;

import java.util.Properties;

/** A step the update manager runs before or after copying a patch's files: 1 means done, 9 failed. */
public interface PrePostProcessInterface {
    int install(Properties props);

    int revert(Properties props);

    String getErrorMsg();

    Object[] getFilesToModify();

    boolean isFilesToBeBackedUp();
}
