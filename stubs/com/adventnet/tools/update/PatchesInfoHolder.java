// Stand-in for the update manager's PatchesInfoHolder: only the members this code calls.
package com.adventnet.tools.update;

import java.util.HashSet;
import java.util.Set;

/** The patches the update manager applies by hot swap, by file name. */
public class PatchesInfoHolder {
    private static final Set<String> HOT_SWAPPABLE = new HashSet<>();

    public static void addHotSwappablePatch(String ppmName) {
        HOT_SWAPPABLE.add(ppmName);
    }

    public static boolean isHotSwappablePatch(String ppmName) {
        return HOT_SWAPPABLE.contains(ppmName);
    }
}
