// Stand-in for the toolkit's BaseProcess (a process of the machine): only the members this code calls.
package com.zoho.toolkit.os.process;

/** A process that holds a file; described by what is known of it. */
public class BaseProcess {
    private final String description;

    public BaseProcess(String description) {
        this.description = description;
    }

    public boolean equals(Object other) {
        return (other instanceof BaseProcess) && ((BaseProcess) other).description.equals(description);
    }

    public int hashCode() {
        return description.hashCode();
    }

    public String toString() {
        return description;
    }
}
