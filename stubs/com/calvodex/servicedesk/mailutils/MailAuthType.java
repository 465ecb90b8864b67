// Stand-in for the help desk platform's MailAuthType: only the members this code calls.
package com.calvodex.servicedesk.mailutils;

/** How a mail server signs in: basic (1) or OAuth (2), as MailPortDetails.AUTHTYPEID keeps it. */
public enum MailAuthType {
    BASIC(1L), OAUTH(2L);

    private final Long id;

    MailAuthType(Long id) {
        this.id = id;
    }

    public static Object getId(MailAuthType type) {
        return (type == null) ? null : type.id;
    }
}
