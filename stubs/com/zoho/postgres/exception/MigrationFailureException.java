// Stand-in for the bundled-PostgreSQL migration tool's failure: only the members this code calls.
package com.zoho.postgres.exception;

public class MigrationFailureException extends Exception {
    public MigrationFailureException(String message) {
        super(message);
    }
}
