// Stand-in for the update manager's XmlData (patch descriptor): only the members this code calls.
package com.adventnet.tools.update;

import java.util.Hashtable;

/** Describes a patch: the file it was read from, and its contexts by name. */
public class XmlData {
    private final String patchFile;
    private final Hashtable<String, UpdateData> contextTable = new Hashtable<>();

    public XmlData(String patchFile) {
        this.patchFile = patchFile;
    }

    public String getPatchFile() {
        return patchFile;
    }

    public Hashtable getContextTable() {
        return contextTable;
    }
}
