// Stand-in for the persistence framework's QueryConstructionException: only the members this code calls.
package com.adventnet.ds.query;

public class QueryConstructionException extends Exception {
    public QueryConstructionException(String message) {
        super(message);
    }
}
