// Stand-in for the update manager's phase listener: only the members this code calls.
package com.adventnet.tools.update.installer;

public interface PatchInstallationStateTracker {
    void onNotify(String ppmPath, PatchInstallationState state);
}
