// Stand-in for the help desk platform's V3 API EntityMessages: only the members this code calls.
package com.calvodex.sdpod.v3api.message;

/** The messages of an operation; a failure added makes the answer that carries them a failure. */
public class EntityMessages {
    private Exception failure;

    public void addFailure(Exception failure) {
        if (this.failure == null) {
            this.failure = failure;
        }
    }

    /** The first failure added, or null. */
    public Exception getFailure() {
        return failure;
    }
}
