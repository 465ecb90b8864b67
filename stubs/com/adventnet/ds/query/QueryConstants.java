// Stand-in for the persistence framework's QueryConstants: only the members this code calls.
package com.adventnet.ds.query;

/** The comparators of a Criteria. */
public interface QueryConstants {
    int EQUAL = Criteria.EQUAL;
    int NOT_EQUAL = Criteria.NOT_EQUAL;
    int LIKE = Criteria.LIKE;
    int GREATER_THAN = Criteria.GREATER_THAN;
    int LESS_THAN = Criteria.LESS_THAN;
    int IN = Criteria.IN;
    int NOT_IN = Criteria.NOT_IN;
}
