// Stand-in for the update manager's FileGroup (files of a patch context): only the members this code calls.
package com.adventnet.tools.update;

import java.util.Vector;

public class FileGroup {
    private final Vector<String> fileNames = new Vector<>();

    public Vector getFileNameVector() {
        return fileNames;
    }
}
