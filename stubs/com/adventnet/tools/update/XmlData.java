// Stand-in for the update manager's XmlData (patch descriptor): only the members this code calls.
package com.adventnet.tools.update;

/** Describes a patch: the file it was read from. */
public class XmlData {
    private final String patchFile;

    public XmlData(String patchFile) {
        this.patchFile = patchFile;
    }

    public String getPatchFile() {
        return patchFile;
    }
}
