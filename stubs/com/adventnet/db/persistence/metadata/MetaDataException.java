// Stand-in for the framework's MetaDataException: only the members this code calls.
package com.adventnet.db.persistence.metadata;

public class MetaDataException extends Exception {
    public MetaDataException(String message, Throwable cause) {
        super(message, cause);
    }
}
