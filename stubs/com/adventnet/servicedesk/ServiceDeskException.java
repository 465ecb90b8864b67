// Stand-in for the help desk platform's ServiceDeskException: only the members this code calls.
package com.adventnet.servicedesk;

/** A failure of a platform operation (such as sending a mail). */
public class ServiceDeskException extends Exception {
    private Object statusMessageForm;

    public ServiceDeskException(String message) {
        super(message);
    }

    public ServiceDeskException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The message to show the user (MessageUtil.constructMSGForm). */
    public void setStatusMessageForm(Object statusMessageForm) {
        this.statusMessageForm = statusMessageForm;
    }

    public Object getStatusMessageForm() {
        return statusMessageForm;
    }
}
