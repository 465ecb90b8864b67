// Stand-in for the help desk platform's ServiceDeskException: only the members this code calls.
package com.adventnet.servicedesk;

public class ServiceDeskException extends Exception {
    public ServiceDeskException(String message) {
        super(message);
    }
}
