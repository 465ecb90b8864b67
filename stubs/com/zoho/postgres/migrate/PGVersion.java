// Stand-in for the bundled-PostgreSQL migration tool's version: only the members this code calls.
package com.zoho.postgres.migrate;

/** A PostgreSQL version, by its major number; two versions differ in the major or not at all that counts. */
public class PGVersion {
    public enum DiffType {
        MAJOR, NONE
    }

    private final int major;

    public PGVersion(int major) {
        this.major = major;
    }

    public int getMajor() {
        return major;
    }

    public DiffType diff(PGVersion other) {
        return (other.major == major) ? DiffType.NONE : DiffType.MAJOR;
    }

    public String toString() {
        return String.valueOf(major);
    }
}
