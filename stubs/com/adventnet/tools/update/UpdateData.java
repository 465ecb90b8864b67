// Stand-in for the update manager's UpdateData (one context of a patch): only the members this code calls.
package com.adventnet.tools.update;

import java.util.Vector;

public class UpdateData {
    private final Vector<FileGroup> groups = new Vector<>();

    /** The file groups of the context. */
    public Vector getContextVector() {
        return groups;
    }
}
