// Stand-in for the toolkit's FileHandler: only the members this code calls.
package com.zoho.toolkit.commons.file;

import java.io.IOException;
import java.nio.file.Path;

public interface FileHandler {
    /** Copies the file into the directory, under its own name. */
    void copyIntoDirectory(Path file, Path directory) throws IOException;
}
