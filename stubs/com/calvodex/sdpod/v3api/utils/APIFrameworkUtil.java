// Stand-in for the help desk platform's V3 API APIFrameworkUtil: only the members this code calls.
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.ds.query.Criteria;

/** Criteria joined where either may be missing. */
public class APIFrameworkUtil {

    public static Criteria mergeCriteria(Criteria first, Criteria second) {
        return mergeCriteria(first, second, true);
    }

    /** first AND second (isAnd) or first OR second; a missing one gives the other. */
    public static Criteria mergeCriteria(Criteria first, Criteria second, boolean isAnd) {
        if (first == null) {
            return second;
        }
        if (second == null) {
            return first;
        }
        return isAnd ? first.and(second) : first.or(second);
    }
}
