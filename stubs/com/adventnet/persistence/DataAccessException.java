// Stand-in for the persistence framework's DataAccessException: only the members this code calls.
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    public DataAccessException() {
    }

    /** The platform's code of the error (ServiceDeskUtil.getAdventNetErrorCode); -1 for none. */
    public int getErrorCode() {
        return -1;
    }

    public DataAccessException(String message) {
        super(message);
    }

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
