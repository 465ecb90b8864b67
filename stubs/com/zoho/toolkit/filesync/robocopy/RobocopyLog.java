// Stand-in for the file-sync toolkit's RobocopyLog: only the members this code calls.
package com.zoho.toolkit.filesync.robocopy;

public enum RobocopyLog {
    BOTH
}
