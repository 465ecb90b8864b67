// Stand-in for the persistence framework's Range: only the members this code calls.
package com.adventnet.ds.query;

/** The rows of a query to fetch: count rows from the start-th (the first row is 1). */
public class Range {
    private final int startIndex;
    private final int numOfObjects;

    public Range(int startIndex, int numOfObjects) {
        this.startIndex = startIndex;
        this.numOfObjects = numOfObjects;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getNumberOfObjects() {
        return numOfObjects;
    }
}
