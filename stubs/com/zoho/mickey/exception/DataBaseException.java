// Stand-in for the framework's DataBaseException: only the members this code calls.
package com.zoho.mickey.exception;

public class DataBaseException extends Exception {
    private final int errorCode;

    public DataBaseException(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
